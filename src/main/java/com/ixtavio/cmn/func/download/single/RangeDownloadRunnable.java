/*
 * Downloads one inclusive byte range of a task into the task's temporary file, at that range's own
 * offset. It copies the task's request with an added Range header, sending it to the redirect URL
 * if one is set. It accepts 206, or 200 after skipping the leading bytes. SegmentWriter writes
 * each chunk, and the ThreadInfo's downloaded length grows after every write so a later resume
 * starts past those bytes. After the loop, the final position is checked against the range end.
 * checkControl() runs after the request and after each read, and the network task is shut down on
 * every exit.
 */
package com.ixtavio.cmn.func.download.single;

import android.content.Context;
import android.text.TextUtils;

import com.ixtavio.cmn.an.log.LogTool;
import com.ixtavio.cmn.an.net.NetRequest;
import com.ixtavio.cmn.an.net.NetResponse;
import com.ixtavio.cmn.an.net.NetTool;
import com.ixtavio.cmn.func.download.DownloadRequest;
import com.ixtavio.cmn.func.download.utils.DownloadFileHelper;
import com.ixtavio.cmn.func.download.core.DownloadException;
import com.ixtavio.cmn.func.download.core.ThreadInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public final class RangeDownloadRunnable extends AbstractDownloadRunnable {

    public RangeDownloadRunnable(NetResponse response, Context context, DownloadRequest task, ThreadInfo rangeInfo,
                                 DownloadCallback listener) {
        super(response, context, task, rangeInfo, listener);
        LogTool.debug("MultiDownloadRunnable", "threadId=" + rangeInfo.getThreadId() + " ,startPos=" + startPos + ",endPos="
                + endPos);
    }

    /**
     * A null task fails with 40001; any other failure leaves as a DownloadException code for run()
     * to map.
     */
    @Override
    public final void download() {
        try {
            LogTool.debug("MultiDownloadRunnable", "threadId=" + rangeInfo.getThreadId() + " start.");
            if (task == null) {
                throw new DownloadException(40001, "internal error");
            } else {
                LogTool.debug("thread_info", "savePath=" + task.savePath
                        + ",threadId=" + rangeInfo.getThreadId() + " ,startPos=" + startPos + ",endPos=" + endPos);
                try {
                    long contentLength = 0;
                    // Stays 0 when the task has no progress info, so the contentLength checks
                    // below then match only a position of 0.
                    if (task != null && task.progressInfo != null) {
                        contentLength = task.progressInfo.getContentLength();
                    }
                    // Skips the request when the range is already done. For example, a range of
                    // 0-999 with 1000 bytes saved has startPos 1000, which is endPos + 1, and goes
                    // straight to the end check.
                    if (startPos < endPos + 1 && startPos != contentLength) {
                        taskCode = NetTool.createTaskCode();
                        // A new map, so adding Range leaves task.netRequest.headers unchanged.
                        Map<String, String> headers = new HashMap<>();
                        if (task.netRequest.headers != null) {
                            headers.putAll(task.netRequest.headers);
                        }
                        // Both ends are inclusive: startPos 1300 and endPos 1999 give
                        // "bytes=1300-1999", which is 700 bytes.
                        String rangeProperty = "bytes=" + startPos + "-" + endPos;
                        LogTool.debug("MultiDownloadRunnable", "rangeProperty=" + rangeProperty);
                        headers.put("Range", rangeProperty);
                        String url = task.netRequest.url;
                        if (!TextUtils.isEmpty(task.redirectUrl)) {
                            url = task.redirectUrl;
                        }

                        // Keeps the task's method, body, TLS settings, proxy and timeouts; only
                        // the URL and headers differ.
                        NetRequest request = new NetRequest.Builder().setHttpMethod(task.netRequest.httpMethod)
                                .setUrl(url).setHeaders(headers)
                                .setData(task.netRequest.data)
                                .setSslSocketFactory(task.netRequest.sslSocketFactory)
                                .setProxy(task.netRequest.proxy)
                                .setHostnameVerifier(task.netRequest.hostnameVerifier)
                                .setConnectTimeout(task.netRequest.connectTimeout).setReadTimeout(task.netRequest.readTimeout).build();

                        LogTool.debug("MultiDownloadRunnable", "start execute");
                        NetResponse httpResponseEntity = NetTool.execute(context, taskCode, request);
                        LogTool.debug("MultiDownloadRunnable", "end execute," + task.savePath);

                        // A pause or cancel made during the request is seen here; the finally
                        // block then shuts down the response.
                        checkControl();

                        if (null == httpResponseEntity) {
                            LogTool.debug("MultiDownloadRunnable", "httpResponseEntity is null.");
                            throw new DownloadException(20003, "no response");
                        }
                        LogTool.debug("MultiDownloadRunnable", "httpResponseEntity.getResponseCode()="
                                + httpResponseEntity.code);

                        if (206 == httpResponseEntity.code
                                || 200 == httpResponseEntity.code) {
                            InputStream inputStream = httpResponseEntity.inputStream;
                            if (null == inputStream) {
                                LogTool.debug("MultiDownloadRunnable", "InputStream is null.");
                                throw new DownloadException(20001, "network error");
                            }

                            // A 200 means the server ignored Range and sent the whole body, so the
                            // first startPos bytes are discarded to line up the stream; with
                            // startPos 1300, fewer than 1300 skipped bytes fails with 20004.
                            if (200 == httpResponseEntity.code && startPos != 0) {
                                LogTool.debug("MultiDownloadRunnable",
                                        "return all but start not 0");
                                long skip = DownloadFileHelper.skip(inputStream, startPos);
                                if (skip != startPos) {
                                    LogTool.debug("MultiDownloadRunnable", "skip != mStartPos,skip=" + skip
                                            + ",mStartPos=" + startPos);
                                    throw new DownloadException(20004, "transform error");
                                }
                            }

                            // All ranges of the task share this file; each writer seeks to its own
                            // offset.
                            File file = DownloadFileHelper.getTmpFile(context, task);
                            SegmentWriter segmentWriter = new SegmentWriter(file, startPos);
                            byte[] buffer = new byte[4096];
                            try {
                                // The range is inclusive, so the loop runs until the byte at
                                // endPos is written too (or the body ends).
                                while (startPos <= endPos) {
                                    int len = inputStream.read(buffer);
                                    if (-1 == len) {
                                        break;
                                    }

                                    // Runs between reading a chunk and writing it, so a paused
                                    // range drops that chunk; because the downloaded length does
                                    // not include it, a resume asks for it again.
                                    checkControl();

                                    // Stops the write at endPos. For example, startPos 1990 and
                                    // endPos 1999 with 4096 bytes read writes 10 bytes, and
                                    // startPos becomes 2000, which ends the loop. This matters
                                    // most for a 200 body, which runs past the range.
                                    if (len > endPos - startPos + 1) {
                                        len = (int) (endPos - startPos + 1);
                                        if (task != null) {
                                            LogTool.debug("MultiDownloadRunnable", "response out of index,reset length;path=" + task.savePath);
                                        }
                                    }
                                    // A write failure throws 20004, so the counters only ever
                                    // count bytes that were written.
                                    int curLen = segmentWriter.write(buffer, len);
                                    // Saving progress after every chunk keeps getDownloadedBytes()
                                    // current and gives a resume its starting offset.
                                    rangeInfo.setDownloadedLength(rangeInfo.getDownloadedLength() + curLen);
                                    startPos += curLen;
                                }
                            } catch (DownloadException e) {
                                throw e;
                            } catch (InterruptedIOException e) {
                                // An interrupted read becomes 103 or 104 if a pause or cancel was
                                // asked for; otherwise control falls through to the end check,
                                // which fails with 20004 if the range is incomplete.
                                checkControl();
                            } catch (Exception e2) {
                                LogTool.debug("MultiDownloadRunnable", "", e2);
                                throw new DownloadException(20004, "transform error", e2);
                            } finally {
                                // The file is closed on every exit, success and failure alike.
                                segmentWriter.close();
                            }
                        } else {
                            LogTool.debug("MultiDownloadRunnable",
                                    "httpResponseEntity.getResponseCode()=" + httpResponseEntity.code);
                            throw new DownloadException(20006, "response code"
                                    + httpResponseEntity.code);
                        }
                    }

                    LogTool.debug("MultiDownloadRunnable", "threadId=" + threadId + " ,startPos=" + startPos
                            + ",endPos=" + endPos);
                    // Success is normally startPos one past endPos. The other accepted case is
                    // startPos, endPos and contentLength all equal. Anything else, such as a 0-999
                    // body ending at 800, fails with 20004.
                    if (endPos + 1 == startPos) {
                        LogTool.debug("MultiDownloadRunnable", "start=endPos+1,download success.");
                    } else {
                        if (contentLength == endPos
                                && endPos == startPos) {
                            LogTool.debug("MultiDownloadRunnable",
                                    "start=endPos=contentLength,download success.");
                        } else {
                            LogTool.info("MultiDownloadRunnable", "start!=endPos,download fail.");
                            throw new DownloadException(20004, "transform error");
                        }
                    }
                } catch (DownloadException e) {
                    throw e;
                } catch (Exception e) {
                    // Failures outside the copy loop, such as in building or sending the request,
                    // become 20001.
                    LogTool.debug("MultiDownloadRunnable", "MultiDownloadRunnable run", e);
                    throw new DownloadException(20001, "network error", e);
                } finally {
                    // Also runs when no request was sent; taskCode then keeps its earlier value.
                    NetTool.shutdown(taskCode);
                }
                LogTool.debug("MultiDownloadRunnable", "threadId=" + threadId + " end.");
            }
        } catch (Throwable thrown) {
            // Passes whatever was thrown on unchanged; DownloadException is unchecked, so run()
            // still catches it by type.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows the throwable as it is, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Override
    public final long getStartOffset() {
        // Gives the range's first byte, not the resumed position.
        return rangeInfo.getStartPos();
    }

    @Override
    public final long getEndOffset() {
        // Gives the inclusive last byte of the range.
        return rangeInfo.getEndPos();
    }

    @Override
    public final long getDownloadedBytes() {
        return rangeInfo.getDownloadedLength();
    }

    /**
     * Writes one range's bytes one after another from a seek offset in the shared file; its
     * methods are synchronized on the writer.
     */
    protected final class SegmentWriter {

        private RandomAccessFile file;

        public SegmentWriter(File file, long startPos) {
            // A start of -1 or a null file leaves the writer without a file, so every write
            // returns -1. A file that cannot be opened or seeked fails the range with 20004.
            if (file != null && -1 != startPos) {
                LogTool.debug("MultiDownloadRunnable",
                        "seekPos=" + startPos);
                try {
                    File parentFile = file.getParentFile();
                    if (parentFile != null && !parentFile.exists()) {
                        parentFile.mkdirs();
                    }

                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    this.file = new RandomAccessFile(file, "rw");
                    // RandomAccessFile allows seeking past the end, and a later write there grows
                    // the file, so ranges can be written in any order.
                    this.file.seek(startPos);
                } catch (Exception e) {
                    LogTool.debug("MultiDownloadRunnable", "", e);
                    // Releases a file that was opened before the seek failed.
                    close();
                    throw new DownloadException(20004, "transform error", e);
                }
            }
        }

        /**
         * Writes byteCount bytes from the start of the buffer and returns that count, or returns
         * -1 when the writer has no file.
         */
        public final synchronized int write(byte[] buffer, int byteCount) {
            if(file != null) {
                try {
                    file.write(buffer, 0, byteCount);
                    return byteCount;
                } catch (IOException e) {
                    LogTool.warn("MultiDownloadRunnable", e.toString());
                    throw new DownloadException(20004, "transform error", e);
                }
            }
            return -1;
        }

        /**
         * A close error is logged, not thrown, so closing in a finally block does not replace an
         * exception already in flight.
         */
        public final synchronized void close() {
        	if(file != null) {
        		try {
        			file.close();
        		} catch (IOException e) {
        			LogTool.debug("MultiDownloadRunnable", "",
        					e);
        		}
        	}
        }
    }
}
