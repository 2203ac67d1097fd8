/*
 * Holds one named int constant as a compile-time static final field, inlined into callers.
 */
package com.melnetix.nakedking1googleF;

public final class IntegerResources {
    public static final int google_play_services_version = 2131361792;
}
