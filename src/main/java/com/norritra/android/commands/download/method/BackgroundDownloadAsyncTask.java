/*
 * Downloads each file of a target in turn on a background thread, resuming partly written files
 * with an HTTP Range request and publishing one shared progress object. doInBackground waits the
 * requested delay, sums the declared sizes, then calls downloadStartFromUrl for each file; an
 * exception ends the run with an error result whose detail code is chosen from the message text.
 * Progress and the final result reach the updater on the main thread through onProgressUpdate and
 * onPostExecute, or onCancelled after a cancel. The same DownloadProgress instance is published
 * each time, so receivers read its current fields.
 */
package com.norritra.android.commands.download.method;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.norritra.android.commands.download.model.AsyncTaskInitializeInfo;
import com.norritra.android.commands.download.model.DownloadProgress;
import com.norritra.android.commands.download.model.DownloadResult;
import com.norritra.android.commands.download.model.DownloadTargetFileInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BackgroundDownloadAsyncTask extends AsyncTask<AsyncTaskInitializeInfo, DownloadProgress, DownloadResult> {
    public final String TAG = "BDTask";
    public final int BUFFER_SIZE = 8192;

    /**
     * One static client is shared by all tasks.
     */
    public static OkHttpClient okHttpClient = new OkHttpClient();

    //Variables
    public volatile DownloadProgress _downloadProgress = null;
    public volatile AsyncTaskInitializeInfo _asyncTaskInitializeInfo = null;
    /**
     * Set only once doInBackground begins, so onCancelled reports a result only for a task that
     * had started running.
     */
    public boolean _isDoingBackground = false;

    public BackgroundDownloadAsyncTask() {

    }

    /**
     * Creates the file and its parent folders when missing and returns a File for the path; a null
     * or empty path gives null, and I/O errors are caught here without being reported.
     */
    private synchronized File createOrGetFileInfo(String filePath) {
        if (filePath == null) {
            return null;
        }

        File file = null;

        try {
            if(TextUtils.isEmpty(filePath)){
                return null;
            }

            file = new File(filePath);
            if(!file.exists()){
                File pathFile = new File(file.getParentFile().getAbsolutePath());
                pathFile.mkdirs();
                file.createNewFile();
            }
        } catch (IOException e) {
        } catch (Throwable th) {
        }

        return file;
    }

    private void downloadStartFromUrl(DownloadTargetFileInfo fileInfo) throws Exception {
        // The path is a plain concatenation, so downloadRootPath must end with a separator.
        String targetFilePath = _asyncTaskInitializeInfo.downloadTargetInfos.downloadRootPath + fileInfo.fileName;
        try {
            createOrGetFileInfo(targetFilePath);
            File localFile = new File(targetFilePath);
            // Bytes already on disk are the resume offset; a new file, or one of unknown size, gives 0.
            long downloadCount = fileInfo.fileSize == 0 ? 0 : localFile.length();

            boolean isDownloadSkip = false;

            /**
             * 이미 다운로드가 완료된 파일이면 skip
             */
            if (downloadCount >= fileInfo.fileSize &&
                    fileInfo.fileSize != 0) {
                // Example: fileSize 1000 with 1000 bytes already on disk counts as done, adding
                // the full 1000 to currentSize without any request.
                isDownloadSkip = true;
                _downloadProgress.currentSize += fileInfo.fileSize;
            }

            /**
             * 다운로드 받지 않을 파일을 스킵
             */
            if (isDownloadSkip) {
                return;
            }

            /**
             * 정상 다운로드 처리
             */
            _downloadProgress.status = 2;
            // Bytes already on disk are counted before reading, so the percent resumes where it
            // stopped; with 400 of 1000 bytes present, 400 is added now and the other 600 as they
            // arrive.
            _downloadProgress.currentSize += downloadCount;

            try {
                // The Range header asks for the bytes from the resume offset onward; an offset of
                // 0 asks for the whole file.
                Request request = new Request.Builder()
                        .url(_asyncTaskInitializeInfo.downloadTargetInfos.baseUrl + fileInfo.targetUrl)
                        .addHeader("Connection", "Keep-Alive")
                        .addHeader("Keep-Alive", "timeout=2, max=10000")
                        .addHeader("RANGE", "bytes=" + downloadCount + "-")
                        .build();

                Response response = okHttpClient.newCall(request).execute();

                if (response.isSuccessful()) {
                    RandomAccessFile randomAccessFile = new RandomAccessFile(localFile, "rw");
                    // A server that ignores the range answers 200 with the whole file, which is
                    // then written from the start.
                    if (response.code() != 206) {
                        // Example: 400 bytes on disk and a 200 answer, so the 400 added earlier is
                        // taken back out and the offset becomes 0.
                        _downloadProgress.currentSize -= downloadCount;
                        downloadCount = 0;
                    }
                    // Truncating to the offset drops whatever lies past it, including all old
                    // content when restarting at 0, before new bytes are written there.
                    randomAccessFile.setLength(downloadCount);
                    randomAccessFile.seek(downloadCount);
                    InputStream inputStream = response.body().byteStream();
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

                    byte[] buffer = new byte[BUFFER_SIZE];
                    int readSize = bufferedInputStream.read(buffer);

                    long lastTime = System.currentTimeMillis();

                    // The loop ends at end of stream or on cancel; a cancelled loop still marks
                    // the file 3001, and doInBackground then checks isCancelled.
                    while (readSize != -1 && !isCancelled()) {
                        randomAccessFile.write(buffer, 0, readSize);

                        // For a file of unknown size only the status changes, so currentSize does
                        // not grow while it downloads.
                        if (fileInfo.fileSize == 0) {
                            // 파일 크기를 모를 때
                            _downloadProgress.status = 2001;
                        } else {
                            _downloadProgress.currentSize += readSize;
                        }

                        // Publishing is limited to about one update per 500 ms; chunks read in
                        // between show up in the next snapshot.
                        if (System.currentTimeMillis() - lastTime > 500) {
                            lastTime = System.currentTimeMillis();
                            publishProgress(_downloadProgress);
                        }

                        readSize = bufferedInputStream.read(buffer);
                    }
                    randomAccessFile.close();
                    response.body().close();

                    // Marks this file as finished; SingleDownloadJob resets its error count on
                    // this status.
                    _downloadProgress.status = 3001;
                    publishProgress(_downloadProgress);
                } else {
                    response.body().close();
                    // A non-success status becomes a plain Exception carrying the HTTP reason
                    // phrase, which doInBackground maps to detail code 3000.
                    throw new Exception(response.message());
                }
            } catch (Exception e) {
                throw e;
            }
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public DownloadResult doInBackground(AsyncTaskInitializeInfo... params) {
        _isDoingBackground = true;
        // Only the first parameter is used.
        _asyncTaskInitializeInfo = params[0];

        //Delay 지연이 있을때 지연처리
        if (_asyncTaskInitializeInfo.delay > 0) {
            try {
                // An interrupt cuts the wait short and the run carries on.
                Thread.sleep(_asyncTaskInitializeInfo.delay);
            } catch (Exception e) {
            }
        }

        DownloadResult result = new DownloadResult();

        _downloadProgress = new DownloadProgress();
        _downloadProgress.status = 2;
        _downloadProgress.key = _asyncTaskInitializeInfo.key;
        result.key = _asyncTaskInitializeInfo.key;

        List<DownloadTargetFileInfo> list = _asyncTaskInitializeInfo.downloadTargetInfos.targetFileList;
        // totalSize sums the declared sizes, so files of unknown size (0) add nothing to it.
        _downloadProgress.totalCount = list.size();

        for (DownloadTargetFileInfo fileInfo : list) {
            _downloadProgress.totalSize += fileInfo.fileSize;
        }

        for (DownloadTargetFileInfo fileInfo : list) {
            _downloadProgress.currentIndex++;
            try {
                // An interrupt during this pause is not an IOException, so it lands in the general
                // catch as an error with detail code 3000.
                Thread.sleep(10);

                downloadStartFromUrl(fileInfo);
                // Cancel is checked after each file; once the task is cancelled, AsyncTask calls
                // onCancelled instead of onPostExecute, which builds its own cancel result.
                if (isCancelled()) {
                    _downloadProgress.status = 6;
                    publishProgress(_downloadProgress);

                    result.resultCode = 6;
                    result.message = "DOWNLOAD_CANCELLED";

                    return result;
                }
            }catch (IOException e) {
                _downloadProgress.status = 4;
                publishProgress(_downloadProgress);

                result.resultCode = 4;
                String errorMessage = e.getMessage() != null ? e.getMessage() : "";
                // The detail code comes from the message text: "No space left" gives 61, the
                // listed network messages give 2000 and any other I/O error gives 1000; for
                // example "Connection reset by peer" gives 2000.
                if (errorMessage.contains("No space left")) {
                    // 저장 공간 부족
                    result.detailCode = 61;
                } else if (errorMessage.contains("unexpected end of stream") ||
                        errorMessage.contains("Unable to resolve host") ||
                        errorMessage.contains("Connection reset")
                ) {
                    // 네트워크 에러
                    result.detailCode = 2000;
                } else {
                    result.detailCode = 1000;
                }
                result.message = e.getMessage();

                return result;
            }
            catch (Exception e) {
                // Other exceptions, such as a failed HTTP status or an interrupted pause, give
                // detail code 3000.
                _downloadProgress.status = 4;
                publishProgress(_downloadProgress);
                result.resultCode = 4;
                result.detailCode = 3000;
                result.message = e.getMessage();

                return result;

            }
        }

        // Reached only when every file was written or skipped as already complete.
        _downloadProgress.status = 3;
        publishProgress(_downloadProgress);
        result.resultCode = 3;
        result.message = "DOWNLOAD_SUCCESS";

        return result;
    }

    @Override
    public void onCancelled() {
        // 백그라운드 작업 중 취소되었을 때 취소 결과 전달
        if (_isDoingBackground && _asyncTaskInitializeInfo != null) {
            DownloadResult result = new DownloadResult();
            result.key = _asyncTaskInitializeInfo.key;
            result.resultCode = 6;
            result.message = "DOWNLOAD_CANCELLED";

            if (_asyncTaskInitializeInfo.updater != null) {
                _asyncTaskInitializeInfo.updater.onEventDownloadResult(result);
            }
        }
    }

    @Override
    public void onPostExecute(DownloadResult downloadResult) {
        // 호출 조건
        // isCancelled() = false 인 상태에서 정상적으로 완료 되었을때 호출된다.
        if (_asyncTaskInitializeInfo.updater != null) {
            _asyncTaskInitializeInfo.updater.onEventDownloadResult(downloadResult);
        }
    }

    @Override
    public void onProgressUpdate(DownloadProgress... progress) {
        // Each publishProgress call here passes a single object, so only the first element is
        // read.
        DownloadProgress latestProgress = progress[0];

        if (_asyncTaskInitializeInfo.updater != null) {
            if (latestProgress != null) {
                _asyncTaskInitializeInfo.updater.onUpdateProgress(latestProgress);
            }
        }
    }
}
