/*
 * Tests the settings screen, which imports the terminal's configuration by text, lets receivers,
 * address and camera link be edited, and sends them back. Opening it with a serial stored makes it
 * send GETCFG a second later. A full import takes a settings reply, a GETCFG1 request and a final
 * reply, and openAndImport plays that sequence. Sending first asks for the terminal's version,
 * then splits the settings over several texts that end with SAVECFG. Other tests call
 * PreferenceInfo's decoder and encoder directly to check how pairs are parsed and how texts are
 * grouped.
 */
package com.belsatia.animalmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Environment;
import android.preference.Preference;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class SettingsTest extends AppTest {
    /**
     * Holds three receiver slots (the second empty, the third without a mark letter), a V0 number,
     * two marks, an address in which %26 encodes an ampersand, and a camera link.
     */
    static final String IMPORT = "SCOL: T0=M01012345678 \"Kim\"&T1=&T2=01099998888&V0=01055556666&A0=1&A1=0&A2=Seoul 1-2%263&CC=http://cam";
    LbPreferenceActivity screen;

    /** Opens the settings with a serial stored: the screen asks for the settings at once. */
    void openAndImport(String settings) {
        Common.setSerialNumber(app(), SERIAL);
        screen = open(R.id.SetupBtn, LbPreferenceActivity.class);
        // The request goes out one second after opening. The GETCFG1 follow-up goes out one second
        // after the first reply, and the closing OK ends the wait.
        wait(1);
        assertEquals("SN=" + SERIAL + "&CM=GETCFG&DLY=1", lastText());
        reply(settings);
        wait(1);
        reply("SCOL: OK");
    }

    /**
     * Builds the expected summary: the formatted index, then the receiver's marks in brackets,
     * joined by a comma when both apply.
     */
    String summary(int index, String marks) {
        return String.format(text(R.string.admin_receive_phone_no_summary), index) + " [" + marks + "]";
    }

    @Test
    public void serialNumberIsStoredAndTheSettingsRequested() {
        screen = open(R.id.SetupBtn, LbPreferenceActivity.class);
        // Four digits with no letters are refused and nothing is stored. A lowercase serial is
        // stored in upper case and at once triggers exactly one GETCFG text.
        change(screen, "serialPref", "1234");
        assertEquals(text(R.string.serial_input_error), toast());
        assertEquals("", Common.getSerialNumber(app()));

        change(screen, "serialPref", "sn5678");
        wait(1);
        assertEquals("SN5678", Common.getSerialNumber(app()));
        assertEquals(Arrays.asList("SN=SN5678&CM=GETCFG&DLY=1"), SentTexts.texts);
        assertTrue(screen.waitDialog.isShowing());

        // With the device brand changed, the DLY field goes from 1 to 4.
        ShadowBuild.setBrand("lge");
        change(screen, "serialPref", "SN5678");
        wait(1);
        assertEquals("SN=SN5678&CM=GETCFG&DLY=4", lastText());
    }

    @Test
    public void importFillsTheScreenThenAsksForTheRest() {
        screen = open(R.id.SetupBtn, LbPreferenceActivity.class);
        // Without a serial the import stops at an alert, not a toast.
        click(screen, "getSetupPref");
        assertEquals(text(R.string.setting_serial_fail), alertMessage());

        Common.setSerialNumber(app(), SERIAL);
        click(screen, "getSetupPref");
        pressOk();
        wait(1);
        reply(IMPORT);
        wait(1);
        assertEquals(Arrays.asList("SN=" + SERIAL + "&CM=GETCFG&DLY=1", "SN=" + SERIAL + "&CM=GETCFG1&DLY=1"), SentTexts.texts);
        Preference first = screen.findPreference("smsReceiver1Pref");
        // The M mark is dropped from the title and shown as the SMS mark in the summary. The empty
        // T1 leaves no second entry, and %26 in the address shows as &.
        assertEquals("01012345678 \"Kim\"", first.getTitle());
        assertEquals(summary(1, text(R.string.sms_str)), first.getSummary());
        assertNull(screen.findPreference("smsReceiver2Pref"));
        assertEquals("01099998888", screen.findPreference("smsReceiver3Pref").getTitle());
        assertTrue(screen.findPreference("cctvPref").isEnabled());
        assertEquals("http://cam", screen.findPreference("cctvPref").getTitle());
        assertTrue(screen.findPreference("addressPref").isEnabled());
        assertEquals("Seoul 1-2&3", screen.findPreference("addressPref").getTitle());

        // When no final reply comes within 90 seconds, a failure alert follows; it is compared
        // against a fixed string rather than a resource id.
        wait(90);
        assertEquals("\n 설정값 가져오기가 실패하였습니다. 다시 시도하여 주십시오 \n", alertMessage());
    }

    @Test
    public void receiverIsEditedInItsDialog() {
        openAndImport(IMPORT);
        click(screen, "smsReceiver1Pref");
        AlertDialog dialog = latestAlert();
        // Mark M checks only the first box, and the title is split into the number field and the
        // name inside the quotes.
        assertTrue(box(dialog, R.id.checkbox1).isChecked());
        assertFalse(box(dialog, R.id.checkbox2).isChecked());
        assertEquals("01012345678", edit(dialog, R.id.phone_number).getText().toString());
        assertEquals("Kim", edit(dialog, R.id.title_text).getText().toString());

        // An empty number shows a toast, and the dialog opens again as a new instance.
        edit(dialog, R.id.phone_number).setText("");
        pressOk();
        assertEquals(text(R.string.admin_phone_input_no), toast());
        assertNotSame(dialog, latestAlert());
        dialog = latestAlert();
        box(dialog, R.id.checkbox2).setChecked(true);
        edit(dialog, R.id.phone_number).setText("0107777");
        edit(dialog, R.id.title_text).setText("Lee");
        pressOk();
        // Two checked boxes give the T mark. With the C entry of the delete test, this makes M SMS
        // only, C voice only and T both.
        assertEquals("T0107777 \"Lee\"", screen.preferenceInfo.sms_receiver.get(0));
        Preference first = screen.findPreference("smsReceiver1Pref");
        assertEquals("0107777 \"Lee\"", first.getTitle());
        assertEquals(summary(1, text(R.string.sms_str) + "," + text(R.string.voice_str)), first.getSummary());
    }

    @Test
    public void deletingAReceiverMovesTheLaterOnesUp() {
        // The receivers are 0101, C0102 and 0103. Deleting the first asks for confirmation, then
        // moves the rest up, gives the unmarked 0103 an M and blanks the last slot.
        openAndImport("SCOL: T0=0101&T1=C0102&T2=0103");
        click(screen, "smsReceiver1Pref");
        latestAlert().findViewById(R.id.deletebtn).performClick();
        idle();
        assertEquals(text(R.string.phoneno_admin_delete_desc), alertMessage());
        pressOk();
        assertEquals(Arrays.asList("C0102", "M0103", ""), screen.preferenceInfo.sms_receiver);
        assertEquals("0102", screen.findPreference("smsReceiver1Pref").getTitle());
        assertEquals(summary(1, text(R.string.voice_str)), screen.findPreference("smsReceiver1Pref").getSummary());
        assertEquals("0103", screen.findPreference("smsReceiver2Pref").getTitle());
        assertNull(screen.findPreference("smsReceiver3Pref"));
    }

    @Test
    public void appendFillsTheFirstEmptySlot() {
        openAndImport(IMPORT);
        // Append fills the first empty slot, here index 1 from the empty T1, and stores an empty
        // name as a pair of quotes. With all three slots full, the next append only shows a toast.
        click(screen, "appendPref");
        AlertDialog dialog = latestAlert();
        assertEquals("", edit(dialog, R.id.phone_number).getText().toString());
        box(dialog, R.id.checkbox1).setChecked(true);
        edit(dialog, R.id.phone_number).setText("01022223333");
        pressOk();
        assertEquals("M01022223333 \"\"", screen.preferenceInfo.sms_receiver.get(1));
        assertEquals("01022223333 \"\"", screen.findPreference("smsReceiver2Pref").getTitle());

        click(screen, "appendPref");
        assertEquals(text(R.string.append_list_no_desc), toast());
    }

    @Test
    public void addressDialogKeepsMarksAndAddress() {
        openAndImport(IMPORT);
        click(screen, "addressPref");
        AlertDialog dialog = latestAlert();
        // A0=1 checks the first box and A1=0 leaves the second clear; after the edit the marks are
        // held as the strings "0" and "1".
        assertTrue(box(dialog, R.id.checkbox1).isChecked());
        assertFalse(box(dialog, R.id.checkbox2).isChecked());
        assertEquals("Seoul 1-2&3", edit(dialog, R.id.detail_address).getText().toString());
        box(dialog, R.id.checkbox1).setChecked(false);
        box(dialog, R.id.checkbox2).setChecked(true);
        edit(dialog, R.id.detail_address).setText("Busan 5");
        pressOk();
        assertEquals("0", screen.preferenceInfo.dangerousThings);
        assertEquals("1", screen.preferenceInfo.heritageThings);
        assertEquals("Busan 5", screen.findPreference("addressPref").getTitle());
    }

    @Test
    public void cctvUrlRetitlesItsEntry() {
        openAndImport(IMPORT);
        change(screen, "cctvPref", "http://new");
        assertEquals("http://new", screen.findPreference("cctvPref").getTitle());
    }

    @Test
    public void settingsAreSentAfterTheVersionCheck() {
        Common.setSerialNumber(app(), SERIAL);
        screen = open(R.id.SetupBtn, LbPreferenceActivity.class);
        // Before any import, the send action only raises an alert. The replies below then finish
        // the import that opening the screen started.
        click(screen, "setSetupPref");
        assertEquals(text(R.string.setting_import_alert_desc), alertMessage());
        reply(IMPORT);
        wait(1);
        reply("SCOL: OK");
        SentTexts.texts.clear();

        click(screen, "setSetupPref");
        wait(1);
        // The click sends only GETVER, one second later, and shows the wait dialog.
        assertEquals(Arrays.asList("SN=" + SERIAL + "&CM=GETVER"), SentTexts.texts);
        assertTrue(screen.waitDialog.isShowing());
        reply("SCOL: VER=12");
        assertEquals(text(R.string.setting_send_desc), alertMessage());
        pressOk();
        wait(1);
        String sn = "SN=" + SERIAL;
        // Version 12 passes. After the confirming OK the settings go out in this order: the V0
        // number with both marks, the camera link, the address still encoded, the receivers with
        // the unmarked T2 given M, and SAVECFG last. An OK reply closes the wait.
        assertEquals(Arrays.asList(sn + "&CM=GETVER", sn + "&V0=01055556666&A0=1&A1=0", sn + "&CC=http://cam",
                sn + "&A2=Seoul 1-2%263", sn + "&T0=M01012345678 \"Kim\"&T1=&T2=M01099998888", sn + "&CM=SAVECFG"), SentTexts.texts);
        reply("SCOL: OK");
        assertFalse(screen.waitDialog.isShowing());
    }

    @Test
    public void sendingStopsOnAMissingSerialAnOldOrFailingTerminalOrNoAnswer() {
        openAndImport(IMPORT);
        Common.setSerialNumber(app(), "");
        click(screen, "setSetupPref");
        assertEquals(text(R.string.setting_serial_fail), alertMessage());
        Common.setSerialNumber(app(), SERIAL);

        // Version 9 and an unknown answer both ask for an upgrade, and FLASH ERROR has its own
        // message. Version 10 passes further down, so of the versions tried, 10 and above are
        // accepted.
        String[][] answers = {{"SCOL: VER=9", text(R.string.upgrade_desc1)}, {"SCOL: UNKNOWN", text(R.string.upgrade_desc1)},
                {"SCOL: FLASH ERROR", text(R.string.setting_send_fail_flush)}};
        for (String[] a : answers) {
            click(screen, "setSetupPref");
            reply(a[0]);
            assertEquals(a[1], alertMessage());
        }
        click(screen, "setSetupPref");
        // No version answer within 90 seconds gives system_ver_fail. A passed check with no answer
        // to the settings gives setting_send_fail.
        wait(90);
        assertEquals(text(R.string.system_ver_fail), alertMessage());

        click(screen, "setSetupPref");
        reply("SCOL: VER=10");
        pressOk();
        wait(90);
        assertEquals(text(R.string.setting_send_fail), alertMessage());
    }

    @Test
    public void aVersionAnswerClosesTheWaitDialog() {
        openAndImport(IMPORT);
        // Each version answer closes the wait dialog, whether it passes or not. Confirming after
        // VER=11 shows the dialog again while the settings go out.
        for (String answer : new String[] {"SCOL: VER=8", "SCOL: UNKNOWN", "SCOL: VER=11"}) {
            click(screen, "setSetupPref");
            assertTrue(screen.waitDialog.isShowing());
            reply(answer);
            assertFalse(screen.waitDialog.isShowing());
        }
        pressOk();
        assertTrue(screen.waitDialog.isShowing());
    }

    @Test
    public void theSecondImportReplyKeepsTheHeritageMark() {
        Common.setSerialNumber(app(), SERIAL);
        screen = open(R.id.SetupBtn, LbPreferenceActivity.class);
        // The first reply sets the second mark through A1=1. The second reply carries only TE, AS
        // and MS; it stores AS and must leave that mark alone.
        reply(IMPORT.replace("A1=0", "A1=1"));
        reply("SCOL: TE=1 31 4&AS=0 2230 0700&MS=0");
        assertEquals("0 2230 0700", Common.getAsValue(app()));
        click(screen, "addressPref");
        assertTrue(box(latestAlert(), R.id.checkbox2).isChecked());
    }

    @Test
    public void backWritesTheSettingsFile() throws Exception {
        openAndImport(IMPORT);
        // Going back writes the settings to a file under external storage named after the
        // signed-in number, one key=value per line. The address is decoded, T2 is marked M and
        // there is no CC line.
        screen.onBackPressed();
        File cfg = new File(Environment.getExternalStorageDirectory(), "FireResponder/PN_" + TERMINAL + ".cfg");
        assertEquals("SN=" + SERIAL + "\nT0=M01012345678 \"Kim\"\nT1=\nT2=M01099998888\nV0=01055556666\nA0=1\nA1=0\nA2=Seoul 1-2&3\n",
                new String(Files.readAllBytes(cfg.toPath()), "UTF-8"));
    }

    @Test
    public void decodeKeepsTerminalValuesAndSkipsMalformedParts() {
        PreferenceInfo info = new PreferenceInfo();
        info.context = app();
        info.initInfo();
        // TE, AS and MS are stored through Common, TX is not a known key and V has no equals sign.
        // V0 keeps its value and loses the dash once setPrefs runs, giving 0101. The receivers
        // stay empty and import_flg stays false.
        info.decodeMessage("SCOL: TE=1 30 10&AS=1 930 1805&MS=1&TX=5&V&V0=010-1", null);
        assertEquals("1 30 10", Common.getTeValue(app()));
        assertEquals("1 930 1805", Common.getAsValue(app()));
        assertEquals("1", Common.getMsValue(app()));
        assertTrue(info.sms_receiver.isEmpty());
        assertFalse(info.import_flg);
        info.setPrefs();
        assertEquals("0101", info.voice_receiver);
    }

    @Test
    public void encodeGroupsReceiversUnderEightyBytes() {
        PreferenceInfo info = new PreferenceInfo();
        info.initInfo();
        info.serial_number = "SN1";
        info.detailAddress = "a&b";
        String r = "M01012345678 \"ABCDEFGH\"";
        info.sms_receiver.addAll(Arrays.asList(r, r, r, r));
        info.encodeMsg();
        assertEquals(Arrays.asList("SN=SN1&V0=&A0=&A1=", "SN=SN1&CC=", "SN=SN1&A2=a%26b",
                "SN=SN1&T0=" + r + "&T1=" + r, "SN=SN1&T2=" + r + "&T3=" + r), info.encodedMsg);
    }
}
