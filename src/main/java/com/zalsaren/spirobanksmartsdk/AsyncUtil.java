package com.zalsaren.spirobanksmartsdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs blocks of code on the main thread.
 */
public class AsyncUtil {

    /**
     * A piece of work to run later.
     */
    public interface Block {
        void execute();
    }

    /**
     * Posts the block to the main looper; it runs after the caller's current work.
     */
    public static void doOnMainThread(final Block block) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                block.execute();
            }
        });
    }
}
