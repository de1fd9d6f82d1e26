/*
 * Builds and sends one statistics upload on a background thread. doInBackground writes a header of
 * device and app fields, passes each through StatisticsUtil.format and ends it with "_", then
 * closes the header with "|". It appends the stored log text from StatisticsWrapper and posts the
 * whole string through HttpController. StatisticsUtil.startUploadLogTask creates and executes each
 * instance.
 */
package com.ixvoro.browser.log;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.net.HttpController;
import com.ixvoro.browser.net.NetworkStatus;
import com.ixvoro.browser.providers.StatisticsWrapper;
import com.ixvoro.browser.utils.Crc32Util;
import com.ixvoro.browser.utils.PullXmlUtil;
import com.ixvoro.browser.utils.SettingInfo;
import com.ixvoro.browser.utils.Util;

public class UploadLogTask extends AsyncTask<String, String, String>{

	@Override
	protected String doInBackground(String... params) {
		try {
			// The same timestamp string is the first field and the key argument to
			// Util.encryptString for the IMEI, so both use one value.
			String strTime = String.valueOf(System.currentTimeMillis());
			StringBuffer bf = new StringBuffer();
			// Each header field, the last one included, is followed by "_", so the header ends
			// "_|" before the logs.
			append(bf, strTime).append(StatisticsUtil.LOG_SPLITE_1);
			
			append(bf, Util.getTMobileName()).append(StatisticsUtil.LOG_SPLITE_1);
			int net = NetworkStatus.getInstance().getNetWorkState();
			append(bf, net).append(StatisticsUtil.LOG_SPLITE_1);
			append(bf, Util.encryptString(Util.getIMEI(), strTime)).append(StatisticsUtil.LOG_SPLITE_1);
			append(bf, Util.getChannel()).append(StatisticsUtil.LOG_SPLITE_1);
			String phoneType = Util.getDeviceName();
			append(bf, phoneType).append(StatisticsUtil.LOG_SPLITE_1);
			append(bf, Util.getAppVersionCode()).append(StatisticsUtil.LOG_SPLITE_1);
			append(bf, Util.getSdkVersion()).append(StatisticsUtil.LOG_SPLITE_1);
			String apkCrc = Crc32Util.getApkFileSFCrc32(MyApp.getInstance().getApplicationInfo().sourceDir);
			append(bf, apkCrc).append(StatisticsUtil.LOG_SPLITE_1);
			append(bf, Util.getAppVersion()).append(StatisticsUtil.LOG_SPLITE_1);
			append(bf, MyApp.getInstance().getPackageName()).append(StatisticsUtil.LOG_SPLITE_1);
			append(bf, PullXmlUtil.getRomBuild()).append(StatisticsUtil.LOG_SPLITE_1);
			bf.append(StatisticsUtil.LOG_SPLITE_3);
			String str = StatisticsWrapper.getLogs();
			// Stored logs are appended unformatted because they carry their own separators. With
			// cppa false the header is sent even with no logs, and a null str then appends nothing.
			if(!TextUtils.isEmpty(str) || !SettingInfo.getInstance().cppa){
				if(str != null) bf.append(str);
				HttpController.getInstance().uploadStatistics(bf.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The result is unused, and onPostExecute adds nothing beyond the base call.
		return null;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}
	
	private StringBuffer append(StringBuffer bf,String value){
		// A null value makes format throw; the catch in doInBackground then drops the whole
		// upload.
		return bf.append(StatisticsUtil.format(value));
	}
	private StringBuffer append(StringBuffer bf,int value){
		return bf.append(StatisticsUtil.format(String.valueOf(value)));
	}

}
