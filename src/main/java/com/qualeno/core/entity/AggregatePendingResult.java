/*
 * Merges the results of several child requests into one parent result. The caller first creates
 * child callbacks with setChildCallbackCount, then hands each one to a request through
 * getNextChildCallback. Each child result is collected, and once the collected count equals the
 * number of callbacks, the first result's getOverallResult folds all of them into mResultObject.
 * That object is then delivered through the wrapped PendingResult.
 */
package com.qualeno.core.entity;

import com.qualeno.core.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AggregatePendingResult<R extends Result, T extends Result> {
    private PendingResult<R> mPendingResult;
    private R mResultObject;
    private int mCurrentChildCallback = 0;
    /**
     * Filled only by the LightCollection constructor, keyed by each light's id. The other
     * constructors leave it null.
     */
    private Map<LUID, Light> col;

    private List<PendingResult.ResultCallback<T>> mChildCallbacks = new LinkedList<>();
    private List<T> mChildCallbackResults = new LinkedList<>();

    public AggregatePendingResult(PendingResult.ResultCallback<R> callback, R rc){
        mPendingResult = new PendingResult<>();
        mPendingResult.setResultCallback(callback);
        mResultObject = rc;
    }

    public AggregatePendingResult(PendingResult<R> result, R rc){
        mPendingResult = result;
        mResultObject = rc;
    }

    public AggregatePendingResult(PendingResult<R> result, R rc, LightCollection collection){
        mPendingResult = result;
        mResultObject = rc;
        col = new HashMap<>();
        for (Light l : collection){
            col.put(l.getId(), l);
        }
    }

    public AggregatePendingResult(R rc){
        mPendingResult = new PendingResult<>();
        mResultObject = rc;
    }

    public PendingResult.ResultCallback<T> getNextChildCallback() {
        // Hands out callbacks in creation order, one each. With a count of 3, the fourth call
        // throws "3 requested of 3".
        if (mCurrentChildCallback >= mChildCallbacks.size()){
            String message = String.format("Too Many Callbacks requested! %d requested of %d", mCurrentChildCallback, mChildCallbacks.size());
            throw new IllegalStateException(message);
        }
        PendingResult.ResultCallback<T> rc = mChildCallbacks.get(mCurrentChildCallback);
        mCurrentChildCallback++;
        return rc;
    }

    public void onRequestCompleted(List<Result> results) {
        // An empty list delivers nothing to the parent callback.
        if (results.size() != 0) {
            // The first result's type decides how the aggregate is computed.
            T firstResult = (T) results.get(0);

            firstResult.getOverallResult(mResultObject, results);
            mPendingResult.onRequestCompleted(mResultObject);
        }
    }

    /**
     * Must be > 0 otherwise will never call its callback
     * @param i number of child callbacks to create
     */
    public void setChildCallbackCount(int i){
        Log.d("setChildCallbackCount: %d", i);
        // The hand-out index is reset, but callbacks are appended. Calling this with 2 and then 3
        // leaves 5 callbacks, and completion then waits for 5 results.
        mCurrentChildCallback = 0;
        for (int x = 0; x < i; x++){
            PendingResult.ResultCallback<T> rc = new PendingResult.ResultCallback<T>() {
                @Override
                public void onResult(T result) {
                    if (update(this, result)){
                        onRequestCompleted((List<Result>) (List<? extends Result>) mChildCallbackResults);
                    }
                }
            };
            mChildCallbacks.add(rc);
        }
    }

    /**
     * Return true once every child callback has delivered its result
     */
    private boolean update(PendingResult.ResultCallback<T> callback, T result) {
        // Results are kept in arrival order and counted, not matched to callbacks. With 2
        // callbacks, one callback firing twice also reaches the total.
        mChildCallbackResults.add(result);
        // Equality rather than >= means completion fires once. Any later result pushes the size
        // past the total.
        if (mChildCallbackResults.size() == mChildCallbacks.size()){
            return true;
        }
        return false;
    }

}
