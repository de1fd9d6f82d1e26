package com.ixvoro.browser.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.ixvoro.browser.R;

import java.io.File;

public class ApplicationUtils {

    /** VIEW intent for a file in the download folder, typed from its extension. */
    public static Intent openFile(String fileName) {
        File file = new File(Constants.DOWNLOADPATH + fileName);
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()).toLowerCase();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), mime == null ? "*/*" : mime);
        return intent;
    }

    public static void showContinueCancelDialog(Context context, int icon, String title, String message,
            DialogInterface.OnClickListener onContinue, DialogInterface.OnClickListener onCancel) {
        new AlertDialog.Builder(context).setCancelable(true).setIcon(icon).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.Commons_Proceed, onContinue)
                .setNegativeButton(R.string.Commons_Cancel, onCancel).create().show();
    }

    public static int getApplicationVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static void sharePage(Activity activity, String title, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.Main_MenuShareLinkUrl)));
    }

    /** True when external storage can take a download; otherwise optionally says so. */
    public static boolean checkCardState(Context context, boolean showMessage) {
        if (Util.isSDCardAvailable()) {
            return true;
        }
        if (showMessage) {
            Toast.makeText(context, R.string.sdcard_unavailable, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    public static void copyTextToClipboard(Context context, String text, String toastMessage) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
    }
}
