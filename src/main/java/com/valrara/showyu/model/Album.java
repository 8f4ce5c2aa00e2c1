/*
 * Serializable holder for an album's titles, cover, paging counters, note and an ordered list of
 * key/value pairs; addItem wraps each key and value in a new Pair and appends it.
 */
package com.valrara.showyu.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Album implements Serializable {
	
	public String title;
	
	public String subtitle;
	
	public String cover;
	
	public int total;
	
	public int page;
	
	public String note;
	
	public ArrayList<Pair> items = new ArrayList<Pair>();
	
	public void addItem(String key, String value) {
		Pair item = new Pair();
		item.key = key;
		item.value = value;
		items.add(item);
	}
	
	public class Pair implements Serializable {
		
		public String key;
		public String value;
		
	}

}
