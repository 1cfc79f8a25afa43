/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.belsatro.sdk.util.engine;

public abstract class EnginePlaceholderBase {
}
