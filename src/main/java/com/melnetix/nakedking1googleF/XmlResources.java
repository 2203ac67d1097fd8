/*
 * Holds one named int constant, which Java inlines into each class that uses it.
 */
package com.melnetix.nakedking1googleF;

public final class XmlResources {
    public static final int network_security_config = 2130968576;
}
