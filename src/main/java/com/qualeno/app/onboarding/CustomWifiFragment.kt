/*
 * Collects a custom Wi-Fi network name and security type during bulb onboarding. onResume fills
 * the security spinner, wires the confirm button to pop the back stack, and focuses the name
 * field. onPause copies both values into the hosting OnboardBulbActivity's target and drops the
 * click subscription, so each resume starts with one live handler.
 */
package com.qualeno.app.onboarding

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import com.qualeno.core.extensions.captureIn
import com.qualeno.core.structle.Wifi
import com.qualeno.extensions.clickToObservable
import com.qualeno.lifx.R
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.onboard_custom_wifi.*

class CustomWifiFragment: Fragment() {

    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.onboard_custom_wifi, container, false)
    }

    override fun onResume() {
        super.onResume()

        // The adapter and listener are rebuilt on every resume from getSecurityOptions.
        ArrayAdapter(context, android.R.layout.simple_spinner_item, getSecurityOptions()).also { adapter ->
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            custom_wifi_network_security.adapter = adapter
            custom_wifi_network_security.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {}

                // Child 0 is the view showing the current selection, so this recolors the closed
                // spinner's text white on each selection, not the dropdown rows.
                override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
                    context?.let {
                        (parentView.getChildAt(0) as? TextView)?.apply {
                            setTextColor(ContextCompat.getColor(it, R.color.white))
                        }
                    }
                }
            }
        }

        // Pops the back stack twice, once queued and once immediately; the subscription is cleared
        // in onPause.
        confirm.clickToObservable().subscribe {
            activity?.supportFragmentManager.apply {
                this?.popBackStack()
                this?.popBackStackImmediate()
            }
        }.captureIn(disposables)

        custom_wifi_network_name.requestFocus()
    }

    // All security options except the first one
    private fun getSecurityOptions(): Array<Wifi.Security> = Wifi.Security.values().let { it.copyOfRange(1, it.size) }

    override fun onPause() {
        super.onPause()
        onboardingTarget.apply {
            // Unlike the group and location screens, the SSID is written even when empty.
            wifiSSID = custom_wifi_network_name.text.toString()
            // valueOf needs the selected item's string to equal a constant name exactly, otherwise
            // it throws IllegalArgumentException; a null selection fails before that.
            wifiSecurity = Wifi.Security.valueOf(custom_wifi_network_security.selectedItem.toString())
        }
        disposables.clear()
    }

    protected val onboardingTarget get() = (activity as OnboardBulbActivity).target

    override fun onDestroyView() {
        super.onDestroyView()

    }

}
