/*
 * Looks up each of ControlFragment's views by resource id, stores it in the fragment's matching
 * field and attaches click listeners that forward taps to the fragment's handler methods. inject
 * must run after the fragment's layout exists, and it runs from ControlFragment.onViewCreated
 * through ButterKnife.inject. reset runs from onDestroyView and clears the same fields so the
 * fragment holds no views after its view is gone. The fragment and this class share no other
 * state. The casts here must match the widget types in the layout, or inject fails with a
 * ClassCastException.
 */
package com.qualeno.app.controller;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.ButterKnife.Finder;

import com.qualeno.lifx.R;

public class ControlFragment$$ViewInjector {
  /**
   * Each findRequiredView call gets a description naming the field or method being bound, and
   * ButterKnife uses that text in its error when the id is missing from the source view. Lookups
   * run in order, so a missing id stops binding at that point and leaves the fields after it
   * unset.
   */
  public static void inject(Finder finder, final com.qualeno.app.controller.ControlFragment target, Object source) {
    target.viewFlipper = (ViewFlipper) finder.findRequiredView(source, R.id.view_flipper, "field 'viewFlipper'");
    target.effects = (ListView) finder.findRequiredView(source, R.id.effects_list, "field 'effects'");
    target.smartsScroll = (ScrollView) finder.findRequiredView(source, R.id.smarts_scroll, "field 'smartsScroll'");
    View view;
    // The power button is both stored and wired. One lookup serves both, and the anonymous
    // listener captures the final target so togglePower runs on the same fragment instance.
    view = finder.findRequiredView(source, R.id.btn_power, "field 'powerButton' and method 'togglePower'");
    target.powerButton = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.togglePower(p0);
        }
      });
    // trackball and the two wheels are cast to the fragment's custom view classes in the same
    // package. The fragment later registers itself as their change listener in onViewCreated.
    target.trackball = (TrackBallScrollView) finder.findRequiredView(source, R.id.trackball, "field 'trackball'");
    // Shade, tab bar and loading views are used only for visibility and alpha, so they stay plain
    // View references with no cast.
    target.trackballShade = finder.findRequiredView(source, R.id.trackball_shade, "field 'trackballShade'");
    target.colorWheel = (RingSelectionView) finder.findRequiredView(source, R.id.wheel_color, "field 'colorWheel'");
    target.whiteWheel = (RingSelectionView) finder.findRequiredView(source, R.id.wheel_white, "field 'whiteWheel'");
    target.intensity = (TextView) finder.findRequiredView(source, R.id.intensity, "field 'intensity'");
    target.intensityShade = finder.findRequiredView(source, R.id.intensity_shade, "field 'intensityShade'");
    target.tabBar = finder.findRequiredView(source, R.id.tab_bar, "field 'tabBar'");
    target.unreachableHelp = (TextView) finder.findRequiredView(source, R.id.unreachable_help, "field 'unreachableHelp'");
    target.loadingIndicator = finder.findRequiredView(source, R.id.loading, "field 'loadingIndicator'");
    // The custom-theme tile is bound only for its click. No field keeps the view, so reset has
    // nothing to clear for it.
    view = finder.findRequiredView(source, R.id.presetCustom, "method 'clickedCustomTheme'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.clickedCustomTheme();
        }
      });
    // All eleven preset tiles share clickedPreset and are cast to Button when clicked, so each of
    // these ids must be a Button in the layout. The fragment tells them apart by the tile's tag
    // string.
    view = finder.findRequiredView(source, R.id.preset1, "method 'clickedPreset'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.clickedPreset((android.widget.Button) p0);
        }
      });
    view = finder.findRequiredView(source, R.id.preset2, "method 'clickedPreset'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.clickedPreset((android.widget.Button) p0);
        }
      });
    view = finder.findRequiredView(source, R.id.preset3, "method 'clickedPreset'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.clickedPreset((android.widget.Button) p0);
        }
      });
    view = finder.findRequiredView(source, R.id.preset4, "method 'clickedPreset'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.clickedPreset((android.widget.Button) p0);
        }
      });
    view = finder.findRequiredView(source, R.id.preset5, "method 'clickedPreset'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.clickedPreset((android.widget.Button) p0);
        }
      });
    view = finder.findRequiredView(source, R.id.preset6, "method 'clickedPreset'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.clickedPreset((android.widget.Button) p0);
        }
      });
    view = finder.findRequiredView(source, R.id.preset7, "method 'clickedPreset'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.clickedPreset((android.widget.Button) p0);
        }
      });
    view = finder.findRequiredView(source, R.id.preset8, "method 'clickedPreset'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.clickedPreset((android.widget.Button) p0);
        }
      });
    view = finder.findRequiredView(source, R.id.preset9, "method 'clickedPreset'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.clickedPreset((android.widget.Button) p0);
        }
      });
    view = finder.findRequiredView(source, R.id.preset10, "method 'clickedPreset'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.clickedPreset((android.widget.Button) p0);
        }
      });
    view = finder.findRequiredView(source, R.id.preset11, "method 'clickedPreset'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.clickedPreset((android.widget.Button) p0);
        }
      });
    // Both service tiles go to onServiceClicked, which switches on the clicked view's id to choose
    // IFTTT or Nest.
    view = finder.findRequiredView(source, R.id.ifttt, "method 'onServiceClicked'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onServiceClicked((android.widget.Button) p0);
        }
      });
    view = finder.findRequiredView(source, R.id.nest, "method 'onServiceClicked'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onServiceClicked((android.widget.Button) p0);
        }
      });
    // The four tab buttons all call setTab, which passes the clicked view's id to selectTab.
    view = finder.findRequiredView(source, R.id.btn_colors, "method 'setTab'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.setTab(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_whites, "method 'setTab'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.setTab(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_effects, "method 'setTab'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.setTab(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_smarts, "method 'setTab'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.setTab(p0);
        }
      });
    // The tab buttons are looked up a second time to build tabButtons in the order colors, whites,
    // effects, smarts. selectTab walks this list to check only the button whose id matches the
    // chosen tab.
    target.tabButtons = Finder.listOf(
        (android.widget.ToggleButton) finder.findRequiredView(source, R.id.btn_colors, "tabButtons"), 
        (android.widget.ToggleButton) finder.findRequiredView(source, R.id.btn_whites, "tabButtons"), 
        (android.widget.ToggleButton) finder.findRequiredView(source, R.id.btn_effects, "tabButtons"), 
        (android.widget.ToggleButton) finder.findRequiredView(source, R.id.btn_smarts, "tabButtons"));
  }

  /**
   * Nulls every stored view field, including the tabButtons list. Listeners that inject attached
   * stay on the views themselves and are not removed here.
   */
  public static void reset(com.qualeno.app.controller.ControlFragment target) {
    target.viewFlipper = null;
    target.effects = null;
    target.smartsScroll = null;
    target.powerButton = null;
    target.trackball = null;
    target.trackballShade = null;
    target.colorWheel = null;
    target.whiteWheel = null;
    target.intensity = null;
    target.intensityShade = null;
    target.tabBar = null;
    target.unreachableHelp = null;
    target.loadingIndicator = null;
    target.tabButtons = null;
  }
}
