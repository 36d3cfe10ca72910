/*
 * Static helpers for activity setup, the soft keyboard and circle geometry. The setup aliases all
 * end in configureToolbar with the up arrow on. Both public showKeyboard overloads share the
 * Dialog-based one.
 */
package com.qualeno.app.util;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Small helpers for setting up screens and drawing.
 */
public final class ViewUtil {

    private ViewUtil() {
    }

    /**
     * Applies the app's theme; call it before the content view is set.
     */
    public static void applyTheme(Activity activity) {
        // Uses the theme declared for the application in the manifest.
        activity.setTheme(activity.getApplicationInfo().theme);
    }

    /**
     * Shows the up arrow in the screen's action bar, if it has one.
     */
    public static void setupActionBar(Activity activity) {
        configureToolbar(activity, true);
    }

    public static void setupActivity(Activity activity) {
        setupActionBar(activity);
    }

    public static void setUpActivity(Activity activity) {
        setupActionBar(activity);
    }

    public static void setUp(Activity activity) {
        setupActionBar(activity);
    }

    /**
     * Shows or hides the up arrow in the support or framework action bar.
     */
    public static void configureToolbar(Activity activity, boolean homeAsUp) {
        // The support action bar wins when present. An AppCompatActivity without one falls back to
        // the framework bar, and with neither bar nothing changes.
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            ((AppCompatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(homeAsUp);
        } else {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
            }
        }
    }

    public static void showKeyboard(android.support.v4.app.DialogFragment fragment, View view) {
        showKeyboard(fragment.getDialog(), view);
    }

    public static void showKeyboard(android.app.DialogFragment fragment, View view) {
        showKeyboard(fragment.getDialog(), view);
    }

    private static void showKeyboard(Dialog dialog, View view) {
        view.requestFocus();
        // getDialog is null before the fragment has created its dialog, so the window step is
        // skipped then.
        if (dialog != null && dialog.getWindow() != null) {
            // Makes the dialog's window request the keyboard when it gets focus, alongside the
            // direct showSoftInput request below.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The point at angle degrees (clockwise from 3 o'clock) on the circle of radius r around cx,cy;
     * -90 is the top.
     */
    public static Point pointOnCircle(int cx, int cy, int r, float angle) {
        double radians = Math.toRadians(angle);
        // Screen y grows downward, hence clockwise. Centre 100,100 and radius 50 give 150,100 at
        // 0, 100,150 at 90 and 100,50 at -90; coordinates are rounded.
        return new Point((int) Math.round(cx + r * Math.cos(radians)), (int) Math.round(cy + r * Math.sin(radians)));
    }

    public static Point getPointOnCircle(int cx, int cy, int r, float angle) {
        return pointOnCircle(cx, cy, r, angle);
    }
}
