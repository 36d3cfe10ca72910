/*
 * Checked exception without state or message; only its type carries meaning.
 */
package com.qualeno.app.onboarding;

public final class UndetectableLightException extends Exception {
}
