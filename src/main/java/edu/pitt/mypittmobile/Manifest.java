/*
 * Holds the app's own C2D_MESSAGE permission name as a constant.
 */
package edu.pitt.mypittmobile;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "edu.pitt.mypittmobile.permission.C2D_MESSAGE";
    }
}
