/*
 * Binds the fragment's views after inflation: each required view is looked up by id through the
 * finder, cast and stored in the target's fields, and the two toggle rows get click listeners that
 * pass the clicked view to toggleChild. reset clears only the three stored fields and leaves the
 * listeners on the views.
 */
package com.qualeno.app.scenes;

import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import com.qualeno.lifx.R;

public class SceneInformationFragment$$ViewInjector {
  public static void inject(Finder finder, final com.qualeno.app.scenes.SceneInformationFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.scene_name, "field 'sceneName'");
    target.sceneName = (EditText) view;
    view = finder.findRequiredView(source, R.id.scene_list_header, "field 'listHeader'");
    target.listHeader = (TextView) view;
    view = finder.findRequiredView(source, R.id.geofence_switch, "field 'geofenceEnabled'");
    target.geofenceEnabled = (Switch) view;
    // The listener casts the clicked view to ViewGroup, so the alarm_enable and geofence_enable
    // views must be ViewGroups in the layout, or a click throws ClassCastException.
    view = finder.findRequiredView(source, R.id.alarm_enable, "method 'toggleChild'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(android.view.View p0) {
          target.toggleChild((android.view.ViewGroup) p0);
        }
      });
    view = finder.findRequiredView(source, R.id.geofence_enable, "method 'toggleChild'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(android.view.View p0) {
          target.toggleChild((android.view.ViewGroup) p0);
        }
      });
  }

  public static void reset(com.qualeno.app.scenes.SceneInformationFragment target) {
    target.sceneName = null;
    target.listHeader = null;
    target.geofenceEnabled = null;
  }
}
