/*
 * Binds a list of EffectSetting rows to views, choosing a slider, checkbox or two-button radio
 * layout by the setting's runtime type. getView fills each row and tags its control with the row
 * position and a display target. The SeekBar, CheckBox and RadioGroup callbacks read those tags
 * back to find the setting. Slider drags only update the shown number, and the value is stored on
 * release; each stored change is followed by a call to the EffectDelegate.
 */
package com.qualeno.app.effects;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qualeno.app.effects.rx.ReactiveColorCycleEffect;
import com.qualeno.lifx.R;
import com.qualeno.lifx.effects.BooleanEffectSetting;
import com.qualeno.lifx.effects.CheckboxEffectSetting;
import com.qualeno.lifx.effects.EffectSetting;
import com.qualeno.lifx.effects.RadioEffectSetting;
import com.qualeno.lifx.effects.RangeEffectSetting;

import java.util.List;

/**
 * List adapter for the different effect setting types.
 */
public class EffectSettingAdapter extends ArrayAdapter<EffectSetting>
        implements CompoundButton.OnCheckedChangeListener,RadioGroup.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener
		{
	/**
	 * Notified after a setting's value has been written, from onStopTrackingTouch and
	 * updateBooleanSetting.
	 */
	private EffectDelegate delegate;
	public interface EffectDelegate {
		void onSettingChanged();
	}

	public EffectSettingAdapter(Context context, List<EffectSetting> effectParams,EffectDelegate delegate) {
		super(context, R.layout.list_item_effect_setting, android.R.id.text1, effectParams);
		this.delegate = delegate;
	}

	@Override
	public View getView(int position, View convertViewIn, ViewGroup container) {
		EffectSetting effect = getItem(position);
		View convertView = convertViewIn;
		// A new row is inflated for each of the three known setting types rather than reusing
		// convertViewIn; for any other type the passed view is used as is.
		if (effect instanceof RangeEffectSetting) {
            convertView = LayoutInflater.from(container.getContext()).inflate(R.layout.list_item_effect_setting, container, false);
        } else if (effect instanceof CheckboxEffectSetting) {
            convertView = LayoutInflater.from(container.getContext()).inflate(R.layout.list_item_effect_setting_checkbox, container, false);
        } else if (effect instanceof RadioEffectSetting) {
            convertView = LayoutInflater.from(container.getContext()).inflate(R.layout.list_item_effect_setting_radiobuttons, container, false);
        }

		Context context = convertView.getContext();

		TextView label = ButterKnife.findById(convertView, android.R.id.text1);
		if (label != null) {
            label.setText(effect.getTitleId());
        }
		
		TextView description = ButterKnife.findById(convertView, android.R.id.text2);
		if (description != null) {
            description.setText(effect.getDescriptionId());
        }

		if (effect instanceof RangeEffectSetting) {
			int val = effect.getValue();
			TextView valTextView = ButterKnife.findById(convertView, com.qualeno.app.R.id.value);
			if (valTextView != null) {
				int precision = ((RangeEffectSetting) effect).getPrecision();
				String valStr = Integer.toString(val);
				// A nonzero precision is a format string resource id applied to val; zero shows
				// the bare integer.
				if (precision != 0) {
					valStr = context.getString(precision, val);
				}
				valTextView.setText(valStr);
			}
			SeekBar seekBar = ButterKnife.findById(convertView, com.qualeno.app.R.id.seek_bar);
			if (seekBar != null) {
				// The bar has SEEK_BAR_RESOLUTION steps per unit: min 0 and max 100 give a max of
				// 1000, and val 25 sets progress 250.
				seekBar.setMax((((RangeEffectSetting)effect).getMax() - ((RangeEffectSetting)effect).getMin()) * SEEK_BAR_RESOLUTION);
				seekBar.setOnSeekBarChangeListener(this);
				seekBar.setProgress((val - ((RangeEffectSetting)effect).getMin()) * SEEK_BAR_RESOLUTION);
				// These tags let the shared listener methods recover the row position and the
				// TextView to update.
				seekBar.setTag(com.qualeno.app.R.id.tag_row, position);
				seekBar.setTag(com.qualeno.app.R.id.tag_display, valTextView);
			}
		} else if (effect instanceof CheckboxEffectSetting) {
			CheckBox checkbox = ButterKnife.findById(convertView, com.qualeno.app.R.id.checkbox);
			boolean checked = effect.isEnabled();
			if (checkbox != null) {
				// The state is applied before the listener is attached, so binding does not report
				// a change.
				checkbox.setChecked(checked);
				checkbox.setOnCheckedChangeListener(this);
				checkbox.setTag(com.qualeno.app.R.id.tag_row, position);
				checkbox.setTag(com.qualeno.app.R.id.tag_display, checked);
			}
		} else if (effect instanceof RadioEffectSetting) {
			RadioGroup radioGroup = ButterKnife.findById(convertView, com.qualeno.app.R.id.radio_group);
			boolean checked = effect.isEnabled();
			radioGroup.setTag(com.qualeno.app.R.id.tag_row, position);
			radioGroup.setTag(com.qualeno.app.R.id.tag_display, checked);
			// The listener is attached before a button is checked below, so binding reaches
			// onCheckedChanged, which writes the same value back and notifies the delegate.
			radioGroup.setOnCheckedChangeListener(this);

			// The group is expected to hold two RadioButtons: the first stands for enabled and the
			// second for disabled.
			RadioButton button1 = (RadioButton) radioGroup.getChildAt(0);
			RadioButton button2 = (RadioButton) radioGroup.getChildAt(1);
			button1.setText(((RadioEffectSetting)effect).getEnabledTextId());
			button2.setText(((RadioEffectSetting)effect).getDisabledTextId());
			if (checked) {
				button1.setChecked(true);
			} else {
				button2.setChecked(true);
			}
		}
		return convertView;
	}

    // seek bar steps per unit of the setting's value
    private static final int SEEK_BAR_RESOLUTION = 10;

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Programmatic progress changes, such as setProgress in getView, are ignored here.
        if (fromUser) {
			// find the row and set its value for display
			Object rowObj = seekBar.getTag(com.qualeno.app.R.id.tag_row);
			if (rowObj instanceof Number) {
				Context context = seekBar.getContext();
				EffectSetting effect = getItem(((Number) rowObj).intValue());

				Object displayObj = seekBar.getTag(com.qualeno.app.R.id.tag_display);
				if (displayObj instanceof TextView) {
					int min = ((RangeEffectSetting)effect).getMin();

                    // Integer division drops the tenths: min 0 and progress 257 give 25, which is
                    // then passed through roundToMultiple when a positive step size is set.
                    int val = min + (progress / SEEK_BAR_RESOLUTION);

                    if (effect instanceof RangeEffectSetting) {
                        int stepSize = ((RangeEffectSetting) effect).getStepSize();

                        if (stepSize > 0) {
                            val = ReactiveColorCycleEffect.Companion.roundToMultiple(val, stepSize);
                        }
                    }


					int precision = ((RangeEffectSetting)effect).getPrecision();
					String valStr = Integer.toString(val);
					if (precision != 0) {
						valStr = context.getString(precision, val);
					}

					TextView valTextView = (TextView) displayObj;
					valTextView.setText(valStr);
				}
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// find the row and store its new value
		Object rowObj = seekBar.getTag(com.qualeno.app.R.id.tag_row);
		// Stores min + progress / SEEK_BAR_RESOLUTION through setClampedValue, so a release at
		// progress 257 with min 0 stores 25 before the delegate is told.
		if (rowObj instanceof Number) {
			Context context = seekBar.getContext();
			EffectSetting effect = getItem(((Number) rowObj).intValue());
			((RangeEffectSetting)effect).setClampedValue(context, ((RangeEffectSetting)effect).getMin() + (seekBar.getProgress() / SEEK_BAR_RESOLUTION));

			delegate.onSettingChanged();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// For radio rows, the stored flag is whether the first, enabled-option button is the
		// checked one.
		RadioButton button1 = (RadioButton) group.getChildAt(0);
		boolean checked = button1.isChecked();
		updateBooleanSetting(group, checked);
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// The flag is reread from the button itself, replacing the callback argument.
		isChecked = button.isChecked();
		updateBooleanSetting(button, isChecked);
	}

	/**
	 * Shared by the checkbox and radio callbacks; casts the tagged row's setting to
	 * BooleanEffectSetting, stores the flag with the adapter's context and notifies the delegate.
	 */
	private void updateBooleanSetting(View button, boolean isChecked) {
		// find the row and store its new value
		Object rowObj = button.getTag(com.qualeno.app.R.id.tag_row);
		// Views without a numeric row tag are ignored and produce no delegate call.
		if (rowObj instanceof Number) {
			EffectSetting effect = getItem(((Number) rowObj).intValue());
			BooleanEffectSetting setting = (BooleanEffectSetting) effect;
			setting.setEnabled(getContext(), isChecked);
			delegate.onSettingChanged();
		}
	}

}
