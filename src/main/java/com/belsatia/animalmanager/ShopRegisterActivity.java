/*
 * Provides a preference screen for entering a terminal serial, requesting the terminal's settings
 * by SMS and editing per-shop entries and their phone slots in two nested dialogs. Each outgoing
 * request goes through SendSMS to MainActivity.phoneNumber, posts a delayed timeout on mHandler
 * and shows waitDialog. The SMS receiver built in onCreate then clears that timeout, closes the
 * wait, and either reports a status or decodes the reply into preferenceShop and refreshes the
 * screen. preferenceShop holds all shop state, while selectedShopIndex and selectedPhoneIndex are
 * shared fields that tell the dialogs, list listeners and delete dialog which shop and slot they
 * act on. onCreate must finish, creating the receiver and setting systemStarted, before onResume
 * registers the receiver.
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
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

public class ShopRegisterActivity extends PreferenceActivity {
	/**
	 * Handler message codes. Each is posted with a delay of Common.RECEIVE_DURATION after a
	 * request and removed by the receiver when a matching reply arrives, so handleMessage only
	 * sees one when no reply cleared it in time.
	 */
	public static int CFG_GET_TIME_OUT		=1001;
	public static int CFG_SET_TIME_OUT		=1002;
	public static int CFG_GET_VERSION		=1003;
	private static String CMD_START_VERSION_CHECK 	= "CM=GETVER";
	final String JUMPLIST = "jumplist";
	/**
	 * Format for jump-list preference keys; slot index i uses i+1, so index 0 gives "shop1Pref".
	 */
	final String PREFERENCE_KEY = "shop%dPref";
	final String KEY_SAVE = "SIGN_SAVE";
	final String KEY_AUTOLOGIN = "AUTO_LOGIN";
	Activity mActivity;
	ListView phoneListView;
	ListView adjacencyShopListView;
	ArrayAdapter<String> phoneListAdapter = null;
	ArrayAdapter<String> adjacencyShopListAdapter = null;
    ProgressDialog waitDialog;
    /**
     * Set to false each time a request starts and set to true by the receiver when a reply
     * carrying the header arrives; the timeout branches show their failure alert only while it is
     * still false.
     */
    boolean getMsgFromTerminal = false;
    /**
     * Kept in a field because the delete dialog's OK listener reads it later: false deletes the
     * whole shop, true deletes the selected phone slot.
     */
    boolean deleteDialogFlg = false;
    
    //input
    final public String GET_CFG_COMMAND    ="CM=GETST";
    Context context;
    BroadcastReceiver mSMSRecvBroadCastReceiver;

    //preferenceShop
	PreferenceShop preferenceShop = new PreferenceShop();
	
	//preference 
	EditTextPreference serialPref;
	CheckBoxPreference autoLoginEnable;
    Preference getCfgPref;
    /**
     * One past the highest slot index passed to addJumpoPreference when it created a preference;
     * UpdatePreferenceScreen walks indexes 0 up to this value.
     */
    int preferenceJumpoListMax;
    /**
     * Taken from the clicked preference's order and read by both edit dialogs, the list refresh
     * and the delete dialog.
     */
    int selectedShopIndex;
    /**
     * Slot index inside the selected shop's phone, title, sms and voice lists, not a position in
     * the visible list.
     */
    int selectedPhoneIndex;
    /**
     * Becomes true at the end of onCreate, once mSMSRecvBroadCastReceiver exists; onResume and
     * onPause register and unregister the receiver only when it is set.
     */
    boolean systemStarted = false;
    
    //dialog window
    EditText phoneNumberEditBox;
    EditText shopTitleEditBox;
    CheckBox smsCheckBox;
    CheckBox voiceCheckBox;
    RadioGroup radioBtnGroup;
    EditText shopNameEditBox;
    EditText sensorNoEditBox;
    EditText routerNoEditBox;
    LinearLayout inputlayout;
    LinearLayout titlelayout;
    
    /**
     * Each timeout branch closes the wait dialog first, so the screen never stays blocked once the
     * delay ends. A message with what 0, sent right after the save command, matches no branch here
     * and has no effect.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            if(msg.what == CFG_GET_TIME_OUT){
	            if(waitDialog.isShowing()){
	            	waitDialog.dismiss();
	            }
        		// Covers a header reply that set the flag but left this timeout queued, so the
        		// dialog closes without a false failure alert.
        		if(!getMsgFromTerminal){
		            AlertDialog.Builder alert = new AlertDialog.Builder(ShopRegisterActivity.this);
		    	    alert.setTitle(context.getResources().getString(R.string.setting_import));
		    	    alert.setMessage(context.getResources().getString(R.string.setting_import_fail));
		    	    alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
		    	    });
		    	    Common.alertDialogShow(mActivity, alert);
        		}
            }
            // Fires when neither an OK nor an error status arrived after a save command.
            if(msg.what == CFG_SET_TIME_OUT){
	            if(waitDialog.isShowing()){
	            	waitDialog.dismiss();
	            }
        		if(!getMsgFromTerminal){
		            AlertDialog.Builder alert = new AlertDialog.Builder(ShopRegisterActivity.this);
		    	    alert.setTitle(context.getResources().getString(R.string.setting_send2));
		    	    alert.setMessage(context.getResources().getString(R.string.setting_send_fail));
		    	    alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
		    	    });
		    	    Common.alertDialogShow(mActivity, alert);
        		}
            }

            // Handled like the other timeouts, but with the version-failure texts.
            if(msg.what == CFG_GET_VERSION){
	            if(waitDialog.isShowing()){
	            	waitDialog.dismiss();
	            }
        		if(!getMsgFromTerminal){
		            AlertDialog.Builder alert = new AlertDialog.Builder(ShopRegisterActivity.this);
		    	    alert.setTitle(context.getResources().getString(R.string.system_ver));
		    	    alert.setMessage(context.getResources().getString(R.string.system_ver_fail));
		    	    alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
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

    AdapterView.OnItemClickListener onClickListItem = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The list shows only non-empty slots, so each empty slot before the row moves the index on.
			selectedPhoneIndex = position;
			ShopInfo _shop = preferenceShop.info.get(selectedShopIndex);
			// Example: slots ["", "A", "", "B"] with position 1 clicked. i=0 is empty, so the
			// index becomes 2. i=1 holds "A". i=2 is empty, so the index becomes 3. i=3 holds "B"
			// and the loop ends, leaving index 3, the slot of "B".
			for(int i=0;i<=selectedPhoneIndex;i++)
				if(_shop.adjacency_shop_phone.get(i).isEmpty())
					selectedPhoneIndex++;
			// false lets the second dialog choose its own radio mode from the slot's stored value.
			createShopRegister2Dialog(false);
		}
    };

    public ShopRegisterActivity(){
	}

	@Override
	public void onResume() {
	    if(systemStarted){
		    // Registered here and removed in onPause, so terminal replies are handled only while
		    // this screen is in the foreground.
		    IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
	       
	        registerReceiver(mSMSRecvBroadCastReceiver, intentFilter);
	    }
	    super.onResume();	    	
	}
	
	@Override
	public void onPause() {
		if(systemStarted){
			unregisterReceiver(mSMSRecvBroadCastReceiver);
		}
		super.onPause();
	}
 
	@Override  
	protected void onCreate(final Bundle savedInstanceState) { 
	    super.onCreate(savedInstanceState);  
	    mActivity = this;  
	    
	    //preferenceShop init		
	    context = getApplicationContext(); 	
	    // The context must be set before initInfo and getPrefs, which run next and fill info and
	    // serial_number.
	    preferenceShop.context = getApplicationContext(); 	
	    preferenceShop.initInfo();
	    preferenceShop.getPrefs();
	    
	    //SMS receiver
	   	mSMSRecvBroadCastReceiver = new BroadcastReceiver() {  
			@Override  
			public void onReceive(Context context, Intent intent) {  
					if(intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {  
						Bundle bundle = intent.getExtras(); 
						if (bundle == null) return; 
		        	    Object[] pdusObj = (Object[]) bundle.get("pdus"); 
		        	    if (pdusObj == null) return; 
		        	   
		        	    String MessageBody = ""; 
		        	    SmsMessage[] smsMessages = new SmsMessage[pdusObj.length]; 
		        	    for (int i = 0; i < pdusObj.length; i++) {
		        	    	smsMessages[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);  
		        	    	if (smsMessages[i] == null
		        	    			|| !PhoneNumberUtils.compare(smsMessages[i].getOriginatingAddress(), MainActivity.phoneNumber)) {
		        	    		return;
		        	    	}
		        	     	MessageBody += smsMessages[i].getMessageBody();
		        	    }
		        	   Log.d("devtag","ShopRegisterActivity MessageBody = "+MessageBody);
		        	   // Only bodies containing Common.PARSER_HEADER_STR are handled. Setting
		        	   // getMsgFromTerminal here makes any timeout that still fires close the wait
		        	   // dialog without a failure alert; the import timeout is removed here, so it
		        	   // cannot close a later wait.
		        	   if(MessageBody.contains(Common.PARSER_HEADER_STR)){
		        		   getMsgFromTerminal = true;
		        		   mHandler.removeMessages(CFG_GET_VERSION);
		        		   mHandler.removeMessages(CFG_GET_TIME_OUT);
		        		   // The status checks run in order, and the first match wins; a body
		        		   // containing "OK" is treated as a success even if it also contains
		        		   // another keyword.
		        		   if (MessageBody.contains("OK")){
		        			   mHandler.removeMessages(CFG_SET_TIME_OUT);
	        				   if(waitDialog.isShowing()) {
	        					   waitDialog.cancel();
	        				   }
		        		   }
		        		   else if ( MessageBody.contains(Common.PARSER_HEADER_STR+" VER=") )
	            	   	   {  
		        			   String numberString = MessageBody.substring(MessageBody.indexOf("=")+1);
		        			   if (Integer.parseInt(numberString) >= 10){
			        			   AlertDialog.Builder alert = new AlertDialog.Builder(ShopRegisterActivity.this);
			        			   alert.setTitle(context.getResources().getString(R.string.setting_send2));
			    	    			    
			        			   alert.setMessage(context.getResources().getString(R.string.setting_send_desc));
			        			   alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						        	    @Override
						        	    public void onClick(DialogInterface dialog, int which) {
						        	    	dialog.dismiss();
	        				    		
						    				//message send
	        				    			preferenceShop.getPrefs();
	        				    			preferenceShop.encodeMsg(selectedShopIndex);
	        				    			for(int i=0;i<preferenceShop.encodedMsg.size();i++){
	        				    				SendSMS(MainActivity.phoneNumber, preferenceShop.encodedMsg.get(i));
	        				    			}  
	        				    			Log.i("devtag", "Number = " + MainActivity.phoneNumber);
	        				    			//all message send ok
	        				    			SendSMS(MainActivity.phoneNumber,"SN="+preferenceShop.serial_number+"&CM=SAVECFG");  
	        				    			mHandler.sendEmptyMessage(0);
	        				     	
	        				    			// Arms the save timeout; an OK, UNKNOWN, NO DATA or
	        				    			// FLASH ERROR reply removes it again.
	        				    			mHandler.sendEmptyMessageDelayed(CFG_SET_TIME_OUT, Common.RECEIVE_DURATION); 
	        				    			waitDialog.setTitle(context.getResources().getString(R.string.setting_send2));
	        				    			waitDialog.setMessage(context.getResources().getString(R.string.setting_sending_wait));
	        				    			waitDialog.setCancelable(false);
	        				    			waitDialog.show(); 
	        				    			// Cleared after the wait dialog is shown so that the
	        				    			// next header reply sets it again and stops the
	        				    			// failure alert.
	        				    			getMsgFromTerminal = false;
						        	    }
						    		});
			    		
						    		alert.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						    	 		@Override
						    	 		public void onClick(DialogInterface dialog, int which) {
						    	 			dialog.dismiss();
						    	 		}
						    		});   
						    		Common.alertDialogShow(mActivity, alert); 
		        			   } else {
		        				   
		        				   // Versions below 10 end the exchange here: any pending save
		        				   // timeout and the wait dialog are cleared before the upgrade
		        				   // notice.
		        				   mHandler.removeMessages(CFG_SET_TIME_OUT);
		        				   if(waitDialog.isShowing()) {
		        					   waitDialog.cancel();
		        				   }
		        				   
		        				   AlertDialog.Builder alert = new AlertDialog.Builder(ShopRegisterActivity.this);
			        			   alert.setTitle(context.getResources().getString(R.string.upgrade_title));	    	    			    
			        			   alert.setMessage(context.getResources().getString(R.string.upgrade_desc1));
			        			   alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						        	    @Override
						        	    public void onClick(DialogInterface dialog, int which) {
						        	    	dialog.dismiss();
						        	    }
			        			   	});
			        			   Common.alertDialogShow(mActivity, alert); 
		        			   }
		        		   }else if (MessageBody.contains("UNKNOWN")) {
		        			   mHandler.removeMessages(CFG_SET_TIME_OUT);
	        				   if(waitDialog.isShowing()) {
	        					   waitDialog.cancel();
	        				   }
	        				   AlertDialog.Builder alert = new AlertDialog.Builder(ShopRegisterActivity.this);
		        			   alert.setTitle(context.getResources().getString(R.string.upgrade_title));	    	    			    
		        			   alert.setMessage(context.getResources().getString(R.string.upgrade_desc1));
		        			   alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					        	    @Override
					        	    public void onClick(DialogInterface dialog, int which) {
					        	    	dialog.dismiss();
					        	    }
		        			   	});
		        			   Common.alertDialogShow(mActivity, alert); 
		        		   } else if ( MessageBody.contains("NO DATA") ) {
		        			   mHandler.removeMessages(CFG_SET_TIME_OUT);
	        				   if(waitDialog.isShowing()) {
	        					   waitDialog.cancel();
	        				   }
	        				   AlertDialog.Builder alert = new AlertDialog.Builder(ShopRegisterActivity.this);
		        			   alert.setTitle(context.getResources().getString(R.string.nodata_title));	    	    			    
		        			   alert.setMessage(context.getResources().getString(R.string.nodata_desc));
		        			   alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					        	    @Override
					        	    public void onClick(DialogInterface dialog, int which) {
					        	    	dialog.dismiss();
					        	    }
		        			   	});
		        			   Common.alertDialogShow(mActivity, alert); 
		        		   } else if(MessageBody.contains("FLASH ERROR")){
		        			   mHandler.removeMessages(CFG_SET_TIME_OUT);
	        				   if(waitDialog.isShowing()) {
	        					   waitDialog.cancel();
	        				   }
	        				   AlertDialog.Builder alert = new AlertDialog.Builder(ShopRegisterActivity.this);
			        		   alert.setTitle(context.getResources().getString(R.string.setting_send2));
			        		   alert.setMessage(context.getResources().getString(R.string.setting_send_fail_flush));
			        		   alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			        	    	   @Override
			        	    	   public void onClick(DialogInterface dialog, int which) {
			        	    		   dialog.dismiss();
			        	    	   }
			        		   });
			        		   Common.alertDialogShow(mActivity, alert);
		        		   } else {
		        			   //settings received: decode and store them
        					   mHandler.removeMessages(CFG_SET_TIME_OUT);
        					   preferenceShop.decodeMessage(MessageBody, mActivity);
        					   preferenceShop.setPrefs();
        					   UpdatePreferenceScreen();
        					   appendListUpdate();
        					   
	        				   if(waitDialog.isShowing()) {
	        				   	waitDialog.cancel();
	        				   	
		        			   }
		        		   }
		        	   }	    		
					}
				}
	        };
		// viewSetupWindow must run before UpdatePreferenceScreen, because it assigns serialPref
		// and creates waitDialog, which both are used from then on.
		viewSetupWindow();
		systemStarted = true;
		UpdatePreferenceScreen();
	}
	
	/**
	 * Returns null or empty input unchanged, returns numbers that start with '0' unchanged, and
	 * drops the first character of any other number; for example, "+8190" becomes "8190".
	 */
	private String getPhoneDigit(String number){
		if (number == null || number.length() == 0 )
			return number;

		if (number.substring(0, 1).equals("0"))
			return number;
		else 
			return number.substring(1);
	}
	
	
	/**
	 * Sends "SN=<serial>&CM=GETST". It replaces any pending import timeout with a new one and
	 * shows a wait dialog that cannot be cancelled, so the user waits for a reply or a timeout.
	 */
	private void getServerSetting(){   
		String CMD_GET="SN="+preferenceShop.serial_number+"&"+GET_CFG_COMMAND;
   	 	Log.d("LEOPARD", "Phone : "+MainActivity.phoneNumber + " Messgae: "+CMD_GET);
   	 	SendSMS(MainActivity.phoneNumber,CMD_GET);
		mHandler.removeMessages(CFG_GET_TIME_OUT);
		mHandler.sendEmptyMessageDelayed(CFG_GET_TIME_OUT, Common.RECEIVE_DURATION);     	        	        	        	 	
		waitDialog.setTitle(context.getResources().getString(R.string.setting_import));
		waitDialog.setMessage(context.getResources().getString(R.string.setting_import_wait));
		waitDialog.setCancelable(false);
		waitDialog.show(); 
		getMsgFromTerminal = false;
	}

	/**
	 * Same as getServerSetting, but the shop index is added to the command. With selectedShopIndex
	 * 2 this sends "SN=<serial>&CM=GETST2", and the reply is decoded by the receiver's data
	 * branch.
	 */
	private void getServerPhoneSetting(){   
		String CMD_GET="SN="+preferenceShop.serial_number+"&"+GET_CFG_COMMAND+Integer.toString(selectedShopIndex);
   	 	Log.d("LEOPARD", "Phone : "+MainActivity.phoneNumber + " Message: "+CMD_GET);
   	 	SendSMS(MainActivity.phoneNumber,CMD_GET);
		mHandler.removeMessages(CFG_GET_TIME_OUT);
		mHandler.sendEmptyMessageDelayed(CFG_GET_TIME_OUT, Common.RECEIVE_DURATION);     	        	        	        	 	
		waitDialog.setTitle(context.getResources().getString(R.string.list_title));
		waitDialog.setMessage(context.getResources().getString(R.string.list_wait));
		waitDialog.setCancelable(false);
		waitDialog.show(); 
		getMsgFromTerminal = false;
		
		//删除当前shop的phone List信息
		int phoneListSize = preferenceShop.info.get(selectedShopIndex).adjacency_shop_phone.size();
		for(int i = 0; i < phoneListSize; i++){
			preferenceShop.deleteShopPhone(selectedShopIndex, i);
		}
	}
	
    public Preference getSelectIndexPreference(int index){
    	// Index 0 looks up "shop1Pref"; the result is null when no such preference has been added.
    	return  findPreference(String.format(PREFERENCE_KEY,index+1));   	
    }
    
    
    /**
     * Adds a jump-list entry for one slot unless its key already exists. The slot index is stored
     * as the preference order, and the click listener reads it back into selectedShopIndex.
     */
    public void addJumpoPreference(int index){
    	Preference _pref = getSelectIndexPreference(index);
    	if(_pref != null)
    		return;
    	PreferenceCategory _category = (PreferenceCategory)findPreference(JUMPLIST);
    	_pref =new Preference(mActivity);  
    	_pref.setOrder(index);
	    _pref.setKey(String.format(PREFERENCE_KEY,index+1));
	    _pref.setTitle(String.format(getResources().getString(R.string.shop_edit),index+1));
    	_category.addPreference(_pref);
    	preferenceJumpoListMax = index+1;
    	  _pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
   				@Override
   				public boolean onPreferenceClick(Preference preference) {
   					selectedShopIndex = preference.getOrder();
    			   	createShopRegister1Dialog();
   				// Returning false leaves the click to the framework's default handling after the
   				// dialog opens.
   				return false;
   				}
    	 	 	});
}

	private void viewSetupWindow() {  
		//preference
		addPreferencesFromResource(R.xml.preferencesshopregister);
		// Created before any request can run, since every request method and reply branch shows or
		// closes this one dialog.
		waitDialog = new ProgressDialog(this); 
		
		serialPref = (EditTextPreference) findPreference("serialPref");  
		serialPref.setTitle(preferenceShop.serial_number);
		serialPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Input is upper-cased and accepted only if it contains "SN"; for example "sn123"
				// is stored as "SN123" and triggers a settings request, while "123" only shows a
				// toast. Returning false stops the framework from saving the raw value itself,
				// because the value is saved through preferenceShop.setPrefs instead.
				String _serial_check = newValue.toString().toUpperCase();
				if( _serial_check.contains("SN")){
					preferenceShop.serial_number = _serial_check;
					preferenceShop.setPrefs();
		            UpdatePreferenceScreen();
					getServerSetting();
    			}else{
    				Toast.makeText(context, context.getResources().getString(R.string.serial_input_error), Toast.LENGTH_LONG).show();
    			}
				return false;
			}
    	}); 
		
		getCfgPref = findPreference("getSetupPref");  
		getCfgPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Reloads the stored prefs first, so the serial check uses the saved value.
				preferenceShop.getPrefs();
				if(preferenceShop.serial_number.isEmpty()){
		            AlertDialog.Builder alert = new AlertDialog.Builder(ShopRegisterActivity.this);
		    	    alert.setTitle(context.getResources().getString(R.string.setting_import));
		    	    alert.setMessage(context.getResources().getString(R.string.setting_serial_fail));
		    	    alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
		    	    });
		    	    Common.alertDialogShow(mActivity, alert);
		    	            				
				} else{
					AlertDialog.Builder alert = new AlertDialog.Builder(ShopRegisterActivity.this);
		    		alert.setTitle(context.getResources().getString(R.string.setting_import));
		    	    alert.setMessage(context.getResources().getString(R.string.setting_import_desc));
		    	    alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				    	@Override
				    	public void onClick(DialogInterface dialog, int which) {
				    		dialog.dismiss();						    	
				    		getServerSetting();					    	
				    	}
		    	    });		    	    
		    	    alert.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
		    	    });     	
		    	    Common.alertDialogShow(mActivity, alert);
				}
          	    			
				// The click is marked as handled.
				return true;
			}
		});
				
		// With a stored serial, the screen asks the terminal for its settings as soon as it opens.
		if(!preferenceShop.serial_number.isEmpty()){			
			getServerSetting();
		}				
	}
	
	/**
	 * Builds a slot's summary. An entry with an empty shop name shows the "none" string. Otherwise
	 * the name, router and sensor are formatted and the count of non-empty phone slots is added
	 * when above zero; for example, slots ["111", "", "222"] add a count of 2.
	 */
	private String AddInfoToSummary(int index){
        String str = context.getResources().getString(R.string.none);
   		String _appendcount = "";
    	ShopInfo _shop = preferenceShop.info.get(index);
    	if(!_shop.shop_name.isEmpty()){
    	String _name = String.format(context.getResources().getString(R.string.shopname_sensorno),_shop.shop_name,_shop.router_no,_shop.sensor_no);
    		int _count = 0;
    		int _size = _shop.adjacency_shop_phone.size();
    		for(int i=0;i<_size;i++){
    			if(!_shop.adjacency_shop_phone.get(i).isEmpty())
    				_count++;
    		}
       		if(_count > 0)
       			_appendcount = String.format(context.getResources().getString(R.string.phoneno_register_count1), _count);
       		str = String.format("%s%s", _name, _appendcount);
    	} 
		return str;
	}
	
	private void UpdatePreferenceScreen(){
      	// Refreshes the serial title and the summary of each jump-list preference that exists
      	// below preferenceJumpoListMax.
      	serialPref.setTitle(preferenceShop.serial_number);    	
        for(int i=0;i<preferenceJumpoListMax;i++){
        	Preference _pref = getSelectIndexPreference(i);
        	if(_pref != null)
        		_pref.setSummary(AddInfoToSummary(i));
        }
	}

	//실제 SMS발송하는 코드
	private void SendSMS(String sendto,String mymessage)
	{
		// Any exception is printed and not rethrown, so callers still post their timeout and show
		// the wait dialog after a failed send.
		try {
		   SmsManager smsManager = SmsManager.getDefault();
		   smsManager.sendTextMessage(sendto, null, mymessage, null, null);
		} catch (Exception e) {
		   e.printStackTrace();
		}
	}
		
	@Override
    public void onBackPressed(){
		super.onBackPressed();
    }
	
	void createDeleteDialog(boolean flg){
		// Stored before the dialog is shown because the OK listener runs later and reads this
		// field.
		deleteDialogFlg = flg;
	 	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	 	
	 	if(!deleteDialogFlg){
		 	alertDialog.setTitle(context.getResources().getString(R.string.shop_register_delete));
	 		alertDialog.setMessage(context.getResources().getString(R.string.shop_register_delete_desc));
	 	} else{
		 	alertDialog.setTitle(context.getResources().getString(R.string.phoneno_register_delete));
	 		alertDialog.setMessage(context.getResources().getString(R.string.phoneno_register_delete_desc));
	 	}
	 	alertDialog.setPositiveButton(context.getResources().getString(R.string.ok),
	  		new DialogInterface.OnClickListener() {
	  	    @Override
	  	    public void onClick(DialogInterface dialog, int which) {
	  	    	if(!deleteDialogFlg){
	  	    		// Clears the first dialog's edit boxes, which must already have been created
	  	    		// by createShopRegister1Dialog.
	  	    		preferenceShop.deleteShopInfo(selectedShopIndex);
			    	shopNameEditBox.setText("");
			    	sensorNoEditBox.setText("");
			    	routerNoEditBox.setText("");
	  	    	}else{
	  	    		// Clears the slot, then calls deleteShopPhoneSort from the next index, closes
	  	    		// the phone dialog that opened this one, and rebuilds the visible list.
	  	    		preferenceShop.deleteShopPhone(selectedShopIndex, selectedPhoneIndex);
	  	    		preferenceShop.deleteShopPhoneSort(selectedShopIndex,selectedPhoneIndex+1);
	  	    		shopRegister2Dialog.cancel();
	  	    		appendListUpdate();
	  	    	}
	  	    	UpdatePreferenceScreen();
	  	    }
  		});
	  	alertDialog.setNegativeButton(context.getResources().getString(R.string.cancel), 
	   		new DialogInterface.OnClickListener() {
	   	    @Override
	   	    public void onClick(DialogInterface dialog, int which) {
	   	    	dialog.cancel();
	   	    }
	    });
	  	
	  	Common.alertDialogShow(this, alertDialog);
	}
	
	View setListViewItemFontColor(View view, int fontcolor){
		// Works only with layouts that contain android.R.id.text1, as both simple_list_item
		// layouts used here do.
		TextView text = (TextView) view.findViewById(android.R.id.text1);
		text.setTextColor(fontcolor);
		return view;
	}
	
	//选中 edit时 列表的更新
	void appendListUpdate(){
		// A new adapter is built on every call. It is attached only when phoneListView exists,
		// which is not the case when a reply arrives before the first shop dialog has been opened.
		if(phoneListAdapter != null)
			phoneListAdapter.clear();
		phoneListAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1){
			@Override
			public View getView(int position, View convertView, ViewGroup parent){
		 		View view = super.getView(position, convertView, parent);
		 		return setListViewItemFontColor(view, Color.BLACK);
			}
		};
		if(phoneListView != null)
			phoneListView.setAdapter(phoneListAdapter);
		// The shop's lists are read only after setArrayList has run for the selected shop.
		preferenceShop.setArrayList(selectedShopIndex);
		
		ShopInfo _shop = preferenceShop.info.get(selectedShopIndex);			
		int _size = _shop.adjacency_shop_phone.size();
		for(int i=0;i<_size;i++){
			String _phone = _shop.adjacency_shop_phone.get(i);
			// Empty slots are left out of the list, which is why onClickListItem maps positions
			// back to slot indexes.
			if(!_phone.isEmpty()){
				String _str = String.format("[%s]",_phone);
				StringBuilder _strbu = new StringBuilder(_str);
				Boolean _smsflg = _shop.sms_check.get(i);
				Boolean _voiceflg = _shop.voice_check.get(i);
				// Example row: phone "123" with only sms enabled shows "[123][<receive_sms
				// text>]"; with neither flag it shows the receive_none text in place of the flags.
				if(!_smsflg && !_voiceflg){
					_strbu.append(String.format("[%s]",context.getResources().getString(R.string.receive_none)));
				}
				else{
					if(_smsflg)
						_strbu.append(String.format("[%s]",context.getResources().getString(R.string.receive_sms)));					
					if(_voiceflg)
					_strbu.append(String.format("[%s]",context.getResources().getString(R.string.receive_voice)));					

				}
				phoneListAdapter.add(_strbu.toString());
			}
		}
		phoneListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Kept so the import request can dismiss the open shop dialog.
	 */
	Dialog shopRegister1Dialog = null;
	private Dialog createShopRegister1Dialog() {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		View view = getLayoutInflater().inflate(R.layout.dialog_shopregister1, null);
		alertDialog.setView(view);
		
		//header
		Preference _pref = getSelectIndexPreference(selectedShopIndex);
		((TextView)view.findViewById(R.id.title)).setText(_pref.getTitle());
		
		//shopname and sensororno
		shopNameEditBox = (EditText) view.findViewById(R.id.phone_number);
		ShopInfo _shop = preferenceShop.info.get(selectedShopIndex);
		shopNameEditBox.setText(_shop.shop_name);
		sensorNoEditBox = (EditText) view.findViewById(R.id.sensor_no);
		routerNoEditBox = (EditText) view.findViewById(R.id.router_no);
		// Sensor and router numbers are filled only when checkShopInfo accepts the selected shop;
		// the shop name is always filled.
		if(preferenceShop.checkShopInfo(selectedShopIndex, true)){
			sensorNoEditBox.setText(_shop.sensor_no);
			routerNoEditBox.setText(_shop.router_no);
		}
		
		//list view
		phoneListView =  (ListView)view.findViewById(R.id.phonelistview);
		// phoneListView must be assigned before appendListUpdate so the new adapter is attached to
		// this dialog's list.
		appendListUpdate();
		phoneListView.setOnItemClickListener(onClickListItem);	
		
		//button
		view.findViewById(R.id.deletebtn).setVisibility(View.GONE);				
		view.findViewById(R.id.sendbtn).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String _shopnamestr = shopNameEditBox.getText().toString();
				String _sensornostr = sensorNoEditBox.getText().toString();
				// Shop name and sensor number are required; the router number may be empty.
				if(_shopnamestr.isEmpty() || _sensornostr.isEmpty()){
					Toast.makeText(context, context.getResources().getString(R.string.send_shopname_sensorno_input), Toast.LENGTH_LONG).show();			
				} else {
					// The typed values are stored before the confirmation, so they are kept even
					// if the user then cancels the send.
					preferenceShop.addShopInfo(selectedShopIndex,_shopnamestr, _sensornostr,routerNoEditBox.getText().toString());
					 
					AlertDialog.Builder alert = new AlertDialog.Builder(ShopRegisterActivity.this);
					alert.setTitle(context.getResources().getString(R.string.list_send));
					alert.setMessage(context.getResources().getString(R.string.list_send_desc));
	    			alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	    	 			@Override
	    	 			public void onClick(DialogInterface dialog, int which) {
	    	 				dialog.dismiss(); 
	    	 				// Same send sequence as the receiver's version branch: all encoded
	    	 				// parts, then the save command, then the save timeout and wait dialog.
	    	 				preferenceShop.encodeMsg(selectedShopIndex);
	    	    			for(int i=0;i<preferenceShop.encodedMsg.size();i++){
	    	    				SendSMS(MainActivity.phoneNumber, preferenceShop.encodedMsg.get(i));
	    	    			}  
	    	    			
	    	    			//all message send ok
	    	    			SendSMS(MainActivity.phoneNumber,"SN="+preferenceShop.serial_number+"&CM=SAVECFG");  
	    	    			mHandler.sendEmptyMessage(0);
	    	     			
	    	    		    mHandler.sendEmptyMessageDelayed(CFG_SET_TIME_OUT, Common.RECEIVE_DURATION); 
	    	    			waitDialog.setTitle(context.getResources().getString(R.string.list_send));
	    	    			waitDialog.setMessage(context.getResources().getString(R.string.list_send_wait));
	    	    			waitDialog.setCancelable(false);
	    	    			waitDialog.show(); 
	    	    			getMsgFromTerminal = false;
	    					
	    	 			}
	    	    	});
	    			alert.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	    	 			@Override
	    	 			public void onClick(DialogInterface dialog, int which) {
	    	 				dialog.dismiss();
	    	 			}
	    			}); 
	    	    	Common.alertDialogShow(mActivity, alert);  				
				}				
    		}
		});
		
		view.findViewById(R.id.requestbtn).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
					AlertDialog.Builder alert = new AlertDialog.Builder(ShopRegisterActivity.this);
					alert.setTitle(context.getResources().getString(R.string.list_import));
					alert.setMessage(context.getResources().getString(R.string.list_import_desc));
					alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
	    				@Override
					    public void onClick(DialogInterface dialog, int which) {
	    					dialog.dismiss();  
	    					// The request is sent, and its wait dialog shown, before this dialog
	    					// is closed and the import flag is set.
	    					getServerPhoneSetting();
	    					shopRegister1Dialog.dismiss();
	    					// The flag becomes PHONEIMPORT_BTN_CLICK after an import request. The
	    					// append button only opens the entry dialog once it is PHONEIMPORT_OK.
	    					preferenceShop.info.get(selectedShopIndex).phoneimport_flg = PreferenceShop.PHONEIMPORT_BTN_CLICK;
						}
    			});
					alert.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	    				@Override
					    public void onClick(DialogInterface dialog, int which) {
    	   					dialog.dismiss();  
    	   					
						}
					}); 
    	    		Common.alertDialogShow(mActivity, alert);    				
    		}
		});
				
		alertDialog.setPositiveButton(context.getResources().getString(R.string.ok),
	    	    	 new DialogInterface.OnClickListener() {
		        	    @Override
		        	    public void onClick(DialogInterface dialog, int which) {
		    				String _shopnamestr = shopNameEditBox.getText().toString();
		    				String _sensornostr = sensorNoEditBox.getText().toString();
		        	    	// The builder dialog closes on any button, so empty input opens a
		        	    	// fresh copy of it with a toast instead of keeping the old one open.
		        	    	if(_shopnamestr.isEmpty() || _sensornostr.isEmpty()){
		        	    		createShopRegister1Dialog();
		        	    		Toast.makeText(context, context.getResources().getString(R.string.list_input_fail), Toast.LENGTH_LONG).show();			
							} else{
								preferenceShop.addShopInfo(selectedShopIndex,_shopnamestr, _sensornostr,routerNoEditBox.getText().toString());
								Preference _pref = getSelectIndexPreference(selectedShopIndex);
							   	_pref.setSummary(AddInfoToSummary(selectedShopIndex));
							}           					         			
		        	    }
		         }); 
		
		alertDialog.setNegativeButton(context.getResources().getString(R.string.cancel),
		    	    	 new DialogInterface.OnClickListener() {
			        	    @Override
			        	    public void onClick(DialogInterface dialog, int which) {
			        	    	// Cancel still refreshes the summary, because the send button may
			        	    	// already have stored new shop values.
			        	    	Preference _pref = getSelectIndexPreference(selectedShopIndex);
							   	_pref.setSummary(AddInfoToSummary(selectedShopIndex));
			        	    	dialog.cancel();
			        	    }
		    });
		
		view.findViewById(R.id.numappendbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				ShopInfo _shop = preferenceShop.info.get(selectedShopIndex);
				if(_shop.phoneimport_flg == PreferenceShop.PHONEIMPORT_OK){
					// A shop holds at most PHONE_APPEND_MAX phone entries. A new entry takes the
					// index equal to the current size.
					if(_shop.adjacency_shop_phone.size() >= preferenceShop.PHONE_APPEND_MAX){
						Toast.makeText(mActivity, mActivity.getResources().getString(R.string.append_list_no_desc), Toast.LENGTH_LONG).show();			
					}else{
						// The new slot gets the next index: with 3 entries it becomes 3.
						// setSubArrayList runs before the dialog reads the title, sms and voice
						// lists at that index.
						selectedPhoneIndex = _shop.adjacency_shop_phone.size();
						preferenceShop.setSubArrayList(selectedShopIndex, selectedPhoneIndex);
						createShopRegister2Dialog(false);
					}
				}else{
					Toast.makeText(mActivity, mActivity.getResources().getString(R.string.append_list_phoneimport_desc), Toast.LENGTH_LONG).show();			
				}
			}
		});
		 
		// show() both displays the dialog and returns it, and the reference is kept for later
		// dismiss calls.
		shopRegister1Dialog = alertDialog.show();		
		return shopRegister1Dialog;
	}
	
	Dialog shopRegister2Dialog = null;
	/**
	 * Edits one phone slot of the selected shop. The slot value is either another shop's name
	 * picked from a list (radiobtn1) or a number typed by hand (radiobtn2). A radioflg of true
	 * forces the typed-number mode, which is used when reopening after empty typed input.
	 */
	private Dialog createShopRegister2Dialog(boolean radioflg) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		View view = getLayoutInflater().inflate(R.layout.dialog_shopregister2, null);
		alertDialog.setView(view);
		
		//list view
		adjacencyShopListView =  (ListView)view.findViewById(R.id.adjacencyshoplistview);
		
		inputlayout = (LinearLayout) view.findViewById(R.id.inputlayout);
		titlelayout = (LinearLayout) view.findViewById(R.id.titlelayout);
		phoneNumberEditBox = (EditText) view.findViewById(R.id.phone_number);
		shopTitleEditBox = (EditText) view.findViewById(R.id.shop_title);
		smsCheckBox = (CheckBox)view.findViewById(R.id.checkbox1);
		voiceCheckBox = (CheckBox)view.findViewById(R.id.checkbox2);
		ShopInfo _shop = preferenceShop.info.get(selectedShopIndex);			
		// The stored title is filled only when checkShopPhone accepts the slot; the checkboxes are
		// always filled from the stored flags.
		if(preferenceShop.checkShopPhone(selectedShopIndex, selectedPhoneIndex, true)){
			shopTitleEditBox.setText(_shop.adjacency_shop_title.get(selectedPhoneIndex));
		}		
		smsCheckBox.setChecked(_shop.sms_check.get(selectedPhoneIndex));
		voiceCheckBox.setChecked(_shop.voice_check.get(selectedPhoneIndex));
		
		//radio 
		radioBtnGroup = (RadioGroup)view.findViewById(R.id.radiogroup);
		RadioButton _rbtn1 = (RadioButton) view.findViewById(R.id.radiobtn1);
		RadioButton _rbtn2 = (RadioButton) view.findViewById(R.id.radiobtn2);
		_rbtn1.setOnClickListener(mRadioBtnClickListener);
		_rbtn2.setOnClickListener(mRadioBtnClickListener);

		if(adjacencyShopListAdapter != null){
			adjacencyShopListAdapter.clear();
		}
		adjacencyShopListAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice){
			@Override
			public View getView(int position, View convertView, ViewGroup parent){
		 		View view = super.getView(position, convertView, parent);
		 		return setListViewItemFontColor(view, Color.BLACK);
			}
		};
		
		adjacencyShopListView.setAdapter(adjacencyShopListAdapter);
		int _size = preferenceShop.info.size();
		ShopInfo _selectedshop = preferenceShop.info.get(selectedShopIndex);
		// Lists the other shops that have a name and are not already used by a different slot of
		// the selected shop. Example: with shops A (selected), B and C, and A's slot 0 holding
		// "B", editing slot 1 lists only C, while editing slot 0 lists B and C so the current
		// choice stays available.
		for(int i=0;i<_size;i++){
			ShopInfo _shop1 = preferenceShop.info.get(i);
			if(selectedShopIndex == i || _shop1.shop_name.isEmpty())
				continue;
			
			boolean _flg = true;
			int _subsize = _selectedshop.adjacency_shop_phone.size();
			for(int j=0;j<_subsize;j++){
				if(selectedPhoneIndex == j)
					continue;
				if(_shop1.shop_name.equals(_selectedshop.adjacency_shop_phone.get(j))){
					_flg = false;
					break;
				}
			}
			if(_flg)
				adjacencyShopListAdapter.add(_shop1.shop_name);
		}
			
		// When the slot's value matches a listed shop, that row is checked; otherwise the value is
		// treated as a phone number and put in the edit box.
		boolean _checkflg = false;
		String _adshopphone = preferenceShop.info.get(selectedShopIndex).adjacency_shop_phone.get(selectedPhoneIndex);
		for(int i=0;i<adjacencyShopListAdapter.getCount();i++){
			String _str = adjacencyShopListAdapter.getItem(i).toString();
			if(_str.equals(_adshopphone)){
				adjacencyShopListView.setItemChecked(i,true);
				_checkflg = true;
				break;
			}
		}
		adjacencyShopListAdapter.notifyDataSetChanged();			

		String _phonestr = "";
		if(!_checkflg){
			_phonestr = _adshopphone;
			phoneNumberEditBox.setText(_phonestr);
		}
		
		// Mode choice: with no shops to pick from, the list button is disabled and typed mode is
		// used; a matched shop or an empty slot selects list mode; any other stored value selects
		// typed mode.
		if(!radioflg){
			if(adjacencyShopListAdapter.getCount() <= 0){
				_rbtn1.setEnabled(false);
				_rbtn2.setChecked(true);  
			}
			else{
				if(_checkflg){
					_rbtn1.setChecked(true);
				}else{
					if(_phonestr.isEmpty()){
						_rbtn1.setChecked(true);
					} else{
						_rbtn2.setChecked(true);
					}
				}
			}
		} else{
			_rbtn2.setChecked(true);
		}		
		// setChecked does not fire the buttons' click listener, so the enabled state and field
		// values are applied by calling this directly.
		UpdateShopRegisterRadioBtn();
		
		view.findViewById(R.id.deletebtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				createDeleteDialog(true);
			}
		});
				
		alertDialog.setPositiveButton(context.getResources().getString(R.string.ok),
	    	    	 new DialogInterface.OnClickListener() {
		        	    @Override
		        	    public void onClick(DialogInterface dialog, int which) {
		        	    	String _shopstr ;
		        	    	String _substr;
		        	    	boolean _flg;
		        	    	// List mode takes the checked row, or an empty string when no valid
		        	    	// row is checked; typed mode takes the edit box text. _flg keeps the
		        	    	// chosen mode when the dialog is reopened after empty input.
		        	    	if(radioBtnGroup.getCheckedRadioButtonId() == R.id.radiobtn1){
			        			int _selectposition = adjacencyShopListView.getCheckedItemPosition();					//조회해서 결과값 얻어내기
			        			if(_selectposition > -1 && _selectposition < adjacencyShopListAdapter.getCount())						        
			        				_shopstr = adjacencyShopListAdapter.getItem(_selectposition);
			        			else
			        				_shopstr = "";
		        	    		_substr = context.getResources().getString(R.string.list_shopname_select_fail);
		        	    		_flg = false;
		        	    	} else{
		        	    		_shopstr = phoneNumberEditBox.getText().toString();
		        	    		_substr = context.getResources().getString(R.string.list_phoneno_input_fail);
		        	    		_flg = true;		        	    		
		        	    	}
		        				
		        	    	if(_shopstr.isEmpty()){
		        	    		createShopRegister2Dialog(_flg);
		        	    		Toast.makeText(context, _substr, Toast.LENGTH_LONG).show();			
							} else{
								// Writes the slot at selectedPhoneIndex, which is the new index
								// from the append button or the mapped index from a list click,
								// then rebuilds the visible list.
								preferenceShop.addShopPhone(selectedShopIndex,selectedPhoneIndex, _shopstr,shopTitleEditBox.getText().toString(),smsCheckBox.isChecked(),voiceCheckBox.isChecked());
								appendListUpdate();
							}
		        	    }
		         }); 
		
		alertDialog.setNegativeButton(context.getResources().getString(R.string.cancel),
		    	    	 new DialogInterface.OnClickListener() {
			        	    @Override
			        	    public void onClick(DialogInterface dialog, int which) {
			        	    	
			        	    	dialog.cancel();
			        	    }
		    });
		shopRegister2Dialog = alertDialog.show();
		return shopRegister2Dialog;
	}

	private void UpdateShopRegisterRadioBtn(){
    	// List mode disables the number and title inputs and clears the typed number; typed mode
    	// does the reverse. Only list rows that currently exist as child views are switched, and
    	// the list view itself is switched too.
    	int _checkid = radioBtnGroup.getCheckedRadioButtonId();	
		if(_checkid == R.id.radiobtn1){
		    for(int i = 0;i < inputlayout.getChildCount();i++){
	            View _view = inputlayout.getChildAt(i);
	            _view.setEnabled(false);
	        }
			inputlayout.setEnabled(false);
		    for(int i = 0;i < titlelayout.getChildCount();i++){
	            View _view = titlelayout.getChildAt(i);
	            _view.setEnabled(false);
	        }
		    titlelayout.setEnabled(false);
	        phoneNumberEditBox.setText("");
		    for(int i = 0;i < adjacencyShopListView.getChildCount();i++){
	            View _view = adjacencyShopListView.getChildAt(i);
	            _view.setEnabled(true);
	        }
		    adjacencyShopListView.setEnabled(true);
		} else if(_checkid == R.id.radiobtn2){
	        inputlayout.setEnabled(true);
		    for(int i = 0;i < inputlayout.getChildCount();i++){
	            View _view = inputlayout.getChildAt(i);
	            _view.setEnabled(true);
	        }
		    titlelayout.setEnabled(true);
		    for(int i = 0;i < titlelayout.getChildCount();i++){
	            View _view = titlelayout.getChildAt(i);
	            _view.setEnabled(true);
	        }
		    for(int i = 0;i < adjacencyShopListView.getChildCount();i++){
	            View _view = adjacencyShopListView.getChildAt(i);
	            _view.setEnabled(false);
	        }
		    adjacencyShopListView.setEnabled(false);		}
				
		
		// Every radio click reloads the title and checkboxes from the stored slot, so unsaved
		// changes to them are lost when switching modes.
		ShopInfo _shop = preferenceShop.info.get(selectedShopIndex);				
		shopTitleEditBox.setText(_shop.adjacency_shop_title.get(selectedPhoneIndex));
		smsCheckBox.setChecked(_shop.sms_check.get(selectedPhoneIndex));
		voiceCheckBox.setChecked(_shop.voice_check.get(selectedPhoneIndex));
	}
	/**
	 * Shared by both radio buttons; it only reapplies the mode state through
	 * UpdateShopRegisterRadioBtn.
	 */
	View.OnClickListener mRadioBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			UpdateShopRegisterRadioBtn();
		}
	};

}
