/*
 * Shows a dialog with one checkbox per entry of the weekday string array, with initial checks and
 * title taken from the arguments. Each checkbox toggle writes the new state back into the
 * arguments' boolean array, so the arguments hold the current selection. On OK that array is sent
 * to the host activity if it implements OnDaysSetListener and emitted as an ArrayList<Boolean> on
 * a subject, which completes when the fragment is destroyed.
 */
package com.qualeno.app.schedules

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import com.qualeno.lifx.R
import io.reactivex.subjects.PublishSubject

class ScheduleWeekDayPickerFragment : DialogFragment(), DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener {

    companion object {

        private val className = ScheduleWeekDayPickerFragment::class.java.name

        private val currentSelectionKey = className + ".current_selection"

        private val titleKey = className + ".title"

        fun newInstance(selected: BooleanArray, title: String): ScheduleWeekDayPickerFragment {
            val bundle = Bundle()
            bundle.putBooleanArray(currentSelectionKey, selected)
            bundle.putString(titleKey, title)

            val fragment = ScheduleWeekDayPickerFragment()
            fragment.arguments = bundle

            return fragment
        }
    }

    interface OnDaysSetListener {
        fun onDaysSet(days: BooleanArray)
    }

    /**
     * Only subscribers present when OK is pressed receive the selection; cancelling emits nothing.
     */
    private val selectionSubject = PublishSubject.create<ArrayList<Boolean>>()

    fun getSelectionSubject(): PublishSubject<ArrayList<Boolean>> {
        return selectionSubject
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var title: String?
        val checked: BooleanArray

        val args = arguments
        if (args?.containsKey(currentSelectionKey) == true) {
            checked = args.getBooleanArray(currentSelectionKey)
            title = args.getString(titleKey)
        } else {
            // Without arguments the dialog opens with seven unchecked days and no title.
            checked = BooleanArray(7)
            title = null
        }

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
                .setMultiChoiceItems(R.array.schedule_week_days, checked, this)
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.cancel, this)

        return builder.create()
    }

    override fun onClick(dialog: DialogInterface, which: Int) {

        // Only the positive button acts; cancel does nothing here.
        when (which) {
            Dialog.BUTTON_POSITIVE -> {

                val checked: BooleanArray

                val args = arguments
                // Re-reads the arguments, which the multi-choice handler keeps updated, so the
                // result includes every toggle made in the dialog.
                if (args?.containsKey(currentSelectionKey) == true) {
                    checked = args.getBooleanArray(currentSelectionKey)
                } else {
                    checked = BooleanArray(7)
                }

                val listener = activity
                if (listener is OnDaysSetListener) {
                    listener.onDaysSet(checked)
                }

                // Copied into a list because the subject carries ArrayList<Boolean> rather than
                // BooleanArray.
                val observableList = ArrayList<Boolean>(7)
                checked.forEach {
                    observableList.add(it)
                }
                selectionSubject.onNext(observableList)
            }
            else -> {}
        }
    }

    override fun onClick(dialog: DialogInterface, which: Int, isChecked: Boolean) {
        var args = arguments
        val checked: BooleanArray
        if (args?.containsKey(currentSelectionKey) == true) {
            checked = args.getBooleanArray(currentSelectionKey)
        } else {
            checked = BooleanArray(9)
        }

        // Which is the index of the toggled entry, e.g. tapping the third day sets checked[2]; the
        // array is stored back under the same key so the OK handler sees it.
        checked[which] = isChecked
        args?.putBooleanArray(currentSelectionKey, checked)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Signals subscribers that no further selections will arrive.
        selectionSubject.onComplete()
    }
}
