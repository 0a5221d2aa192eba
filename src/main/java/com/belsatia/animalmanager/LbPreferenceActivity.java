/*
 * Lets the user read and change a remote terminal's settings over SMS. onCreate loads the stored
 * values into preferenceInfo and builds an SMS receiver. viewSetupWindow then wires the preference
 * rows and, when a serial is already known, asks the terminal for its configuration straight away.
 * Every outgoing command goes through SendSMS's delayed queue, and each request starts an mHandler
 * timeout. Replies from MainActivity.phoneNumber that carry Common.PARSER_HEADER_STR set
 * getMsgFromTerminal and cancel those timers. A fetch is a GETCFG followed by a GETCFG1, chained
 * through getCfgFlg. A send can first check the version, then sends the encoded messages and a
 * final SAVECFG.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

public class LbPreferenceActivity extends PreferenceActivity {
    Preference getCfgPref;
    Preference setSetupPref;
    Preference addressPref;
    EditTextPreference cctvPref, serialPref;
    /**
     * selectedPhoneIndex is the zero-based slot in preferenceInfo.sms_receiver that the phone and
     * delete dialogs act on. It is set from a row's order or from the first empty slot.
     * preferenceAdminListMax is written by addJumpoPreference as index + 1 of the row it last
     * added.
     */
    int selectedPhoneIndex, preferenceAdminListMax;
    Dialog phoneDialog;
    EditText phoneNumberEditBox, title_Text, dialog_detail_address;
    CheckBox smsCheckBox, voiceCheckBox, dangerCheckBox, heritageCheckBox;
    /**
     * One ProgressDialog is reused for the fetch, send and version waits. It is created in
     * viewSetupWindow, and the receiver and timeout handler call isShowing on it, so it must exist
     * before any reply or timeout arrives.
     */
    ProgressDialog waitDialog;
    Context context;

    final String ADMINLIST = "adminlist";
    /**
     * Row keys are one-based: slot 0 maps to "smsReceiver1Pref" and slot 2 maps to
     * "smsReceiver3Pref".
     */
    final String PREFERENCE_KEY = "smsReceiver%dPref";
    /**
     * These two values select how getPhoneDigit cuts a stored receiver entry.
     */
    final int GETPHONEDIGIT_KIND_NORMAL = 1;
    final int GETPHONEDIGIT_KIND_PARSER = 2;
	/**
	 * Cleared just before each request and set when any reply containing the parser header
	 * arrives. The timeout handler shows a failure alert only while it is still false.
	 */
	boolean getMsgFromTerminal = false;
    /**
     * Set only at the end of onCreate, so onResume and onPause register and unregister the
     * receiver as a matching pair. The first onResume follows onCreate, so the receiver is live
     * from the first resume.
     */
    boolean systemStarted = false;

    public final String GET_CFG_COMMAND = "CM=GETCFG";
    public final String GET_CFG1_COMMAND = "CM=GETCFG1";
    /**
     * Appended after "SN=<serial>&" to ask the terminal for its version before a send.
     */
    private static String CMD_START_VERSION_CHECK = "CM=GETVER";
    /**
     * True after a GETCFG request, so the first config reply triggers GETCFG1. getServerSetting1
     * clears it, so the second reply ends the chain.
     */
    boolean getCfgFlg = false;

    @Override
    public void onResume() {
        super.onResume();
        if (systemStarted) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
            registerReceiver(mSMSRecvBroadCastReceiver, intentFilter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (systemStarted) {
            unregisterReceiver(mSMSRecvBroadCastReceiver);
        }
    }

    /**
     * mActivity is used as the owner of dialogs and alerts. context holds the application context,
     * which is used for resources and toasts.
     */
    Activity mActivity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = LbPreferenceActivity.this;
        context = getApplicationContext();
        // preferenceInfo gets the application context before initInfo and getPrefs run. Those
        // calls must come before viewSetupWindow reads serial_number and the other fields.
        preferenceInfo.context = this.getApplicationContext();
        preferenceInfo.initInfo();
        preferenceInfo.getPrefs();

        // The receiver is built here but registered only in onResume, so replies are handled only
        // while the screen is in the foreground.
        mSMSRecvBroadCastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                Log.i("dhkim", "intent.getAction() : " + intent.getAction());
                if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                    // ---get the SMS message passed in---
                    String MessageBody;
                    Bundle bundle = intent.getExtras();
                    SmsMessage[] msgs = null;
                    if (bundle == null) {
                        return;
                    }

                    // The "pdus" extra holds one raw byte array per part of a possibly multipart
                    // SMS.
                    Object[] pdusObj = (Object[]) bundle.get("pdus");

                    if (pdusObj == null) {
                        return;
                    }

					MessageBody = "";
                    msgs = new SmsMessage[pdusObj.length];

                    // Joins the bodies of all parts into one string. The whole message is dropped
                    // if any part fails to parse or if PhoneNumberUtils.compare does not match its
                    // sender to MainActivity.phoneNumber.
                    for (int i = 0; i < pdusObj.length; i++) {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                        if (msgs[i] == null || !PhoneNumberUtils.compare(msgs[i].getOriginatingAddress(), MainActivity.phoneNumber)) {
                            return;
                        }
                        MessageBody += msgs[i].getMessageBody();
                    }	

                    Log.i("dhkim", "Receive Msg : " + MessageBody);
                    // Only bodies containing the parser header count as terminal replies. Any such
                    // reply marks the terminal as having answered and removes the pending version
                    // timeout.
                    if (MessageBody.contains(Common.PARSER_HEADER_STR)) {
						getMsgFromTerminal = true;
                        mHandler.removeMessages(CFG_GET_VERSION);

                        // The checks run in this order, so a body containing "OK" is taken as an
                        // acknowledgement before the VER, UNKNOWN and FLASH ERROR tests. An
                        // acknowledgement stops both config timers and closes the wait dialog
                        // without touching stored values.
                        if (MessageBody.contains("OK")) {
                            mHandler.removeMessages(CFG_SET_TIME_OUT);
                            mHandler.removeMessages(CFG_GET_TIME_OUT);
                            if (waitDialog.isShowing())
                                waitDialog.cancel();
                        } else if (MessageBody.contains(Common.PARSER_HEADER_STR + " VER=")) {
                            if (waitDialog.isShowing())
                                waitDialog.cancel();
                            int updateVer = 0;
                            String[] _splitstr = MessageBody.split("=");

                            // Fewer than two pieces means the body had no "=", so a toast is shown
                            // and nothing is sent.
                            if (_splitstr.length < 2) {
                                Toast.makeText(LbPreferenceActivity.this, "설정값 전송을 할 수가 없습니다\n잠시 후 다시시도해 주세요", Toast.LENGTH_LONG).show();
                                return;
                            }

                            String numberString = _splitstr[1];

                            updateVer = Integer.parseInt(numberString);
                            if (updateVer >= 10) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(LbPreferenceActivity.this);
                                alert.setTitle(context.getResources().getString(R.string.setting_send2));
                                alert.setMessage(context.getResources().getString(R.string.setting_send_desc));
                                alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        setServerSetting();
                                    }
                                });
                                alert.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                Common.alertDialogShow(mActivity, alert);
                            } else {
                                AlertDialog.Builder alert = new AlertDialog.Builder(LbPreferenceActivity.this);
                                alert.setTitle(context.getResources().getString(R.string.upgrade_title));
                                alert.setMessage(context.getResources().getString(R.string.upgrade_desc1));
                                alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                Common.alertDialogShow(mActivity, alert);
                            }
                        } else if (MessageBody.contains("UNKNOWN")) {
                            if (waitDialog.isShowing())
                                waitDialog.cancel();
                            AlertDialog.Builder alert = new AlertDialog.Builder(LbPreferenceActivity.this);
                            alert.setTitle(context.getResources().getString(R.string.upgrade_title));
                            alert.setMessage(context.getResources().getString(R.string.upgrade_desc1));
                            alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            Common.alertDialogShow(mActivity, alert);
                        } else if (MessageBody.contains("FLASH ERROR")) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(LbPreferenceActivity.this);
                            alert.setTitle(context.getResources().getString(R.string.setting_send2));
                            alert.setMessage(context.getResources().getString(R.string.setting_send_fail_flush));
                            alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            Common.alertDialogShow(mActivity, alert);
                        } else {
                            mHandler.removeMessages(CFG_SET_TIME_OUT);
                            mHandler.removeMessages(CFG_GET_TIME_OUT);

                            preferenceInfo.decodeMessage(MessageBody, mActivity);
                            preferenceInfo.setPrefs();
                            UpdatePreferenceScreen();

                            if (waitDialog.isShowing())
                                waitDialog.cancel();

                            // After the GETCFG reply, this requests the second block with GETCFG1.
                            // That call clears getCfgFlg, so the GETCFG1 reply stops here.
                            if (getCfgFlg)
                                getServerSetting1();
                        }
                    }
                }
            }
        };

        // viewSetupWindow assigns serialPref, cctvPref, addressPref and waitDialog, and
        // UpdatePreferenceScreen depends on all of them. Setting systemStarted after both lets the
        // following onResume register the receiver.
        viewSetupWindow();
        systemStarted = true;
        UpdatePreferenceScreen();
    }

    /**
     * Stored entries look like a mode letter, the number, a space and a quoted title, such as
     * M0123 "Home". NORMAL drops the first character unless it is "0", giving 0123 "Home" with the
     * title kept. PARSER takes only the first space-separated token and strips the letter, giving
     * 0123. Null or empty input is returned unchanged.
     */
    private String getPhoneDigit(String str, int kind) {
        if (str == null || str.length() == 0)
            return str;

        String substr = str;
        String[] substrs = str.split(" ");

        switch (kind) {
        case GETPHONEDIGIT_KIND_NORMAL:
            if (str.substring(0, 1).equals("0"))
                substr = str;
            else
                substr = str.substring(1);
            break;
        case GETPHONEDIGIT_KIND_PARSER: {
            // A string made only of spaces splits into an empty array, so the entry is returned as
            // it is.
            if (substrs.length < 1)
                break;

            if (substrs[0].substring(0, 1).equals("0"))
                substr = substrs[0];
            else
                substr = substrs[0].substring(1);

            break;
        }
        }

        return substr;
    }

    /**
     * Returns the second space-separated token with its quotes removed, so M0123 "Home" gives
     * Home. Null, empty or single-token input gives "".
     */
    private String getTitleText(String str) {
        if (str == null || str.length() == 0)
            return "";

        String title = "";
        String[] substrs = str.split(" ");

        if (substrs.length < 2)
            return "";
            
        title = substrs[1].replaceAll("\"", "");

        return title;
    }

    /**
     * Sends "SN=<serial>&CM=GETCFG&DLY=<delay>". The delay is Common.LG_DEVICE_DLY when the
     * lower-cased brand contains Common.LG_DEVICE, and Common.ETC_DEVICE_DLY otherwise.
     */
    void getServerSetting() {
        if (Build.BRAND.toLowerCase().contains(Common.LG_DEVICE)) {
            SendSMS(MainActivity.phoneNumber, "SN=" + preferenceInfo.serial_number + "&CM=GETCFG&DLY=" + Common.LG_DEVICE_DLY);

        } else {
            SendSMS(MainActivity.phoneNumber, "SN=" + preferenceInfo.serial_number + "&CM=GETCFG&DLY=" + Common.ETC_DEVICE_DLY);
        }

        // Sets the chain flag and clears the reply flag before the timeout is armed, so a reply
        // left over from an earlier request cannot hide this request's failure.
        getCfgFlg = true;
        getMsgFromTerminal = false;
        mHandler.sendEmptyMessageDelayed(CFG_GET_TIME_OUT, Common.RECEIVE_DURATION);
        waitDialog.setTitle(context.getResources().getString(R.string.setting_import));
        waitDialog.setMessage(context.getResources().getString(R.string.setting_import_wait));
        waitDialog.setCancelable(false);
        waitDialog.show();
    }

    /**
     * Same as getServerSetting but sends GETCFG1 and clears getCfgFlg. It reuses the
     * CFG_GET_TIME_OUT code, whose earlier instance the receiver has already removed.
     */
    void getServerSetting1() {
        if (Build.BRAND.toLowerCase().contains(Common.LG_DEVICE)) {
        SendSMS(MainActivity.phoneNumber, "SN=" + preferenceInfo.serial_number + "&CM=GETCFG1&DLY=" + Common.LG_DEVICE_DLY);

        } else {
        SendSMS(MainActivity.phoneNumber, "SN=" + preferenceInfo.serial_number + "&CM=GETCFG1&DLY=" + Common.ETC_DEVICE_DLY);
    }
    getCfgFlg = false;
    
    getMsgFromTerminal = false;
    mHandler.sendEmptyMessageDelayed(CFG_GET_TIME_OUT, Common.RECEIVE_DURATION);
    waitDialog.setTitle(context.getResources().getString(R.string.setting_import));
    waitDialog.setMessage(context.getResources().getString(R.string.setting_import_wait));
    waitDialog.setCancelable(false);
    waitDialog.show();
    }

    /**
     * Reloads the stored values and encodes them into preferenceInfo.encodedMsg. Each encoded
     * message is then sent, followed by a SAVECFG command. One CFG_SET_TIME_OUT covers the whole
     * batch.
     */
    void setServerSetting() {
		getMsgFromTerminal = false;

		preferenceInfo.getPrefs();
        preferenceInfo.encodeMsg();

        // Each SendSMS call queues its pair and posts a runnable with the same delay. Every
        // runnable sends the oldest queued pair, so the messages leave in list order, with SAVECFG
        // last.
        for (int i = 0; i < preferenceInfo.encodedMsg.size(); i++)
            SendSMS(MainActivity.phoneNumber,  preferenceInfo.encodedMsg.get(i));

        // save terminal informations
        SendSMS(MainActivity.phoneNumber, "SN=" + preferenceInfo.serial_number + "&CM=SAVECFG");

        mHandler.sendEmptyMessageDelayed(CFG_SET_TIME_OUT, Common.RECEIVE_DURATION);

        waitDialog.setTitle(context.getResources().getString(R.string.setting_send2));
        waitDialog.setMessage(context.getResources().getString(R.string.setting_sending_wait));
        waitDialog.setCancelable(false);
        waitDialog.show();
    }

    /**
     * Maps a zero-based slot to its row key. It returns null when that row is not on the screen.
     */
    public Preference getSelectIndexPreference(int index) {
        return findPreference(String.format(PREFERENCE_KEY, (index + 1)));
    }

    /**
     * Does nothing if the row already exists. The row's order is set to the slot index so that the
     * click handler can recover the slot with getOrder.
     */
    public void addJumpoPreference(int index) {
        Preference _pref = getSelectIndexPreference(index);
		if (_pref != null)
            return;

        PreferenceCategory _category = (PreferenceCategory) findPreference(ADMINLIST);
        _pref = new Preference(mActivity);
        _pref.setOrder(index);
        _pref.setKey((String.format(PREFERENCE_KEY, (index + 1))));
		_pref.setSummary(String.format(getResources().getString(R.string.admin_receive_phone_no_summary), (index + 1)));
        _category.addPreference(_pref);
        preferenceAdminListMax = index + 1;
        _pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Relies on setOrder(index) above to turn the clicked row back into its
                // sms_receiver slot.
                selectedPhoneIndex = preference.getOrder();
                createPhoneDialog();
                return false;
            }
        });
    }

    /**
     * Removes only the row from the screen. The stored entry in sms_receiver is left as it is.
     */
    public void deleteJumpoPreference(Preference pre) {
        PreferenceCategory _category = (PreferenceCategory) findPreference(ADMINLIST);
        _category.removePreference(pre);
    }

    /**
     * Inflates the preference screen, reuses one wait dialog, and attaches every click and change
     * listener. It ends by starting a fetch when a serial is already stored.
     */
    private void viewSetupWindow() {
        addPreferencesFromResource(R.xml.preferences);

        waitDialog = new ProgressDialog(this);
        serialPref = (EditTextPreference) findPreference("serialPref");
        preferenceInfo.getPrefs();
        serialPref.setText(preferenceInfo.serial_number);
        // The new serial is upper-cased and accepted only if it contains "SN", so "sn77" becomes
        // "SN77" and a fetch starts at once. Returning false stops the preference from storing the
        // text itself, and UpdatePreferenceScreen shows the accepted value instead.
        serialPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String _serial_check = newValue.toString().toUpperCase();
                if (_serial_check.contains("SN")) {
                    preferenceInfo.serial_number = _serial_check;
                    preferenceInfo.setPrefs();
                    UpdatePreferenceScreen();
                    getServerSetting();
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.serial_input_error),
                            Toast.LENGTH_LONG).show();
                }

                return false;
            }
        });

        cctvPref = (EditTextPreference) findPreference("cctvPref");
        // The CCTV address is changed only in preferenceInfo here. It is not saved with setPrefs,
        // and returning false keeps the preference from storing it.
        cctvPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preferenceInfo.cctv_url = newValue.toString();
                UpdatePreferenceScreen();
                return false;
            }
        });

        getCfgPref = findPreference("getSetupPref");
        addressPref = findPreference("addressPref");
        setSetupPref = findPreference("setSetupPref");
        serialPref.setTitle(preferenceInfo.serial_number);
        // The address is cleared each time the screen is built, so the address row stays disabled
        // until a config reply or the address dialog fills it.
        preferenceInfo.detailAddress = "";

        // Fetching needs a stored serial. Without one, an alert is shown. With one, the user
        // confirms first and then getServerSetting runs.
        getCfgPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                preferenceInfo.getPrefs();

                if (preferenceInfo.serial_number.isEmpty()) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(LbPreferenceActivity.this);
                    alert.setTitle(context.getResources().getString(R.string.setting_import));
                    alert.setMessage(context.getResources().getString(R.string.setting_serial_fail));
                    alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    Common.alertDialogShow(mActivity, alert);
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(LbPreferenceActivity.this);
                    alert.setTitle(context.getResources().getString(R.string.setting_import));
                    alert.setMessage(context.getResources().getString(R.string.setting_import_desc));
                    alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getServerSetting();
                        }
                    });
                    alert.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    Common.alertDialogShow(mActivity, alert);
                }

                return true;
            }
        });

        // Sending is blocked until a fetch has set import_flg and a serial exists. When
        // "needVersionCheck" is "1" (or missing, which defaults to "1"), a GETVER request is sent
        // and the receiver's VER branch decides whether to send. Otherwise the user confirms
        // directly.
        setSetupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                if (!settingImportCheck())
                    return true;

                preferenceInfo.getPrefs();

                if (preferenceInfo.serial_number.isEmpty()) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(LbPreferenceActivity.this);
                    alert.setTitle(context.getResources().getString(R.string.setting_send2));
                    alert.setMessage(context.getResources().getString(R.string.setting_serial_fail));
                    alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    Common.alertDialogShow(mActivity, alert);
                } else if (context != null) {
					final SharedPreferences Pref = PreferenceManager.getDefaultSharedPreferences(context);

					if (Pref.getString("needVersionCheck", "1").equals("1")) {
						Log.d("LEOPARD", "Serial_number: " + preferenceInfo.serial_number);
						Log.i("Phone Number", "Number = " + MainActivity.phoneNumber);

						getMsgFromTerminal = false;
						SendSMS(MainActivity.phoneNumber, "SN=" + preferenceInfo.serial_number + "&" + CMD_START_VERSION_CHECK);
						mHandler.sendEmptyMessageDelayed(CFG_GET_VERSION, Common.RECEIVE_DURATION);
						waitDialog.setTitle(context.getResources().getString(R.string.system_ver));
						waitDialog.setMessage(context.getResources().getString(R.string.system_ver_wait));
						waitDialog.setCancelable(false);
						waitDialog.show();
					} else {
						AlertDialog.Builder alert = new AlertDialog.Builder(LbPreferenceActivity.this);
						alert.setTitle(context.getResources().getString(R.string.setting_send2));
						alert.setMessage(context.getResources().getString(R.string.setting_send_desc));
						alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								setServerSetting();
							}
						});
						alert.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						Common.alertDialogShow(mActivity, alert);
					}
				}

				return true;
			}
		});

		findPreference("appendPref").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// 99 marks "no empty slot found". The loop replaces it with the first slot whose
				// entry is an empty string.
				int _emptyIndex = 99;

				for (int i = 0; i < preferenceInfo.sms_receiver.size(); i++) {
					if (preferenceInfo.sms_receiver.get(i).isEmpty()) {
						_emptyIndex = i;
						break;
					}
				}
				if (_emptyIndex == 99) {
					Toast.makeText(
							mActivity,
							mActivity.getResources().getString(
									R.string.append_list_no_desc),
							Toast.LENGTH_LONG).show();
					return false;
				} else {
					// The empty slot becomes the target before setArrayList and the phone dialog
					// use selectedPhoneIndex.
					selectedPhoneIndex = _emptyIndex;
					preferenceInfo.setArrayList(selectedPhoneIndex);
					createPhoneDialog();
					return false;
				}
			}
		});

		addressPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                createAddressDialog();
                return true;
            }
        });

        // Both rows start disabled. UpdatePreferenceScreen enables them once the CCTV address or
        // the detail address is non-empty.
        addressPref.setEnabled(false);
        cctvPref.setEnabled(false);

        if (!preferenceInfo.serial_number.isEmpty())
            getServerSetting();
    }

    /**
     * Returns true only when preferenceInfo.import_flg is set. Otherwise it shows an alert and
     * returns false.
     */
    boolean settingImportCheck() {
        if (!preferenceInfo.import_flg) {
            AlertDialog.Builder alert = new AlertDialog.Builder(LbPreferenceActivity.this);
            alert.setTitle(context.getResources().getString(R.string.setting_import_alert_title));
            alert.setMessage(context.getResources().getString(R.string.setting_import_alert_desc));
            alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            Common.alertDialogShow(mActivity, alert);
            return false;
        }

        return true;
    }

    /**
     * Keeps the summary up to and including its first "]" and appends a label for the entry's mode
     * letter. M gives the SMS label, C gives the voice label, T gives both, and any other letter
     * gives an empty label. Because the old tail is replaced, repeated refreshes do not stack
     * labels. A summary with no "]" becomes just " " plus the label. An empty number leaves the
     * summary unchanged.
     */
    private String AddInfoToSummary(String summary, String phoneNumber) {
        String smsvoiceinfo= "";

        if ((phoneNumber != null) & (phoneNumber.length() != 0)) {
            String smsvoicestr = phoneNumber.substring(0, 1);

            if (smsvoicestr.equals("M"))
                smsvoiceinfo = String.format("[%s]", context.getResources().getString(R.string.sms_str));
            else if (smsvoicestr.equals("C"))
                smsvoiceinfo = String.format("[%s]", context.getResources().getString(R.string.voice_str)); 	
            else if (smsvoicestr.equals("T"))
                smsvoiceinfo =  String.format("[%s,%s]", context.getResources().getString(R.string.sms_str), context.getResources().getString(R.string.voice_str));

            summary = summary.substring(0, summary.indexOf("]") + 1) +  " " + smsvoiceinfo;
        }

        return summary;
    }

    /**
     * Copies the in-memory values onto the screen. The CCTV and address rows are enabled only when
     * their values are non-empty and are never disabled here. Rows for empty receiver slots are
     * removed, but rows are never added here.
     */
    private void UpdatePreferenceScreen()
    {
        serialPref.setTitle(preferenceInfo.serial_number);

        if (!preferenceInfo.cctv_url.isEmpty()) {
            cctvPref.setEnabled(true);
            cctvPref.setTitle(preferenceInfo.cctv_url);
            cctvPref.setText(preferenceInfo.cctv_url);
        }

        for (int i = 0; i < preferenceInfo.sms_receiver.size(); i++) {
            Preference _pref = findPreference(String.format(PREFERENCE_KEY, (i + 1)));
            if (_pref != null) {
                String _str = preferenceInfo.sms_receiver.get(i);
                if (!_str.isEmpty()) {
                    // The title is the entry without its mode letter, so it shows the number
                    // followed by the quoted title.
                    _pref.setTitle(getPhoneDigit(_str, GETPHONEDIGIT_KIND_NORMAL));
                    _pref.setSummary(AddInfoToSummary(_pref.getSummary().toString(), _str));
                } else {
                    deleteJumpoPreference(_pref);
                }
            }
        }

        serialPref.setText(preferenceInfo.serial_number);

        if (!preferenceInfo.detailAddress.isEmpty()) {
            addressPref.setEnabled(true);
            addressPref.setTitle(preferenceInfo.detailAddress);
        }
    }

    /**
     * Appends the pair to the queues in Common and posts a runnable that runs after
     * Common.SMS_SEND_DLY. The runnable takes the oldest pair rather than its own, so sends keep
     * call order. Any exception, including an empty queue or a failed send, is logged and dropped.
     */
    void SendSMS(String phonenumber, String message) {
        Common.mSendNumber.add(phonenumber);
        Common.mSendMessage.add(message);
   
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {     
                try {
                    SmsManager smsManager = SmsManager.getDefault();
                    String sendTo = Common.mSendNumber.get(0);
                    String myMessage = Common.mSendMessage.get(0);

                    Common.mSendNumber.remove(0); 
                    Common.mSendMessage.remove(0); 
                    Log.i("dhkim", "myMessage = " + myMessage);
                    // No sent or delivery intents are passed, so the terminal's reply SMS is the
                    // only confirmation.
                    smsManager.sendTextMessage(sendTo, null, myMessage, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("dhkim", "send sms Exception = " + e.getMessage());
                }
            }
        }, Common.SMS_SEND_DLY);
    }

    /**
     * The two check boxes reflect the "1" or "0" flags. OK writes the flags and the detail address
     * back into preferenceInfo and sets the row title, but does not call setPrefs.
     */
    private Dialog createAddressDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(LbPreferenceActivity.this);

        View view = getLayoutInflater().inflate(R.layout.dialog_address, null);
        alertDialog.setView(view);

        dangerCheckBox = (CheckBox)view.findViewById(R.id.checkbox1);
        heritageCheckBox = (CheckBox)view.findViewById(R.id.checkbox2);
        dialog_detail_address = (EditText)view.findViewById(R.id.detail_address);
        
        if (preferenceInfo.dangerousThings.equals("1"))
            dangerCheckBox.setChecked(true);
        else
            dangerCheckBox.setChecked(false);

        if (preferenceInfo.heritageThings.equals("1"))
            heritageCheckBox.setChecked(true);
        else
            heritageCheckBox.setChecked(false);

        dialog_detail_address.setText(preferenceInfo.detailAddress);

        alertDialog.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (dangerCheckBox.isChecked()) {
                    preferenceInfo.dangerousThings = "1";
                }
                else
                    preferenceInfo.dangerousThings = "0";

                if (heritageCheckBox.isChecked()) {
                    preferenceInfo.heritageThings = "1";
                }
                else
                    preferenceInfo.heritageThings = "0";

                preferenceInfo.detailAddress = dialog_detail_address.getText().toString();
                addressPref.setTitle(preferenceInfo.detailAddress);
                dialog.cancel();
            }
        });

        alertDialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        return alertDialog.show();
    }

    @Override public void onBackPressed() {
        // The stored values are reloaded before generateTerminalInfoOnSD writes them for the
        // current terminal number.
        preferenceInfo.getPrefs();
        preferenceInfo.generateTerminalInfoOnSD(MainActivity.phoneNumber);
        super.onBackPressed();
    }

    /**
     * Edits sms_receiver at selectedPhoneIndex. The entry's first letter sets the boxes: C checks
     * voice, M checks SMS, T checks both, and an empty entry or any other letter checks neither.
     */
    private Dialog createPhoneDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(LbPreferenceActivity.this);

        View view = getLayoutInflater().inflate(R.layout.dialog_phone, null);
        alertDialog.setView(view);

        smsCheckBox = (CheckBox) view.findViewById(R.id.checkbox1);
        voiceCheckBox = (CheckBox) view.findViewById(R.id.checkbox2);
        phoneNumberEditBox = (EditText) view.findViewById(R.id.phone_number);
        title_Text = (EditText) view.findViewById(R.id.title_text);
        String _str = preferenceInfo.sms_receiver.get(selectedPhoneIndex);
        String _smsvoicestr = "";
        if ((_str.length() > 0) & (_str != null))
            _smsvoicestr = _str.substring(0, 1);

        if (_smsvoicestr.contains("C")) {
            smsCheckBox.setChecked(false);
            voiceCheckBox.setChecked(true);
        } else if (_smsvoicestr.contains("M")) {
            smsCheckBox.setChecked(true);
            voiceCheckBox.setChecked(false);
        } else if (_smsvoicestr.contains("T")) {
            smsCheckBox.setChecked(true);
            voiceCheckBox.setChecked(true);
        } else {
            smsCheckBox.setChecked(false);
            voiceCheckBox.setChecked(false);
        }

        phoneNumberEditBox.setText(getPhoneDigit(_str, GETPHONEDIGIT_KIND_PARSER));

        title_Text.setText(getTitleText(_str));

        alertDialog.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (phoneNumberEditBox.getText().toString().isEmpty()) {
                    // An empty number opens a fresh dialog built from the stored entry, so
                    // anything typed in the closing dialog is lost.
                    createPhoneDialog(); 
                    Toast.makeText(mActivity, mActivity.getResources().getString(R.string.admin_phone_input_no), Toast.LENGTH_LONG).show(); 
                } else {
                    String prefixString;

                    // Encodes the boxes as T (both), M (SMS only), C (voice only) or N (neither).
                    // For example, SMS only with number 0123 and title Home is stored as M0123
                    // "Home".
                    if (smsCheckBox.isChecked() & voiceCheckBox.isChecked()) {
                        prefixString = "T";
                    } else if (smsCheckBox.isChecked() & !voiceCheckBox.isChecked()) {
                        prefixString = "M";
                    } else if (!smsCheckBox.isChecked() & voiceCheckBox.isChecked()) {
                        prefixString = "C";
                    } else {
                        prefixString = "N";
                    }
                    String _str = String.format("%s%s \"%s\"", prefixString, phoneNumberEditBox.getText(), title_Text.getText());
                    preferenceInfo.sms_receiver.set(selectedPhoneIndex, _str);
                    Log.i(Common.PARSER_HEADER_STR, preferenceInfo.sms_receiver.get(selectedPhoneIndex));
                    // Adds the row for a newly filled slot and does nothing for an existing one.
                    // setPrefs then saves, and UpdatePreferenceScreen refreshes the title and
                    // summary.
                    addJumpoPreference(selectedPhoneIndex);
                    preferenceInfo.setPrefs();
                    UpdatePreferenceScreen();
                    dialog.cancel();
                }
            }
        });

        alertDialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // The delete button opens a confirmation. phoneDialog is kept in a field so that
        // confirmation can close this dialog.
        view.findViewById(R.id.deletebtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                createDeleteDialog();
            }
        });

        phoneDialog = alertDialog.show();
        return phoneDialog;
    }

    /**
     * On OK, calls deletePhone with the zero-based slot and then deleteSort with the one-based
     * number, in that order. It then closes the phone dialog and refreshes, which removes rows
     * whose entries are now empty.
     */
    void createDeleteDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(LbPreferenceActivity.this);

        alertDialog.setTitle(context.getResources().getString(R.string.phoneno_admin_delete));
        alertDialog.setMessage(context.getResources().getString(R.string.phoneno_admin_delete_desc)); 

        alertDialog.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                preferenceInfo.deletePhone(selectedPhoneIndex);
                preferenceInfo.deleteSort(selectedPhoneIndex + 1);

                phoneDialog.dismiss();
                UpdatePreferenceScreen();
            }
        });

        alertDialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        Common.alertDialogShow(LbPreferenceActivity.this, alertDialog);
    }

    /**
     * Message codes for mHandler. Each is posted with a delay of Common.RECEIVE_DURATION when a
     * request goes out and removed by the receiver when a matching reply arrives.
     */
    public static int CFG_GET_TIME_OUT = 1001;
    public static int CFG_SET_TIME_OUT = 1002;
    public static int CFG_GET_VERSION = 1003;
    /**
     * Each timeout closes the wait dialog. It shows its failure alert only when no header reply
     * has arrived since the request cleared getMsgFromTerminal.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CFG_GET_TIME_OUT) {
                if (waitDialog.isShowing())
                    waitDialog.dismiss();

                if (!getMsgFromTerminal) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(LbPreferenceActivity.this);
                    alert.setTitle("설정값 가져오기");
                    alert.setMessage("\n 설정값 가져오기가 실패하였습니다. 다시 시도하여 주십시오 \n");
                    alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    Common.alertDialogShow(mActivity, alert);
                }
            }

            // The send timeout, armed by setServerSetting, reports that the batch of setting
            // messages got no answer.
            if (msg.what == CFG_SET_TIME_OUT) {
                if (waitDialog.isShowing())
                    waitDialog.dismiss();

                if (!getMsgFromTerminal) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(LbPreferenceActivity.this);
                    alert.setTitle(context.getResources().getString(R.string.setting_import));
                    alert.setMessage(context.getResources().getString(R.string.setting_send_fail));
                    alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    Common.alertDialogShow(mActivity, alert);
                }
            }

            // The version timeout, armed before GETVER, is also removed by any header reply, not
            // only a VER reply.
            if (msg.what == CFG_GET_VERSION) {
                if (waitDialog.isShowing())
                    waitDialog.dismiss();

                if (!getMsgFromTerminal) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(LbPreferenceActivity.this);
                    alert.setTitle(context.getResources().getString(R.string.system_ver));
                    alert.setMessage(context.getResources().getString(R.string.system_ver_fail));
                    alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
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
     * The in-memory model that the receiver, dialogs and screen refresh all read and write. It is
     * created with the activity, so it exists before onCreate fills it.
     */
    PreferenceInfo preferenceInfo = new PreferenceInfo();
    BroadcastReceiver mSMSRecvBroadCastReceiver;
}
