/*
 * Robolectric tests for `ClientIdUtils.getClientId`. Before each test and mid-test, the two cached
 * fields of the singleton are reset to mimic a new process. The tests cover a null context, the
 * device-id path at SDK 29 and above, and the generated fallback id below SDK 29, which is stored
 * in shared preferences and a file and then read back.
 */
package com.heytap.clientid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ClientIdUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() {
        // An empty resolved id and a null cached id make the next call work the id out again, as a
        // fresh process would.
        ReflectionHelpers.setField(ClientIdUtils.INSTANCE, "resolvedClientId", "");
        ReflectionHelpers.setField(ClientIdUtils.INSTANCE, "cachedClientId", null);
    }

    @Test(expected = IllegalArgumentException.class)
    public void nullContextThrows() {
        ClientIdUtils.INSTANCE.getClientId(null);
    }

    @Test
    public void fromSdk29TheDeviceIdComesBackOrNull() {
        // With no IMEI in the shadow telephony manager the result is null; once slot 0 has one,
        // the same call returns it unchanged.
        assertNull(ClientIdUtils.INSTANCE.getClientId(context));
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setImei(0, "860000000000001");
        newProcess();
        assertEquals("860000000000001", ClientIdUtils.INSTANCE.getClientId(context));
    }

    @Test
    public void belowSdk29AFallbackIdIsMadeOnceAndReadBackByALaterProcess() throws Exception {
        // The SDK level is changed for this test only; the finally block restores 35 so later
        // tests see it again.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            belowSdk29();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    private void belowSdk29() throws Exception {
        String id = ClientIdUtils.INSTANCE.getClientId(context);
        // A fallback id is `G0` followed by 15 letters or digits, 17 characters in all.
        assertTrue(id, id.matches("G0[0-9A-Za-z]{15}"));
        assertEquals(id, context.getSharedPreferences("e3c9997fed83a974", 0).getString("clientId", null));
        File idFile = new File((String) ReflectionHelpers.getField(ClientIdUtils.INSTANCE, "clientIdFilePath"));
        assertEquals(id, new String(Files.readAllBytes(idFile.toPath()), StandardCharsets.UTF_8));

        newProcess();
        assertEquals(id, ClientIdUtils.INSTANCE.getClientId(context));

        // With the id file gone and `mcs_msg.ini` written in the same directory, the id expected
        // is the one from the ini. Shared preferences still hold the first id.
        idFile.delete();
        Files.write(new File(idFile.getParentFile(), "mcs_msg.ini").toPath(), "{\"clientId\":\"G0123456789012345\"}".getBytes(StandardCharsets.UTF_8));
        newProcess();
        assertEquals("G0123456789012345", ClientIdUtils.INSTANCE.getClientId(context));
    }
}
