/*
 * Shows a location's edit options and its lights and groups in an AlertDialog list, and routes
 * each tap to the matching editor or screen. The hosting activity must implement
 * EditLocationDialog$Callback; on resume the dialog registers through it for the service binding
 * and listens for entity updates. The list view exists from onCreateDialog on, but the real
 * adapter only arrives in onServiceBound, which builds it from the service's Client and attaches
 * it if the view is still there. Entity updates refresh the adapter and close the dialog once the
 * location has no lights or groups left. onDestroyView and onDetach drop the view, the adapter and
 * the activity callback.
 */
package com.qualeno.app.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.qualeno.app.LifxApplication;
import com.qualeno.app.util.DisplayUtil;
import com.qualeno.app.util.OnServiceBoundListener;
import com.qualeno.core.Client;
import com.qualeno.core.entity.Group;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.core.entity.Location;
import com.qualeno.lifx.R;
import com.qualeno.lifx.service.EntityUpdateReceiver;
import com.qualeno.lifx.service.EntityUpdateReceiver$OnEntityUpdatedListener;
import com.qualeno.lifx.service.EntityUpdateReceiver$OnEntityUpdatedListener$UpdateType;
import com.qualeno.lifx.service.LifxService;

import java.util.Collection;

/**
 * Dialog listing the edit options of a location, followed by its lights and groups.
 */
public class EditLocationDialog
    extends DialogFragment
    implements AdapterView.OnItemClickListener,
               OnServiceBoundListener,
               EntityUpdateReceiver$OnEntityUpdatedListener
{
    /**
     * Argument key holding the location LUID as a string; onCreate and onServiceBound both read
     * it, so it must be set before the dialog is shown.
     */
    public static final String EXTRA_LOCATION = EditLocationDialog.class.getName() + ".location";

    /**
     * No-op callback held before onAttach and after onDetach, so that calls never reach a detached
     * activity.
     */
    public static final EditLocationDialog$Callback EMPTY_CALLBACK = new EditLocationDialog$1();

    private EditLocationDialog$Callback callback = EMPTY_CALLBACK;

    /**
     * Delivers entity update events to this dialog while it is registered, between onResume and
     * onPause.
     */
    private EntityUpdateReceiver entityUpdateReceiver = new EntityUpdateReceiver(this);

    /**
     * Set in onServiceBound together with the real adapter; clicks can only arrive after that,
     * because the placeholder adapter has no rows.
     */
    private Client client;

    private LUID locationId;
    private EditLocationDialog$EditLocationAdapter adapter;
    private ListView listView;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Fails fast with an IllegalArgumentException naming both classes when the activity lacks
        // the callback.
        if (activity instanceof EditLocationDialog$Callback) {
            this.callback = (EditLocationDialog$Callback) activity;
        }
        else {
            throw new IllegalArgumentException(String.format
                                                      ("%s must be attached to an activity " +
                                                               "that implements its callbacks " +
                                                               "(%s does not)",
                                                       EditLocationDialog.class.getName(),
                                                       activity.getClass().getName()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Parses the location argument, so arguments must be supplied before the fragment is
        // created.
        locationId = new LUID( getArguments().getString(EXTRA_LOCATION) );
    }

    @Override
    public void onDetach()
    {
        // Reset before super.onDetach so nothing calls back into the departing activity.
        this.callback = EMPTY_CALLBACK;
        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registers for the service binding on every resume; onServiceBound then builds the
        // adapter.
        callback.registerServiceListener(this);
        entityUpdateReceiver.register(getActivity());
    }

    @Override
    public void onPause()
    {
        // Unregistered here so updates stop while paused; onResume registers it again.
        entityUpdateReceiver.unregister(getActivity());
        super.onPause();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Activity activity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // A placeholder adapter makes the dialog create its list view; the real adapter is
        // set once the service is bound.
        builder.setAdapter(new ArrayAdapter<String>(activity, R.layout.list_item_dialog), null);

        // Create the dialog.
        AlertDialog dialog = builder.create();

        // Kept so onServiceBound can swap in the real adapter later; a divider height of 0 leaves
        // row separation to the adapter's divider row.
        this.listView = dialog.getListView();
        this.listView.setOnItemClickListener(this);
        this.listView.setDividerHeight(0);
        return dialog;
    }

    @Override
    public void onDestroyView()
    {
        this.listView = null;
        // Cleared so that onEntitiesUpdated and onServiceBound skip the discarded list.
        this.adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Null means one of the fixed option rows was tapped, since the adapter returns entities
        // only for the positions after them.
        LightEntity entity = adapter.getEntity(position);

        if (entity == null)
        {
            // Handle the fixed option rows.
            switch (EditLocationDialog$Option.values()[position])
            {
                case Location:
                    final Location location = client.getLocation(locationId);
                    // Renaming is offered only for a reachable location; otherwise a toast
                    // explains why and the dialog stays open.
                    if (DisplayUtil.isReachable(location))
                    {
                        RenameLocationDialog.newInstance(location).show(getFragmentManager(),
                                                               "rename location");
                        dismiss();
                    }
                    else
                    {
                        Toast.makeText(getActivity(), R.string.edit_error_unreachable_location,
                                       Toast.LENGTH_SHORT).show();
                    }
                    break;
                case Vacation:
                    // Logs the event, then opens VacationActivity with the location ID as a
                    // string, which that activity parses back into a LUID.
                    LifxApplication.getTracker(getActivity()).trackEvent("Opened Vacation", null, new Object[0]);
                    startActivity(new Intent(getActivity(), VacationActivity.class)
                                         .putExtra(VacationActivity.EXTRA_LOCATION,
                                                   locationId.toString()));
                    dismiss();
                    break;
                case Nest:
                    LifxApplication.getTracker(getActivity()).trackEvent("Opened Nest", new Object[0]);
                    startActivity(new Intent(getActivity(), NestActivity.class)
                                          .putExtra(NestActivity.EXTRA_LOCATION,
                                                    locationId.toString()));
                    dismiss();
            }
        }
        else if (entity instanceof Light)
        {
            // Lights open their edit dialog without a reachability check, unlike groups and the
            // location.
            EditLightDialog.newInstance(getActivity(), client, locationId, (Light) entity, true)
                           .show(getFragmentManager(), "edit light");
            dismiss();
        }
        else if (entity instanceof Group)
        {
            final Group group = (Group) entity;
            if (DisplayUtil.isReachable(group))
            {
                EditGroupDialog.newInstance(group, true).show(getFragmentManager(), "edit group");
                dismiss();
            }
            else {
                Toast.makeText(getActivity(), R.string.edit_error_unreachable_group,
                                Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public final void onUpdateStarted(EntityUpdateReceiver$OnEntityUpdatedListener$UpdateType type) {}

    @Override
    public final void onUpdateFinished(EntityUpdateReceiver$OnEntityUpdatedListener$UpdateType type) {}

    @Override
    public final void onEntitiesUpdated(Collection<LUID> ids)
    {
        // Updates that arrive before the service binds or after the view is destroyed are ignored.
        if (adapter != null)
        {
            adapter.updateEntities(ids);

            if (adapter.hasNoEntities())
            {
                 // no lights at this location, so dismiss the dialog
                dismiss();
            }
        }
    }

    @Override
    public final void onServiceBound(Activity activity, LifxService service)
    {
        this.client = service.client;

        final Location location = client.getLocation(
            new LUID( getArguments().getString(EXTRA_LOCATION) ));
        this.adapter = new EditLocationDialog$EditLocationAdapter(activity, client, location);

        // The list exists only between onCreateDialog and onDestroyView, so the adapter is
        // attached only inside that window.
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }
}
