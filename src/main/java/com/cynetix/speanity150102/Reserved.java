/*
 * Declares an empty final class with no fields or methods.
 */
package com.cynetix.speanity150102;

public final class Reserved {
}
