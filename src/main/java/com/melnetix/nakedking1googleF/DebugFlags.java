package com.melnetix.nakedking1googleF;

/**
 * Compile-time debug flag.
 */
public final class DebugFlags {
	
	/**
	 * Constant false, so branches guarded by it can be dropped at compile time.
	 */
	public static final boolean debugEnabled = false;
}
