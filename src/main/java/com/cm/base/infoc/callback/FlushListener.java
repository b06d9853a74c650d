/*
 * Callback run on the report queue's consumer after each flush attempt.
 */
package com.cm.base.infoc.callback;

/**
 * 上报完成回调
 */
public interface FlushListener {
    void onFlush();
}
