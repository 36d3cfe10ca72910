/*
 * An enum with three constants: CLIENT, DEVICE and NO_VALUE.
 */
package com.qualeno.core.entity;

public enum PropertySource {
    CLIENT,
    DEVICE,
    NO_VALUE;
}
