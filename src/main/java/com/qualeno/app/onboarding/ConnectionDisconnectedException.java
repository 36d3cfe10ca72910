/*
 * Checked exception with no fields or message; callers tell it apart only by its type.
 */
package com.qualeno.app.onboarding;

public final class ConnectionDisconnectedException extends Exception {
}
