// Stand-in for the Mo8 root toolkit (not served by any registry): nothing to set up.
package com.mo8.root;

import android.content.Context;

public class Mo8Enviroment {
    public static void init(Context context) {
    }
}
