/*
 * Keeps one process-wide list of connection-change callbacks behind a lazily created singleton.
 * Callers add and remove callbacks through that instance and read the live list to call
 * onConnectChange on each.
 */
package com.ixvoro.browser.net;

import java.util.ArrayList;

public class ConnectChangeListener {
	
	private static ConnectChangeListener changeListener;
	
	
	private ConnectChangeListener(){
		
	}
	
	public static ConnectChangeListener getInstance() {
		if (changeListener == null) {
			changeListener = new ConnectChangeListener();
		} 
		return changeListener;
	}
	
	private static ArrayList<ConnectChangeListenerInterface> listeners = new ArrayList<ConnectChangeListenerInterface>();
	
	public interface ConnectChangeListenerInterface{
		public void onConnectChange();
	}
	
	/**
	 * Duplicates are kept, and remove drops only one occurrence per call.
	 */
	public void setListener(ConnectChangeListenerInterface l){
		listeners.add(l);
	}
	
	public ArrayList<ConnectChangeListenerInterface> getListeners() {
		return listeners;
	}
	
	public void remove(ConnectChangeListenerInterface l){
		listeners.remove(l);
	}
	
	
	
}
