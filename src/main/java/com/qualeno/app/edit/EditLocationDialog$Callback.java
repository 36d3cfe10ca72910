/*
 * Contract the hosting activity must implement so the dialog can register for the service binding
 * and obtain a Client.
 */
package com.qualeno.app.edit;

import com.qualeno.app.util.OnServiceBoundListener;
import com.qualeno.core.Client;

public interface EditLocationDialog$Callback {
    void registerServiceListener(OnServiceBoundListener onServiceBoundListener);

    Client getClient();
}
