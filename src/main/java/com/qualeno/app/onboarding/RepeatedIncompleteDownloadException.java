/*
 * Checked exception with no fields or message, distinguished only by its type.
 */
package com.qualeno.app.onboarding;

public final class RepeatedIncompleteDownloadException extends Exception {
}
