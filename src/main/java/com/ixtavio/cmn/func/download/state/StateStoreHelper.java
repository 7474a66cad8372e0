/*
 * Reads the saved per-thread positions of a download from a position file, and deletes a request's
 * position and temporary files. The position file holds an int thread count followed by three
 * longs per thread, which readThreadInfos turns into ThreadInfo objects in file order.
 */
package com.ixtavio.cmn.func.download.state;

import android.content.Context;

import com.ixtavio.cmn.an.io.file.FileTool;
import com.ixtavio.cmn.an.log.LogTool;
import com.ixtavio.cmn.func.download.DownloadRequest;
import com.ixtavio.cmn.func.download.core.ThreadInfo;
import com.ixtavio.cmn.func.download.utils.DownloadFileHelper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 状态存储工具类
 */
public final class StateStoreHelper {

    /**
     * Returns null unless both files exist. Each entry holds the requested start, the current
     * start (logged as the finished position) and the requested end; a count of 2 needs 4 + 2 × 24
     * = 52 bytes.
     */
    public static List<ThreadInfo> readThreadInfos(File targetFile, File posFile) {
        LogTool.d("StateStoreHelper", "getThreadInfos");
        List<ThreadInfo> result = null;
        if (!FileTool.exists(posFile) || !FileTool.exists(targetFile)) {
            return result;
        }
        LogTool.d("StateStoreHelper", "tmpFile and posFile all exists.");
        FileInputStream fis = null;
        DataInputStream dataInputStream = null;
        LogTool.d("StateStoreHelper", "read pos info from posFile.");
        try {
            fis = new FileInputStream(posFile);
            dataInputStream = new DataInputStream(fis);
            int threadCount = dataInputStream.readInt();
            LogTool.d("StateStoreHelper", "blockNum=" + threadCount);
            // The list exists before any entry is read, so a read failure such as a truncated file
            // is only logged and the entries read so far are returned.
            result = new ArrayList<ThreadInfo>(threadCount);
            for (int i = 0; i < threadCount; ++i) {
                long requestStartPos = dataInputStream.readLong();
                LogTool.d("StateStoreHelper", "startPos[" + i + "]=" + requestStartPos);
                long startPos = dataInputStream.readLong();
                LogTool.d("StateStoreHelper", "finishedPos[" + i + "]=" + startPos);
                long requestEndPos = dataInputStream.readLong();
                LogTool.d("StateStoreHelper", "endPos[" + i + "]=" + requestEndPos);
                result.add(new ThreadInfo(requestStartPos, startPos, requestEndPos));
            }

        } catch (Exception e) {
            LogTool.d("StateStoreHelper", "downloadLargeFile", e);
        } finally {
            // Errors while closing are only logged and don't change the returned list.
            try {
                if (null != dataInputStream) {
                    dataInputStream.close();
                }

                if (null != fis) {

                    fis.close();
                }
            } catch (IOException e) {
                LogTool.d("StateStoreHelper", "", e);
            }
        }

        return result;
    }

    /**
     * 删除下载任务对应的状态文件
     */
    public static void clearStateFiles(Context context, DownloadRequest request) {
        // Only the position and temporary files are removed; the target file stays in place.
        FileTool.delete(DownloadFileHelper.getPosFile(context, request));
        FileTool.delete(DownloadFileHelper.getTmpFile(context, request));
    }
}
