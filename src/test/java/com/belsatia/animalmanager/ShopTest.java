/*
 * Robolectric tests for the shop register screen, driven through the helpers in AppTest. Each flow
 * opens ShopRegisterActivity, records outgoing texts in SentTexts.texts and feeds "SCOL:" replies
 * that fill screen.preferenceShop. Later steps then click preferences and dialogs and check the
 * toasts, alerts, preference summaries and the per-shop lists in ShopInfo. The last three tests
 * call PreferenceShop directly to pin down decoding, message encoding and how shops are saved to
 * and loaded from preferences.
 */
package com.belsatia.animalmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShopTest extends AppTest {
    /**
     * Shop 0 carries a router and sensor number; shop 1 carries only one number, which the
     * summaries show as sensor 7 with router 0. Slot 0-0 is a typed number with an M prefix (shown
     * with SMS only). Slot 0-1 is T plus a shop index, shown as shop 1's name with both SMS and
     * voice.
     */
    static final String SHOPS = "SCOL: ST0=5 12 \"Barn A\"&ST1=7 \"Barn B\"&ST0-0=M01012345678 \"Kim\"&ST0-1=TST1";
    ShopRegisterActivity screen;

    /**
     * The screen sends the GETST request as soon as it opens with a serial set, so the reply can
     * be answered straight away.
     */
    void openAndImport() {
        Common.setSerialNumber(app(), SERIAL);
        screen = open(R.id.ShopRegisterBtn, ShopRegisterActivity.class);
        assertEquals("SN=" + SERIAL + "&CM=GETST", lastText());
        reply(SHOPS);
    }

    /**
     * The dialog is whichever alert the click on the first shop's preference opened.
     */
    AlertDialog editFirstShop() {
        click(screen, "shop1Pref");
        return latestAlert();
    }

    /** Asks for the shop's numbers from its dialog and answers with one. */
    void requestNumbers(AlertDialog shop) {
        shop.findViewById(R.id.requestbtn).performClick();
        // Lets the confirmation alert come up before its message is read.
        idle();
        assertEquals(text(R.string.list_import_desc), alertMessage());
        pressOk();
        // This reply replaces shop 0's numbers with one voice-only (C) number, leaving the old
        // second slot empty.
        reply("SCOL: ST0=5 12 \"Barn A\"&ST0-0=C01011112222 \"Lee\"");
    }

    /**
     * Returns the adapter's items as text in row order, so tests can compare whole lists at once.
     */
    static List<String> rows(AlertDialog dialog, int list) {
        ListAdapter adapter = ((ListView) dialog.findViewById(list)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(adapter.getItem(i).toString());
        return rows;
    }

    /**
     * The format takes name, router and sensor in that order, whatever order the caller's data
     * holds them in.
     */
    String summary(String name, String router, String sensor) {
        return String.format(text(R.string.shopname_sensorno), name, router, sensor);
    }

    ShopInfo firstShop() {
        return screen.preferenceShop.info.get(0);
    }

    @Test
    public void serialNumberIsStoredAndTheShopsRequested() {
        screen = open(R.id.ShopRegisterBtn, ShopRegisterActivity.class);
        change(screen, "serialPref", "x1");
        assertEquals(text(R.string.serial_input_error), toast());
        // A rejected serial sends nothing.
        assertTrue(SentTexts.texts.isEmpty());
        change(screen, "serialPref", "sn77");
        // A valid serial is stored upper-cased and triggers the shop request at once.
        assertEquals("SN77", Common.getSerialNumber(app()));
        assertEquals(Arrays.asList("SN=SN77&CM=GETST"), SentTexts.texts);
        assertEquals("SN77", screen.findPreference("serialPref").getTitle());
    }

    @Test
    public void importListsTheShops() {
        screen = open(R.id.ShopRegisterBtn, ShopRegisterActivity.class);
        click(screen, "getSetupPref");
        // Without a serial, importing fails before any confirmation is asked for.
        assertEquals(text(R.string.setting_serial_fail), alertMessage());

        Common.setSerialNumber(app(), SERIAL);
        click(screen, "getSetupPref");
        pressOk();
        assertEquals("SN=" + SERIAL + "&CM=GETST", lastText());
        reply(SHOPS);
        assertFalse(screen.waitDialog.isShowing());
        assertEquals(String.format(text(R.string.shop_edit), 1), screen.findPreference("shop1Pref").getTitle());
        // Only a shop with numbers gets the count suffix; shop 2 has none, so its summary is the
        // bare name, router and sensor.
        assertEquals(summary("Barn A", "5", "12") + String.format(text(R.string.phoneno_register_count1), 2),
                screen.findPreference("shop1Pref").getSummary());
        assertEquals(summary("Barn B", "0", "7"), screen.findPreference("shop2Pref").getSummary());

        // A NO DATA reply opens an alert instead of changing the shops.
        reply("SCOL: NO DATA");
        assertEquals(text(R.string.nodata_title), shadowOf(latestAlert()).getTitle());
        click(screen, "getSetupPref");
        pressOk();
        // With no reply after 90 time units, the import gives up with a failure alert.
        wait(90);
        assertEquals(text(R.string.setting_import_fail), alertMessage());
    }

    @Test
    public void shopIsEditedInItsDialog() {
        openAndImport();
        AlertDialog dialog = editFirstShop();
        assertEquals(String.format(text(R.string.shop_edit), 1), ((TextView) dialog.findViewById(R.id.title)).getText());
        // The name is edited in the view whose id is phone_number.
        assertEquals("Barn A", edit(dialog, R.id.phone_number).getText().toString());
        assertEquals("12", edit(dialog, R.id.sensor_no).getText().toString());
        assertEquals("5", edit(dialog, R.id.router_no).getText().toString());
        String sms = "[" + text(R.string.receive_sms) + "]", voice = "[" + text(R.string.receive_voice) + "]";
        // Row texts append a bracketed marker for SMS and/or voice; a shop-index slot shows the
        // shop's name.
        assertEquals(Arrays.asList("[01012345678]" + sms, "[Barn B]" + sms + voice), rows(dialog, R.id.phonelistview));

        edit(dialog, R.id.phone_number).setText("");
        pressOk();
        assertEquals(text(R.string.list_input_fail), toast());
        // An empty name is refused, and a fresh dialog is shown in place of the old one.
        assertNotSame(dialog, latestAlert());
        dialog = latestAlert();
        edit(dialog, R.id.phone_number).setText("Barn C");
        edit(dialog, R.id.sensor_no).setText("15");
        pressOk();
        // Only the name and sensor changed, so router 5 and the count of 2 remain.
        assertEquals(summary("Barn C", "5", "15") + String.format(text(R.string.phoneno_register_count1), 2),
                screen.findPreference("shop1Pref").getSummary());
    }

    @Test
    public void shopIsSentWithItsNumbers() {
        openAndImport();
        SentTexts.texts.clear();
        AlertDialog dialog = editFirstShop();
        edit(dialog, R.id.sensor_no).setText("");
        dialog.findViewById(R.id.sendbtn).performClick();
        // Sending needs the sensor number filled in.
        assertEquals(text(R.string.send_shopname_sensorno_input), toast());

        edit(dialog, R.id.sensor_no).setText("12");
        dialog.findViewById(R.id.sendbtn).performClick();
        assertEquals(text(R.string.list_send_desc), alertMessage());
        pressOk();
        String sn = "SN=" + SERIAL;
        // One message for the shop line, one for its numbers, then SAVECFG to make the device keep
        // them.
        assertEquals(Arrays.asList(sn + "&ST0=5 12 \"Barn A\"", sn + "&ST0-0=M01012345678 \"Kim\"&ST0-1=TST1", sn + "&CM=SAVECFG"),
                SentTexts.texts);
        // The wait dialog stays up until the device answers OK.
        assertTrue(screen.waitDialog.isShowing());
        reply("SCOL: OK");
        assertFalse(screen.waitDialog.isShowing());

        wait(30);
        dialog.findViewById(R.id.sendbtn).performClick();
        pressOk();
        wait(61);
        assertTrue(screen.waitDialog.isShowing());
        wait(30);
        // After 61 units the send is still waiting; by 91 with no reply it has failed.
        assertEquals(text(R.string.setting_send_fail), alertMessage());
    }

    @Test
    public void requestRefillsTheShopsNumbers() {
        openAndImport();
        AlertDialog dialog = editFirstShop();
        requestNumbers(dialog);
        // Index 1 because the GETST sent on opening is index 0; the request names the shop's
        // index.
        assertEquals("SN=" + SERIAL + "&CM=GETST0", SentTexts.texts.get(1));
        assertFalse(dialog.isShowing());
        // The reply keeps the list at two slots, with the second emptied, and the dialog closes.
        assertEquals(Arrays.asList("01011112222", ""), firstShop().adjacency_shop_phone);
        assertEquals(Arrays.asList("[01011112222][" + text(R.string.receive_voice) + "]"), rows(editFirstShop(), R.id.phonelistview));
    }

    @Test
    public void numberIsAddedByShopOrTyped() {
        openAndImport();
        editFirstShop().findViewById(R.id.numappendbtn).performClick();
        // Adding a number is refused until the shop's numbers have been requested.
        assertEquals(text(R.string.append_list_phoneimport_desc), toast());
        requestNumbers(editFirstShop());

        AlertDialog shop = editFirstShop();
        shop.findViewById(R.id.numappendbtn).performClick();
        AlertDialog number = latestAlert();
        // The pick list offers every other shop, never the one being edited.
        assertEquals(Arrays.asList("Barn B"), rows(number, R.id.adjacencyshoplistview));
        assertTrue(((RadioButton) number.findViewById(R.id.radiobtn1)).isChecked());
        pressOk();
        // With the pick-a-shop option chosen, OK without a selection is refused and the dialog is
        // shown again.
        assertEquals(text(R.string.list_shopname_select_fail), toast());
        number = latestAlert();
        ((ListView) number.findViewById(R.id.adjacencyshoplistview)).performItemClick(null, 0, 0);
        box(number, R.id.checkbox1).setChecked(true);
        pressOk();
        // Picking a shop stores its name in the next slot, here index 2 after the two requested
        // slots.
        assertEquals("Barn B", firstShop().adjacency_shop_phone.get(2));
        assertEquals(true, firstShop().sms_check.get(2));

        shop.findViewById(R.id.numappendbtn).performClick();
        latestAlert().findViewById(R.id.radiobtn2).performClick();
        pressOk();
        assertEquals(text(R.string.list_phoneno_input_fail), toast());
        number = latestAlert();
        edit(number, R.id.phone_number).setText("0109");
        edit(number, R.id.shop_title).setText("Cho");
        pressOk();
        // A typed number goes after the picked shop; empty slots stay in place, and the row list
        // skips them, giving 3 rows from 4 slots.
        assertEquals(Arrays.asList("01011112222", "", "Barn B", "0109"), firstShop().adjacency_shop_phone);
        assertEquals("Cho", firstShop().adjacency_shop_title.get(3));
        assertEquals(3, rows(shop, R.id.phonelistview).size());

        reply("SCOL: ST0=5 12 \"Barn A\"&ST0-9=M0109");
        shop.findViewById(R.id.numappendbtn).performClick();
        // Once a reply has filled slot 9, adding another number is refused.
        assertEquals(text(R.string.append_list_no_desc), toast());
    }

    @Test
    public void numberIsEditedOrDeletedFromItsRow() {
        openAndImport();
        AlertDialog shop = editFirstShop();
        ListView numbers = (ListView) shop.findViewById(R.id.phonelistview);
        numbers.performItemClick(null, 0, 0);
        AlertDialog number = latestAlert();
        // A typed-number row cannot switch to the pick-a-shop option.
        assertFalse(number.findViewById(R.id.radiobtn1).isEnabled());
        assertTrue(((RadioButton) number.findViewById(R.id.radiobtn2)).isChecked());
        assertEquals("01012345678", edit(number, R.id.phone_number).getText().toString());
        assertEquals("Kim", edit(number, R.id.shop_title).getText().toString());
        assertTrue(box(number, R.id.checkbox1).isChecked());
        assertFalse(box(number, R.id.checkbox2).isChecked());
        edit(number, R.id.phone_number).setText("0105555");
        pressOk();
        assertEquals("0105555", firstShop().adjacency_shop_phone.get(0));

        numbers.performItemClick(null, 0, 0);
        latestAlert().findViewById(R.id.deletebtn).performClick();
        idle();
        assertEquals(text(R.string.phoneno_register_delete_desc), alertMessage());
        pressOk();
        // Deleting slot 0 shifts the later slots left and pads the end with an empty slot; titles
        // and both check lists shift the same way.
        assertEquals(Arrays.asList("Barn B", ""), firstShop().adjacency_shop_phone);
        assertEquals(Arrays.asList("", ""), firstShop().adjacency_shop_title);
        assertEquals(Arrays.asList(true, false), firstShop().sms_check);
        assertEquals(Arrays.asList(true, false), firstShop().voice_check);
        assertEquals(1, rows(shop, R.id.phonelistview).size());
    }

    @Test
    public void aRowAfterAnEmptySlotOpensAndDeletesItsOwnNumber() {
        openAndImport();
        requestNumbers(editFirstShop());
        AlertDialog shop = editFirstShop();
        shop.findViewById(R.id.numappendbtn).performClick();
        latestAlert().findViewById(R.id.radiobtn2).performClick();
        edit(latestAlert(), R.id.phone_number).setText("0109");
        pressOk();
        ((ListView) shop.findViewById(R.id.phonelistview)).performItemClick(null, 1, 1);
        assertEquals("0109", edit(latestAlert(), R.id.phone_number).getText().toString());
        latestAlert().findViewById(R.id.deletebtn).performClick();
        idle();
        pressOk();
        // Deleting the last filled slot leaves the list at three slots, with only empties after
        // slot 0.
        assertEquals(Arrays.asList("01011112222", "", ""), firstShop().adjacency_shop_phone);
    }

    @Test
    public void decodeSkipsBadIndexesAndStopsAtAPartWithoutEquals() {
        screen = open(R.id.ShopRegisterBtn, ShopRegisterActivity.class);
        PreferenceShop shops = screen.preferenceShop;
        // STX has no numeric index, and ST100 and ST0-10 are out of range, so all three are
        // skipped. The part END has no '=', so decoding stops there and ST1 is never read.
        shops.decodeMessage("SCOL: STX=1 \"Bad\"&ST100=1 \"Far\"&ST0=3 \"A\"&ST0-10=M01&ST0-0=N0102 \"Z\"&ST0-1=&ST0-2=C0103&END&ST1=4 \"Late\"", screen);
        assertEquals(1, shops.info.size());
        ShopInfo shop = shops.info.get(0);
        // A lone number is the sensor, and the router defaults to "0".
        assertEquals(Arrays.asList("A", "0", "3"), Arrays.asList(shop.shop_name, shop.router_no, shop.sensor_no));
        // An empty value keeps its slot as an empty string.
        assertEquals(Arrays.asList("0102", "", "0103"), shop.adjacency_shop_phone);
        assertEquals("Z", shop.adjacency_shop_title.get(0));
        // The N prefix sets neither SMS nor voice.
        assertFalse(shop.sms_check.get(0) || shop.voice_check.get(0));
    }

    @Test
    public void encodeUsesTheShortHeaderKeepsEmptySlotsAndSplitsAtSeventyBytes() {
        PreferenceShop shops = new PreferenceShop();
        shops.serial_number = "SN1";
        shops.addShopInfo(0, "A", "3", "0");
        shops.encodeMsg(0);
        // With router "0", the shop line carries only the sensor number.
        assertEquals(Arrays.asList("SN=SN1&ST0=3 \"A\""), shops.encodedMsg);

        shops.addShopPhone(0, 0, "01011112222", "Kim Minsu", true, false);
        shops.addShopPhone(0, 2, "01033334444", "Park Jisoo", false, true);
        shops.encodeMsg(0);
        // SMS-only encodes as M and voice-only as C, and an empty slot is still sent as "ST0-1=".
        // The second message is 44 characters, and adding the 32-character slot-2 part would make
        // 76, so it starts a new message.
        assertEquals(Arrays.asList("SN=SN1&ST0=3 \"A\"", "SN=SN1&ST0-0=M01011112222 \"Kim Minsu\"&ST0-1=",
                "SN=SN1&ST0-2=C01033334444 \"Park Jisoo\""), shops.encodedMsg);
    }

    @Test
    public void prefsKeepShopsPerTerminalAndClearEmptyEntries() {
        MainActivity.phoneNumber = TERMINAL;
        PreferenceShop shops = new PreferenceShop();
        shops.context = app();
        shops.serial_number = SERIAL;
        // The arguments are index, name, sensor, router, as the loaded values for shop 1 show.
        shops.addShopInfo(0, "", "9", "9");
        shops.addShopInfo(1, "B", "7", "2");
        shops.addShopPhone(1, 0, "", "T", true, true);

        PreferenceShop loaded = new PreferenceShop();
        loaded.context = app();
        // Slots are prepared for shop index 1 and its number index 0 before getPrefs reads into
        // them.
        loaded.setArrayList(1);
        loaded.setSubArrayList(1, 0);
        loaded.getPrefs();
        assertEquals(SERIAL, loaded.serial_number);
        // A shop saved with an empty name is read back with sensor and router reset to "0".
        assertEquals(Arrays.asList("", "0", "0"), Arrays.asList(loaded.info.get(0).shop_name, loaded.info.get(0).sensor_no, loaded.info.get(0).router_no));
        assertEquals(Arrays.asList("B", "7", "2"), Arrays.asList(loaded.info.get(1).shop_name, loaded.info.get(1).sensor_no, loaded.info.get(1).router_no));
        // A number slot saved with an empty number is read back with an empty title and SMS off.
        assertEquals("", loaded.info.get(1).adjacency_shop_title.get(0));
        assertFalse(loaded.info.get(1).sms_check.get(0));

        // Shops are saved under the terminal's phone number, so another number finds no name for
        // shop 1.
        MainActivity.phoneNumber = "0109";
        loaded.getPrefs();
        assertEquals("", loaded.info.get(1).shop_name);
    }
}
