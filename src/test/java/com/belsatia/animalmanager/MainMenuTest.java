/*
 * Checks the main activity from launch to its menu actions: the permission request and its result,
 * deep links, sign-in, and the commands that the menu buttons text to the terminal. Each command
 * test taps a button, confirms the prompt with pressOk and reads the sent text. It then either
 * feeds a reply from TERMINAL or moves the main looper's clock forward to reach the timeout. A
 * reply from another number, or one without the SCOL: prefix, leaves the wait running.
 */
package com.belsatia.animalmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Menu;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.Arrays;

public class MainMenuTest extends AppTest {

    @Test
    public void startAsksPermissionsThenOpensLoginOverTheMainMenu() {
        startApp();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        for (int id : new int[] {R.id.SetupBtn, R.id.VirtualTestBtn, R.id.SystemCheckBtn, R.id.UpgradeBtn,
                R.id.MenualBtn, R.id.ShopRegisterBtn, R.id.SecurityBtn})
            assertNotNull(main.findViewById(id));
    }

    @Test
    public void permissionResultsDecideTheStart() {
        // Built without the launcher intent and with nothing granted, so all four permissions are
        // requested.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        String[] asked = shadowOf(c.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(asked));
        // another request code is ignored
        c.get().onRequestPermissionsResult(1, asked, new int[4]);
        // new int[4] is all zeros, which is four grants, yet with request code 1 the result is
        // ignored and the activity keeps running.
        assertFalse(c.get().isFinishing());
        // one grant is too few
        int d = PackageManager.PERMISSION_DENIED;
        // PERMISSION_GRANTED is 0, so this array grants only SEND_SMS, and one grant is too few:
        // the activity finishes.
        c.get().onRequestPermissionsResult(c.get().MY_PERMISSIONS_REQUEST_CODE, asked, new int[] {0, d, d, d});
        assertTrue(c.get().isFinishing());

        // one SMS permission granted before counts once, so one more grant is enough
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS);
        c = Robolectric.buildActivity(MainActivity.class).setup();
        asked = shadowOf(c.get()).getLastRequestedPermission().requestedPermissions;
        // Only the two storage permissions are asked now, so RECEIVE_SMS is not asked either,
        // although it was never granted.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(asked));
        c.get().onRequestPermissionsResult(c.get().MY_PERMISSIONS_REQUEST_CODE, asked, new int[] {0, d});
        assertFalse(c.get().isFinishing());
        assertNotNull(c.get().findViewById(R.id.SetupBtn));

        // with every permission granted nothing is asked and the menu comes up at once
        shadowOf(app()).grantPermissions(Manifest.permission.RECEIVE_SMS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        c = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(null, shadowOf(c.get()).getLastRequestedPermission());
        assertNotNull(c.get().findViewById(R.id.SetupBtn));
    }

    @Test
    public void deepLinkOpensTheNamedAppOrItsMarketPage() {
        // Registers a launcher activity for one package in the shadow package manager, so the
        // link's package counts as installed.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.cam");
        ComponentName cam = new ComponentName("com.example.cam", "com.example.cam.Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(cam);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(cam, new IntentFilter(launcher.getAction()) {{
            addCategory(Intent.CATEGORY_LAUNCHER);
        }});

        // The linkpackagename query value names the package. When that package has a launcher
        // activity, its launcher intent is started and the link activity finishes.
        MainActivity link = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("animalmanager://open?linkpackagename=com.example.cam"))).setup().get();
        Intent started = shadowOf(link).getNextStartedActivity();
        assertEquals(cam, started.getComponent());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(link.isFinishing());

        link = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("animalmanager://open?linkpackagename=com.example.none"))).setup().get();
        started = shadowOf(link).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.none"), started.getData());
        assertTrue(link.isFinishing());
    }

    @Test
    public void signInKeepsTheTerminalNumber() {
        startApp();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // An empty number shows a toast, keeps the login screen open and leaves phoneNumber as "".
        login.findViewById(R.id.loginBtn).performClick();
        assertEquals(text(R.string.login_fail_phoneno), toast());
        assertFalse(login.isFinishing());
        assertEquals("", MainActivity.phoneNumber);

        ((EditText) login.findViewById(R.id.login_id)).setText(TERMINAL);
        login.findViewById(R.id.loginBtn).performClick();
        assertEquals(TERMINAL, MainActivity.phoneNumber);
        assertTrue(login.isFinishing());
    }

    /**
     * Stores a serial before signing in, because every command text below starts with SN= and that
     * serial.
     */
    @Override
    MainActivity startSignedIn() {
        Common.setSerialNumber(app(), SERIAL);
        return super.startSignedIn();
    }

    @Test
    public void virtualTestWaitsForTheTerminal() {
        startSignedIn().findViewById(R.id.VirtualTestBtn).performClick();
        // The button only opens a prompt; CM=TEST is sent and the wait dialog shown after pressOk
        // confirms it.
        pressOk();
        assertEquals("SN=" + SERIAL + "&CM=TEST", lastText());
        assertTrue(main.waitDialog.isShowing());
        reply("SCOL: OK");
        assertFalse(main.waitDialog.isShowing());

        main.findViewById(R.id.VirtualTestBtn).performClick();
        pressOk();
        // Ninety silent seconds close the wait dialog and raise the test failure alert.
        wait(90);
        assertFalse(main.waitDialog.isShowing());
        assertEquals(text(R.string.test_fail), alertMessage());
    }

    @Test
    public void systemCheckShowsTheDecodedStatus() {
        startSignedIn().findViewById(R.id.SystemCheckBtn).performClick();
        pressOk();
        assertEquals("SN=" + SERIAL + "&CM=DIAG", lastText());
        // POWER is shown as received, while FULL, WEAK and NOCONNECT are replaced by resource
        // strings before they fill the four slots of system_check_info.
        reply("SCOL: POWER=OK&BATTERY=FULL&CDMA=WEAK&PSTN=NOCONNECT");
        assertFalse(main.waitDialog.isShowing());
        assertEquals(String.format(text(R.string.system_check_info), "OK", text(R.string.charging_full),
                text(R.string.weak_signal), text(R.string.no_connect)), alertMessage());

        main.findViewById(R.id.SystemCheckBtn).performClick();
        pressOk();
        wait(90);
        assertEquals(text(R.string.system_check_fail), alertMessage());
    }

    @Test
    public void systemStatusWordsAreDecoded() {
        PreferenceInfo info = new PreferenceInfo();
        info.context = app();
        // Calls the decoder directly. Each recognised word becomes a resource string and any other
        // value is kept as it came, as FAIL for power shows.
        info.decodeSystemStatusMsg("SCOL: POWER=FAIL&BATTERY=CHARGING&CDMA=GOOD&PSTN=OK");
        assertEquals("FAIL", info.systemCheckPowerResult);
        assertEquals(text(R.string.charging), info.systemCheckBatteryResult);
        assertEquals(text(R.string.good_signal), info.systemCheckCDMAQResult);
        assertEquals(text(R.string.normal), info.systemCheckPSTNResult);
        // A later pair for a key overwrites an earlier one: BATTERY ends as no_connect from its
        // second pair, and CDMA ends as the unrecognised ODD, kept as it is.
        info.decodeSystemStatusMsg("SCOL: BATTERY=DISCHARGING&CDMA=NOSIGNAL&BATTERY=NOCONNECT&CDMA=ODD");
        assertEquals(text(R.string.no_connect), info.systemCheckBatteryResult);
        assertEquals("ODD", info.systemCheckCDMAQResult);
    }

    @Test
    public void upgradeRepliesShowTheirMessages() {
        startSignedIn();
        // Pairs each upgrade reply with the alert message it should raise; INVALID shows
        // upgrade_desc1.
        String[][] replies = {{"SCOL: LATEST", text(R.string.upgrade_latest)}, {"SCOL: UPDATING", text(R.string.upgrade_updateing)},
                {"SCOL: ACCEPT", text(R.string.upgrade_accept)}, {"SCOL: INVALID", text(R.string.upgrade_desc1)}};
        for (String[] r : replies) {
            main.findViewById(R.id.UpgradeBtn).performClick();
            pressOk();
            assertEquals("SN=" + SERIAL + "&CM=UPGRADE", lastText());
            reply(r[0]);
            assertEquals(r[1], alertMessage());
            assertFalse(main.waitDialog.isShowing());
            // no timeout alert follows the reply
            wait(90);
            // The same message is still the latest alert after 90 more seconds, so the reply
            // stopped the timeout.
            assertEquals(r[1], alertMessage());
        }
        main.findViewById(R.id.UpgradeBtn).performClick();
        pressOk();
        wait(90);
        assertEquals(text(R.string.system_upgrade_fail), alertMessage());

        // an answered upgrade leaves a later check its own wait
        main.findViewById(R.id.UpgradeBtn).performClick();
        pressOk();
        reply("SCOL: LATEST");
        wait(30);
        main.findViewById(R.id.SystemCheckBtn).performClick();
        pressOk();
        // The upgrade is answered at 0 seconds, so its 90 second timeout would end at 90. The
        // check starts at 30, and at 91 its wait dialog still shows, so nothing left over from the
        // upgrade closed it.
        wait(61);
        assertTrue(main.waitDialog.isShowing());
    }

    @Test
    public void aReplyFromAnotherNumberChangesNothing() {
        startSignedIn().findViewById(R.id.VirtualTestBtn).performClick();
        pressOk();
        // First a good body from another number, then a body from the terminal without the SCOL:
        // prefix; neither ends the wait, so the timeout still raises test_fail.
        reply("01099990000", "SCOL: OK");
        reply("SN=1 no header");
        assertTrue(main.waitDialog.isShowing());
        wait(90);
        assertEquals(text(R.string.test_fail), alertMessage());
    }

    @Test
    public void menuAndButtonsOpenTheirScreens() {
        startSignedIn();
        // RoboMenu gives onCreateOptionsMenu a plain menu to inflate into, so its settings item
        // can be looked up.
        Menu menu = new RoboMenu(main);
        assertTrue(main.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.action_settings));
        // Each pair is a button id and the activity class its click should start, read back from
        // the next started intent.
        Object[][] screens = {{R.id.SetupBtn, LbPreferenceActivity.class}, {R.id.MenualBtn, EnvirActivity.class},
                {R.id.ShopRegisterBtn, ShopRegisterActivity.class}, {R.id.SecurityBtn, SecurityActivity.class}};
        for (Object[] s : screens) {
            main.findViewById((Integer) s[0]).performClick();
            assertEquals(((Class<?>) s[1]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
