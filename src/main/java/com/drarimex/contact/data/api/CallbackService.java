package com.drarimex.contact.data.api;

/**
 * GMS callback API, built by ApiModule on the GMS address. The screens book, move and cancel
 * callbacks through rest.ApiService, so no call is declared here.
 */
public interface CallbackService {
}
