/*
 * Checked exception carrying no state or message; it is recognised only by type.
 */
package com.qualeno.app.onboarding;

public final class ConnectionFailedException extends Exception {
}
