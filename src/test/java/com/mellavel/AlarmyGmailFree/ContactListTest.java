/*
 * Drives the contact list screen under Robolectric. Each test seeds contacts and groups through
 * the contacts provider, opens the screen from its settings item, then taps rows, menus and
 * dialogs. It checks the rows shown, the selected count in the title and the rows DBOpener stores.
 * The last tests call DBOpener and GroupyUtils directly to pin down the storage, group lookup and
 * search rules the screen relies on.
 */
package com.mellavel.AlarmyGmailFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class ContactListTest extends ScreenTest {
    /**
     * Stored rows are keyed by id together with this type, so a CONTACT row and a GROUP row may
     * share one id without replacing each other.
     */
    private static final int CONTACT = DBOpener.TYPE_GMAIL_SOUND_FOR_CONTACT;
    private static final int GROUP = DBOpener.TYPE_GMAIL_SOUND_FOR_GROUP;
    private DBOpener db;

    /**
     * Builds the values without inserting them, so a caller can add more columns such as PHOTO_ID
     * or PHOTO before calling insert.
     */
    private ContentValues data(long contactId, String name, String mimetype) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.CONTACT_ID, contactId);
        values.put(ContactsContract.Data.DISPLAY_NAME, name);
        values.put(ContactsContract.Data.MIMETYPE, mimetype);
        return values;
    }

    /**
     * Inserts at once, with DATA1 as the row's main value: the name, the group id as text for a
     * membership row, or the address for an email row.
     */
    private void data(long contactId, String name, String mimetype, String data1) {
        ContentValues values = data(contactId, name, mimetype);
        values.put(ContactsContract.Data.DATA1, data1);
        insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /** 홍길동 (1) is in Friends, Alice (2) in Friends and Work with two addresses and a photo, bob (3) in no group. */
    @Before
    public void setUpContacts() throws IOException {
        // Groups 1 and 2 share one account and are not deleted (last argument 0); membership rows
        // point to them by id written as text.
        group(1, "Friends", "me@gmail.com", 0);
        group(2, "Work", "me@gmail.com", 0);
        data(1, "홍길동", StructuredName.CONTENT_ITEM_TYPE, "홍길동");
        data(1, "홍길동", GroupMembership.CONTENT_ITEM_TYPE, "1");
        data(1, "홍길동", Email.CONTENT_ITEM_TYPE, "hong@example.com");
        // Contact 2's name row carries a PHOTO_ID and a separate Photo row holds real image bytes
        // read from the app's drawable folder, so its list row should show a decoded photo rather
        // than the fallback icon.
        ContentValues alice = data(2, "Alice", StructuredName.CONTENT_ITEM_TYPE);
        alice.put(ContactsContract.Data.PHOTO_ID, 9);
        insert(ContactsContract.Data.CONTENT_URI, alice);
        ContentValues photo = data(2, "Alice", Photo.CONTENT_ITEM_TYPE);
        photo.put(Photo.PHOTO, Files.readAllBytes(Paths.get("src/main/res/drawable/ic_no_photo.png")));
        insert(ContactsContract.Data.CONTENT_URI, photo);
        data(2, "Alice", GroupMembership.CONTENT_ITEM_TYPE, "1");
        data(2, "Alice", GroupMembership.CONTENT_ITEM_TYPE, "2");
        // Contact 2 gets two addresses, so tapping it opens an address choice; the preview test
        // picks the second one.
        data(2, "Alice", Email.CONTENT_ITEM_TYPE, "alice@a.com");
        data(2, "Alice", Email.CONTENT_ITEM_TYPE, "alice@b.com");
        // Contact 3 has only a name row: no group, no address, no photo.
        data(3, "bob", StructuredName.CONTENT_ITEM_TYPE, "bob");
        // db works on the same store the screen reads, so rows inserted through it before open()
        // already show on the list.
        db = new DBOpener(context);
    }

    /**
     * Goes through the settings item rather than starting ContactList directly, so the screen
     * receives the intent the settings screen actually sends.
     */
    private ListView open() {
        return openFromSettings(R.string.config_set_gmail_alarm_key, ContactList.class).getListView();
    }

    /**
     * Joins the name text of each child row with commas; an empty list gives "".
     */
    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.append(i == 0 ? "" : ",").append(text(list.getChildAt(i), R.id.name));
        }
        return names.toString();
    }

    @Test
    public void listShowsContactsByNameWithPhotoAndToneTitle() {
        // Id "3" is contact 3, which the expected order places at index 1, so its row shows the
        // stored title "Bell" while contact 2's row at index 0 shows "".
        db.insertAlarmyInfo("3", TONE.toString(), "Bell", CONTACT);
        ListView list = open();

        assertEquals("Alice,bob,홍길동", names(list));
        assertEquals("Bell", text(list.getChildAt(1), R.id.gmail));
        assertEquals("", text(list.getChildAt(0), R.id.gmail));
        // The title carries the number of checked rows; nothing is checked yet.
        assertEquals("Tone by contact (0 selected)", title(list));
        ImageView alicePhoto = list.getChildAt(0).findViewById(R.id.photo);
        assertNotNull(alicePhoto.getDrawable());
        // Proves contact 2's image came from the stored photo bytes, while contact 3's row falls
        // back to ic_no_photo.
        assertNotEquals(R.drawable.ic_no_photo, shadowOf(alicePhoto.getDrawable()).getCreatedFromResId());
        ImageView bobPhoto = list.getChildAt(1).findViewById(R.id.photo);
        assertEquals(R.drawable.ic_no_photo, shadowOf(bobPhoto.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void checkOneAllAndNone() {
        checkOneAllAndNone(open(), "Tone by contact");
    }

    @Test
    public void searchByNameAndHangulInitialSounds() {
        ListView list = open();
        EditText search = ((ContactList) list.getContext()).findViewById(R.id.searchEditText);
        // "LI" matches only the Latin name, so the search ignores case.
        search.setText("LI");
        idle();
        assertEquals("Alice", names(list));
        // A keyword of initial consonants compares against the names reduced by
        // GroupyUtils.getHangulInitialSound, so the Hangul name reduced to "ㅎㄱㄷ" contains "ㅎㄱ".
        search.setText("ㅎㄱ");
        idle();
        assertEquals("홍길동", names(list));
        // Clearing the text lists all three rows again.
        search.setText("");
        idle();
        assertEquals("Alice,bob,홍길동", names(list));
    }

    @Test
    public void searchByGroupCarriesChecksOver() {
        ListView list = open();
        ContactList activity = (ContactList) list.getContext();
        // Checks row 0 (contact 2) before any filtering, to see the check survive the filters
        // below.
        toggle(list, 0);
        activity.findViewById(R.id.searchButton).performClick();
        // Choosing item 1 of the search-button dialog still lists all three rows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("Alice,bob,홍길동", names(list));

        activity.findViewById(R.id.selectGroup).performClick();
        AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
        // The group dialog puts other entries ahead of the groups, which places Work at index 3.
        assertEquals("Work", groups.getListView().getAdapter().getItem(3));
        shadowOf(groups).clickOnItem(3);
        idle();
        assertEquals("Alice", names(list));
        // Filtered to Work, contact 2 is the only row, and it is still checked from before the
        // filter.
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.checkBox)).isChecked());

        activity.findViewById(R.id.selectGroup).performClick();
        // Item 1 of the group dialog leaves only contact 3, the one contact that belongs to no
        // group.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("bob", names(list));
    }

    @Test
    public void setToneStoresARowForEachCheckedContact() throws InterruptedException {
        ListView list = open();
        // Checks rows 0 and 1, which are contacts 2 and 3; contact 1 in row 2 stays unchecked.
        toggle(list, 0);
        toggle(list, 1);
        String toneTitle = setTone(list, TONE);

        // Each checked contact gets its own row holding the picked path and title, while contact 1
        // gets none, so getPath gives null for it.
        assertEquals(TONE.toString(), db.getPath(context, "2", CONTACT));
        assertEquals(toneTitle, db.getTitle(context, "3", CONTACT));
        assertNull(db.getPath(context, "1", CONTACT));
        assertEquals(toneTitle, text(list.getChildAt(1), R.id.gmail));
        // Setting the tone clears every check, so the count drops back to 0.
        assertEquals("Tone by contact (0 selected)", title(list));

        toggle(list, 2);
        // A null picked tone is stored as the title "Silent" with an empty path, which differs
        // from null, the value for no row at all.
        assertEquals("Silent", setTone(list, null));
        assertEquals("", db.getPath(context, "1", CONTACT));
    }

    @Test
    public void releaseToneRemovesCheckedRowsOrAllAtOnce() throws InterruptedException {
        // Every contact has a CONTACT row, and id "2" also has a GROUP row, to show that releasing
        // on this screen leaves GROUP rows alone.
        for (String id : new String[] { "1", "2", "3" }) {
            db.insertAlarmyInfo(id, TONE.toString(), "Bell", CONTACT);
        }
        db.insertAlarmyInfo("2", GROUP_TONE.toString(), "Chime", GROUP);
        ListView list = open();
        // Row 0 is contact 2, so only its row goes, and its list row clears its tone title at
        // once.
        toggle(list, 0);
        release(list);
        assertNull(db.getPath(context, "2", CONTACT));
        assertEquals(TONE.toString(), db.getPath(context, "3", CONTACT));
        assertEquals("", text(list.getChildAt(0), R.id.gmail));

        // Check all followed by a release removes every remaining CONTACT row, while the GROUP row
        // under id "2" stays.
        chooseMenu((Activity) list.getContext(), "Check all");
        release(list);
        assertNull(db.getPath(context, "1", CONTACT));
        assertNull(db.getPath(context, "3", CONTACT));
        assertEquals(GROUP_TONE.toString(), db.getPath(context, "2", GROUP));
    }

    @Test
    public void previewPlaysTheContactsToneElseItsGroupsElseTheBasicSound() {
        // The basic sound is the last fallback, used when neither the contact nor any of its
        // groups has a tone.
        pref.edit().putString(key(R.string.config_gmail_set_basic_key), BASIC_TONE.toString()).commit();
        db.insertAlarmyInfo("2", TONE.toString(), "Bell", CONTACT);
        db.insertAlarmyInfo("1", GROUP_TONE.toString(), "Chime", GROUP);
        ListView list = open();

        // Contact 2 has two addresses, so tapping it opens a choice; item 1 puts the second
        // address in the toast, and the contact's own tone plays.
        tap(list, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("You have got a message from Alice (alice@b.com)", ShadowToast.getTextOfLatestToast());
        assertEquals(DataSource.toDataSource(context, TONE), player.getDataSource());

        // Contact 1 has no CONTACT row but belongs to group 1, so group 1's tone plays; a choice
        // dialog still opens for its single address.
        tap(list, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("You have got a message from 홍길동 (hong@example.com)", ShadowToast.getTextOfLatestToast());
        assertEquals(DataSource.toDataSource(context, GROUP_TONE), player.getDataSource());

        // Contact 3 has no address, so no dialog opens: the can't-find-sender toast shows and the
        // basic sound plays.
        tap(list, 1);
        assertEquals(key(R.string.msg_cant_find_sender), ShadowToast.getTextOfLatestToast());
        assertEquals(DataSource.toDataSource(context, BASIC_TONE), player.getDataSource());

        // Once TONE fails to load, the preview shows the can't-find-ringtone toast instead of
        // playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, TONE), new IOException());
        tap(list, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(key(R.string.msg_cant_find_ringtone), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storeKeepsOneRowPerIdAndTypeAndDefaultsWhenAbsent() {
        db.insertAlarmyInfo("5", TONE.toString(), "Bell", CONTACT);
        // A second insert for the same id and type replaces the first, so path and title become
        // GROUP_TONE and "Chime".
        db.insertAlarmyInfo("5", GROUP_TONE.toString(), "Chime", CONTACT);
        // Same id under the GROUP type is a separate row, so it survives the CONTACT delete below.
        db.insertAlarmyInfo("5", BASIC_TONE.toString(), "Ding", GROUP);

        assertEquals(GROUP_TONE.toString(), db.getPath(context, "5", CONTACT));
        assertEquals("Chime", db.getTitle(context, "5", CONTACT));
        assertEquals("Ding", db.getTitle(context, "5", GROUP));
        // After the delete, getPath gives null and getTitle gives "" for the missing row.
        db.deleteAlarmyInfo("5", CONTACT);
        assertNull(db.getPath(context, "5", CONTACT));
        assertEquals("", db.getTitle(context, "5", CONTACT));
        assertEquals(BASIC_TONE.toString(), db.getPath(context, "5", GROUP));
    }

    @Test
    public void groupToneFollowsGroupTitleOrderAndKeepsSilence() {
        // getPathAnother gives the tone of the contact's groups; with no GROUP rows, contact 2 (in
        // Friends and Work) gets null.
        assertNull(db.getPathAnother(context, "2", CONTACT));
        db.insertAlarmyInfo("2", GROUP_TONE.toString(), "Chime", GROUP);
        db.insertAlarmyInfo("1", TONE.toString(), "Bell", GROUP);
        // With both of contact 2's groups set, the tone of Friends wins, since Friends sorts
        // before Work by title.
        assertEquals(TONE.toString(), db.getPathAnother(context, "2", CONTACT));

        db.insertAlarmyInfo("1", "", "Silent", GROUP);
        // A silent Friends row (path "") is passed over for contact 2, which has Work to fall back
        // on, so Work's GROUP_TONE is returned.
        assertEquals(GROUP_TONE.toString(), db.getPathAnother(context, "2", CONTACT));
        // Contact 1 belongs only to Friends, so its silence comes back as "", not null.
        assertEquals("", db.getPathAnother(context, "1", CONTACT));
        // Contact 3 belongs to no group, so there is no group tone: null.
        assertNull(db.getPathAnother(context, "3", CONTACT));
    }

    @Test
    public void hangulInitialSoundsApplyOnlyToAnInitialSoundKeyword() {
        // The keyword "ㅎ" reduces each Hangul syllable to its initial consonant and keeps the
        // space and "A"; "홍" holds no initial consonant, so the value stays whole; a null value
        // gives "".
        assertEquals("ㅎ ㄱㄷA", GroupyUtils.getHangulInitialSound("홍 길동A", "ㅎ"));
        assertEquals("홍길동", GroupyUtils.getHangulInitialSound("홍길동", "홍"));
        assertEquals("", GroupyUtils.getHangulInitialSound(null, "ㅎ"));
    }
}
