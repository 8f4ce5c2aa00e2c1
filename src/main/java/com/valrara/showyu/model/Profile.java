/*
 * Plain holder for a user's nickname, avatar, level, score, signature and id.
 */
package com.valrara.showyu.model;

public class Profile {
	
	public String nickname;
	
	public String avatar;
	
	public int level;
	
	public int score;
	
	public String signature;
	
	public String userId;

}
