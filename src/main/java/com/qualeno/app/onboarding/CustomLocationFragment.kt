/*
 * Lets the user type a custom location name during bulb onboarding. The confirm button pops the
 * back stack. On pause, a non-empty name replaces the location in the hosting
 * OnboardBulbActivity's target and also resets its group.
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
import kotlinx.android.synthetic.main.onboard_custom_location.*

class CustomLocationFragment: Fragment() {

    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.onboard_custom_location, container, false)
    }

    override fun onResume() {
        super.onResume()
        custom_location_name.requestFocus()

        // Subscribed per resume and cleared in onPause, so clicks are handled once; it pops the
        // back stack twice, once queued and once immediately.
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
            // Only a non-empty name changes the target; a new location also discards the previous
            // location id and resets the group to the name Room 1 with no id.
            custom_location_name.text.toString().let {
                if (it.isNotEmpty()) {
                    locationName = it
                    locationId = null
                    groupName = "Room 1"
                    groupId = null
                }
            }
        }
        disposables.clear()
    }

    // The cast throws ClassCastException unless the host is OnboardBulbActivity.
    protected val onboardingTarget get() = (activity as OnboardBulbActivity).target

    override fun onDestroyView() {
        super.onDestroyView()

    }

}
