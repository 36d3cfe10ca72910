/*
 * Shows the unreachable layout and, once a light is bound, opens the need_help_url string through
 * NetworkUtil whenever the unreachable_link text is tapped; the click subscription is added to
 * disposables.
 */
package com.qualeno.app.controller.unreachable

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.qualeno.app.controller.AbstractTabFragment
import com.qualeno.core.extensions.captureIn
import com.qualeno.extensions.clickTo
import com.qualeno.lifx.R
import com.qualeno.lifx.util.NetworkUtil

class UnreachableScreen : AbstractTabFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The layout is inflated with a null parent, so its root layout params are not resolved
        // against container.
        val view = inflater.inflate(R.layout.fragment_unreachable, null)
        return view
    }

    override fun onLightBound() {
        // view!! throws if this runs before onCreateView has returned a view or after the view is
        // destroyed, so onLightBound depends on the view existing.
        val linkBtn = view!!.findViewById<TextView>(com.qualeno.app.R.id.unreachable_link)

        linkBtn.clickTo()
                .subscribe {
                    NetworkUtil.openUrl(context, getString(R.string.need_help_url))
                }
                .captureIn(disposables)
    }

    override fun onLightUnbound() {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
