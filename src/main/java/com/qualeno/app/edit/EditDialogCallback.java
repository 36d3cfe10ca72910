package com.qualeno.app.edit;

import com.qualeno.core.Client;

/**
 * Hosts implement this to hand out their Client instance.
 */
public interface EditDialogCallback {
    public Client getClient();
}
