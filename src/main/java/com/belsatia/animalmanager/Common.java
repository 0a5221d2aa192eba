/*
 * Holds constants and static helpers shared across the app: tokens and command strings for SMS
 * exchanges with a terminal, and per-key accessors over the default SharedPreferences. Each setter
 * writes one key and commits at once. Each getter returns a fixed default when its key is absent.
 * removePreference deletes the four keys, so the getters fall back to those defaults.
 * alertDialogShow lets code that is not on the UI thread show a dialog.
 */
package com.belsatia.animalmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Common {
	public static final int APP_KIND_COL = 0;
	public static final int APP_KIND_RFAM = 1;
	public static final int APP_KIND_ANIMAL = 2;
	public static final boolean JUMPO_APPEND_DELETE = false;
	public static final int COL_RFAM_ANIMAL = APP_KIND_ANIMAL;
	public static Locale CUSTOM_SET_LANGUAGE = Locale.KOREA;
	public static String PARSER_HEADER_STR = "SCOL:";
	/**
	 * This is the header length plus one, so 6 for the five-character header.
	 */
	public static int PARSER_HEADER_LENGTH = PARSER_HEADER_STR.length() + 1;
	public static String LG_DEVICE = "lg";
	public static String LG_DEVICE_DLY = "4";
	public static String ETC_DEVICE_DLY = "1";
	public static int SMS_SEND_DLY = 1000;
	public static final int RECEIVE_DURATION = 90000;
	/**
	 * These static lists are shared by every user of the class, and nothing here synchronizes
	 * access to them.
	 */
	public static List<String> mSendNumber = new ArrayList<String>();
	public static List<String> mSendMessage = new ArrayList<String>();

	public static final String SERIAL_CHECK_STR = "SN";
	public static final String SAVE_CFG_COMMAND = "CM=SAVECFG";
	public static final String TE_TOKEN = "TE";
	public static final String AS_TOKEN = "AS";
	public static final String MS_TOKEN = "MS";
	public static final String AN_TOKEN = "AN";
	public static final String WD_TOKEN = "WD";
	public static final String WS_TOKEN = "WS";
	public static final String HU_TOKEN = "HU";
	public static final String C2_TOKEN = "C2";
	/**
	 * EnvirActivity uses this bound to scan a reply for the tokens TE0 through TE19.
	 */
	public static final int GETSENDATA_MAX = 20;

	/**
	 * Holds one row of sensor readings, identified by the text in mNo; the other fields hold
	 * formatted values or empty text.
	 */
	public static class GetSenData {
		public String mNo;
		public String mAn;
		public String mWd;
		public String mWs;
		public String mTe;
		public String mHu;
		public String mC2;

		/**
		 * Sets every field to empty text, so readings that were never received print and display
		 * as empty rather than null.
		 */
		public void setInit() {
			mNo = "";
			mAn = "";
			mWd = "";
			mWs = "";
			mTe = "";
			mHu = "";
			mC2 = "";
		}
		@Override
		public String toString() {
			return "mNo = " + mNo + " | mAn = " + mAn + 
					" | mWd = " + mWd + " | mWs = " + mWs + 
					" | mTe = " + mTe + " | mHu = " + mHu + 
					" | mC2 = " + mC2;
		}
	}
	public static void removePreference(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("serialPref");
		editor.remove("tePref");
		editor.remove("asPref");
		editor.remove("msPref");
		// commit writes synchronously on the calling thread before returning.
		editor.commit();
	}
	public static void setSerialNumber(Context ctx, String serialnumber) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("serialPref", serialnumber);
		editor.commit();
	}
	
	public static String getSerialNumber(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getString("serialPref", "");
	}
	
	public static void setTeValue(Context ctx, String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("tePref", value);
		editor.commit();
	}
	
	public static String getTeValue(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The default has the three space-separated fields that EnvirActivity splits and indexes.
		// Its first field, 0, disables the high and low fields on that screen.
		return prefs.getString("tePref", "0 0 0");
	}
	
	public static void setAsValue(Context ctx, String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("asPref", value);
		editor.commit();
	}
	
	public static String getAsValue(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getString("asPref", "0 0 0");
	}
	
	public static void setMsValue(Context ctx, String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("msPref", value);
		editor.commit();
	}
	
	public static String getMsValue(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Unlike the TE and AS values, this default is a single field.
		return prefs.getString("msPref", "0");
	}
	
	/**
	 * Posts creation and display to the UI thread, so any thread may call it. Each call builds a
	 * new dialog from the builder.
	 */
	public static void alertDialogShow(final Activity mac, final AlertDialog.Builder dialog) {
		mac.runOnUiThread(new Runnable() {
			public void run() {
				dialog.create().show();
			}
		});
	}
}
