/*
 * Runs the launch path end to end and prints rather than asserts. AlarmyMain is built and set up,
 * the intent it starts is used to build the settings activity, and then the title, each top-level
 * preference with its summary when one is set, and the activity the settings screen starts next
 * are printed to standard output.
 */
package com.mellavel.AlarmyGmailFree;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android's launcher does, under Robolectric, and prints the settings screen.
 * Run it with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        ActivityController<AlarmyMain> main = Robolectric.buildActivity(AlarmyMain.class).setup();
        // Robolectric records started activities rather than launching them, so the intent
        // AlarmyMain sent has to be built into Alarmy by hand.
        Intent settings = shadowOf(main.get()).getNextStartedActivity();
        Alarmy alarmy = Robolectric.buildActivity(Alarmy.class, settings).setup().get();
        // Pausing and stopping AlarmyMain after Alarmy is up matches the order in which settings
        // covers it on a device.
        main.pause().stop();

        System.out.println(alarmy.getTitle());
        PreferenceScreen screen = alarmy.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            System.out.println("  " + preference.getTitle()
                    + (preference.getSummary() == null ? "" : " - " + preference.getSummary()));
        }
        // After AlarmyMain's version reset the history flag is false, so the screen started here
        // is the one SettingsTest expects to be Notice.
        System.out.println("opens next: " + shadowOf(alarmy).getNextStartedActivity().getComponent().getShortClassName());
    }
}
