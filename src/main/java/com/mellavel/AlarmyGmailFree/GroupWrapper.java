/*
 * Holds one list row's view and finds its title, account, tone and checkbox children on first
 * access, caching each so a recycled row skips repeated findViewById calls.
 */
package com.mellavel.AlarmyGmailFree;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

//TextView, CheckBox を持つViewオブジェクト
class GroupWrapper {
	View base;
	TextView title = null;
	TextView account = null;
    TextView gmail = null;
    CheckBox checkBox = null;

	/**
	 * base is the inflated grouprow view; AlarmyAdapter keeps this wrapper in its tag.
	 */
	GroupWrapper(View base) {
		this.base = base;
	}

	public TextView getTitle() {
		if (title == null) {
			title = (TextView) base.findViewById(R.id.title);
		}

		return title;
	}

	public TextView getAccount() {
		if (account == null) {
			account = (TextView) base.findViewById(R.id.account);
		}
		
		return account;
	}

    public TextView getGmail() {
        if (gmail == null) {
            gmail = (TextView) base.findViewById(R.id.gmail);
        }
        
        return gmail;
    }

    public CheckBox getCheckBox() {
        if (checkBox == null) {
            checkBox = (CheckBox) base.findViewById(R.id.checkBox);
        }
        
        return checkBox;
    }
}
