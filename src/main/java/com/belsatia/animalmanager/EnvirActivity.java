/*
 * Provides a preference screen that reads and writes a remote terminal's environment settings over
 * SMS to MainActivity.phoneNumber. On start it loads the stored TE value (alarm way, high, low)
 * into a list and two text fields. The set action sends that triple with the stored serial and
 * saves it locally. The get action sends a sensor query, shows a blocking wait dialog and arms a
 * 60 s timeout. An SMS receiver, registered from onResume to onPause, decodes header-bearing
 * replies from that number into mGetSenDataList, which a list dialog displays. The
 * getMsgFromTerminal flag tells the timeout whether a reply arrived.
 */
package com.belsatia.animalmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.belsatia.customadapter.GetSenListAdapter;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class EnvirActivity extends PreferenceActivity {

	ListPreference mAlarmwayPrefList;
	EditTextPreference mTempHighPrefEt;
	EditTextPreference mTempLowPrefEt;
	Activity mActivity;
	ProgressDialog waitDialog;
	/**
	 * This is set in onCreate before the first onResume, so registration and unregistration of the
	 * receiver always happen in pairs.
	 */
	boolean systemStarted = false;
	/**
	 * Cleared when a query is sent and set when any reply carrying the header arrives. The timeout
	 * handler reads it to decide whether to report failure.
	 */
	boolean getMsgFromTerminal = false;
	public static final int GET_SEN_DURATION = 5;
	/**
	 * Expands to "CM=GETSEN&TYPE=TE;HU&WAIT=5" and is sent after an "SN=<serial>&" prefix.
	 */
	public static final String GET_SEN_COMMAND = "CM=GETSEN&TYPE=TE;HU&WAIT=" + GET_SEN_DURATION;

	/**
	 * Holds decoded rows keyed by mNo. The same list object backs GetSenListAdapter, and it is set
	 * to null when the result dialog is closed.
	 */
	ArrayList<Common.GetSenData> mGetSenDataList;
	public static int CFG_GET_TIME_OUT = 1005;
	// Dialog adapter
	Dialog getSenDialog = null;
	ListView getSenListView = null;
	GetSenListAdapter getSenListAdapter = null;
	/**
	 * These indices address the fields of the stored TE value after it is split on whitespace.
	 */
	final int TE_DATA_INDEX_FLAG = 0;
	final int TE_DATA_INDEX_HIGH = 1;
	final int TE_DATA_INDEX_LOW = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		waitDialog = new ProgressDialog(this);
		systemStarted = true;
		viewSetupWindow();
	}
	
	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }
	
    @Override
    public void onResume() {
        if (systemStarted) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
            registerReceiver(mSMSRecvBroadCastReceiver, intentFilter);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (systemStarted) {
            unregisterReceiver(mSMSRecvBroadCastReceiver);
        }
        super.onPause();
    }
	 
	private void viewSetupWindow() {
		addPreferencesFromResource(R.xml.preferencesenvir);
		
		String _teset = Common.getTeValue(mActivity);
		// Splits on single whitespace, so "1 30 10" gives flag "1", high "30" and low "10". The
		// stored value needs at least three fields. Both the set action and the default write it
		// that way.
		String[] _teparser = _teset.split("\\s");	// 공백
		String _teflag = _teparser[TE_DATA_INDEX_FLAG].trim();
		String _tehigh = _teparser[TE_DATA_INDEX_HIGH].trim();
		String _telow = _teparser[TE_DATA_INDEX_LOW].trim();
		
		Preference _getenvirpreference = findPreference("getevirkey");
		_getenvirpreference.setOnPreferenceClickListener(onPreClickListener);
		
		Preference _setenvirpreference = findPreference("setevirkey");
		_setenvirpreference.setOnPreferenceClickListener(onPreClickListener);
		
		mTempHighPrefEt = (EditTextPreference)findPreference("temphighkey");
	    mTempHighPrefEt.setOnPreferenceChangeListener(onPrechangeListener);
	    setEditTextPreferenceTeHighLow(mTempHighPrefEt, _tehigh);
	    mTempLowPrefEt = (EditTextPreference)findPreference("templowkey");
	    mTempLowPrefEt.setOnPreferenceChangeListener(onPrechangeListener);
	    setEditTextPreferenceTeHighLow(mTempLowPrefEt, _telow);
	    
	    mAlarmwayPrefList = (ListPreference)findPreference("alarmwaykey");
	    mAlarmwayPrefList.setOnPreferenceChangeListener(onPrechangeListener);
	    // Both text fields must be assigned before this point, because getAlarmwaySummaryStr
	    // enables or disables them.
	    mAlarmwayPrefList.setValue(_teflag);
	    mAlarmwayPrefList.setSummary(getAlarmwaySummaryStr(_teflag));
	}
	
	/**
	 * Returning false stops the framework's own update of the value. The listener applies the
	 * value itself through setText or setValue, which also refreshes the title or summary.
	 */
	Preference.OnPreferenceChangeListener onPrechangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference pre, Object newValue) {
			String _newvalue = newValue.toString();
			if (pre instanceof EditTextPreference) {
				setEditTextPreferenceTeHighLow((EditTextPreference)pre, _newvalue);
			}
			else if (pre instanceof ListPreference) {
				ListPreference _listpre = (ListPreference)pre;
				_listpre.setSummary(getAlarmwaySummaryStr(_newvalue));
				_listpre.setValue(_newvalue);
			}
			return false;
		}
	};
	
	/**
	 * Puts the value in the title, for example "<high title>[30]", and stores it as the text. A
	 * key other than the two known ones gets an empty title.
	 */
	void setEditTextPreferenceTeHighLow(EditTextPreference pref, String str) {
		String _key = pref.getKey();
		String _setstr = "";

		if (_key.equals("temphighkey")) {
			_setstr = String.format("%s[%s]", mActivity.getResources().getString(R.string.envir_temphigh_title), str);
		}
		else if (_key.equals("templowkey")) {
			_setstr = String.format("%s[%s]", mActivity.getResources().getString(R.string.envir_templow_title), str);
		}
		pref.setTitle(_setstr);
		pref.setText(str);
	}
	
	/**
	 * Maps 0 to 3 onto summary strings; any other integer yields null, and text that is not
	 * numeric throws NumberFormatException. As a side effect, alarm way 0 disables both
	 * temperature fields and any other value enables them.
	 */
	String getAlarmwaySummaryStr(String str) {
		String _retstr = null;
		int _intvalue = Integer.parseInt(str);
		switch (_intvalue) {
		case 0:
			_retstr = mActivity.getResources().getString(R.string.envir_alarmway_summary0);
			break;
		case 1:
			_retstr = mActivity.getResources().getString(R.string.envir_alarmway_summary1);
			break;
		case 2:
			_retstr = mActivity.getResources().getString(R.string.envir_alarmway_summary2);
			break;
		case 3:
			_retstr = mActivity.getResources().getString(R.string.envir_alarmway_summary3);
			break;
		}
		if (_intvalue == 0) {
			mTempHighPrefEt.setEnabled(false);
			mTempLowPrefEt.setEnabled(false);
		}
		else {
			mTempHighPrefEt.setEnabled(true);
			mTempLowPrefEt.setEnabled(true);
		}
		return _retstr;
	}
	
	Preference.OnPreferenceClickListener onPreClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference pre) {
			String _key = pre.getKey();
			
			// The get action asks for confirmation before it sends anything.
			if (_key.equals("getevirkey")) {

				final AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
				alert.setTitle(mActivity.getResources().getString(R.string.set_manager));
				alert.setMessage(mActivity.getResources().getString(R.string.set_manager_desc));
				alert.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Resets the flag so the timeout judges only replies to this query.
						getMsgFromTerminal = false;
						dialog.dismiss();
						
						String _serialnum = Common.getSerialNumber(mActivity);
						
						if ((_serialnum == null) || (_serialnum.isEmpty())) {
							Toast.makeText(mActivity, mActivity.getResources().getString(R.string.setting_serial_fail), Toast.LENGTH_LONG).show();
						}
						else {
							// The list is created only when absent. While the result dialog stays
							// open, new replies merge into the same rows.
							if (mGetSenDataList == null) {
								mGetSenDataList = new ArrayList<Common.GetSenData>();
							}
							 
							SendSMS(MainActivity.phoneNumber, String.format("SN=%s&%s", _serialnum, GET_SEN_COMMAND));
							
							// The timeout is not removed when a reply arrives. It still fires
							// after 60 s, closes the wait dialog if it is open, and reports
							// failure only when no reply was seen. A new query replaces it.
							mHandler.removeMessages(EnvirActivity.CFG_GET_TIME_OUT);
							mHandler.sendEmptyMessageDelayed(EnvirActivity.CFG_GET_TIME_OUT, 60000L);
							
							waitDialog.setTitle(mActivity.getResources().getString(R.string.set_manager));
							waitDialog.setMessage(mActivity.getResources().getString(R.string.set_manager_wait));
							// The wait dialog is not cancelable, so only an incoming reply or the
							// timeout closes it.
							waitDialog.setCancelable(false);
							waitDialog.show();
						}
					}
				});
				alert.setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				Common.alertDialogShow(mActivity, alert);
			}
			else if (_key.equals("setevirkey")) {
				// SN=<serial>&TE=<alarm way> <high> <low>
				String _serialnum = Common.getSerialNumber(mActivity);
				
				if ((_serialnum == null) || (_serialnum.isEmpty())) {
					Toast.makeText(mActivity, mActivity.getResources().getString(R.string.setting_serial_fail), Toast.LENGTH_LONG).show();
					return false;
				}
				
				String _temphigh = mTempHighPrefEt.getText();
				String _templow = mTempLowPrefEt.getText();
				// Both values must parse as int, so "25" and "-5" pass but "25.5" or blank text is
				// rejected before any SMS is sent.
				if ((_temphigh.isEmpty()) || (_templow.isEmpty()) || (!isStringNum(_temphigh)) || (!isStringNum(_templow))) {
					Toast.makeText(mActivity, mActivity.getResources().getString(R.string.envir_value_error), Toast.LENGTH_LONG).show();
					return false;
				}
				// With alarm way 1, high 30 and low 10, this builds "1 30 10" and sends
				// "SN=<serial>&TE=1 30 10".
				String _valuetestr = String.format("%s %s %s", mAlarmwayPrefList.getValue().trim(), mTempHighPrefEt.getText().trim(), mTempLowPrefEt.getText().trim());
				String _smsstr = String.format("%s=%s&%s=%s", Common.SERIAL_CHECK_STR, _serialnum, Common.TE_TOKEN, _valuetestr);
				SendSMS(MainActivity.phoneNumber, _smsstr);
				// The value is stored as soon as the SMS is handed off, without waiting for a
				// reply, so the next visit to the screen shows it.
				Common.setTeValue(mActivity, _valuetestr);
				
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.save_success), Toast.LENGTH_LONG).show();
			}

			return false;
		}
	};
	
	BroadcastReceiver mSMSRecvBroadCastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
				Bundle bundle = intent.getExtras();
				if (bundle == null)
					return;
				// The pdus extra holds one byte array per SMS part, and the parts are joined into
				// one body.
				Object[] pdusObj = (Object[]) bundle.get("pdus");
				if (pdusObj == null)
					return;
				String MessageBody = "";
				SmsMessage[] smsMessages = new SmsMessage[pdusObj.length];
				for (int i = 0; i < pdusObj.length; i++) {
					smsMessages[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
					String _sender = smsMessages[i].getOriginatingAddress();
					// If any part comes from another sender, the whole broadcast is ignored.
					// PhoneNumberUtils.compare tolerates formatting differences between the two
					// numbers.
					if ((_sender == null) || (MainActivity.phoneNumber == null)
							|| !PhoneNumberUtils.compare(context, _sender, MainActivity.phoneNumber)) {
						return;
					}
					MessageBody += smsMessages[i].getMessageBody();
				}
				
				// Any reply carrying the header counts as a reply, even one without sensor tokens.
				// This suppresses the timeout's failure dialog.
				if (MessageBody.contains(Common.PARSER_HEADER_STR)) {
					getMsgFromTerminal = true;
					boolean _teflg = false;
					// TE is matched only with an index from 0 to 19, while the other tokens are
					// matched anywhere in the body.
					for (int i = 0; i < Common.GETSENDATA_MAX; i++) {
						_teflg = MessageBody.contains(Common.TE_TOKEN + String.valueOf(i));
						if (_teflg)
							break;
					}
					if (_teflg || MessageBody.contains(Common.HU_TOKEN) || MessageBody.contains(Common.AN_TOKEN) || 
									MessageBody.contains(Common.WD_TOKEN) || MessageBody.contains(Common.WS_TOKEN) || 
									MessageBody.contains(Common.C2_TOKEN)) {
						decodeGetSenMsg(MessageBody);
						createGetSenDialog();
					}
					// The wait dialog closes on any reply with the header, whether or not it held
					// data.
					if (waitDialog.isShowing()) {
						waitDialog.cancel();
					}
				}
			}
		}
	};
	
	/**
	 * Integer.parseInt accepts an optional sign and rejects decimals and values outside the int
	 * range.
	 */
	public boolean isStringNum(String s) {
		try {
			Integer.parseInt(s);
		}
		catch(NumberFormatException nfe) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * The first decoded reply builds and shows the dialog, bound to the current list. Later
	 * replies only refresh the adapter. The OK button tears down the dialog, the adapter and the
	 * list, so the next reply starts a new list and a new dialog.
	 */
	private Dialog createGetSenDialog() {
		if (getSenDialog == null) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);

			View view = getLayoutInflater().inflate(R.layout.dialog_getsen, null);
			alertDialog.setView(view);
			alertDialog.setCancelable(false);
			getSenDialog = alertDialog.show();

			getSenListView = (ListView)view.findViewById(R.id.getsenlistview);
			// The adapter receives the same list object that decodeGetSenMsg mutates, which is why
			// notifyDataSetChanged is enough to show new rows.
			getSenListAdapter = new GetSenListAdapter(mActivity, mGetSenDataList);

			getSenListView.setAdapter(getSenListAdapter);
			
			Button okbtn = (Button)view.findViewById(R.id.okbtn);
			okbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getSenDialog.dismiss();
					getSenDialog = null;
					getSenListAdapter.removeItem();
					getSenListAdapter = null;
					mGetSenDataList.clear();
					mGetSenDataList = null;
				}
			});
		}
		else {
			getSenListAdapter.notifyDataSetChanged();
		}

		return getSenDialog;
	}
	
	/**
	 * key is matched by token in the order below, and only the first match is written. The raw
	 * integer is divided by 100 and shown with one decimal, so "2534" becomes "25.3".
	 */
	void setRecvSenData(Common.GetSenData md, String key, String value ) {
		if (key.contains(Common.AN_TOKEN)) {
			// String.format uses the default locale, so the decimal separator follows the device
			// settings.
			md.mAn = String.format("%.1f", Float.parseFloat(value)/100f);
		}
		else if (key.contains(Common.WD_TOKEN)) {
			md.mWd = String.format("%.1f", Float.parseFloat(value)/100f);
		}
		else if (key.contains(Common.WS_TOKEN)) {
			md.mWs = String.format("%.1f", Float.parseFloat(value)/100f);
		}
		else if (key.contains(Common.TE_TOKEN)) {
			md.mTe = String.format("%.1f", Float.parseFloat(value)/100f);
		}
		else if (key.contains(Common.HU_TOKEN)) {
			md.mHu = String.format("%.1f", Float.parseFloat(value)/100f);
		}
		else if (key.contains(Common.C2_TOKEN)) {
			md.mC2 = String.format("%.1f", Float.parseFloat(value)/100f);
		}
	}

	/**
	 * Parses the text after the first colon as &-separated key=value pairs. For
	 * "SCOL:TE1=2534&HU1=4500", key "TE1" gives row "1" with mTe "25.3", and "HU1" updates that
	 * row with mHu "45.0". Text after a second colon is dropped. Pairs with a key shorter than
	 * three characters, or with a value that is not all digits (negative values included), are
	 * skipped. The method always returns 0.
	 */
	public int decodeGetSenMsg(String msg) {
		Log.d("devuser", "decodeGetSenMsg = " + msg);
		// A reply may arrive after the result dialog has been closed
		if (mGetSenDataList == null) {
			mGetSenDataList = new ArrayList<Common.GetSenData>();
		}
		String[] _strcut1 = msg.split(":");
		if (_strcut1.length > 1) {
			String[] _strcut2 = _strcut1[1].split("&");
			for (int j = 0; j < _strcut2.length; j++) {
				String[] _pair = _strcut2[j].split("=");
				if (_pair.length >= 2){
					String _trimkey = _pair[0].trim();
					String _trimvalue = _pair[1].trim();
					
					if ((_trimkey.length() >= 3) && Pattern.matches("^[0-9]+$", _trimvalue)) {
						// 첫 2자 제외
						String _idx = _trimkey.substring(2, _trimkey.length());
						int _listsize = mGetSenDataList.size();
						boolean _flg = false;
						for (int i = 0; i < _listsize; i++) {
							Common.GetSenData _data = mGetSenDataList.get(i);
		
							// Rows match by exact text, so "01" and "1" become separate rows.
							if (_idx.equals(_data.mNo)) {
								setRecvSenData(_data, _trimkey, _trimvalue);
								mGetSenDataList.set(i, _data);
								_flg = true;
								break;
							}
						}
						if (!_flg) {
							Common.GetSenData _data = new Common.GetSenData();
							_data.setInit();
							
							_data.mNo = _idx;
							setRecvSenData(_data, _trimkey, _trimvalue);
							mGetSenDataList.add(_data);
						}
					}
				}
				else {
					Log.d("devuser", "_pair is Length <= 1" + _strcut2[j]);
				}
			}
			for (int i = 0; i < mGetSenDataList.size(); i++) {
				Log.d("devuser", "[" + i + "] = " + mGetSenDataList.get(i).toString());
			}
		}
		else {
			Log.d("devuser", "SCOL: pasaring error!!! _strcut1.length = " + _strcut1.length);
		}
		return 0;
	}
	
	/**
	 * Created during field initialization on the activity's thread, so messages are handled on
	 * that thread's looper.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == CFG_GET_TIME_OUT) {
				if (waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
				// The failure dialog appears only when no header-bearing reply arrived since the
				// query was sent.
				if (!getMsgFromTerminal) {
					final AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
					alert.setTitle(mActivity.getResources().getString(R.string.set_manager));
					alert.setMessage(mActivity.getResources().getString(R.string.set_manager_fail));
					alert.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					
					Common.alertDialogShow(mActivity, alert);
				}
			}
		}
	};
	
	/**
	 * Sends a single text with no sent or delivery intents, so the caller gets no delivery status.
	 * Exceptions are printed and swallowed.
	 */
	private void SendSMS(String phonenumber, String message){
        SmsManager smsManager = SmsManager.getDefault();
       try{
        	smsManager.sendTextMessage(phonenumber, null, message, null, null);
       }
        catch(Exception e) {
        	e.printStackTrace();
        }
    }
}
