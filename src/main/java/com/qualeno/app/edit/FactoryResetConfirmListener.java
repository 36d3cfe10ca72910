/*
 * Acts on the factory reset confirmation. The reset starts only for a positive answer with a
 * client that still knows the light, and otherwise nothing happens and no message appears.
 */
package com.qualeno.app.edit;

import android.content.DialogInterface;

import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;

class FactoryResetConfirmListener implements DialogInterface.OnClickListener {
  final EditLightDialog dialog;
  final Client client;
  final LUID luid;

  FactoryResetConfirmListener(EditLightDialog dialog, Client client, LUID luid) {
    this.dialog = dialog;
    this.client = client;
    this.luid = luid;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Factory reset the light on positive button if the client knows the light
    if(which == DialogInterface.BUTTON_POSITIVE && client!=null) {
      Light l = client.getLight(luid);

      if(l!=null) {
        // The reset runs on a new thread, off the UI thread that delivered the click.
        new Thread(new FactoryResetTask(this,l)).start();
      }
    }
  }
}
