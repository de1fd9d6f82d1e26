/*
 * Exposes one method to web page script that acts only on an information-flow entry of type "3":
 * it starts a download for the first listed package that is not installed, or launches the first
 * package when every listed package is already installed. The context and entry are fixed at
 * construction and read again on each call.
 */
package com.ixvoro.browser.utils;

import android.content.Context;
import android.widget.Toast;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.download.DownloadService;
import com.ixvoro.browser.entity.InformationAdItem;
import com.ixvoro.browser.entity.InformationFlow;
import com.ixvoro.browser.net.NetworkStatus;

public class JavaScriptinterface {

    private Context context;
    private InformationFlow mInfo;

    public JavaScriptinterface(Context context,
            InformationFlow info ) {// JavaScript脚本交互
        this.context = context;
        mInfo = info;
    }

    /**
     * This annotation is what makes the method callable from page JavaScript through a WebView.
     */
    @android.webkit.JavascriptInterface
    public void Down()
    {

        try {

            if (NetworkStatus.getInstance().isConnected()) {
                if (mInfo.type!=null &&mInfo.type .equals("3") ) {
                    boolean isAllDown = true;
                    for (int i = 0; i < mInfo.infoAdItem.size(); i++) {
                        String down = mInfo.infoAdItem.get(i).packagename;
                        android.util.Log.e("dyr----------------", "down = " + down);
                        // The loop stops at the first uninstalled package it can download, so each
                        // call starts at most one download. For items A (installed) and B (not), B
                        // is downloaded and nothing is launched. When the SD card is unavailable
                        // the loop keeps going, showing one toast per uninstalled item.
                        if (!PackageUtil.isInstalledApk(context, down)) {
                            isAllDown = false;
                            
                            if(Util.isSDCardAvailable()){
                                InformationAdItem downItem = mInfo.infoAdItem.get(i);
                                DownloadService.downloadUrlWithId(context, 3, downItem.itemurl, down);
                                break;
                            } else {
                                MyApp.getInstance().showToast(R.string.sdcard_unavailable);
                            }
                        }
                    }   
                    // An empty item list leaves isAllDown true, so the size check is what keeps
                    // the launch from running.
                    if (mInfo.infoAdItem.size() > 0  &&isAllDown) {
                        PackageUtil.startApp(mInfo.infoAdItem.get(0).packagename); 
                    }
                    
                }
            } else {
                Toast.makeText(context,R.string.net_unconnect, Toast.LENGTH_SHORT).show();
                
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

}
