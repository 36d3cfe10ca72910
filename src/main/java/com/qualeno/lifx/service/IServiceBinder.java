/*
 * Generic accessor a binder uses to expose its typed service.
 */
package com.qualeno.lifx.service;

public interface IServiceBinder<T> {
    T getService();
}
