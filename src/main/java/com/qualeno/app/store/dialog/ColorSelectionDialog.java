/*
 * Shows the body colors as a list dialog and returns the tapped one to the fragment that opened
 * it. show sets the caller as the target fragment and displays the dialog. The list view is
 * created in onCreateView and given its adapter and click listener in onViewCreated. A tap is
 * forwarded through the color listener only if the target implements it, and the dialog then
 * closes either way.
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

import com.qualeno.app.store.BodyColor;
import com.qualeno.lifx.R;

import timber.log.Timber;

public class ColorSelectionDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    private ListView listView;

    public static void show(Fragment targetFragment) {
        // A target missing the listener interface is only logged; the dialog opens anyway, and its
        // picks are then never delivered.
        if (!(targetFragment instanceof ColorSelectionDialog$OnColorSelectedListener))
            Timber.w("%s does not implement callback listener", targetFragment.getClass().getSimpleName());

        ColorSelectionDialog dialog = new ColorSelectionDialog();
        dialog.setTargetFragment(targetFragment, 0);
        dialog.show(targetFragment.getFragmentManager(), "color");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is set only when a Dialog exists, since getDialog returns null if this
        // fragment is not shown as a dialog.
        Dialog dialog = getDialog();
        if (dialog != null)
            dialog.setTitle(R.string.store_color_title);

        listView = new ListView(inflater.getContext());
        listView.setDivider(getResources().getDrawable(R.drawable.store_option_divider));
        return listView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is attached only after the view exists, so onItemClick never fires before
        // this point.
        listView.setAdapter(new ColorSelectionDialog$BodyColorAdapter(listView.getContext()));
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

        // The pick is forwarded only when the row holds a BodyColor and the target implements the
        // color listener.
        if (item instanceof BodyColor && callback instanceof ColorSelectionDialog$OnColorSelectedListener)
            ((ColorSelectionDialog$OnColorSelectedListener) callback).onBodyColorSelected((BodyColor) item);

        // Closes after any tap, including one whose pick was not delivered.
        dismiss();
    }
}
