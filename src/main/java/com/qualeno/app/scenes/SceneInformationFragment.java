/*
 * Shows and edits the name and geofence switch of one scene inside a host activity. The host
 * supplies the scene and a default name through Callbacks between onAttach and onDetach, and a
 * fallback stands in at other times. onViewCreated binds the views, fills them only on first
 * creation and then attaches the switch listener. That listener refuses to turn geofencing on
 * while location services report a problem. Other code reads the name through getTrimmedSceneName.
 */
package com.qualeno.app.scenes;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.android.gms.common.ConnectionResult;
import com.qualeno.app.scenes.geofence.GeofenceManager;
import com.qualeno.app.scenes.geofence.GeofenceService;
import com.qualeno.core.entity.scenes.Scene;
import com.qualeno.lifx.R;

/**
 * Handles the scene name field, the light list header and the geofence switch of a scene.
 */
public class SceneInformationFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
	@InjectView(R.id.scene_name) EditText sceneName;
	@InjectView(R.id.scene_list_header) TextView listHeader;
	@InjectView(R.id.geofence_switch) Switch geofenceEnabled;


	private Callbacks callbacks = defaultCallbacks;

	/**
	 * Fallback used before attach and after detach: with no scene, onViewCreated shows "Scene 1"
	 * and the header that asks the user to choose lights.
	 */
	private static Callbacks defaultCallbacks = new Callbacks() {
		@Override
		public String getDefaultSceneName() {
			return "Scene 1";
		}

		@Override
		public Scene getScene() {
			return null;
		}
	};

	public interface Callbacks {
		public Scene getScene();

		public String getDefaultSceneName();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_scene_info, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		ButterKnife.inject(this, v);

		final Scene scene = callbacks.getScene();
		final boolean haveScene = (scene != null);

		// Fields are filled only on first creation, so after a restore the views keep their own
		// restored text and checked state.
		if (savedInstanceState == null) {
			if (haveScene) {
				sceneName.setText(scene.getName());
				geofenceEnabled.setChecked(GeofenceManager.getInstance(getActivity()).isEnabled(scene.getId()));
			} else {
				sceneName.setText(callbacks.getDefaultSceneName());
			}
		}

		listHeader.setText(haveScene ? R.string.scene_lights_included : R.string.scene_choose_lights);

		// Attached after the initial setChecked, so loading an enabled geofence neither runs the
		// location check nor hides the keyboard.
		geofenceEnabled.setOnCheckedChangeListener(this);
	}


	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ButterKnife.reset(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Checked here so that a host without the interface fails at attach with both class names,
		// not later with a ClassCastException.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalArgumentException(String.format("%s must be attached to an activity that implements its callbacks (%s does not)",
					SceneInformationFragment.class.getName(), activity.getClass().getName()));
		}

		callbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = defaultCallbacks;
	}

	public final void hideKeyboard() {
		// sceneName is null before binding and after onDestroyView resets it, so this method is
		// safe to call at any point in the lifecycle.
		if (sceneName != null && sceneName.hasFocus()) {
			sceneName.clearFocus();

			final InputMethodManager imm = (InputMethodManager) sceneName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(sceneName.getWindowToken(), 0);
		}
	}

	/**
	 * Toggles every checkable child of the clicked group
	 */
	@OnClick({R.id.alarm_enable, R.id.geofence_enable})
	public void toggleChild(ViewGroup root) {
		// Only direct children are examined, so checkable views nested deeper are left unchanged;
		// for a row holding a label and a switch, one click flips the switch.
		final int count = root.getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = root.getChildAt(i);
			if (child instanceof Checkable) {
				((Checkable) child).toggle();
			}
		}
	}

	/**
	 * Geofence switch listener
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// We've been changed, that should be enough to make the keyboard go away
		hideKeyboard();

		if (buttonView == geofenceEnabled && isChecked) {
			final Activity activity = getActivity();

			// Make sure we can actually enable
			final int resolution = GeofenceService.getLocationStatus(activity);
			// On failure the switch is set back to off, which runs this listener again with
			// isChecked false, and that pass only hides the keyboard.
			if (resolution != ConnectionResult.SUCCESS) {
				// Tell the user how they can fix the issue
				GeofenceService.showLocationError(resolution, activity);

				// Keep the switch off
				((CompoundButton) buttonView).setChecked(false);
				return;
			}
		}
	}

	/**
	 * Current trimmed scene name
	 */
	public final String getTrimmedSceneName() {
		// Needs bound views; an empty or whitespace-only field yields "".
		final CharSequence textChars = sceneName.getText();
		return textChars == null ? "" : textChars.toString().trim();
	}
}
