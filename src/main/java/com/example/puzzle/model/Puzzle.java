package com.example.puzzle.model;

import java.io.Serializable;

/**
 * One puzzle picture of the list: its id, its url and its status (1 once the user has completed it).
 */
public class Puzzle implements Serializable {
	/**
	 * Serializable so the object can travel as the "puzzle" Intent extra. Any new field must be
	 * serializable too.
	 */
	private String id;
	/**
	 * 0 means not yet done, 1 means done.
	 */
	private int status;
	private String url;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
