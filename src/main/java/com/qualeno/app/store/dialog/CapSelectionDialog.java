/*
 * Shows the cap types as a list dialog and sends the tapped one back to the fragment that opened
 * it. show records the caller as the target fragment. The list and its adapter are built once the
 * view exists. A tap delivers the cap through the listener interface if the target implements it,
 * and then closes the dialog.
 */
package com.qualeno.app.store.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.qualeno.app.store.CapType;
import com.qualeno.lifx.R;

import timber.log.Timber;

public class CapSelectionDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    private ListView listView;

    public static void show(Fragment targetFragment) {
        // A target without the listener only logs a warning; the dialog still opens, but its picks
        // are dropped in onItemClick.
        if (!(targetFragment instanceof CapSelectionDialog$OnCapTypeSelectedListener))
            Timber.w("%s does not implement callback listener", targetFragment.getClass().getSimpleName());

        CapSelectionDialog dialog = new CapSelectionDialog();
        dialog.setTargetFragment(targetFragment, 0);
        dialog.show(targetFragment.getFragmentManager(), "cap type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog returns null when this fragment is not shown as a dialog, so the title is set
        // only when one exists.
        Dialog dialog = getDialog();
        if (dialog != null)
            dialog.setTitle(R.string.store_cap_type_title);

        listView = new ListView(inflater.getContext());
        listView.setDivider(getResources().getDrawable(R.drawable.store_option_divider));
        return listView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter takes the list's context, which comes from the inflater passed to
        // onCreateView.
        listView.setAdapter(new CapSelectionDialog$CapTypeAdapter(listView.getContext()));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onDestroyView() {
        // Clears the list reference when the view is destroyed.
        listView = null;
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        Fragment callback = getTargetFragment();

        // Both checks must pass for the pick to be delivered: the row must hold a CapType, and the
        // target must implement the listener.
        if (item instanceof CapType && callback instanceof CapSelectionDialog$OnCapTypeSelectedListener)
            ((CapSelectionDialog$OnCapTypeSelectedListener) callback).onCapTypeSelected((CapType) item);

        // The dialog is dismissed on every tap, whether or not a listener received the pick.
        dismiss();
    }
}
