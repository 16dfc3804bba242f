/*
 * Empty class with no fields or methods, so an instance carries meaning only through its type.
 */
package com.drarimex.contact.data.events.callback;

public class CallbackCancelDoneEvent {
}
