/*
 * Carries the RetrofitError of a request whose failure had no readable error body.
 */
package com.drarimex.contact.data.events;

import retrofit.RetrofitError;

/**
 * A request failed without a readable error reply.
 */
public class UnknownErrorEvent {

    public final RetrofitError error;

    public UnknownErrorEvent(RetrofitError error) {
        this.error = error;
    }
}
