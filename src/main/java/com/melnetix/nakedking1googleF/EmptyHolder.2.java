package com.melnetix.nakedking1googleF;

/**
 * Declares no members and cannot be subclassed.
 */
public final class EmptyHolder {
}
