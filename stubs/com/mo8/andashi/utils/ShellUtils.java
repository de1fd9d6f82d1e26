// Stand-in for the Mo8 shell utilities (not served by any registry): the device is never rooted, su is never run.
package com.mo8.andashi.utils;

public class ShellUtils {
    public static boolean get_hasRooted() {
        return false;
    }
}
