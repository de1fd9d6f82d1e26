// Stand-in for the Ally SDK (not served by any registry): no-op.
package com.ally.sdk;

import android.app.Activity;

public class Act {
    public static void onResume(Activity activity) {
    }
}
