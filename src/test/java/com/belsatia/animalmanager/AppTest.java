package com.belsatia.animalmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the launcher does and plays the terminal: its texts are read from the SMS
 * manager, its replies are delivered as SMS_RECEIVED broadcasts of GSM 7-bit PDUs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.SentTexts.class)
public abstract class AppTest {
    static final String TERMINAL = "01012345678";
    static final String SERIAL = "SN1234";

    /** Keeps every text the app sends, in order. */
    @Implements(SmsManager.class)
    public static class SentTexts extends ShadowSmsManager {
        static final List<String> texts = new ArrayList<>();

        @Implementation
        protected void sendTextMessage(String to, String sc, String text, PendingIntent sent, PendingIntent delivered) {
            super.sendTextMessage(to, sc, text, sent, delivered);
            assertEquals(TERMINAL, to);
            texts.add(text);
        }
    }

    MainActivity main;

    @Before
    public void clearState() {
        MainActivity.phoneNumber = "";
        Common.mSendNumber.clear();
        Common.mSendMessage.clear();
        SentTexts.texts.clear();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches MainActivity and answers its permission request as a user granting all. */
    MainActivity startApp() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setClass(app(), MainActivity.class);
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class, launch).setup();
        main = mainController.get();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        shadowOf(app()).grantPermissions(asked);
        // The permission dialog covers the activity, so the result arrives while it is paused.
        mainController.pause();
        main.onRequestPermissionsResult(main.MY_PERMISSIONS_REQUEST_CODE, asked, new int[asked.length]);
        mainController.resume();
        return main;
    }

    /** Starts the app and signs in on the login screen it opens. */
    MainActivity startSignedIn() {
        startApp();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.login_id)).setText(TERMINAL);
        login.findViewById(R.id.loginBtn).performClick();
        return main;
    }

    /** Starts the app signed in, taps a main menu button and brings up the screen it starts. */
    <T extends Activity> T open(int button, Class<T> screen) {
        startSignedIn().findViewById(button).performClick();
        return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static void click(PreferenceActivity screen, String key) {
        Preference pref = screen.findPreference(key);
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        idle();
    }

    /** What an edit or list preference's dialog does on OK. */
    static void change(PreferenceActivity screen, String key, Object value) {
        Preference pref = screen.findPreference(key);
        pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
        idle();
    }

    /** Delivers a text from the given number as the radio would. */
    static void reply(String from, String body) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[] {pdu(from, body)});
        app().sendBroadcast(sms);
        idle();
    }

    static void reply(String body) {
        reply(TERMINAL, body);
    }

    /** A GSM SMS-DELIVER PDU, 7-bit; the bodies used here hold only characters coded as in ASCII. */
    static byte[] pdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);                      // no service centre
        out.write(0x04);                      // SMS-DELIVER
        out.write(from.length());
        out.write(0x81);
        for (int i = 0; i < from.length(); i += 2) {
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            out.write(high << 4 | (from.charAt(i) - '0'));
        }
        out.write(0x00);                      // protocol
        out.write(0x00);                      // GSM 7-bit
        out.write(new byte[] {0x62, 0x21, 0x71, (byte) 0x80, 0, 0, 0}, 0, 7);
        out.write(body.length());
        int bits = 0, acc = 0;
        for (char c : body.toCharArray()) {
            acc |= c << bits;
            for (bits += 7; bits >= 8; bits -= 8, acc >>= 8)
                out.write(acc & 0xFF);
        }
        if (bits > 0)
            out.write(acc);
        return out.toByteArray();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static String text(int id) {
        return app().getString(id);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static EditText edit(AlertDialog dialog, int id) {
        return (EditText) dialog.findViewById(id);
    }

    static CheckBox box(AlertDialog dialog, int id) {
        return (CheckBox) dialog.findViewById(id);
    }

    static String alertMessage() {
        return shadowOf(latestAlert()).getMessage().toString();
    }

    static void pressOk() {
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String lastText() {
        return SentTexts.texts.get(SentTexts.texts.size() - 1);
    }
}
