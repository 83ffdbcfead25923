/*
 * Holds one process-wide boolean, initially true; volatile makes each write visible to other
 * threads' reads.
 */
package Brinotia;

public class VolatileFlag

{

    private static volatile boolean enabled = true;

    public static boolean isEnabled(Object[] unused) { return enabled; }

    public static void setEnabled(Object[] args)  { enabled = (Boolean) args[0]; }

}
