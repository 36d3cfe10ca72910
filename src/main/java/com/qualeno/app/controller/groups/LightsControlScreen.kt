/*
 * Shows the dashboard grid for the bound light target inside the control tabs. The view is
 * inflated and given item spacing first. Once the base class reports a light bound, a
 * DashboardAdapter is bound to the target, given a span count derived from the available width,
 * and attached with a grid layout manager. If the target, context or list view is missing, the
 * screen backs out instead.
 */
package com.qualeno.app.controller.groups

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.qualeno.app.MainActivity
import com.qualeno.app.R
import com.qualeno.app.controller.AbstractTabFragment
import com.qualeno.app.controller.ControlDialogFragment
import com.qualeno.app.dashboard.DashboardAdapter
import com.qualeno.app.dashboard.ExperimentalLightsGridFragment
import com.qualeno.app.dashboard.HostFunctionalityImpl
import com.qualeno.app.dashboard.MyItemAnimator
import com.qualeno.app.dashboard.SpacesItemDecoration
import com.qualeno.app.dashboard.bindDashboardClient
import com.qualeno.app.util.DisplayUtil
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.PropertySource
import com.qualeno.core.extensions.captureIn
import com.qualeno.extensions.screenWidth

class LightsControlScreen: AbstractTabFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(com.qualeno.lifx.R.layout.fragment_lights_control_recycler, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView?.let {
            context?.let {
                val scale = it.resources.displayMetrics.density
                // 10 is in density-independent units; at density 2.0 this gives 20 pixels between
                // items.
                val spacePixels = 10f
                val pixels = (spacePixels * scale).toInt()
                val spacesItemDecoration = SpacesItemDecoration(pixels)
                recyclerView.addItemDecoration(spacesItemDecoration)
            }
        }
    }

    override fun onLightBound() {
        // Set only when the light target, context and recycler view were all present and the grid
        // was attached.
        var bound = false
        lightTarget?.let { lightTarget ->
            context?.let { context ->
                view?.findViewById<RecyclerView>(R.id.recyclerView)?.let { recyclerView ->
                    val adapter = DashboardAdapter()
                    // Bind the dashboard UI to the light target through the DashboardAdapter
                    bindDashboardClient(adapter, lightTarget, context, HostFunctionalityImpl(activity as MainActivity))
                            .captureIn(disposables)

                    // Tablets take the width from the shared dialog width, while phones use the
                    // activity's screen width, which is null when no activity is attached.
                    var screenWidth: Int? = null
                    if (DisplayUtil.isTablet(context)) {
                        screenWidth = ControlDialogFragment.sharedDialogWidth
                    } else {
                        screenWidth = activity?.screenWidth()
                    }

                    // Get the desired span count from the available width
                    val spanCount = ExperimentalLightsGridFragment.calculateSpanCount(context, screenWidth, resources.displayMetrics.density)
                    // The adapter gets the span count before its spanSizeLookup is handed to the
                    // layout manager, so both work from the same column total.
                    adapter.spanCount = spanCount

                    val gridLayoutManager = GridLayoutManager(context, spanCount)
                    gridLayoutManager.spanSizeLookup = adapter.spanSizeLookup

                    recyclerView.itemAnimator = com.qualeno.app.dashboard.MyItemAnimator()

                    // Set the dashboard UI as the adapter
                    recyclerView.layoutManager = gridLayoutManager
                    recyclerView.adapter = adapter

                    bound = true
                }
            }
        }

        // Without a target, context or recycler view there is nothing to show, so the screen asks
        // the activity to go back.
        if (!bound) {
            activity?.onBackPressed()
        }
    }

    override fun onLightUnbound() {
        // Intentionally blank
    }

    override fun onPropertyChanged(target: Light, prop: String, old: Any?, new: Any?, source: PropertySource) {
        super.onPropertyChanged(target, prop, old, new, source)
        // The listed property names match a branch that does nothing, so only the base class
        // handling takes effect.
        when (prop) {
            "reachability", "color", "power_state" -> {

            }
        }
    }
}
