package com.qualeno.core.cloud

import com.qualeno.core.auth.CloudAuthenticationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Sign-up, sign-in and password reset through CloudAuthenticationManager, as CloudServices builds
 * it for the Client, against the cloud stand-in.
 */
class CloudAuthenticationTest {
    private val cloud = StandInCloud.cloud
    private val auth: CloudAuthenticationManager =
            CloudServices(StandInCloud.store(), CloudRequestManager.InvalidAuthTokenListener { }).authenticationManager

    @Test
    fun signUpThenSignIn() {
        assertTrue(auth.signUp("ada@example.com", "lovelace", true, false).await().isSuccess)

        val result = auth.authenticate("ada@example.com", "lovelace").await()

        assertNull(result.error)
        assertEquals("ada@example.com", auth.emailAddress)
        assertEquals(cloud.account("ada@example.com").uuid, auth.accountID.toStringWithDashes())
    }

    @Test
    fun wrongPasswordIsRefused() {
        auth.signUp("grace@example.com", "hopper", true, false).await()

        val error = auth.authenticate("grace@example.com", "cobol").await().error

        assertEquals(401, error.code)
        assertNull(error.throwable)
    }

    @Test
    fun emptyFieldIsRefused() {
        assertEquals(400, auth.authenticate("", "secret").await().error.code)
        assertEquals(400, auth.authenticate("alan@example.com", "").await().error.code)
    }

    @Test
    fun forgotPasswordAnswers() {
        auth.signUp("edsger@example.com", "dijkstra", true, false).await()

        assertTrue(auth.resetPassword("edsger@example.com").await().isSuccess)
        assertTrue(cloud.account("edsger@example.com").passwordResetSent)
    }
}
