/*
 * Holds one named layout constant as a compile-time static final int.
 */
package com.melnetix.nakedking1googleF;

public final class LayoutResources {
    public static final int main = 2130903040;
}
