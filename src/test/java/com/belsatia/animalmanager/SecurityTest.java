/*
 * Exercises the security screen: two switches, two time pickers and a save action that sends one
 * text joining the AS and MS values. Stored values are seeded through Common before the screen
 * opens. Times are picked by updating the TimePickerDialog and pressing its positive button, and
 * the sent text is read from SentTexts.
 */
package com.belsatia.animalmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.preference.SwitchPreference;

import org.junit.Test;

public class SecurityTest extends AppTest {
    SecurityActivity screen;

    SwitchPreference switchOf(String key) {
        return (SwitchPreference) screen.findPreference(key);
    }

    /**
     * Clicking the preference opens its TimePickerDialog, which is then the latest alert.
     */
    TimePickerDialog picker(String key) {
        click(screen, key);
        return (TimePickerDialog) latestAlert();
    }

    void pick(String key, int hour, int minute) {
        TimePickerDialog dialog = picker(key);
        dialog.updateTime(hour, minute);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void storedValuesSetTheSwitchesAndPickers() {
        // Times are packed as hour times 100 plus minute, so 930 is 9:30 and 1805 is 18:05. The
        // leading 1 turns the auto switch on, and MS "1" turns on the other switch.
        Common.setAsValue(app(), "1 930 1805");
        Common.setMsValue(app(), "1");
        screen = open(R.id.SecurityBtn, SecurityActivity.class);
        assertTrue(switchOf("autokey").isChecked());
        assertTrue(switchOf("menualkey").isChecked());
        TimePickerDialog start = picker("autostartkey");
        assertEquals(9, shadowOf(start).getHourOfDay());
        assertEquals(30, shadowOf(start).getMinute());
        TimePickerDialog end = picker("autoendkey");
        assertEquals(18, shadowOf(end).getHourOfDay());
        assertEquals(5, shadowOf(end).getMinute());
    }

    @Test
    public void pickedTimesAreSavedWithTheSwitches() {
        screen = open(R.id.SecurityBtn, SecurityActivity.class);
        assertFalse(switchOf("autokey").isChecked());
        // Without a serial the save only shows a toast and sends nothing.
        click(screen, "setsecuritykey");
        assertEquals(text(R.string.setting_serial_fail), toast());
        assertTrue(SentTexts.texts.isEmpty());

        Common.setSerialNumber(app(), SERIAL);
        pick("autostartkey", 9, 30);
        pick("autoendkey", 18, 5);
        switchOf("autokey").setChecked(true);
        click(screen, "setsecuritykey");
        // The checked auto switch gives the leading 1 and the unchecked second switch gives MS=0,
        // and both values are stored as they were sent.
        assertEquals("SN=" + SERIAL + "&AS=1 930 1805&MS=0", lastText());
        assertEquals("1 930 1805", Common.getAsValue(app()));
        assertEquals("0", Common.getMsValue(app()));
        assertEquals(text(R.string.save_success), toast());
    }

    @Test
    public void savingKeepsTheStoredTimesThatAreNotPicked() {
        Common.setSerialNumber(app(), SERIAL);
        Common.setAsValue(app(), "1 730 1800");
        Common.setMsValue(app(), "0");
        screen = open(R.id.SecurityBtn, SecurityActivity.class);
        switchOf("menualkey").setChecked(true);
        // With nothing picked, the stored 730 and 1800 are sent again. Picking only the end time
        // of 19:00 then turns 1800 into 1900 and keeps 730.
        click(screen, "setsecuritykey");
        assertEquals("SN=" + SERIAL + "&AS=1 730 1800&MS=1", lastText());
        assertEquals("1 730 1800", Common.getAsValue(app()));
        pick("autoendkey", 19, 0);
        click(screen, "setsecuritykey");
        assertEquals("SN=" + SERIAL + "&AS=1 730 1900&MS=1", lastText());
    }
}
