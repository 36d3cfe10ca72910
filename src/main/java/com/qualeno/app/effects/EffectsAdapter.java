/*
 * Backs the effects list: each row shows an effect with a settings button and an on/off switch,
 * and a separate strobe row works as press-and-hold. The ListView's checked state drives each
 * switch. Switch changes write that state back and are passed on to the list's
 * OnItemSelectedListener as onItemSelected or onNothingSelected calls. Settings buttons open an
 * EffectSettingsFragment for the row's effect, falling back to the strobe effect. The strobe row
 * is reported at the position just past the list's effects, and the first touch on it only shows a
 * warning dialog.
 */
package com.qualeno.app.effects;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import butterknife.ButterKnife;

import com.qualeno.app.LifxApplication;
import com.qualeno.lifx.R;

import timber.log.Timber;

public class EffectsAdapter extends ArrayAdapter<BaseEffect> implements View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Static arrays, so adapters built with the same list share the same effect instances, and
     * each construction calls init on them again.
     */
    private static final BaseEffect[] shortEffects = {
        new CandleEffect(),
        new RandomEffect()
    };

    private static final BaseEffect[] fullEffects = {
        new MusicVisualizerEffect(),
        new CandleEffect(),
        new RandomEffect(),
        new PastelsEffect(),
        new ColorCycleEffect()
    };

    /**
     * Static, so the warning appears once per process; after that, touches on the strobe row drive
     * the strobe directly.
     */
    private static boolean strobeWarningShown = false;

    public final StrobeEffect strobeEffect = new StrobeEffect();
    public final BaseEffect[] effects;
    private final FragmentManager fragmentManager;

    /**
     * Row holding the strobe switch; it is assigned from outside this class and passed as the view
     * when the strobe is selected.
     */
    public View activeSwitchRow;

    private EffectsAdapter(Activity context, BaseEffect[] effects) {
        super(context, R.layout.list_item_effect, android.R.id.text1, effects);
        this.effects = effects;
        this.fragmentManager = context.getFragmentManager();

        for (BaseEffect effect : effects) {
            effect.init(context);
        }
    }

    public EffectsAdapter(Activity context, boolean shortList) {
        this(context, shortList ? shortEffects : fullEffects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);

        // The position tag lets the click and switch callbacks map a row back to its effect.
        row.setTag(R.id.tag_row, position);

        View settingsButton = ButterKnife.findById(row, R.id.btn_settings);
        if (settingsButton != null) {
            settingsButton.setOnClickListener(this);
        }

        Switch toggle = ButterKnife.findById(row, R.id.toggle_effect);
        if (toggle != null) {
            // Cleared first, so setting the state of a recycled row does not fire onCheckedChanged
            // and signal the listener again.
            toggle.setOnCheckedChangeListener(null);
            toggle.setChecked((parent instanceof ListView) && ((ListView) parent).isItemChecked(position));
            toggle.setOnCheckedChangeListener(this);
        }

        return row;
    }

    @Override
    public void onClick(View v) {
        final ViewParent row = v.getParent();
        if (!(row instanceof View)) {
            Timber.w("Layout structure for row has been modified");
            return;
        }

        final Object rowTag = ((View) row).getTag(R.id.tag_row);
        // A row without a Number tag, such as a strobe row not built by getView, opens the strobe
        // settings.
        final BaseEffect effect = rowTag instanceof Number ? getItem(((Number) rowTag).intValue()) : strobeEffect;

        // Report the settings-opened event
        LifxApplication.getAnalytics(v.getContext()).trackEvent("Effect Settings Opened", null, new Object[]{"type", effect.getName()});

        EffectSettingsFragment.newInstance(effect).show(fragmentManager, "effect setting");
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final ViewParent row = buttonView.getParent();
        if (!(row instanceof View)) {
            Timber.w("Layout structure for row has been modified");
            return;
        }

        final Object rowTag = ((View) row).getTag(R.id.tag_row);
        if (rowTag instanceof Number) {
            final int position = ((Number) rowTag).intValue();
            final ViewParent parent = row.getParent();
            if (parent instanceof ListView) {
                final ListView listView = (ListView) parent;
                final AdapterView.OnItemSelectedListener itemSelectedListener = listView.getOnItemSelectedListener();
                // The item is marked before the listener is called, so a listener that reads the
                // list's checked state sees the new value.
                listView.setItemChecked(position, isChecked);

                if (itemSelectedListener != null) {
                    if (isChecked) {
                        itemSelectedListener.onItemSelected(listView, (View) row, position, getItemId(position));
                    } else {
                        itemSelectedListener.onNothingSelected(listView);
                    }
                }
            }
        }

        // Uncheck strobe since we manually trigger it via an OnTouchListener
        if (activeSwitchRow != null) {
            // Whenever a list effect is switched on or off, the strobe toggle is switched off, if
            // the strobe row has been set.
            final Switch toggle = ButterKnife.findById(activeSwitchRow, R.id.toggle_effect);
            toggle.setChecked(false);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Handle Strobe Light toggle
        boolean handled = false;
        final View toggle = v.findViewById(R.id.toggle_effect);
        final ViewParent parent = toggle.getParent();
        if (!(parent instanceof View)) {
            Timber.w("Layout structure for row has been modified");
            return handled;
        }

        if (toggle instanceof Switch) {
            final AdapterView.OnItemSelectedListener onItemSelectedListener;
            final ViewParent grandParent = parent.getParent();
            final ListView listView;

            if (grandParent instanceof ListView) {
                listView = (ListView) grandParent;
                // Clears whichever list effect is checked, so it and the strobe are not both
                // marked.
                if (listView.getCheckedItemCount() > 0) {
                    listView.setItemChecked(listView.getCheckedItemPosition(), false);
                }
                onItemSelectedListener = listView.getOnItemSelectedListener();
            } else {
                listView = null;
                onItemSelectedListener = null;
            }

            if (strobeWarningShown) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        ((Switch) toggle).setChecked(true);
                        if (onItemSelectedListener != null) {
                            // effects.length is one past the last list position, so the listener
                            // can tell the strobe apart from list effects; with the full list this
                            // is 5.
                            final int pos = effects.length;
                            onItemSelectedListener.onItemSelected(listView, activeSwitchRow, pos, pos);
                        }
                        break;
                    // Releasing or cancelling the touch stops the strobe, so it runs only while
                    // the row is held.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        ((Switch) toggle).setChecked(false);
                        if (onItemSelectedListener != null) {
                            onItemSelectedListener.onNothingSelected(listView);
                        }
                        break;
                }
            } else {
                // The first touch only warns; the strobe starts only on a later touch.
                new AlertDialog.Builder(toggle.getContext())
                        .setTitle(R.string.warning)
                        .setMessage(R.string.effect_strobe_warning)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                strobeWarningShown = true;
            }

            // Consumes the event whenever the row has a Switch, including the touch that shows the
            // warning.
            handled = true;
        }

        return handled;
    }
}
