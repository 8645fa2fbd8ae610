/*
 * Tests the app's entry and settings screen: AlarmyMain's version check and hand-off, then each
 * preference's dialog or started activity and the preferences it writes. Most tests start from
 * openSettings, which marks this version's history as already shown so Alarmy starts nothing by
 * itself. The version-history test builds Alarmy with no stored values to watch Notice open, then
 * stop opening. Dialogs are driven through ShadowAlertDialog and picker answers are fed back with
 * receiveResult.
 */
package com.mellavel.AlarmyGmailFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends ScreenTest {

    private CharSequence summary(Alarmy alarmy, int keyId) {
        return alarmy.findPreference(key(keyId)).getSummary();
    }

    /**
     * Registers accounts of the Google type on the shadow AccountManager, so the account dialog
     * and the alert switch find them.
     */
    private void addGoogleAccounts(String... names) {
        for (String name : names) {
            shadowOf(AccountManager.get(context)).addAccount(new Account(name, "com.google"));
        }
    }

    @Test
    public void launchResetsOnVersionChangeOpensSettingsAndFinishesWhenCovered() {
        // A stale mail-to-me value and a set history flag go in before launch, so the test can see
        // the launch clear them.
        pref.edit().putString(key(R.string.config_mail_to_me_key), "sent")
                .putBoolean(key(R.string.config_help_version_history_key), true).commit();

        ActivityController<AlarmyMain> main = Robolectric.buildActivity(AlarmyMain.class).setup();

        // On a version change the launch removes the mail-to-me key, sets the history flag to
        // false and stores version 1.
        assertFalse(pref.contains(key(R.string.config_mail_to_me_key)));
        assertFalse(pref.getBoolean(key(R.string.config_help_version_history_key), true));
        assertEquals(1, pref.getInt(key(R.string.config_version_key), 0));
        assertEquals(Alarmy.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        // Pausing AlarmyMain, as when the settings screen covers it, makes it finish.
        main.pause();
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void settingsScreenShowsStoredValuesAndBanner() {
        // Stored duration 2 and interval 30 fill the repeat summary; the stored tone title becomes
        // the basic sound's summary.
        pref.edit().putInt(key(R.string.config_repeat_time_key_duration), 2)
                .putInt(key(R.string.config_repeat_time_key_interval), 30)
                .putString(key(R.string.config_gmail_set_basic_key_title), "Bell").commit();

        Alarmy alarmy = openSettings();

        assertEquals("Repeat for 2 hour(s), every 30 minute(s)", summary(alarmy, R.string.config_repeat_time_key));
        assertEquals("Bell", summary(alarmy, R.string.config_gmail_set_basic_key));
        // The banner sits as the first child of the ad layout.
        assertTrue(((LinearLayout) alarmy.findViewById(R.id.admobLayout)).getChildAt(0) instanceof AdView);
        // openSettings marked the history as shown, so nothing starts.
        assertNull(shadowOf(alarmy).getNextStartedActivity());
    }

    @Test
    public void basicSoundStoresPickedToneOrSilenceAndIgnoresCancel() {
        Alarmy alarmy = openSettings();
        click(alarmy, R.string.config_gmail_set_basic_key);
        Intent picker = shadowOf(alarmy).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // The picker is asked for notification tones.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));

        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // An OK with a URI stores the URI as text plus its title, toasts "<title> is set" and
        // shows the title as the summary.
        shadowOf(alarmy).receiveResult(picker, Alarmy.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        String title = pref.getString(key(R.string.config_gmail_set_basic_key_title), null);
        assertEquals(tone.toString(), pref.getString(key(R.string.config_gmail_set_basic_key), null));
        assertEquals(title + " is set", ShadowToast.getTextOfLatestToast());
        assertEquals(title, summary(alarmy, R.string.config_gmail_set_basic_key));

        // A cancel leaves the stored title as it was.
        shadowOf(alarmy).receiveResult(picker, Alarmy.RESULT_CANCELED, null);
        assertEquals(title, pref.getString(key(R.string.config_gmail_set_basic_key_title), null));

        // An OK with no URI removes the stored path and sets the title and summary to "Silent".
        shadowOf(alarmy).receiveResult(picker, Alarmy.RESULT_OK, new Intent());
        assertNull(pref.getString(key(R.string.config_gmail_set_basic_key), null));
        assertEquals("Silent", pref.getString(key(R.string.config_gmail_set_basic_key_title), null));
        assertEquals("Silent", summary(alarmy, R.string.config_gmail_set_basic_key));
    }

    @Test
    public void repeatTimeStoresBothFieldsOnDismiss() {
        Alarmy alarmy = openSettings();
        click(alarmy, R.string.config_repeat_time_key);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.repeatHour)).setText("3");
        ((EditText) dialog.findViewById(R.id.repeatMins)).setText("");
        // Dismissing the dialog saves both fields: hours 3, and the empty minutes field as 0.
        dialog.dismiss();
        idle();

        assertEquals(3, pref.getInt(key(R.string.config_repeat_time_key_duration), -1));
        assertEquals(0, pref.getInt(key(R.string.config_repeat_time_key_interval), -1));
        assertEquals("Repeat for 3 hour(s), every 0 minute(s)", summary(alarmy, R.string.config_repeat_time_key));

        // Hours too large for an int and minutes that are not digits both come out as 0.
        click(alarmy, R.string.config_repeat_time_key);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.repeatHour)).setText("99999999999");
        ((EditText) dialog.findViewById(R.id.repeatMins)).setText("*#");
        dialog.dismiss();
        idle();
        assertEquals("Repeat for 0 hour(s), every 0 minute(s)", summary(alarmy, R.string.config_repeat_time_key));
    }

    @Test
    public void gmailAccountsRestoresAndSavesTheChoice() {
        addGoogleAccounts("a@gmail.com", "b@gmail.com");
        // Stored accounts are joined by ";", and the list may name an account that is no longer on
        // the device.
        pref.edit().putString(key(R.string.config_alarm_accounts_key), "b@gmail.com;gone@gmail.com").commit();
        Alarmy alarmy = openSettings();
        click(alarmy, R.string.config_account_key);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(dialog.getListView().isItemChecked(0));
        assertTrue(dialog.getListView().isItemChecked(1));

        // Checking item 0 and dismissing saves the checked names in list order, and drops the
        // account that is no longer present.
        shadowOf(dialog).clickOnItem(0);
        dialog.dismiss();
        idle();
        assertEquals("a@gmail.com;b@gmail.com", pref.getString(key(R.string.config_alarm_accounts_key), null));
    }

    @Test
    public void gmailAccountsWithoutAccountToasts() {
        // With no account on the device, the dialog does not open and a toast shows instead.
        click(openSettings(), R.string.config_account_key);
        assertEquals(key(R.string.msg_no_account), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchingTheAlertOffCancelsItAndResetsEachAccount() {
        addGoogleAccounts("a.b@gmail.com", "c@gmail.com");
        pref.edit().putBoolean(key(R.string.config_start_gmail_key), true)
                .putInt("abgmailcom", 5).putInt("cgmailcom", 6).commit();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An alarm with this action is scheduled first, so the test can see the switch cancel it.
        alarmManager.set(AlarmManager.RTC, 1000, PendingIntent.getBroadcast(context, 0,
                new Intent("com.mellavel.Alarmy.Gmail.ALARM_RECEIVED"), 0));

        // The switch starts on, so clicking it turns the alert off.
        click(openSettings(), R.string.config_start_gmail_key);

        assertFalse(pref.getBoolean(key(R.string.config_start_gmail_key), true));
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
        assertEquals(0, pref.getInt("abgmailcom", -1));
        assertEquals(0, pref.getInt("cgmailcom", -1));
    }

    @Test
    public void mailToMeOpensAChooserForTheSupportAddress() {
        Alarmy alarmy = openSettings();
        // The click opens a chooser wrapping an ACTION_SEND addressed to the support address.
        click(alarmy, R.string.config_mail_to_me_key);
        Intent chooser = shadowOf(alarmy).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("support@mailapp.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void howToUseOpensHowTo() {
        Alarmy alarmy = openSettings();
        click(alarmy, R.string.config_how_to_use_key);
        assertEquals(HowTo.class.getName(), shadowOf(alarmy).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void versionHistoryShowsOnceUntilTheNextVersionChange() {
        // Built with no stored values, Alarmy opens Notice; building Notice then stores the
        // history flag as true.
        Alarmy alarmy = Robolectric.buildActivity(Alarmy.class).setup().get();
        Intent notice = shadowOf(alarmy).getNextStartedActivity();
        assertEquals(Notice.class.getName(), notice.getComponent().getClassName());
        Robolectric.buildActivity(Notice.class, notice).setup();

        // With the flag set, a new Alarmy starts nothing.
        assertNull(shadowOf(Robolectric.buildActivity(Alarmy.class).setup().get()).getNextStartedActivity());

        // A stored version other than the current one makes Alarmy open Notice again.
        pref.edit().putInt(key(R.string.config_version_key), 0).commit();
        assertEquals(Notice.class.getName(), shadowOf(Robolectric.buildActivity(Alarmy.class).setup().get())
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void broadcastReceiverIsRegisteredAndTakesABroadcast() throws Exception {
        // The manifest must register BRcvr; a broadcast sent to it must then be handled on the
        // main looper without an exception.
        ComponentName receiver = new ComponentName(context, BRcvr.class);
        assertEquals(BRcvr.class.getName(), context.getPackageManager().getReceiverInfo(receiver, 0).name);
        context.sendBroadcast(new Intent().setComponent(receiver));
        idle();
    }
}
