/*
 * Plain holder for one attached item's id, descriptive text, cover, author, link and count.
 */
package com.valrara.showyu.model;

public class Attachment {
	
	public String id;
	
	/** 标题 */
	public String title;
	
	/** 摘要 */
	public String summary;
	
	/** 封面 */
	public String cover;
	
	/** 作者 */
	public String author;
	
	/** 链接 */
	public String url;
	
	public int count;

}
