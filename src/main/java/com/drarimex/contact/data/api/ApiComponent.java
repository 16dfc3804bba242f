/*
 * Declares an empty interface with no methods of its own.
 */
package com.drarimex.contact.data.api;

public interface ApiComponent {
}
