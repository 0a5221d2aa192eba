/*
 * Drives the environment screen that the main menu's MenualBtn opens, through its preferences and
 * its sensor query. Stored alarm strings of the form "way high low" are seeded through Common
 * before the screen opens. Edits go through the preference listeners, and the save and query
 * actions are checked against the texts captured by SentTexts and the replies fed in by reply. A
 * way of 0 disables both temperature entries and the other ways tried enable them. Other tests
 * call decodeGetSenMsg directly to check how it splits and converts reply pairs.
 */
package com.belsatia.animalmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class EnvirTest extends AppTest {
    EnvirActivity screen;

    /**
     * Goes through the full launch and sign-in, so each test starts with a fresh main activity and
     * this screen built from the intent it starts.
     */
    void openEnvir() {
        screen = open(R.id.MenualBtn, EnvirActivity.class);
    }

    EditTextPreference temp(String key) {
        return (EditTextPreference) screen.findPreference(key);
    }

    String way() {
        return screen.findPreference("alarmwaykey").getSummary().toString();
    }

    /** The texts of one row of the sensor list. */
    String row(AlertDialog dialog, int position) {
        // Joins the texts of the three fields of one row, each followed by a slash: sensor 1 with
        // 25.3 and 40.1 reads "1/25.3/40.1/", and a missing humidity gives "2/18.0//".
        ListView rows = (ListView) dialog.findViewById(R.id.getsenlistview);
        View row = rows.getAdapter().getView(position, null, rows);
        String text = "";
        for (int id : new int[] {R.id.field1, R.id.field2, R.id.field3})
            text += ((TextView) row.findViewById(id)).getText() + "/";
        return text;
    }

    @Test
    public void storedAlarmSetsTheScreen() {
        // "2 30 10" is way 2, high 30 and low 10; each temperature title gets its value in
        // brackets.
        Common.setTeValue(app(), "2 30 10");
        openEnvir();
        assertEquals("2", ((ListPreference) screen.findPreference("alarmwaykey")).getValue());
        assertEquals(text(R.string.envir_alarmway_summary2), way());
        assertEquals("30", temp("temphighkey").getText());
        assertEquals(text(R.string.envir_temphigh_title) + "[30]", temp("temphighkey").getTitle());
        assertEquals(text(R.string.envir_templow_title) + "[10]", temp("templowkey").getTitle());
        assertTrue(temp("temphighkey").isEnabled());
    }

    @Test
    public void changesShowAndWayZeroDisablesTheTemperatures() {
        openEnvir();
        assertFalse(temp("temphighkey").isEnabled());
        assertFalse(temp("templowkey").isEnabled());
        change(screen, "alarmwaykey", "3");
        assertEquals(text(R.string.envir_alarmway_summary3), way());
        assertTrue(temp("templowkey").isEnabled());
        change(screen, "temphighkey", "35");
        assertEquals(text(R.string.envir_temphigh_title) + "[35]", temp("temphighkey").getTitle());
        change(screen, "alarmwaykey", "0");
        assertFalse(temp("temphighkey").isEnabled());
    }

    @Test
    public void saveSendsAndStoresTheAlarm() {
        openEnvir();
        click(screen, "setevirkey");
        assertEquals(text(R.string.setting_serial_fail), toast());

        Common.setSerialNumber(app(), SERIAL);
        change(screen, "alarmwaykey", "1");
        // An empty value and a decimal value are both refused with the same toast and nothing is
        // sent, while -5 is accepted below, so whole numbers pass, negative ones included.
        for (String wrong : new String[] {"", "12.5"}) {
            change(screen, "temphighkey", wrong);
            click(screen, "setevirkey");
            assertEquals(text(R.string.envir_value_error), toast());
        }
        assertTrue(SentTexts.texts.isEmpty());
        change(screen, "temphighkey", "35");
        change(screen, "templowkey", "-5");
        click(screen, "setevirkey");
        assertEquals("SN=" + SERIAL + "&TE=1 35 -5", lastText());
        assertEquals("1 35 -5", Common.getTeValue(app()));
        assertEquals(text(R.string.save_success), toast());
    }

    @Test
    public void sensorValuesAreListed() {
        Common.setSerialNumber(app(), SERIAL);
        openEnvir();
        click(screen, "getevirkey");
        pressOk();
        assertEquals("SN=" + SERIAL + "&CM=GETSEN&TYPE=TE;HU&WAIT=5", lastText());
        assertTrue(screen.waitDialog.isShowing());
        // Values arrive in hundredths and are shown with one decimal: 2534 becomes 25.3, 4010
        // becomes 40.1 and 1800 becomes 18.0. Pairs that share a sensor number fill one row.
        reply("SCOL: TE1=2534&HU1=4010&TE2=1800");
        assertFalse(screen.waitDialog.isShowing());
        AlertDialog list = latestAlert();
        assertEquals("1/25.3/40.1/", row(list, 0));
        assertEquals("2/18.0//", row(list, 1));
        list.findViewById(R.id.okbtn).performClick();
        assertFalse(list.isShowing());
    }

    @Test
    public void temperaturesAloneAreListedAndSilenceFails() {
        openEnvir();
        click(screen, "getevirkey");
        pressOk();
        assertEquals(text(R.string.setting_serial_fail), toast());

        Common.setSerialNumber(app(), SERIAL);
        click(screen, "getevirkey");
        pressOk();
        reply("SCOL: TE1=2534");
        assertEquals("1/25.3//", row(latestAlert(), 0));
        latestAlert().findViewById(R.id.okbtn).performClick();

        click(screen, "getevirkey");
        pressOk();
        // After 60 silent seconds the wait dialog is closed and the failure alert is shown.
        wait(60);
        assertFalse(screen.waitDialog.isShowing());
        assertEquals(text(R.string.set_manager_fail), alertMessage());
    }

    @Test
    public void decodeSkipsMalformedPairsAndUpdatesRowsInPlace() {
        openEnvir();
        // TE=5 has no sensor number and XX has no equals sign, and neither adds a row. Later pairs
        // overwrite earlier ones for the same sensor: HU3=1234 replaces 1000 and shows as 12.3,
        // and TE3=2000 gives 20.0.
        screen.decodeGetSenMsg("SCOL: TE=5&TE3=abc&XX&HU3=1000&TE3=2000&HU3=1234");
        assertEquals(1, screen.mGetSenDataList.size());
        Common.GetSenData data = screen.mGetSenDataList.get(0);
        assertEquals("3", data.mNo);
        assertEquals("20.0", data.mTe);
        assertEquals("12.3", data.mHu);
        // A body without the SCOL: prefix leaves the list at one row.
        screen.decodeGetSenMsg("TE4=100");
        assertEquals(1, screen.mGetSenDataList.size());
    }
}
