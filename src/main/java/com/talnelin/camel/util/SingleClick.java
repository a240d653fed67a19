/*
 * Reports whether this call came within two seconds of the previous call, keeping the last call
 * time in one static field that all callers share.
 */
package com.talnelin.camel.util;

import android.util.Log;

/**
 * 防重复请求
 */
public class SingleClick {

    /**
     * 默认的点击处理间隔为2秒
     */
    private static final int DEFAULT_TIME = 2000;

    /**
     * 上一次点击时间
     */
    private static long lastTime;

    /**
     * 单击事件处理
     * @return true:距上一次点击不超过默认间隔 false:超过默认间隔
     */
    public static boolean isSingle() {
        long currentTime = System.currentTimeMillis();
        Log.e("SINGLE_CLICK",(currentTime - lastTime)+"");
        boolean isSingle;
        if((currentTime - lastTime) <= DEFAULT_TIME){
            isSingle = true;
        }else{
            isSingle = false;
        }
        // Stored on every call, so calls 1500 ms apart return true, and a call 2500 ms later
        // returns false.
        lastTime = currentTime;
        return isSingle;
    }
}
