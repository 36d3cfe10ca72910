/*
 * Lets the user pick lights at a location and run a randomized on/off waveform on them, either as
 * a hold-to-preview or as the lasting vacation mode. Each bind of LifxService, redone on every
 * resume, rebuilds the list adapter and hooks LightSelectionManager to the list; clicks and saved
 * state feed that manager. startPreview records each light's power and colour in lightStates the
 * first time it touches that light, and stopPreview restores and then forgets that record, so the
 * two calls must be paired to return lights to their earlier state. The selection and the recorded
 * states survive recreation through the instance-state bundle.
 */
package com.qualeno.app.edit;

import android.app.ListActivity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.qualeno.app.list.FlatLightsListAdapter;
import com.qualeno.app.list.LightSelectionManager;
import com.qualeno.app.scenes.EditSceneActivity;
import com.qualeno.app.util.DisplayUtil;
import com.qualeno.app.util.ViewUtil;
import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.Light;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;
import com.qualeno.core.entity.command.ReactiveCommand;
import com.qualeno.core.entity.command.RestoreLightStatesCommand;
import com.qualeno.core.entity.command.UpdateColorCommand;
import com.qualeno.core.entity.command.UpdatePowerStateCommand;
import com.qualeno.core.structle.LightDevice;
import com.qualeno.core.structle.Protocol;
import com.qualeno.lifx.R;
import com.qualeno.lifx.effects.ReactiveEffectService;
import com.qualeno.lifx.effects.LightState;
import com.qualeno.lifx.service.EntityUpdateReceiver;
import com.qualeno.lifx.service.LifxService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;

/**
 * Activity that sets up randomized vacation mode on the selected lights.
 *
 */
public class VacationActivity
    extends ListActivity
    implements View.OnTouchListener,
               EntityUpdateReceiver.OnEntityUpdatedListener,
               LifxService.OnBindListener
{
    /**
     * Shared across instances; each startPreview call draws a fresh cycle length and waveform from
     * it.
     */
    private static final Random random = new Random();

    /**
     * All extra keys derive from EditSceneActivity's class name, so callers must use these
     * constants rather than build the keys themselves.
     */
    private static final String EXTRA_PREFIX = EditSceneActivity.class.getName();
    public static final String EXTRA_LOCATION = EXTRA_PREFIX + ".location";

    /**
     * Saved-state keys for the selected light IDs and for the light states recorded before a
     * waveform was applied.
     */
    private static final String EXTRA_LIGHTS = EXTRA_PREFIX + ".lights";
    private static final String EXTRA_ACTIVE = EXTRA_PREFIX + ".active";

    private final EntityUpdateReceiver entityUpdateReceiver = new EntityUpdateReceiver(this);

    private LUID locationId;
    private Client client;
    private ServiceConnection serviceConnection;

    @InjectView(R.id.btn_vacation_enable)  View enableButton;
    @InjectView(R.id.btn_vacation_disable) View disableButton;
    @InjectView(R.id.btn_vacation_preview) View previewButton;

    /**
     * Package-visible so the button click handlers can read the selection.
     */
    LightSelectionManager selectionManager = new LightSelectionManager();
    private FlatLightsListAdapter adapter;
    private View allLightsHeader;

    /**
     * Light states captured before the waveform was applied, keyed by light ID; an entry exists
     * only for lights that were started and not yet stopped.
     */
    private ArrayMap<LUID, LightState> lightStates = new ArrayMap<LUID, LightState>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ViewUtil.setUpActivity(this);
        setContentView(R.layout.activity_vacation);

        try {
            // Either exception from building the LUID is rethrown as an IllegalArgumentException
            // that names the required extra.
            this.locationId = new LUID( getIntent().getStringExtra(EXTRA_LOCATION) );
        }
        catch (NoSuchElementException | NullPointerException ex) {
            throw new IllegalArgumentException(
                String.format("%1$s must have a location LUID in %1$s.EXTRA_LOCATION",
                              VacationActivity.class.getSimpleName()),
                ex);
        }

        ListView listView = getListView();
        View header = getLayoutInflater().inflate(
            R.layout.list_header_vacation, listView, false);
        // This header is added as non-selectable so its position is never treated as a light; the
        // header added in onBound is selectable.
        listView.addHeaderView(header, null, false);

        final View footer = getLayoutInflater().inflate(R.layout.list_footer_vacation, listView, false);
        listView.addFooterView(footer, null, false);
        // Binds the footer buttons into the InjectView fields and their click handlers;
        // previewButton is null until this runs, so the touch listener must be set after it.
        ButterKnife.inject(this, footer);

        previewButton.setOnTouchListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        List<LUID> lights = new ArrayList<LUID>();
        // onSaveInstanceState always writes EXTRA_LIGHTS, possibly as an empty list, so no null
        // check is made here.
        for (String id : savedInstanceState.getStringArrayList(EXTRA_LIGHTS))
        {
            lights.add(new LUID(id));
        }
        // Handed over as pending IDs; selectionManager only receives the client and the list
        // later, in onBound.
        selectionManager.setPendingLuids(lights);

        ArrayList<LightState> ls =
                savedInstanceState.getParcelableArrayList(EXTRA_ACTIVE);
        // EXTRA_ACTIVE is written only when states were recorded, so it may be absent.
        if (ls != null && ls.size() > 0)
        {
            lightStates.ensureCapacity(ls.size());
            for (LightState state : ls)
            {
                lightStates.put(state.id, state);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        ArrayList<String> ids = new ArrayList<String>(selectionManager.getSelectedLights().size());
        for (Light light : selectionManager.getSelectedLights())
        {
            ids.add(light.getId().toString());
        }
        outState.putStringArrayList(EXTRA_LIGHTS, ids);

        // Omitted when nothing is recorded, which onRestoreInstanceState tolerates.
        if (lightStates.size() > 0)
        {
            outState.putParcelableArrayList(EXTRA_ACTIVE,
                                            new ArrayList<LightState>(lightStates.values()));
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Bound on every resume and unbound in onPause, so onBound runs again after each
        // resume.
        this.serviceConnection = LifxService.connect(this, this);

        // Registered after connecting; onPause unregisters it before unbinding.
        entityUpdateReceiver.register(this);
    }

    @Override
    protected void onPause()
    {
        entityUpdateReceiver.unregister(this);

        unbindService(serviceConnection);

        super.onPause();
    }

    @Override public final void onScheduleUpdated(EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType type) {}
    @Override public final void onSceneUpdated(EntityUpdateReceiver.OnEntityUpdatedListener.UpdateType type) {}

    @Override
    public final void onEntitiesUpdated(Collection<LUID> ids)
    {
        if (adapter != null) {
            // The adapter is null until the first bind, so early updates are dropped.
            adapter.onEntitiesUpdated(ids);
        }
    }

    @Override
    public void onBound(LifxService service)
    {
        this.client = service.getClient();

        final ListView listView = getListView();

        // Added once per activity instance because onBound runs on every resume; the header is
        // selectable and carries the Location as its item data.
        if (allLightsHeader == null) {
            allLightsHeader =
                LayoutInflater.from(listView.getContext())
                              .inflate(R.layout.list_header_vacation_all, listView, false);
            listView.addHeaderView(allLightsHeader, client.getLocation(locationId), true);
        }

        // A new adapter on each bind picks up the freshly bound client, and the manager is rebound
        // to it.
        this.adapter =
                new FlatLightsListAdapter(client, locationId,
                                          R.layout.list_item_vacation_group,
                                          R.layout.list_item_vacation_light,
                                          new DisplayUtil.AlphabeticEntityComparator(this));
        setListAdapter(adapter);

        selectionManager.bind(client, listView, adapter);
    }

    @Override
    public void onUnbound()
    {
        this.client = null;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        // Every checked-state change is passed to the manager, which owns the selection read by
        // the buttons.
        selectionManager.onItemChecked(l, position);
    }

    final boolean warnIfNoLights()
    {
        // Returns true, after showing a toast, when nothing is selected; callers go ahead only on
        // false.
        boolean warn = selectionManager.getSelectedLights().isEmpty();
        if (warn)
        {
            Toast.makeText(this, R.string.vacation_no_lights, Toast.LENGTH_SHORT).show();
        }
        return warn;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        boolean handled = false;

        // Only the preview button is handled; any other view falls through and returns false.
        if (v.getId() == R.id.btn_vacation_preview)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // A press starts a short preview on the selected lights, tints the button and
                    // disables the enable and disable buttons so they cannot run during the
                    // preview.
                    if (!warnIfNoLights())
                    {
                        previewButton.getBackground()
                                     .setColorFilter(getResources().getColor(R.color.lifx_blue),
                                                     PorterDuff.Mode.SRC_ATOP);
                        startPreview(selectionManager.getSelectedLights(), true);
                        enableButton.setEnabled(false);
                        disableButton.setEnabled(false);
                        handled = true;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Release or cancel restores the lights, guarded by the same emptiness test as
                    // the press, and re-enables the other buttons.
                    if (!selectionManager.getSelectedLights().isEmpty())
                    {
                        v.getBackground().clearColorFilter();
                        stopPreview(selectionManager.getSelectedLights());
                        enableButton.setEnabled(true);
                        disableButton.setEnabled(true);
                        handled = true;
                    }
                    break;
            }
        }

        return handled;
    }

    final void startPreview(Collection<Light> lights, boolean isPreview)
    {
        // Any running ReactiveEffectService is stopped first. The cycle length then comes from
        // nextFloat, which lies in [0,1): a draw of 0.5 gives 360 + 1800 = 2160 for a preview and
        // 3,600,000 + 32,400,000 = 36,000,000 otherwise.
        stopService(new Intent(this, ReactiveEffectService.class));

        // The preview cycles quickly; the real mode uses a much longer, randomized period.
        final long cycleLength =
                isPreview ?
                        (long) (random.nextFloat() * 720.0F) + 1800L
                        : (long) (random.nextFloat() * 7.2E06F) + 32400000L;

        // Both colours have zero hue and saturation and differ only in brightness, 1 versus 0.
        final HSBKColor hsbkOn = new HSBKColor(0, 0, 1f, 3500);
        final HSBKColor hsbkOff = new HSBKColor(0, 0, 0, 3500);
        // Chosen once per call, so every light in this call gets the same waveform and period.
        final LightDevice.Waveform waveform
         = random.nextBoolean() ?
            LightDevice.Waveform.SINE : LightDevice.Waveform.PULSE;

        // One payload, built from hsbkOn and the cycle length, is shared by every light's message.
        final LightDevice.SetWaveform payload = new LightDevice.SetWaveform(
            (short) 0, false, hsbkOn.getHsbk(), cycleLength,
            1E06F, (short) 13106, waveform);

        lightStates.ensureCapacity(lights.size());

        for (Light light : lights)
        {
            // Only the first capture is kept, so a repeated preview, or enabling on top of a
            // preview, still restores the state from before any waveform.
            if (!lightStates.containsKey(light.getId()))
            {
                lightStates.put(light.getId(), new LightState(light));
            }

            // A light that is not on is switched on first, then set at once to the zero-brightness
            // colour before the waveform is sent.
            if (light.getPowerState() != PowerState.ON)
            {
                new UpdatePowerStateCommand(light, PowerState.ON).execute();
            }
            new UpdateColorCommand(light, hsbkOff, 0L, false, false).execute();

            LightDevice.SetWaveformMessage
             message = new LightDevice.SetWaveformMessage(payload);
            // The send runs on ReactiveCommand's scheduler, and its result and any error are
            // discarded.
            light.send(message, Protocol.MessageType.LIGHT_STATE, LightDevice.State.class, false, false, false)
                 .subscribeOn(ReactiveCommand.getScheduler()).subscribe(result -> {}, error -> {});
        }
    }

    final void stopPreview(Collection<Light> lights)
    {
        for (Light light : lights)
        {
            LightState state = lightStates.get(light.getId());
            // With no recorded state, the light is powered on and set to HSBKColor.DEFAULT_COLOR
            // instead.
            if (state == null)
            {
                new UpdatePowerStateCommand(light, PowerState.ON).execute();
                new UpdateColorCommand(light, HSBKColor.DEFAULT_COLOR, 0L, false, false).execute();
            }
            else
            {
                new RestoreLightStatesCommand(Collections.singletonMap(light, new kotlin.Pair<>(state.powerState, state.colors))).execute();
                // Removing the entry lets the next startPreview capture fresh state for this
                // light.
                lightStates.remove(light.getId());
            }
        }
    }
}
