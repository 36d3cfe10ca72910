/*
 * Registers and signs in a cloud user as a progress task. work calls registerUser, which asks
 * LifxService for a client, optionally signs up, then authenticates and saves the client, and
 * returns a CloudError or null. onPostExecute passes that value to deliverResult, which dismisses
 * the progress dialog and reports success or failure to the dialog's target fragment when it
 * implements RegistrationListener. createArguments builds the Bundle that registerUser reads.
 */
package com.qualeno.app.onboarding.tasks

import android.os.Bundle
import com.qualeno.app.util.Gravatar
import com.qualeno.app.util.ProgressDialog
import com.qualeno.core.auth.CloudAuthenticationService
import com.qualeno.core.cloud.CloudError
import com.qualeno.lifx.R
import com.qualeno.lifx.service.ClientResult
import com.qualeno.lifx.service.LifxService

class RegisterUserTask : ProgressDialog.ProgressTask() {

    override fun work(args: Bundle): Any? {
        return registerUser(args)
    }

    override fun onPostExecute(result: Any?) {
        // A null value means the registration succeeded.
        deliverResult(result as CloudError?)
    }

    protected fun registerUser(args: Bundle): CloudError? {
        publishMessage(R.string.onboard_login_verifying)

        var error: CloudError? = null

        // Waits for the client request; a null result becomes error 1001 below.
        val result = LifxService.requestClient(context).await() as ClientResult?
        result?.let {
            val client = it.client
            if (client != null) {
                val manager = client.authenticationManager

                // Generate a gravatar against this email address
                Gravatar.getAvatar(context, args.getString(emailKey), true)

                // Sign up the user
                if (args.containsKey(passwordKey)) {
                    val userResult = manager.signUp(
                            args.getString(emailKey),
                            args.getString(passwordKey),
                            args.getBoolean(acceptTermsKey),
                            args.getBoolean(acceptMarketingKey)
                    ).await() as CloudAuthenticationService.CredentialsResult?

                    userResult?.let {
                        error = it.error
                    }
                }

                // Authentication runs only if sign-up reported no error, and its error, or null,
                // replaces the current one.
                if (error == null) {
                    val userResult = manager.authenticate(args.getString(emailKey),
                            args.getString(passwordKey)
                    ).await() as CloudAuthenticationService.CredentialsResult?

                    userResult?.let {
                        error = it.error
                    }

                    // The client is saved whenever this branch runs, after the authenticate call
                    // finishes.
                    AuthenticateTask.saveClient(context, client)
                }
            } else {
                // A missing client gets the same code as a missing result.
                error = CloudError(1001)
            }
        }

        if (result == null) {
            error = CloudError(1001)
        }

        return error
    }

    protected fun deliverResult(result: CloudError?) {
        super.onPostExecute(result)

        // Now let's dismiss the waiting dialog
        // And allow the user to continue in the app
        val dialog = waitForDialog(300)

        dialog?.let { _ ->
            dialog.dismiss()

            val target = dialog.targetFragment
            // The listener is the dialog's target fragment, and it is notified only if it
            // implements RegistrationListener.
            if (target is RegistrationListener) {
                if (result == null) {
                    target.onRegistrationSuccess()
                } else {
                    target.onRegistrationError(result)
                }
            }
        }
    }

    interface RegistrationListener {
        fun onRegistrationSuccess()
        fun onRegistrationError(error: CloudError)
    }


    companion object {
        private val className = RegisterUserTask::class.java.name

        /**
         * Each key is prefixed with the full class name, for example the class name followed by
         * ".email".
         */
        private val emailKey = "$className.email"
        private val passwordKey = "$className.password"
        private val acceptTermsKey = "$className.acceptterms"
        private val acceptMarketingKey = "$className.acceptmarketing"

        /**
         * Pass null as password to skip sign-up and only authenticate with the email.
         */
        fun createArguments(email: String,
                            password: String?,
                            acceptTerms: Boolean,
                            acceptMarketing: Boolean): Bundle {
            val args = Bundle()
            args.putString(emailKey, email)
            password?.let {
                args.putString(passwordKey, it)
            }
            args.putBoolean(acceptTermsKey, acceptTerms)
            args.putBoolean(acceptMarketingKey, acceptMarketing)
            return args
        }
    }

}
