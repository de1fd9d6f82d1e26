/*
 * Presents the bar-duration setting as a single-choice list in a dialog-styled activity. Display
 * labels come from BarDurationEntries and stored values come from BarDurationValues, matched by
 * index. The current value is read under "GeneralBarsDuration" and falls back to "6000" when
 * absent or empty. Tapping a row saves that row's value and closes the dialog, while Cancel closes
 * without saving.
 */
package com.ixvoro.browser.ui.activities.preferences;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixvoro.browser.R;
import com.ixvoro.browser.utils.SPUtil;

public class GeneralBarsDurationDialog extends Activity{
	TextView title;
	ListView list;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.preference_list_layout);
		title=(TextView) findViewById(R.id.title);
		title.setText(R.string.PreferencesActivity_BarDurationPreferenceTitle);
		list=(ListView) findViewById(R.id.list);
		// Despite the local names, values holds the labels shown and valuesName holds the stored
		// values. Both arrays must have the same length and order, since one row position indexes
		// both.
		String[] values=getResources().getStringArray(R.array.BarDurationEntries);
		String[] valuesName=getResources().getStringArray(R.array.BarDurationValues);
		String select=SPUtil.getInstant(this).get("GeneralBarsDuration", "6000").toString();
		if (select.equals("")) {
			select="6000";
		}
		// The adapter receives the stored values first and the labels second, matching its
		// constructor's parameter order.
		ListAdapter adapter=new ListAdapter(valuesName, values, select);
		list.setAdapter(adapter);
		Button cancel=(Button) findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		final String[] temp=valuesName;
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
				// arg2 is the tapped position, so the value saved is the BarDurationValues entry
				// aligned with the label the user saw.
				SPUtil.getInstant(GeneralBarsDurationDialog.this).save("GeneralBarsDuration", temp[arg2]);
				finish();
				
			}
			
		});
	}
	
	/**
	 * Builds one row per label. The radio button is checked only where the stored value at that
	 * position equals the current selection. For example, if select is "6000" and valuesName[2] is
	 * "6000", only row 2 shows as checked.
	 */
	public class ListAdapter extends BaseAdapter{
		String[] values;
		String select;
		String[] valuesName;
		public ListAdapter(String[] valuesName,String[] values, String select){
			this.values=values;
			this.select=select;
			this.valuesName=valuesName;
		}
		@Override
		public int getCount() {
			return values.length;
		}

		@Override
		public Object getItem(int position) {
			return values[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(GeneralBarsDurationDialog.this).inflate(R.layout.preference_list_item_layout, null);
			TextView txt=(TextView) view.findViewById(R.id.txt);
			txt.setText(values[position]);
			RadioButton check=(RadioButton) view.findViewById(R.id.check);
			if (valuesName[position].equals(select)) {
				check.setChecked(true);
			}else {
				check.setChecked(false);
			}
			return view;
		}
		

	}
}
