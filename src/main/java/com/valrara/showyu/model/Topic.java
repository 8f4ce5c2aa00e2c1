package com.valrara.showyu.model;

import java.util.List;
import java.util.Locale;

public class Topic {
	
	public String id;
	
	public String name;
	
	public Member owner;
	
	public List<Member> replies;

	/**
	 * Topics match by name, ignoring case; a non-Topic argument, null or a topic without a name falls
	 * back to identity comparison.
	 */
	@Override
	public boolean equals(Object o) {
		try {
			Topic other = (Topic) o;
			return name != null && other != null ? name.equalsIgnoreCase(other.name) : super.equals(o);
		} catch (ClassCastException e) {
			e.printStackTrace();
			return super.equals(o);
		}
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.toLowerCase(Locale.ROOT).hashCode();
	}

}
