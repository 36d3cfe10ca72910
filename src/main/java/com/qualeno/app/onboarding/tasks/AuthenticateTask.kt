/*
 * work waits for the service's client, authenticates with the two argument strings, calls
 * saveClient and returns the answer's error, where null means success. onPostExecute then
 * dismisses the dialog. It reports to the target fragment, or else the host fragment, when that
 * fragment implements AuthenticationListener.
 */
package com.qualeno.app.onboarding.tasks

import android.content.Context
import android.os.Bundle
import com.qualeno.app.LifxApplication
import com.qualeno.app.util.ProgressDialog
import com.qualeno.core.Client
import com.qualeno.core.cloud.CloudError
import com.qualeno.lifx.R
import com.qualeno.lifx.service.AndroidCloudConfiguration
import com.qualeno.lifx.service.LifxService

/**
 * Signs in with the e-mail and password of createArguments through the service's Client, which
 * stores the credentials; reports to the dialog's target AuthenticationListener.
 */
class AuthenticateTask : ProgressDialog.ProgressTask() {

    override fun work(args: Bundle): Any? {
        publishMessage(R.string.onboard_login_verifying)

        // With no client the task ends here with CloudError(1001), the same error returned when
        // authenticate gives no answer.
        val client = LifxService.requestClient(context).await()?.client ?: return CloudError(1001)
        val result = client.authenticationManager.authenticate(args.getString(emailKey)!!, args.getString(passwordKey)!!).await()
        // Runs whatever authenticate answered, even null, before the answer is checked.
        saveClient(context, client)
        return if (result == null) CloudError(1001) else result.error
    }

    override fun onPostExecute(result: Any?) {
        super.onPostExecute(result)

        // When waitForDialog gives nothing, the result is dropped and no listener is told.
        val dialog = waitForDialog(300) ?: return
        dialog.dismiss()
        val target = dialog.targetFragment ?: dialog.hostFragment
        if (target is AuthenticationListener) {
            // Any non-null result is cast to CloudError, so work may return only null or a
            // CloudError.
            if (result == null) target.onAuthenticationSuccess() else target.onAuthenticationError(result as CloudError)
        }
    }

    interface AuthenticationListener {
        fun onAuthenticationSuccess()
        fun onAuthenticationError(error: CloudError)
    }

    companion object {
        private val className = AuthenticateTask::class.java.name
        private val emailKey = "$className.email"
        private val passwordKey = "$className.password"

        fun createArguments(email: String, password: String): Bundle {
            val args = Bundle()
            args.putString(emailKey, email)
            args.putString(passwordKey, password)
            return args
        }

        /**
         * The signed-in account of the client's stored credentials becomes the analytics user.
         */
        fun saveClient(context: Context, client: Client) {
            // Without stored credentials nothing is identified.
            val credentials = AndroidCloudConfiguration.loadCredentials(context) ?: return
            LifxApplication.getAnalytics(context).identify(credentials.uuid)
        }
    }
}
