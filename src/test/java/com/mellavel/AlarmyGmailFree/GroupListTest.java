/*
 * Drives the group list screen the same way the contact tests drive theirs: three groups are
 * seeded, the screen opens from its settings item, and rows, the selected count in the title,
 * stored GROUP rows and preview playback are checked. Only groups not marked deleted are listed,
 * sorted by title ignoring case, so family comes before Work. Release and set act only on GROUP
 * rows, leaving CONTACT rows with the same id untouched.
 */
package com.mellavel.AlarmyGmailFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.ListView;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class GroupListTest extends ScreenTest {
    private static final int GROUP = DBOpener.TYPE_GMAIL_SOUND_FOR_GROUP;
    private DBOpener db;

    /** Work (1) and family (2, no account) are listed; Old (3) is deleted. */
    @Before
    public void setUpGroups() {
        // Work is group 1, family (group 2) has a null account that its row shows as "", and Old
        // (group 3) is marked deleted, so it is not listed.
        group(1, "Work", "me@gmail.com", 0);
        group(2, "family", null, 0);
        group(3, "Old", "me@gmail.com", 1);
        db = new DBOpener(context);
    }

    private ListView open() {
        return openFromSettings(R.string.config_set_gmail_alarm_group_key, GroupList.class).getListView();
    }


    @Test
    public void listShowsLiveGroupsSortedWithAccountAndToneTitle() {
        db.insertAlarmyInfo("1", GROUP_TONE.toString(), "Chime", GROUP);
        ListView list = open();

        // Two rows only, since Old is deleted; family sorts ahead of Work when case is ignored.
        assertEquals(2, list.getChildCount());
        assertEquals("family", text(list.getChildAt(0), R.id.title));
        assertEquals("", text(list.getChildAt(0), R.id.account));
        assertEquals("Work", text(list.getChildAt(1), R.id.title));
        assertEquals("me@gmail.com", text(list.getChildAt(1), R.id.account));
        assertEquals("Chime", text(list.getChildAt(1), R.id.gmail));
        assertEquals("Tone by group (0 selected)", title(list));
    }

    @Test
    public void checkOneAllAndNone() {
        checkOneAllAndNone(open(), "Tone by group");
    }

    @Test
    public void setToneStoresARowForEachCheckedGroup() throws InterruptedException {
        ListView list = open();
        // Row 1 is Work, group 1, so only id "1" gets a row.
        toggle(list, 1);
        String toneTitle = setTone(list, GROUP_TONE);
        assertEquals(GROUP_TONE.toString(), db.getPath(context, "1", GROUP));
        assertNull(db.getPath(context, "2", GROUP));
        assertEquals(toneTitle, text(list.getChildAt(1), R.id.gmail));

        toggle(list, 0);
        // With family (id "2") checked as well, a null tone stores the title "Silent" with an
        // empty path for it.
        assertEquals("Silent", setTone(list, null));
        assertEquals("", db.getPath(context, "2", GROUP));
        assertEquals("Tone by group (0 selected)", title(list));
    }

    @Test
    public void releaseToneRemovesCheckedRowsOrAllAtOnce() throws InterruptedException {
        db.insertAlarmyInfo("1", GROUP_TONE.toString(), "Chime", GROUP);
        db.insertAlarmyInfo("2", GROUP_TONE.toString(), "Chime", GROUP);
        // A CONTACT row under id "1" shows that releasing on this screen removes only the GROUP
        // row with that id.
        db.insertAlarmyInfo("1", TONE.toString(), "Bell", DBOpener.TYPE_GMAIL_SOUND_FOR_CONTACT);
        ListView list = open();
        // Row 1 is Work, so only group 1's row is released; group 2 keeps its tone.
        toggle(list, 1);
        release(list);
        assertNull(db.getPath(context, "1", GROUP));
        assertEquals(GROUP_TONE.toString(), db.getPath(context, "2", GROUP));
        assertEquals("", text(list.getChildAt(1), R.id.gmail));

        chooseMenu((Activity) list.getContext(), "Check all");
        release(list);
        assertNull(db.getPath(context, "2", GROUP));
        assertEquals(TONE.toString(), db.getPath(context, "1", DBOpener.TYPE_GMAIL_SOUND_FOR_CONTACT));
    }

    @Test
    public void previewPlaysTheGroupsToneElseTheBasicSound() {
        pref.edit().putString(key(R.string.config_gmail_set_basic_key), BASIC_TONE.toString()).commit();
        db.insertAlarmyInfo("1", GROUP_TONE.toString(), "Chime", GROUP);
        ListView list = open();

        // Tapping a group plays its tone straight away with no address dialog; family in row 0 has
        // no tone, so the basic sound plays.
        tap(list, 1);
        assertEquals(DataSource.toDataSource(context, GROUP_TONE), player.getDataSource());
        tap(list, 0);
        assertEquals(DataSource.toDataSource(context, BASIC_TONE), player.getDataSource());

        // Once the group tone fails to load, the can't-find-ringtone toast shows.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, GROUP_TONE), new IOException());
        tap(list, 1);
        assertEquals(key(R.string.msg_cant_find_ringtone), ShadowToast.getTextOfLatestToast());
    }
}
