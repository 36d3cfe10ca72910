/*
 * Builds its view in code rather than from a layout: a LinearLayout holding one default
 * ProgressBar, which spins indefinitely.
 */
package com.qualeno.app.virtual

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar

/**
 * Shown by VirtualBulbActivity until the virtual bulb has joined the network.
 */
class VirtualWaitFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(inflater.context).apply {
            // Centres the single child both ways within the layout.
            gravity = Gravity.CENTER
            addView(ProgressBar(inflater.context))
        }
}
