/*
 * Holds one event id and its parameter map as given; nothing in the class changes them, so count
 * stays 1 and sum stays 0.0.
 */
package com.dalrarel.data;

import java.util.Map;

/**
 * One counted event: count 1 and no sum unless set.
 */
class EventObject {

	private String eventId;
	private Map<String, String> parameters;
	private int count = 1;
	private double sum;

	EventObject(String eventId, Map<String, String> parameters) {
		this.eventId = eventId;
		this.parameters = parameters;
	}

	String getEventId() {
		return eventId;
	}

	int getCount() {
		return count;
	}

	Map<String, String> getParameters() {
		return parameters;
	}

	double getSum() {
		return sum;
	}
}
