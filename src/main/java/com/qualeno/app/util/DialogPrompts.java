/*
 * Shows an OK/Cancel confirmation dialog with optional title and message resources.
 */
package com.qualeno.app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.qualeno.lifx.R;

public class DialogPrompts {

	public static void showConfirmDialog(Context context, int titleId, int messageId, DialogInterface.OnClickListener onClickListener) {

		// Both buttons share one listener, which tells them apart by the button argument it
		// receives.
		AlertDialog.Builder confirmDialog = new AlertDialog.Builder(context)
				.setPositiveButton(R.string.ok, onClickListener)
				.setNegativeButton(R.string.cancel, onClickListener);
		// A resource id of 0 means that part is left out.
		if (0 != messageId) {
			confirmDialog.setMessage(messageId);
		}
		if (0 != titleId) {
			confirmDialog.setTitle(titleId);
		}
		confirmDialog.show();
	}
}
