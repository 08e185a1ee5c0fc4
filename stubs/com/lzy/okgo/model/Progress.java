// Stand-in for OkGo 3's download progress record.
package com.lzy.okgo.model;

import com.lzy.okgo.request.GetRequest;

import java.io.Serializable;

public class Progress {
    public static final int NONE = 0;
    /**
     * OkGo has WAITING at 1, so from LOADING on these codes are one lower.
     */
    public static final int LOADING = 1;
    public static final int PAUSE = 2;
    public static final int ERROR = 3;
    public static final int FINISH = 4;

    public String tag;
    public GetRequest<?> request;
    public String filePath;
    public int status = NONE;
    public float fraction;
    public int priority;
    public Serializable extra1;
    public Throwable exception;
}
