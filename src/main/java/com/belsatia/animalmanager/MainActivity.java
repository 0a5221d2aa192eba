/*
 * Runs the app's main screen, which manages a remote terminal over SMS. It settles runtime
 * permissions first, then builds the screen, starts the login screen and wires buttons that either
 * open other screens or text commands to the terminal. Each command goes out through SendSMS as
 * "SN=<serial>&CM=...", schedules a timeout message on mHandler and shows a blocking wait dialog.
 * The SMS receiver joins replies from phoneNumber, sets getMsgFromTerminal, removes pending
 * timeouts and shows a result dialog; a timeout that fires first reports failure instead.
 * createStart must run before any of this, since it creates the context, dialogs and receiver
 * these paths use.
 */
package com.belsatia.animalmanager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {
    public static final String GET_SEN_COMMAND = "CM=GETSEN&TYPE=TE;HU&WAIT=5";
    public static final int GET_SEN_DURATION =5;
    /**
     * Destination of every command and filter for replies: the receiver drops a message unless
     * each part's originating address matches this by PhoneNumberUtils.compare.
     */
    static public String phoneNumber = "";
    public static boolean needCheckVersion = false;
	/**
	 * Message codes for mHandler. Of these, the three handled in handleMessage are the only ones
	 * this class schedules.
	 */
	public static int TERMINAL_VIRTUAL_TEST_TIMEOUT = 1001;
	public static int TERMINAL_SYSTEM_CHECK_TIMEOUT = 1002;
	public static int TERMINAL_SYSTEM_VERSION_CHECK = 1003;
	public static int TERMINAL_SYSTEM_UPGRADE = 1004;
	public static int CFG_GET_TIME_OUT = 1005;
	/**
	 * Command suffixes, sent after "SN=<serial>&" in the same SMS.
	 */
	private static String CMD_START_VIRTUAL_TEST = "CM=TEST"; 
	private static String CMD_START_SYSTEM_CHECK = "CM=DIAG";
	private static String CMD_START_UPGRADE = "CM=UPGRADE";
    Context context;
    Activity mActivity;

    public final int MY_PERMISSIONS_REQUEST_CODE = 999;
    /**
     * On SDK versions above M, mypermission_check_count must reach this total from already-granted
     * permissions plus grants in the request result, or the activity finishes.
     */
    public final int MY_PERMISSIONS_GRANTED_MINNUM = 2;
    public int mypermission_check_count=0;

    BroadcastReceiver mSMSRecvBroadCastReceiver;
    /**
     * Created in createStart and shown non-cancelable while a command awaits a reply. Either the
     * receiver or a timeout in mHandler closes it.
     */
    ProgressDialog waitDialog;

	
	PreferenceInfo preferenceInfo = new PreferenceInfo();
	/**
	 * Reset to false just before each command is sent and set true by any reply carrying the
	 * parser header. Timeouts show a failure dialog only while it is still false.
	 */
	boolean getMsgFromTerminal=false;

	/**
	 * Set at the end of createStart's setup; guards receiver registration in onResume and onPause,
	 * since the receiver does not exist before createStart.
	 */
	boolean systemStarted=false;
	
	Handler mHandler = new Handler() {
		// Each branch closes the wait dialog, then shows the matching failure alert unless a reply
		// has arrived. The receiver also removes these messages on any reply, so the flag check
		// covers a timeout already being handled.
		public void handleMessage(Message msg) {
			if (msg.what == TERMINAL_VIRTUAL_TEST_TIMEOUT) {
				if( waitDialog.isShowing())
					waitDialog.dismiss();
				if (getMsgFromTerminal == false) {
					AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
			    	alert.setTitle(context.getResources().getString(R.string.test_title));
			    	alert.setMessage(context.getResources().getString(R.string.test_fail));
			    	alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
			    	});
			    	Common.alertDialogShow(mActivity,alert);
			    	
				}
			}
			if (msg.what == TERMINAL_SYSTEM_CHECK_TIMEOUT) {
				if( waitDialog.isShowing())
					waitDialog.dismiss();
				if (getMsgFromTerminal == false) {
					AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
			    	alert.setTitle(context.getResources().getString(R.string.system_check));
			    	alert.setMessage(context.getResources().getString(R.string.system_check_fail));
			    	alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
			    	});
			    	Common.alertDialogShow(mActivity,alert);
				}
			}
			if (msg.what == TERMINAL_SYSTEM_UPGRADE) {
				if( waitDialog.isShowing())
					waitDialog.dismiss();
				if (getMsgFromTerminal == false) {
					AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
			    	alert.setTitle(context.getResources().getString(R.string.system_upgrade));
			    	alert.setMessage(context.getResources().getString(R.string.system_upgrade_fail));
			    	alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
			    	});
			    	Common.alertDialogShow(mActivity,alert);
				}
			}

		}
	};

	/**
	 * Listens for incoming SMS only while the activity is in the foreground, and only once
	 * createStart has created mSMSRecvBroadCastReceiver.
	 */
	public void onResume(){
		if(systemStarted==true){
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
			registerReceiver(mSMSRecvBroadCastReceiver, intentFilter);
		}
		super.onResume();
	}

	public void onPause(){
		// Uses the same flag as onResume, so no unregister is attempted for a receiver that was
		// never created.
		if(systemStarted==true)
			unregisterReceiver(mSMSRecvBroadCastReceiver);
		super.onPause();
	}

	/**
	 * Decides whether the app may start after the request made in onCreate. Any other request code
	 * is ignored.
	 */
	@Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == MY_PERMISSIONS_REQUEST_CODE){
			for(int i=0; i<grantResults.length; i++){
			// On API 23 exactly, every requested permission must be granted; one denial finishes
			// the activity.
			if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M){
					if(grantResults[i] == PackageManager.PERMISSION_DENIED){
						finish();
						return;
					}

				}else{
					// Above API 23, grants are counted on top of the count taken in onCreate.
					// Example: storage already granted counts 1; granting SEND_SMS and RECEIVE_SMS
					// makes 3, which passes the check below.
					if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
					mypermission_check_count++;
				}
				}

			}
			// Example of a failure: the only count is 1 from already-granted storage, and both SMS
			// permissions are denied, so 1 < 2 and the activity finishes.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
				if(mypermission_check_count < MY_PERMISSIONS_GRANTED_MINNUM){
					finish();
					return;
				}
			}
			createStart();
		}else
			return;
	}


    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent _intent = getIntent();
		if(_intent != null){
			String _action = _intent.getAction();
			// A VIEW intent naming linkpackagename is a deep link. It opens that app if
			// installed, otherwise its market page, then finishes without building this screen.
			// Any other intent starts the app as usual.
			if(Intent.ACTION_VIEW.equals(_action) && _intent.getData() != null
					&& _intent.getData().getQueryParameter("linkpackagename") != null){
				String _campackage = _intent.getData().getQueryParameter("linkpackagename");
				Log.d("deeplink","linkpackagename = "+_campackage);

				// Returns null when the named package has no launchable activity, which sends the
				// user to the market page instead.
				Intent _camintent = getPackageManager().getLaunchIntentForPackage(_campackage);
				Intent _appintent = null;
				if(_camintent != null){
					_appintent = _camintent;
					_appintent.addCategory(Intent.CATEGORY_LAUNCHER);
				}else{
					_appintent = new Intent();
					_appintent.setAction(Intent.ACTION_VIEW);
					_appintent.setData(Uri.parse("market://details?id="+_campackage));
				}
				startActivity(_appintent);
				finish();
				return;
			}
		}

// Below API 23, permissions are granted at install, so the app starts directly.
if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
	createStart();
}else{

		// The fixed indexes used below depend on this order: 0 and 1 are the SMS pair, 2 and 3 the
		// storage pair.
		String[] _permissions =  new String[]{Manifest.permission.SEND_SMS,Manifest.permission.RECEIVE_SMS,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};
		int[] _permissionflg = new int[_permissions.length];
		for(int i=0; i<_permissionflg.length; i++){
			_permissionflg[i] = ContextCompat.checkSelfPermission(this,_permissions[i]);
		}
		// Because of the else-if, at most one is counted here. If either SMS permission is
		// granted, storage is not counted even when it is also granted.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			// one already granted SMS or storage permission counts once
			if (_permissionflg[0] == PackageManager.PERMISSION_GRANTED || _permissionflg[1] == PackageManager.PERMISSION_GRANTED) {
				mypermission_check_count++;
			} else if (_permissionflg[2] == PackageManager.PERMISSION_GRANTED || _permissionflg[3] == PackageManager.PERMISSION_GRANTED) {
				mypermission_check_count++;
			}
		}

        // Collects the permissions still to request. On API 23 that is every denied one; above it,
        // a pair is requested only when both members are denied.
        List<String> _liststr = new ArrayList<>();
		for(int i=0; i<_permissionflg.length; i++){
			if(_permissionflg[i] == PackageManager.PERMISSION_DENIED){
				if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
					_liststr.add(_permissions[i]);
				}else{
					// Example: SEND_SMS granted and RECEIVE_SMS denied requests neither SMS
					// permission. Both denied requests both of them.
					if(_permissions[i] == Manifest.permission.SEND_SMS || _permissions[i] == Manifest.permission.RECEIVE_SMS){
						if(_permissionflg[0] == PackageManager.PERMISSION_DENIED && _permissionflg[1] == PackageManager.PERMISSION_DENIED){
							_liststr.add(_permissions[i]);
						}
					}
					if(_permissions[i] == Manifest.permission.WRITE_EXTERNAL_STORAGE || _permissions[i] == Manifest.permission.READ_EXTERNAL_STORAGE){
						if(_permissionflg[2]==PackageManager.PERMISSION_DENIED && _permissionflg[3]==PackageManager.PERMISSION_DENIED){
							_liststr.add(_permissions[i]);
						}
					}
				}

			}
		}

		int _listsize = _liststr.size();
		// With nothing to request, startup goes straight on without the count check in
		// onRequestPermissionsResult.
		if(_listsize > 0){
			String[] _str = new String[_liststr.size()];
			for(int i=0; i<_listsize; i++){
				_str[i] = _liststr.get(i);
			}
			ActivityCompat.requestPermissions(this,_str,MY_PERMISSIONS_REQUEST_CODE);
		}else{
			createStart();
		}

	}

	}///oncreate end

	void createStart(){

		// Applies the app's configured locale before any layout or string is loaded, so the screen
		// and its dialogs use that language.
		Locale _locale = Common.CUSTOM_SET_LANGUAGE;
		Configuration config = new Configuration();
		config.locale = _locale;
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());

		// sign in
		Intent intent = new Intent(this,com.belsatia.animalmanager.LoginActivity.class);
		// The login screen opens on top while this screen is built underneath it.
		startActivity(intent);

		mActivity = this;
		// Every dialog and handler branch reads strings through this field, so it must be set
		// before any button can be pressed.
		context = getBaseContext();
        setContentView(R.layout.activity_animal);
		// Set here so that the onResume which follows registers the receiver created below.
		systemStarted=true;

		preferenceInfo.initInfo();
		preferenceInfo.context = getBaseContext();
		preferenceInfo.getPrefs();

        waitDialog = new ProgressDialog(this);
		// The serial number goes into every command as "SN=<serial>".
		preferenceInfo.serial_number = Common.getSerialNumber(this.context);

        mSMSRecvBroadCastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                    Bundle bundle = intent.getExtras();       // ---get the SMS message passed in---
                    SmsMessage[] msgs = null;
                    String MessageBody = "";
                    // A broadcast without a bundle or "pdus" extra is ignored.
                    if (bundle == null)return;
                    Object[] pdusObj = (Object[]) bundle.get("pdus");
                    if (pdusObj == null) return;
                    msgs = new SmsMessage[pdusObj.length];
                    for (int i=0; i<pdusObj.length; i++) {
                        // A long SMS arrives as several PDUs; their bodies are joined in order
                        // into MessageBody.
                        msgs[i] = SmsMessage.createFromPdu((byte[])pdusObj[i]);
                        String sender = msgs[i].getOriginatingAddress();
                        // If any part lacks a sender or comes from a number other than
                        // phoneNumber, the whole broadcast is dropped.
                        if (sender == null || !PhoneNumberUtils.compare(sender, phoneNumber)) return;
                        MessageBody +=msgs[i].getMessageBody();
                    }
                    // Only text containing the parser header counts as a terminal reply. Other SMS
                    // from that number leave the flag and timeouts untouched.
                    if(MessageBody.contains(Common.PARSER_HEADER_STR)){
                        Log.i("LEOPARD","Receive Msg : "+MessageBody);
                        getMsgFromTerminal = true;
                        // Every pending timeout is removed, so none can close a later wait.
                        mHandler.removeMessages(TERMINAL_VIRTUAL_TEST_TIMEOUT);
                        mHandler.removeMessages(TERMINAL_SYSTEM_CHECK_TIMEOUT);
                        mHandler.removeMessages(TERMINAL_SYSTEM_UPGRADE);
                        // A reply containing "<header> OK" shows no dialog here; it only closes
                        // the wait dialog below.
                        if (MessageBody.contains(Common.PARSER_HEADER_STR + " OK") == false) {
                            // Keywords are checked in priority order: the upgrade states (LATEST,
                            // then UPDATING, then ACCEPT), then INVALID, then system-status words.
                            // A reply with none of them shows no dialog.
                            if (MessageBody.contains("LATEST") || MessageBody.contains(
                                    "UPDATING") || MessageBody.contains("ACCEPT")) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                                alert.setTitle(context.getResources().getString(R.string.upgrade_title));
                                if (MessageBody.contains("LATEST")) {
                                    alert.setMessage(context.getResources().getString(R.string.upgrade_latest));
                                } else if (MessageBody.contains("UPDATING")) {
                                    alert.setMessage(context.getResources().getString(R.string.upgrade_updateing));
                                } else if (MessageBody.contains("ACCEPT")) {
                                    alert.setMessage(context.getResources().getString(R.string.upgrade_accept));
                                }
                                alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                Common.alertDialogShow(mActivity,alert);

                            } else if (MessageBody.contains("INVALID")) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
								alert.setTitle(context.getResources().getString(R.string.upgrade_title));
								alert.setMessage(context.getResources().getString(R.string.upgrade_desc1));
								alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								Common.alertDialogShow(mActivity,alert);
                            } else if (MessageBody.contains("BATTERY") || MessageBody.contains("POWER") || MessageBody.contains("CDMA") || MessageBody.contains("PSTN")){
                            	// Fills the four systemCheck result fields that the format call
                            	// below reads.
                            	preferenceInfo.decodeSystemStatusMsg(MessageBody);
                            	AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
								alert.setTitle(context.getResources().getString(R.string.system_check));
								// The arguments follow the placeholder order of system_check_info:
								// power, battery, CDMA, PSTN.
								String _msg = String.format(context.getResources().getString(R.string.system_check_info),
										preferenceInfo.systemCheckPowerResult, preferenceInfo.systemCheckBatteryResult, preferenceInfo.systemCheckCDMAQResult, preferenceInfo.systemCheckPSTNResult);
								alert.setMessage(_msg);
								alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								Common.alertDialogShow(mActivity,alert);
							}
                        }
                        // Runs for every reply with the header, whichever dialog was or was not
                        // shown.
                        if (waitDialog.isShowing())
                            waitDialog.cancel();
                    }
                }
            }
        };
        View setupBtn = findViewById(R.id.SetupBtn);
        setupBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View V) {
                Intent myIntent = new Intent(getApplicationContext(), LbPreferenceActivity.class);
                startActivity(myIntent);
            }
        });
        // The remaining buttons are optional in the layout; each is wired only if it is found.
        View button1 = findViewById(R.id.VirtualTestBtn);
        if (button1 != null) {
            setVirtualTestBtnOnClick(button1);
        }
        View button = findViewById(R.id.SystemCheckBtn);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View V) {
                	AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                	alert.setTitle(context.getResources().getString(R.string.system_check));
                	alert.setMessage(context.getResources().getString(R.string.system_check_desc));
                	alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Cleared before the send, so a reply to an earlier command cannot
							// mark this one as answered.
							getMsgFromTerminal = false;
							dialog.dismiss();
							preferenceInfo.getPrefs();

							// The timeout is scheduled even if the send throws, since SendSMS
							// catches the exception; a failed send therefore shows up as a
							// timeout.
							SendSMS( phoneNumber, "SN=" + preferenceInfo.serial_number +"&"+CMD_START_SYSTEM_CHECK);
								// RECEIVE_DURATION gives the terminal 90 seconds to answer before
								// TERMINAL_SYSTEM_CHECK_TIMEOUT reports failure.
								mHandler.sendEmptyMessageDelayed(TERMINAL_SYSTEM_CHECK_TIMEOUT, Common.RECEIVE_DURATION);
								waitDialog.setTitle(context.getResources().getString(R.string.system_check));
								waitDialog.setMessage(context.getResources().getString(R.string.system_check_wait));
								waitDialog.setCancelable(false);
								waitDialog.show();
						}
                	});
                	alert.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
                	});
                	Common.alertDialogShow(mActivity,alert);
                }
            });
        }
        button1 = findViewById(R.id.UpgradeBtn);
        if (button1 != null) {
            setUpgradeBtnOnClick(button1);
        }
        button1 = findViewById(R.id.MenualBtn);
        if (button1 != null) {
            button1.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View V) {
                    Intent myIntent = new Intent(getApplicationContext(), EnvirActivity.class);
					startActivity(myIntent);
                }
            });
        }

		button1 = findViewById(R.id.ShopRegisterBtn);
		if (button1 != null){
			setRegisterBtnOnClick(button1);
		}

		button1 = findViewById(R.id.SecurityBtn);
		if (button1 != null){
			setTheftBtnOnClick(button1);
		}
    }


    /**
     * Follows the same confirm, send, schedule timeout and wait sequence as the system check,
     * using the test command and TERMINAL_VIRTUAL_TEST_TIMEOUT.
     */
    void setVirtualTestBtnOnClick(View btn){
        btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View V) {
				AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
				alert.setTitle(context.getResources().getString(R.string.testtest_title));
				alert.setMessage(context.getResources().getString(R.string.testtest_desc));
				alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getMsgFromTerminal = false;
						dialog.dismiss();
						preferenceInfo.getPrefs();
						// Reads the current serial number, so a change made in createStart is sent
						// with the command.
						SendSMS( phoneNumber, "SN=" + preferenceInfo.serial_number +"&"+CMD_START_VIRTUAL_TEST);
						mHandler.sendEmptyMessageDelayed(TERMINAL_VIRTUAL_TEST_TIMEOUT, Common.RECEIVE_DURATION);
						waitDialog.setTitle(context.getResources().getString(R.string.testtest_title));
						waitDialog.setMessage(context.getResources().getString(R.string.testtest_wait));
						waitDialog.setCancelable(false);
						waitDialog.show();
					}
				});
				alert.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				Common.alertDialogShow(mActivity,alert);
           }
       });

    }

	void setRegisterBtnOnClick(View btn){
		btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent myIntent = new Intent(getApplicationContext(), ShopRegisterActivity.class);
				startActivity(myIntent);
			}
		});
	}

	void setTheftBtnOnClick(View btn){
		btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent myIntent = new Intent(getApplicationContext(), SecurityActivity.class);
				startActivity(myIntent);
			}
		});
	}

    /**
     * Sends the upgrade command. Its reply is one of the upgrade states or INVALID that the
     * receiver shows; without a reply, TERMINAL_SYSTEM_UPGRADE reports failure.
     */
    void setUpgradeBtnOnClick(View btn){
    	btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View V) {
				AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
				alert.setTitle(context.getResources().getString(R.string.upgrade_title));
				alert.setMessage(context.getResources().getString(R.string.upgrade_desc2));
				alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getMsgFromTerminal = false;
						dialog.dismiss();
						preferenceInfo.getPrefs();
						// For serial "123" the text is "SN=123&CM=UPGRADE"; a reply cancels
						// this timeout.
						SendSMS( phoneNumber, "SN=" + preferenceInfo.serial_number+"&"+CMD_START_UPGRADE);
                        mHandler.sendEmptyMessageDelayed(TERMINAL_SYSTEM_UPGRADE, Common.RECEIVE_DURATION);
                        waitDialog.setTitle(context.getResources().getString(R.string.upgrade_title));
                        waitDialog.setMessage(context.getResources().getString(R.string.upgrade_wait));
                        waitDialog.setCancelable(false);
                    	waitDialog.show();
					}
				});
				alert.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				Common.alertDialogShow(mActivity,alert);
		   }
    	});
    }


    void setUserMenualBtnOnClick(View btn){
		btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent myIntent = new Intent(getApplicationContext(), UserMenualActivity.class);
				startActivity(myIntent);
			}
		});
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	  @Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}

	//send SMS
    private void SendSMS(String phonenumber, String message) {
        SmsManager smsManager = SmsManager.getDefault();
        try {
	        // No sent or delivery PendingIntents are passed, so the only sign of failure here is a
	        // caught exception, which is printed and then dropped.
	        smsManager.sendTextMessage(phonenumber, null, message, null, null);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
}
