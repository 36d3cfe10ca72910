/*
 * Android helpers for screen width, reading a list from a Parcel, sharing plain text and requiring
 * a fragment's view.
 */
@file:JvmName("AndroidExtensionsKt")

package com.qualeno.extensions

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Point
import android.os.Parcel
import android.support.v4.app.Fragment
import android.view.View

fun Activity.screenWidth() : Int {
    // This checks the requested orientation, not the current one; a portrait request uses
    // displayMetrics, and any other value queries the default display's size.
    return when(requestedOrientation) {
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> resources.displayMetrics.widthPixels
        else -> {
            val size = Point()
            windowManager.defaultDisplay.getSize(size)
            size.x
        }
    }
}

fun <T> Parcel.readParcelList(): List<T>{
    val parcel = mutableListOf<T>();
    // The class loader of an anonymous object is the one that loaded this code, and it is used to
    // unmarshal the elements; T is not checked.
    this.readList(parcel, object {}.javaClass.classLoader)
    return parcel
}

fun Fragment.shareText(extendedData: String) {
    val sendIntent = Intent()
    sendIntent.action = Intent.ACTION_SEND
    sendIntent.putExtra(Intent.EXTRA_TEXT, extendedData)
    sendIntent.type = "text/plain"
    // Fragment.startActivity requires the fragment to be attached to an activity.
    startActivity(sendIntent)
}

/**
 * Fragment.requireView() as later fragment libraries have it; support 28 lacks it.
 */
fun Fragment.requireView(): View =
    view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")
