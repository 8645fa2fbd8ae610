/*
 * Main settings screen: it loads preferences from XML, shows the saved repeat time and
 * notification sound as summaries, and on a version change clears the help flag so the
 * version-history notice opens. Clicks on preference rows are routed by key in
 * onPreferenceTreeClick to other screens, a ringtone picker, an account chooser dialog or a
 * repeat-time dialog. The ringtone picker's answer arrives in onActivityResult under a fixed
 * request code. The two dialogs write their choices to the default SharedPreferences when
 * dismissed. Turning the Gmail switch off cancels the broadcast alarm and zeroes a stored int per
 * Google account.
 */
package com.mellavel.AlarmyGmailFree;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;

public class Alarmy extends PreferenceActivity {
    /**
     * Default shared preferences, assigned in onCreate before any other method here uses it.
     */
    private SharedPreferences pref = null;
    /**
     * Request code for the ringtone picker; onActivityResult only handles a result carrying this
     * value.
     */
    private final int REQUEST_CODE_gmail_SET_BASIC = 10;
    public static final String BASIC_RINGTONE_PATH = "content://settings/system/ringtone";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.alarmy);
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The summary is built from the stored duration and interval, each 0 when never saved;
        // with stored 1 and 30 the format receives 1 and then 30.
        String titleFormat = getResources().getString(R.string.config_repeat_time_summary);
        int repeatHour = getPreferenceManager().getSharedPreferences().getInt(getResources().getString(R.string.config_repeat_time_key_duration), 0);
        int repeatMins= getPreferenceManager().getSharedPreferences().getInt(getResources().getString(R.string.config_repeat_time_key_interval), 0);
        findPreference(getResources().getString(R.string.config_repeat_time_key)).setSummary(String.format(titleFormat, repeatHour, repeatMins));
        
        //set gmail Basic sound title
        if((pref.getString(getResources().getString(R.string.config_gmail_set_basic_key_title), null) != null)
                && !"".equals(pref.getString(getResources().getString(R.string.config_gmail_set_basic_key_title), null))){
            // The summary keeps its XML default unless onActivityResult has saved a non-empty
            // title.
            findPreference(getResources().getString(R.string.config_gmail_set_basic_key)).setSummary(pref.getString(getResources().getString(R.string.config_gmail_set_basic_key_title), null));
        }
        
        //reset version history flag when the version changes
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            int currentVersion = pi.versionCode;
            int savedVersion = pref.getInt(getResources().getString(R.string.config_version_key), 0);
            // A fresh install reads savedVersion 0, so any non-zero versionCode triggers the
            // reset. AlarmyMain runs the same check first and stores the version, so when it
            // launched this screen the check here finds the two equal.
            if (currentVersion != savedVersion) {
                // on install or update, init preferences.
                pref.edit().putBoolean(getResources().getString(R.string.config_help_version_history_key), false).commit();
                pref.edit().putInt(getResources().getString(R.string.config_version_key), currentVersion).commit();
            }
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        //show version history
        if(!pref.getBoolean(getResources().getString(R.string.config_help_version_history_key), false)){
            // The notice opens on every create while the help flag stays false; nothing in this
            // class sets it back to true.
            startActivity(new Intent(this, Notice.class));
        }

        //***********************************************************************
        // add admob              
        //***********************************************************************
        setContentView(R.layout.admob);
        // Banner built with the id from Admob and inserted at index 0 of admobLayout, so it comes
        // before that layout's other children.
        AdView adView = new AdView(this, AdSize.BANNER, Admob.ADMOB_ID);
        ((LinearLayout) findViewById(R.id.admobLayout)).addView(adView, 0);
        adView.loadAd(new AdRequest());
    }
    
    /**
     * Routes a click by comparing the preference key with each string resource in turn. Keys that
     * match none fall through, and every path ends in the superclass call, whose result is
     * returned.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if(getResources().getString(R.string.config_gmail_set_basic_key).equals(preference.getKey())){
            //***********************************************************************
            // set Normal Ringtone
            //***********************************************************************
            Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            // A stored URI is handed to the picker so it opens with that sound marked; with none
            // stored the extra is left out.
            String value = getPreferenceManager().getSharedPreferences().getString(getResources().getString(R.string.config_gmail_set_basic_key), null); //null means this is silence when first.
            if(value != null){
                i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(value));
            }
            // Only notification-type sounds are listed; the pick comes back to onActivityResult
            // under REQUEST_CODE_gmail_SET_BASIC.
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            startActivityForResult(i, REQUEST_CODE_gmail_SET_BASIC);
        }else if(getResources().getString(R.string.config_set_gmail_alarm_key).equals(preference.getKey())){
            // -- Contact
            Intent i = new Intent(this, ContactList.class);
            startActivity(i);
        }else if(getResources().getString(R.string.config_set_gmail_alarm_group_key).equals(preference.getKey())){
            // -- Group
            Intent i = new Intent(this, GroupList.class);
            startActivity(i);
        }else if(getResources().getString(R.string.config_repeat_time_key).equals(preference.getKey())){
            // set Repeat
            setRepeat();
        }else if(getResources().getString(R.string.config_start_gmail_key).equals(preference.getKey())){
            // The stored flag is read after the click, so only a false value runs the switch-off
            // cleanup; switching on does nothing here.
            if(!pref.getBoolean(getResources().getString(R.string.config_start_gmail_key), false)){
                //***********************************************************************
                // switched off
                //***********************************************************************
                // cancel the pending GmailReceiver alarm
                Intent alarmIntent = new Intent("com.mellavel.Alarmy.Gmail.ALARM_RECEIVED");
                // AlarmManager.cancel only removes an alarm whose PendingIntent matches this
                // action and request code 0, so this intent has to equal the one the alarm was set
                // with.
                PendingIntent alarmOperation = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, 0);
                AlarmManager alarmM = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                alarmM.cancel(alarmOperation);

                // reset the saved value of each account
                Account[] account = AccountManager.get(getApplicationContext()).getAccountsByType("com.google");
                for (int index = 0; index < account.length; index++) {
                    // Each account's value is kept under a key made from its name by
                    // GmailReceiver.changeToLetterAndDigit, so the same conversion is needed to
                    // reach it.
                    pref.edit().putInt(GmailReceiver.changeToLetterAndDigit(account[index].name), 0).commit();
                }
            }
        }else if(getResources().getString(R.string.config_mail_to_me_key).equals(preference.getKey())){
            // -- write mail
            Intent sendIntent =new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@mailapp.example"});
            // The chooser lists any app that handles a plain-text ACTION_SEND.
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.menu_send_email)));
        }else if(getResources().getString(R.string.config_account_key).equals(preference.getKey())){
            // -- set Gmail Account
            setGmailAccount();
        }else if(getResources().getString(R.string.config_how_to_use_key).equals(preference.getKey())){
            // -- how to use
            Intent i = new Intent(this, HowTo.class);
            startActivity(i);
        }
        
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
    
    /**
     * Shows a multi-choice list of the device's Google accounts, pre-checking those named in the
     * stored semicolon-separated list. On dismiss it writes the checked names back in device
     * order. For accounts a, b and c with a and c checked, the saved string is "a;c"; with none
     * checked it is the empty string. With no Google account only a toast is shown.
     */
    private void setGmailAccount(){
        final AccountManager accountManager = AccountManager.get(getApplicationContext());
        final Account[] account = accountManager.getAccountsByType("com.google"); 
        final int numAccount = account.length;
        
        if(numAccount > 0){
            //restore preference data
            String prefAccounts = pref.getString(getResources().getString(R.string.config_alarm_accounts_key), "");
            String[] prefAccount = prefAccounts.split(";");
            // Splitting an empty string gives one empty element, so this length test is what turns
            // a never-saved or empty list into zero entries.
            int numPrefAccount = ((prefAccounts==null) || (prefAccounts.length() == 0)) ? 0 : prefAccount.length;

            ArrayList<Boolean> selectList = new ArrayList<Boolean>();
            CharSequence[] accountNames = new CharSequence[numAccount];
            boolean[] accountSelect = new boolean[numAccount];
            for (int i = 0; i < numAccount; i++) {
                accountNames[i] = account[i].name;
                accountSelect[i] = false;
                for(int j=0; j<numPrefAccount; j++){
                    // Empty pieces, as from a doubled semicolon, are skipped; names must match
                    // exactly, case included.
                    if((prefAccount[j] != null) && (prefAccount[j].length() != 0)){
                        if(accountNames[i].equals(prefAccount[j])){
                            accountSelect[i] = true;
                            break;
                        }
                    }
                }

                // selectList starts as a copy of the initial checks; the click listener updates it
                // and onDismiss reads it.
                selectList.add(i, accountSelect[i]);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.config_account_title));
            builder.setMultiChoiceItems(accountNames, accountSelect,
                    new DialogInterface.OnMultiChoiceClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which, boolean isChecked) {
                            // which is the row index, equal to the account index, so selectList
                            // stays aligned with account.
                            selectList.set(which, isChecked);
                        }
                    });
            
            AlertDialog alert = builder.create();
            alert.show();
            //save preference
            alert.setOnDismissListener(new OnDismissListener() {
                // Runs on every dismissal, including back or a tap outside, so the current checks
                // are saved whichever way the dialog closes.
                @Override
                public void onDismiss(DialogInterface dialog) {
                    String saveAccounts = "";
                    int numSaveAccounts = 0;
                    for(int i=0; i<numAccount; i++){
                        if(selectList.get(i)){
                            // A semicolon goes before every name but the first, so no separator
                            // leads or trails.
                            saveAccounts = (numSaveAccounts == 0) ? saveAccounts : (saveAccounts+";");
                            saveAccounts += account[i].name;
                            numSaveAccounts++;
                        }
                    }
                    pref.edit().putString(getResources().getString(R.string.config_alarm_accounts_key),
                            saveAccounts).commit();
                    
                }


            });
        }else{
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_no_account), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Acts only on RESULT_OK with the picker's request code; a cancelled picker or any other
     * request leaves the stored sound and summary unchanged and just reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_CODE_gmail_SET_BASIC:
                    // A null URI means the picker's silent entry was chosen.
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    String ringtonePath = null;
                    String titleFormat = getResources().getString(R.string.msg_setted);
                    String title = null;
                    if(uri != null){
                        ringtonePath = uri.toString();
                        // This URI string is what onPreferenceTreeClick later passes back as the
                        // picker's existing selection.
                        getPreferenceManager().getSharedPreferences().edit().putString(getResources().getString(R.string.config_gmail_set_basic_key), ringtonePath).commit();
                        //set result title
                        title = getResources().getString(R.string.label_unknown_title);
                        // If the URI resolves to no ringtone the placeholder title is kept;
                        // otherwise getRingtone is called again to read the real title.
                        if(RingtoneManager.getRingtone(getApplicationContext(), uri) != null){
                            title = RingtoneManager.getRingtone(getApplicationContext(), uri).getTitle(getApplicationContext());
                        }
                        Toast.makeText(getApplicationContext(), String.format(titleFormat, title), Toast.LENGTH_SHORT).show();
                        // The title is stored under its own key so onCreate can show it as the
                        // summary without resolving the URI again.
                        pref.edit().putString(getResources().getString(R.string.config_gmail_set_basic_key_title), title).commit();
                    }else{
                        // "Silence" item picked
                        getPreferenceManager().getSharedPreferences().edit().putString(getResources().getString(R.string.config_gmail_set_basic_key), null).commit();
                        // The null put above removes the sound key, so the next picker launch
                        // carries no existing URI.
                        title = getResources().getString(R.string.ringtone_silence);
                        Toast.makeText(getApplicationContext(), String.format(titleFormat, title), Toast.LENGTH_SHORT).show();
                        pref.edit().putString(getResources().getString(R.string.config_gmail_set_basic_key_title), title).commit();
                    }

                    // set summary
                    if((pref.getString(getResources().getString(R.string.config_gmail_set_basic_key_title), null) != null)
                            && !"".equals(pref.getString(getResources().getString(R.string.config_gmail_set_basic_key_title), null))){
                        // Same summary rule as in onCreate, applied to the title just saved.
                        findPreference(getResources().getString(R.string.config_gmail_set_basic_key)).setSummary(pref.getString(getResources().getString(R.string.config_gmail_set_basic_key_title), null));
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Opens a dialog whose hour and minute fields are prefilled from the stored duration and
     * interval. On any dismissal it saves both fields and then refreshes the repeat-time summary.
     */
    private void setRepeat(){
        LayoutInflater inflater =
            (LayoutInflater) getApplicationContext().
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout =
            inflater.inflate(R.layout.dialogrepeat,
                    (ViewGroup) findViewById(R.id.layoutRootNormal));

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                            .setView(layout)
                                            .setTitle(getResources().getString(R.string.config_repeat_time_title));

        final AlertDialog dialog = builder.create();
        dialog.show();
        
        // Both ids must exist in dialogrepeat, since the lines below use these fields without a
        // null check.
        final EditText repeatHour = (EditText) dialog.findViewById(R.id.repeatHour);
        final EditText repeatMins = (EditText) dialog.findViewById(R.id.repeatMins);
        
        // Number input brings up a digit keyboard, which keeps most entries parseable.
        repeatHour.setInputType(InputType.TYPE_CLASS_NUMBER);
        repeatMins.setInputType(InputType.TYPE_CLASS_NUMBER);
        
        repeatHour.setText(Integer.toString(getPreferenceManager().getSharedPreferences().getInt(getResources().getString(R.string.config_repeat_time_key_duration), 0))); 
        repeatMins.setText(Integer.toString(getPreferenceManager().getSharedPreferences().getInt(getResources().getString(R.string.config_repeat_time_key_interval), 0))); 

        dialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                int inputValue = 0;
                // An empty field, or one that holds no int (too long for one), stores 0.
                if((repeatHour.getText() != null) && (repeatHour.getText().length() >= 1)){
                    try {
                        inputValue = Integer.parseInt(repeatHour.getText().toString());
                    } catch (NumberFormatException e) {}
                }
                // Example: hour "2" and minutes "" store 2 and 0. An eleven-digit entry overflows
                // int, so parseInt throws and 0 is stored.
                getPreferenceManager().getSharedPreferences().edit().putInt(getResources().getString(R.string.config_repeat_time_key_duration), inputValue).commit();
                // Reset so a failed minutes parse stores 0 rather than the hour value.
                inputValue = 0;
                if((repeatMins.getText() != null) && (repeatMins.getText().length() >= 1)){
                    try {
                        inputValue = Integer.parseInt(repeatMins.getText().toString());
                    } catch (NumberFormatException e) {}
                }
                getPreferenceManager().getSharedPreferences().edit().putInt(getResources().getString(R.string.config_repeat_time_key_interval), inputValue).commit();
                //set Repeat Time summary
                String titleFormat = getResources().getString(R.string.config_repeat_time_summary);
                // The summary re-reads the values just committed, so it shows exactly what was
                // stored, such as 2 and 0.
                findPreference(getResources().getString(R.string.config_repeat_time_key)).setSummary(String.format(titleFormat, 
                        getPreferenceManager().getSharedPreferences().getInt(getResources().getString(R.string.config_repeat_time_key_duration), 0),
                        getPreferenceManager().getSharedPreferences().getInt(getResources().getString(R.string.config_repeat_time_key_interval), 0)));
            }
        });

        Log.i("ALARMY", "createDialog_END");
    }
}
