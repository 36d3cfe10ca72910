/*
 * Handles the factory reset button in the same way as delete. It takes the light id and client,
 * closes the edit dialog and asks for confirmation, and FactoryResetConfirmListener acts on the
 * answer.
 */
package com.qualeno.app.edit;

import android.view.View;

import com.qualeno.app.util.DialogPrompts;
import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.lifx.R;

final class FactoryResetClickListener implements View.OnClickListener {
  final EditLightDialog dialog;

  FactoryResetClickListener(EditLightDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public final void onClick(View v) {
    final LUID luid = new LUID(dialog.getArguments().getString(EditLightDialog.TARGET_KEY));
    final Client client = dialog.callback.getClient();
    dialog.dismiss();
    DialogPrompts.showConfirmation(dialog.getActivity(), R.string.factory_reset_light, R.string.factory_reset_light_confirm, new FactoryResetConfirmListener(dialog, client, luid));
  }
}
