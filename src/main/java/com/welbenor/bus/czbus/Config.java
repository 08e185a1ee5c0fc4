package com.welbenor.bus.czbus;

/**
 * Static, so it is lost if the process dies; H5Activity clears it once used.
 */
public class Config {
    /** 通知栏点击后置为 true，H5Activity 打开时据此跳转到公告页 */
    public static boolean notifyFlag = false;
}
