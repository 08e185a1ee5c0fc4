// Stand-in for OkServer 2's download task: downloads its request over HTTP(S) on a thread of its own,
// goes on from where a pause left it with a Range request, and calls its listeners (one per tag) on the main thread.
package com.lzy.okserver.download;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadTask {
    public Progress progress;
    private final Map<Object, DownloadListener> listeners = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile Thread worker;

    public DownloadTask(Progress progress) {
        this.progress = progress;
    }

    public DownloadTask priority(int priority) {
        progress.priority = priority;
        return this;
    }

    public DownloadTask extra1(Serializable extra1) {
        progress.extra1 = extra1;
        return this;
    }

    public DownloadTask save() {
        DownloadManager.getInstance().replace(progress);
        return this;
    }

    public DownloadTask register(DownloadListener listener) {
        listeners.put(listener.tag, listener);
        return this;
    }

    public void unRegister(String tag) {
        listeners.remove(tag);
    }

    /**
     * Unlike OkServer, which throws IllegalStateException unless save() came first and runs tasks
     * on a shared pool that limits how many load at once, this stub needs no save() and starts a
     * new thread on every call, with no limit.
     */
    public synchronized void start() {
        progress.status = Progress.LOADING;
        progress.exception = null;
        worker = new Thread(this::download);
        worker.start();
        for (DownloadListener listener : listeners.values()) {
            listener.onStart(progress);
        }
    }

    public synchronized void pause() {
        progress.status = Progress.PAUSE;
        worker = null;
    }

    private void download() {
        Thread self = Thread.currentThread();
        try {
            File file = new File(progress.filePath);
            file.getParentFile().mkdirs();
            long done = file.length();
            HttpURLConnection connection = progress.request.openConnection();
            if (done > 0) {
                connection.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = connection.getResponseCode();
            if (code == 416) {
                end(self, null);
                return;
            }
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + connection.getURL());
            }
            if (code != 206) {
                done = 0;
            }
            long total = done + connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file, done > 0)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    synchronized (this) {
                        if (worker != self) {
                            return;
                        }
                        out.write(buffer, 0, n);
                    }
                    done += n;
                    progress.fraction = total > 0 ? (float) done / total : 0;
                    main.post(() -> {
                        for (DownloadListener listener : listeners.values()) {
                            listener.onProgress(progress);
                        }
                    });
                }
            }
            end(self, null);
        } catch (IOException e) {
            end(self, e);
        }
    }

    /** On the main thread: FINISH, or ERROR with the failure, unless the task was paused meanwhile. */
    private void end(Thread self, IOException failure) {
        main.post(() -> {
            if (worker != self) {
                return;
            }
            worker = null;
            progress.exception = failure;
            progress.status = failure == null ? Progress.FINISH : Progress.ERROR;
            for (DownloadListener listener : listeners.values()) {
                if (failure == null) {
                    listener.onFinish(new File(progress.filePath), progress);
                } else {
                    listener.onError(progress);
                }
            }
        });
    }
}
