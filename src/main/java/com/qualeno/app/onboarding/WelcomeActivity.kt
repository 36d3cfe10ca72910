/*
 * Runs the onboarding welcome screen: it opens sign-in or registration fragments over the content
 * view, links to the store, starts the virtual bulb screen and shows which cloud type is stored in
 * preferences. onCreate reads the stored cloud type once to set the label, and tapping the label
 * wipes the stored cloud settings. onResume subscribes to all button clicks and onPause clears
 * them, so the handlers are set up again on every resume. The activity hands its outcome back to
 * its caller through setResult, either from the back key or from the two public return methods.
 */
package com.qualeno.app.onboarding

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import com.qualeno.app.AnalyticsApplication
import com.qualeno.app.LifxApplication
import com.qualeno.app.virtual.VirtualBulbActivity
import com.qualeno.core.auth.DefaultConfigurationStore
import com.qualeno.core.extensions.captureIn
import com.qualeno.extensions.clickToObservable
import com.qualeno.lifx.R
import com.qualeno.lifx.util.NetworkUtil
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_welcome.*

class WelcomeActivity : AppCompatActivity() {

    // A new fragment instance is created and stored on every tap of its button.
    private var signInFragment: SignInFragment? = null
    private var registerFragment: RegisterFragment? = null

    // Collects the click subscriptions so that onPause can drop them together.
    private val disposables = CompositeDisposable()

    // Both values label the analytics event sent when the buy button is tapped.
    private val screenName = "Welcome Screen"
    private val screenCategory = "Welcome"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (resources.getBoolean(R.bool.portrait_only)) {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(R.layout.activity_welcome)

        val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // The value falls back to 0 when the key is missing, and only 1 or 2 produce a label, so 0
        // or any other value leaves the label blank.
        val cloudType = preferences.getInt(DefaultConfigurationStore.cloudTypeKey, 0)

        var cloudTypeLabel = ""
        when (cloudType) {
            1 -> cloudTypeLabel = "STAGING"
            2 -> cloudTypeLabel = "OTHER"
        }

        cloud_type.text = cloudTypeLabel
    }

    override fun onResume() {
        super.onResume()

        btn_sign_in.clickToObservable().subscribe({
            signInFragment = SignInFragment()
            // The fragment is placed over android.R.id.content and put on the back stack, so the
            // back key removes it before it can leave the activity.
            supportFragmentManager
                .beginTransaction()
                .add(android.R.id.content, signInFragment!!)
                .addToBackStack("siginin")
                .commit()
        }).captureIn(disposables)

        // Tapping the label removes every stored cloud setting, which resets the screen to factory
        // settings, and blanks the label at once.
        cloud_type.clickToObservable().subscribe({
            val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            val editor = preferences.edit()

            // Factory settings
            editor.remove(DefaultConfigurationStore.cloudTypeKey)
            editor.remove(DefaultConfigurationStore.cloudEndpointKey)
            editor.remove(DefaultConfigurationStore.brokerHostKey)
            editor.remove(DefaultConfigurationStore.httpAPIEndpointKey)
            editor.remove(DefaultConfigurationStore.nestEndpointKey)

            cloud_type.text = ""
            // apply writes the removals in the background, so the tap does not wait for disk.
            editor.apply()
        }).captureIn(disposables)

        btn_register.clickToObservable().subscribe({
            registerFragment = RegisterFragment()
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, registerFragment!!)
                .addToBackStack("register")
                .commit()
        }).captureIn(disposables)

        btn_buy.clickToObservable().subscribe({
            // The analytics event is sent before the store URL is opened.
            LifxApplication.getAnalytics(application as AnalyticsApplication).sendEvent(screenName, screenCategory, "Buy Bulbs")
            val storeUrl = getString(R.string.store_url)
            NetworkUtil.openUrl(this@WelcomeActivity, storeUrl)
        }).captureIn(disposables)

        btn_virtual_bulb.clickToObservable().subscribe({
            startActivity(Intent(this@WelcomeActivity, VirtualBulbActivity::class.java))
        })
    }

    override fun onPause() {
        super.onPause()

        // clear disposes the current subscriptions but keeps the container usable, so the next
        // onResume can add to it again.
        disposables.clear()
    }


    override fun onBackPressed() {
        val manager = supportFragmentManager
        // With no fragment on the back stack, the activity finishes with result code 5; otherwise
        // super pops the top fragment.
        if (manager.backStackEntryCount == 0) {

            setResult(5)
            finish()
        }
        super.onBackPressed()
    }

    // Finishes with RESULT_OK and a true "user_registered" extra.
    fun returnRegistrationResult() {
        val result = Intent()
        result.putExtra("user_registered", true)
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    // Finishes with RESULT_OK and a true "logged_in" extra.
    fun returnLoginResult() {
        val result = Intent()
        result.putExtra("logged_in", true)
        setResult(Activity.RESULT_OK, result)
        finish()
    }
}
