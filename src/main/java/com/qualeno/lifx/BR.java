/*
 * _all, zero, tells the bindings that every property changed; each other id names one property.
 */
package com.qualeno.lifx;

/**
 * Generated per app by Android's build: ids of the bindable properties, the numbers that the
 * bindings and the observables notify.
 */
public class BR {
    public static final int _all = 0;
    public static final int configurationStates = 16;
    public static final int properties = 17;
    public static final int viewModel = 25;
}
