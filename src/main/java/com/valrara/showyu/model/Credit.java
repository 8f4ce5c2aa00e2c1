/*
 * Plain data holder pairing a code string with a label string.
 */
package com.valrara.showyu.model;

public class Credit {
	
	public String code;
	
	public String label;

}
