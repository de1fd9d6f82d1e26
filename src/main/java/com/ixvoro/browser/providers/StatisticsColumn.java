/*
 * Column names for the statistics table; the row id reuses BaseColumns._ID.
 */
package com.ixvoro.browser.providers;

import android.provider.BaseColumns;

interface StatisticsColumn {
	String COLUMN_RECORD_ID = BaseColumns._ID;
	String COLUMN_ACTION = "action";
	String COLUMN_TIME = "time";
	String COLUMN_DATA = "data";
}
