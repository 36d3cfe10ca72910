/*
 * Opens FactoryTestActivity for the dialog's light and passes its id as the currentEntity extra.
 * The light's prior state is restored first, because the dialog is not dismissed here and its
 * onDismiss restore has not run.
 */
package com.qualeno.app.edit;

import android.content.Intent;
import android.view.View;

import com.qualeno.app.FactoryTestActivity;

final class FactoryTestClickListener implements View.OnClickListener {
  final EditLightDialog dialog;

  FactoryTestClickListener(EditLightDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public final void onClick(View v) {
    final EditLightDialog dialog = this.dialog;
    dialog.releaseLightState();
    final Intent intent = new Intent(dialog.getActivity(),FactoryTestActivity.class);
    intent.putExtra("currentEntity", dialog.getArguments().getString(EditLightDialog.TARGET_KEY));
    dialog.startActivity(intent);
  }
}
