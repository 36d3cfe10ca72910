package com.qualeno.core.entity.command;

/**
 * Thrown when an attempt was made to make a request without having a token.
 */
public final class NoTokenException extends Exception {
}
