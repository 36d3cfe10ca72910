/*
 * Shows a single-choice dialog for picking a schedule's infrared level and reports the result to
 * the hosting activity if it implements OnInfaredChangeListener. newInstance stores the starting
 * value and its row index in the arguments, and onCreateDialog reads them to preselect a row.
 * onClick records row taps and resolves the value on OK. Rows come from createOptions, whose key
 * order defines every index used here, with index 0 as the unmodified choice.
 */
package com.qualeno.app.schedules

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import com.qualeno.lifx.R
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.LinkedList

class ScheduleInfraredPickerFragment : DialogFragment(), DialogInterface.OnClickListener {

    private var viewCache: HashMap<*, *>? = null

    /**
     * Checked row; stays 0, the unmodified option, until a row is tapped or a non-negative saved
     * index is read.
     */
    private var selectedIndex = 0

    private var sceneSelected = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        var index = 0
        var title: String? = null

        val arguments = arguments
        if (arguments != null) {
            sceneSelected = arguments.getBoolean(SCENE_SELECTED)

            val hasColor = arguments.containsKey(COLOR)
            if (hasColor) {
                // An index of -1 from indexOfBrightness reaches setSingleChoiceItems as no checked
                // row, while selectedIndex stays 0.
                index = arguments.getInt(INDEX)
                if (index >= 0) selectedIndex = index
                title = arguments.getString(TITLE)
            }
        }

        val map = createOptions(context, sceneSelected)

        val builder = AlertDialog.Builder(activity)
                .setTitle(title)
                .setSingleChoiceItems(map.values.toTypedArray(), index, this)
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.cancel, this)
        return builder.create()
    }

    /**
     * The listener for when the infrared value is changed
     */
    interface OnInfaredChangeListener {

        /**
         * Respond to when an infrared is changed
         *
         * @param infraredValue the infrared value
         */
        fun onInfraredChanged(infraredValue: Float?)
    }

    /**
     * Rows report their non-negative position in which, while buttons use negative constants. The
     * negative button matches neither branch and reports nothing.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            val activity = activity
            if (activity is OnInfaredChangeListener) {

                // the "unmodified" option is reported as null
                if (selectedIndex == 0) {
                    activity.onInfraredChanged(null)
                    return
                }

                // the keys are setup such that they are just the values, so we can parse the float
                // to be passed to this interface
                val strings = LinkedList(createOptions(context, sceneSelected).keys)
                try {
                    val brightness = strings[selectedIndex].toFloat()
                    activity.onInfraredChanged(brightness)
                } catch (nfe: NumberFormatException) {
                    activity.onInfraredChanged(null)
                }
            }
        } else if (which >= 0) {
            selectedIndex = which
            val arguments = arguments
            // Saving the index in the arguments lets a recreated dialog, when a color was
            // supplied, preselect the same row.
            arguments?.putInt(INDEX, which)
        }
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object {
        private const val COLOR = "ScheduleInfraredPickerFragment.color"
        private const val TITLE = "ScheduleInfraredPickerFragment.title"
        private const val INDEX = "ScheduleInfraredPickerFragmentbrightness_index"
        private const val SCENE_SELECTED = "ScheduleInfraredPickerFragmentscene_selected"

        /**
         * SCENE_SELECTED and INDEX are stored only for a non-null color. Without one, the dialog
         * reads sceneSelected as false and starts with no row checked.
         */
        fun newInstance(sceneSelected: Boolean, color: Float?): ScheduleInfraredPickerFragment {
            val args = Bundle()
            if (color != null) {
                args.putFloat(COLOR, color)
                args.putBoolean(SCENE_SELECTED, sceneSelected)

                val index = indexOfBrightness(color)
                args.putInt(INDEX, index)
            }

            val fragment = ScheduleInfraredPickerFragment()
            fragment.arguments = args
            return fragment
        }

        private fun indexOfBrightness(brightness: Float): Int {
            // Matches on Float.toString, so only 0.0, 0.5 and 1.0 find a row (indices 1 to 3);
            // other values yield -1.
            return ArrayList(createOptions(null, false).keys).indexOf(brightness.toString())
        }

        /**
         * Creates a map of all the options offered by the infrared picker. Each key is the option's
         * infrared value as a string (empty for the unmodified option), so the key of the chosen
         * entry can be parsed as the infrared value.
         */
        private fun createOptions(context: Context?, sceneSelected: Boolean): Map<String, String> {
            val map = LinkedHashMap<String, String>()

            var unmodifiedString: String? = null
            if (context != null) {
                unmodifiedString = if (sceneSelected) {
                    context.resources.getString(R.string.use_scene)
                } else {
                    context.resources.getString(R.string.leave_unchanged)
                }
            }
            // Without a context, as from indexOfBrightness, the label falls back to a fixed
            // string; the keys and their order are unchanged.
            map[""] = unmodifiedString ?: "unmodified"

            addOption(map, 0)
            addOption(map, 50)
            addOption(map, 100)

            return map
        }

        private fun addOption(map: MutableMap<String, String>, brightnessInt: Int) {
            // 50 becomes key "0.5" with label "50%".
            val numKey = brightnessInt / 100.0f
            map[numKey.toString()] = "$brightnessInt%"
        }
    }
}
