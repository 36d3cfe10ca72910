/*
 * Shows a five-column grid of colour swatches and, on tap, either sends the swatch colour to the
 * bound light or, in paint mode, hands it to the shared PaintModel. The fragment and its inner
 * adapter share one `colors` list, so every change to it must be followed by notifyDataSetChanged.
 * Swatches start from the fragment arguments and are replaced by the client's palette once a
 * non-virtual light is bound. Long-pressing a swatch on such a light enters delete mode, where
 * taps remove colours until the stop view is pressed. paintModel is lateinit and must be set
 * before the mode buttons, resetModes or paint-mode taps run.
 */
package com.qualeno.app.controller.themes

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import com.qualeno.app.AnalyticsApplication
import com.qualeno.app.LifxApplication
import com.qualeno.app.controller.AbstractTabFragment
import com.qualeno.app.controller.views.PaletteColorView
import com.qualeno.core.Client
import com.qualeno.core.cloud.FullColor
import com.qualeno.core.cloud.Palette
import com.qualeno.core.entity.command.UpdateColorCommand
import com.qualeno.core.entity.command.UpdatePowerStateCommand
import com.qualeno.core.extensions.captureIn
import com.qualeno.core.extensions.concatFlowable
import com.qualeno.core.model.HSBKColor
import com.qualeno.core.model.PowerState
import com.qualeno.core.transport.rx.ObservableResult
import com.qualeno.extensions.clickToObservable
import com.qualeno.extensions.isVirtual
import com.qualeno.lifx.R
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.palette_tab.*

class PaletteTab : AbstractTabFragment(), ItemClickListener {

    private val columnCount = 5
    // This same list instance is handed to the adapter below, so edits made here change what the
    // grid shows.
    val colors = mutableListOf<HSBKColor>()

    val adapter = RecyclerViewAdapter(colors)
    lateinit var paintModel: PaintModel


    private var editMode = false
    // Read by onItemClick to choose between lighting and painting, and by the adapter to scale and
    // highlight swatches.
    var isPaintMode = false
    // Set from the isPaint argument in updateModeIndicator, so true means paint mode was the last
    // one chosen; applyCurrentMode reads it back.
    private var fillMode = false


    // Handles a swatch tap: in delete mode it removes the colour, otherwise it lights or selects
    // it.
    override fun onItemClick(view: View, position: Int) {
        if (this.adapter.isDeleteMode) {
            // At least one colour is always kept: with a single swatch left, a toast is shown
            // instead of removing it.
            if (this.adapter.colors.size > 1) {
                this.colors.removeAt(position)
                // The same index is removed from the client palette, keeping the local list and
                // the stored palette aligned by position.
                this.client?.removeColorFromPalette(AndroidSchedulers.mainThread(), position)

                // Selection falls back to the first swatch, because the old index may now point
                // past the end or at a different colour.
                this.adapter.selectedIndex = 0
                if (this.paintModel.isPaintEnabled) {
                    this.paintModel.color = this.adapter.getColor(0)
                }

                this.adapter.notifyDataSetChanged()
            } else {
                context?.let {
                    Toast.makeText(
                        context, it.getString(R.string.palette_empty),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        } else {
            this.lightTarget?.let {
                if (!isPaintMode) {
                    val command = UpdateColorCommand(
                        it,
                        this.getColorAt(position),
                        300L,
                        false,
                        false
                    )

                    // Both commands use a 300 ms duration; a light that is already on gets only
                    // the colour command.
                    if (it.powerState != PowerState.ON) {
                        val onFlowable: Flowable<ObservableResult> = UpdatePowerStateCommand(
                            it,
                            PowerState.ON,
                            300L,
                            false,
                            false
                        ).create()

                        // Apply the colour first, then switch the light on
                        listOf(command.create(), onFlowable).concatFlowable().subscribe()
                    } else {
                        command.execute()
                    }

                } else {
                    // Paint mode only picks the colour for PaintModel and highlights the swatch;
                    // nothing is sent to the light.
                    this.paintModel.color = this.adapter.getColor(position)

                    adapter.selectedIndex = position
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }


    fun setBound(bound: Boolean) {
        editMode = bound
    }


    private fun getColorAt(position: Int): HSBKColor {
        return this.adapter.getColor(position)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.palette_tab, container, false)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The safe cast yields null when the argument is missing or of another type, and then the
        // current colours are left as they are.
        val paletteParcelArray = this.arguments?.getParcelableArray(_paletteDataKey) as? Array<HSBKPortable>

        if (paletteParcelArray != null) {
            val paletteColors = paletteParcelArray.map { hsbkPortable -> hsbkPortable.toColor() }

            this.colors.clear()
            this.colors.addAll(paletteColors)
        }

        // May replace the argument colours with the client palette when a non-virtual light is
        // bound.
        this.refreshSwatches()

        if (isBound()) {
            resetModes()
        }
    }

    private fun refreshSwatches() {
        val recyclerView = gridSwatches

        // The layout manager and adapter are attached only once, so the repeated refreshes from
        // onViewCreated and onLightBound don't rebuild the grid.
        if (recyclerView.layoutManager == null) {
            gridSwatches.layoutManager = GridLayoutManager(
                context,
                columnCount
            )
        }

        this.lightTarget?.let {
            // Virtual lights keep the argument colours; real lights show the client palette, each
            // FullColor converted to HSBKColor.
            if (!it.isVirtual) {
                this.client?.let { client ->
                    this.colors.clear()
                    this.colors.addAll(
                        client.palette.colors.map { fullColor ->
                            HSBKColor(fullColor)
                        }
                    )
                    this.adapter.notifyDataSetChanged()
                }
            }
        }

        if (gridSwatches.adapter == null) {
            gridSwatches.adapter = this.adapter

            // On first attach the last swatch becomes the paint colour; both guards are needed
            // since paintModel is lateinit and the list may be empty.
            if (this::paintModel.isInitialized && this.colors.isNotEmpty()) {
                this.paintModel.color = this.colors.last()
            }
        }

        // The adapter holds a single listener, so registering again on each refresh replaces it
        // rather than adding another.
        adapter.setItemClickListener(this)
    }


    // On binding, shows the paint and fill controls, wires their clicks, leaves delete mode and
    // reloads the swatches.
    override fun onLightBound() {
        val paintButton = paint_button
        val fillButton = fill_button

        setRelatedViewsVisibility(
            listOf<View>(
                palette_space,
                mode_indicator_color,
                fillButton,
                paintButton
            )
        )

        bindModeButtons(paintButton, fillButton)

        if (adapter.isDeleteMode) {
            this.setDeleteMode(false)
        }

        this.refreshSwatches()
    }

    override fun onLightUnbound() {
    }


    // Also shows or hides the stop view whose click, wired in bindModeButtons, turns delete mode
    // off.
    private fun setDeleteMode(active: Boolean) {
        adapter.isDeleteMode = active
        adapter.notifyDataSetChanged()

        this.delete_stop.visibility = if (active) View.VISIBLE else View.GONE
    }

    // Each mode button moves the indicator, enables its mode on paintModel and sends an analytics
    // event. The two button subscriptions are kept in disposables, while the stop-view
    // subscription is returned to the caller.
    private fun bindModeButtons(paintModeButton: Button, fillModeButton: Button): Disposable {
        paintModeButton.clickToObservable().subscribe {
            updateModeIndicator(isPaint = true)
            paintModel.isPaintEnabled = true

            val analyticsApplication = this.activity?.application as? AnalyticsApplication

            val analytics = LifxApplication.getAnalytics(analyticsApplication)

            analytics.sendEvent("Create Screen", "Create", "Paint")
        }.captureIn(disposables)

        fillModeButton.clickToObservable().subscribe {
            updateModeIndicator(isPaint = false)
            paintModel.isFillEnabled = true

            val analyticsApplication = this.activity?.application as? AnalyticsApplication

            val analytics = LifxApplication.getAnalytics(analyticsApplication)

            analytics.sendEvent("Create Screen", "Create", "Fill")
        }.captureIn(disposables)

        // If paint mode was active, the tab is put back into fill mode.
        if (isPaintMode) {
            resetModes()
        }

        return delete_stop.clickToObservable().subscribe {
            setDeleteMode(false)
        }
    }

    // Forces fill mode and hides the stop view, but leaves the adapter's isDeleteMode unchanged.
    private fun resetModes() {
        paintModel.isFillEnabled = true
        updateModeIndicator(false)

        delete_stop.visibility = View.GONE
    }


    // Stores the choice in fillMode and moves the indicator between the paint and fill buttons
    // through updateToggleLayout.
    private fun updateModeIndicator(isPaint: Boolean) {
        fillMode = isPaint

        updateToggleLayout(
            isPaint,
            palette_constraint_layout,
            R.id.mode_indicator_color,
            R.id.palette_guideline,
            R.id.palette_space,
            paint_button,
            fill_button
        )
    }

    // Re-applies the last chosen mode to paintModel: fillMode true enables paint, false enables
    // fill.
    fun applyCurrentMode() {
        if (fillMode) {
            paintModel.isPaintEnabled = true
        } else {
            paintModel.isFillEnabled = true
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


    companion object {
        /**
         * Steps hue by 18 through 0, 18, ..., 342, giving 20 hues, each with full and half
         * saturation, full brightness and 4000 K: 40 colours in all.
         */
        fun createDefaultColors(): List<HSBKColor> {
            val colors = mutableListOf<HSBKColor>()
            for (hue in 0 until 360 step 18) {
                val strongColor = HSBKColor(hue.toFloat(), 1.0f, 1.0f, 4000)
                colors.add(strongColor)

                val pastelColor = HSBKColor(hue.toFloat(), 0.5f, 1.0f, 4000)
                colors.add(pastelColor)
            }

            return colors
        }

        /**
         * Always returns the default colours; when defaultColors is false it also pushes them to
         * the client as its palette, which a null client skips.
         */
        fun resetPalette(client: Client?, defaultColors: Boolean): List<HSBKColor> {
            val colors = createDefaultColors()

            if (!defaultColors) {
                val fullColors = Palette()

                colors.forEach { fullColors.colors.add(FullColor(it)) }

                client?.updatePalette(AndroidSchedulers.mainThread(), fullColors)
            }

            return colors
        }

        private val _paletteDataKey = "paletteData"
        fun getPaletteDataKey(): String {
            return _paletteDataKey
        }
    }

    inner class RecyclerViewAdapter(paletteColours: MutableList<HSBKColor>) :
        RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
        /**
         * This is the fragment's own list, not a copy, so removals in onItemClick show up here.
         */
        val colors = paletteColours

        private var listener: ItemClickListener? = null
        var selectedIndex = 0
        var isDeleteMode: Boolean = false

        private val gentleScaleSize = 1.1f
        private val gentleSmallScaleSize = 0.8f

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(this@PaletteTab.context)
            val view = inflater.inflate(R.layout.palette_circles, parent, false)
            return ViewHolder(view)
        }

        /**
         * Outside delete mode in paint mode, the selected swatch is scaled to 1.1 and the others
         * to 0.8; otherwise every swatch is drawn at normal scale and inactive.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.colorView.deleteMode = isDeleteMode
            if (isPaintMode && !isDeleteMode) {
                holder.colorView.active = (selectedIndex == position)

                if (selectedIndex == position) {
                    holder.colorView.animateScale(gentleScaleSize, gentleScaleSize)
                } else {
                    holder.colorView.animateScale(gentleSmallScaleSize, gentleSmallScaleSize)
                }
            } else {
                holder.colorView.animateScale(1f, 1f)
                holder.colorView.active = false
            }

            val hsbk = this.getColor(position)

            holder.colorView.color = hsbk
            // Marks each holder as not recyclable.
            holder.setIsRecyclable(false)
        }

        fun getColor(index: Int): HSBKColor {
            return colors[index]
        }

        override fun getItemCount(): Int {
            return colors.size
        }


        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener, View.OnLongClickListener {

            val colorView: PaletteColorView = itemView.findViewById<View>(R.id.circle_view) as PaletteColorView

            init {
                itemView.setOnClickListener(this)
                itemView.setOnLongClickListener(this)
            }

            override fun onClick(view: View) {
                if (listener != null) {
                    listener!!.onItemClick(view, adapterPosition)
                }
            }

            /**
             * The long press is always consumed, but only a non-virtual light enters delete mode.
             */
            override fun onLongClick(view: View): Boolean {
                val target = this@PaletteTab.lightTarget

                if (target != null && !target.isVirtual) {
                    setDeleteMode(true)
                }

                return true
            }
        }


        // allows clicks events to be caught
        fun setItemClickListener(itemClickListener: ItemClickListener) {
            this.listener = itemClickListener
        }
    }
}
