package com.valrara.showyu.model;

import java.util.List;

public class Topic {
	
	public String id;
	
	public String name;
	
	public Member owner;
	
	public List<Member> replies;

	/**
	 * Topics match by name, ignoring case; a non-Topic argument falls back to identity comparison.
	 */
	@Override
	public boolean equals(Object o) {
		try {
			Topic other = (Topic) o;
			return name.equalsIgnoreCase(other.name);
		} catch (ClassCastException e) {
			e.printStackTrace();
			return super.equals(o);
		}
	}

}
