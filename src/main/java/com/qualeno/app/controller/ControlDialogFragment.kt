/*
 * Hosts a control screen inside a dialog. newInstance packs the entity, optional location, title,
 * tab flags and optional top offset into arguments. onCreateView makes an empty frame with a
 * generated id, and onViewCreated puts the screen from ControlScreenFactory into it under the
 * "control" tag, on first creation only. The frame id survives recreation through saved state, so
 * child fragments restored by the fragment manager find their container again. replaceFragment
 * pushes other content onto the child back stack, popFragment returns, and onStart sizes the
 * window and publishes its width in sharedDialogWidth.
 */
package com.qualeno.app.controller

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.qualeno.app.MainActivity
import com.qualeno.core.entity.LUID

/**
 * The control screen of a light, group or location in a dialog, as tablets show it. Other
 * fragments (the light editor) can be shown in its place and popped again.
 */
class ControlDialogFragment : DialogFragment() {

    private var contentId = View.generateViewId()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The id must be restored here in onCreate, before onCreateView builds the frame with it.
        savedInstanceState?.let { contentId = it.getInt(contentIdKey, contentId) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(contentIdKey, contentId)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.setTitle(arguments?.getString(titleKey))
        return FrameLayout(inflater.context).apply { id = contentId }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = arguments ?: return
        // After recreation the child manager has already restored its content, so replacing it
        // again would throw away the restored screen and its state.
        if (savedInstanceState != null) return
        // A missing location argument becomes a null LUID. The entity argument is always present
        // when the fragment is built through newInstance.
        val screen = ControlScreenFactory.createControlScreen(args.getString(locationKey)?.let { LUID(it) },
                LUID(args.getString(entityKey)), false, args.getBoolean(lightsTabKey), args.getBoolean(colorsTabKey), true)
        childFragmentManager.beginTransaction().replace(contentId, screen, controlTag).commit()
    }

    override fun onStart() {
        super.onStart()
        val metrics = resources.displayMetrics
        // For example, a 1600-pixel-wide screen gives 960 here, and the height becomes 80% of the
        // screen height. Both are recomputed on every start, so rotation changes them.
        sharedDialogWidth = (metrics.widthPixels * 0.6f).toInt()
        dialog?.window?.apply {
            setLayout(sharedDialogWidth, (metrics.heightPixels * 0.8f).toInt())
            val args = arguments
            // With a top offset, the window is pinned to the top edge and moved down by that many
            // pixels. Without one, it keeps its default placement.
            if (args != null && args.containsKey(topKey)) {
                attributes = attributes.apply { gravity = Gravity.TOP; y = args.getInt(topKey) }
            }
        }
    }

    fun replaceFragment(fragment: Fragment, tag: String?) {
        // addToBackStack lets back or popFragment bring the previous content back. The control
        // screen itself is never on the back stack, since onViewCreated commits it without adding.
        childFragmentManager.beginTransaction().replace(contentId, fragment, tag).addToBackStack(tag).commit()
    }

    fun popFragment() {
        childFragmentManager.popBackStack()
    }

    fun selectTab(tab: ControlTab, integer: Int?) {
        (childFragmentManager.findFragmentByTag(controlTag) as? ControlScreen)?.switchTabs(tab, integer)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (activity as? MainActivity)?.onControlDialogDismissed(this)
    }

    companion object {
        private const val controlTag = "control"
        private const val locationKey = "location"
        private const val entityKey = "entity"
        private const val titleKey = "title"
        private const val lightsTabKey = "lights_tab"
        private const val colorsTabKey = "colors_tab"
        private const val topKey = "top"
        private const val contentIdKey = "content_id"

        /** Width of the open dialog, to which the tabs lay out their grids on tablets. */
        @JvmStatic
        var sharedDialogWidth = 0

        /**
         * needsUpdate, isGroupable and hasMultizone are worked out again by the control screen
         * inside; animIn and animOut are not used.
         */
        @JvmStatic
        fun newInstance(locationId: LUID?, entityId: LUID, title: String?, includeLightsTab: Boolean, includeColorsTab: Boolean,
                        animIn: Int?, animOut: Int?, top: Int?, needsUpdate: Boolean, isGroupable: Boolean, hasMultizone: Boolean): ControlDialogFragment {
            // Optional values are left out rather than stored as null, so containsKey(topKey) in
            // onStart can tell whether a top was given.
            val args = Bundle()
            locationId?.let { args.putString(locationKey, it.toString()) }
            args.putString(entityKey, entityId.toString())
            args.putString(titleKey, title)
            args.putBoolean(lightsTabKey, includeLightsTab)
            args.putBoolean(colorsTabKey, includeColorsTab)
            top?.let { args.putInt(topKey, it) }
            return ControlDialogFragment().apply { arguments = args }
        }
    }
}
