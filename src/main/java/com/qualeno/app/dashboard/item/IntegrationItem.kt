/*
 * Shows a dashboard tile for an integration. Tapping its icon asks the host to start the stored
 * intent for a result, using the text resource id as the request code. Each bind resolves the
 * title string and the image resource into one properties object, which is shared by the tile and
 * by its label when the layout has one.
 */
package com.qualeno.app.dashboard.item

import android.content.Context
import android.content.Intent
import com.qualeno.app.dashboard.BindableDashboardItem
import com.qualeno.app.dashboard.DashboardViewHolder
import com.qualeno.app.dashboard.HostFunctionality
import com.qualeno.app.databinding.ExperimentalLightsGridIntegrationBinding
import com.qualeno.app.databinding.ExperimentalLightsGridLabelBinding
import com.qualeno.core.extensions.captureIn
import com.qualeno.extensions.clicks
import com.qualeno.lifx.R

class IntegrationItem(val hostFunctionality: HostFunctionality,
  private val context: Context,
  private val color: Int,
  val text: Int,
  private val identifier: String,
  val intent: Intent
) : BaseItem(R.layout.experimental_lights_grid_integration, identifier.hashCode()), BindableDashboardItem {
  private val properties: BindableIntegrationProperties = BindableIntegrationProperties()

  override fun bindViewHolder(holder: DashboardViewHolder) {
    bind(holder.binding as ExperimentalLightsGridIntegrationBinding)
  }

  fun bind(viewBinding: ExperimentalLightsGridIntegrationBinding) {
    // View holders get rebound, so the previous click subscription is dropped first. Without this,
    // one tap could start the intent several times.
    disposables.clear()
    viewBinding.icon.clicks().subscribe {
      hostFunctionality.startActivityForResult(intent, text)
    }.captureIn(disposables)
    updateProperties()
    viewBinding.properties = properties
    val label: ExperimentalLightsGridLabelBinding? = viewBinding.label
    // The label binding can be absent, and it only receives the properties when it is present.
    if (label != null) {
      label.properties = properties
    }
  }

  fun updateProperties() {
    properties.title = context.resources.getString(text)
    // The color constructor value is passed through unchanged as the image resource.
    properties.imageResource = color
  }
}
