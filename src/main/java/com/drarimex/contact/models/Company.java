/*
 * An empty model type with no fields or methods.
 */
package com.drarimex.contact.models;

public class Company {
}
