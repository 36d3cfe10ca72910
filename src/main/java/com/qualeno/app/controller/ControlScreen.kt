/*
 * Shows the control pages for a light target (a single light, a group or a location) as tabs in a
 * pager, and keeps those tabs, the toolbar and an optional guided walkthrough in step with the
 * target. When the light is bound, onLightBound restores saved colors and works out whether any
 * light is reachable. It then has updateControls build the ordered list of page factories, fills
 * the toolbar, wires its buttons, and watches page changes so the walkthrough can open on page
 * index 1. Light.LightListener callbacks come into onPropertyChanged, which either refreshes the
 * toolbar or passes reachability to setBound; setBound rebuilds the pages only when reachability
 * flips. The walkthrough keeps its step as a counter shared by the next and back click handlers,
 * and closing it stores a preference flag and sends an analytics event. Every Rx subscription is
 * added to disposables.
 */
package com.qualeno.app.controller

import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.TextViewCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.qualeno.app.AnalyticsApplication
import com.qualeno.app.MainActivity
import com.qualeno.app.R
import com.qualeno.app.controller.color.CombinedColorsControlScreenUIFactory
import com.qualeno.app.controller.color.WhiteControlScreenUIFactory
import com.qualeno.app.controller.color.WhiteOnlyControlScreenUIFactory
import com.qualeno.app.controller.effects.EffectsControlScreenUIFactory
import com.qualeno.app.controller.groups.LightsControlScreenUIFactory
import com.qualeno.app.controller.themes.CreateWalkthroughCircleIndicatorView
import com.qualeno.app.controller.themes.ThemesControlScreenUIFactory
import com.qualeno.app.controller.unreachable.UnreachableScreenFactory
import com.qualeno.app.controller.views.NonSlidingViewPager
import com.qualeno.app.controller.views.SlidingTabIconLayout
import com.qualeno.app.controller.views.SquareTextView
import com.qualeno.app.dashboard.item.isReachable2
import com.qualeno.app.daydusk.DayDuskScreenUIFactory
import com.qualeno.app.edit.EditGroupDialog
import com.qualeno.app.edit.EditLightFragment
import com.qualeno.app.edit.RenameLocationDialog
import com.qualeno.app.edit.UnclaimedLightsInGroupDialog
import com.qualeno.app.list.BulbOwnedByAnotherUserDialogFragment
import com.qualeno.app.util.AppPreferences
import com.qualeno.app.util.DisplayUtil
import com.qualeno.app.util.OnServiceBoundListener
import com.qualeno.app.util.PreviousColorManager
import com.qualeno.app.util.sendEvent
import com.qualeno.app.virtual.VirtualBulbService
import com.qualeno.core.Client
import com.qualeno.core.entity.CurrentNetwork
import com.qualeno.core.entity.DeviceCapabilities
import com.qualeno.core.entity.Group
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.Light
import com.qualeno.core.entity.LightEntity
import com.qualeno.core.entity.LightTarget
import com.qualeno.core.entity.Location
import com.qualeno.core.entity.PropertySource
import com.qualeno.core.extensions.captureIn
import com.qualeno.core.model.TileSelectionModel
import com.qualeno.extensions.clicks
import com.qualeno.extensions.isGroupable
import com.qualeno.extensions.isVirtual
import com.qualeno.extensions.navigationClicks
import com.qualeno.extensions.needsFirmwareUpdate
import com.qualeno.extensions.onPageChangeToObservable
import com.qualeno.extensions.requireView
import com.qualeno.lifx.util.GroupUtil

class ControlScreen : AbstractTabFragment(), IControlFragment, OnServiceBoundListener, Light.LightListener {

    /**
     * The page factory that was selected just before the most recent rebuild in updateControls. It
     * is compared by identity against the new factory list so the same tab stays selected, and
     * bindIfReady returns it.
     */
    private var currentPageFactory: ControlPageFactory? = null
    /**
     * The last known answer to "is any light in the target reachable". setBound compares against
     * it so that repeated reachability events with the same value do not rebuild the pager.
     */
    private var reachable = false

    /**
     * Each factory is a single instance for the life of the fragment, so contains and indexOf in
     * updateControls can find the previously selected page inside a freshly built list.
     */
    private val lightsScreenFactory = LightsControlScreenUIFactory()
    private val whiteScreenFactory = WhiteControlScreenUIFactory()
    private val combinedColorsScreenFactory = CombinedColorsControlScreenUIFactory()
    private val themesScreenFactory = ThemesControlScreenUIFactory()
    private val effectsScreenFactory = EffectsControlScreenUIFactory()
    private val unreachableScreenFactory = UnreachableScreenFactory()
    private val dayDuskScreenFactory = DayDuskScreenUIFactory()
    private val whiteOnlyScreenFactory = WhiteOnlyControlScreenUIFactory()

    /**
     * Returns the factory recorded by the last updateControls call. It is null until a pager
     * adapter exists.
     */
    fun bindIfReady(): ControlPageFactory? {
        return currentPageFactory
    }

    /**
     * Acts only on a change. For example, reachable false then value true sets the field and
     * rebuilds the pages through updateControls; a second true does nothing. Nothing is rebuilt
     * while lightTarget is null, but the field still updates.
     */
    private fun setBound(value: Boolean) {
        if (reachable != value) {
            reachable = value
            val lightTarget = lightTarget
            if (lightTarget != null) {
                updateControls(lightTarget, reachable)
            }
        }
    }

    /**
     * Returns the fragment of the page currently shown, when the adapter is a ControlPageAdapter
     * and that page is an AbstractTabFragment; in every other case it returns null.
     */
    override fun unbind(): AbstractTabFragment? {
        val nonSlidingViewPager = requireView().findViewById<NonSlidingViewPager>(R.id.pager)
        val pagerAdapter = nonSlidingViewPager.adapter
        return if (pagerAdapter is ControlPageAdapter) {
            pagerAdapter.getItem(nonSlidingViewPager.currentItem) as? AbstractTabFragment
        } else null
    }

    /**
     * Selects the first page whose factory has the given tab; if no factory matches, nothing
     * happens. When integer is given, it is forwarded to the newly shown page's fragment through
     * onPageChanged once the page has been selected.
     */
    override fun switchTabs(tab: ControlTab, integer: Int?) {
        val pager = requireView().findViewById<NonSlidingViewPager>(R.id.pager)
        val pagerAdapter = pager.adapter
        val adapter = pagerAdapter as ControlPageAdapter
        val pageChangeListener = object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // By this point the pager has moved, so unbind() returns the fragment of the target
            // page. The listener is added only when integer is non-null, so the !! holds here.
            override fun onPageSelected(value: Int) {
                val unbind = unbind()
                unbind?.onPageChanged(integer!!)
                // Removing itself makes the listener one-shot, so later page changes do not resend
                // the value.
                pager.removeOnPageChangeListener(this)
            }

            override fun onPageScrollStateChanged(value: Int) {}
        }
        val factoryToSwitch = adapter.page_factories.firstOrNull { it.tab == tab }
        if (factoryToSwitch != null) {
            val index = adapter.page_factories.indexOf(factoryToSwitch)
            // The listener is added only when the index differs from the current item. If the
            // requested tab is already showing, integer is not forwarded.
            if (integer != null && index != pager.currentItem) {
                pager.addOnPageChangeListener(pageChangeListener)
            }
            pager.setCurrentItem(index, true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The options menu is used only on phones.
        setHasOptionsMenu(!DisplayUtil.isTablet(context))

        // Inflate the layout for this fragment
        return inflater.inflate(com.qualeno.lifx.R.layout.fragment_experimental_controller_tabs, null)
    }

    /**
     * Order matters here: the tab strip is configured before updateControls, which later attaches
     * it to the pager. The toolbar is filled before its click handlers are bound.
     */
    override fun onLightBound() {
        if (!DisplayUtil.isTablet(context)) {
            (activity as AppCompatActivity).supportActionBar?.hide()
        }

        if (context != null) {
            // Colors restored here are saved again in onLightUnbound.
            PreviousColorManager.loadColors(requireContext())
        }

        val lightTarget = lightTarget
        if (lightTarget != null) {
            val slidingTabsLayout = requireView().findViewById<SlidingTabIconLayout>(R.id.sliding_tabs)
            slidingTabsLayout.setTabResources(com.qualeno.lifx.R.layout.tab_layout, R.id.tab_text)
            slidingTabsLayout.setDistributeEvenly(true)

            // The first value is assigned directly, not through setBound, so the first
            // updateControls always runs whatever the field held before.
            reachable = lightTarget.lights.any { light -> light.reachability.isReachable }
            updateControls(lightTarget, reachable)
            updateToolbar(lightTarget)
            setupToolbarActions(lightTarget)
        }

        val nonSlidingViewPager = requireView().findViewById<NonSlidingViewPager>(R.id.pager)
        // Each time the page changes to index 1 on a multizone target, the walkthrough opens,
        // until it has been closed once and the preference is set. Index 1 depends on the factory
        // list. Without the lights tab, a color target gives [combinedColors, themes, ...], so
        // index 1 is themes. With the lights tab it is combinedColors.
        nonSlidingViewPager.onPageChangeToObservable()
                .subscribe {
                    val pager =  requireView().findViewById<NonSlidingViewPager>(R.id.pager)
                    if (pager.currentItem == 1) {
                        if (this@ControlScreen.lightTarget != null){
                            if (isMultiZone() && !AppPreferences.isCreateWalkthroughDisplay(context)) {
                                initWalkthrough()
                            }
                        }
                    }
                }.captureIn(disposables)
    }

    /**
     * Shows the overlay, binds its buttons, applies text sizing, then shows step 0. Step 0 matches
     * the counter's start value in bindWalkthroughButtons.
     */
    private fun initWalkthrough() {
        updateWalkthroughVisibility()
        bindWalkthroughButtons()
        applyWalkthroughTextStyles()
        applyWalkthroughStep(0)
    }

    /**
     * Runs only below API 26 (O) and uses TextViewCompat to turn on uniform auto-sizing. The
     * description text size is read from a dimen resource with references resolved. Both buttons
     * auto-size between 6 dp and 16 dp, converted to pixels, in 2-pixel steps; unit 0 is
     * TypedValue.COMPLEX_UNIT_PX.
     */
    private fun applyWalkthroughTextStyles() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(requireView().findViewById<TextView>(R.id.header_text), TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)
            TextViewCompat.setAutoSizeTextTypeWithDefaults(requireView().findViewById<TextView>(R.id.description_text), TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)
            TextViewCompat.setAutoSizeTextTypeWithDefaults(requireView().findViewById<TextView>(R.id.create_walkthrough_next_btn), TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)
            TextViewCompat.setAutoSizeTextTypeWithDefaults(requireView().findViewById<TextView>(R.id.create_walkthrough_back_btn), TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)

            val outValue = TypedValue()
            context?.resources?.getValue(com.qualeno.lifx.R.dimen.create_walkthrough_description_text, outValue, true)
            val descriptionTextView = requireView().findViewById<TextView>(R.id.description_text)
            descriptionTextView.setTextSize(outValue.float)

            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(requireView().findViewById<TextView>(R.id.create_walkthrough_next_btn), DisplayUtil.dpToPx(6), DisplayUtil.dpToPx(16), 2, 0)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(requireView().findViewById<TextView>(R.id.create_walkthrough_back_btn), DisplayUtil.dpToPx(6), DisplayUtil.dpToPx(16), 2, 0)
        }
    }

    private fun bindWalkthroughButtons() {
        // The next and back handlers share this counter. It starts at 0 to match the WELCOME step.
        // For example, tapping next twice gives 2, which is the third enum constant. The cancel
        // handler passes the counter on, so analytics records the step the user reached.
        var currentIndex = 0
        val createWalkthroughNextBtn = requireView().findViewById<TextView>(R.id.create_walkthrough_next_btn)
        // Each button is looked up with a null check, so a layout without one of these views skips
        // that binding.
        if (createWalkthroughNextBtn != null) {
            createWalkthroughNextBtn
                    .clicks()
                    .subscribe {
                        currentIndex += 1
                        applyWalkthroughStep(currentIndex)
                        applyWalkthroughTextStyles()
                    }.captureIn(disposables)
        }

        val createWalkthroughBackBtn = requireView().findViewById<TextView>(R.id.create_walkthrough_back_btn)
        if (createWalkthroughBackBtn != null) {
            createWalkthroughBackBtn
                    .clicks()
                    .subscribe {
                        currentIndex -= 1
                        applyWalkthroughStep(currentIndex)
                        applyWalkthroughTextStyles()
                    }.captureIn(disposables)
        }

        val closeWalkthroughButton = requireView().findViewById<ImageView>(R.id.create_walkthrough_cancel_btn)
        if (closeWalkthroughButton != null) {
            closeWalkthroughButton
                    .clicks()
                    .subscribe {
                        updateWalkthroughVisibility(true, currentIndex)
                    }.captureIn(disposables)
        }
    }

    /**
     * With the defaults it shows the overlay; with hide true it closes it. In both cases the back
     * button and circle indicators are hidden, and applyWalkthroughStep shows them again from
     * SCREEN1 on. The closing record is written only when hide is true.
     */
    private fun updateWalkthroughVisibility(hide: Boolean = false, index: Int = 0) {
        this.animateWalkthrough(hide)
        requireView().findViewById<View>(R.id.create_walkthrough)?.visibility = if (hide) View.GONE else View.VISIBLE
        requireView().findViewById<View>(R.id.create_walkthrough)?.isClickable = !hide
        requireView().findViewById<TextView>(R.id.create_walkthrough_next_btn)?.visibility = if (hide) View.GONE else View.VISIBLE
        requireView().findViewById<ImageView>(R.id.create_walkthrough_cancel_btn)?.visibility = if (hide) View.GONE else View.VISIBLE
        requireView().findViewById<TextView>(R.id.create_walkthrough_back_btn)?.visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.circle_indicators)?.visibility = View.GONE

        this.recordWalkthroughClosed(hide, index)
    }

    private fun animateWalkthrough(hide: Boolean) {
        // Offsets are in pixels. Showing slides the overlay from 600 up to -5 on phones or -15 on
        // tablets over 200 ms. Hiding swaps the from and to values, so the overlay slides back
        // down to 600.
        var animationToYValue = if (DisplayUtil.isTablet(context)) -15f else -5f
        var animationFromYValue = 600f
        var animationDuration = 200

        if (hide) {
            val shownYValue = animationToYValue
            animationToYValue = animationFromYValue
            animationFromYValue = shownYValue
        }

        val translateAnimation = TranslateAnimation(0f, 0f, animationFromYValue, animationToYValue)
        translateAnimation.duration = animationDuration.toLong()
        requireView().findViewById<View>(R.id.create_walkthrough)?.startAnimation(translateAnimation)
    }

    /**
     * Setting the preference stops the page-change subscription in onLightBound from opening the
     * walkthrough again. The step index is sent as the event value.
     */
    private fun recordWalkthroughClosed(hide: Boolean, index: Int) {
        if (hide) {
            context?.let {
                AppPreferences.setCreateWalkthroughDisplay(it, true)
                activity?.let { fragmentActivity ->
                    val analytics = (fragmentActivity.application as AnalyticsApplication).analytics
                    analytics.sendEvent(
                            "Create Screen",
                            "Create",
                            "Create Walkthrough Closed",
                            value = index
                    )
                }
            }
        }
    }

    private fun applyWalkthroughStep(index: Int) {
        // The index is used as an ordinal into CreateWalkthroughScreenType.values(), so the order
        // of the enum constants sets the step order. An index outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        val screenType = CreateWalkthroughScreenType.values()[index]
        when (screenType) {

            // This step resets the next button's icon and label and hides back and the indicators,
            // because the back button can return here from later steps.
            CreateWalkthroughScreenType.WELCOME -> {
                requireView().findViewById<TextView>(R.id.create_walkthrough_back_btn)?.visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.circle_indicators)?.visibility = View.GONE
                requireView().findViewById<TextView>(R.id.create_walkthrough_next_btn)?.setCompoundDrawablesWithIntrinsicBounds(0,0,com.qualeno.lifx.R.drawable.create_walkthrough_next,0)
                requireView().findViewById<TextView>(R.id.create_walkthrough_next_btn)?.text = resources.getString(com.qualeno.lifx.R.string.label_next)

                val walkthroughView = requireView().findViewById<View>(R.id.create_walkthrough)
                walkthroughView.findViewById<TextView>(R.id.header_text)?.text = resources.getString(com.qualeno.lifx.R.string.create_walkthrough_welcome_title)
                walkthroughView.findViewById<TextView>(R.id.description_text)?.text = resources.getString(com.qualeno.lifx.R.string.create_walkthrough_welcome_description)
            }

            CreateWalkthroughScreenType.SCREEN1 -> {
                // Clicking the solid button puts the page under the overlay into the mode that
                // this step describes.
                this.requireView().findViewById<Button>(R.id.solid_button)?.performClick()
                requireView().findViewById<TextView>(R.id.create_walkthrough_back_btn)?.visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.circle_indicators)?.visibility = View.VISIBLE
                setCircleIndicator(CreateWalkthroughScreenType.SCREEN1.ordinal)

                requireView().findViewById<TextView>(R.id.header_text)?.text = resources.getString(com.qualeno.lifx.R.string.walkthrough_create_1_title)
                requireView().findViewById<TextView>(R.id.description_text)?.text = resources.getString(com.qualeno.lifx.R.string.walkthrough_create_1_description)
            }

            CreateWalkthroughScreenType.SCREEN2 -> {
                setCircleIndicator(CreateWalkthroughScreenType.SCREEN2.ordinal)

                requireView().findViewById<TextView>(R.id.header_text)?.text = resources.getString(com.qualeno.lifx.R.string.walkthrough_create_2_title)
                requireView().findViewById<TextView>(R.id.description_text)?.text = resources.getString(com.qualeno.lifx.R.string.walkthrough_create_2_description)
            }

            CreateWalkthroughScreenType.SCREEN3 -> {
                // The themes pager is moved to its first item; SCREEN4 moves it to the second, so
                // stepping back and forth keeps the page and the text matched.
                requireView().findViewById<ViewPager>(R.id.themesViewPager)?.setCurrentItem(0)
                setCircleIndicator(CreateWalkthroughScreenType.SCREEN3.ordinal)

                requireView().findViewById<TextView>(R.id.header_text)?.text = resources.getString(com.qualeno.lifx.R.string.walkthrough_create_3_title)
                requireView().findViewById<TextView>(R.id.description_text)?.text = resources.getString(com.qualeno.lifx.R.string.walkthrough_create_3_description)
            }

            CreateWalkthroughScreenType.SCREEN4 -> {
                requireView().findViewById<ViewPager>(R.id.themesViewPager)?.setCurrentItem(1)
                this.requireView().findViewById<Button>(R.id.fill_button)?.performClick()
                setCircleIndicator(CreateWalkthroughScreenType.SCREEN4.ordinal)

                requireView().findViewById<TextView>(R.id.header_text)?.text = resources.getString(com.qualeno.lifx.R.string.walkthrough_create_4_title)
                requireView().findViewById<TextView>(R.id.description_text)?.text = resources.getString(com.qualeno.lifx.R.string.walkthrough_create_4_description)
            }

            CreateWalkthroughScreenType.SCREEN5 -> {
                // The next label and icon are set again here because SCREEN6 replaces them with
                // Done. Pressing back from SCREEN6 needs them restored.
                this.requireView().findViewById<Button>(R.id.paint_button)?.performClick()
                setCircleIndicator(CreateWalkthroughScreenType.SCREEN5.ordinal)

                requireView().findViewById<TextView>(R.id.create_walkthrough_next_btn)?.setCompoundDrawablesWithIntrinsicBounds(0,0,com.qualeno.lifx.R.drawable.create_walkthrough_next,0)
                requireView().findViewById<TextView>(R.id.create_walkthrough_next_btn)?.text = resources.getString(com.qualeno.lifx.R.string.label_next)

                requireView().findViewById<TextView>(R.id.header_text)?.text = resources.getString(com.qualeno.lifx.R.string.walkthrough_create_5_title)
                requireView().findViewById<TextView>(R.id.description_text)?.text = resources.getString(com.qualeno.lifx.R.string.walkthrough_create_5_description)
            }

            CreateWalkthroughScreenType.SCREEN6 -> {
                setCircleIndicator(CreateWalkthroughScreenType.SCREEN6.ordinal)

                // On the last step, next becomes a Done button with no icon. Pressing it raises
                // the index to DONE, which closes the overlay.
                requireView().findViewById<TextView>(R.id.create_walkthrough_next_btn).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                requireView().findViewById<TextView>(R.id.create_walkthrough_next_btn).text = resources.getString(com.qualeno.lifx.R.string.action_done)
                requireView().findViewById<TextView>(R.id.header_text).text = resources.getString(com.qualeno.lifx.R.string.walkthrough_create_6_title)
                requireView().findViewById<TextView>(R.id.description_text)?.text = resources.getString(com.qualeno.lifx.R.string.walkthrough_create_6_description)
            }

            CreateWalkthroughScreenType.DONE -> {
                // Closing here also records the final index as the analytics value.
                updateWalkthroughVisibility(true, index)
            }
        }
    }

    /**
     * The filled circle matches the step's enum ordinal; for example, SCREEN1.ordinal fills that
     * circle.
     */
    private fun setCircleIndicator(index: Int) {
        val indicatorView = requireView().findViewById<CreateWalkthroughCircleIndicatorView>(R.id.create_walkthrough_circle_indicators)
        indicatorView.postInvalidate()
        indicatorView.setFilledCircle(index)
    }

    private fun setupToolbarActions(target: LightTarget) {
        // The back icon is set only on phones. The navigation click handler below is bound on
        // every device.
        if (!DisplayUtil.isTablet(context)) {
            val toolbar = requireView().findViewById<View>(R.id.toolbar) as Toolbar
            toolbar.setNavigationIcon(com.qualeno.lifx.R.drawable.ic_menu_back)
        }

        requireView().findViewById<View>(R.id.toolbar)
                .findViewById<RelativeLayout>(R.id.settings_button)
                .findViewById<ImageButton>(R.id.dialog_action_settings)
                .clicks()
                .subscribe {
                    // Each tap on settings sends one analytics event and then opens the editor
                    // chosen by editEntity.
                    val analytics = ((activity?.application as AnalyticsApplication).analytics)
                    analytics.sendEvent("Light Control Screen", "Light Control", "Opened Edit")
                    editEntity()
                }.captureIn(disposables)
        // Bind toolbar back button
        requireView().findViewById<Toolbar>(R.id.toolbar)
                .navigationClicks()
                .subscribe {
                    // Virtual targets leave through the activity's back handling instead of the
                    // fragment back stacks.
                    if (target.isVirtual) {
                        activity?.onBackPressed()
                        return@subscribe
                    } else {
                        // Fragments pushed inside this screen are closed first. The screen itself
                        // is popped from the activity's stack only when the child stack is empty.
                        if (childFragmentManager.backStackEntryCount > 0) {
                            childFragmentManager.popBackStack()
                        } else {
                            activity?.supportFragmentManager?.popBackStack()
                        }
                    }
                }.captureIn(disposables)
        requireView().findViewById<View>(R.id.toolbar)
                .findViewById<ImageButton>(R.id.dialog_action_favourite)
                .clicks()
                .subscribe { v ->
                    context?.let {
                        // Toggles the favourite state of entityId and updates the button, then has
                        // MainActivity refresh its favourites.
                        FavouriteManager.toggleButtonFavourite(it, v as ImageButton, entityId)
                        (activity as MainActivity).refreshFavourites()
                    }
                }.captureIn(disposables)
    }

    private fun updateControls(target: LightTarget, hasReachableLights: Boolean) {
        // With no reachable light, the result is just the unreachable page. Otherwise the order
        // is: an optional lights tab (set by argument), then one color page (colors, else tunable
        // whites, else white-only), themes only for color, effects always, and day/dusk for
        // non-Light targets or Lights owned by the user. For example, an owned color bulb with no
        // lights tab gives [combinedColors, themes, effects, dayDusk].
        val buildFactories = l@{ light: LightTarget ->
            if (!light.lights.any { it.reachability.isReachable }) {
                return@l listOf(unreachableScreenFactory)
            }

            val factories = mutableListOf<ControlPageFactory>()

            if (arguments?.getBoolean(ControlScreenFactory.includeLightsTabKey) == true) {
                factories.add(lightsScreenFactory)
            }
            when {
                light.hasSupport(DeviceCapabilities.FEATURE_LIGHT_COLORS) -> factories.add(combinedColorsScreenFactory)
                light.hasSupport(DeviceCapabilities.FEATURE_LIGHT_TUNABLE_WHITES) -> factories.add(whiteScreenFactory)
                else -> factories.add(whiteOnlyScreenFactory)
            }
            if (light.hasSupport(DeviceCapabilities.FEATURE_LIGHT_COLORS)) {
                factories.add(themesScreenFactory)
            }
            factories.add(effectsScreenFactory)
            if (light is Light) {
                if (light.isOwnedByUser()) {
                    factories.add(dayDuskScreenFactory)
                }
            } else {
                factories.add(dayDuskScreenFactory)
            }
            factories
        }

        val factories = buildFactories(target)

        val pager = requireView().findViewById<NonSlidingViewPager>(R.id.pager)

        // The current page is recorded before the factory list is replaced, so the selection logic
        // below can select the same page again.
        currentPageFactory = pager.adapter?.let {
            (it as ControlPageAdapter).getPageFactory(pager.currentItem)
        }

        // The first call creates the adapter. If the fragment has no context yet, no adapter is
        // created, and the selection step below still runs against the empty pager.
        if (pager.adapter == null) {
            context?.let {
                pager.adapter = ControlPageAdapter(
                        childFragmentManager,
                        arguments ?: Bundle(),
                        it,
                        factories
                )
            }
        } else {
            val pagerAdapter = pager.adapter
            if (pagerAdapter != null && pagerAdapter is ControlPageAdapter) {
                // If the adapter is in the middle of an update, the new list and the page
                // selection are deferred to its finish callback. The early return keeps the
                // selection below from being applied to the list that is still being replaced.
                if (pagerAdapter.updating) {
                    pagerAdapter.setFinishCallback { adapter ->
                        adapter.page_factories = factories
                        adapter.notifyDataSetChanged()

                        if (isBound()) {
                            val pager2 = requireView().findViewById<NonSlidingViewPager>(R.id.pager)
                            // A reachable target keeps its previous page when that page is still
                            // in the list. Otherwise it falls back to the color page for targets
                            // that support colors, else whiteScreenFactory. For example, going
                            // from unreachable to reachable leaves the unreachable factory
                            // recorded, which is not in the new list, so the color page is
                            // selected.
                            pager2.currentItem = if (hasReachableLights) {
                                if (factories.contains(currentPageFactory))
                                    factories.indexOf(currentPageFactory)
                                else
                                    if (target.hasSupport(DeviceCapabilities.FEATURE_LIGHT_COLORS)) factories.indexOf(combinedColorsScreenFactory) else factories.indexOf(whiteScreenFactory)
                            } else {
                                factories.indexOf(unreachableScreenFactory)
                            }

                            val slidingTabIconLayout2 = requireView().findViewById<SlidingTabIconLayout>(R.id.sliding_tabs)
                            slidingTabIconLayout2.setViewPager(requireView().findViewById<NonSlidingViewPager>(R.id.pager))
                            // With no reachable lights only one page exists, so the tab strip is
                            // hidden.
                            slidingTabIconLayout2.visibility = if (hasReachableLights) View.VISIBLE else View.GONE
                        }
                    }
                    return
                } else {
                    pagerAdapter.page_factories = factories
                    pagerAdapter.notifyDataSetChanged()
                }
            }
        }
        // This is the same selection logic as in the deferred callback, applied straight away when
        // the adapter was not busy.
        if (isBound()) {
            val pager2 = requireView().findViewById<NonSlidingViewPager>(R.id.pager)
            pager2.currentItem = if (hasReachableLights) {
                if (factories.contains(currentPageFactory))
                    factories.indexOf(currentPageFactory)
                else
                    if (target.hasSupport(DeviceCapabilities.FEATURE_LIGHT_COLORS)) factories.indexOf(combinedColorsScreenFactory) else factories.indexOf(whiteScreenFactory)
            } else {
                factories.indexOf(unreachableScreenFactory)
            }

            val slidingTabIconLayout2 = requireView().findViewById<SlidingTabIconLayout>(R.id.sliding_tabs)
            slidingTabIconLayout2.setViewPager(requireView().findViewById<NonSlidingViewPager>(R.id.pager))
            val slidingTabIconLayout = requireView().findViewById<SlidingTabIconLayout>(R.id.sliding_tabs)
            slidingTabIconLayout.visibility = if (hasReachableLights) View.VISIBLE else View.GONE
        }
    }

    /**
     * Reverses onLightBound: shows the action bar again on phones, saves the colors, and clears
     * the shared tile selection.
     */
    override fun onLightUnbound() {
        if (!DisplayUtil.isTablet(context)) {
            (activity as AppCompatActivity).supportActionBar?.show()
        }
        if (context != null) {
            PreviousColorManager.saveColors(requireContext())
        }
        TileSelectionModel.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Does nothing unless client, entity and target are all present. A Light target opens the
     * light editor. Otherwise the entity's type chooses between renaming a location and editing a
     * group, and any other type does nothing.
     */
    override fun editEntity() {
        if (client == null) return
        val entity = lightEntity ?: return
        val target = lightTarget ?: return


        if (target is Light) {
            showLightEditor(target)
        } else if (entity is Location) {
            showRenameLocationDialog(entity)
        } else if (entity is Group) {
            showGroupEditDialog(entity)
        }
    }

    /**
     * Changes to name, firmware, location, group or account keys only refresh the toolbar, which
     * covers the title, the badge count and the buttons. A reachability change recomputes "any
     * light reachable" across the target and passes it to setBound. Every other key is ignored.
     */
    override fun onPropertyChanged(target: Light, key: String, previous: Any?, current: Any?, source: PropertySource) {
        when (key) {
            "location_name", "wifi_fw_version", "host_fw_version", "name", "location_id", "group_id", "account_id", "group_name" -> {
                val currentTarget = lightTarget
                if (currentTarget != null) {
                    updateToolbar(currentTarget)
                }
            }
            "reachability" -> {
                val currentTarget = lightTarget
                if (currentTarget != null)
                    setBound(currentTarget.lights.any { it.reachability.isReachable })
            }
        }
    }

    private fun showGroupEditDialog(group: Group) {
        // Checks run in order: the legacy combined id gets the unclaimed dialog, a group not owned
        // by the user gets the owned dialog, a reachable group gets the editor, and an unreachable
        // one gets a toast.
        if (group.id == CurrentNetwork.LEGACY_UNCONFIG_COMBINED_ID) {
            UnclaimedLightsInGroupDialog.show(activity)
        } else if (!GroupUtil.isOwnedByUser(group)) {
            BulbOwnedByAnotherUserDialogFragment.showOwnedDialog(activity)
        } else if (DisplayUtil.isEntityReachable(group)) {
            EditGroupDialog.newInstance(group, true).show(childFragmentManager, "edit group")
        } else {
            Toast.makeText(activity, com.qualeno.lifx.R.string.edit_error_unreachable_group, Toast.LENGTH_SHORT).show()
        }
    }

    private fun showRenameLocationDialog(location: Location) {
        // ORs ownership across all lights, so one owned light is enough to rename. A location with
        // no lights stays false and shows the owned dialog.
        var anyLightOwnedByUser = false
        for (light in location.lights) {
            anyLightOwnedByUser = anyLightOwnedByUser or light.isOwnedByUser()
        }
        if (!anyLightOwnedByUser) {
            BulbOwnedByAnotherUserDialogFragment.showOwnedDialog(activity)
        } else {
            RenameLocationDialog.newInstance(location).show(childFragmentManager, "rename location")
        }
    }

    private fun showLightEditor(light: Light) {

        // no editing "gen 2" lights for 3rd parties
        if (light.supportsVersion2Grouping && light.hasAnOwner && !light.isOwnedByUser()) {
            BulbOwnedByAnotherUserDialogFragment.showOwnedDialog(activity)
            return
        }

        val activity = activity
        if (activity != null) {
            val fragment = EditLightFragment.newInstance(light, true)
            if (DisplayUtil.isTablet(context)) {
                (activity as MainActivity).replaceFragment(fragment as Fragment, "EditLight")
            } else {
                // On phones the editor replaces the main content and is added to the back stack
                // under "EditLight", so pressing back returns to this screen.
                activity.supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.content_frame, fragment)
                        .addToBackStack("EditLight")
                        .commit()
            }
        }
    }

    private fun updateToolbar(target: LightTarget) {
        // Calculate menu options available + extract a nice name
        val displayName = DisplayUtil.getEntityDisplayName(activity, lightEntity);
        requireView().findViewById<Toolbar>(R.id.toolbar).title = displayName
        // The badge counts up to three conditions: the target can be grouped, it needs a firmware
        // update, and its name contains a fixed substring. For example, a groupable target that
        // needs an update shows "2". The badge appears only when the count is above zero and the
        // target is reachable.
        var itemCount = 0
        itemCount += if (target.isGroupable) 1 else 0
        itemCount += if (target.needsFirmwareUpdate) 1 else 0
        itemCount += if (displayName.contains("LIFX")) 1 else 0

        if (itemCount > 0 && target.isReachable2()) {
            requireView().findViewById<View>(R.id.toolbar)
                    .findViewById<RelativeLayout>(R.id.settings_button)
                    .findViewById<SquareTextView>(R.id.notificationCount).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.toolbar)
                    .findViewById<RelativeLayout>(R.id.settings_button)
                    .findViewById<SquareTextView>(R.id.notificationCount).text = itemCount.toString()
        } else {
            requireView().findViewById<View>(R.id.toolbar)
                    .findViewById<RelativeLayout>(R.id.settings_button)
                    .findViewById<SquareTextView>(R.id.notificationCount)
                    .visibility = View.GONE
        }

        // Virtual bulbs get no settings button, so editEntity cannot be reached from the toolbar
        // for them.
        if (target is Light && VirtualBulbService.isVirtualBulb(target)) {
            requireView().findViewById<View>(R.id.toolbar)
                    .findViewById<ImageButton>(R.id.dialog_action_settings)
                    .visibility = View.GONE
        } else {
            requireView().findViewById<View>(R.id.toolbar)
                    .findViewById<ImageButton>(R.id.dialog_action_settings)
                    .visibility = View.VISIBLE
        }

        // If the fragment has no context, the background and the favourite button are left
        // unchanged.
        context?.let {
            requireView().findViewById<View>(R.id.toolbar).setBackgroundColor(ContextCompat.getColor(it, com.qualeno.lifx.R.color.black))

            // The favourite button is bound to entityId and shown only for non-virtual targets.
            if (!target.isVirtual) {
                FavouriteManager.bindButtonIcon(it, requireView().findViewById<View>(R.id.toolbar).findViewById<ImageButton>(R.id.dialog_action_favourite), entityId)
                requireView().findViewById<ImageButton>(R.id.dialog_action_favourite).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ImageButton>(R.id.dialog_action_favourite).visibility = View.GONE
            }
        }
    }

    /**
     * With no ownerId, the entity is looked up by its id alone. Otherwise it is looked up under
     * the owner, and if that finds nothing and the owner is not the default location, the lookup
     * is retried under DEFAULT_LOCATION_ID. The result is null when every lookup finds nothing.
     */
    companion object {
        @JvmStatic
        fun findLightEntity(client: Client, ownerId: LUID?, entityId: LUID): LightEntity? {
            var entity: LightEntity?
            if (ownerId == null) {
                entity = client.getLightEntity(entityId)
            } else {
                entity = client.getLightEntity(ownerId, entityId)
                if (entity == null && LUID.DEFAULT_LOCATION_ID != ownerId) {
                    entity = client.getLightEntity(LUID.DEFAULT_LOCATION_ID, entityId)
                }
            }
            return entity
        }
    }

}
