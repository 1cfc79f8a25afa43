/*
 * Declares an abstract class that has no fields or methods.
 */
package com.belsatro.sdk.activity.purchase;

public abstract class LinkSetter {
}
