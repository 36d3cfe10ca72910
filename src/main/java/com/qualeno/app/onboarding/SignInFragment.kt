/*
 * Runs the sign-in screen. The sign-in button checks the email, connectivity and password, then
 * starts AuthenticateTask through ProgressDialog; the forgot-password link starts
 * ResetPasswordTask for the typed email. Both click subscriptions are made in onStart and cleared
 * in onStop. The tasks report back through the listener methods: a successful sign-in logs an
 * analytics event and returns to WelcomeActivity. A failed sign-in shows either an
 * incorrect-password dialog, which can itself start the reset, or a connection toast, and the
 * reset result re-enables the link.
 */
package com.qualeno.app.onboarding

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.qualeno.app.AnalyticsApplication
import com.qualeno.app.LifxApplication
import com.qualeno.app.onboarding.tasks.AuthenticateTask
import com.qualeno.app.onboarding.tasks.ResetPasswordTask
import com.qualeno.app.util.ProgressDialog
import com.qualeno.app.util.sendEvent
import com.qualeno.core.cloud.CloudError
import com.qualeno.core.extensions.captureIn
import com.qualeno.extensions.clickToObservable
import com.qualeno.extensions.requireView
import com.qualeno.lifx.R
import com.qualeno.lifx.util.NetworkUtil

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

class SignInFragment : Fragment(), AuthenticateTask.AuthenticationListener, ResetPasswordTask.PasswordResetListener {

    /**
     * Collects the onStart subscriptions so onStop can clear them while keeping the container
     * reusable.
     */
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        setHasOptionsMenu(false)

        return inflater.inflate(R.layout.fragment_signin, null)
    }

    override fun onStart() {
        super.onStart()

        // The first failing check (empty email, bad format, no network, empty password) shows its
        // message; only when all pass does AuthenticateTask start with the trimmed email and raw
        // password.
        requireView().findViewById<Button>(R.id.btn_sign_in).clickToObservable().subscribe {
            val email = email
            val activity = activity
            if (activity != null) {
                when {
                    email.isEmpty() -> Toast.makeText(activity, R.string.onboard_login_no_email, Toast.LENGTH_LONG).show()// Email Edit Text View is empty
                    !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> Toast.makeText(activity, R.string.onboard_login_invalid_email, Toast.LENGTH_LONG).show()// Email Edit Text View does not contain email format
                    !NetworkUtil.isNetworkConnected(context) -> Toast.makeText(activity,
                            this.resources.getString(R.string.onboard_login_password_error_network), Toast.LENGTH_LONG).show()
                    else -> {
                        val passwordField = requireView().findViewById<EditText>(R.id.password_field)
                        when {
                            TextUtils.isEmpty(passwordField.text) -> Toast.makeText(activity, R.string.onboard_login_password_empty, Toast.LENGTH_LONG).show()// Password Edit Text View is empty
                            else -> ProgressDialog.show(this, AuthenticateTask::class.java, AuthenticateTask.createArguments(email, passwordField.text.toString()), true)
                        }
                    }
                }
            }
        }.captureIn(disposables)

        // resetPassword is set up when the fragment is constructed, so it already exists when this
        // subscription is made.
        requireView().findViewById<TextView>(R.id.forgot_password).clickToObservable().subscribe(resetPassword).captureIn(disposables)
    }

    override fun onStop() {
        super.onStop()

        disposables.clear()
    }

    /**
     * Re-read from the field on each access and trimmed of characters up to space at both ends; it
     * needs the view to exist.
     */
    private val email: String
        get() = requireView().findViewById<EditText>(R.id.email_field).text.toString().trim { it <= ' ' }

    override fun onAuthenticationSuccess() {
        val activity = this.activity
        // Only a WelcomeActivity host gets the analytics event and the login result; any other
        // host is ignored.
        if (activity is WelcomeActivity) {
            val app = activity.getApplication() as AnalyticsApplication
            LifxApplication.getAnalytics(app).sendEvent("Welcome Screen", "Logged In", "from", "password")

            activity.returnLoginResult()
        }
    }

    override fun onAuthenticationError(error: CloudError) {
        val activity = activity
        if (activity != null) {
            // A CloudError without a throwable is treated as rejected credentials and shown as a
            // dialog; one carrying a throwable is shown as a connection failure.
            if (error.throwable == null) {
                AlertDialog.Builder(activity)
                        .setTitle(R.string.onboard_incorrect_password_title)
                        .setMessage(getString(R.string.onboard_incorrect_password_message, email))
                        .setNegativeButton(R.string.onboard_incorrect_password_try_again, null)
                        .setNeutralButton(R.string.onboard_incorrect_password_forgot) { _: DialogInterface, _:Int -> resetPassword.accept(view) }
                        .show()
            } else {
                Toast.makeText(activity, R.string.onboard_cloud_connection_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Only an empty email is rejected here, with no format check; the link is disabled until
     * onPasswordResetResult re-enables it, so repeated taps cannot start more resets.
     */
    val resetPassword: Consumer<View> = Consumer {
        if (email.isEmpty()) {
            Toast.makeText(context, R.string.sign_in_enter_email, Toast.LENGTH_LONG).show()
        } else {
            val forgotPassword = requireView().findViewById<TextView>(R.id.forgot_password)
            forgotPassword.isEnabled = false
            ProgressDialog.show(this, ResetPasswordTask::class.java, ResetPasswordTask.createArguments(email), false)
        }
    }

    /**
     * A null error means the reset mail was sent; the message uses whatever email is in the field
     * now.
     */
    override fun onPasswordResetResult(error: CloudError?) {
        val forgotPassword = requireView().findViewById<TextView>(R.id.forgot_password)
        val context = forgotPassword.context
        if (error == null) {
            Toast.makeText(context, context.getString(R.string.onboard_login_password_sent_email, email), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, R.string.onboard_login_password_error_network, Toast.LENGTH_LONG).show()
        }
        // Re-enabled after both success and failure, undoing the disable done in resetPassword.
        forgotPassword.isEnabled = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
