/*
 * Hosts a two-page pager of theme and palette tabs above a canvas that draws the bound light's
 * tiles or strip zones, and turns touches on that canvas into colour changes. When a light is
 * bound, the palette is loaded first, then the pager is built, and the canvas gets its zone layout
 * from a tile or strip view model. A PaintModel shared with the palette tab decides whether
 * touches paint or fill and with which colour. Painting goes either straight into the light's
 * properties as a local preview or out as device commands. For tiled lights the canvas height
 * follows the paint mode, and it can also be dragged with the resize handle within 20% to 50%.
 */
package com.qualeno.app.controller.themes

import android.animation.ValueAnimator
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import com.qualeno.lifx.R
import com.qualeno.app.controller.AbstractTabFragment
import com.qualeno.app.controller.ControlScreenFactory
import com.qualeno.app.controller.MultiZoneViewModel
import com.qualeno.app.controller.StripViewModel
import com.qualeno.app.edit.tile.TileConfigurationViewModel
import com.qualeno.app.util.AppPreferences
import com.qualeno.app.util.DisplayUtil
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.MultiZoneDevice
import com.qualeno.core.entity.PropertySource
import com.qualeno.core.entity.command.CombineWithPowerOnCommand
import com.qualeno.core.entity.command.SetTileColor64Command
import com.qualeno.core.entity.command.UpdateColorCommand
import com.qualeno.core.entity.command.UpdateZoneColorAndNeighboursCommand
import com.qualeno.core.extensions.captureIn
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.sim.DeviceFrameBuffer
import com.qualeno.core.sim.DeviceRect
import com.qualeno.core.sim.TileUpdate
import com.qualeno.core.sim.flattenToHsbk
import com.qualeno.core.sim.initializeColors2DArrays
import com.qualeno.core.util.Log
import com.qualeno.extensions.isVirtual
import com.qualeno.extensions.pageChanges
import com.qualeno.extensions.touchToObservable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.fragment_experimental_themes_control.*
import kotlin.math.abs
import kotlin.math.max

/**
 * Every subscription made here is added to disposables, so their lifetime follows that container.
 */
class ThemesControlScreen : AbstractTabFragment() {
    /**
     * Null until setupViewPager runs during onLightBound; getPaletteTab and the page-change
     * handler read it.
     */
    private var pager: FragmentPager? = null
    /**
     * A single Bundle used as the arguments of both pager fragments; it carries the entity and
     * location ids from onViewCreated and the palette array added in FragmentPager.getItem.
     */
    private val bundle = Bundle()
    /**
     * Tile or strip model whose zoneConfigurations give the canvas its device positions; it stays
     * null for lights with neither a device chain nor multiple zones.
     */
    private var zoneViewModel: MultiZoneViewModel? = null
    private var flipHorizontally = false
    /**
     * Must be assigned before the pager asks for the palette page, because bindIfReady reads it
     * and an unset lateinit throws.
     */
    lateinit var paletteData: List<HSBKColor>
    /**
     * The same instance is handed to the palette tab, so the mode and colour chosen there drive
     * painting and filling here.
     */
    private val paintModel = PaintModel()
    /**
     * Upper bound of the canvas height fraction; used while painting on tiles and as the drag
     * maximum.
     */
    private val maxRatio = 0.5f                                                          // 50%
    /**
     * Lower bound of the canvas height fraction; used outside paint mode and as the drag minimum.
     */
    private val minRatio = 0.2f                                                          // 20%

    /**
     * Inflated with a null root, so the XML root's layout params are not resolved against
     * container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_experimental_themes_control, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {                
        super.onViewCreated(view, savedInstanceState)
        // Ids are stored as strings in the shared bundle that becomes each pager fragment's
        // arguments.
        bundle.putString(ControlScreenFactory.entityKey, entityId.toString())
        bundle.putString(ControlScreenFactory.locationKey, groupId.toString())
        canvas.showBackground = false
        canvas.selectable = true
        // Sets up the scroll-linked header translation; the pager itself is only created in
        // onLightBound.
        unbind()
    }                                                                                   

    private fun unbind() {                                                              
        // The transformer moves the fragment's own header controls, not the page. Only a page
        // whose position is strictly between 0 and 1, the one coming in from the right, triggers
        // it, so at rest the translations stay as last set.
        themesViewPager.setPageTransformer(false) { page, position ->
            val width = page.width
            if (position < 1 && position > 0) {
                // Translate the view                                                   
                val translate = if (abs(position) < 0.4) {
                    val ratio = position * width / 2
                    ratio
                } else {
                    val ratio = 0.4 * (1 - position) * width
                    ratio                                                               
                }                                                                       
                title_theme.translationX = translate.toFloat()
                solid_button.translationX = translate.toFloat()
                blend_button.translationX = translate.toFloat()                         
                mode_indicator_theme.translationX = translate.toFloat()
                                                                                        
                // Colour-side controls slide left by position times a quarter of the page width on
                // phones, or a fifth on tablets. The width is divided as an integer first: width
                // 1000 at position 0.5 on a phone gives -0.5*250 = -125.
                val translateColor = -position * (width / (if (DisplayUtil.isTablet(context)) 5 else 4))
                title_color.translationX = translateColor                                
                paint_button.translationX = translateColor
                fill_button.translationX = translateColor
                mode_indicator_color.translationX = translateColor       
            }                                                                           
        }                                                                               
    }                                                                                   

    /**
     * Does nothing without an attached context. Otherwise it creates the adapter, sizes the margin
     * and padding from dimension resources and reacts to page selection.
     */
    private fun setupViewPager() {
        val context = this.context
        if (context != null) {
            FragmentPager(
                childFragmentManager, bundle, paintModel
            ).also {
                pager = it
            }                                                                           
            val typedValue = TypedValue()
            val typedValue1 = TypedValue()
            val typedValue2 = TypedValue()
            // Values are read as raw TypedValue floats and multiplied by density below, rather
            // than through getDimension.
            context.resources.getValue(R.dimen.themes_icon_size, typedValue, true)
            context.resources.getValue(R.dimen.themes_icon_size_tablet, typedValue1, true)
            context.resources.getValue(R.dimen.create_tab_viewpager_padding, typedValue2, true)
            themesViewPager.adapter = pager
            // The dots indicator follows the pager once the adapter is set.
            create_tab_dots.setupWithViewPager(themesViewPager, true)

            val DP = this.context?.resources?.displayMetrics?.density ?: 1f
            // The page margin picks one of the two icon-size values depending on
            // DisplayUtil.isTablet.
            themesViewPager.pageMargin = if (DisplayUtil.isTablet(this.context)) {
                (typedValue.float * DP).toInt()
            } else {                                                                    
                (typedValue1.float * DP).toInt()
            }                                                                           
                                                                                        
            // Equal side padding with clipping off lets the neighbouring pages show at the edges.
            themesViewPager.clipToPadding = false
            themesViewPager.setPadding(
                (typedValue2.float * DP).toInt(),
                0,
                (typedValue2.float * DP).toInt(),
                0
            )
                                                                                        
            // Page 0 switches painting and filling off; page 1 lets the palette tab reapply its
            // current mode; any other position is ignored.
            themesViewPager.pageChanges().subscribe { position ->
                when (position) {
                    0 -> {
                        paintModel.isFillEnabled = false
                        paintModel.isPaintEnabled = false
                    }
                    1 -> {
                        // The cast is unchecked and relies on getItem returning a PaletteTab for
                        // every position other than 0.
                        val paletteTab = pager?.getItem(position) as PaletteTab
                        paletteTab.applyCurrentMode()
                    }
                }                                                                   
            }.captureIn(disposables)                                    
        }                                                                               
    }                                                                                   

    /**
     * Selecting a tab from outside sets the pager page, which then passes through the page-change
     * handling above.
     */
    override fun onPageChanged(index: Int) {
        themesViewPager.currentItem = index
    }                                                                                   

    /**
     * Throws if called before onLightBound assigns paletteData.
     */
    fun bindIfReady(): List<HSBKColor>  = paletteData                                      

    /**
     * Order matters: paletteData is set before setupViewPager because the adapter's getItem reads
     * it through bindIfReady.
     */
    override fun onLightBound() {
        // A null client or palette yields an empty list, which syncPaletteTab replaces with a
        // reset palette.
        paletteData = client?.palette?.colors?.map { HSBKColor(it) } ?: emptyList()
        // On the first bind pager is still null, so only the empty-palette reset takes effect
        // here.
        syncPaletteTab()
        setupViewPager()
        canvas.zoomable = true
        canvas.pannable = true
        canvas.showBackground = false
        canvas.paintable = true
        canvas.padding = 0f
        canvas.zoomAt()                                                                 
        val light = (lightTarget)
        if (light != null) {               
            // Only lights with a device chain or multiple zones get a visible canvas; the device
            // chain wins when both hold.
            if (light is Light && (light.deviceChain.isNotEmpty() || light.hasMultiZones)){
                setBound(true)
                if (light.deviceChain.isNotEmpty()) {
                    zoneViewModel = TileConfigurationViewModel(light, true)
                } else if(light.hasMultiZones){
                    zoneViewModel = StripViewModel(light)
                    // Strip direction comes from a per-light preference and is mirrored on the
                    // canvas.
                    flipHorizontally = AppPreferences.isReverseStripEnabled(light.id, context)
                    canvas.flipHorizontally = flipHorizontally
                }
                        
                setBound(true)
                updateDevices(light)
            } else {
                // Other lights hide the canvas and resize handle but still get the subscriptions
                // below.
                setBound(false)
            }
            
            // Tiles grow the canvas while painting and shrink it otherwise
            paintModel.observeState().subscribe{
                // Only the first element of the emitted pair, the mode, is used.
                val paintModeOn = it.first == PaintModel.PaintMode.PAINT

                if(light is Light && light.deviceChain.isNotEmpty())
                    // Height animates to 50% in paint mode and to 20% otherwise; strips keep their
                    // height.
                    setCanvasHeight(if (paintModeOn) maxRatio else minRatio, animate = true) 
                
            }.captureIn(disposables)

            val selector = resize
            selector.touchToObservable().subscribe {
                if (it.action == MotionEvent.ACTION_MOVE) {
                    // Drag resizing applies at once without animation, clamped by
                    // fractionFromTouch.
                    setCanvasHeight(fractionFromTouch(it))
                }
            }.captureIn(disposables)

            // Single touch updates are painted with fromSelf, which on tiles writes colours into
            // the light's properties instead of sending commands. Fill mode ignores this stream.
            canvas.paintUIUpdateTouches.observeOn(AndroidSchedulers.mainThread()).subscribe { event ->
                if (paintModel.isPaintEnabled) {
                    paintColor(listOf(event), fromSelf = true)
                }
            }.captureIn(disposables)

            // Batched touches send device commands when painting. Fill uses only the first point
            // of a batch, and an empty batch does nothing.
            canvas.paintTouches.observeOn(AndroidSchedulers.mainThread()).subscribe { events ->
                if (paintModel.isPaintEnabled) {
                    paintColor(events)

                } else if (paintModel.isFillEnabled) {
                    if (events.isNotEmpty()) {
                        fillColor(events.first().first, events.first().second)
                    }
                }
            }.captureIn(disposables)

            // The effect service is bound with an empty completion block.
            bindEffectService { }
        }
        else {
            // With no light to control, the screen is left.
            activity?.onBackPressed()
        }
    }

    /**
     * Replaces both the tab's own list and its adapter's list with paletteData, so both hold the
     * same colours afterwards.
     */
    private fun syncPaletteTab() {
        val paletteTab = getPaletteTab()
        // An empty palette falls back to PaletteTab.resetPalette, with the virtual flag false when
        // no light is set.
        if (paletteData.isEmpty()) {
            paletteData =
                PaletteTab.resetPalette(client, lightTarget?.isVirtual ?: false)
        }

        paletteTab?.apply {
            // The size is taken before clearing so that a change in colour count can be detected.
            val existingColorsSize = adapter.colors.size
            colors.clear()
            colors.addAll(paletteData)
            adapter.colors.clear()
            adapter.colors.addAll(paletteData)
            // The whole list is refreshed; a range change is also signalled when the number of colours changes.
            if (existingColorsSize != paletteData.size) {
                // Example: 5 existing colours and 8 new ones give a range change for items 0 to 7,
                // then the full data-set change; equal sizes send only the latter.
                adapter.notifyItemRangeChanged(0, paletteData.size)
            }
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Returns null when pager is unset or page 1 is not a PaletteTab.
     */
    private fun getPaletteTab(): PaletteTab? =
        pager?.getItem(1) as? PaletteTab

    /**
     * The canvas and the resize handle are always shown or hidden together.
     */
    private fun setBound(bound: Boolean) {
        canvas.visibility = if (bound) View.VISIBLE else View.GONE
        resize.visibility = if (!bound) View.GONE else View.VISIBLE
    }

    /**
     * Duration of the paint-mode height animation.
     */
    private val animationDuration = 200L 

    /**
     * Sets the canvas height as a percent of its constraint area. The animated path starts from
     * the current percent, so a mode switch animates from wherever the last one left off.
     */
    private fun setCanvasHeight(value: Float, animate: Boolean = false) {
        // Layout params are reassigned after each change so the view requests a new layout.
        val resizeFromAnimation: (ConstraintLayout.LayoutParams, Float) -> Unit = { params: ConstraintLayout.LayoutParams, value: Float ->
            params.matchConstraintPercentHeight = value
            canvas.layoutParams = params
        }

        val params = canvas.layoutParams as ConstraintLayout.LayoutParams
        if (animate) {
            val ani = ValueAnimator.ofFloat(params.matchConstraintPercentHeight, value).apply {
                addUpdateListener { animation: ValueAnimator ->
                    canvas?.let {
                        resizeFromAnimation(params, animation.animatedValue as Float)
                    }
                }
                interpolator = DecelerateInterpolator()
                duration = animationDuration
            }
            ani.start()
        } else {
            resizeFromAnimation(params, value)
        }
    }

    // Height of the canvas as a fraction of the screen, clamped to [minRatio, maxRatio]
    private fun fractionFromTouch(event: MotionEvent): Float {
        // Falls back to 0 without an activity.
        val screenHeight = activity?.resources?.displayMetrics?.heightPixels ?: 0
        val minAllowedY = resize.height
        val y = event.rawY

        // The finger's distance below the handle's height and top margin, relative to screen
        // height. Example: screen 2000 px, handle 60 px and margin 40 with rawY 700 give 600/2000
        // = 0.3, which is kept; rawY 1300 gives 0.6, clamped to 0.5.
        val fraction = ((y - minAllowedY) - (resize.layoutParams as ViewGroup.MarginLayoutParams).topMargin) / screenHeight
        return when {
            fraction < minRatio -> minRatio
            fraction > maxRatio -> maxRatio
            else -> fraction
        }
    }

    /**
     * Left empty; no state is reset when the light unbinds.
     */
    override fun onLightUnbound() {
        
    }

    /**
     * Three tiers: exact colour, zone and power keys refresh the devices. Other keys containing
     * zone_color refresh and show the canvas for multi-zone targets. Keys containing device_chain
     * show or hide the canvas and build the tile model on demand.
     */
    override fun onPropertyChanged(
        target: Light, key: String, oldValue: Any?, newValue: Any?, source: PropertySource
    ){
        when(key){
            "zone_color",
            "zone_count",
            "color",
            "power_state" ->{
                // Checks the device chain on the changed target but multiple zones on lightTarget.
                if (lightTarget != null && (target.deviceChain.isNotEmpty() || lightTarget?.hasMultiZones == true)) {
                    updateDevices(target)
                }
                // The return keeps the exact keys from reaching the substring checks below.
                return
            }
        }
        if(key.contains("zone_color")){
            if (lightTarget != null && (lightTarget?.hasMultiZones == true)) {
                updateDevices(target)
                setBound(true)
            }
        } else if(key.contains("device_chain") || key.contains("colors_device_chain")){
            if (lightTarget != null && (lightTarget?.hasDeviceChain == true) && target.deviceChain.isNotEmpty()) {
                setBound(true)
                // The tile model is created only once, on the first device-chain change after a
                // bind that had none.
                if (zoneViewModel == null) {
                    zoneViewModel = TileConfigurationViewModel(target, true)
                }
                updateDevices(target)
            } else {
                // A device_chain change that fails the checks hides the canvas.
                setBound(false)
            }
        }
    }

    /**
     * Calls addLight, then removeLight, on the model with the same light before reading
     * zoneConfigurations; with no model, devicePositions becomes null.
     */
    private fun updateDevices(light: Light) {
        zoneViewModel?.addLight(light)
        zoneViewModel?.removeLight(light)
        canvas.devicePositions = zoneViewModel?.zoneConfigurations
    }

    /**
     * Nothing happens without a light target or brush colour, or when the point misses every tile.
     */
    private fun fillColor(x: Float, y: Float) {
        lightTarget?.let { light ->
            getBrushColor()?.let { brush ->
                when {
                    light is Light && light.deviceChain.isNotEmpty() -> {
                        // Tile lights get an 8 by 8 grid of the brush colour on the touched tile,
                        // using that tile's width from the device chain, wrapped in
                        // CombineWithPowerOnCommand.
                        canvas.getTileAt(x, y)?.let { device ->
                            CombineWithPowerOnCommand(light,
                                SetTileColor64Command(light, device.index, 1, 0, 0, 0,
                                    (light.deviceChain[device.index] as MultiZoneDevice).width, initializeColors2DArrays(8, 8, brush), 300L)
                            ).execute()
                        }
                    }
                    // Strip lights get the whole light set to the brush colour rather than a
                    // single zone.
                    light is Light && light.hasMultiZones -> {
                        CombineWithPowerOnCommand(light, UpdateColorCommand(light,
                            brush, 300L, false, false)).execute()
                    }
                    else -> Log.w("Tried to fillColor on a light without device chain or multizone : ${light.firstLight?.name}")
                }
            }
        }
    }

    /**
     * Brush hue, saturation and kelvin combined with the light's current brightness floored at
     * 0.15; the brush's own brightness is dropped. A light at 0.05 gives 0.15, one at 0.8 gives
     * 0.8. Null without a light target or a PaintModel colour.
     */
    private fun getBrushColor(): HSBKColor? = lightTarget?.let {
        paintModel.color?.let { brushColor ->
            val brightnessInDeviceChain = max(it.color.brightness, 0.15f)
            HSBKColor(brushColor.hue, brushColor.saturation, brightnessInDeviceChain, brushColor.kelvin)
        }
    }

    /**
     * fromSelf only matters for tile lights; strip painting always sends commands.
     */
    private fun paintColor(events: List<Pair<Float, Float>>, fromSelf: Boolean = false) {
        Log.w("paintColor called with ${events.size} touches : $fromSelf")
        lightTarget?.let { light ->
            when {
                light is Light && light.deviceChain.isNotEmpty() ->  paintDeviceChain(events, light, fromSelf)
                light is Light && light.hasMultiZones -> {
                    events.forEach {
                        val x = it.first
                        val y = it.second
                        // A touch outside every zone gives null and is skipped.
                        val zoneIndex = canvas.getIndexAt(x, y)
                        Log.w("Found selected zone : $zoneIndex")
                        zoneIndex?.let { zone ->
                            getBrushColor()?.let { brushColor ->
                                if (light.lightZones.colors[zone.toInt()] != brushColor) {
                                    CombineWithPowerOnCommand(light, UpdateZoneColorAndNeighboursCommand(light,
                                        zone, brushColor, 300L)).execute()
                                }
                            }
                        }
                    }
                }
                else -> Log.w("Tried to paintColor on a light without device chain or multizone : ${light.firstLight?.name}")
            }
        }
    }


    /**
     * Each touch is handled on its own. The map is created inside the loop, so it holds at most
     * the one tile under that touch.
     */
    private fun paintDeviceChain(events: List<Pair<Float, Float>>, light: Light, fromSelf: Boolean) {
        events.forEach { event ->
            val x = event.first
            val y = event.second
            val updatedFrameBuffers = mutableMapOf<Int, DeviceFrameBuffer>()
            canvas.getTileAt(x, y)?.let { tileState ->
                val pixelCoordinates = canvas.getPixelAt(tileState, x, y)
                // The buffer comes from the tile's copyFrameBuffer and is indexed row first: the
                // second coordinate picks the row, the first the column.
                val updatedFrameBuffer = updatedFrameBuffers[tileState.index] ?: tileState.copyFrameBuffer
                getBrushColor()?.let {
                    updatedFrameBuffer.colors[pixelCoordinates.second][pixelCoordinates.first] = it
                }
                updatedFrameBuffers[tileState.index] = updatedFrameBuffer
            }
            updatedFrameBuffers.map { entry -> entry.toPair() }.forEach { updatedFrameBuffer ->
                if (fromSelf) {
                    // The local path writes the whole tile grid into the light's device-chain
                    // colour property as a CLIENT update, with the rect sized from the grid's
                    // column and row counts.
                    light.setPropertyValueForKeyFromSource(
                        TileUpdate(
                            updatedFrameBuffer.first,
                            1,
                            0,
                            DeviceRect(0, 0, updatedFrameBuffer.second.colors[0].size, updatedFrameBuffer.second.colors.size),
                            updatedFrameBuffer.second.colors.flattenToHsbk()
                        ),
                        Light.createDeviceChainColorKey(updatedFrameBuffer.first, 0),
                        PropertySource.CLIENT
                    )
                } else {
                    // The remote path sends the tile's full grid with a fixed width of 8 and the
                    // value 50L, where the fill command uses 300L.
                    CombineWithPowerOnCommand(light,
                        SetTileColor64Command(light, updatedFrameBuffer.first, 1, 0, 0, 0,
                            8, updatedFrameBuffer.second.colors, 50L)).execute()
                }
            }
        }
    }

    
    /**
     * An inner class, so it can read lightTarget and other members of the enclosing screen,
     * including bindIfReady.
     */
    inner class FragmentPager(fm: FragmentManager,
        private val bundle: Bundle, private val paintModel: PaintModel) : FragmentPagerAdapter(fm) {          
        private val themesTabFactory = ThemesTabUIFactory()
        private val paletteTabFactory = PaletteTabUIFactory()

        /**
         * A fixed two pages: themes, then palette.
         */
        override fun getCount(): Int {                                                              
            return 2                                                                                 
        }                                                                                          

        /**
         * Any position other than 0 yields the palette fragment.
         */
        override fun getItem(position: Int): Fragment {
            val fragment = if (position == 0) {
                themesTabFactory.fragment
            } else {
                paletteTabFactory.fragment
            }
            // The palette tab gets the shared PaintModel, the virtual-light flag, paint mode from
            // isMultiZone and the current palette as HSBKPortable parcelables.
            if (fragment is PaletteTab) { 
                fragment.paintModel = paintModel
                fragment.setBound(lightTarget?.isVirtual ?: false)
                fragment.isPaintMode = isMultiZone()
                val key = PaletteTab.getPaletteDataKey()
                val paletteData = bindIfReady()
                val paletteDataPortable = paletteData.map { HSBKPortable(it) }.toTypedArray()
                bundle.putParcelableArray(key, paletteDataPortable)
            }
            // The same Bundle object becomes the arguments of both fragments, so palette data put
            // here is visible to either.
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Only defers to the superclass.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
