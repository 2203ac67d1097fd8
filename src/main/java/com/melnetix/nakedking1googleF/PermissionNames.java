/*
 * Holds one constant: a permission name string ending in `C2D_MESSAGE`.
 */
package com.melnetix.nakedking1googleF;

public final class PermissionNames {

    public static final String C2D_MESSAGE_PERMISSION = "com.melnetix.nakedking1google.permission.C2D_MESSAGE";


}
