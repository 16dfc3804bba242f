package com.drarimex.contact.models;

/**
 * Error message a nice reply carries in its payload; a payload without one means success.
 */
public class MessageCallbackError {
}
