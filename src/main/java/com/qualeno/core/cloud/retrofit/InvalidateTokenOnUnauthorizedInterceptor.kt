package com.qualeno.core.cloud.retrofit

import com.qualeno.core.cloud.CloudRequestManager
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * An OkHttp [Interceptor] which notifies the [CloudRequestManager.InvalidAuthTokenListener]
 * when a response comes back as 401 Unauthorized.
 */
class InvalidateTokenOnUnauthorizedInterceptor(private val invalidTokenListener: CloudRequestManager.InvalidAuthTokenListener) : Interceptor {
    /**
     * The response is always passed back unchanged, so callers still see the 401; the listener is
     * only told that the token may be invalid.
     */
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // Intercept the HTTP request
        val request = chain.request()
        val response = chain.proceed(request)

        // If the HTTP Response was 401 Unauthorised, auth could be bad
        if (response.code() == 401) {
            invalidTokenListener.onAuthTokenInvalid()
        }

        return response
    }
}
