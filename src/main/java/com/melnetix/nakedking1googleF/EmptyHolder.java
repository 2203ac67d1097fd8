/*
 * Declares no fields or methods; being final, it cannot be subclassed.
 */
package com.melnetix.nakedking1googleF;

public final class EmptyHolder {

}
