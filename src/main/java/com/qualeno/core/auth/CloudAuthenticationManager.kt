/*
 * Signs a user in or up through CloudAuthenticationService and keeps the returned credentials in
 * the configuration store that the request manager supplies. authenticate and signUp wrap the
 * service's pending result in a new one. On success the credentials are stored and the listener is
 * told before the caller's callback runs. accountID, emailAddress and authenticationKey then read
 * back from that same store.
 */
package com.qualeno.core.auth

import com.qualeno.core.auth.CloudAuthenticationService.CredentialsResult
import com.qualeno.core.cloud.CloudRequestManager
import com.qualeno.core.entity.LUID
import com.qualeno.core.entity.PendingResult

class CloudAuthenticationManager
    (requestManager: CloudRequestManager) {

    private val mTokenCredentialsStore: CloudConfigurationStore
    private val mAuthenticationService: CloudAuthenticationService
    // Only one listener is held, and each set call replaces the previous one. While none is set,
    // notifications are skipped.
    private var mListener: CloudAuthenticationListener? = null

    // Reads the store on every access, so it always reflects the latest stored credentials. Null
    // while no user is signed in.
    val accountID: LUID?
        get() = mTokenCredentialsStore.retrieveCredentials()?.let { LUID(it.uuid) }

    val emailAddress: String
        get() = mTokenCredentialsStore.retrieveCredentials().email

    val authenticationKey: String
        get() = mTokenCredentialsStore.retrieveCredentials().token

    init {
        // The store is fetched once here, and the getters read whatever it holds at the time they
        // are called.
        this.mTokenCredentialsStore = requestManager.getCloudConfiguration()
        this.mAuthenticationService = CloudAuthenticationService(requestManager)
    }

    interface CloudAuthenticationListener {
        fun userWasAuthenticated();
    }

    fun setCloudAuthenticationListener(listener: CloudAuthenticationListener) {
        mListener = listener
    }

    fun authenticate(email: String, password: String): PendingResult<CredentialsResult> {
        val parentResult = PendingResult<CredentialsResult>()
        mAuthenticationService.authenticate(email, password).setResultCallback {
            val result = it as CredentialsResult
            // The credentials are stored before the listener is notified and before parentResult
            // completes. Both therefore already see the new account through the getters. A result
            // without credentials is passed on untouched.
            if (it.credentials != null) {
                mTokenCredentialsStore.storeCredentials(it.credentials);
                mListener?.userWasAuthenticated()
            }
            parentResult.onRequestCompleted(result)
        }
        return parentResult
    }

    fun resetPassword(email: String): PendingResult<CredentialsResult> {
        // The service's result is returned as is, so a reset never stores credentials or notifies
        // the listener.
        return mAuthenticationService.resetPassword(email)
    }

    fun signUp(email: String, password: String, agreeTOS: Boolean?,
               agreeMarketing: Boolean?): PendingResult<CredentialsResult> {
        val parentResult = PendingResult<CredentialsResult>()
        mAuthenticationService.signUp(email, password, agreeTOS, agreeMarketing).setResultCallback {
            val result = it as CredentialsResult
            if (it.credentials != null) {
              mTokenCredentialsStore.storeCredentials(it.credentials);
                mListener?.userWasAuthenticated()
            }
            parentResult.onRequestCompleted(result)
        }
        return parentResult
    }


}
