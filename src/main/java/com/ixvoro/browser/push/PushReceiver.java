/*
 * Receives callbacks from the Huawei push agent. A new token is stored in settings and logged in
 * encrypted form. Raw push payloads are decoded and passed to CommonService. An opened
 * notification carries a JSON array whose fields decide whether to launch an app component, load a
 * URL in the browser, or send a VIEW intent. Any event not finished here reaches the superclass
 * handler, including after an exception.
 */
package com.ixvoro.browser.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ixvoro.browser.log.StatisticsUtil;
import com.ixvoro.browser.service.CommonService;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.utils.PackageUtil;
import com.ixvoro.browser.utils.SettingInfo;
import com.ixvoro.browser.utils.Util;
import com.huawei.android.pushagent.api.PushEventReceiver;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushReceiver extends PushEventReceiver{
    @Override
    public void onToken(final Context context, final String token, final Bundle extras) {
        String belongId = extras.getString("belongId");
        final String content = "获取token和belongId成功，belongId = " + belongId;
        // The token is kept in SettingInfo and saved before it is encrypted for the statistics
        // log.
        SettingInfo.getInstance().pushTag = token;
        SettingInfo.getInstance().save();
        // String.valueOf turns a null token into the text "null" instead of throwing; the second
        // argument is the current time in milliseconds.
        String strToken = Util.encryptString(String.valueOf(token),String.valueOf(System.currentTimeMillis()));
        StatisticsUtil.addPushTokenLog(strToken);
        Log.e("H","--content--"+content+"--strToken--"+strToken);
    }

    @Override
    public boolean onPushMsg(final Context context, final byte[] msg, final Bundle extras) {
        try{
            // The payload bytes are decoded as UTF-8 and handed to CommonService under the
            // "message" key; any failure is only printed.
            final String content = new String(msg, "UTF-8");
            Bundle args = new Bundle();
            args.putString("message", content);
            CommonService.actionCommonService(context, CommonService.ACTION_PUSH_MESSAGE, args);

        }catch(Exception uee){
            uee.printStackTrace();
        }

        // Returns false on every path, including after a caught exception.
        return false;
    }

    @Override
    public void onEvent(final Context context, final Event event, final Bundle extras) {
        try{
        if(Event.NOTIFICATION_OPENED.equals(event)){
            final String s = "收到通知附加消息： " + extras.toString();
            // Only receiveType 4 is parsed; other values go straight to the superclass handler.
            int receiveType = extras.getInt("receiveType");
            if(receiveType == 4) {
                String pushMsg = extras.getString("pushMsg");
                int type = 0;
                String cls = null;
                String pkg = null;
                String url = null;
                // Each array element is checked for type, class, package, url and id in that
                // order, and only the first key found is read. A later element overwrites an
                // earlier value: [{"type":3},{"url":"u"}] gives type 3 and url "u".
                JSONArray sJsonArray = new JSONArray(pushMsg);
                for(int i = 0; i < sJsonArray.length(); i++) {
                    JSONObject sJsonObject = sJsonArray.getJSONObject(i);
                    if(sJsonObject.has("type")) {
                        type = sJsonObject.getInt("type");
                    } else if(sJsonObject.has("class")) {
                        cls = sJsonObject.getString("class");
                    } else if(sJsonObject.has("package")) {
                        pkg = sJsonObject.getString("package");
                    } else if(sJsonObject.has("url")) {
                        url = sJsonObject.getString("url");
                    } else if(sJsonObject.has("id")) {
                        sJsonObject.getLong("id");
                    }
                }
                // Type 1 starts the explicit component pkg/cls when pkg is installed, otherwise it
                // opens url. Unlike types 2 and 3 it does not return, so super.onEvent still runs.
                if(type == 1) {
                    if(PackageUtil.isInstalledApk(pkg)) {
                        ComponentName component = new ComponentName(pkg, cls);
                        Intent sIntent = new Intent();
                        sIntent.setComponent(component);
                        // NEW_TASK is needed because the receiver's context is not an activity.
                        sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(sIntent);
                        StatisticsUtil.addPushOpenAppLog(0, pkg);
                    } else {
                        Util.openUrl(context, url);
                    }
                } else if(type == 2) {
                        // Type 2 loads url in MainActivity and returns, which skips super.onEvent.
                        StatisticsUtil.addPushOpenUrlLog(-1, url);
                        MainActivity.actionMainActivity(context, url);
                        return;
                } else if(type == 3) {
                    // Type 3 sends a VIEW intent for url, limited to pkg when one is given. It is
                    // logged as an app open in that case and as a URL open otherwise.
                    Intent sIntent  = new Intent(Intent.ACTION_VIEW);
                    sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    sIntent.setData(Uri.parse(url));
                    if(TextUtils.isEmpty(pkg)) {
                        StatisticsUtil.addPushOpenUrlLog(-1, url);
                    } else {
                        sIntent.setPackage(pkg);
                        StatisticsUtil.addPushOpenAppLog(0, pkg);
                    }
                    context.startActivity(sIntent);
                    return;
                }
            }
        }else if(Event.PLUGINRSP.equals(event)){
            final int reportType = extras.getInt("reportType", -1);
            final boolean isReportSuccess = extras.getBoolean("isReportSuccess", false);
        }
        super.onEvent(context, event, extras);
        }catch(Exception e){
            e.printStackTrace();
            super.onEvent(context, event, extras);
        }
    }
}
