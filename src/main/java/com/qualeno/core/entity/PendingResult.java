/*
 * Hands a single result from a completed request to a caller blocked in await and to an optional
 * callback, with both paths guarded by WAIT_LOCK.
 */
package com.qualeno.core.entity;

import com.qualeno.core.util.Log;

public class PendingResult<R extends Result> {
    private final Object WAIT_LOCK = new Object();
    private R mResultObject = null;
    private ResultCallback<R> mResultCallback;

    public R await() {
        synchronized (WAIT_LOCK) {
            if (mResultObject == null) {
                try {
                    Log.d("Waiting For Response");
                    // Waits at most 15 seconds; after a timeout or an interrupt, await returns
                    // whatever is set, which may be null.
                    WAIT_LOCK.wait(15000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d("Task Complete.");
        return mResultObject;
    }

    public PendingResult<R> setResultCallback(ResultCallback<R> resultCallback) {
        synchronized (WAIT_LOCK) {
            if (mResultObject != null) {
                // A callback registered after completion fires at once and is still stored.
                resultCallback.onResult(mResultObject);
            }
            mResultCallback = resultCallback;
            return this;
        }
    }

    public void onRequestCompleted(R resultObject) {
        synchronized (WAIT_LOCK) {
            mResultObject = resultObject;
            if (mResultCallback != null) {
                mResultCallback.onResult(mResultObject);
            }
            // notify wakes just one thread waiting in await.
            WAIT_LOCK.notify();
        }
    }

    public interface ResultCallback<R> {
        void onResult(R result);
    }

}
