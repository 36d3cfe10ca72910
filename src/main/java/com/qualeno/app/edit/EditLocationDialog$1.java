/*
 * A do-nothing EditLocationDialog$Callback: registering a listener has no effect and getClient
 * returns null, used whenever no activity is attached.
 */
package com.qualeno.app.edit;

import com.qualeno.app.util.OnServiceBoundListener;
import com.qualeno.core.Client;

final class EditLocationDialog$1
        implements EditLocationDialog$Callback {
    @Override
    public final void registerServiceListener(OnServiceBoundListener listener) {
    }

    @Override
    public final Client getClient() {
        return null;
    }
}
