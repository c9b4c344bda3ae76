/*
 * Null-safe equality: two nulls match; otherwise a.equals(b) decides when a is non-null.
 */
package com.mivorio.dev230101.app214460;

public class ObjectUtils {

    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
