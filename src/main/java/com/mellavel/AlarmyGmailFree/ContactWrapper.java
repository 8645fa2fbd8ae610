/*
 * Holds a row view and caches its photo, name, Gmail and checkbox child views, so each
 * findViewById runs once per row.
 */
package com.mellavel.AlarmyGmailFree;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

class ContactWrapper {
    View base;
    ImageView img = null;
    TextView name = null;
    TextView gmail = null;
    CheckBox checkBox = null;

    ContactWrapper(View base) {
        this.base = base;
    }

    ImageView getImg() {
        // The lookup happens on the first call only; if the row has no view with this id the
        // result is null and the lookup repeats on the next call.
        if (img == null) {
            img = (ImageView) base.findViewById(R.id.photo);
        }
        return (img);
    }

    public TextView getName() {
        if (name == null) {
            name = (TextView) base.findViewById(R.id.name);
        }
        return (name);
    }

    public TextView getGmail() {
        if (gmail == null) {
            gmail = (TextView) base.findViewById(R.id.gmail);
        }
        return (gmail);
    }

    public CheckBox getCheckBox() {
        if (checkBox == null) {
            checkBox = (CheckBox) base.findViewById(R.id.checkBox);
        }
        return (checkBox);
    }
}
