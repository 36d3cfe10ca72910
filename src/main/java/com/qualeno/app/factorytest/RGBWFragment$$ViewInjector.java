/*
 * Binds the eight slider and number-field fields of an RGBWFragment to views looked up by id in a
 * source, and nulls them again. inject has to run after the layout is inflated; RGBWFragment calls
 * it through ButterKnife.inject in onCreateView, before bindListeners wires the views together.
 */
package com.qualeno.app.factorytest;

import butterknife.ButterKnife;

import com.qualeno.app.R;

public class RGBWFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.qualeno.app.factorytest.RGBWFragment target, Object source) {
    // findRequiredView fails when the id is not in the source, and the quoted text names the field
    // in the error it reports.
    target.redBar = (android.widget.SeekBar) finder.findRequiredView(source, R.id.redSlider, "field 'redBar'");
    target.greenBar = (android.widget.SeekBar) finder.findRequiredView(source, R.id.greenSlider, "field 'greenBar'");
    target.blueBar = (android.widget.SeekBar) finder.findRequiredView(source, R.id.blueSlider, "field 'blueBar'");
    target.whiteBar = (android.widget.SeekBar) finder.findRequiredView(source, R.id.whiteSlider, "field 'whiteBar'");
    // These four number fields show the value of the slider with the same colour.
    target.redValue = (android.widget.EditText) finder.findRequiredView(source, R.id.redValue, "field 'redValue'");
    target.greenValue = (android.widget.EditText) finder.findRequiredView(source, R.id.greenValue, "field 'greenValue'");
    target.blueValue = (android.widget.EditText) finder.findRequiredView(source, R.id.blueValue, "field 'blueValue'");
    target.whiteValue = (android.widget.EditText) finder.findRequiredView(source, R.id.whiteValue, "field 'whiteValue'");
  }

  /**
   * After reset, the null checks in bindListeners skip wiring any of these views.
   */
  public static void reset(com.qualeno.app.factorytest.RGBWFragment target) {
    target.redBar = null;
    target.greenBar = null;
    target.blueBar = null;
    target.whiteBar = null;
    target.redValue = null;
    target.greenValue = null;
    target.blueValue = null;
    target.whiteValue = null;
  }
}
