package com.zalsaren.fixspiro;

import android.os.Handler;
import android.os.Looper;

import com.zalsaren.spirobanksmartsdk.AsyncUtil;

/**
 * The app's main-thread helper: the SDK's doOnMainThread and Block, plus delayed runs.
 */
public class AsyncUtility extends AsyncUtil {

    /**
     * Runs the task on the main looper after ms milliseconds.
     */
    public static void doAfterDelay(int ms, Runnable task) {
        new Handler(Looper.getMainLooper()).postDelayed(task, ms);
    }
}
