/*
 * Shows a one-button alert saying there are no owned bulbs in the location. The static
 * showIfNotShown builds the fragment and shows it through the activity's fragment manager under a
 * fixed tag, so repeated calls while the dialog is up add no second copy.
 */
package com.qualeno.app.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.qualeno.lifx.R;

public class NoOwnedBulbsInLocationDialogFragment extends DialogFragment
{
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    final Activity activity = getActivity();
    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    // A null listener on the positive button means tapping it only dismisses the dialog.
    builder.setMessage(R.string.no_owned_bulbs_in_location).setPositiveButton(
        R.string.ok, null);

    return builder.create();
  }

  /** Shows the dialog unless one with the same tag is already present. */
  public static void showIfNotShown(Activity activity)
  {
    // A null activity makes the call a no-op.
    if (activity != null)
    {
      FragmentManager fm = activity.getFragmentManager();
      Bundle args = new Bundle();
      NoOwnedBulbsInLocationDialogFragment dialogFragment = new NoOwnedBulbsInLocationDialogFragment();
      dialogFragment.setArguments(args);
      final String tag = "no bulbs owned in location dialog";
      if (fm.findFragmentByTag(tag) == null)
        dialogFragment.show(fm, tag);
    }
  }
}
