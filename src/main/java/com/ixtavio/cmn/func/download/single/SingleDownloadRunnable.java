/*
 * Downloads a whole response body over one stream when the server answers 200, writing it to a
 * temporary file and letting DownloadFileHelper check it against the expected size and checksum
 * for the target file. Once a download is attempted, download() turns each failure into a
 * DownloadException with a numeric code and shuts down the network traffic tagged by trafficTag.
 * saveNormalFile resolves the target and temporary files, saveSdFile decides whether an existing
 * target can be kept, and saveInputStreamToFile copies bytes while advancing the downloaded length
 * in the inherited rangeInfo, which the offset and progress getters read.
 */
package com.ixtavio.cmn.func.download.single;

import android.content.Context;

import com.ixtavio.cmn.an.io.file.FileTool;
import com.ixtavio.cmn.an.log.LogTool;
import com.ixtavio.cmn.an.net.NetResponse;
import com.ixtavio.cmn.an.net.NetTool;
import com.ixtavio.cmn.func.download.DownloadRequest;
import com.ixtavio.cmn.func.download.core.DownloadException;
import com.ixtavio.cmn.func.download.core.ThreadInfo;
import com.ixtavio.cmn.func.download.utils.DownloadFileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;

/** 单线程下载器
 */
public final class SingleDownloadRunnable extends AbstractDownloadRunnable {

    /**
     * Tag handed to NetTool.shutdown in the finally block of download(), so the traffic is shut
     * down whether the save succeeds or throws.
     */
    private final long trafficTag;

    public SingleDownloadRunnable(NetResponse response, Context context, DownloadRequest task, ThreadInfo threadInfo, DownloadRunnable.DownloadCallback callback, long trafficTag) {
        super(response, context, task, threadInfo, callback);
        this.trafficTag = trafficTag;
    }

    /**
     * All three getters read the inherited rangeInfo; only the downloaded length changes during
     * the transfer, as saveInputStreamToFile adds each chunk to it.
     */
    @Override
    public final long getStartOffset() {
        return rangeInfo.getStartPos();
    }

    @Override
    public final long getEndOffset() {
        return rangeInfo.getEndPos();
    }

    @Override
    public final long getDownloadedBytes() {
        return rangeInfo.getDownloadedLength();
    }

    @Override
    public final void download() {
        // If context, task or response is null, nothing is downloaded and no exception is thrown;
        // only the log line after this block runs.
        if (context != null && task != null && response != null) {
            try {
                // Only status 200 is accepted; any other code, including 206, fails with 20006.
                if (HttpURLConnection.HTTP_OK == response.code) {
                    boolean result = saveNormalFile(context, task, response);
                    LogTool.d("SingleDownloadRunnable", "saveNormalFile downloadRequest=" + (task == null ? "null" : task.toString()) + ",netResponse=" + (response == null ? "null" : response.toString()) + ",result=" + result);
                    if (!result) {
                        throw new DownloadException(20001, "network error");
                    }
                } else {
                    LogTool.d("SingleDownloadRunnable", "downloadNormalFile httpResponseEntity.getResponseCode()=" + response.code);
                    throw new DownloadException(20006, "response code" + response.code);
                }
            } catch (DownloadException e) {
                throw e;
            } catch (Exception e) {
                LogTool.d("SingleDownloadRunnable", "", e);
                throw new DownloadException(20001, "network error", e);
            } finally {
                NetTool.shutdown(trafficTag);
            }
        }
        LogTool.d("SingleDownloadRunnable", "downloadNormalFile downloadRequest=" + (task == null ? "null" : task.toString()) + ",netResponse=" + (response == null ? "null" : response.toString()));
    }

    private boolean saveNormalFile(Context context, DownloadRequest request, NetResponse netResponse) {
        // A non-positive content length counts as failure, which download() reports as 20001.
        if (context == null || request == null || netResponse == null || netResponse.contentLength <= 0) {
            return false;
        }

        File targetFile = DownloadFileHelper.getTargetFile(context, request);
        File tmpFile = DownloadFileHelper.getTmpFile(context, request);
        return saveSdFile(targetFile, tmpFile, netResponse.inputStream, netResponse.contentLength, request.checksum);
    }

    /** 保存至sd卡中指定的目录
     * @param targetFile 目标文件
     * @param tmpFile 临时文件
     * @return 是否保存成功
     */
    private boolean saveSdFile(File targetFile, File tmpFile, InputStream inputStream, long size, String sha1) {
        boolean result = false;
        if (targetFile == null || tmpFile == null || inputStream == null) {
            return result;
        }
        try {
            // When no target exists, the body is written to tmpFile and isTmpFileValid decides the
            // result from the expected size and sha1.
            if (!FileTool.exists(targetFile)) {
                LogTool.d("SingleDownloadRunnable", "target file not exists." + targetFile.getAbsolutePath());
                boolean suc = saveInputStreamToFile(inputStream, tmpFile);
                if (suc) {
                    result = DownloadFileHelper.isTmpFileValid(targetFile, tmpFile, sha1, size);
                }
            } else {
                LogTool.d("SingleDownloadRunnable", "target file exists." + targetFile.getAbsolutePath());
                // An existing target that passes the size and checksum check is kept and the
                // stream is never read; otherwise it is deleted and the body is saved and checked
                // as in the first branch.
                if (DownloadFileHelper.isTargetFileValid(targetFile, sha1, size)) {
                    LogTool.d("SingleDownloadRunnable", "targetFile exists and valid, don't need rename!" + targetFile.getAbsolutePath());
                    result = true;
                } else {
                    LogTool.d("SingleDownloadRunnable", "targetFile exists but not valid, rename tmp file!");
                    FileTool.delete(targetFile);
                    if (saveInputStreamToFile(inputStream, tmpFile)) {
                        result = DownloadFileHelper.isTmpFileValid(targetFile, tmpFile, sha1, size);
                    }
                }
            }
        } catch (DownloadException e) {
            throw e;
        } catch (Exception e) {
            LogTool.d("SingleDownloadRunnable", "saveSdFile", e);
            throw new DownloadException(20004, "transform error", e);
        } finally {
            // The temporary file is deleted on every path, success or exception, after
            // isTmpFileValid has run.
            FileTool.delete(tmpFile);
        }

        return result;
    }


    private boolean saveInputStreamToFile(InputStream is, final File dstFile) {
        boolean result = false;
        if (is == null || dstFile == null) {
            LogTool.d("FileTool", "saveInputStream2File " + (dstFile != null ? dstFile.getAbsolutePath() : "null") + " result=" + result);
            return result;
        }
        try {
            if (!FileTool.exists(dstFile)) {
                File dstFileParent = FileTool.getParentFile(dstFile);
                // Continues if either creating the parent directories or creating the path itself
                // reports success; gives up only when both report failure.
                if (!FileTool.mkdirs(dstFileParent) && !FileTool.mkdirs(dstFile)) {
                    LogTool.d("FileTool", "saveInputStream2File mkdirs fail=" + dstFile.getAbsolutePath());
                    return result;
                }

                if (!FileTool.createNewFile(dstFile)) {
                    LogTool.d("FileTool", "saveInputStream2File createNewFile fail=" + dstFile.getAbsolutePath());
                    return result;
                }
            }

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(dstFile);
                // Copies in 4096-byte chunks; for example a 9,192-byte body read as 4096, 4096 and
                // 1000 bytes raises the downloaded length by 9,192, though read sizes can vary.
                byte[] bytes = new byte[4096];
                while (true) {
                    int len = is.read(bytes);
                    if (-1 == len) {
                        break;
                    }
                    // checkControl runs between reading and writing each chunk, so if it throws,
                    // that chunk is neither written nor counted.
                    checkControl();
                    LogTool.d("SingleDownloadRunnable", "saveInputStream2File len =" + len);
                    fos.write(bytes, 0, len);
                    rangeInfo.setDownloadedLength(rangeInfo.getDownloadedLength() + len);
                }
                fos.flush();
                result = true;
            } catch (InterruptedIOException e) {
                // A timed-out or interrupted read is handed to checkControl; if that returns
                // normally, the method falls through with result still false.
                checkControl();
            } finally {
                FileTool.close(fos);
            }
        } catch (DownloadException e) {
            throw e;
        } catch (Exception e) {
            LogTool.d("FileTool", "saveInputStream2File", e);
            throw new DownloadException(20004, "transform error");
        }

        LogTool.d("FileTool", "saveInputStream2File " + (dstFile != null ? dstFile.getAbsolutePath() : "null") + " result=" + result);
        return result;
    }

}
