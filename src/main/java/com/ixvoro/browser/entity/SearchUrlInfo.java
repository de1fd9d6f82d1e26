/*
 * Plain holder for a search entry's title, url and icon strings.
 */
package com.ixvoro.browser.entity;

public class SearchUrlInfo {
	public String title;
	public String url;
	public String icon;
	
	public SearchUrlInfo(){}
}
