/*
 * Preference screen that loads the stored auto schedule ("AS") and manual ("MS") settings from
 * Common onto two switches and two time pickers, then sends them by SMS and saves them back.
 * onCreate calls viewSetupWindow, which parses the stored AS string into the time fields and
 * attaches one shared click listener. The two time-picker listeners update those fields in memory.
 * The save click builds the message from the fields and the switch states, so whatever was last
 * picked is what gets sent and stored.
 */
package com.belsatia.animalmanager;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.telephony.SmsManager;
import android.widget.TimePicker;
import android.widget.Toast;

public class SecurityActivity extends PreferenceActivity
{
	Activity mActivity;
	SwitchPreference mAutoPrefSwitch;
	SwitchPreference mMenualPrefSwitch;
	
	/**
	 * Times are kept as strings of hour*100+minute, for example 22:05 becomes "2205"; "0" means
	 * midnight or unset.
	 */
	String mStartTime = "0";
	String mEndTime = "0";
	
	/**
	 * Positions of the enable flag, start time and end time in the space-separated AS string, for
	 * example "1 930 2200".
	 */
	final int AS_DATA_INDEX_ENABLE = 0;
	final int AS_DATA_INDEX_START = 1;
	final int AS_DATA_INDEX_END = 2;
	
	/**
	 * Last hour and minute for each picker; they seed the next TimePickerDialog, so reopening it
	 * shows the previous choice.
	 */
	int mAsGetStartHour = 0;
	int mAsGetStartMin = 0;
	int mAsGetEndHour = 0;
	int mAsGetEndMin = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mActivity = this;
		viewSetupWindow();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	/////////////////Preference///////////////////
	Preference.OnPreferenceClickListener onPreClickListener = new Preference.OnPreferenceClickListener(){
		@Override
        public boolean onPreferenceClick(Preference preference)
        {	
        	// One listener serves three preferences, told apart by key; the switches themselves
        	// have no listener here.
        	String _prekey = preference.getKey();
        	
        	if (_prekey.equals("autostartkey"))
        	{	
        		// The false argument opens the picker in 12-hour mode; the callback still receives
        		// a 0-23 hour.
        		new TimePickerDialog(mActivity, onGetStartTimeListener, mAsGetStartHour, mAsGetStartMin, false).show();
        	}
        	else if (_prekey.equals("autoendkey"))
        	{
        		new TimePickerDialog(mActivity, onGetEndTimeListener, mAsGetEndHour, mAsGetEndMin, false).show();
        	}
        	else if (_prekey.equals("setsecuritykey"))
        	{
        		String _serialnum = Common.getSerialNumber(mActivity);
        		// Without a serial number nothing is sent or saved; the toast explains why.
        		if (_serialnum == null || _serialnum.isEmpty())
        		{
        			Toast.makeText(mActivity, mActivity.getResources().getString(R.string.setting_serial_fail), Toast.LENGTH_LONG).show();
        			return false;
        		}
        		
        		//[example]
        		//SN=1234567890&AS=1 0010 0930&MS=1
        		//AS= 0:(S_hour)S_min time 1:(E_hour)E_min time
        		String _valueasstr = String.format("%d %s %s", mAutoPrefSwitch.isChecked()?1:0, mStartTime, mEndTime);
        		String _valuemsstr = mMenualPrefSwitch.isChecked()?"1":"0";
        		
        		String _smsstr = String.format("%s=%s&%s=%s&%s=%s", "SN", _serialnum, "AS", _valueasstr, "MS", _valuemsstr);
        		// The values are stored after the send regardless of its outcome, because SendSMS
        		// catches any exception itself.
        		SendSMS(MainActivity.phoneNumber, _smsstr);
        		Common.setAsValue(mActivity, _valueasstr);
        		Common.setMsValue(mActivity, _valuemsstr);
        		
        		Toast.makeText(mActivity, mActivity.getResources().getString(R.string.save_success), Toast.LENGTH_LONG).show();
        	}

			// Returning false on every path leaves the click to the default preference handling as
			// well.
			return false;
        }
	};
	
	TimePickerDialog.OnTimeSetListener onGetStartTimeListener = new TimePickerDialog.OnTimeSetListener() {	
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			// The string and the hour/minute pair are updated together so the next picker and the
			// next save agree.
			mStartTime = setStartEndTime(hourOfDay, minute);
			mAsGetStartHour = hourOfDay;
			mAsGetStartMin = minute;
		}
	};
	
	TimePickerDialog.OnTimeSetListener onGetEndTimeListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{	
			mEndTime = setStartEndTime(hourOfDay, minute);
			mAsGetEndHour = hourOfDay;
			mAsGetEndMin = minute;
		}
	};
	////////////////////////////////////////////////////
	////////////////////////////////////////////////////
	////////////////////////////////////////////////////
	private void viewSetupWindow()
	{
		addPreferencesFromResource(R.xml.preferencesesecurity);
		
		String _asstr = Common.getAsValue(this);
		// The stored AS value must have at least three whitespace-separated integers; otherwise
		// the indexing or parseInt below throws during onCreate.
		String[] _asparser = _asstr.split("\\s");
		
		int _asenable = Integer.parseInt(_asparser[AS_DATA_INDEX_ENABLE].trim());
		int _asstart = Integer.parseInt(_asparser[AS_DATA_INDEX_START].trim());
		int _asend = Integer.parseInt(_asparser[AS_DATA_INDEX_END].trim());
		
		mAsGetStartHour = getStartEndHour(_asstart);
		mAsGetStartMin = getStartEndMin(_asstart);
		mAsGetEndHour = getStartEndHour(_asend);
		mAsGetEndMin = getStartEndMin(_asend);
		mStartTime = String.valueOf(_asstart);
		mEndTime = String.valueOf(_asend);
		
		mAutoPrefSwitch = (SwitchPreference)findPreference("autokey");
		mAutoPrefSwitch.setChecked(_asenable == 1);
		
		Preference _autostartpreference = findPreference("autostartkey");
		_autostartpreference.setOnPreferenceClickListener(onPreClickListener);
		Preference _autoendpreference = findPreference("autoendkey");
		_autoendpreference.setOnPreferenceClickListener(onPreClickListener);
		
		mMenualPrefSwitch = (SwitchPreference)findPreference("menualkey");
		
		String _msstr = Common.getMsValue(this);
		// The MS value must be an integer string; only 1 turns the switch on.
		int _msvalue = Integer.parseInt(_msstr.trim());
		mMenualPrefSwitch.setChecked(_msvalue == 1);
		
		Preference _pref = findPreference("setsecuritykey");
		_pref.setOnPreferenceClickListener(onPreClickListener);
	}
	/**
	 * Reverses setStartEndTime: 2205 gives hour 22, and getStartEndMin gives 5.
	 */
	int getStartEndHour(int time)
	{
		if (time == 0)
			return 0;
		
		return time/100;
	}
	int getStartEndMin(int time)
	{
		if (time == 0)
			return 0;
		
		return time%100;
	}
	String setStartEndTime(int hour, int min)
	{
		int _time = hour * 100 + min;
		return String.valueOf(_time);
	}
	/**
	 * The message goes through the default SmsManager with no sent or delivery intents, so the
	 * caller cannot tell whether it arrived; errors are only printed.
	 */
	private void SendSMS(String phonenumber, String message)
	{
		SmsManager smsManager = SmsManager.getDefault();
		try
		{
			smsManager.sendTextMessage(phonenumber, null, message, null, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
