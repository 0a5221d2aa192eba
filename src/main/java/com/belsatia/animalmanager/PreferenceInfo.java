/*
 * Holds one terminal's settings and converts them between three forms. The first form is
 * '&'-separated key=value text, which decodeMessage and decodeSystemStatusMsg parse into the
 * public fields and encodeMsg builds back into encodedMsg. The second is a PN_<phone>.cfg file on
 * external storage, written by generateTerminalInfoOnSD and read by readFromSD. The third is
 * Common's stored serial number, handled by setPrefs and getPrefs. The SMS receivers live in the
 * index-addressed sms_receiver list, which setArrayList grows on demand. context must be set
 * before decoding, because both decoders look up resources or call Common with it.
 */
package com.belsatia.animalmanager;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

class PreferenceInfo {
	public static final String TAG = LbPreferenceActivity.class.getSimpleName();
	public static final String SERIAL_TOKEN = "SN";
	/**
	 * An SMS receiver key is "T" plus a slot number, e.g. "T3=..." addresses slot 3; both decoders
	 * read only the single character after the T as the index.
	 */
	public static final String SMS_RECEIVER_TOKEN_HEADER = "T";
	public static final String VOICE_RECEIVER_TOKEN = "V0";
	public static final String DANGER_TOKEN = "A0";
	public static final String HERITAGE_TOKEN = "A1";
	public static final String DETAIL_ADDRESS_TOKEN = "A2";
	public static final String CCTV_URL_TOKEN = "CC";
	
	public static final String SYSTEM_CHECK_HEADER_POWER = "POWER";
	public static final String SYSTEM_CHECK_HEADER_BATTERY = "BATTERY";
	public static final String SYSTEM_CHECK_HEADER_CDMA = "CDMA";
	public static final String SYSTEM_CHECK_HEADER_PSTN = "PSTN";
	
	public String serial_number;
	public String phone_number;
	/**
	 * Slot positions are meaningful, and an empty string marks an unused slot; nothing in this
	 * class removes entries, so the size only grows.
	 */
	List<String> sms_receiver = new ArrayList<String>();
	public String voice_receiver;
	public String detailAddress;
	public String dangerousThings;
	public String heritageThings;
	public String cctv_url;
	
	public String systemCheckPowerResult;
	public String systemCheckBatteryResult;
	public String systemCheckCDMAQResult;
	public String systemCheckPSTNResult;
	
	/**
	 * Needed for resource strings in decodeSystemStatusMsg and for the Common calls; setPrefs and
	 * getPrefs do nothing while it is null.
	 */
	public Context context;
	public List<String> encodedMsg = new ArrayList<String>();
	public static final String saveFolderName = "FireResponder";
	
	PreferenceInfo(){
		
	}
	
	/**
	 * Splits on '&' and takes each value as the text after the first '='; an element without '='
	 * yields itself whole, since indexOf gives -1 and the substring starts at 0. Known status
	 * words become localized strings and unknown ones are kept as received. Always returns 0.
	 */
	public int decodeSystemStatusMsg(String msg){
		StringTokenizer tokens = new StringTokenizer(msg, "&");
		String elementStr;
		
		while (tokens.hasMoreTokens()) {
			elementStr = tokens.nextToken();
			
			// The header is cut off as the first PARSER_HEADER_LENGTH characters, so this assumes
			// the header sits at the start of the element.
			if( elementStr.contains(Common.PARSER_HEADER_STR) )
				elementStr = elementStr.substring(Common.PARSER_HEADER_LENGTH);
			
			if( elementStr.contains(SYSTEM_CHECK_HEADER_POWER) ) {
				// e.g. "POWER=ON" stores "ON".
				systemCheckPowerResult = elementStr.substring(elementStr.indexOf('=') + 1, elementStr.length());
			}
			
			if( elementStr.contains(SYSTEM_CHECK_HEADER_BATTERY) ) {
				systemCheckBatteryResult = elementStr.substring(elementStr.indexOf('=') + 1, elementStr.length());
				if( systemCheckBatteryResult.equals("NOCONNECT") )
					systemCheckBatteryResult = context.getResources().getString(R.string.no_connect);
				else if( systemCheckBatteryResult.equals("CHARGING") )
					systemCheckBatteryResult = context.getResources().getString(R.string.charging);	
				else if( systemCheckBatteryResult.equals("FULL") )
					systemCheckBatteryResult = context.getResources().getString(R.string.charging_full);
				else if( systemCheckBatteryResult.equals("DISCHARGING") )
					systemCheckBatteryResult = context.getResources().getString(R.string.discharging);	
			}
			
			if( elementStr.contains(SYSTEM_CHECK_HEADER_CDMA) ) {
				systemCheckCDMAQResult = elementStr.substring(elementStr.indexOf('=') + 1, elementStr.length());
				if( systemCheckCDMAQResult.equals("GOOD") )
					systemCheckCDMAQResult = context.getResources().getString(R.string.good_signal);
				else if( systemCheckCDMAQResult.equals("WEAK") )
					systemCheckCDMAQResult = context.getResources().getString(R.string.weak_signal);	
				else if( systemCheckCDMAQResult.equals("NOSIGNAL") )
					systemCheckCDMAQResult = context.getResources().getString(R.string.no_signal);
			}
			
			if( elementStr.contains(SYSTEM_CHECK_HEADER_PSTN) ) {
				systemCheckPSTNResult = elementStr.substring(elementStr.indexOf('=') + 1, elementStr.length());
				if( systemCheckPSTNResult.equals("OK") )
					systemCheckPSTNResult = context.getResources().getString(R.string.normal);
				else if( systemCheckPSTNResult.equals("NOCONNECT") )
					systemCheckPSTNResult = context.getResources().getString(R.string.no_connect);
			}

		}
		
		return 0;
	}
	
	/**
	 * Set once any element with a T-digit key is decoded; nothing in this class clears it again.
	 */
	boolean import_flg = false;
	
	/**
	 * Fills fields from a received settings message. Each element is tested against every key, so
	 * one element can set several fields. Always returns 0.
	 */
	public int decodeMessage(String msg, Activity activity){
		StringTokenizer tokens = new StringTokenizer(msg, "&");
		String elementStr;
		
		while (tokens.hasMoreTokens()) {
			elementStr = tokens.nextToken();
			
			if( elementStr.contains(Common.PARSER_HEADER_STR) )
				elementStr = elementStr.substring(Common.PARSER_HEADER_LENGTH);

			// Elements shorter than two characters are skipped because the key is read with
			// substring(0, 2).
			if( elementStr.length() < 2 ) {
				Log.d("appdebug", "element is too short : " + elementStr);
				continue;
			}

			// The key tests below use contains on this two-character string, so "TE" also enters
			// the receiver branch; there the index character 'E' fails the digit check and is only
			// logged.
			String tokenStr = elementStr.substring(0, 2);
			if( tokenStr.contains(SMS_RECEIVER_TOKEN_HEADER) )	{							
				if( tokenStr.indexOf(SMS_RECEIVER_TOKEN_HEADER) == 0 ) {
					String indexStr = tokenStr.substring(1, 2);
					if( Pattern.matches("^[0-9]+$", indexStr) )		{ 
						import_flg = true;
						int index = Integer.parseInt(indexStr);
						// Pads the list so that set(index, ...) stays in bounds.
						setArrayList(index);		
						String value = elementStr.substring(elementStr.indexOf('=') + 1, elementStr.length());
						if( value.length() != 0 ) {
							// A value starting with "0" gets an "M" prefix, e.g. "T2=0101234"
							// stores "M0101234".
							if( value.substring(0, 1).equals("0") )
								value = "M" + value;
						}
						
						sms_receiver.set(index, value);
						// Only non-empty receivers are added to the screen; activity must be an
						// LbPreferenceActivity or the cast throws.
						if( !value.isEmpty() ) 
							((LbPreferenceActivity) activity).addJumpoPreference(index);
					}
					else {
						Log.d("appdebug", "indexStr number is error!!! " + "tokenStr = " + tokenStr + " | indexStr = " + indexStr);
					}
				}
			}
			
			if( tokenStr.contains(VOICE_RECEIVER_TOKEN) ) {
				voice_receiver = elementStr.substring(elementStr.indexOf('=') + 1, elementStr.length());
			}
			
			if( tokenStr.contains(DETAIL_ADDRESS_TOKEN) ) {
				// '&' separates elements, so encodeMsg sends it as "%26" and this line restores it
				// before the value is cut out.
				if( elementStr.contains("%26") )				
					elementStr = elementStr.replaceAll("%26", "&");
				
				detailAddress = elementStr.substring(elementStr.indexOf('=') + 1, elementStr.length());
				Log.d(TAG, "detailAddress = " + detailAddress);
			}
			
			if( tokenStr.contains(DANGER_TOKEN) ) {
				dangerousThings = elementStr.substring(elementStr.indexOf('=') + 1, elementStr.length());
				Log.d(TAG, "dangerousThings = " + dangerousThings);
			}
			
			if( tokenStr.contains(HERITAGE_TOKEN) ) {
				heritageThings = elementStr.substring(elementStr.indexOf('=') + 1, elementStr.length());
				Log.d(TAG, "heritageThings = " + heritageThings);
			}
			
			if( tokenStr.contains("TE") ) {
				String value = elementStr.substring(elementStr.indexOf('=') + 1, elementStr.length());
				Log.d("appdebug", "Te value = " + value);
			Common.setTeValue(context, value);
			}
			
			if( tokenStr.contains("AS") ) {
				String value = elementStr.substring(elementStr.indexOf('=') + 1, elementStr.length());
				Log.d("appdebug", "As value = " + value);
				Common.setAsValue(context, value);
			}
			
			if( tokenStr.contains("MS") ) {
				String value = elementStr.substring(elementStr.indexOf('=') + 1, elementStr.length());
				Log.d("appdebug", "Ms value = " + value);
				Common.setMsValue(context, value);
			}

			
			if( tokenStr.contains(CCTV_URL_TOKEN) ) {
				cctv_url = elementStr.substring(elementStr.indexOf('=') + 1, elementStr.length());
				Log.d("appdebug", "cctv url = " + cctv_url );
			}
		}
		
		return 0;
	}

	/**
	 * Rebuilds encodedMsg as [0] serial, voice, danger, heritage; [1] serial, CCTV URL; [2]
	 * serial, address; [3] serial only. Receivers are then appended from message 3 on. count
	 * always indexes the last message. detailAddress must be non-null, because contains is called
	 * on it; other null fields become the text "null" through concatenation.
	 */
	public void encodeMsg() {
		String msg;
		String encodedStr;
		int count = 0;
	
		// Empties the list from the end, so earlier calls leave no stale messages.
		for(int i = encodedMsg.size() ; i != 0 ; i--)
			encodedMsg.remove(i-1);
		
		msg = SERIAL_TOKEN + "=" + serial_number;
		msg += "&" + VOICE_RECEIVER_TOKEN + "=" + voice_receiver;
		msg += "&" + DANGER_TOKEN + "=" + dangerousThings;
		msg += "&" + HERITAGE_TOKEN + "=" + heritageThings;
		encodedMsg.add(msg);
		
		msg = SERIAL_TOKEN + "=" + serial_number;
		msg += "&" + CCTV_URL_TOKEN + "=" + cctv_url;
		count++;
		encodedMsg.add(msg);

		msg = SERIAL_TOKEN + "=" + serial_number;
		String encodedWord;
		String temp;
		
		//Detail address process
		if( detailAddress.contains("&") ) {
			encodedWord = "%26";
			temp = detailAddress.replaceAll("&", encodedWord);
			msg += "&" + DETAIL_ADDRESS_TOKEN + "=" + temp;
		}
		else {
			msg += "&" + DETAIL_ADDRESS_TOKEN + "=" + detailAddress;
		}
		count++;
		encodedMsg.add(msg);
		count++;
		encodedMsg.add( SERIAL_TOKEN + "=" + serial_number);

		//phone number grouping, each message kept under 80 bytes
		for( int i=0 ; i < sms_receiver.size() ; i++ ) {
			String receiver = sms_receiver.get(i);
			encodedStr = encodedMsg.get(count);
			// A receiver joins the current message only while its byte length plus the receiver's
			// plus 3 stays under 80. For example, a 70-byte message and an 11-byte receiver give
			// 84, so a new "SN=...&Tn=..." message is started. getBytes uses the platform default
			// charset.
			if( (encodedStr.getBytes().length + receiver.getBytes().length + 3) < 80 ) {
				encodedMsg.set(count, encodedStr + "&" + SMS_RECEIVER_TOKEN_HEADER + Integer.toString(i) + "=" + receiver);
			}
			else {
				count++;
				encodedMsg.add(SERIAL_TOKEN + "=" + serial_number + "&" + SMS_RECEIVER_TOKEN_HEADER + Integer.toString(i) + "=" + receiver);
			}
		}
	}
	
	/**
	 * Empties the slot but keeps its position, so later indices do not shift.
	 */
	public void deletePhone(int index) 
	{
		sms_receiver.set(index, "");
	}
	
	/**
	 * Shifts entries from index onward one slot to the left and empties the last slot. index must
	 * be at least 1, since slot i-1 is written. The list size does not change.
	 */
	public void deleteSort(int index)
	{
		for( int i=index ; i < sms_receiver.size() ; i++ ) {
			String receiver = sms_receiver.get(i);
			sms_receiver.set(i - 1, receiver);
		}
		sms_receiver.set(sms_receiver.size() - 1, "");
	}
	
	/**
	 * Appends empty strings until the list has at least index+1 entries and never removes any. For
	 * example, size 2 and index 4 adds three entries, giving size 5.
	 */
	public void setArrayList(int index)
	{
		int size = sms_receiver.size();
		for( int i=0 ; i <= index ; i++ ) {
			if( size <= i )
				sms_receiver.add("");
		}
	}
	/**
	 * Blanks every value but keeps the list size; serial_number and phone_number are left as they
	 * are.
	 */
	public void initInfo() {
		int i;
		
		if( sms_receiver != null ) {
			for( i=0 ; i < sms_receiver.size() ; i++ ) {		
				sms_receiver.set(i, "");
			}
		}
		
		voice_receiver = "";
		detailAddress = "";
		dangerousThings = "";
		heritageThings = "";
		cctv_url = "";
	}
	
	/**
	 * Only the serial number is passed to Common. Dashes are stripped from voice_receiver and each
	 * receiver in memory alone, and voice_receiver must be non-null here.
	 */
	public void setPrefs() {
		if(context != null ) {
			Common.setSerialNumber(context, serial_number);
			if( voice_receiver.contains("-") )
				voice_receiver = voice_receiver.replaceAll("-", "");	//대시문자 제거 
			
			for( int i=0 ; i < sms_receiver.size() ; i++ ) {
				String receiver = sms_receiver.get(i);
				if( receiver.contains("-") ) {
					receiver = receiver.replaceAll("-", "");
					sms_receiver.set(i, receiver);
				}
			}
		}
	}
	
	/**
	 * Leaves serial_number unchanged when context is null.
	 */
	public void getPrefs() {
		if(context != null ) {
			serial_number = Common.getSerialNumber(context);
		}
	}
	
	/**
	 * Checks for <external storage>/FireResponder/PN_<phoneNumber>.cfg, the same path the writer
	 * and reader use.
	 */
	public static boolean isExistTerminalInfoOnSD(String phoneNumber) {
		File file;
		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		filePath = filePath + "/" + saveFolderName + "/PN_" + phoneNumber + ".cfg";
		

        file = new File(filePath);
        if (!file.exists()){
        	return false;
        } else {
        	return true;
        }
	}
	
	/**
	 * Writes one key=value line each for serial, T0..Tn, voice, danger, heritage and address;
	 * cctv_url is not written. Null text fields are replaced by "" in the object itself.
	 * FileWriter replaces any existing file, and an IOException is only printed.
	 */
	public void generateTerminalInfoOnSD(String phoneNumber) {
		try {
			int i;

            File root = new File(Environment.getExternalStorageDirectory(), saveFolderName );
            if(!root.exists())
            	root.mkdirs();
            
            String body = SERIAL_TOKEN + "=" + serial_number;
            body += "\n";
  
            for( i=0 ; i < sms_receiver.size() ; i++ ) {
                String receiver = sms_receiver.get(i);
                body += SMS_RECEIVER_TOKEN_HEADER + Integer.toString(i) + "=" + receiver;
                body += "\n";
            }
            
            if( voice_receiver == null )
            	voice_receiver = "";
            
            body += VOICE_RECEIVER_TOKEN + "=" + voice_receiver;
            body += "\n";
            
            if( dangerousThings == null )
            	dangerousThings = "";
            
            body += DANGER_TOKEN + "=" + dangerousThings;
            body += "\n";
            

            if( heritageThings == null )
            	heritageThings = "";
            
            body += HERITAGE_TOKEN + "=" + heritageThings;
            body += "\n";
            
            if( detailAddress == null )
            	detailAddress = "";
            
            body += DETAIL_ADDRESS_TOKEN + "=" + detailAddress;
            body += "\n";
            
            // The file name matches the one isExistTerminalInfoOnSD and readFromSD build from the
            // same phone number.
            File configFile = new File( root, "PN_" + phoneNumber + ".cfg" );

            FileWriter writer = new FileWriter(configFile);
            try {
            	writer.append(body);
            	writer.flush();
            } finally {
            	writer.close();
            }
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns -1 for a null phone number or any exception while reading, and 0 otherwise,
	 * including when the file does not exist. Fields absent from the file keep their current
	 * values, and the SN line is ignored, so serial_number is not loaded here.
	 */
	public int readFromSD(String phoneNumber) {
		if( phoneNumber != null ) {
			String filePath = Environment.getExternalStorageDirectory().getAbsolutePath(); 
			filePath = filePath + "/" + saveFolderName + "/PN_" + phoneNumber + ".cfg";

	        File file = new File(filePath);
	        
	        if( file.isFile() ) {
		        String fname = file.getName();
		        if( fname.contains(".cfg") ) {
		        	if( file.getName().contains("PN_") ) {
			        	//Load to preference
				        BufferedReader buffer = null;
				        String line;
					    try{
							buffer = new BufferedReader( new FileReader(file));
							while(( line = buffer.readLine()) != null) {
								// A line shorter than two characters throws here, which the catch
								// turns into -1; an empty line in the file therefore fails the
								// whole read.
								String tokenStr = line.substring(0, 2);
								
								if( tokenStr.contains(SMS_RECEIVER_TOKEN_HEADER) )	{							
									// A non-digit after the T makes parseInt throw, which also
									// ends the read with -1; values are stored as read, without
									// the "M" prefix decodeMessage adds.
									int index = Integer.parseInt(tokenStr.substring(1, 2));
									setArrayList(index);
									String value = line.substring(line.indexOf('=') + 1, line.length());
									
									sms_receiver.set(index, value);
								}
								
								if( tokenStr.contains(VOICE_RECEIVER_TOKEN) ) {
									voice_receiver = line.substring(line.indexOf('=') + 1, line.length());
								}
								
								if( tokenStr.contains(DETAIL_ADDRESS_TOKEN) ) {
									detailAddress = line.substring(line.indexOf('=') + 1, line.length());
								}
								
								if( tokenStr.contains(DANGER_TOKEN) ) {
									dangerousThings = line.substring(line.indexOf('=') + 1, line.length());
								}
								
								if( tokenStr.contains(HERITAGE_TOKEN) ) {
									heritageThings = line.substring(line.indexOf('=') + 1, line.length());
								}
							}
					
							// Closes on the normal path; the catch closes separately, because
							// there is no finally block.
							buffer.close();
						}catch(Exception e) {
							try {
								if( buffer != null )
									buffer.close();
							} catch(IOException ce) {
							}
							return -1;
						}
				   }
			    }
	        }
	        else {
	        	return 0;
	        }
		}
		else {
			return -1;
		}
		return 0;
	}
}
