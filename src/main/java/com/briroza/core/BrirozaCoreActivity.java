/*
 * Extends the Cocos2d-x activity with device identification, encrypted preference storage and a
 * local activation scheme, all kept in one private SharedPreferences file. On creation it gathers
 * display metrics, build fields, device identifiers, a root flag and an account-name prefix into
 * CommonConstant.listDeviceProperties. Activation runs in steps: WriteWaitingState marks a package
 * as pending and stores its code. CreateCertificate or CreateCertificateForCounter then stores an
 * encrypted certificate and clears the pending flag. Later, GetActivationState or
 * GetActivationStateForCounter re-encrypts the expected content and compares it with the stored
 * certificate. Certificates and values saved through SaveSettingKeyValue embed
 * CommonConstant.DEVICE_ID, so they only verify under the same device id.
 */
package com.briroza.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.briroza.core.dialog.ManagedActivityDialog;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BrirozaCoreActivity extends Cocos2dxActivity {
	/**
	 * Name of the preferences file that every method here reads and writes; changing it leaves all
	 * earlier settings, flags and certificates unreachable.
	 */
	private static final String prefActivate = "activatePref";
	private static final String tag = "BrirozaCoreActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map is built once per activity creation, and CommonConstant.DEVICE_ID is copied into
		// it at this moment, so a device id set later does not appear in it.
		CommonConstant.listDeviceProperties = GetUserPhoneProperty();
	}
	
	/**
	 * Returns an empty string only when the lookup throws; getDeviceId itself may still return
	 * null, and that null is passed on.
	 */
	public String GetIMEIPhone() {
		String strIMEI = "";
		try {
			TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			strIMEI = TelephonyMgr.getDeviceId();	
		} catch (Exception e) {
		}
				
		return strIMEI;
	}
	
	public String GetPseudoUnique() {
		String m_szDevIDShort  = "";
		try {
			// Builds "35" followed by 13 digits, each one the length modulo 10 of a Build field,
			// giving a 15-character string; for example, a 12-character BOARD contributes the
			// digit 2. If any field is null, the exception skips the assignment and the empty
			// string is returned.
			m_szDevIDShort = "35" + (Build.BOARD.length()%10)+ (Build.BRAND.length()%10) + (Build.CPU_ABI.length()%10) + (Build.DEVICE.length()%10)
					+ (Build.DISPLAY.length()%10) + (Build.HOST.length()%10) + (Build.ID.length()%10) + (Build.MANUFACTURER.length()%10) + (Build.MODEL.length()%10)
					+ (Build.PRODUCT.length()%10) + (Build.TAGS.length()%10) + (Build.TYPE.length()%10) + (Build.USER.length()%10);
		} catch (Exception e) {
		}
		return m_szDevIDShort;
	}
	
	public String GetAndroidId(){
		String m_szAndroidID = "";
		try {
			m_szAndroidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
		}		
		return  m_szAndroidID;
	}

	public String GetWlanMACAddress() {
		String m_szWLANMAC = "";
		try {
			WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			// Falls back to the empty string when the Wi-Fi service or its connection info throws.
			m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
		}
		return m_szWLANMAC;
	}
	
	public String GetCombinedDeviceId(){
		String m_szImei = GetIMEIPhone();
		String m_szAndroidID = GetAndroidId();
	    
	    Log.d("m_szImei", String.valueOf(m_szImei));
	    Log.d("m_szAndroidID", m_szAndroidID);
	    
	    // The two ids are joined before hashing, so a null IMEI enters the hash as the text
	    // "null".
	    String m_szLongID = m_szImei+ m_szAndroidID;
	    
	    MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	    
	    m.update(m_szLongID.getBytes(),0,m_szLongID.length());
	    
	    byte  m_md5Data[] = m.digest();
        // create a hex string
        String m_szUniqueID = new String();
        
        for (int i=0;i<m_md5Data.length;i++) {
            // Masking to 0..255 stops negative bytes from sign-extending. Values up to 0xF get a
            // leading zero so each byte gives exactly two hex digits; for example, byte 0x0A
            // becomes "0a". The 16 MD5 bytes therefore end as 32 uppercase characters.
            int b =  (0xFF & m_md5Data[i]);
            
            // if it is a single digit, make sure it have 0 in front (proper padding)
            if (b <= 0xF) m_szUniqueID+="0";
            // add number to string
            m_szUniqueID+=Integer.toHexString(b); 
        }
        
        return m_szUniqueID.toUpperCase();
	}
	
	public String GetMyPhoneNumber(){
	    String m_PhoneNumber = null;
	    try {
	    	TelephonyManager mTelephonyMgr;
	    	mTelephonyMgr = (TelephonyManager)
	            getSystemService(Context.TELEPHONY_SERVICE); 
	    	// Yields null both when no line number is available and when the lookup throws; in the
	    	// second case the exception message is logged.
	    	m_PhoneNumber = mTelephonyMgr.getLine1Number();
		} catch (Exception e) {
			  Log.d(tag, e.getLocalizedMessage());
		}
	    
	    return m_PhoneNumber;
	}
	
	public String GetMy10DigitPhoneNumber(){
	    String m_phone = GetMyPhoneNumber();
	    // Drops the first two characters, so a 12-character number yields its last 10 and a
	    // 2-character one yields an empty string; null or empty input gives null.
	    if (m_phone != null && !m_phone.equals("") && m_phone.length()>=2)
	       return m_phone.substring(2);
	    return null;
	}

	public void SaveSettingKeyValue(String strKey, String strValue) {
		try {
			SharedPreferences prefs = getSharedPreferences(prefActivate, MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// Stores DEVICE_ID, key and value joined by "+", encrypted and Base64-encoded under
			// the key itself. For example, key "level" with value "7" stores the encryption of
			// DEVICE_ID+"+level+7", which the readers below split apart again.
			String cerContent = CommonConstant.DEVICE_ID + "+" + strKey + "+" + strValue;
			Crypto encrypter = new Crypto(CommonConstant.ENCRYPT_KEY);
			editor.putString(strKey, encrypter.encryptAsBase64(cerContent));
			editor.commit();			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public int GetIntSettingValue(String strKey) {
		if (strKey == null || strKey.equals(""))
			return 0;

		SharedPreferences prefs = getSharedPreferences(prefActivate, MODE_PRIVATE);
		String strEncrypted = prefs.getString(strKey, null);
		if (strEncrypted != null) {
			Crypto encrypter = new Crypto(CommonConstant.ENCRYPT_KEY);
			try {
				// Splits without a limit, so a value containing "+" gives more than three tokens
				// and reads as 0. A third token that is not an integer throws
				// NumberFormatException out of this method.
				String[] tokens = encrypter.decryptAsBase64(strEncrypted).split("\\+");
				if (tokens.length != 3)
					return 0;
				// Rejects entries carrying another DEVICE_ID or stored under a different key;
				// every such case returns 0, the same as a missing key.
				if (!CommonConstant.DEVICE_ID.equals(tokens[0]))
					return 0;
				if (!strKey.equals(tokens[1]))
					return 0;
				return Integer.parseInt(tokens[2]);
			} catch (UnsupportedEncodingException e) {
			}
		}
		return 0;
	}

	public String GetStringSettingValue(String strKey) {
		if (strKey == null || strKey.equals(""))
			return null;

		SharedPreferences prefs = getSharedPreferences(prefActivate, MODE_PRIVATE);
		String strEncrypted = prefs.getString(strKey, null);
		if (strEncrypted != null) {
			Crypto encrypter = new Crypto(CommonConstant.ENCRYPT_KEY);
			try {
				// The limit of 3 keeps any "+" inside the value in the third token, so string
				// values may contain "+"; mismatches return null, just like a missing key.
				String[] tokens = encrypter.decryptAsBase64(strEncrypted).split("\\+", 3);
				if (tokens.length != 3)
					return null;
				if (!CommonConstant.DEVICE_ID.equals(tokens[0]))
					return null;
				if (!strKey.equals(tokens[1]))
					return null;
				return tokens[2];
			} catch (UnsupportedEncodingException e) {
			}
		}
		return null;
	}

	
	public boolean getSoundState(){
		SharedPreferences prefs = getSharedPreferences(prefActivate, MODE_PRIVATE);
		// Sound counts as on until a value has been saved.
		return prefs.getBoolean("isSoundOn", true);
	}
	
	public void setSoundState(boolean isEnable){
		try {
			SharedPreferences prefs = getSharedPreferences(prefActivate, MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("isSoundOn", isEnable);
			editor.commit();	
		} catch (Exception e) {
			Log.d(tag, e.getMessage());
		}
	}
	
	public void setFirstTimeRunApp(boolean isFirstTime){
		try {
			SharedPreferences prefs = getSharedPreferences(prefActivate, MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("isFirstTimeRunApp", isFirstTime);
			editor.commit();	
		} catch (Exception e) {
			Log.d(tag, e.getMessage());
		}
	}
	
	public boolean getFirstTimeRunApp(){
		SharedPreferences prefs = getSharedPreferences(prefActivate, MODE_PRIVATE);
		// Reports true until setFirstTimeRunApp(false) has been stored.
		return prefs.getBoolean("isFirstTimeRunApp", true);
	}

	public void WriteWaitingState(final PackageInfo packageInfo) {
		try {
			SharedPreferences prefs = getSharedPreferences(prefActivate, MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			//save activating package code
			editor.putBoolean(packageInfo.packageCode, true);

			// "AppId" is a single global string key holding the package id, kept apart from the
			// per-package AppId int below; ClearWaitingState reads it back.
			editor.putString("AppId", Integer.toString(packageInfo.PackageId));
			// RegCode falls back to GiftCode when it is null or empty; checkLocalCertificate later
			// reads this stored code to rebuild the certificate.
			if (packageInfo.RegCode != null && !packageInfo.RegCode.equals(""))
				editor.putString(packageInfo.packageCode + "RegCode", packageInfo.RegCode);
			else
				editor.putString(packageInfo.packageCode + "RegCode", packageInfo.GiftCode);
			editor.putInt(packageInfo.packageCode + "PackageId", packageInfo.PackageId);
			editor.putInt(packageInfo.packageCode + "AppId", packageInfo.AppId); 
			
			editor.commit();

		} catch (Exception e) {
			Log.d("abc", e.getMessage());
		}
	}

	public void ClearWaitingState(String packageCode) {
		try {
			SharedPreferences prefs = getSharedPreferences(prefActivate, MODE_PRIVATE);
			// The global "AppId" string is read first because it forms part of the last key name
			// removed below. Removing packageCode+"RegCode" also means a later
			// checkLocalCertificate finds no code and reports the package as not activated.
			String appId = prefs.getString("AppId", null);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(packageCode);
			editor.remove(packageCode + "RegCode");
			editor.remove(packageCode + "PackageId");
			editor.remove(packageCode + "AppId" + appId);
			editor.commit();
		} catch (Exception e) {
			Log.d(tag, e.getMessage());
		}
	}

	public void CreateCertificate(String packageCode, String regCode) {
		try {
			SharedPreferences prefs = getSharedPreferences(prefActivate, MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// The certificate content is DEVICE_ID, regCode, LOCAL_CER_APPEND and packageCode
			// joined together. regCode is not saved here, so verification rebuilds it from the
			// packageCode+"RegCode" entry written by WriteWaitingState, which must hold the same
			// code.
			String cerContent = CommonConstant.DEVICE_ID + regCode + CommonConstant.LOCAL_CER_APPEND + packageCode;
			Crypto encrypter = new Crypto(CommonConstant.ENCRYPT_KEY);
			editor.putString(packageCode + "Certificate", encrypter.encryptAsBase64(cerContent));
			// Clears the pending flag in the same commit as the certificate, so the two change
			// together.
			editor.putBoolean(packageCode, false);
			editor.commit();			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private boolean checkLocalCertificate(String packageCode) {
		boolean isValid = false;
		// Find regCode from setting
		SharedPreferences prefs = getSharedPreferences(prefActivate, MODE_PRIVATE);
		String regCode = prefs.getString(packageCode + "RegCode", null);
		String localCer = prefs.getString(packageCode + "Certificate", null);
		// Needs both a stored registration code and a stored certificate; if either is missing,
		// the result is not valid.
		if (regCode != null && localCer != null && regCode.trim() != "" && localCer.trim() != null){
			try {
				String cerContent = CommonConstant.DEVICE_ID + regCode + CommonConstant.LOCAL_CER_APPEND + packageCode;
				Crypto encrypter = new Crypto(CommonConstant.ENCRYPT_KEY);
				String recreateCer = encrypter.encryptAsBase64(cerContent);
				// Validation re-encrypts the expected content and compares the Base64 text. It
				// only succeeds while Crypto gives the same output for the same input and
				// ENCRYPT_KEY, DEVICE_ID and LOCAL_CER_APPEND are unchanged.
				if (localCer.equals(recreateCer))
					isValid = true;
			} catch (Exception e) {
			}
		}
		
		return isValid;
	}
	
	private boolean IsNotCompleteActivation(String packageCode){
		SharedPreferences prefs = getSharedPreferences(prefActivate, MODE_PRIVATE);
		return prefs.getBoolean(packageCode, false);
	}

	public CommonConstant.ACTIVATION_STATE GetActivationState(String packageCode) {

		// The certificate is checked first, so a valid certificate reports ACTIVATED even if the
		// pending flag is still true. Otherwise the flag separates NOT_COMPLETE_ACTIVATION from
		// UN_ACTIVATE.
		if (checkLocalCertificate(packageCode))
			return CommonConstant.ACTIVATION_STATE.ACTIVATED;			
		
		if (IsNotCompleteActivation(packageCode))
			return CommonConstant.ACTIVATION_STATE.NOT_COMPLETE_ACTIVATION;
				
		return CommonConstant.ACTIVATION_STATE.UN_ACTIVATE;
	}

	public CommonConstant.ACTIVATION_STATE GetActivationStateForCounter(String packageCode) {

		// Follows the same order as GetActivationState, but the certificate includes
		// CommonConstant.remainCounter, so the result depends on that static value at call time;
		// getRemainCounter loads it from preferences.
		if (checkLocalCertificateForCounter(packageCode))
			return CommonConstant.ACTIVATION_STATE.ACTIVATED;			
		
		if (IsNotCompleteActivation(packageCode))
          return CommonConstant.ACTIVATION_STATE.NOT_COMPLETE_ACTIVATION;
		
		return CommonConstant.ACTIVATION_STATE.UN_ACTIVATE;
	}

	public void CreateCertificateForCounter(String packageCode, String regCode) {
		try {
			SharedPreferences prefs = getSharedPreferences(prefActivate, MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// Builds the current CommonConstant.remainCounter into the certificate and also saves
			// it as "remainCounter"; for example, counter 5 gives
			// DEVICE_ID+regCode+"5"+LOCAL_CER_APPEND+packageCode. Unlike CreateCertificate, it
			// stores regCode itself as well.
			String cerContent = CommonConstant.DEVICE_ID + regCode + CommonConstant.remainCounter + CommonConstant.LOCAL_CER_APPEND + packageCode;
			Crypto encrypter = new Crypto(CommonConstant.ENCRYPT_KEY);
			editor.putInt("remainCounter", CommonConstant.remainCounter);
			editor.putString(packageCode + "Certificate",
					encrypter.encryptAsBase64(cerContent));
			editor.putString(packageCode + "RegCode", regCode);
			editor.putBoolean(packageCode, false);
			editor.commit();			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public boolean updateCertificateWithCounter(String packageCode) {
		boolean updated = false;
		try {
			SharedPreferences prefs = getSharedPreferences(prefActivate, MODE_PRIVATE);
			String regCode = prefs.getString(packageCode + "RegCode", null);
			// Rewrites the certificate only when a registration code was stored earlier, and
			// returns true in that case. CommonConstant.remainCounter must already hold the new
			// value, since both the saved counter and the certificate take it from there.
			if (regCode != null && !regCode.equals("")) {
				SharedPreferences.Editor editor = prefs.edit();
				String cerContent = CommonConstant.DEVICE_ID + regCode + CommonConstant.remainCounter + CommonConstant.LOCAL_CER_APPEND + packageCode;
				Crypto encrypter = new Crypto(CommonConstant.ENCRYPT_KEY);
				editor.putInt("remainCounter", CommonConstant.remainCounter);
				editor.putString(packageCode + "Certificate",
						encrypter.encryptAsBase64(cerContent));
				editor.putBoolean(packageCode, false);
				editor.commit();
				updated = true;
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return updated;
	}

	protected boolean checkLocalCertificateForCounter(String packageCode) {
		boolean isValid = false;
		SharedPreferences prefs = getSharedPreferences(prefActivate, MODE_PRIVATE);
		String regCode = prefs.getString(packageCode + "RegCode", null);
		String localCer = prefs.getString(packageCode + "Certificate", null);
		if (regCode != null && localCer != null && regCode.trim() != "" && localCer.trim() != null) {
			try {
				// The counter is part of the expected content, so a certificate written at counter
				// 5 fails to verify while remainCounter is 4.
				String cerContent = CommonConstant.DEVICE_ID + regCode + CommonConstant.remainCounter + CommonConstant.LOCAL_CER_APPEND + packageCode;
				Crypto encrypter = new Crypto(CommonConstant.ENCRYPT_KEY);
				String recreateCer = encrypter.encryptAsBase64(cerContent);
				if (localCer.equals(recreateCer))
					isValid = true;
			} catch (Exception e) {
				Log.d(tag, e.getMessage());
			}
		}
		return isValid;
	}

	protected int getRemainCounter(String packageCode) {
		SharedPreferences prefs = getSharedPreferences(prefActivate, MODE_PRIVATE);
		// Loads the saved counter into the shared static before verifying, so the check uses the
		// value stored alongside the certificate. If verification fails, both the static and the
		// result become 0; a stored counter of 3 with a matching certificate returns 3.
		CommonConstant.remainCounter = prefs.getInt("remainCounter", 0);
		if (!checkLocalCertificateForCounter(packageCode))
			CommonConstant.remainCounter = 0;
		return CommonConstant.remainCounter;
	}

	public void dismissActivationDialog(ManagedActivityDialog managedDialog){
		managedDialog.dismiss();
	}

	public Map<String, String> GetDisplayProperty() {
		DisplayMetrics metrics = new DisplayMetrics();

		// Fills the metrics of the default display; every value is stored as a string.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Create a map, or a list
		Map<String, String> listParameters = new HashMap<String, String>();
		listParameters.put("density", Float.toString(metrics.density));
		listParameters.put("densityDpi",
				Integer.toString(metrics.densityDpi));
		listParameters.put("heightPixels",
				Integer.toString(metrics.heightPixels));
		listParameters.put("scaledDensity",
				Float.toString(metrics.scaledDensity));
		listParameters.put("widthPixels",
				Integer.toString(metrics.widthPixels));
		listParameters.put("xdpi", Float.toString(metrics.xdpi));
		listParameters.put("ydpi", Float.toString(metrics.ydpi));

		return listParameters;
	}

	public Map<String, String> GetROOMProperty() {
		Map<String, String> listParameters = new HashMap<String, String>();
		listParameters.put("BOARD", Build.BOARD);
		listParameters.put("BRAND", Build.BRAND);
		listParameters.put("CPU_ABI", Build.CPU_ABI);
		listParameters.put("DEVICE", Build.DEVICE);
		listParameters.put("DISPLAY", Build.DISPLAY);
		listParameters.put("HOST", Build.HOST);
		listParameters.put("ID", Build.ID);
		listParameters.put("MANUFACTURER", Build.MANUFACTURER);
		listParameters.put("MODEL", Build.MODEL);
		listParameters.put("PRODUCT", Build.PRODUCT);
		listParameters.put("TAGS", Build.TAGS);
		// TIME is the build timestamp in milliseconds written as a decimal string; the other Build
		// fields are copied unchanged.
		listParameters.put("TIME", Long.toString(Build.TIME));
		listParameters.put("TYPE", Build.TYPE);
		listParameters.put("USER", Build.USER);

		// For android
		listParameters.put("CODENAME", Build.VERSION.CODENAME);
		listParameters.put("INCREMENTAL", Build.VERSION.INCREMENTAL);
		listParameters.put("RELEASE", Build.VERSION.RELEASE);
		listParameters.put("SDK_INT",
				Integer.toString(Build.VERSION.SDK_INT));

		return listParameters;
	}

	public String getFirstMarketEmail() {
		String emailName = "";
		boolean isFirst = true;
		try {
			// Only accounts of type "com.google" are considered, and only the first one is used.
			// The result is the text before its first "@", or an empty string when there are no
			// such accounts or the lookup throws.
			Account[] accounts = AccountManager.get(this).getAccountsByType(
					"com.google");
			if (accounts.length == 0)
				return emailName;
			// Get first market email account
			Account account = accounts[0];
			if (isFirst == false)
				emailName += ";";
			emailName = account.name.split("\\@")[0];
		} catch (Exception e) {
			Log.d(tag, e.getMessage());
		}

		return emailName;
	}

	public Map<String, String> GetUserPhoneProperty() {

		Map<String, String> listParameters = new HashMap<String, String>();
		// Display entries go in first and build entries after them; later puts replace equal keys,
		// so the explicit entries below win over both.
		listParameters.putAll(GetDisplayProperty());
		listParameters.putAll(GetROOMProperty());

		listParameters.put("DEVICE_ID", CommonConstant.DEVICE_ID);
		listParameters.put("IMEI", GetIMEIPhone());
		listParameters.put("android_id", GetAndroidId());

		Root mRoot = new Root();
		// The root status is stored as the string "1" or "0".
		String is_rooted = (mRoot.isDeviceRooted()) ? "1" : "0";
		listParameters.put("is_rooted", is_rooted);
		String emailList = getFirstMarketEmail();
		// The account-name prefix is capped at 60 characters.
		if (emailList.length() > 60)
			emailList = emailList.substring(0, 60);
		listParameters.put("email_info", emailList);

		return listParameters;
	}
	

}
