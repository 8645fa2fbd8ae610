package com.mellavel.AlarmyGmailFree;

/**
 * One contact group row in a list: a row whose name is the group's title, with the group's
 * account. Rows order by title, case-insensitively.
 */
public class GroupRowModel extends ContactRowModel {
	private String account;

	GroupRowModel(String id, String title, String account){
		super(id, title, null);
		this.account = account;
	}

	public String getTitle() {
		return getName();
	}
	public String getAccount() {
		return account;
	}
}
