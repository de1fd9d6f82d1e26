/*
 * Hosts the main preferences screen from R.xml.preferences_activity and keeps MainActivity in step
 * with it. A shared-preference listener registered in onCreate calls
 * MainActivity.INSTANCE.applyPreferences on every change. onDestroy unregisters that listener and
 * removes the activity from MyApp's activity list, which it joined on creation. The user-agent
 * entry opens a dialog that pairs a preset spinner with a text field and saves the text on OK. The
 * update entry runs a version check on a background thread and reports the result as a toast
 * through a Handler.
 */
package com.ixvoro.browser.ui.activities.preferences;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.R;
import com.ixvoro.browser.net.HttpController;
import com.ixvoro.browser.ui.activities.AdBlockerWhiteListActivity;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.ui.dialog.CustomAlertDialogBuilder;
import com.ixvoro.browser.utils.Constants;
import com.ixvoro.browser.utils.Util;

public class PreferencesActivity extends BasePreferenceActivity {

	/**
	 * Kept in a field because SharedPreferences holds its change listeners only weakly. A listener
	 * referenced nowhere else could be garbage-collected and stop firing.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Joining MyApp's activity list lets other screens finish this one, such as the restart
		// flow that finishes the first listed activity. onDestroy removes it again.
		MyApp.getInstance().getActivityList().add(this);

		addPreferencesFromResource(R.xml.preferences_activity);

		getListView().setBackgroundColor(getResources().getColor(R.color.white));

		getListView().setCacheColorHint(getResources().getColor(R.color.none));
		getListView().setSelector(new ColorDrawable(0));
		getListView().setBackgroundResource(R.drawable.bg_list_item_whole);
		getListView().setPadding(0,0,0,0);
		getListView().setDividerHeight(getResources().getDimensionPixelSize(R.dimen.line));
		getListView().setSelector(R.drawable.buttons_bottom);
		// Both orientations end up left-aligned with zero margins. The cast assumes a LinearLayout
		// parent, and any exception from it or from a null is swallowed, leaving the layout as
		// inflated.
		try{
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				DisplayMetrics dm = getResources().getDisplayMetrics(); 

				int screenWidth = dm.widthPixels;
				int screenHeight = dm.heightPixels;
				android.widget.LinearLayout.LayoutParams sLayoutParams = (LinearLayout.LayoutParams) getListView().getLayoutParams();
				sLayoutParams.gravity = Gravity.LEFT;
				sLayoutParams.setMargins(0, 0, 0, 0);
				getListView().setLayoutParams(sLayoutParams);
			}else{
				android.widget.LinearLayout.LayoutParams sLayoutParams = (LinearLayout.LayoutParams) getListView().getLayoutParams();
				sLayoutParams.gravity = Gravity.LEFT;
				sLayoutParams.setMargins(0, 0, 0, 0);
				getListView().setLayoutParams(sLayoutParams);
			}
		}catch (Exception e) {}

		Preference sPreference = findPreference("BrowserUserAgent");
		sPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				showUserAgentDialog();
				return true;
			}
		});

		//检查最新版本
		Preference checkUpdate = findPreference("CheckUpdate");
		checkUpdate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The check runs on a new thread so the call does not block the UI thread. Its
				// outcome comes back through handler.
				new Thread(){
					public void run() {
						HttpController.getInstance().checkAppUpdate(handler,2);
					}
				}.start();

				return true;
			}
		});

		// Attach a listener to the changed preferences
		mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

				// Runs for any key change, including the user-agent commit below, so MainActivity
				// re-applies preferences after each write.
				MainActivity.INSTANCE.applyPreferences();

			}
		};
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

	/**
	 * Created on the UI thread while the activity is constructed, so messages posted from the
	 * update thread are handled there and can show toasts. A what of 1 means no connection, and
	 * any other code is reported as already the latest version.
	 */
	private Handler handler=new Handler(){//处理网络传过来的消息
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Toast.makeText(PreferencesActivity.this, R.string.net_unconnect, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(PreferencesActivity.this, R.string.latest_version, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Builds the about view with the app version, license and URL text, and shows it in a dialog
	 * whose OK button only closes it.
	 */
	private void openAboutActivity() {
		View sView = LayoutInflater.from(this).inflate(R.layout.about_activity, null);

		TextView versionText = (TextView) sView.findViewById(R.id.AboutActivity_VersionText);
		versionText.setText(getString(R.string.AboutActivity_VersionText) + " " + Util.getAppVersion());

		TextView licenseText = (TextView) sView.findViewById(R.id.AboutActivity_LicenseText);
		licenseText.setText(getString(R.string.AboutActivity_LicenseText) + " " + getString(R.string.AboutActivity_LicenseTextValue));

		TextView urlText = (TextView) sView.findViewById(R.id.AboutActivity_UrlText);
		urlText.setText(getString(R.string.AboutActivity_UrlTextValue));

		new CustomAlertDialogBuilder(this).setPositiveButton(R.string.Commons_Ok, null).setView(sView)
		.create().show();
	}

	private void openWhiteListActivity() {
		Intent i = new Intent(this, AdBlockerWhiteListActivity.class);
		this.startActivity(i);
	}

	private void showUserAgentDialog() {
		View sView = LayoutInflater.from(this).inflate(R.layout.preference_user_agent, null);
		final EditText sCustomEditText = (EditText) sView.findViewById(R.id.BaseSpinnerCustomPreferenceEditText);
		final Spinner spinner = (Spinner) sView.findViewById(R.id.BaseSpinnerCustomPreferenceSpinner);
		spinner.setPromptId(R.string.UserAgentPreferenceActivity_Prompt);

		// The code treats spinner position 0 as the default agent, 1 as desktop and 2 as custom,
		// so R.array.UserAgentValues must list them in that order.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.UserAgentValues, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		// The initial state is restored before the listener is attached. When the spinner later
		// reports its starting position, case 2 keeps a stored custom string, because it clears
		// only the two preset strings.
		setSpinnerValueFromPreferences(spinner, sCustomEditText);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> av, final View v, final int position, final long id) {
				switch (position) {
				case 0:
					sCustomEditText.setEnabled(false);
					sCustomEditText.setText(Constants.USER_AGENT_DEFAULT);
					break;
				case 1:
					sCustomEditText.setEnabled(false);
					sCustomEditText.setText(Constants.USER_AGENT_DESKTOP);
					break;
				case 2:
					sCustomEditText.setEnabled(true);
					// Switching to custom clears the field only if it still holds a preset, so
					// text the user typed earlier is kept.
					if(sCustomEditText.getText().toString().equals(Constants.USER_AGENT_DEFAULT) || sCustomEditText.getText().toString().equals(Constants.USER_AGENT_DESKTOP))
						sCustomEditText.setText(null);
					break;
				default:
					sCustomEditText.setEnabled(false);
					sCustomEditText.setText(Constants.USER_AGENT_DEFAULT);
					break;
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> av) {

			}
		});

		CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
		builder.setView(sView)
		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Whatever the field holds is saved, preset or custom. commit writes synchronously
				// and fires the change listener registered in onCreate.
				SharedPreferences.Editor sEditor = PreferenceManager.getDefaultSharedPreferences(PreferencesActivity.this).edit();
				sEditor.putString("BrowserUserAgent", sCustomEditText.getText().toString());
				sEditor.commit();
			}
		})
		.setNegativeButton(R.string.btn_cancel, null)
		.create().show();
	}

	/**
	 * Maps the stored agent back to a spinner position. An exact match with the default or desktop
	 * constant selects 0 or 1 and locks the field. Anything else selects 2, enables the field and
	 * shows the stored text. A missing key falls back to the default agent.
	 */
	protected void setSpinnerValueFromPreferences(final Spinner spinner, final EditText editText) {
		final String currentUserAgent = PreferenceManager.getDefaultSharedPreferences(this).getString("BrowserUserAgent", Constants.USER_AGENT_DEFAULT);

		if (currentUserAgent.equals(Constants.USER_AGENT_DEFAULT)) {
			spinner.setSelection(0);
			editText.setEnabled(false);
			editText.setText(Constants.USER_AGENT_DEFAULT);
		} else if (currentUserAgent.equals(Constants.USER_AGENT_DESKTOP)) {
			spinner.setSelection(1);
			editText.setEnabled(false);
			editText.setText(Constants.USER_AGENT_DESKTOP);
		} else {
			spinner.setSelection(2);
			editText.setEnabled(true);
			editText.setText(currentUserAgent);
		}
	}

	@Override
	protected void onDestroy() {
		MyApp.getInstance().getActivityList().remove(this);
		// Unregistering here stops further applyPreferences calls from this screen once it is
		// destroyed.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
		super.onDestroy();
	}
}
