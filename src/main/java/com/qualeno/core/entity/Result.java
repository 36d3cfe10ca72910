/*
 * getOverallResult fills the passed object, not this, from the response list.
 */
package com.qualeno.core.entity;

import java.util.List;

public abstract class Result {
    protected abstract void set(List<Result> interpretedResponse);

    public void getOverallResult(Result self, List<Result> response) {
        self.set(response);
    }
}
