/*
 * Checks StateStoreHelper against real files in a JUnit temporary folder under Robolectric. One
 * test writes a position file by hand with DataOutputStream and reads back the per-thread ranges.
 * The other creates a target file with its ".tmp" and ".pos" companions and then clears the
 * download state.
 */
package com.ixtavio.cmn.func.download.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixtavio.cmn.func.download.DownloadRequest;
import com.ixtavio.cmn.func.download.core.ThreadInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StateStoreHelperTest {
    /**
     * TemporaryFolder gives each test a fresh directory that is deleted afterwards, so names like
     * "f.tmp" never collide between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsTheRangesThatThePosFileHoldsAndStopsWhereItIsCut() throws Exception {
        File tmp = folder.newFile("f.tmp");
        File pos = new File(folder.getRoot(), "f.pos");
        // The position file has not been created yet, and readThreadInfos is expected to return
        // null rather than an empty list.
        assertNull(StateStoreHelper.readThreadInfos(tmp, pos));

        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(pos))) {
            // The header claims 3 ranges. The asserted values fit triples of start, reached
            // position and end: 0, 400, 999 gives 400 downloaded, and 1000, 1000, 1999 gives 0
            // because nothing past the start was reached.
            out.writeInt(3);
            out.writeLong(0);
            out.writeLong(400);
            out.writeLong(999);
            out.writeLong(1000);
            out.writeLong(1000);
            out.writeLong(1999);
            out.writeLong(2000);
        }
        // Seven longs hold only two complete triples, and the lone 2000 starts a cut-off third.
        // Two infos are therefore expected despite the header count of 3, with no exception.
        List<ThreadInfo> infos = StateStoreHelper.readThreadInfos(tmp, pos);
        assertEquals(2, infos.size());
        assertEquals(400, infos.get(0).getDownloadedLength());
        assertEquals(999, infos.get(0).getEndPos());
        assertEquals(1000, infos.get(1).getStartPos());
        assertEquals(0, infos.get(1).getDownloadedLength());
    }

    @Test
    public void clearStateFilesKeepsTheTarget() throws Exception {
        DownloadRequest request = new DownloadRequest();
        // clearStateFiles works from savePath, so the target "f" and its "f.tmp" and "f.pos"
        // siblings are created in the same folder.
        request.savePath = folder.newFile("f").getPath();
        File tmp = folder.newFile("f.tmp");
        File pos = folder.newFile("f.pos");
        StateStoreHelper.clearStateFiles(RuntimeEnvironment.getApplication(), request);
        // Both companion files must be gone, while the downloaded target itself stays.
        assertFalse(tmp.exists() || pos.exists());
        assertTrue(new File(request.savePath).exists());
    }
}
