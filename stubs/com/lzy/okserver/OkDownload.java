// Stand-in for OkServer 2's download manager: one task per tag, files in the folder set here.
package com.lzy.okserver;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.download.DownloadTask;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OkDownload {
    private static final OkDownload INSTANCE = new OkDownload();
    private static final Map<String, DownloadTask> TASKS = new ConcurrentHashMap<>();
    /**
     * Null until setFolder is called, so paths are bare file names; OkServer instead starts with a
     * download folder on external storage.
     */
    private String folder;

    public static OkDownload getInstance() {
        return INSTANCE;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public static DownloadTask request(String tag, GetRequest<File> request) {
        return TASKS.computeIfAbsent(tag, key -> {
            Progress progress = new Progress();
            progress.tag = tag;
            progress.request = request;
            String url = request.getUrl();
            progress.filePath = new File(INSTANCE.folder, url.substring(url.lastIndexOf('/') + 1)).getPath();
            return new DownloadTask(progress);
        });
    }

    public static DownloadTask restore(Progress progress) {
        return TASKS.computeIfAbsent(progress.tag, key -> new DownloadTask(progress));
    }
}
