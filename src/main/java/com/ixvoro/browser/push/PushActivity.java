/*
 * Trampoline activity: it is started with the caller's extras and finishes as soon as it has been
 * created.
 */
package com.ixvoro.browser.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixvoro.browser.ui.activities.BaseActivity;

public class PushActivity extends BaseActivity {
    public static void actionPushActivity(Context context, Bundle arguments) {
        Intent sIntent = new Intent(context, PushActivity.class);
        sIntent.putExtras(arguments);
        context.startActivity(sIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It finishes right after the base setup, so only BaseActivity.onCreate does any work.
        finish();
    }
}
