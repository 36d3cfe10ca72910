/*
 * Shows a list of strings in an AlertDialog and reports the tapped position through a Single.
 * newInstance packs the options and a title string resource id into the arguments Bundle, and
 * onCreateDialog reads them back to fill an adapter and a custom inflated title. A tap completes
 * the subject with the position and dismisses the dialog. Any other exit, such as cancel or back,
 * reaches onDestroyView, which errors the subject if no value was set.
 */
package com.qualeno.app.dashboard

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.qualeno.lifx.R

import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

class SelectOptionDialog : DialogFragment(), DialogInterface.OnClickListener {
    /**
     * SingleSubject keeps its one outcome, so a caller that subscribes to result after the dialog
     * closes still receives the position or the error.
     */
    private val resultSubject = SingleSubject.create<Int>()

    val result: Single<Int> get() = resultSubject

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = context
        val args = arguments
        // Without a context or arguments, the dialog is built with no list and no title.
        return if (ctx != null && args != null) {
            val options = args.getStringArrayList(optionsKey)
            val adapter = OptionsAdapter(ctx, options)
            val dialog = AlertDialog.Builder(ctx)
                    .setAdapter(adapter, this)
                    .setNegativeButton(R.string.cancel, null)
                    .create()

            val titleView = LayoutInflater.from(ctx).inflate(R.layout.long_press_dialog_title, null)
            // The title is the string resource id stored under titleKey by newInstance.
            titleView.findViewById<TextView>(com.qualeno.app.R.id.long_press_title).setText(args.getInt(titleKey))
            dialog.setCustomTitle(titleView)

            val listView = dialog.listView
            // Zero height hides the dividers between rows.
            listView.dividerHeight = 0

            dialog
        } else AlertDialog.Builder(context).create()
    }

    /**
     * which is the tapped row's position, and it equals the index in options because the adapter
     * maps positions straight onto that list.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        resultSubject.onSuccess(which)
        dismiss()
    }

    /**
     * Cancel and back both end here, because the negative button has no listener. When hasValue() is
     * false, the subject errors with a plain Exception.
     */
    override fun onDestroyView() {
        if (!resultSubject.hasValue())
            resultSubject.onError(Exception())
        super.onDestroyView()
    }

    companion object {
        private val classTag = SelectOptionDialog::class.java.name
        val optionsKey = classTag + ".options"
        val titleKey = classTag + ".title"

        /**
         * The list is copied into an ArrayList because Bundle.putStringArrayList accepts only
         * ArrayList.
         */
        fun newInstance(titleResId: Int, options: List<String>): SelectOptionDialog {
            val args = Bundle()
            args.putStringArrayList(SelectOptionDialog.optionsKey, ArrayList(options))
            args.putInt(SelectOptionDialog.titleKey, titleResId)
            val dialog = SelectOptionDialog()
            dialog.arguments = args
            return dialog
        }
    }

    private class OptionsAdapter(context: Context, private val options: List<String>)
        : ArrayAdapter<String>(context, R.layout.list_item_dialog)
    {
        /**
         * Count and items come from this class's own options list rather than ArrayAdapter's
         * storage, which is never filled here.
         */
        override fun getCount(): Int = options.size
        fun getOption(position: Int): String = options[position]

        override fun getItem(position: Int): String = getOption(position)

        override fun getViewTypeCount(): Int = 1

        override fun getItemViewType(position: Int): Int = 0

        /**
         * Reuses convertView when one is given, otherwise inflates list_item_dialog without
         * attaching it, because the list adds the view itself.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null)
                view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item_dialog, parent, false)

            val textView = view!!.findViewById<TextView>(android.R.id.text1)
            textView.text = options[position]

            return view
        }
    }
}
