/*
 * Loads the white list from Controller into a private copy that the list adapter displays
 * directly. Each edit changes that copy first, and save() then refreshes the view and gives the
 * controller a new copy. The add button and the long-press handler are the only two writers, and
 * both end in save().
 */
package com.ixvoro.browser.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixvoro.browser.R;
import com.ixvoro.browser.controllers.Controller;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the ad-block white list: URL parts typed in the field are added, a long press on an entry
 * removes it. Every change is saved at once.
 */
public class AdBlockerWhiteListActivity extends Activity {

    /**
     * Working copy of the white list. The adapter shows it in order, so a list position is also
     * its index here.
     */
    private List<String> mList;
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mList = new ArrayList<String>(Controller.getInstance().getAdBlockWhiteList(this));
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mList);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText text = new EditText(this);
        text.setSingleLine();
        Button add = new Button(this);
        add.setText(R.string.lk_addweb);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String entry = text.getText().toString().trim();
                // Entries are trimmed first, so " foo " and "foo" count as the same entry. Empty
                // text and duplicates are dropped without saving.
                if (!TextUtils.isEmpty(entry) && !mList.contains(entry)) {
                    mList.add(entry);
                    save();
                }
                // The field is cleared even when the entry was rejected.
                text.setText(null);
            }
        });
        ListView listView = new ListView(this);
        listView.setAdapter(mAdapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                mList.remove(position);
                save();
                // Returning true marks the long press as handled.
                return true;
            }
        });
        layout.addView(text);
        layout.addView(add);
        layout.addView(listView);
        setContentView(layout);
    }

    private void save() {
        mAdapter.notifyDataSetChanged();
        // A fresh copy, so the controller never holds the list this screen keeps editing.
        Controller.getInstance().setAdBlockWhiteList(this, new ArrayList<String>(mList));
    }
}
