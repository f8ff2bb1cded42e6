/*
 * Plain holder for one comment's author, text and display-formatted date.
 */
package com.dradaren.secretagent.adapter;

public class CommentInfo {
	public String username;
	public String comment;
	public String date; 
}
