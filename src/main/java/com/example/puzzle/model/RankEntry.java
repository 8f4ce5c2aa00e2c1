package com.example.puzzle.model;

/**
 * One row of a picture's ranking: the rank, the player's nickname and phone, and the time taken.
 */
public class RankEntry {
	/**
	 * Kept as a string and displayed without parsing.
	 */
	private String time;
	private String nickname;
	private String phone;
	/**
	 * Set by the server, not by list position.
	 */
	private int rank;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}
}
