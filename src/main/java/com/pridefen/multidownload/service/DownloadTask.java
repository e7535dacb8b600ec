/*
 * Downloads one file in parallel byte ranges. Each DownloadThread requests its chunk's remaining
 * range with an HTTP Range header and writes into the shared target file at the chunk's offset. It
 * adds to the task-wide finished counter under the task's lock and broadcasts percent progress.
 * When a thread ends, it saves its chunk's progress to ChunkStorage. Once every stored chunk is
 * complete, chunkDone deletes the rows and broadcasts the finished file. Setting destroyed stops
 * all copy loops and leaves the saved progress for a later resume.
 */
package com.pridefen.multidownload.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pridefen.multidownload.entitis.FileChunk;
import com.pridefen.multidownload.entitis.FileInfo;
import com.pridefen.multidownload.util.Logger;
import com.pridefen.multidownload.util.PackageHelper;
import com.pridefen.multidownload.util.SslHelper;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/**
 * One file's download: its chunks are fetched in parallel by DownloadThreads.
 */
public class DownloadTask {
    /**
     * One pool shared by all tasks, created when the class loads; it adds threads as needed.
     */
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private Context context;
    public ChunkStorage storage;
    public FileInfo fileInfo;
    public int threadCount;
    public List<DownloadThread> threads;
    /**
     * Bytes written across all chunks, including bytes kept from earlier runs; guarded by the
     * task's own lock.
     */
    public long finished;
    /**
     * Volatile so the threads' copy loops see a stop request promptly.
     */
    public volatile boolean destroyed;

    public DownloadTask(Context context, FileInfo fileInfo, int threadCount) {
        this.context = context;
        this.fileInfo = fileInfo;
        this.threadCount = threadCount;
        this.storage = new ChunkStorage(context);
    }

    public static boolean isChunkFinished(FileChunk chunk) {
        // end is inclusive: a chunk 0..999 is finished once finished reaches 1000.
        return chunk.start + chunk.finished > chunk.end;
    }

    private void broadcast(Intent intent) {
        intent.setPackage(context.getPackageName());
        // setPackage limits delivery to this app; "pkg" carries the name PackageHelper returns.
        intent.putExtra("pkg", PackageHelper.getPackageName(context));
        context.sendBroadcast(intent);
    }

    /** Called when a chunk is done: the last one removes the chunks and reports the file finished. */
    private void chunkDone() {
        // The lock is on the class, not the task, so the check and the delete act as one step
        // across tasks; two threads ending together cannot both report the file.
        synchronized (DownloadTask.class) {
            List<FileChunk> chunks = storage.getChunks(fileInfo.getUrl());
            for (FileChunk chunk : chunks) {
                if (!isChunkFinished(chunk)) {
                    return;
                }
            }
            // An empty list means another thread already deleted the rows and reported the file,
            // so the finish is sent only once.
            if (chunks.isEmpty()) {
                return;
            }
            storage.delete(fileInfo.getUrl());
        }
        // The file is marked finished and broadcast outside the lock.
        fileInfo.setFinished(fileInfo.getLength());
        fileInfo.setEnd(true);
        Intent intent = new Intent(DownloadService.ACTION_FINISHED);
        intent.putExtra("fileInfo", fileInfo);
        broadcast(intent);
    }

    public class DownloadThread extends Thread {
        private FileChunk chunk;

        public DownloadThread(FileChunk chunk) {
            this.chunk = chunk;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            RandomAccessFile outputFile = null;
            synchronized (DownloadTask.this) {
                // Adding the kept progress makes the percentage count bytes from earlier runs.
                finished += chunk.finished; // progress kept from a stopped run
            }
            try {
                // This is the resume point: a chunk 0..999 with 400 bytes finished asks for
                // bytes=400-999 and writes from offset 400.
                long from = chunk.start + chunk.finished;
                connection = (HttpURLConnection) new URL(chunk.url).openConnection();
                if (connection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(SslHelper.getSocketFactory());
                    HostnameVerifier hostnameVerifier = SslHelper.getHostnameVerifier();
                    if (hostnameVerifier != null) {
                        ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
                    }
                }
                // getTimeOut is in seconds; a read that waits 20 s fails.
                connection.setConnectTimeout(fileInfo.getTimeOut() * 1000);
                connection.setReadTimeout(20 * 1000);
                connection.setRequestProperty("Range", "bytes=" + from + "-" + chunk.end);
                InputStream input = connection.getInputStream();
                // Mode "rwd" writes each block's content to storage synchronously, so bytes
                // counted as finished are already in the file.
                outputFile = new RandomAccessFile(new File(fileInfo.getSaveDir(), fileInfo.getFileName()), "rwd");
                outputFile.seek(from);
                byte[] buffer = new byte[4096];
                int len;
                int percent = -1;
                // destroyed is checked after the read, so a block read when the stop arrives is
                // dropped and not counted. This keeps chunk.finished equal to the bytes written.
                while ((len = input.read(buffer)) != -1 && !destroyed) {
                    outputFile.write(buffer, 0, len);
                    chunk.finished += len;
                    int now;
                    synchronized (DownloadTask.this) {
                        finished += len;
                        // Gives the integer percent of the whole file: 250 of 1000 bytes gives 25.
                        // A length of zero throws ArithmeticException, which ends in the error
                        // branch.
                        now = (int) (finished * 100 / fileInfo.getLength());
                    }
                    // Each thread broadcasts only when the percent it sees changes, which keeps it
                    // to about 101 updates per thread.
                    if (now != percent) {
                        percent = now;
                        Intent intent = new Intent(DownloadService.ACTION_UPDATE);
                        intent.putExtra("id", fileInfo.getId());
                        intent.putExtra("finished", percent);
                        broadcast(intent);
                    }
                }
            } catch (Exception e) {
                Logger.log("download chunk err:" + Log.getStackTraceString(e));
                // Any failure marks the whole file as failed; the chunk's progress so far is still
                // saved below.
                fileInfo.setError(true);
                Intent intent = new Intent(DownloadService.ACTION_ERROR);
                intent.putExtra("fileInfo", fileInfo);
                broadcast(intent);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                try {
                    if (outputFile != null) {
                        outputFile.close();
                    }
                } catch (Exception e) {
                    Logger.log("close err:" + e);
                }
            }
            // Runs after errors and stops too, so the next run resumes from the saved offset. It
            // must come before chunkDone, which reads the stored rows.
            storage.update(chunk);
            if (isChunkFinished(chunk)) {
                chunkDone();
            }
        }
    }
}
