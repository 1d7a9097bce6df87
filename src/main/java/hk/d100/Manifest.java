/*
 * Holds permission name strings as constants, grouped under a nested class.
 */
package hk.d100;

public final class Manifest 
{

    public static final class permission 
    {
        public static final String BROADCAST_STICKY = "android.permission.BROADCAST_STICKY";
        public static final String C2D_MESSAGE = "com.welsanor.frSIP.permission.C2D_MESSAGE";
    }
}
