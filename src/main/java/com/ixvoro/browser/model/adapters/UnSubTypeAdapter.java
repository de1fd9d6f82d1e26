package com.ixvoro.browser.model.adapters;

import android.content.Context;

import com.ixvoro.browser.entity.InformationFlowType;

import java.util.ArrayList;

/**
 * Grid of types not subscribed to: SubedTypeAdapter without its trailing tile.
 */
public class UnSubTypeAdapter extends SubedTypeAdapter {

	public UnSubTypeAdapter(Context context, ArrayList<InformationFlowType> list) {
		super(context, list);
	}

	@Override
	public int getCount() {
		return getData().size();
	}
}
