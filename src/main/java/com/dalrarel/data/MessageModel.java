package com.dalrarel.data;

import java.util.ArrayList;

/**
 * One batch of stored messages: their row ids and the JSON array text that is sent.
 */
class MessageModel {

	ArrayList<Long> ids = new ArrayList<Long>();
	String data;
}
