/*
 * Launch step that runs a version check and then opens the Alarmy settings screen. When the stored
 * versionCode differs from the installed one, it removes the mail-to-me preference, clears the
 * help flag and stores the new version. All of this happens before Alarmy starts, so Alarmy's own
 * check then finds the versions equal.
 */
package com.mellavel.AlarmyGmailFree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class AlarmyMain extends Activity {
    private SharedPreferences pref = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        //reset preferences when the version changes
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            int currentVersion = pi.versionCode;
            int savedVersion = pref.getInt(getResources().getString(R.string.config_version_key), 0);
            if (currentVersion != savedVersion) {
                // remove Mail To Me pref
                pref.edit().remove(getResources().getString(R.string.config_mail_to_me_key)).commit();
                // set help to false
                pref.edit().putBoolean(getResources().getString(R.string.config_help_version_history_key), false).commit();
                pref.edit().putInt(getResources().getString(R.string.config_version_key), currentVersion).commit();
            }
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        startActivity(new Intent(getApplicationContext(), Alarmy.class));

    }
    
    @Override
    protected void onPause() {
        // Finishing on pause, which comes once Alarmy is in front, keeps this activity out of the
        // back stack, so back from Alarmy does not return here.
        finish();
        super.onPause();
    }
}
