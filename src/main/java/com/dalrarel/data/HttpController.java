/*
 * Posts JSON to the config and report endpoints on one shared worker thread. getConfig stores the
 * config answer through PreferencesHelper, and sendManyData sends one stored batch and then
 * deletes its rows through MessageUtils. Both go through post, which throws on any status other
 * than 200. A failed request is only logged, so nothing is stored or deleted.
 */
package com.dalrarel.data;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Network side of the data agent. Requests run one after another on a worker thread, since the
 * agent is called from the main thread.
 */
class HttpController {

	private static final String CONFIG_URL = "http://mapi.adserver.example:8081/public/v1/dt/config.json";
	private static final String REPORT_URL = "http://mapi.adserver.example:8081/public/v1/dt/report.json";
	private static final int TIMEOUT = 15000;

	private static HttpController instance;
	/**
	 * A single thread runs queued requests strictly in submission order, so two batch sends never
	 * overlap.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	static synchronized HttpController getInstance() {
		if (instance == null) {
			instance = new HttpController();
		}
		return instance;
	}

	/** Asks for the agent config and stores the answer (its "data" object, or the whole answer). */
	void getConfig(Context context, final String requestJson) {
		// The helper is fetched on the calling thread. The worker then only writes through it.
		final PreferencesHelper helper = PreferencesHelper.getInstance(context);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The answer must be a JSON object; anything else throws here and the stored
					// config is left unchanged.
					JSONObject answer = new JSONObject(post(CONFIG_URL, requestJson));
					JSONObject data = answer.optJSONObject("data");
					helper.saveConfig(data != null ? data : answer);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** Sends one stored batch and deletes it once the server took it. */
	void sendManyData(Context context, final MessageModel model) {
		final Context appContext = context.getApplicationContext();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// A batch with no data (no rows read) is skipped. The report switch is read
					// when the job runs, not when it was queued.
					if (model.data != null && PreferencesHelper.getInstance(appContext).reportEnable()) {
						// getReportUrl can throw on a malformed stored list; the catch below then
						// keeps the batch for a later try.
						post(PreferencesHelper.getInstance(appContext).getReportUrl(REPORT_URL), model.data);
						// Rows are deleted only after post returned normally. If the process dies
						// between the two steps, the same batch is sent again later.
						MessageUtils.deleteMsg(appContext, model);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private String post(String url, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream os = conn.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode() + " for " + url);
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// read gives -1 at end of stream and at least one byte otherwise, so the loop stops
			// only at the end.
			while ((n = is.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			is.close();
			return bos.toString("UTF-8");
		} finally {
			// Runs on success and on every throw, including the non-200 case.
			conn.disconnect();
		}
	}
}
