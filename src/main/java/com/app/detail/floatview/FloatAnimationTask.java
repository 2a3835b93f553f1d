/*
 * A Runnable whose run method does nothing when executed.
 */
package com.app.detail.floatview;

public class FloatAnimationTask implements Runnable {

    @Override
    public void run() {
    }
}
