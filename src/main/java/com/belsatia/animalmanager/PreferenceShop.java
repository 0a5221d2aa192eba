/*
 * Keeps a list of shops, each with four parallel per-slot lists (adjacent phone, title, SMS flag,
 * voice flag), and persists them to the default SharedPreferences under keys prefixed with
 * MainActivity.phoneNumber. decodeMessage parses "&"-separated "STn=..." shop segments and
 * "STn-m=..." slot segments through addShopInfo and addShopPhone, and both of these call setPrefs,
 * so each accepted segment is saved at once. encodeMsg goes the other way, turning one shop into
 * encodedMsg, a list of "SN=<serial>&..." strings each kept under MSG_LENGTH bytes. setPrefs and
 * getPrefs only log while context is null.
 */
package com.belsatia.animalmanager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

class PreferenceShop {
	/**
	 * The log tag is borrowed from ShopRegisterActivity's class name.
	 */
	public static final String TAG = ShopRegisterActivity.class.getSimpleName();

	//define
	final int SHOP_APPEND_MAX		= 100;
	/**
	 * decodeMessage drops a slot segment whose phone index is at or above this, as it drops a shop
	 * index at or above SHOP_APPEND_MAX.
	 */
	final int PHONE_APPEND_MAX		= 10;
	/**
	 * encodeMsg opens a new message once a segment plus its "&" separator would reach this many
	 * bytes.
	 */
	final int MSG_LENGTH			= 70;
	
	//Preference Key
	final String PREFS_KEY_SHOP_NAME          	= "%s_shopName%d";
	final String PREFS_KEY_SENSOR_NO          	= "%s_sensorNo%d";
	final String PREFS_KEY_ROUTER_NO          	= "%s_routerNo%d";
	/**
	 * Filled with the phone number, shop index and slot index, e.g.
	 * "<phone>_adjacencyShopPhone3_1" for slot 1 of shop 3.
	 */
	final String PREFS_KEY_ADJACENCY_SHOP_PHONE	= "%s_adjacencyShopPhone%d_%d";
	final String PREFS_KEY_ADJACENCY_SHOP_TITLE	= "%s_adjacencyShopTitle%d_%d";
	final String PREFS_KEY_SMS_CHECK			= "%s_smsCheck%d_%d";
	final String PREFS_KEY_VOICE_CHECK			= "%s_voiceCheck%d_%d";

	//var
    List<ShopInfo> info = new ArrayList<>();
    /**
     * Needed by setPrefs and getPrefs; while it is null they only log and nothing is read or
     * written.
     */
    public Context context;
    public String serial_number;
    
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
//System check
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////    
    public static final String SYSTEM_CHECK_HEADER_CDMA	= "CDMA";
    public static final String SYSTEM_CHECK_HEADER_PSTN	= "PSTN";
    public static final String SYSTEM_CHECK_HEADER_BATTERY	= "BATTERY";
    public static final String SYSTEM_CHECK_HEADER_POWER	= "POWER";
    
    public String systemCheckCDMAQResult;
    public String systemCheckPSTNResult;
    public String systemCheckBatteryResult;
    public String systemCheckPowerResult;
    
    //Phone Address Import
    public static final int	PHONEIMPORT_NONE		= 0;
    public static final int	PHONEIMPORT_BTN_CLICK	= 1;
    public static final int	PHONEIMPORT_OK			= 2;
    
    //Message for Phone Address import
    public List<String> encodedMsg  = new ArrayList<>();
    	
    //decode/encode token
    public static final String SERIAL_TOKEN	= "SN";
    
    public int decodeMessage(String msg, Activity activity) {
    	// Each "&"-separated segment is handled on its own, so segments decoded earlier are
    	// already saved if a later one fails.
    	StringTokenizer token = new StringTokenizer(msg, "&");

    	while (token.hasMoreTokens()) {
			String parseMsg = token.nextToken();

			if(parseMsg.contains(Common.PARSER_HEADER_STR)) {
				parseMsg = parseMsg.substring(Common.PARSER_HEADER_LENGTH);
			}
			        	
        	String tmpstr = parseMsg;
        	int part=tmpstr.indexOf("=");
        	// A segment without "=" ends parsing of the whole message, not just that segment.
        	if (part < 0) {
        		return 0;
        	}

        	int typeMessage = 0;  //매장추가
			// A "-" in the header, as in "ST2-3", marks a phone slot segment rather than a shop
			// segment.
			if(tmpstr.substring(0, part).contains("-")) {
				typeMessage = 1;  //인접매장추가
			}
			
			if(typeMessage == 0) {
        		String tmpstr2 = tmpstr.substring(0, tmpstr.indexOf("="));
        		tmpstr = tmpstr.substring(tmpstr.indexOf("=")+1);
        		// The first two header characters are skipped, so "ST12" yields index 12; the
        		// serial segment "SN=..." leaves an empty string, fails the digits check and is
        		// only logged.
        		if(Pattern.matches("^[0-9]+$", tmpstr2.substring(2))) {
	        		int idx = Integer.parseInt(tmpstr2.substring(2));
	        		if(idx >= SHOP_APPEND_MAX) {
	        			Log.e(TAG, "Parser is Error!!!");
	        			continue;
	        		}
	        		// Content such as 3 12 "Front" gives router "3", sensor "12" and name Front;
	        		// 12 "Front" gives router "0" and sensor "12". A content without any quote
	        		// makes indexOf return -1 here.
	        		int start=tmpstr.indexOf("\"");
	        		String word = tmpstr.substring(start);
	        		word = word.replaceAll("\"", "");
	        		tmpstr = tmpstr.substring(0, start);
	        		String[] words = tmpstr.split(" ");
	        		String routerno="0", sensorno=null;
	        		if(words.length<2) {
	        			routerno="0";
	        			sensorno=words[0];
	        		} else {
	        			routerno=words[0];
	        			sensorno=words[1];
	        		}
	        		// The activity passed in is cast to ShopRegisterActivity, so decodeMessage
	        		// must be called from one.
	        		addShopInfo(idx, word, sensorno, routerno);
					((ShopRegisterActivity)activity).addJumpoPreference(idx);
        		}else {
            		Log.e(TAG, "Parser is Error!!!");
            	}
        	}
			
	    	if(typeMessage == 1) {
	    		String tmpstr2 = tmpstr.substring(0, tmpstr.indexOf("="));  //Header
	    		tmpstr = tmpstr.substring(tmpstr.indexOf("=")+1);          //contents
	    		String phoneNumber="", title="";
	    		boolean smsflg=false, voiceflg=false;
	    		
	    		if(tmpstr.contains(" "))
	    		{
	    			// The first character is the flag letter, so the number starts at index 1;
	    			// T0101234567 "Home" gives number 0101234567 and title Home.
	    			phoneNumber = tmpstr.substring(1, tmpstr.indexOf(" "));
	    			title = tmpstr.substring(tmpstr.indexOf(" ")+1);
	    			title = title.replace("\"", "");
	    		}else if(!tmpstr.isEmpty()) {
	    			phoneNumber = tmpstr.substring(1);
	    		}

	    		// M means SMS only, C voice only, T both, N neither. Any other letter leaves both
	    		// false, as does an empty slot. encodeMsg writes the same letters.
	    		if(tmpstr.startsWith("M")) {
	    			smsflg = true;
	    			voiceflg = false;
	    		} else if(tmpstr.startsWith("C")) {
	    			smsflg = false;
	    			voiceflg = true;
	    		} else if(tmpstr.startsWith("T")) {
	    			smsflg = true;
	    			voiceflg = true;
	    		} else if(tmpstr.startsWith("N")) {
	    			smsflg = false;
	    			voiceflg = false;
	    		}

	    		// "ST2-3" gives shop 2 and slot 3.
	    		int shopidx = Integer.parseInt(tmpstr2.substring(2, tmpstr2.indexOf("-")));
	    		int phoneidx = Integer.parseInt(tmpstr2.substring(tmpstr2.indexOf("-")+1));
	    		if(shopidx < 0 || shopidx >= SHOP_APPEND_MAX || phoneidx < 0 || phoneidx >= PHONE_APPEND_MAX) {
	    			Log.e(TAG, "Parser is Error!!!");
	    			continue;
	    		}
	    		
	    		//"STn" links to the shop with index n
	    		if(phoneNumber.contains("ST")) {
	    			// "ST2" becomes the name of shop 2; an index outside info leaves the text
	    			// "ST2" as the number.
	    			int linkidx = Integer.parseInt(phoneNumber.replace("ST", ""));
	    			if(linkidx >= 0 && linkidx < info.size())
	    				phoneNumber = info.get(linkidx).shop_name;
	    		}
	    		
	    		// addShopPhone reads info.get(shopidx), so the shop must already exist, e.g. from
	    		// an earlier segment or from getPrefs.
	    		addShopPhone(shopidx, phoneidx, phoneNumber, title, smsflg, voiceflg);
	    	}
    	}
    	
    	// Both exits return 0.
    	return 0;
    }
    
    /**
     * Rebuilds encodedMsg for one shop in the format decodeMessage reads; existing messages are
     * removed first.
     */
    public void encodeMsg(int shopidx) {
    	//WARNING!!! Reset Var
    	for (int j=encodedMsg.size(); j!=0; j--) {
    		encodedMsg.remove(j-1);
    	}
    	
    	String serialstr = SERIAL_TOKEN+"="+serial_number;
    	String headerstr = null;
    	String linkstr = null;
    	String messagestr = null;
    	String outstr = null;
    	
    	ShopInfo pinfo = info.get(shopidx);
    	// router_no is parsed as an integer, so it must hold digits; "0" drops the router and
    	// sends only the sensor, matching decode's one-number form.
    	if(Integer.parseInt(pinfo.router_no) == 0) {
    		headerstr = "ST"+Integer.toString(shopidx)+"="+pinfo.sensor_no+" \""+pinfo.shop_name+"\"";
    	}else {
    		headerstr = "ST"+Integer.toString(shopidx)+"="+pinfo.router_no+" "+pinfo.sensor_no+" \""+pinfo.shop_name+"\"";
    	}

    	int j = 0;
    	// Message 0 carries the serial and the shop header; message 1 starts as the bare serial
    	// and j indexes the message being filled.
    	encodedMsg.add(serialstr+"&"+headerstr);
    	j++;
    	encodedMsg.add(serialstr);
    	
    	int count = pinfo.adjacency_shop_phone.size();
    	for(int i=0; i<count; i++) {
    		headerstr = "";
    		// An empty slot still sends "STn-i=" with nothing after it, which decodes back to an
    		// empty slot with both flags false.
    		messagestr = "ST"+Integer.toString(shopidx)+"-"+Integer.toString(i)+"=";
    		linkstr = pinfo.adjacency_shop_phone.get(i);
    		//an empty slot is sent without contents
    		if(!linkstr.isEmpty()) {
	    		Boolean smsflg = pinfo.sms_check.get(i);
	    		Boolean voiceflg = pinfo.voice_check.get(i);
	    		
	    		if(smsflg&&voiceflg) {
	    			headerstr="T";
	    		}else if( (!smsflg)&&(!voiceflg) ) {
	    			headerstr="N";
	    		}else if( (smsflg)&&(!voiceflg) ) {
	    			headerstr="M";
	    		}else if( (!smsflg)&&(voiceflg) ) {
	    			headerstr="C";
	    		}
	    			
	    		String encoderstr = null;
	    		// A number equal to some shop's name is sent as "STk", the reverse of the link
	    		// lookup in decodeMessage; the first matching shop wins.
	    		for( int k=0; k<info.size(); k++) {
	    			if(linkstr.equals(info.get(k).shop_name)) {
	    				encoderstr = String.format("ST%d", k);
	    				break;
	    			}
	    		}
	    		if(encoderstr == null)
	    			messagestr += headerstr+linkstr;
	    		else
	    			messagestr += headerstr+encoderstr;
	    		
	    		String titlestr = pinfo.adjacency_shop_title.get(i);
	    		if(!titlestr.isEmpty())
	    			messagestr += " "+"\""+titlestr+"\"";
    		}
    		
    		outstr = encodedMsg.get(j);
    		
    		//1 is the "&" separator
    		if(outstr.getBytes().length + messagestr.getBytes().length + 1 < MSG_LENGTH) {

    			outstr += "&"+messagestr;
    			encodedMsg.set(j, outstr);
    		} else {
    			j++;
    			outstr = serialstr+"&"+messagestr;
    			encodedMsg.add(outstr);
    		}
    	}

    	//Empty message Delete
    	int extra = encodedMsg.size();
    	for (int k=extra; k!=0; k--) {
			String tmpstr = encodedMsg.get(k - 1);
    		// This drops the bare "SN=<serial>" entry left when no slot segment was appended to
    		// it.
    		if (!tmpstr.contains("&") && !tmpstr.contains("ST")) {
    			encodedMsg.remove(k - 1);
    		}
    	}
    }

    /**
     * Grows info with blank ShopInfo objects until shopidx is a valid index; size 2 and shopidx 4
     * add three entries. It never shrinks the list.
     */
    public void setArrayList(int shopidx)
    {
    	int size = info.size();

    	for(int i=0; i<=shopidx; i++) {
    		if(size <= i) {
    			ShopInfo pinfo = new ShopInfo();
    			info.add(pinfo);
    		}
    	}
    }
    
    /**
     * Grows the four slot lists of one shop together, with "" and false, so they keep equal
     * lengths; the shop must already exist.
     */
    public void setSubArrayList(int shopidx, int phoneidx)
    {
    	ShopInfo pinfo = info.get(shopidx);
    	int size = pinfo.adjacency_shop_phone.size();
    	
    	for(int i=0; i<=phoneidx; i++) {
    		if(size <= i) {
    			pinfo.adjacency_shop_phone.add("");
    			pinfo.adjacency_shop_title.add("");
    			pinfo.sms_check.add(false);
    			pinfo.voice_check.add(false);
    		}
    	}
    }
    
    /**
     * Replaces every shop with a blank one while keeping the list size; nothing is saved.
     */
    public void initInfo() {
        if(info != null)
        {
        	for( int i=0; i<info.size(); i++) {
        		ShopInfo pinfo = new ShopInfo();
        		info.set(i, pinfo);
        	}
        }
    }
    
    public void addShopInfo(int idx, String name, String sensorno, String routerno)
    {
    	setArrayList(idx);

		ShopInfo pinfo = info.get(idx);
		pinfo.shop_name = name;
		pinfo.sensor_no = sensorno;
		pinfo.router_no = routerno;
		// A pending import marked by the button click is marked complete once the shop data is
		// stored.
		if(pinfo.phoneimport_flg == PHONEIMPORT_BTN_CLICK ) {
			pinfo.phoneimport_flg = PHONEIMPORT_OK;
		}
		info.set(idx, pinfo);
        setPrefs();
    }
	
	/**
	 * The index must already exist; the slot becomes a blank shop and the result is saved.
	 */
	public void deleteShopInfo(int idx) {
		ShopInfo pinfo = new ShopInfo();
		info.set(idx, pinfo);
		setPrefs();
	}
	
	/**
	 * Returns whether the shop has a name; an unnamed shop gets sensor and router "0", which keeps
	 * encodeMsg's integer parse working. setPrefs passes false so the save does not call back into
	 * setPrefs.
	 */
	public boolean checkShopInfo(int idx, boolean flg) {
		boolean check=false;
		
		if(!info.get(idx).shop_name.isEmpty())
			check = true;
		else 
		{
			info.get(idx).sensor_no="0";
			info.get(idx).router_no="0";
		}
		
		if(flg)
    		setPrefs();

		return check;
	}
	
	/**
	 * The shop must exist; the slot lists are grown as needed before the four values are written.
	 */
	public void addShopPhone(int idx, int ix, String strphone, String strtitle, Boolean smsflg, Boolean voiceflg)
    {
    	ShopInfo pinfo = info.get(idx);
    	setSubArrayList(idx, ix);
    	pinfo.sms_check.set(ix, smsflg);
    	pinfo.voice_check.set(ix, voiceflg);
    	pinfo.adjacency_shop_phone.set(ix, strphone);
    	pinfo.adjacency_shop_title.set(ix, strtitle);
        setPrefs();
    }
	
	/**
	 * Clears the slot in place, so later slot indexes stay where they are.
	 */
	public void deleteShopPhone(int shopidx, int phoneidx) {
		ShopInfo pinfo = info.get(shopidx);
		pinfo.sms_check.set(phoneidx, false);
		pinfo.voice_check.set(phoneidx, false);
		pinfo.adjacency_shop_phone.set(phoneidx, "");
		pinfo.adjacency_shop_title.set(phoneidx, "");
		setPrefs();
	}
	
	/**
	 * Shifts slots from phoneidx onward down by one, so phoneidx must be at least 1, then empties
	 * the last slot and saves. The list length is unchanged.
	 */
	public void deleteShopPhoneSort(int shopidx, int phoneidx) {
		ShopInfo pinfo = info.get(shopidx);
		// With slots [A,B,C,D] and phoneidx 2, the shift gives [A,C,D,D] and the final clear gives
		// [A,C,D,""], so slot phoneidx-1 is the one removed.
		for(int i=phoneidx; i<pinfo.adjacency_shop_phone.size(); i++) {
			String number = pinfo.adjacency_shop_phone.get(i);
			String title = pinfo.adjacency_shop_title.get(i);
			boolean smsflg = pinfo.sms_check.get(i);
			boolean voiceflg = pinfo.voice_check.get(i);
			pinfo.adjacency_shop_phone.set(i-1, number);
			pinfo.adjacency_shop_title.set(i-1, title);
			pinfo.sms_check.set(i-1, smsflg);
			pinfo.voice_check.set(i-1, voiceflg);
		}
		deleteShopPhone(shopidx, pinfo.adjacency_shop_phone.size() - 1);
	}
	
	/**
	 * Same rule as checkShopInfo for a slot: an empty number also clears its title and both flags.
	 */
	public boolean checkShopPhone(int shopidx, int phoneidx, boolean flg) {
		boolean check=false;
		
		ShopInfo pinfo = info.get(shopidx);
		if(!pinfo.adjacency_shop_phone.get(phoneidx).isEmpty())
			check = true;
		else
		{
			pinfo.adjacency_shop_title.set(phoneidx, "");
			pinfo.sms_check.set(phoneidx, false);
			pinfo.voice_check.set(phoneidx, false);
		}
		
		if(flg)
    		setPrefs();

		return check;
	}
	
	public void setSerialNumberPrefs() 
    {
    	Common.setSerialNumber(context, serial_number);
    }
    
    public void getSerialNumberPrefs()
    {
    	serial_number = Common.getSerialNumber(context);
    }
    
    /**
     * Writes every shop and slot, normalising each through the check methods first; commit writes
     * synchronously. Keys for indexes past the current list sizes are left as they are.
     */
    public void setPrefs()
    {
    	if (context != null) {
	    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
	    	SharedPreferences.Editor editor = sp.edit();
	    	
	    	setSerialNumberPrefs();
	    	for (int i=0; i<info.size(); i++) {
	    		checkShopInfo(i, false);
	    		ShopInfo pinfo = info.get(i);
				String key = String.format(PREFS_KEY_SHOP_NAME, MainActivity.phoneNumber, i);
				editor.putString(key, pinfo.shop_name);
				key = String.format(PREFS_KEY_SENSOR_NO, MainActivity.phoneNumber, i);
				editor.putString(key, pinfo.sensor_no);
				key = String.format(PREFS_KEY_ROUTER_NO, MainActivity.phoneNumber, i);
				editor.putString(key, pinfo.router_no);
				
	    		for (int j=0; j<pinfo.adjacency_shop_phone.size(); j++) {
	    			checkShopPhone(i, j, false);
					key = String.format(PREFS_KEY_ADJACENCY_SHOP_PHONE, MainActivity.phoneNumber, i, j);
					editor.putString(key, pinfo.adjacency_shop_phone.get(j));
					key = String.format(PREFS_KEY_ADJACENCY_SHOP_TITLE, MainActivity.phoneNumber, i, j);
					editor.putString(key, pinfo.adjacency_shop_title.get(j));
					key = String.format(PREFS_KEY_SMS_CHECK, MainActivity.phoneNumber, i, j);
					editor.putBoolean(key, pinfo.sms_check.get(j));
					key = String.format(PREFS_KEY_VOICE_CHECK, MainActivity.phoneNumber, i, j);
					editor.putBoolean(key, pinfo.voice_check.get(j));
	    		}
	    	}
	    	editor.commit();         
    	}
    	else {
    		Log.d("appdev", "setPrefs Context is Null!!!");
    	}
    }
    
    /**
     * Reloads only indexes already present in info and in each shop's slot lists, so those lists
     * must be sized before the call; missing keys give "" or false.
     */
    public void getPrefs()
    {
    	if (context != null) {
	    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

	    	getSerialNumberPrefs();
	    	// setArrayList and setSubArrayList add nothing here, since every index looped over is
	    	// already in range.
	    	for (int i=0; i<info.size(); i++) {
	    		setArrayList(i);
	    		ShopInfo pinfo = info.get(i);
				String key = String.format(PREFS_KEY_SHOP_NAME, MainActivity.phoneNumber, i);
				pinfo.shop_name = sp.getString(key, "");
				key = String.format(PREFS_KEY_SENSOR_NO, MainActivity.phoneNumber, i);
				pinfo.sensor_no = sp.getString(key, "");
				key = String.format(PREFS_KEY_ROUTER_NO, MainActivity.phoneNumber, i);
				pinfo.router_no = sp.getString(key, "");

		    	for (int j=0; j<pinfo.adjacency_shop_phone.size(); j++) {
	    			setSubArrayList(i, j);
					key = String.format(PREFS_KEY_ADJACENCY_SHOP_PHONE, MainActivity.phoneNumber, i, j);
					pinfo.adjacency_shop_phone.set(j, sp.getString(key, ""));
					key = String.format(PREFS_KEY_ADJACENCY_SHOP_TITLE, MainActivity.phoneNumber, i, j);
					pinfo.adjacency_shop_title.set(j, sp.getString(key, ""));
					key = String.format(PREFS_KEY_SMS_CHECK, MainActivity.phoneNumber, i, j);
					pinfo.sms_check.set(j, sp.getBoolean(key, false));
					key = String.format(PREFS_KEY_VOICE_CHECK, MainActivity.phoneNumber, i, j);
					pinfo.voice_check.set(j, sp.getBoolean(key, false));
		    	}
	    	}
    	}
    	else {
    		Log.d("appdev", "getPrefs Context is Null!!!");
    	}
    }
}
