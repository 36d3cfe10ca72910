/*
 * work waits for the service's client, asks its authentication manager to reset the password for
 * the argument e-mail and returns the answer's error. A missing client and a missing answer both
 * give CloudError(1001). onPostExecute dismisses the dialog and passes the result as CloudError?
 * to the target fragment, or else the host fragment, when it implements PasswordResetListener.
 * Without a dialog or a listener the result is dropped.
 */
package com.qualeno.app.onboarding.tasks

import android.os.Bundle
import com.qualeno.app.util.ProgressDialog
import com.qualeno.core.cloud.CloudError
import com.qualeno.lifx.service.LifxService

/**
 * Asks the cloud to send a password reset e-mail; reports to the dialog's target
 * PasswordResetListener, with a null error on success.
 */
class ResetPasswordTask : ProgressDialog.ProgressTask() {

    override fun work(args: Bundle): Any? {
        val client = LifxService.requestClient(context).await()?.client ?: return CloudError(1001)
        val result = client.authenticationManager.resetPassword(args.getString(emailKey)!!).await()
        return if (result == null) CloudError(1001) else result.error
    }

    override fun onPostExecute(result: Any?) {
        super.onPostExecute(result)

        val dialog = waitForDialog(300) ?: return
        dialog.dismiss()
        ((dialog.targetFragment ?: dialog.hostFragment) as? PasswordResetListener)?.onPasswordResetResult(result as CloudError?)
    }

    interface PasswordResetListener {
        fun onPasswordResetResult(error: CloudError?)
    }

    companion object {
        private val emailKey = ResetPasswordTask::class.java.name + ".email"

        fun createArguments(email: String): Bundle {
            val args = Bundle()
            args.putString(emailKey, email)
            return args
        }
    }
}
