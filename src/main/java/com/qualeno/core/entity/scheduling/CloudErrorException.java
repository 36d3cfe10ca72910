/*
 * Checked throwable that carries a CloudError, so a failed cloud request can be reported by
 * throwing.
 */
package com.qualeno.core.entity.scheduling;

import com.qualeno.core.cloud.CloudError;

public final class CloudErrorException extends Throwable {

    private final CloudError error;

    public CloudErrorException(CloudError error) {
        this.error = error;
    }

    public final CloudError getError() {
        return error;
    }
}
