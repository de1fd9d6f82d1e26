/*
 * Callback for connection-type changes: the argument is one of these constants, with -1 meaning no
 * connection and 0 unknown.
 */
package com.ixvoro.browser.net;

public interface ConnectionListener {
	public final static int CONN_NONE = -1;
	public final static int CONN_UNKNOWN = 0;
	public final static int CONN_WIFI = 1;
	public final static int CONN_2G = 2;
	public final static int CONN_3G = 3;
	public final static int CONN_4G = 4;

	public void connectionStateChanged(int connectionType);
}
