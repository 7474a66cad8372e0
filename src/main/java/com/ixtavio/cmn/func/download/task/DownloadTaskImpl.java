/*
 * Runs one download request from start to finish: start() checks the network, then submits a
 * ConnectRunnable whose onConnected callback checks free space and length, skips content already
 * on disk, optionally holds a lock file, and picks a single-thread or a ranged multi-thread
 * download. Worker runnables report back through onDownloadProgress, onDownloadCompleted and
 * onDownloadFailed, and connection errors arrive through onError. A volatile status code is shared
 * by all these callbacks: pause (103) and cancel (104) make later posts return early, failure sets
 * 106 and completion sets 105. Progress is written into a ProgressInfo shared with the request and
 * pushed through TaskCallback.notifyUpdate, while StatusListener gets completion and status-change
 * notices. Multi-thread mode keeps thread ranges in the pos and tmp files and verifies the temp
 * file before reporting completion.
 */
package com.ixtavio.cmn.func.download.task;

import android.content.Context;

import com.ixtavio.cmn.an.log.LogTool;
import com.ixtavio.cmn.an.net.NetResponse;
import com.ixtavio.cmn.an.net.NetTool;
import com.ixtavio.cmn.an.threadpool.ThreadPoolHelper;
import com.ixtavio.cmn.an.io.file.FileTool;
import com.ixtavio.cmn.an.text.StringTool;
import com.ixtavio.cmn.func.download.DownloadRequest;
import com.ixtavio.cmn.func.download.connect.ConnectRunnable;
import com.ixtavio.cmn.func.download.single.DownloadRunnable;
import com.ixtavio.cmn.func.download.single.RangeDownloadRunnable;
import com.ixtavio.cmn.func.download.single.SingleDownloadRunnable;
import com.ixtavio.cmn.func.download.state.StateStoreHelper;
import com.ixtavio.cmn.func.download.utils.DownloadFileHelper;
import com.ixtavio.cmn.func.download.utils.FileLock;
import com.ixtavio.cmn.func.download.utils.FileLockImpl;
import com.ixtavio.cmn.func.download.utils.StorageHelper;
import com.ixtavio.cmn.func.download.network.NetworkHelper;
import com.ixtavio.cmn.func.download.core.DownloadException;
import com.ixtavio.cmn.func.download.core.ProgressInfo;
import com.ixtavio.cmn.func.download.core.ProgressMonitor;
import com.ixtavio.cmn.func.download.core.TaskCallback;
import com.ixtavio.cmn.func.download.core.ThreadInfo;
import com.ixtavio.cmn.func.download.core.ThreadRunner;

import java.io.File;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLException;

/**
 * 下载任务-真实逻辑做的事情
 */
public final class DownloadTaskImpl
        implements ConnectRunnable.ConnectCallback, DownloadRunnable.DownloadCallback,
        DownloadTask {

    /**
     * Set to false only in execDownload when the single-thread path is chosen; it decides whether
     * completion verifies the temp file and whether a failure zeroes the reported progress.
     */
    private boolean isMulti = true;
    /**
     * Stays 0 until onConnected stores the server's length, so onDownloadProgress ignores any
     * report that arrives before the connection is made.
     */
    private long contentLength;

    /**
     * Created only on the single-thread path; stopMonitorThread stops it when it exists.
     */
    private ThreadRunner downloadRunner;
    TaskCallback taskCallback;
    /**
     * Created only on the multi-thread path, with the pos file, the thread count and the shared
     * subTasks list.
     */
    private ProgressMonitor progressMonitor;
    private DownloadTask.StatusListener statusListener;

    /**
     * Stays null until start() passes the network check; onConnected and onError treat null as
     * "not started" and do nothing.
     */
    private ConnectRunnable fetcher;
    /**
     * A copy-on-write list, so callbacks on worker threads can iterate it while pause, cancel or
     * completion clear it.
     */
    private List<DownloadRunnable> subTasks;

    /**
     * The target, temp and position files are resolved once, in the constructor, from
     * DownloadFileHelper; StateStoreHelper reads saved thread ranges from the temp and pos pair.
     */
    private File targetFile;
    private File tmpFile;
    private File posFile;

    DownloadRequest taskInfo;

    /**
     * The same object as taskInfo.progressInfo, so every setter here is also visible through the
     * request.
     */
    ProgressInfo downloadInfo;
    private Context context;

    /**
     * Bytes reported since the last posted progress; it is compared against progressCallbackStep
     * to limit how often updates are posted.
     */
    private long accumulatedProgress;
    private long progressCallbackStep;
    /**
     * The finished value from the previous progress report, used to turn cumulative reports into a
     * delta.
     */
    private long lastProgress;

    /**
     * Set at the first non-zero progress report and used for the one-hour timeout.
     */
    private long startTime;

    // 102 下载中，103 暂停，104 取消，105 完成，106 失败
    private volatile int status = 101;

    /**
     * Reuses an existing progressInfo so a restarted request keeps its byte counts; otherwise a
     * fresh one is created and attached to the request.
     */
    public DownloadTaskImpl(Context context, DownloadRequest taskInfo,
                            TaskCallback callback, DownloadTask.StatusListener listener) {
        this.subTasks = new CopyOnWriteArrayList<DownloadRunnable>();
        this.context = context;
        this.taskInfo = taskInfo;
        this.taskCallback = callback;
        this.statusListener = listener;
        this.posFile = DownloadFileHelper.getPosFile(context, taskInfo);
        this.tmpFile = DownloadFileHelper.getTmpFile(context, taskInfo);
        this.targetFile = DownloadFileHelper.getTargetFile(context, taskInfo);
        if (taskInfo.progressInfo != null) {
            this.downloadInfo = taskInfo.progressInfo;
        } else {
            this.downloadInfo = new ProgressInfo();
            taskInfo.progressInfo = this.downloadInfo;
        }
    }

    /**
     * Each worker calls this when it finishes, and the task completes only once no non-null
     * runnable in subTasks is unfinished. For example, with three ranges the first two calls find
     * an unfinished runnable and return, and only the third call goes on.
     */
    @Override
    public final void onDownloadCompleted() {
        LogTool.d("DownloadTaskImpl", "onDownloadCompleted");
        boolean isAllComplete = true;
        for (DownloadRunnable run : subTasks) {
            if (run != null && !run.isFinished()) {
                isAllComplete = false;
                break;
            }
        }
        LogTool.d("DownloadTaskImpl", "isAllComplete()=" + isAllComplete);
        if (isAllComplete) {
            // Stops the monitor and runner before the result is posted, so no further progress is
            // recorded after completion.
            stopMonitorThread();
            // 单线程下载
            if (!isMulti) {
                LogTool.d("DownloadTaskImpl", "onDownloadCompleted single");
                // The single-thread path only drops the pos file; it does not verify the file and
                // does not clear subTasks.
                deleteFromStore();
                postDownloadComplete();
            } else {
                // 验证
                boolean onMultiSuccess = verifyDownloadedFile();
                if (onMultiSuccess) {
                    LogTool.d("DownloadTaskImpl", "onMultiSuccess()=true");
                    // 下载成功之后，删除临时文件
                    deleteFromStore();
                    // Removes the temp file only after verification has passed and the pos file is
                    // gone.
                    deleteFile();
                    postDownloadComplete();
                } else { // 多线程校验down失败
                    LogTool.d("DownloadTaskImpl", "onMultiSuccess()=false");
                    // A failed check is reported as 40001, and the listener receives false.
                    DownloadException exception = new DownloadException(40001,
                            "internal error");
                    postDownloadFailed(exception);
                    //通知状态
                    notifyStatusChanged(false);
                }
                clearSubTasks();
            }
        }

    }

    /**
     * 进度
     */
    @Override
    public final void onDownloadProgress(long finished) {
        LogTool.d("DownloadTaskImpl",
                taskInfo.savePath + "    onDownloadProgress finished=" + finished
                        + "    length = " + contentLength);
        LogTool.d("DownloadTaskImpl", "mStatus=" + status);
        // A paused or cancelled task drops late reports from workers that are still running.
        if (status == 104
                || status == 103) {
            return;
        }
        // Reports before the length is known, or with a negative count, are ignored.
        if (contentLength <= 0 || finished < 0) {
            return;
        }

        if (finished != 0 && startTime == 0) {
            startTime = System.currentTimeMillis();
        }

        // 超过1小时视为下载超时
        if (startTime > 0 && System.currentTimeMillis() - startTime
                > 3600000L) {
            // pause() sets the status to 103, so the status is set to 106 after that call. The
            // timeout error 20008 is written straight into downloadInfo, and single-thread
            // progress is reset to zero.
            LogTool.d("DownloadTaskImpl", "下载超时");
            pause();
            status = 106;
            if (downloadInfo != null) {
                // 单线程状态下，reset0
                if (!isMulti) {
                    LogTool.d("DownloadTaskImpl", "!mIsMulti 清零");
                    downloadInfo.setDownloadedBytes(0);
                    downloadInfo.setProgress(0);
                }
                downloadInfo.setStatus(106);
                DownloadException ex = new DownloadException(20008,
                        "download over time");
                downloadInfo.setException(ex); //错误设置
                taskCallback.notifyUpdate(taskInfo, downloadInfo);
            }
            //通知状态
            notifyStatusChanged(false);
            return;
        }

        // Throttling example with a step of 204800: reports of 100000 and then 250000 add up to
        // deltas of 100000 and 150000. The second report brings the total to 250000, which is
        // above 204800, so 250000 is posted and the total resets.
        if (taskInfo.realtimeProgress) { // 任务的进度是否实时返回标识
            accumulatedProgress += (finished - lastProgress);
            if (accumulatedProgress > progressCallbackStep) {
                postDownloadProgress(finished);
                accumulatedProgress = 0;
            }
            lastProgress = finished;
        }
    }

    @Override
    public final void onConnected(long taskCode, long length, boolean ranges, NetResponse conn) {
        LogTool.d("DownloadTaskImpl",
                "onConnected contentLength=" + length + "isAcceptRanges=" + ranges);
        // Step example: a length of 10485760 or more gives a 1048576-byte step, while a
        // 5000000-byte file gives 204800.
        contentLength = length;
        // 文件不小于10MB时每1MB回调一次进度，否则每200KB回调一次
        progressCallbackStep = contentLength >= 10485760L ?
                1048576L : 204800L;
        downloadInfo.setAcceptRanges(ranges);
        LogTool.d("DownloadTaskImpl", "onConnected mProgressCallbackStep=" + progressCallbackStep);
        LogTool.d("DownloadTaskImpl",
                "sdcardFreeSpace=" + StorageHelper.sdcardFreeSpace() + ",internalMemoryFreeSpace="
                        + StorageHelper.internalFreeSpace());
        /** 判断存储空间
         *  sd卡不足、和内存不足分别处理。
         */
        boolean hasEnoughFreeSpace = false;
        // storageType 0 is checked against sdcard free space and any other value against internal
        // free space. A shortfall fails with 30002 before the status and length are checked, but
        // postDownloadFailed still returns early when the task is paused or cancelled.
        if (taskInfo.storageType == 0) {
            hasEnoughFreeSpace = StorageHelper.sdcardFreeSpace() >= contentLength;
        } else {
            hasEnoughFreeSpace = StorageHelper.internalFreeSpace() >= contentLength;
        }
        if (!hasEnoughFreeSpace) {
            notifyStatusChanged(false);
            DownloadException ex = new DownloadException(30002,
                    "no enough free space");
            postDownloadFailed(ex);
            return;
        }
        if (downloadInfo != null) {
            downloadInfo.setContentLength(contentLength);
        }
        // fetcher is null until start() runs. A pause or cancel that lands while connecting stops
        // the task here before any file work.
        if (fetcher != null && status != 104
                && status != 103) {
            // A non-positive length posts a failure and ends the task here.
            if (length <= 0) {
                // A non-positive length fails with 20005, and the listener receives false.
                notifyStatusChanged(false);
                DownloadException ex = new DownloadException(20005,
                        "file length error");
                postDownloadFailed(ex);
                return;
            }
            // 判断该内容是否已经下载过
            boolean isDowned = DownloadFileHelper.isDownloaded(this.context, this.taskInfo,
                    contentLength);
            if (isDowned) {
                LogTool.d("DownloadTaskImpl",
                        "target file exists!don't need download again.fileInfo=" +
                                DownloadFileHelper.getFileInfo(this.taskInfo));
                postDownloadComplete();
            } else {
                LogTool.d("DownloadTaskImpl",
                        "target not exists,start download it now.fileInfo=" +
                                DownloadFileHelper.getFileInfo(this.taskInfo));
                // 存储在sd卡时需要文件锁
                boolean needLockFile = taskInfo.storageType == 0;
                LogTool.d("DownloadUtils", "needLockFile result=" + needLockFile);
                if (needLockFile) {
                    //执行文件操作
                    String lockFileName = taskInfo.savePath + ".lk";
                    if (!StringTool.isNullOrEmpty(lockFileName)) {
                        DownloadFileHelper.clearFile(new File(lockFileName));
                    }
                    FileLock fileLock = new FileLockImpl(lockFileName);
                    try {
                        if (fileLock.tryLock()) {
                            // The downloaded check runs again inside the lock, so content finished
                            // while the lock was held elsewhere is not fetched a second time.
                            boolean isAgainDownloaded = DownloadFileHelper
                                    .isDownloaded(this.context, this.taskInfo, contentLength);
                            if (isAgainDownloaded) {
                                LogTool.d("DownloadTaskImpl", "target file exists!don't need download again.fileInfo=" +
                                        DownloadFileHelper.getFileInfo(this.taskInfo));
                                postDownloadComplete();
                            } else {
                                execDownload(taskCode, ranges, contentLength, conn);
                            }
                        } else { //未拿到文件锁
                            // Failing to get the lock fails the task with 40002, and the listener
                            // receives false.
                            notifyStatusChanged(false);
                            DownloadException ex = new DownloadException(40002,
                                    "unknown error");
                            postDownloadFailed(ex);
                        }
                    } catch (Exception e) {
                        // Any exception while holding the lock is wrapped as 40002 with its cause;
                        // the finally block still releases and deletes the lock.
                        LogTool.d("DownloadTaskImpl", "", e);
                        DownloadException ex = new DownloadException(40002,
                                "unknown error", e);
                        postDownloadFailed(ex);
                    } finally {
                        fileLock.unlock();
                        FileTool.delete(new File(lockFileName));
                    }
                } else {
                    execDownload(taskCode, ranges, contentLength, conn);
                }
            }
        }
    }

    @Override
    public final void onError(DownloadException ex) {
        LogTool.d("DownloadTaskImpl",
                "onConnectFailed code=" + ex.getErrorCode() + "message=" + ex.getErrorMessage());
        if (fetcher == null || status == 104
                || status == 103) {
            return;
        }
        if (status == 106) {
            clearSubTasks();
            return;
        }
        if (ex.getErrorCode() == 20007) {
            postDownloadFailed(ex);
            notifyStatusChanged(false);
            return;
        }
        if (ex.getErrorCode() == 20001) {
            postDownloadFailed(ex);
            notifyStatusChanged(true);
            return;
        }
        if (ex.getErrorCode() == 20003
                || ex.getCause() instanceof SocketException
                || ex.getCause() instanceof SSLException) {
            ex.reset();
            ex.setMessage("network error");
            postDownloadFailed(ex);
            notifyStatusChanged(true);
            return;
        }

        ex.reset();
        ex.setMessage("network error");
        postDownloadFailed(ex);
        notifyStatusChanged(true);
        clearSubTasks();
    }


    /**
     * Stops whichever exists, the multi-thread monitor or the single-thread runner; the missing
     * one is skipped by its null check.
     */
    private void stopMonitorThread() {
        LogTool.d("DownloadTaskImpl", "stopMonitorThread");
        if (progressMonitor != null) {
            progressMonitor.stop();
        } else {
            LogTool.d("DownloadTaskImpl", "mProgressMonitorThread == null");
        }

        if (downloadRunner != null) {
            this.downloadRunner.stop();
        }
    }


    /**
     * Only empties the list. Each runnable must already have been paused or cancelled by the
     * caller.
     */
    private void clearSubTasks() {
        if (subTasks != null) {
            subTasks.clear();
        }
    }


    /**
     * A ranged response of at least 1048576 bytes goes multi-thread, after the connect request for
     * taskCode is shut down; the response object is still passed on. Example: an 800000-byte file,
     * even with ranges, takes the single-thread path and clears isMulti.
     */
    private void execDownload(long taskCode, boolean isAcceptRanges, long contentLength,
                              NetResponse conn) {
        LogTool.d("DownloadTaskImpl", "execDownload taskCode=" + taskCode
                + "isAcceptRanges=" + isAcceptRanges
                + "contentLength" + contentLength);
        // 支持断点且不小于1MB时多线程下载
        if (isAcceptRanges && contentLength >= 1048576L) {
            NetTool.shutdown(taskCode);
            startMultiThread(contentLength, conn);
        } else {
            isMulti = false;
            startSingleThread(taskCode, conn);

        }
    }


    private void startSingleThread(long taskCode, NetResponse conn) {
        LogTool.d("DownloadTaskImpl", "downloadNormalFileSingleThread");
        // The single-thread ThreadInfo carries only the URL, and one runnable downloads the whole
        // body over the existing response.
        ThreadInfo threadInfo = new ThreadInfo(taskInfo.netRequest.url); //单线程支持1个下载。
        // A pause or cancel that lands after connecting stops the task here, before any worker
        // starts.
        if (status == 104
                || status == 103) {
            return;
        }


        DownloadRunnable run = new SingleDownloadRunnable(conn, context, taskInfo,
                threadInfo, this, taskCode);
        // The runner is started before the runnable is added and executed; every runnable in
        // subTasks is then submitted to the pool.
        this.downloadRunner = new ThreadRunner(run, this);
        this.downloadRunner.start();
        subTasks.add(run);
        for (DownloadRunnable subTask : subTasks) {
            ThreadPoolHelper.execute(subTask);
        }
    }

    /**
     * 开启多线程下载
     *
     * @param contentLength 文件长度
     */
    private void startMultiThread(long contentLength, NetResponse conn) {
        LogTool.d("DownloadTaskImpl", "downloadLargeFileMultiThread");
        if (status == 104
                || status == 103) {
            return;
        }
        List<ThreadInfo> threadInfos = null;
        //获取已下载的 信息。
        LogTool.d("DownloadTaskImpl", "getMultiThreadInfos");
        // A null or empty result means there is no usable saved state, so the download starts
        // fresh.
        threadInfos = StateStoreHelper.readThreadInfos(tmpFile, posFile);
        if (threadInfos == null || threadInfos.isEmpty()) {
            LogTool.d("DownloadTaskImpl", "mTmpFile or mPosFile not exists.");
            if (FileTool.exists(posFile)) {
                FileTool.delete(posFile);
            }
            if (FileTool.exists(tmpFile)) {
                FileTool.delete(tmpFile);
            }
            DownloadFileHelper.clearFile(posFile);
            DownloadFileHelper.clearFile(tmpFile);
            // 获取线程数，每1MB一个线程
            long fullMegabytes = contentLength / 1048576L;
            long remainder = contentLength % 1048576L;
            long blockNum = fullMegabytes + (remainder == 0 ? 0 : 1);

            if (blockNum > 3) {
                blockNum = 3; //如果超过3个线程，就改成3个线程。
            }
            LogTool.d("DownloadUtils", "getBlockNum=" + blockNum);
            int defaultBlocks = (int) blockNum;
            threadInfos = new ArrayList<ThreadInfo>(defaultBlocks);
            for (int i = 0; i < defaultBlocks; i++) {
                // Example for 3000000 bytes in 3 blocks: blockSize is 1000000, giving ranges
                // 0–999999 and 1000000–1999999, and the last range runs from 2000000 to
                // contentLength, 3000000.
                long blockSize = contentLength / defaultBlocks; //单个线程承载的down大小
                long blockStart = i * blockSize; //区间起点
                long blockEnd = i == defaultBlocks - 1 ? contentLength :
                        blockSize + blockStart - 1;//最后一个单元
                ThreadInfo info = new ThreadInfo(i, taskInfo.netRequest.url, blockStart, blockEnd);
                LogTool.d("DownloadTaskImpl", info.toString());
                threadInfos.add(info);
            }
        }
        LogTool.d("DownloadTaskImpl",
                "initDownloadRunnable threadInfos.size = :" + threadInfos.size());
        // 计算已经下载的长度
        long finished = 0;
        for (ThreadInfo i : threadInfos) {
            // The bytes already saved in each range are summed so a resumed download reports its
            // real starting point.
            finished += i.getDownloadedLength();
        }
        LogTool.d("DownloadTaskImpl", "initDownloadRunnable finished:" + finished);
        // 设置已经下载的进度
        if (taskInfo.realtimeProgress) { //任务是否需要进度的实时返回。
            // When realtime progress is off, the first post is 0, and onDownloadProgress never
            // posts later updates.
            postDownloadProgress(finished);
        } else {
            postDownloadProgress(0);
        }
        // 启动多个线程进行下载
        if (subTasks != null) {
            for (ThreadInfo info : threadInfos) {
                LogTool.d("DownloadTaskImpl", info.toString());
                subTasks.add(
                        new RangeDownloadRunnable(conn, context, taskInfo, info, this));
            }
        }
        // A pause or cancel arriving while the runnables are built stops here, before the monitor
        // starts and before any runnable is executed.
        if (status == 104
                || status == 103) {
            return;
        }
        // The monitor shares the subTasks list and is given the pos file and the range count.
        this.progressMonitor = new ProgressMonitor(posFile, threadInfos.size(), subTasks, this);
        progressMonitor.start();
        for (DownloadRunnable run : subTasks) {
            ThreadPoolHelper.execute(run);
        }
    }


    /**
     * Posts only values in the range 0 to contentLength and moves the status to 102. Progress is
     * an integer percentage; for example 512000 of 2048000 bytes gives 100 × 512000 / 2048000 =
     * 25.
     */
    private void postDownloadProgress(long finished) {
        LogTool.d("DownloadTaskImpl", "postDownloadDownloading finished=" + finished);
        if (status == 104
                || status == 103) {
            return;
        }
        if (finished < 0 || contentLength < 0 || finished > contentLength) {
            return;
        }
        LogTool.d("DownloadTaskImpl", "postDownloadDownloading post");
        status = 102;
        if (downloadInfo != null) {
            downloadInfo.setDownloadedBytes(finished);
            if (contentLength != 0) {
                int progress = (int) (100 * finished / contentLength);
                downloadInfo.setProgress(progress);
            }
            downloadInfo.setStatus(102);
            taskCallback.notifyUpdate(taskInfo, downloadInfo);
        }
    }

    /**
     * Stops the monitor and runner and pauses every started worker before the status check, so the
     * other ranges halt even when the task was already paused, cancelled or failed. In the
     * remaining cases the failure is posted and the listener receives true.
     */
    @Override
    public final void onDownloadFailed(DownloadException ex) {
        LogTool.d("DownloadTaskImpl", "onDownloadFailed()");
        stopMonitorThread();
        for (DownloadRunnable subTask : subTasks) {
            if (subTask != null && subTask.isStarted()) {
                subTask.pause();
            }
        }
        if (status == 104
                || status == 103
                || status == 106) {
            return;
        }
        if (ex.getCause() instanceof SocketException
                || ex.getCause() instanceof SSLException) {
            postDownloadFailed(ex);
            notifyStatusChanged(true);
        } else {
            postDownloadFailed(ex);
            notifyStatusChanged(true);
        }
    }

    //更新下载失败的状态
    private void postDownloadFailed(DownloadException ex) {
        LogTool.d("DownloadTaskImpl", "postDownloadFailed");
        if (status == 103 || status == 104) {
            return;
        }
        status = 106;
        if (downloadInfo != null) {
            // 单线程下载时清空进度
            if (!isMulti) {
                LogTool.d("DownloadTaskImpl", "!mIsMulti 清零");
                downloadInfo.setDownloadedBytes(0);
                downloadInfo.setProgress(0);
            }
            downloadInfo.setStatus(106);
            downloadInfo.setException(ex);
            taskCallback.notifyUpdate(taskInfo, downloadInfo);
        }
    }

    /**
     * The listener's onComplete runs before the status becomes 105, and progress is then reported
     * as 100 with the downloaded bytes set to contentLength.
     */
    private void postDownloadComplete() {
        LogTool.d("DownloadTaskImpl", "postDownloadComplete");
        if (status == 103 || status == 104) {
            return;
        }
        notifyTaskComplete();
        if (downloadInfo != null) {
            status = 105;
            downloadInfo.setStatus(105);
            downloadInfo.setDownloadedBytes(contentLength);
            downloadInfo.setProgress(100);
            taskCallback.notifyUpdate(taskInfo, downloadInfo);
        }
    }

    private void notifyTaskComplete() {
        if (statusListener != null) {
            statusListener.onComplete(taskInfo);
        }
    }

    /**
     * 通知状态改变
     */
    private void notifyStatusChanged(boolean isSuccess) {
        if (statusListener != null) {
            statusListener.onStatusChanged(taskInfo, isSuccess);
        }
    }

    /**
     * Returns true when the target exists and is valid, or when the temp file passes
     * isTmpFileValid against the checksum and length. Otherwise it deletes the tmp and pos files
     * and returns false. Any exception is logged and also gives false.
     */
    private boolean verifyDownloadedFile() {
        boolean result = false;
        try {
            // 验证目标文件是否存在
            boolean renamed = true;
            if (!FileTool.exists(targetFile)) {
                // 判断tmpFile是否有效
                boolean isTmpFileValid = DownloadFileHelper
                        .isTmpFileValid(targetFile, tmpFile, taskInfo.checksum, contentLength);
                if (isTmpFileValid) {
                    LogTool.d("DownloadTaskImpl", "target file not exists.");
                } else {
                    FileTool.delete(tmpFile);
                    FileTool.delete(posFile);
                    renamed = false;
                }
            } else {
                LogTool.d("DownloadTaskImpl", "target file exists.");
                if (DownloadFileHelper
                        .isTargetFileValid(targetFile, taskInfo.checksum, contentLength)) {
                    LogTool.d("DownloadTaskImpl",
                            "targetFile exists and valid, don't need rename!");
                } else { //文件无效就删除文件
                    LogTool.d("DownloadTaskImpl", "targetFile exists but not valid, rename it!");
                    // An invalid target is deleted before the temp file is checked, so
                    // isTmpFileValid sees no stale target.
                    FileTool.delete(targetFile);
                    boolean isTmpFileValid = DownloadFileHelper
                            .isTmpFileValid(targetFile, tmpFile, taskInfo.checksum, contentLength);
                    if (isTmpFileValid) {
                        LogTool.d("DownloadTaskImpl", "target file not exists.");
                    } else {
                        FileTool.delete(tmpFile);
                        FileTool.delete(posFile);
                        renamed = false;
                    }
                }
            }
            result = renamed;
        } catch (Exception e) {
            LogTool.w("DownloadTaskImpl", e.toString());
            result = false;
        } finally {
            return result;
        }
    }


    /**
     * 删除下载位置记录文件
     */
    private void deleteFromStore() {
        LogTool.d("DownloadTaskImpl", "deleteFromStore");
        // Removing the pos file discards the saved ranges, so readThreadInfos finds no state on
        // the next start.
        FileTool.delete(posFile);
    }

    /**
     * 删除未完成的下载文件
     */
    private void deleteFile() {
        LogTool.d("DownloadTaskImpl", "deleteFile");
        FileTool.delete(tmpFile);
    }

    @Override
    public final void pause() {
        LogTool.w("DownloadTaskImpl",
                "DownloadTaskImpl start pause time=" + System.currentTimeMillis());
        status = 103;
        if (fetcher != null) {
            fetcher.pause();
        }

        for (DownloadRunnable run : subTasks) {
            run.pause();
        }
        stopMonitorThread();
        clearSubTasks();
    }

    @Override
    public final void start() {
        LogTool.d("DownloadTaskImpl", "start()");
        boolean available = false;
        LogTool.d("DownloadTaskImpl", "checkEnvironment()");
        int netType = NetworkHelper.getInstance(context).getNetworkType();
        if (netType == -1) {
            LogTool.d("DownloadTaskImpl", "当前无网络");
            postDownloadFailed(new DownloadException(20001, "network error"));
            notifyStatusChanged(true);
        } else if (netType == 0 && !taskInfo.allowMobileNetwork) {
            LogTool.d("DownloadTaskImpl", "当前为移动网络但任务不支持移动网络下载");
            postDownloadFailed(new DownloadException(20002, "not support mobile network"));
            notifyStatusChanged(true);
        } else {
            available = true;
        }
        if (available) {
            if (downloadInfo != null) {
                status = 102;
                LogTool.d("DownloadTaskImpl", "mStatus=" + status);
                if (downloadInfo != null) {
                    downloadInfo.setStatus(102);
                    // The saved counts are pushed only when the downloaded bytes are non-negative,
                    // do not exceed the content length, and the length is non-negative.
                    boolean validBytes = downloadInfo.getDownloadedBytes() <= downloadInfo
                            .getContentLength() && downloadInfo.getDownloadedBytes() >= 0 &&
                            downloadInfo.getContentLength() >= 0;
                    if (validBytes) {
                        taskCallback.notifyUpdate(taskInfo, downloadInfo);
                    }
                }
            }
            fetcher = new ConnectRunnable(context, taskInfo, this);
            ThreadPoolHelper.submit(fetcher);
        }
    }

    @Override
    public final void cancel() {
        LogTool.d("DownloadTaskImpl", "cancel");
        status = 104;
        if (fetcher != null) {
            fetcher.cancel();
        }

        for (DownloadRunnable run : subTasks) {
            run.cancel();
        }
        stopMonitorThread();
        deleteFromStore();
        deleteFile();
        clearSubTasks();
    }

    @Override
    public final DownloadRequest getTaskInfo() {
        return taskInfo;
    }

}
