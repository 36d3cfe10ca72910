/*
 * Dashboard tile for a remote content entry, whose item id is the hash of its identifier. bind
 * wires image taps to the host's remote-content action and hands one properties object to the
 * layout and its label. updateFromItem replaces the fields and refreshes that same object, so a
 * view that is already bound shows the new data without being bound again.
 */
package com.qualeno.app.dashboard.item

import android.content.Context
import android.net.Uri
import com.qualeno.app.dashboard.BindableDashboardItem
import com.qualeno.app.dashboard.DashboardViewHolder
import com.qualeno.app.dashboard.HostFunctionality
import com.qualeno.app.databinding.ExperimentalLightsGridRemoteContentBinding
import com.qualeno.core.cloud.remotecontent.RemoteItem
import com.qualeno.core.cloud.remotecontent.RemoteMessage
import com.qualeno.core.extensions.captureIn
import com.qualeno.extensions.clicks
import com.qualeno.lifx.R

class RemoteContentItem(
    val hostFunctionality: HostFunctionality,
    val context: Context,
    val identifier: String,
    imagePath: String?,
    text: String,
    linkUrl: String?,
    message: RemoteMessage?,
    private var isNew: Boolean
    ) : BaseItem(R.layout.experimental_lights_grid_remote_content, identifier.hashCode().toLong()), BindableDashboardItem {

    /**
     * One instance is shared by the tile and its label binding, so values set in updatePreview
     * reach both views.
     */
    private val properties: BindableRemoteContentProperties = BindableRemoteContentProperties()
    private var imagePath: String? = imagePath
    var label: String = text
        private set
    var linkUrl: String? = linkUrl
        private set
    var message: RemoteMessage? = message
        private set

    override fun bindViewHolder(holder: DashboardViewHolder) {
        bind(holder.binding as ExperimentalLightsGridRemoteContentBinding)
    }

    fun bind(viewBinding: ExperimentalLightsGridRemoteContentBinding) {
        // Clearing first drops subscriptions left by an earlier bind, so binding again does not
        // stack click handlers.
        disposables.clear()

        viewBinding.image.clicks().subscribe {
            // The fields are read when the tap happens, so values changed by updateFromItem after
            // binding are the ones sent.
            hostFunctionality.executeRemoteContent(context, identifier, label, linkUrl, message)
        }.captureIn(disposables)
        updatePreview()
        viewBinding.properties = properties
        viewBinding.label?.properties = properties as BindableLabelProperties
    }

    fun updatePreview() {
        properties.title = label
        // A null path leaves imageUrl null instead of being parsed.
        properties.imageUrl = imagePath?.let { Uri.parse(it) }


    }

    fun updateFromItem(item: RemoteItem) {
        imagePath = item.imagePath
        label = item.label
        linkUrl = item.linkUrl
        message = item.message
        isNew = item.isNew
        updatePreview()
    }
}
