package com.drarivex.rnaitsong;

final class ObjectsEquals {
    private ObjectsEquals() {
    }

    /**
     * Null-safe equals: two nulls are equal.
     */
    static boolean equal(final Object a, final Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
