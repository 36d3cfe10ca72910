/*
 * Lets the user type a custom group name during bulb onboarding. The confirm button pops the back
 * stack, and when the fragment pauses, a non-empty name is written into the hosting
 * OnboardBulbActivity's target with the group id cleared.
 */
package com.qualeno.app.onboarding

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.qualeno.core.extensions.captureIn
import com.qualeno.extensions.clickToObservable
import com.qualeno.lifx.R
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.onboard_custom_group.*

class CustomGroupFragment: Fragment() {

    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.onboard_custom_group, container, false)
    }

    override fun onResume() {
        super.onResume()
        custom_group_name.requestFocus()

        // Subscribed on each resume and cleared on pause, so only one click handler is live at a
        // time; it pops twice, once queued and once immediately.
        confirm.clickToObservable().subscribe {
            activity?.supportFragmentManager.apply {
                this?.popBackStack()
                this?.popBackStackImmediate()
            }
        }.captureIn(disposables)
    }

    override fun onPause() {
        super.onPause()
        onboardingTarget.apply {
            val nameText = custom_group_name.text.toString()
            if(nameText.isNotEmpty()){
                // Drops any previously chosen group id so the target holds only the typed name;
                // empty text leaves the target unchanged.
                groupName = nameText
                groupId = null
            }
        }
        disposables.clear()
    }

    // The cast throws ClassCastException if the fragment is hosted by any other activity.
    protected val onboardingTarget get() = (activity as OnboardBulbActivity).target

    override fun onDestroyView() {
        super.onDestroyView()

    }

}
