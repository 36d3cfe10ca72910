/*
 * Shows a two-page swipeable color and white control pager beneath a canvas that draws the bound
 * light's tiles or strip zones. onViewCreated fills a shared bundle with the entity and group ids
 * and configures the canvas; onLightBound then builds the pager with that bundle and picks a tile
 * or strip view model from the light's capabilities. Canvas selection is mirrored into
 * TileSelectionModel, and property changes refresh the canvas positions through updateViewModel.
 */
package com.qualeno.app.controller.color

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.qualeno.app.controller.AbstractTabFragment
import com.qualeno.app.controller.ControlScreenFactory
import com.qualeno.app.controller.MultiZoneViewModel
import com.qualeno.app.controller.StripViewModel
import com.qualeno.app.edit.tile.TileConfigurationViewModel
import com.qualeno.app.util.AppPreferences
import com.qualeno.app.util.DisplayUtil
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.PropertySource
import com.qualeno.core.model.TileSelectionModel
import com.qualeno.core.util.Log
import kotlinx.android.synthetic.main.fragment_experimental_colors_control.*

class CombinedColorsControlScreenUIFragment() : AbstractTabFragment() {

  // The same Bundle instance becomes the arguments of every page, so ids put in during
  // onViewCreated reach pages the pager creates later.
  private val arguments: Bundle = Bundle()
  private var pager: FragmentPager? = null
  private var viewModel: MultiZoneViewModel? = null

  init {

    Log.w("instantiating ColorsControlScreenUIFragment")
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(com.qualeno.lifx.R.layout.fragment_experimental_colors_control, null)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    arguments.putString(ControlScreenFactory.entityKey, entityId.toString())
    arguments.putString(ControlScreenFactory.locationKey, groupId.toString())

    canvas.showBackground = false
    canvas.selectable = true
    canvas.zoomable = true
    canvas.pannable = true
    canvas.padding = 0f
    
  }

  override fun onLightBound() {
    lightTarget?.let { light ->

      val tsm = TileSelectionModel
      // The pager is only built once a light is bound; onLightUnbound detaches it again.
      pager = FragmentPager(childFragmentManager, arguments)

      val density = this@CombinedColorsControlScreenUIFragment.context?.resources?.displayMetrics?.density ?: 1f

      scrolling_pager.adapter = pager
      // A negative margin makes pages overlap, e.g. at density 2 a phone gets -40 px and a tablet
      // -24 px; with 10 dp side padding and no padding clipping, neighbouring pages show at the
      // edges.
      scrolling_pager.pageMargin = (if (DisplayUtil.isTablet(context)) -12f * density else -20f * density).toInt()
      scrolling_pager.clipToPadding = false
      scrolling_pager.setPadding((10f * density).toInt(), 0, (10f * density).toInt(), 0)
      // The limit exceeds the two pages, so both pages stay alive while swiping.
      scrolling_pager.offscreenPageLimit = 10

      tabDots.setupWithViewPager(scrolling_pager, true)

      // A light that is not colored opens on page 1, the white page.
      if (!light.color.isColored) {
        scrolling_pager.currentItem = 1
      }

      if (light is Light && light.hasDeviceChain) {
        // An empty selection becomes all devices in the chain, while a selection left from an
        // earlier bind is kept.
        if (tsm.selectedIndexes.isEmpty()) {
          tsm.setAllSelected(light.deviceChain.size)
        }

        canvas.visibility = View.VISIBLE


        viewModel = TileConfigurationViewModel(light, true)

        setupLight(light)

        canvas.setSelectedIndexes(tsm.selectedIndexes)
        canvas.zoomAt()

      } else if (light is Light && light.hasMultiZones) {
        canvas.visibility = View.VISIBLE
        canvas.flipHorizontally = AppPreferences.isReverseStripEnabled(light.id, context)
        viewModel = StripViewModel(light)
        setupLight(light)


      } else {
        canvas.visibility = View.GONE
      }

      (canvas.observeSelectedIndexes().subscribe {
        tsm.selectedIndexes = canvas.selectedIndexes
      })
    } ?: activity?.onBackPressed()
  }

  private fun setupLight(light: Light) {

    viewModel?.addLight(light)
    viewModel?.removeLight(light)


    // Positions come from the current view model and are null when none exists.
    canvas.devicePositions = viewModel?.zoneConfigurations

    canvas.visibility = View.VISIBLE
  }

  override fun onPageChanged(position: Int) {
    scrolling_pager.currentItem = position
  }
  override fun onPropertyChanged(light: Light, key: String, oldValue: Any?, newValue: Any?, source: PropertySource) {
    // Other keys refresh only by prefix, so "zone_color_3" or "device_chain_0" matches while
    // unrelated keys are ignored.
    when (key) {
      "zone_count",
      "color", "power_state" -> {
        lightTarget?.let {
          updateViewModel(it, light)
        }
      }
      else -> {
        if (key.startsWith("zone_color") || key.startsWith("device_chain") || key.startsWith("colors_device_chain")) {
          lightTarget?.let {
            updateViewModel(it, light)
          }
        }
      }
    }
  }

  private fun updateViewModel(target: LightTarget, light: Light) {
    // Lights with neither chain nor zones are skipped, and an existing view model is reused; the
    // chain check runs first, so a target with both gets the tile model.
    if (target.hasDeviceChain || target.hasMultiZones) {
      if (viewModel == null) {
        if (target.hasDeviceChain) {
          viewModel = TileConfigurationViewModel(light, true)

        } else if (target.hasMultiZones) {
          viewModel = StripViewModel(light)
        }
      }
      setupLight(light)
    }
  }

  override fun onLightUnbound() {
    scrolling_pager.adapter = null
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  class FragmentPager(fm: FragmentManager, bundle: Bundle): FragmentStatePagerAdapter(fm) {

    private val arguments = bundle
    private val colorFactory = ColorControlScreenUIFactory()
    private val whiteFactory = WhiteControlScreenUIFactory()

    override fun getCount(): Int {
      return 2
    }

    override fun getItem(position: Int): Fragment? {
      // Position 0 gets a new color fragment and every other position the white factory's
      // fragment; with a count of 2 only position 1 takes that branch.
      val frag = if (position == 0) colorFactory.createFragment() else whiteFactory.fragment
      frag.arguments = arguments

      return frag
    }
  }
}
