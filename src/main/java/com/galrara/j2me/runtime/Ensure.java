package com.galrara.j2me.runtime;

/**
  Checks preconditions. The preconditions are usually whether the parameter value or state
  meets class invariant.
  */
public final class Ensure {
    private Ensure() {}

    /**
     * Throws unless 0 <= aIndex < aSize.
     */
    public static int index(int aSize, int aIndex) {
        if (aIndex < 0 || aIndex >= aSize)
            throw new ArrayIndexOutOfBoundsException();
        return aIndex;
    }

    /**
     * Throws NullPointerException when aStrings is null.
     */
    public static int index(String[] aStrings, int aIndex) {
        return index(aStrings.length, aIndex);
    }

    public static void notNull(Object aObject) {
        if (aObject == null)
            throw new NullPointerException();
    }
}
