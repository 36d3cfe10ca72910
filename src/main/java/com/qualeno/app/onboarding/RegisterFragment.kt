/*
 * Runs the registration screen. It builds a terms label with a tappable terms link, and keeps the
 * register button enabled and white only while the terms box is ticked. Before handing the details
 * to RegisterUserTask through ProgressDialog, it checks the email, connectivity and password in
 * that order. Click subscriptions are created in onStart and the register subscription is cleared
 * in onStop, so they are rebuilt on every start. RegisterUserTask reports back through the
 * RegistrationListener methods: success logs an analytics event and returns to WelcomeActivity,
 * and two error codes become toasts.
 */
package com.qualeno.app.onboarding

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.qualeno.app.AnalyticsApplication
import com.qualeno.app.LifxApplication
import com.qualeno.app.onboarding.tasks.RegisterUserTask
import com.qualeno.app.util.ProgressDialog
import com.qualeno.app.util.sendEvent
import com.qualeno.core.cloud.CloudError
import com.qualeno.core.extensions.captureIn
import com.qualeno.core.util.Log
import com.qualeno.extensions.clickToObservable
import com.qualeno.extensions.requireView
import com.qualeno.lifx.R
import com.qualeno.lifx.util.NetworkUtil

import io.reactivex.disposables.CompositeDisposable

class RegisterFragment : Fragment(), RegisterUserTask.RegistrationListener {
    /**
     * Holds subscriptions made in onStart; clear() in onStop disposes them but leaves the
     * container usable for the next onStart.
     */
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        setHasOptionsMenu(false)

        // Inflated with a null parent, so the view is not attached here and the container's layout
        // params are not applied to the root.
        return inflater.inflate(R.layout.fragment_register, null)
    }

    private val email: String
        get() = requireView().findViewById<EditText>(R.id.email_field).text.toString().trim { it <= ' ' }

    override fun onStart() {
        super.onStart()

        // Linkify the Terms and Conditions text
        val termsText = getString(R.string.register_placeholder_terms)
        // The span covers the whole terms text, and a tap opens the URL held in the legals_terms
        // string resource.
        val termsLink = makeClickableText(termsText, OnClickListener { NetworkUtil.openUrl(context, getString(R.string.legals_terms)) })
        val fullText = getString(R.string.register_terms_agree)
        val fullLabel = String.format(fullText, termsText)

        val index = fullLabel.indexOf(termsText)
        val privacyLink = requireView().findViewById<TextView>(R.id.privacy_link)
        privacyLink.text = fullText.substring(0, index)
        // Appending the SpannableString keeps its ClickableSpan, so only the terms words respond
        // to taps, and the text after index + termsText.length follows them.
        privacyLink.append(termsLink)
        privacyLink.append(fullLabel.substring(index + termsText.length))
        // Without a LinkMovementMethod the TextView does not deliver taps to the ClickableSpan.
        enableLinkMovement(privacyLink)

        val checkBox = requireView().findViewById<CheckBox>(R.id.register_terms)
        // Each click re-reads isChecked, so the button's color and enabled state always follow the
        // box after the tap.
        checkBox.clickToObservable().subscribe {
            // Change button text color to white when the terms check box is ticked.
            context?.let { ctx: Context ->
                Log.w("register terms : " + requireView().findViewById<CheckBox>(R.id.register_terms).isChecked)
                // White when ticked, otherwise the disabled colour; this step is skipped while no
                // context is attached.
                requireView().findViewById<Button>(R.id.btn_register).setTextColor(if (requireView().findViewById<CheckBox>(R.id.register_terms).isChecked)
                    Color.WHITE
                else
                    ContextCompat.getColor(ctx, R.color.disabled_login_button))
            }

            // Enable the register button only while the check box is checked
            requireView().findViewById<Button>(R.id.btn_register).isEnabled = requireView().findViewById<CheckBox>(R.id.register_terms).isChecked

        }

        // The checks run in a fixed order (empty email, email format, network, empty password),
        // and the first failure shows its message and stops; only when all pass does the task
        // start.
        requireView().findViewById<Button>(R.id.btn_register).clickToObservable().subscribe {
            val email = email
            val activity = activity
            if (activity != null) {
                if (email.isEmpty()) {
                    // Email Edit Text View is empty
                    Toast.makeText(activity, R.string.onboard_login_no_email, Toast.LENGTH_LONG).show()
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    // Email Edit Text View does not contain email format
                    Toast.makeText(activity, R.string.onboard_login_invalid_email, Toast.LENGTH_LONG).show()
                } else {
                    // return@subscribe ends only this click's handling; the subscription stays
                    // active for later taps.
                    if (!NetworkUtil.isNetworkConnected(context)) {
                        showNetworkError()
                        return@subscribe
                    }

                    val passwordField = requireView().findViewById<EditText>(R.id.password_field)
                    if (TextUtils.isEmpty(passwordField.text)) {
                        // Password Edit Text View is empty
                        Toast.makeText(activity, R.string.onboard_login_password_empty, Toast.LENGTH_LONG).show()
                    } else {
                        val termsAccepted = requireView().findViewById<CheckBox>(R.id.register_terms)
                        val marketingAccepted = requireView().findViewById<CheckBox>(R.id.accept_marketing)

                        // The trimmed email, the raw password and both check box states are
                        // bundled for RegisterUserTask; this fragment implements its
                        // RegistrationListener.
                        ProgressDialog.show(this,
                                RegisterUserTask::class.java,
                                RegisterUserTask.createArguments(
                                        email,
                                        passwordField.text.toString(),
                                        termsAccepted.isChecked, marketingAccepted.isChecked),
                                true)
                    }
                }
            }
        }.captureIn(disposables)
    }

    override fun onStop() {
        super.onStop()

        disposables.clear()
    }

    private fun showNetworkError() {
        Toast.makeText(activity, this.resources.getString(R.string.onboard_login_password_error_network), Toast.LENGTH_LONG).show()
    }

    /**
     * Acts only when the host is WelcomeActivity; with any other host or no activity nothing
     * happens.
     */
    override fun onRegistrationSuccess() {
        val activity = this.activity
        if (activity is WelcomeActivity) {
            val app = activity.getApplication() as AnalyticsApplication
            LifxApplication.getAnalytics(app).sendEvent("Welcome", "Register", "Register", "withpassword")

            activity.returnRegistrationResult()
        }
    }

    override fun onRegistrationError(error: CloudError) {
        // Code 1003 shows the already-exists message with the current email, code 1000 shows the
        // network message, and any other code shows nothing.
        if (error.code == 1003) {
            Toast.makeText(context, "Account with email " + email + " already exists", Toast.LENGTH_LONG).show()
        } else if (error.code == 1000) {
            showNetworkError()
        }
    }

    private fun makeClickableText(sequence: CharSequence, listener: OnClickListener): SpannableString {
        val string = SpannableString(sequence)
        // SPAN_INCLUSIVE_EXCLUSIVE extends the span to text inserted at its start but not to text
        // inserted at its end.
        string.setSpan(ClickableString(listener), 0, sequence.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        return string
    }

    /**
     * A text view requires a movement method set in order for the clickable text to work.
     *
     * @param textView The text view to set up with link movement
     */
    private fun enableLinkMovement(textView: TextView) {
        val movementMethod = textView.movementMethod
        // The movement method is replaced only when it is not already a LinkMovementMethod and the
        // view allows clickable links; otherwise it is left unchanged.
        if (movementMethod == null || movementMethod !is LinkMovementMethod) {
            if (textView.linksClickable) {
                textView.movementMethod = LinkMovementMethod.getInstance()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Adapts an OnClickListener to a ClickableSpan so a lambda can handle taps on spanned text.
     */
    private class ClickableString(private val listener: OnClickListener) : ClickableSpan() {

        override fun onClick(view: View) {
            listener.onClick(view)
        }
    }
}
