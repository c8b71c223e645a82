/*
 * Supplies key material decoded from native byte arrays, a dip-to-pixel conversion, random
 * alphanumeric strings, and one request builder for every API_ID constant. Each builder fills a
 * fresh HashMap<String,String> using CommonConstant key names. It then wraps the map with the
 * matching API_ID number and the secret code in an APIRequest and returns Gson's JSON for it.
 * CommonConstant calls getGlobalKey and getLocalCerAppend from its own static initializers, so
 * those two run as soon as CommonConstant is first used.
 */
package com.briroza.core;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;

import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Native key access, plus builders that turn each API call into the JSON text of an APIRequest.
 * The static block loads briroza_lib when this class initializes, and every native method below
 * needs it.
 */
public class CommonFunction
{
	/**
	 * These natives are instance methods, which is why getShareInstance builds an object; their
	 * raw bytes are decoded by the static wrappers below.
	 */
	private native byte[] getGlobalKeyData();
	private native byte[] getVectorKey();
	private native byte[] getLocalCertificateAppend();
	static{
		System.loadLibrary("briroza_lib");
	}
	
	/**
	 * Lazily created by getShareInstance, then reused for every native call.
	 */
	private static CommonFunction _commonFunction = null;
	/**
	 * 36 characters, uppercase letters and digits, from which randomString draws.
	 */
	private static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * One generator shared by every randomString call rather than a new one per call.
	 */
	private static Random rnd = new Random();
	public static final Gson gson = new Gson();
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards. The object
	 * has no fields of its own and exists only so the instance natives can be invoked.
	 */
	public static CommonFunction getShareInstance()
	{
		if(_commonFunction==null)
		{
			_commonFunction = new CommonFunction();
		}
		return _commonFunction;
	}
	
	/**
	 * Decodes the native bytes as UTF-16LE, two bytes per char, low byte first. Bytes 0x41 0x00
	 * give "A". An odd byte count leaves one byte over, which the decoder reports as malformed, so
	 * 5 bytes yield null rather than a 2-char string.
	 */
	public static String getGlobalKey()
	{
		byte[] unicodeBytes = getShareInstance().getGlobalKeyData();
		ByteBuffer bb = ByteBuffer.wrap(unicodeBytes);
		Charset cs = Charset.forName("UTF-16LE");
		// REPORT makes bad or unmappable input throw CharacterCodingException instead of being
		// silently replaced with U+FFFD, so a damaged key is never returned as a different key.
		CharsetDecoder csd = cs.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
		String utf16String = null;
		try 
		{
			CharBuffer cb = csd.decode(bb);
			utf16String = cb.toString();
		}
		catch (CharacterCodingException e) {
			// After logging, utf16String is still null, and that null is what callers and
			// CommonConstant.ENCRYPT_KEY receive.
			Log.d("AFLBase64",e.getMessage());
		}
		
		return utf16String;
	}
	
	/**
	 * Returns the native bytes as they are, with no decoding, so the caller gets raw binary rather
	 * than text.
	 */
	public static byte[] getGlobalVectorKey(){		
		return getShareInstance().getVectorKey();
	}
	
	/**
	 * Same strict UTF-16LE decoding as getGlobalKey, only from a different native source. It
	 * likewise returns null after logging when the bytes do not decode.
	 */
	public static String getLocalCerAppend(){
		byte[] strOut = getShareInstance().getLocalCertificateAppend();
		ByteBuffer bb = ByteBuffer.wrap(strOut);
		Charset cs = Charset.forName("UTF-16LE");
		CharsetDecoder csd = cs.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
		String utf16String = null;
		try 
		{
			CharBuffer cb = csd.decode(bb);
			utf16String = cb.toString();
		}
		catch (CharacterCodingException e) {
			Log.d("AFLBase64",e.getMessage());
		}
		return utf16String;
	};
	
	
	/**
	 * applyDimension with COMPLEX_UNIT_DIP multiplies by the display density, so 16 dip at density
	 * 2.0 gives 32.0f pixels. The result is a float and is not rounded.
	 */
	public static float DipToPixel(Context pContext, int pDimentionDIP)
	{
		Resources r = pContext.getResources();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pDimentionDIP, r.getDisplayMetrics());
	}
	
	/**
	 * Each of the len characters is drawn uniformly from the 36 in AB, so len 4 could give "7QX2".
	 * len 0 gives the empty string, and a negative len makes the StringBuilder constructor throw.
	 */
	public static String randomString(int len){
	   StringBuilder sb = new StringBuilder(len);
	   for( int i = 0; i < len; i++ ) 
	      sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
	   return sb.toString();
	}
	
	public static String createRequestGetShortListPakageForAppId(int pAppId, String pSecreteCode) {
		// Create list params
		Map<String, String> listParameters = new HashMap<String, String>();
		// Values are all strings, with ints converted by Integer.toString. HashMap does not keep
		// insertion order, so the parameters may appear in the JSON in any order.
		listParameters.put(CommonConstant.API_KEY_APP_ID, Integer.toString(pAppId));
        // Only this builder also puts the secret code inside the parameter map; every other
        // builder passes it to APIRequest alone.
        listParameters.put(CommonConstant.API_KEY_SECREATE_CODE, pSecreteCode);
		APIRequest request = new APIRequest(CommonConstant.API_ID.GET_SHORT_LIST_PACKAGE_FOR_APP_ID.getValue(), listParameters, pSecreteCode);
		return gson.toJson(request);
	}

	/**
	 * Sends only AppId as a parameter; the secret code travels in the APIRequest itself.
	 */
	public static String createRequestGetFullListPakageForAppId(int pAppId, String pSecreteCode) {
		// Create list params
		Map<String, String> listParameters = new HashMap<String, String>();
		listParameters.put(CommonConstant.API_KEY_APP_ID, Integer.toString(pAppId));
		APIRequest request = new APIRequest(CommonConstant.API_ID.GET_FULL_LIST_PACKAGE_FOR_APP_ID.getValue(), listParameters, pSecreteCode);
		return gson.toJson(request);
	}

	/**
	 * pPackageType is a raw int such as PACKAGE_TYPE.PACKAGE_SUBSCRIBLE.getValue(), which is sent
	 * as "3".
	 */
	public static String createRequestGetShortListPakageForAppIdAndPackageType(int pAppId, int pPackageType, String pSecreteCode) {
		// Create list params
		Map<String, String> listParameters = new HashMap<String, String>();
		listParameters.put(CommonConstant.API_KEY_APP_ID, Integer.toString(pAppId));
		listParameters.put(CommonConstant.API_KEY_PACKAGE_TYPE, Integer.toString(pPackageType));
		APIRequest request = new APIRequest(CommonConstant.API_ID.GET_SHORT_LIST_PACKAGE_FOR_APP_ID_AND_TYPE.getValue(), listParameters, pSecreteCode);
		return gson.toJson(request);
	}

	/**
	 * One parameter, the package id as a string: 42 becomes "42".
	 */
	public static String createRequestGetFullInfoForPackageId(int pPackageId, String pSecreteCode) {
		// Create list params
		Map<String, String> listParameters = new HashMap<String, String>();
		listParameters.put(CommonConstant.API_KEY_PACKAGE_ID, Integer.toString(pPackageId));
		APIRequest request = new APIRequest(CommonConstant.API_ID.GET_FULL_PACKAGE_INFO_FOR_PACKAGE_ID.getValue(), listParameters, pSecreteCode);
		return gson.toJson(request);
	}

	/**
	 * The package code is passed through as given, with no conversion.
	 */
	public static String createRequestGetFullInfoForPackageCode(String pPackageCode, String pSecreteCode) {
		// Create list params
		Map<String, String> listParameters = new HashMap<String, String>();
		listParameters.put(CommonConstant.API_KEY_PACKAGE_CODE, pPackageCode);
		APIRequest request = new APIRequest(CommonConstant.API_ID.GET_FULL_INFO_FOR_PACKAGE_CODE.getValue(), listParameters, pSecreteCode);
		return gson.toJson(request);
	}

	/**
	 * Uses the caller's map directly instead of building one. Its entries are serialized exactly
	 * as supplied, and because the JSON is produced before returning, later changes to the map do
	 * not alter the result.
	 */
	public static String createRequestGetSupportDeviceInfo(Map<String, String> listDeviceInfo, String pSecreteCode) {
		APIRequest request = new APIRequest(CommonConstant.API_ID.GET_SUPPORT_DEVICE_INFO.getValue(), listDeviceInfo, pSecreteCode);
		return gson.toJson(request);
	}

	/**
	 * Adds DeviceType "0" next to the app, package and device ids, unlike the package-info
	 * builders above.
	 */
	public static String createRequestCheckingFreeActivate(int pAppId, int pPackageId, String pDeviceId, String pSecreteCode) {
		// Create list params
		Map<String, String> listParameters = new HashMap<String, String>();
		listParameters.put(CommonConstant.API_KEY_APP_ID, Integer.toString(pAppId));
		listParameters.put(CommonConstant.API_KEY_PACKAGE_ID, Integer.toString(pPackageId));
		listParameters.put(CommonConstant.API_KEY_DEVICE_ID, pDeviceId);
		listParameters.put(CommonConstant.API_KEY_DEVICE_TYPE, CommonConstant.STRING_ANDROID_DEVICE_TYPE);
		APIRequest request = new APIRequest(CommonConstant.API_ID.CHECKING_FREE_ACTIVATE.getValue(), listParameters, pSecreteCode);
		return gson.toJson(request);
	}

	/**
	 * Same parameters as the free-activation check plus GiftCode, sent under API id 8.
	 */
	public static String createRequestConfirmGiftCodeProcess(int pAppId, int pPackageId, String pDeviceId, String pGiftCode, String pSecreteCode) {
		// Create list params
		Map<String, String> listParameters = new HashMap<String, String>();
		listParameters.put(CommonConstant.API_KEY_APP_ID, Integer.toString(pAppId));
		listParameters.put(CommonConstant.API_KEY_PACKAGE_ID, Integer.toString(pPackageId));
		listParameters.put(CommonConstant.API_KEY_DEVICE_ID, pDeviceId);
		listParameters.put(CommonConstant.API_KEY_GIFT_CODE, pGiftCode);
		listParameters.put(CommonConstant.API_KEY_DEVICE_TYPE, CommonConstant.STRING_ANDROID_DEVICE_TYPE);
		APIRequest request = new APIRequest(CommonConstant.API_ID.CONFIRM_GIFT_CODE_PROCESS.getValue(), listParameters, pSecreteCode);
		return gson.toJson(request);
	}

	/**
	 * pActiveResult is converted to a string, so 1 is sent as "1". No app or package id is
	 * included, only the device and gift code identify the activation.
	 */
	public static String createRequestConfirmGiftCodeActivated(String pDeviceId, String pGiftCode, int pActiveResult, String pSecreteCode) {
		// Create list params
		Map<String, String> listParameters = new HashMap<String, String>();
		listParameters.put(CommonConstant.API_KEY_DEVICE_ID, pDeviceId);
		listParameters.put(CommonConstant.API_KEY_GIFT_CODE, pGiftCode);
		listParameters.put(CommonConstant.API_KEY_ACTIVE_RESULT, Integer.toString(pActiveResult));
		listParameters.put(CommonConstant.API_KEY_DEVICE_TYPE, CommonConstant.STRING_ANDROID_DEVICE_TYPE);
		APIRequest request = new APIRequest(CommonConstant.API_ID.CONFIRM_GIFT_CODE_ACTIVATED.getValue(), listParameters, pSecreteCode);
		return gson.toJson(request);
	}

	/**
	 * pMerchantId is expected to be a MERCHANT_ID value; BRIROZA.getValue() is sent as "1".
	 */
	public static String createRequestRegisterNewPackageForDevice(String pDeviceId, int pAppId, int pPackageId,
			int pMerchantId, String pSecreteCode) {
		// Create list params
		Map<String, String> listParameters = new HashMap<String, String>();
		listParameters.put(CommonConstant.API_KEY_DEVICE_ID, pDeviceId);
		listParameters.put(CommonConstant.API_KEY_APP_ID, Integer.toString(pAppId));
		listParameters.put(CommonConstant.API_KEY_PACKAGE_ID, Integer.toString(pPackageId));
		listParameters.put(CommonConstant.API_KEY_MERCHANT_ID, Integer.toString(pMerchantId));
		listParameters.put(CommonConstant.API_KEY_DEVICE_TYPE, CommonConstant.STRING_ANDROID_DEVICE_TYPE);
		APIRequest request = new APIRequest(CommonConstant.API_ID.REGISTER_NEW_PACKAGE_FOR_DEVICE.getValue(), listParameters, pSecreteCode);
		return gson.toJson(request);
	}

	/**
	 * Sends RegCode and RegCodeId, the pair PackageInfo.ExtractRegCode reads from the registration
	 * reply. Unlike the other activation builders, it adds no DeviceType.
	 */
	public static String createRequestConfirmRegisterProcess(String pDeviceId, String pRegCode, int pRegCodeId,
			String pSecreteCode) {
		// Create list params
		Map<String, String> listParameters = new HashMap<String, String>();
		listParameters.put(CommonConstant.API_KEY_DEVICE_ID, pDeviceId);
		listParameters.put(CommonConstant.API_KEY_REG_CODE, pRegCode);
		listParameters.put(CommonConstant.API_KEY_REG_CODE_ID, Integer.toString(pRegCodeId));
		APIRequest request = new APIRequest(CommonConstant.API_ID.CONFIRM_REGISTER_PROCESS.getValue(), listParameters, pSecreteCode);
		return gson.toJson(request);
	}

	/**
	 * Reports the activation result for a registration code; pActiveResult is sent as a string,
	 * and DeviceType "0" is added.
	 */
	public static String createRequestConfirmRegCodeActivated(String pDeviceId, String pRegCode, int pActiveResult, String pSecreteCode) {
		// Create list params
		Map<String, String> listParameters = new HashMap<String, String>();
		listParameters.put(CommonConstant.API_KEY_DEVICE_ID, pDeviceId);
		listParameters.put(CommonConstant.API_KEY_REG_CODE, pRegCode);
		listParameters.put(CommonConstant.API_KEY_ACTIVE_RESULT, Integer.toString(pActiveResult));
		listParameters.put(CommonConstant.API_KEY_DEVICE_TYPE, CommonConstant.STRING_ANDROID_DEVICE_TYPE);
		APIRequest request = new APIRequest(CommonConstant.API_ID.CONFIRM_REG_CODE_ACTIVATED.getValue(), listParameters, pSecreteCode);
		return gson.toJson(request);
	}

    /**
     * Like createRequestConfirmGiftCodeProcess but with an added DeviceName, sent under API id 10
     * instead of 8.
     */
    public static String createRequestConfirmGiftCodeProcessForGiaiDo18(int pAppId, int pPackageId, String pDeviceId, String pGiftCode, String pDeviceName, String pSecreteCode) {

        Map<String, String> listParameters = new HashMap<String, String>();
        listParameters.put(CommonConstant.API_KEY_APP_ID, Integer.toString(pAppId));
        listParameters.put(CommonConstant.API_KEY_PACKAGE_ID, Integer.toString(pPackageId));
        listParameters.put(CommonConstant.API_KEY_DEVICE_ID, pDeviceId);
        listParameters.put(CommonConstant.API_KEY_GIFT_CODE, pGiftCode);
        listParameters.put(CommonConstant.API_KEY_DEVICE_NAME, pDeviceName);
        listParameters.put(CommonConstant.API_KEY_DEVICE_TYPE, CommonConstant.STRING_ANDROID_DEVICE_TYPE);
        APIRequest request = new APIRequest(CommonConstant.API_ID.CONFIRM_GIFT_CODE_PROCESS_FOR_GIAI_DO_18.getValue(), listParameters, pSecreteCode);
        return gson.toJson(request);
    }
}
