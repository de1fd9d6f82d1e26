package com.ixvoro.browser.entity;

/**
 * Common fields of the navigation site entries.
 */
public class BaseWebInfo {
	public String title;
	public String url;
	public String icon;
}
