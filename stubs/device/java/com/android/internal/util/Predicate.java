/*
 * Stand-in for the hidden platform interface that ACRA 4.9 links against: a device has it,
 * Robolectric's android-all lacks it. On the test class path only.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
