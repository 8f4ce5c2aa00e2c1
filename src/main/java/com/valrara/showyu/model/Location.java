/*
 * Plain data holder for a location's code, name and region.
 */
package com.valrara.showyu.model;

public class Location {
	
	public String code;
	
	public String name;
	
	public String region;

}
