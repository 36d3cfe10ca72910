/*
 * The client is fixed at construction, and set ignores any interpreted responses, so the result
 * never changes once made.
 */
package com.qualeno.lifx.service;

import com.qualeno.core.Client;
import com.qualeno.core.entity.Result;

import java.util.List;

/**
 * The Client handed out by LifxService.requestClient; null when the service could not be bound.
 */
public class ClientResult extends Result {
    private final Client client;

    public ClientResult(Client client) {
        this.client = client;
    }

    public Client getClient() {
        return client;
    }

    @Override
    protected void set(List<Result> interpretedResponse) {
    }
}
