/*
 * Wires a BulbDetailsFragment to its layout. inject looks up eleven views by id in source and
 * stores each in the matching field of target. It also attaches click listeners that forward taps
 * on the location row, group row and submit button to the fragment's handler methods. reset clears
 * those same fields, so it belongs after the view is gone, and inject must run again before the
 * fields are used.
 */
package com.qualeno.app.onboarding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.qualeno.app.R;

public class BulbDetailsFragment$$ViewInjector {
  /**
   * Each lookup is required, so a missing id stops injection with an error whose text is the
   * quoted description. A view of another type fails the cast on the following line.
   */
  public static void inject(final ButterKnife.Finder finder, final BulbDetailsFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.location_container, "field 'locationContainer' and method 'locationContainerClicked'");
    target.locationContainer = (RelativeLayout) view;
    // The listener captures the final target and ignores the clicked view, so every tap calls
    // locationContainerClicked on the same fragment instance.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View p0) {
          target.locationContainerClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.group_container, "field 'groupContainer' and method 'groupContainerClicked'");
    target.groupContainer = (RelativeLayout) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View p0) {
          target.groupContainerClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.onboard_group, "field 'groupLabel'");
    target.groupLabel = (TextView) view;
    view = finder.findRequiredView(source, R.id.onboard_location, "field 'locationLabel'");
    target.locationLabel = (TextView) view;
    view = finder.findRequiredView(source, R.id.onboard_name, "field 'bulbName'");
    target.bulbName = (EditText) view;
    view = finder.findRequiredView(source, R.id.heading_text, "field 'headingText'");
    target.headingText = (TextView) view;
    view = finder.findRequiredView(source, R.id.sub_heading_text, "field 'subHeadingText'");
    target.subHeadingText = (TextView) view;
    view = finder.findRequiredView(source, R.id.group_triangle, "field 'groupTriangle'");
    target.groupTriangle = (ImageView) view;
    view = finder.findRequiredView(source, R.id.location_triangle, "field 'locationTriangle'");
    target.locationTriangle = (ImageView) view;
    view = finder.findRequiredView(source, R.id.submit, "field 'okButton' and method 'onSubmitClicked'");
    target.okButton = (Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View p0) {
          target.onSubmitClicked();
        }
      });
    // This id comes from com.qualeno.lifx.R, unlike the ones above, matching the annotation on
    // bulbSsid.
    view = finder.findRequiredView(source, com.qualeno.lifx.R.id.bulb_ssid, "field 'bulbSsid'");
    target.bulbSsid = (TextView) view;
  }

  /**
   * Only nulls the fields. The listeners set by inject stay attached to their views.
   */
  public static void reset(BulbDetailsFragment target) {
    target.locationContainer = null;
    target.groupContainer = null;
    target.groupLabel = null;
    target.locationLabel = null;
    target.bulbName = null;
    target.headingText = null;
    target.subHeadingText = null;
    target.groupTriangle = null;
    target.locationTriangle = null;
    target.okButton = null;
    target.bulbSsid = null;
  }
}
