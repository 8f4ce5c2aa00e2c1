package com.valrara.showyu.model;

/**
 * A topic's owner or replier.
 */
public class Member {
	
	/**
	 * Both fields are null until filled.
	 */
	public String path;
	
	public String userId;

}
