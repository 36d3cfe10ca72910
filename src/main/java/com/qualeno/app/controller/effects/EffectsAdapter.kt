/*
 * Backs a grid of effect tiles. For each row, the Effect is inflated into a LiveTile and labelled.
 * The tile is tinted by whether the screen reports that effect type active, and it shows the
 * effect icon. Touch wiring is set up once per inflated view: strobe tiles feed raw motion events,
 * other tiles feed grid clicks, and every label feeds label clicks, each into its own
 * CombinedObservable. Callers can subscribe to the three getters once and still receive events
 * from tiles inflated later, reading the row tag that bindTile sets to tell which row fired.
 */
package com.qualeno.app.controller.effects

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.qualeno.app.controller.groups.CombinedObservable
import com.qualeno.app.dashboard.LegacyDashboardSizings
import com.qualeno.app.list.tiles.LiveTile
import com.qualeno.extensions.GridItemInfo
import com.qualeno.extensions.gridItemClicks
import com.qualeno.extensions.motionEvents
import com.qualeno.extensions.setTileColor
import com.qualeno.extensions.ViewMotionEvent
import com.qualeno.lifx.R
import com.qualeno.lifx.effects.Effect
import com.qualeno.lifx.effects.EffectType

import io.reactivex.Observable

class EffectsAdapter(context: Context, private val effects: List<Effect>, private val effectsControlScreen: EffectsControlScreen)
    : ArrayAdapter<Effect>(context, R.layout.grid_item_effect, android.R.id.text1, effects) {

    /**
     * Collects motion events from strobe tiles' circle buttons; the combined stream is read once
     * into a val, so the getter keeps returning the same shared Observable.
     */
    private val motionEvents = CombinedObservable<ViewMotionEvent>()
    private val motionEventStream = motionEvents.combined

    private val gridTouches = CombinedObservable<GridItemInfo>()
    private val gridTouchStream = gridTouches.combined

    private val labelTouches = CombinedObservable<GridItemInfo>()
    private val labelTouchStream = labelTouches.combined

    fun getEffects(): List<Effect> {
        return effects
    }

    fun getMotionEvents(): Observable<ViewMotionEvent> {
        return motionEventStream
    }

    fun getGridTouches(): Observable<GridItemInfo> {
        return gridTouchStream
    }

    fun getLabelTouches(): Observable<GridItemInfo> {
        return labelTouchStream
    }

    /**
     * Matches by runtime class rather than equality and returns the first row whose effect has the
     * same class, so for two effects where only the second shares the argument's class the result
     * is 1; null or no match gives -1.
     */
    fun indexOf(effect: Effect?): Int {
        if (effect != null) {
            val classOfEffect: Class<Effect> = effect.javaClass
            val effectListSize = effects.size
            (0 until effectListSize)
                    .asSequence()
                    .filter { classOfEffect == effects[it].javaClass }
                    .forEach { return it }
        }

        return -1
    }

    override fun getViewTypeCount(): Int {
        return 2
    }

    /**
     * Strobe rows get type 1 and all others 0, so a recycled view only returns to a row of the
     * same kind and keeps its matching touch wiring; values must stay below getViewTypeCount.
     */
    override fun getItemViewType(position: Int): Int {
        return if (effects[position].type == EffectType.STROBE) 1 else 0
    }

    override fun getView(i: Int, view: View?, parent: ViewGroup): View {
        val effect = effects[i]

        var effectView: View
        // Streams are added only when a view is inflated, because a recycled view already feeds
        // them and adding it again would repeat its events.
        if (view == null) {
            effectView = LayoutInflater.from(context).inflate(R.layout.grid_item_effect, parent, false)

            val liveTile = effectView.findViewById<LiveTile>(com.qualeno.app.R.id.liveTile)
            if (effect.type == EffectType.STROBE) {
                motionEvents.add(liveTile.circleButtonAndClear.motionEvents(false))
            } else {
                gridTouches.add(liveTile.circleButtonAndClear.gridItemClicks())
            }
            labelTouches.add(liveTile.labelView.gridItemClicks())
        } else {
            effectView = view
        }
        return bindTile(i, effectView as LiveTile, parent, effect)
    }

    private fun bindTile(i: Int, liveTile: LiveTile, parent: ViewGroup, effect: Effect): View {
        liveTile.setLabelText(parent.resources.getString(effect.labelId))
        val label = liveTile.labelText
        label.textSize = LegacyDashboardSizings.getLabelTextSize(context)
        // Row index tags on label, tile and button let subscribers map a click back to its
        // position, since recycled views move between rows.
        liveTile.labelView.setTag(com.qualeno.app.R.id.tag_row, i)
        liveTile.setTag(com.qualeno.app.R.id.tag_row, i)

        val type = effect.type
        val active = effectsControlScreen.isEffectTypeActive(type)
        val ctb = liveTile.circleButtonAndClear
        if (ctb.tag == null || ctb.tag != i) {
            ctb.setTag(com.qualeno.app.R.id.tag_row, i)
        }
        // Blue when the screen reports this effect type active, gray otherwise.
        ctb.setTileColor(ResourcesCompat.getColor(ctb.context.resources, (if (active) R.color.lifx_blue else R.color.lifx_gray), null))
        ctb.setDrawImageScaling(0.5f)
        ctb.setDrawCircle(true)
        ctb.setCenterImage(effect.iconId)
        ctb.refreshImage()

        return liveTile
    }
}
