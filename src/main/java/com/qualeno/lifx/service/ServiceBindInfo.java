/*
 * Holds one value of type T, fixed at construction and read through getValue.
 */
package com.qualeno.lifx.service;

public final class ServiceBindInfo<T> {
    private final T value;

    public ServiceBindInfo(T value) {

        this.value = value;
    }

    public final T getValue() {
        return value;
    }
}
