package com.valrara.showyu.model;

/**
 * The current user's row from the user table, as AccountManager reads it.
 */
public class User {
	
	public String id;
	
	public String name;
	
	public String phone;
	
	public String token;
	
	public String imToken;
	
	public String headIcon;
	
	public String shopId;
	
	public String description;
	
	public String employeeNumber;
	
	public String position;
	
	public String label;
	
	/**
	 * These ints read as 0 when the row leaves them unset.
	 */
	public int sex;
	
	public int type;
	
	public int isManager;

}
