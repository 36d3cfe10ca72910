/*
 * Checked exception without fields, raised as a bare signal type.
 */
package com.qualeno.core.transport.rx;

public final class NoTransportAvailableException extends Exception {}
