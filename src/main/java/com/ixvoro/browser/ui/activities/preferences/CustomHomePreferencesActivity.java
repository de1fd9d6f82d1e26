/*
 * Shows a preferences screen from R.xml.pref_custom_home whose title-bar checkbox needs an app
 * restart to take effect. Clicking that checkbox opens a dialog that cannot be cancelled.
 * Confirming saves unfinished downloads, closes the icon database, clears tracked notifications,
 * finishes the first registered activity and asks MainActivity to restart. Cancelling flips the
 * checkbox back. The dialog field is shared by the two button listeners, and each one dismisses
 * it.
 */
package com.ixvoro.browser.ui.activities.preferences;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebIconDatabase;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import com.actionbarsherlock.view.MenuItem;
import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.controllers.Controller;
import com.ixvoro.browser.providers.DownloadProviderWrapper;
import com.ixvoro.browser.ui.activities.MainActivity;

public class CustomHomePreferencesActivity extends BasePreferenceActivity {

	private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener;
	private CheckBoxPreference	hideTitleBarPref;
	private  AlertDialog				dialog;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		addPreferencesFromResource(R.xml.pref_custom_home);

		getListView().setCacheColorHint(getResources().getColor(R.color.none));
		getListView().setBackgroundResource(R.drawable.bg_list_item_whole);
		getListView().setPadding(0,0,0,0);
		getListView().setDividerHeight(getResources().getDimensionPixelSize(R.dimen.line));
		getListView().setSelector(R.drawable.buttons_bottom);


		// The cast assumes the list view sits in a LinearLayout. If the params are another type or
		// null, the exception is swallowed and the layout stays as inflated.
		try {
			android.widget.LinearLayout.LayoutParams sLayoutParams = (LinearLayout.LayoutParams) getListView().getLayoutParams();
			int default_margin = getResources().getDimensionPixelOffset(R.dimen.view_default_margin);
			int padding = getResources().getDimensionPixelOffset(R.dimen.window_padding_top);
			sLayoutParams.setMargins(0, 0, 0, 0);
		} catch (Exception e) {
		}


		hideTitleBarPref = (CheckBoxPreference) findPreference("GeneralHideTitleBars");
		// By the time this listener runs, CheckBoxPreference has already toggled and stored its
		// new value, so the restart dialog acts on a change that is already saved. Returning true
		// marks the click as handled.
		hideTitleBarPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				askForRestart();
				return true;
			}
		});

		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void askForRestart() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		View sView=View.inflate(this, R.layout.hinttitledialog, null);
		builder.setView(sView);
		TextView tv_ensure=(TextView) sView.findViewById(R.id.tv_ensure);
		TextView tv_cancel=(TextView) sView.findViewById(R.id.tv_cancel);
		TextView content=(TextView) sView.findViewById(R.id.content);
		content.setText(R.string.PreferencesActivity_RestartDialogMessage);

		// Because the dialog cannot be cancelled, back or an outside touch cannot close it; the
		// user must either restart or revert the checkbox.
		builder.setCancelable(false);

		tv_ensure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unfinished downloads are written to the content provider before the restart
				// finishes the running activity and relaunches.
				DownloadProviderWrapper.insertUnfinishDownload(getContentResolver(), Controller.getInstance().getDownloadList());
				WebIconDatabase.getInstance().close();
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				List<String> tempList=Controller.getInstance().getNitisList();
				// Each tracked key is parsed as an int notification id. A non-numeric key would
				// throw NumberFormatException and stop the restart part-way.
				for (String key : tempList) {
					mNotificationManager.cancel(Integer.parseInt(key));
				}
				if (MyApp.getInstance().getActivityList().size() >0) {
					// Only the first entry of MyApp's activity list is finished here, for example
					// a PreferencesActivity that added itself in its onCreate.
					MyApp.getInstance().getActivityList().get(0).finish();
				}
				MainActivity.INSTANCE.restartApplication();
				dialog.dismiss();
				
			}
		});

		tv_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel undoes the toggle the checkbox already made, which also writes the
				// previous value back to preferences.
				hideTitleBarPref.setChecked(!hideTitleBarPref.isChecked());
				dialog.dismiss();
			}
		});


		// The dialog field is assigned here, before show, so both button listeners find it set
		// when they dismiss.
		dialog=	builder.create();
		dialog.setView(sView, 0, 0, 0, 0);
		dialog.show();
	}



}
