/*
 * Holds one contact group row: its id, title and account, a gmail value that starts null and is
 * set later, and a checked flag that list code flips through setChecked. compareTo orders rows by
 * title ignoring case, so "family" sorts before "Work", and a null title counts as "", ahead of
 * every non-empty title.
 */
package com.mellavel.AlarmyGmailFree;

/**
 * One contact group row in a list. Rows order by title, case-insensitively.
 */
public class GroupRowModel implements Comparable<Object> {
	private String id;
	private String title;
	private String account;
	private String gmail;
	private boolean isChecked;

	GroupRowModel(String id, String title, String account){
		this.id = id;
		this.title = title;
		this.account = account;
		// Starts with no gmail (not loaded yet) and unchecked.
		this.gmail = null;
		this.isChecked = false;
	}

	public String getId() {
		return id;
	}
	public String getTitle() {
		return title;
	}
	public String getAccount() {
		return account;
	}
	public String getGmail() {
		return gmail;
	}
	public void setGmail(String gmail) {
		this.gmail = gmail;
	}
	public boolean isChecked() {
		return isChecked;
	}
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	@Override
	public int compareTo(Object another) {
		String strThis = "";
		String strAnother = "";

		if(title != null){
			strThis = title;
		}
		// The argument must be a GroupRowModel, or this cast throws ClassCastException.
		if(((GroupRowModel)another).title != null){
			strAnother = ((GroupRowModel)another).title;
		}

		return strThis.compareToIgnoreCase(strAnother);
	}
}
