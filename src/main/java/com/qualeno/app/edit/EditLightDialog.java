/*
 * Shows a dialog for renaming a light and for moving it into another group of its location or into
 * a new group. newInstance stores the light id, name, location and a sorted group list in the
 * arguments. onCreate makes the light pulse and keeps its prior state, and releaseLightState
 * restores that state on dismiss. onCreateDialog hides the parts the light cannot use, and the OK
 * handler sends only the fields that changed. The host activity must implement
 * EditLocationDialog.Callback, which supplies the Client.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.qualeno.app.LifxApplication;
import com.qualeno.app.effects.Pulse;
import com.qualeno.app.util.DisplayUtil;
import com.qualeno.app.util.ViewUtil;
import com.qualeno.core.Client;
import com.qualeno.core.entity.DeviceCapabilities;
import com.qualeno.core.entity.Group;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.ProductRegistry;
import com.qualeno.lifx.R;
import com.qualeno.lifx.effects.LightState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dialog Fragment which manages the editing of a light.
 */
public final class EditLightDialog extends DialogFragment implements DialogInterface.OnClickListener, AdapterView.OnItemSelectedListener {
    private static final String TAG = EditLightDialog.class.getName();

    /**
     * This key is package visible because the delete, reset and test listeners read the light id
     * under it.
     */
    static final String TARGET_KEY = TAG + ".target";
    private static final String NAME_KEY = TAG + ".name";
    private static final String LOCATION_KEY = TAG + ".location";
    private static final String GROUP_LIST_KEY = TAG + ".group_list";
    private static final String SELECTED_INDEX_KEY = TAG + ".selected_index";
    private static final String LIGHT_STATE_KEY = TAG + ".light_state";
    private static final String EDIT_KEY = TAG + ".edit";

    @InjectView(R.id.name)
    TextView name;

    @InjectView(R.id.description)
    TextView description;

    @InjectView(R.id.group)
    Spinner group;

    @InjectView(R.id.new_group)
    TextView addGroupName;

    /**
     * The name is read from the arguments in onCreate, and onClick renames the light only when the
     * trimmed input differs from it.
     */
    private String originalName;
    /**
     * This holds the state returned by Pulse.start, and a non-null value means a restore is still
     * pending.
     */
    private LightState lightState;
    /**
     * The field stays EMPTY_CALLBACK while the fragment is detached. getClient may still return
     * null, and each use in this class checks for a null client.
     */
    EditLocationDialog.Callback callback = EditLocationDialog.EMPTY_CALLBACK;

    /**
     * The list is sorted before indexOf, so selected matches spinner positions. The pseudo entry
     * is appended afterwards at the end, so it never shifts that index. If the light is in no
     * group, currentGroup stays null, selected becomes -1, and onClick then treats any chosen
     * position as a change.
     */
    public static EditLightDialog newInstance(Context context, final Client client, final LUID locationId, final Light light, boolean canEdit) {
        // Create a list of groups and entries for the spinner
        List<Group> groups = client.getGroups(locationId);

        ArrayList<GroupEntry> handlers = new ArrayList<GroupEntry>(groups.size());
        GroupEntry currentGroup = null;

        for (final Group g : groups) {
            final GroupEntry h = new GroupEntry(context, g);
            handlers.add(h);

            // Find the group that the light is currently a member of, if any
            if (currentGroup == null && g.getLights().contains(light)) {
                currentGroup = h;
            }
        }

        // Sort groups by criteria in GroupEntry
        Collections.sort(handlers);

        // Find where the current group is located in the list
        final int selected = handlers.indexOf(currentGroup);

        // Add the new group pseudo group at the end of the list
        handlers.add(new GroupEntry(context.getString(R.string.edit_light_new_group)));

        // Save data for the dialog
        Bundle b = new Bundle();
        b.putString(TARGET_KEY,light.getID().toString());
        b.putString(NAME_KEY,light.getName());
        b.putString(LOCATION_KEY,locationId.toString());
        b.putInt(SELECTED_INDEX_KEY,selected);
        b.putParcelableArrayList(GROUP_LIST_KEY,handlers);
        b.putBoolean(EDIT_KEY,canEdit);

        // Create and return the instance of the dialog
        EditLightDialog dialog = new EditLightDialog();
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // ensure that the activity the fragment is attached to supports the necessary callback methods.
        if(activity instanceof EditLocationDialog.Callback) {
            callback = (EditLocationDialog.Callback)activity;
        } else {
            throw new IllegalArgumentException(String.format("%s must be attached to activity that implements %s.Callback",EditLightDialog.class.getSimpleName(),EditLocationDialog.class.getSimpleName()));
        }
    }

    @Override
    public final void onDetach() {
        // The callback is reset so calls made after detaching no longer reach the old activity.
        callback = EditLocationDialog.EMPTY_CALLBACK;
        super.onDetach();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The original name of the light
        originalName = getArguments().getString(NAME_KEY);

        if(savedInstanceState!=null) {
            lightState = savedInstanceState.getParcelable(LIGHT_STATE_KEY);
        }

        // The light pulses only when no saved state came back. With no client or an unknown light
        // nothing pulses, lightState stays null, and releaseLightState has nothing to restore.
        if(lightState==null) {

            Client client = callback.getClient();
            Light light = client != null ? client.getLight(new LUID(getArguments().getString(TARGET_KEY))) : null;

            if(light!=null) {
                lightState = Pulse.start(client,light);
            }
        }
    }

    /**
     * The light needs grouping support, an owner and ownership by the user. A null light yields
     * false, which lets onClick pass a light that may be null.
     */
    private static boolean canEditGroups(Light light) {
        return light!=null && light.hasSupport(DeviceCapabilities.FEATURE_V2_GROUPING) && light.hasAnOwner() && light.isOwnedByUser();
    }

    // Create the dialog
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.edit_light);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The view is inflated with no parent because the AlertDialog hosts it. ButterKnife.inject
        // must run before name, group or the other fields are used.
        View v = inflater.inflate(R.layout.fragment_edit_light_dialog,null);

        ButterKnife.inject(this,v);

        Bundle args = getArguments();

        name.setText(originalName);

        Client client = callback.getClient();
        final Light light = client != null ? client.getLight(new LUID(getArguments().getString(TARGET_KEY))) : null;
        if(light!=null) {
            description.setText(String.format("%s - %s", ProductRegistry.getProductName(light.getVendorID(),light.getProductID()), DisplayUtil.formatId(light.getID())));
        }

        if(light==null || !light.hasAnOwner()) {
            v.findViewById(R.id.delete_light).setVisibility(View.GONE);
        }

        // The factory reset and test buttons are hidden whenever the layout contains them, though
        // their listeners stay attached.
        View factoryReset = v.findViewById(R.id.factory_reset_light);
        if(factoryReset!=null) {
            factoryReset.setVisibility(View.GONE);
        }

        View factoryTest = v.findViewById(R.id.factory_test);
        if(factoryTest!=null) {
            factoryTest.setVisibility(View.GONE);
        }

        // An unknown or unreachable light hides form_elements. A light that fails canEditGroups
        // keeps the name field but loses the group picker. Otherwise the spinner is filled from
        // the argument list.
        if(light==null || !light.getReachability().isReachable()) {
            // Hide the form elements when the light is unreachable
            v.findViewById(R.id.form_elements).setVisibility(View.GONE);
        } else if(!canEditGroups(light)) {
            v.findViewById(R.id.group_view).setVisibility(View.GONE);
        } else {
            ArrayList<GroupEntry> handlers = args.getParcelableArrayList(GROUP_LIST_KEY);
            ArrayAdapter<GroupEntry> adapter = new ArrayAdapter<GroupEntry>(group.getContext(),android.R.layout.simple_spinner_item,handlers);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            group.setAdapter(adapter);
            group.setOnItemSelectedListener(this);

            // Set the initial selection unless restoring state
            if(savedInstanceState==null) {
                group.setSelection(args.getInt(SELECTED_INDEX_KEY));
            }
        }

        // Both buttons route to onClick(DialogInterface, int), which acts only on the positive
        // button. After either one the dialog closes and onDismiss restores the light.
        builder.setView(v)
                .setPositiveButton(R.string.ok,this)
                .setNegativeButton(R.string.cancel,this);

        return builder.create();
    }

    @Override
    public final void onDestroyView() {
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    @Override
    public final void onClick(DialogInterface di, int button) {

        // When the dialog is closed, do appropriate processing
        if (button == DialogInterface.BUTTON_POSITIVE) {
            Client client = callback.getClient();
            Light light = client != null ? client.getLight(new LUID(getArguments().getString(TARGET_KEY))) : null;
            // success turns false when a wanted change cannot be sent, but a failed rename does
            // not stop the group change from being tried.
            boolean success = true;

            // If the light can be changed, change the name if different from the original
            String newName = name.getText().toString().trim();

            // The trimmed input is compared with the untrimmed original name. A change on an
            // unknown or unreachable light is recorded as a failure and not sent.
            if(!originalName.equals(newName)) {
                if (light!=null && DisplayUtil.isReachable(light)) {
                    // An empty name falls back to the default name of the light
                    newName = newName.length()==0 ? DisplayUtil.getDefaultName(getActivity(),light) : newName;
                    LifxApplication.getAnalytics(getActivity()).trackEvent("Renamed Light",null);
                    light.updateName(newName);
                } else {
                    success = false;
                }
            }

            // If the light can be moved to a different group, perform the appropriate action
            if (canEditGroups(light)) {

                int id = group.getSelectedItemPosition();

                // For example, if the light started at position 1 and the user picked 3, then 1 !=
                // 3 and the move runs, while picking 1 again sends nothing.
                if (getArguments().getInt(SELECTED_INDEX_KEY) != id) {
                    if (light!=null && DisplayUtil.isReachable(light)) {
                        Object element = group.getSelectedItem();

                        if (element instanceof GroupEntry) {
                            String groupId = ((GroupEntry) element).id;

                            // An entry with a null id is the new-group choice, so the trimmed
                            // addGroupName text names a group created in this dialog's location.
                            // Any other id moves the light into that existing group.
                            if (groupId == null) {
                                light.addToNewGroupInExistingLocation(addGroupName.getText().toString().trim(), client.getLocation(new LUID(getArguments().getString(LOCATION_KEY))), null);
                                LifxApplication.getAnalytics(getActivity()).trackEvent("Moved Light",null,"new_group",true);
                            } else {
                                light.addToGroup(client.getGroup(new LUID(groupId)), null);
                                LifxApplication.getAnalytics(getActivity()).trackEvent("Moved Light",null,"new_group",false);
                            }
                        }
                    } else {
                        success = false;
                    }
                }
            }

            if(!success) {
                // A null light selects the save error message, and a known but unreachable light
                // selects the unreachable message.
                Toast.makeText(getActivity(),light==null ?  R.string.edit_error_save_light : R.string.edit_error_unreachable_light, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Restores the light to its pre-pulse state at most once and then clears lightState. With no
     * client the state is kept, so a later call can still restore it.
     */
    final void releaseLightState() {
        Client client = callback.getClient();
        if(lightState!=null && client!=null) {
            lightState.restore(client);
            lightState = null;
        }
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // This runs for OK, Cancel and the dismiss() calls from the delete and reset listeners, so
        // closing the dialog ends the pulse.
        releaseLightState();
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Object object = parent.getItemAtPosition(position);

        // Show and hide the new group name field based on the selected group
        int newState = object instanceof GroupEntry && ((GroupEntry)object).id!=null ? View.GONE : View.VISIBLE;

        int oldState = addGroupName.getVisibility();
        addGroupName.setVisibility(newState);

        // The keyboard is shown or hidden only on an actual visibility change, so selecting more
        // existing groups leaves it alone.
        if(oldState!=newState) {
            if(newState==View.VISIBLE) {
                ViewUtil.showKeyboard(this,addGroupName);
            } else {
                InputMethodManager imm = (InputMethodManager)addGroupName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(addGroupName.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                // Focus is cleared so the hidden field does not keep input focus.
                addGroupName.clearFocus();
            }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
