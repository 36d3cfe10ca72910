/*
 * Shows a three-row menu dialog offering to connect a light, create a scene or create a schedule,
 * and forwards the choice to the hosting activity's Callback. onAttach checks that the activity
 * implements Callback and builds the adapter that onCreateDialog hands to the AlertDialog, so
 * attach must happen before the dialog is created. A tap reaches onClick, is mapped through the
 * row's view type to one of three handlers, and each handler dismisses the dialog before calling
 * the callback. onDetach swaps in a no-op callback, so clicks after detaching reach nothing.
 */
package com.qualeno.app.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qualeno.core.auth.TokenCredentials;
import com.qualeno.core.entity.Location;
import com.qualeno.lifx.R;
import com.qualeno.lifx.service.AndroidCloudConfiguration;

public class AddDialog extends DialogFragment
        implements DialogInterface.OnClickListener {

    /**
     * Implemented by the host activity; onAttach throws if the activity does not implement it.
     */
    public interface Callback {

        public void onNewSchedule();

        public void onNewScene();

        public void onConnectLight();
    }

    /**
     * Row positions 0 to 2 map one-to-one to view types; the array's length fixes both the row
     * count and the view-type count.
     */
    private static final int[] viewTypes = {0, 1, 2};

    /**
     * Held whenever no activity is attached, so the handlers can call callback without null
     * checks.
     */
    private static final Callback NO_OP_CALLBACK = new Callback() {

        @Override
        public void onNewSchedule() {

        }

        @Override
        public void onNewScene() {

        }

        @Override
        public void onConnectLight() {

        }
    };

    /**
     * The rows are fixed, so count, view type and text all come from the position rather than from
     * stored items.
     */
    private class AddAdapter extends ArrayAdapter {

        private final String email;

        public AddAdapter(Context context) {
            super(context, R.layout.list_item_dialog_icon);
            TokenCredentials credentials;
            credentials = AndroidCloudConfiguration.loadCredentials(context);
            // email is null when no credentials are stored.
            email = (credentials != null) ? credentials.getEmail() : null;
        }

        @Override
        public int getCount() {
            return viewTypes.length;
        }

        @Override
        public Object getItem(int position) {
            return getLocationAt(position);
        }

        public Location getLocationAt(int position) {
            // Returns null for any position beyond the items actually held by the underlying
            // ArrayAdapter instead of throwing.
            return (position >= super.getCount()) ? null : (Location)super.getItem(position);
        }

        @Override
        public int getViewTypeCount() {
            return viewTypes.length;
        }

        @Override
        public int getItemViewType(int position) {
            // A position outside 0 to 2 throws ArrayIndexOutOfBoundsException; onClick relies on
            // this position-to-type mapping.
            return viewTypes[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context;
            context = parent.getContext();
            // Reuses a recycled row when given one; otherwise it inflates list_item_add_dialog,
            // not the layout passed to the constructor.
            if (convertView == null)
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_add_dialog, parent, false);

            TextView textView = ButterKnife.findById(convertView, android.R.id.text1);
            // A layout without a text1 view is returned unlabelled rather than failing.
            if (textView == null)
                return convertView;

            // Set text
            int res;
            // This order must match viewTypes and the cases in onClick: 0 connects a light, 1
            // makes a new scene, 2 makes a new schedule.
            switch(position) {
                case 0: res = R.string.connect_light; break;
                case 1: res = R.string.new_scene; break;
                case 2: res = R.string.new_schedule; break;
                default: return convertView;
            }
            textView.setText(res);
            return convertView;
        }
    }


    private AddAdapter adapter;
    private Callback callback = NO_OP_CALLBACK;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing on attach makes a wrong host show up at once instead of as clicks that silently
        // do nothing.
        if (!(activity instanceof Callback))
            throw new IllegalArgumentException(String.format("%s must be attached to an activity that implements its callbacks (%s does not)", AddDialog.class.getName(), activity.getClass().getName()));
        callback = (Callback)activity;
        adapter = new AddAdapter(activity);
    }

    @Override
    public void onDetach() {
        // Reset before super so the detached activity is no longer referenced or called.
        callback = NO_OP_CALLBACK;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity;
        activity = getActivity();
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(activity);
        // The adapter built in onAttach supplies the rows and this fragment receives the taps;
        // Cancel only dismisses the dialog.
        builder.setAdapter(adapter, this)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog;
        dialog = builder.create();
        // Removes the separators between rows.
        dialog.getListView().setDividerHeight(0);
        return dialog;
    }

    /**
     * Dismisses first, then notifies, so the callback acts after the dialog has been closed.
     */
    public void onConnectLight() {
        dismiss();
        callback.onConnectLight();
    }

    public void onNewScene() {
        dismiss();
        callback.onNewScene();
    }

    public void onNewSchedule() { dismiss(); callback.onNewSchedule(); }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the tapped row; for example, tapping row 1 gives view type 1 and so runs
        // onNewScene.
        switch (adapter.getItemViewType(which)) {
            case 0:
                onConnectLight();
                break;
            case 1:
                onNewScene();
                dismiss();
                break;
            case 2:
                onNewSchedule();
                dismiss();
                break;
            default:
                break;
        }
    }
}
