package com.mellavel.AlarmyGmailFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import contacts.ContactsProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * What the screen tests share: the contacts stand-in and playable tones, the settings screen, taps,
 * menus and waiting for worker threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    static final Uri TONE = Uri.parse("content://media/internal/audio/media/1");
    static final Uri GROUP_TONE = Uri.parse("content://media/internal/audio/media/2");
    static final Uri BASIC_TONE = Uri.parse("content://media/internal/audio/media/3");
    protected final Context context = RuntimeEnvironment.getApplication();
    protected final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    /** The player of the list screen last opened. */
    protected ShadowMediaPlayer player;

    @Before
    public void setUpDevice() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        for (Uri tone : new Uri[] { TONE, GROUP_TONE, BASIC_TONE }) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    protected void insert(Uri uri, ContentValues values) {
        context.getContentResolver().insert(uri, values);
    }

    protected void group(long id, String title, String account, int deleted) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Groups._ID, id);
        values.put(ContactsContract.Groups.TITLE, title);
        values.put(ContactsContract.Groups.ACCOUNT_NAME, account);
        values.put(ContactsContract.Groups.DELETED, deleted);
        insert(ContactsContract.Groups.CONTENT_URI, values);
    }

    /** Taps the given list row. */
    protected static void tap(ListView list, int position) {
        shadowOf(list).performItemClick(position);
        idle();
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Checks or unchecks a list row by tapping its checkbox. */
    protected static void toggle(ListView list, int position) {
        list.getChildAt(position).findViewById(R.id.checkBox).performClick();
        idle();
    }

    protected String key(int id) {
        return context.getString(id);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the settings screen as after a launch of this version whose history was shown. */
    protected Alarmy openSettings() {
        pref.edit().putInt(key(R.string.config_version_key), 1)
                .putBoolean(key(R.string.config_help_version_history_key), true).commit();
        return Robolectric.buildActivity(Alarmy.class).setup().get();
    }

    /** Taps the preference with the given key in the settings list. */
    protected void click(Alarmy alarmy, int keyId) {
        ListView list = alarmy.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key(keyId).equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                tap(list, i);
                return;
            }
        }
        throw new AssertionError("no preference " + key(keyId));
    }

    /** Opens the screen that the settings item with the given key starts. */
    protected <T extends Activity> T openFromSettings(int keyId, Class<T> screen) {
        Alarmy alarmy = openSettings();
        click(alarmy, keyId);
        T activity = Robolectric.buildActivity(screen, shadowOf(alarmy).getNextStartedActivity()).setup().get();
        idle();
        return activity;
    }

    /** Chooses the options menu item with the given title, in the menu or one of its submenus. */
    protected static void chooseMenu(Activity activity, String title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            MenuItem found = item.hasSubMenu() ? ((RoboMenu) item.getSubMenu()).findMenuItem(title) : item;
            if (found != null && title.equals(found.getTitle().toString())) {
                activity.onOptionsItemSelected(found);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    protected static String title(ListView list) {
        return ((Activity) list.getContext()).getTitle().toString();
    }

    /** Set and release with nothing checked toast; one checkbox, check all and check none count in the title. */
    protected void checkOneAllAndNone(ListView list, String screen) {
        Activity activity = (Activity) list.getContext();
        for (String action : new String[] { "Set tone", "Release tone" }) {
            ShadowToast.reset();
            chooseMenu(activity, action);
            assertEquals(key(R.string.msg_no_check), ShadowToast.getTextOfLatestToast());
        }
        toggle(list, 1);
        assertEquals(screen + " (1 selected)", title(list));
        chooseMenu(activity, "Check all");
        assertEquals(screen + " (" + list.getCount() + " selected)", title(list));
        assertTrue(((CheckBox) list.getChildAt(list.getCount() - 1).findViewById(R.id.checkBox)).isChecked());
        chooseMenu(activity, "Check none");
        assertEquals(screen + " (0 selected)", title(list));
    }

    /** Sets a tone on the checked rows: menu, picker answered with the tone, confirm; returns the title shown. */
    protected String setTone(ListView list, Uri tone) throws InterruptedException {
        Activity activity = (Activity) list.getContext();
        chooseMenu(activity, "Set tone");
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        String toneTitle = ((EditText) confirm.findViewById(R.id.dialogNormalEditText)).getText().toString();
        confirm.findViewById(R.id.btnConfirm).performClick();
        waitForToast(toneTitle + " is set");
        return toneTitle;
    }

    /** Releases the tone of the checked rows: menu, confirm. */
    protected void release(ListView list) throws InterruptedException {
        ShadowToast.reset();
        chooseMenu((Activity) list.getContext(), "Release tone");
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnConfirm).performClick();
        waitForToast(key(R.string.msg_released));
    }

    /** Runs the main looper until a worker thread's work has shown the given toast. */
    protected static void waitForToast(String text) throws InterruptedException {
        for (int i = 0; i < 500 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
    }
}
