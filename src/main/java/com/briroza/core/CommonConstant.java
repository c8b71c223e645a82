/*
 * Holds process-wide mutable state in static fields, user-facing message texts, the JSON key names
 * used in API request parameters, and numbered enums for API calls, merchants, package types and
 * activation progress. CommonFunction's request builders read the API_KEY_ names and the API_ID
 * numbers, and PackageInfo reads the registration-code keys back from replies. ENCRYPT_KEY and
 * LOCAL_CER_APPEND are initialized by calling CommonFunction. The first use of this class
 * therefore also initializes CommonFunction and loads its native library.
 */
package com.briroza.core;

import android.content.Context;

import com.google.gson.Gson;

import java.util.Map;

public class CommonConstant
{
	/**
	 * Gson instances are thread-safe, so this single instance can serve every caller that reaches
	 * it through this class.
	 */
	public static final Gson gson = new Gson();
    /**
     * Until something assigns them, these statics hold Java defaults. The reference ones (this
     * map, DEVICE_ID, gameContext, activationFreeState) are null, both volumes are 0.0f, every
     * flag is false and remainCounter is 0.
     */
    public static  Map<String, String> listDeviceProperties;
    public static float effectMusicVolume;
	public static float backgroundMusicVolume;
	public static boolean  isPurchasing;
	public static boolean  isSoundOn;
	public static boolean  isBackgroundMusicOn;
	public static boolean  isHardControl;
	public static String dynamicKey = "#%&@#$@#%&%#";
	
	public static boolean isPause; //Trang thai pause game


	public static Context gameContext;
	public static int remainCounter;
	
	public static final String  STRING_ACTIVATION_PROCESSING = "Ti\u00ea\u0301n tri\u0300nh \u0111\u0103ng ky\u0301 ...";
	public static final String STRING_CANCEL = "Cancel";
	public static final String STRING_CONNECT_TO_SERVER = "K\u00ea\u0301t n\u00f4\u0301i t\u01a1\u0301i ma\u0301y chu\u0309";
	public static final String STRING_CHECKING_PACKAGE_STATUS = "Ki\u00ea\u0309m tra go\u0301i sa\u0309n ph\u00e2\u0309m";
	public static final String STRING_CONFIRM_GIFT_CODE = "Ki\u00ea\u0309m tra ma\u0303 Gift Code";
	public static final String STRING_WAITING_CONFIRM_OF_USER = "Ch\u01a1\u0300 xa\u0301c nh\u00e2\u0323n ng\u01b0\u01a1\u0300i du\u0300ng";
	public static final String STRING_CONFIRM_REGISTER_PACKAGE = "Xa\u0301c nh\u00e2\u0323n th\u00f4ng tin \u0111\u0103ng ky\u0301";
	public static final String STRING_ACTIVATION_SUCCESSFUL = "\u0110\u0103ng ky\u0301 tha\u0300nh c\u00f4ng !";
	public static final String STRING_SENDING_SMS_ACTIVATION = "G\u01b0\u0309i tin nh\u0103\u0301n ki\u0301ch hoa\u0323t";
	public static final String STRING_INFORMATION = "Thông báo";
	public static final String STRING_WARNING = "Warning";
	public static final String STRING_ERROR = "L\u1ed7i";
	public static final String STRING_OK = "OK";
	public static final String STRING_EMPTY = "";
	public static final String STRING_SPACE = " ";
	public static final String STRING_ACTIVATION_PROCESSING_FREE = "Kích hoạt Game ...";
	public static final String API_PACKAGE_COUNTER = "PackageCounter";
	public static String DEVICE_ID;
	
	/**
	 * Both values are produced during class initialization from native bytes decoded as UTF-16LE.
	 * If the native library cannot be loaded, initialization of this class fails. If the bytes do
	 * not decode, the field stays null, because getGlobalKey and getLocalCerAppend log and return
	 * null in that case.
	 */
	public static final String ENCRYPT_KEY =  CommonFunction.getGlobalKey();	
	public static final String LOCAL_CER_APPEND =  CommonFunction.getLocalCerAppend();

	/**
	 * Ready-made JSON text shaped like a server reply. Success and Status are JSON strings
	 * ("false", "-1"), not a boolean and a number, so code parsing it must read them as strings.
	 */
	public static final String STRING_ERR_TRANSMIT_DATA = "{\"Success\":\"false\",\"Status\":\"-1\",\"Message\":\"L\u1ed7i g\u1eedi nh\u1eadn d\u1eef li\u1ec7u !\"}";

	/**
	 * API Constant define here
	 */
	public static final String DEFAULT_REG_CODE = "00000000-0000-0000-0000-000000000000";
	
	/**
	 * Parameter-map keys. CommonFunction's builders store every value under these names as a
	 * string, converting ints with Integer.toString. PackageInfo.ExtractRegCode reads RegCode and
	 * RegCodeId back from a reply.
	 */
	public static final String API_KEY_REG_STATUS = "RegStatus";
	public static final String API_KEY_REG_CODE = "RegCode";
	public static final String API_KEY_REG_CODE_ID = "RegCodeId";
	public static final String API_KEY_LIST_PARAMS = "ObjBUS";
	public static final String API_KEY_API_ID = "ApiId";
	public static final String API_KEY_APP_ID = "AppId";
	public static final String API_KEY_DEVICE_ID = "DeviceId";
	public static final String API_KEY_MERCHANT_ID = "MerchantId";
	public static final String API_KEY_DEVICE_TYPE = "DeviceType";
	public static final String API_KEY_SECREATE_CODE = "SecreteCode";
	public static final String API_KEY_GIFT_CODE = "GiftCode";
	public static final String API_KEY_ACTIVE_RESULT = "ActiveResult";
	public static final String API_KEY_PACKAGE_ID = "PackageId";
	public static final String API_KEY_PACKAGE_CODE = "PackageCode";
	public static final String API_KEY_PACKAGE_TYPE = "PackageType";
	public static final String API_KEY_DEVICE_INFO = "DeviceInfo";
	public static final String API_KEY_DEVICE_NAME = "DeviceName";
	public static final String API_KEY_FREE_TIMES = "FreeTimes";

	/**
	 * The text "0", not a number. Six of CommonFunction's request builders add it as the
	 * DeviceType parameter: free activation, both gift-code checks, the gift-code-for-GiaiDo18
	 * check, package registration and reg-code activation.
	 */
	public static final String  STRING_ANDROID_DEVICE_TYPE = "0";
	public static final String STRING_ANDROID_ID = "android_id";
	public static final String STRING_EMAIL = "EMAIL";
	public static final String STRING_EMAIL_INFO = "email_info";
	public static final String STRING_CETIFICATE = "Certificate";
	public static final String STRING_USER_PHONE_NUMBER = "phoneNumber";
	public static final String STRING_REG_CODE = "RegCode";
	
	//device information
	public static final String STRING_DEVICE_ID 			= "DEVICE_ID"; 
	/**
	 * Key names for a device property map. Most are spelled like the android.os.Build and
	 * Build.VERSION fields of the same name; extra_info and is_rooted are lower-case additions
	 * with no such field.
	 */
	public static final String STRING_PHONE_IMEI			= "IMEI";
	public static final String STRING_ID					= "ID";
	public static final String STRING_EXTRA_INFO 			= "extra_info";
	public static final String STRING_BOARD 				= "BOARD";
	public static final String STRING_BOOTLOADER 			= "BOOTLOADER";
	public static final String STRING_BRAND 				= "BRAND";
	public static final String STRING_CPU_ABI 				= "CPU_ABI";
	public static final String STRING_CPU_ABI2 				= "CPU_ABI2";
	public static final String STRING_DEVICE 				= "DEVICE";
	public static final String STRING_DISPLAY 				= "DISPLAY";
	public static final String STRING_FINGERPRINT 			= "FINGERPRINT";
	public static final String STRING_HARDWARE 				= "HARDWARE";
	public static final String STRING_HOST 					= "HOST";
	public static final String STRING_CODENAME 				= "CODENAME";
	public static final String STRING_INCREMENTAL 			= "INCREMENTAL";
	public static final String STRING_MANUFACTURER 			= "MANUFACTURER";
	public static final String STRING_MODEL 				= "MODEL";
	public static final String STRING_USER 					= "USER";
	public static final String STRING_IS_ROOTED 			= "is_rooted";
	public static final String STRING_PRODUCT 				= "PRODUCT";
	public static final String STRING_RADIO 				= "RADIO";
	public static final String STRING_RELEASE 				= "RELEASE";
	public static final String STRING_TAGS 					= "TAGS";
	public static final String STRING_TIME 					= "TIME";
	public static final String STRING_TYPE 					= "TYPE";
	public static final String STRING_SDK 					= "SDK";
	public static final String STRING_SDK_INT 				= "SDK_INT";
	public static final String STRING_SERIAL 				= "SERIAL";
	//device screen information
	public static final String STRING_DENSITY 				= "density";
	/**
	 * These screen keys are spelled exactly like the android.util.DisplayMetrics fields, as is
	 * STRING_DENSITY above, so a map keyed by them mirrors that class field for field.
	 */
	public static final String STRING_DENSITYDPI 			= "densityDpi";
	public static final String STRING_HEIGHTPIXELS 			= "heightPixels";
	public static final String STRING_WIDTHPIXELS 			= "widthPixels";
	public static final String STRING_SCALEDDENSITY 		= "scaledDensity";	
	public static final String STRING_XDPI 					= "xdpi";
	public static final String STRING_YDPI 					= "ydpi";
		
	//API ID Define here	
	public enum API_ID
	{
		/**
		 * Ids run 1 to 13 in declaration order, so here getValue() equals ordinal() + 1. Each
		 * CommonFunction builder sends the getValue() of its own constant; for example,
		 * createRequestCheckingFreeActivate sends 7.
		 */
		GET_SHORT_LIST_PACKAGE_FOR_APP_ID	(1),
		GET_FULL_LIST_PACKAGE_FOR_APP_ID 					(2),
		GET_SHORT_LIST_PACKAGE_FOR_APP_ID_AND_TYPE	(3),
		GET_FULL_PACKAGE_INFO_FOR_PACKAGE_ID	(4),
		GET_FULL_INFO_FOR_PACKAGE_CODE 	(5),
		GET_SUPPORT_DEVICE_INFO 		(6),
		CHECKING_FREE_ACTIVATE			(7),
		CONFIRM_GIFT_CODE_PROCESS		(8),
		CONFIRM_GIFT_CODE_ACTIVATED		(9),
		CONFIRM_GIFT_CODE_PROCESS_FOR_GIAI_DO_18(10),
		REGISTER_NEW_PACKAGE_FOR_DEVICE	(11),
		CONFIRM_REGISTER_PROCESS		(12),
		CONFIRM_REG_CODE_ACTIVATED		(13),
		;
		
		private final int _appId;
		private API_ID(int appId){
			_appId = appId;
		}
		public int getValue() { return _appId; }		
	}
	
	/**
	 * Six merchants valued 1 to 6. createRequestRegisterNewPackageForDevice takes the merchant as
	 * a plain int, so callers pass getValue(): INET.getValue() gives 2, sent as "2".
	 */
	public enum MERCHANT_ID
	{
		BRIROZA			(1),
		INET 			(2),
		APPOTA 			(3),
		NGANLUONG 	    (4),
		VCCORP			(5),
		OTHER			(6),
		;
		private final int _merchantId;
		private MERCHANT_ID(int merchantId){
			_merchantId = merchantId;
		}
		public int getValue() { return _merchantId; }		
	}
	
	/**
	 * Values 1 to 3. The type-filtered package list request takes a plain int, so
	 * PACKAGE_CONSUMABLE.getValue() is sent as "2".
	 */
	public enum PACKAGE_TYPE
	{
		PACKAGE_NON_CONSUMMABLE (1),
		PACKAGE_CONSUMABLE		(2),
		PACKAGE_SUBSCRIBLE		(3),
		;
		
		private final int _packageTypeId;
		private PACKAGE_TYPE(int packageTypeId){
			_packageTypeId = packageTypeId;
		}
		public int getValue() { return _packageTypeId; }
	};
	
	/**
	 * Free-activation steps: ACTIVATION_ERROR is -1, then 0 to 4. Here getValue() is ordinal() -
	 * 1; for example, CHECKING_FREE_ACTIVE has ordinal 4 and value 3.
	 */
	public enum FREE_ACTIVATE_STATUS
	{
		ACTIVATION_ERROR (-1),
		CONNECT_TO_SERVER (0),
		GET_SUPPORT_DEVICE_INFO (1),
		VERIFY_PACKAGE_AVAILABLE (2),
		CHECKING_FREE_ACTIVE (3),
		ACTIVATION_SUCCESSFULL (4);
		;
		
		private final int _status;
		private FREE_ACTIVATE_STATUS(int status){
			_status = status;
		}
		public int getValue() { return _status; }
	};

	/**
	 * Paid-activation steps from -1 to 10. The first four share names and values with
	 * FREE_ACTIVATE_STATUS, but from 3 on the enums diverge. A raw 3 means
	 * WAITING_USER_CONFIRM_PACKAGE here but CHECKING_FREE_ACTIVE there, so an int must be read
	 * against the right enum.
	 */
	public enum ACTIVATION_STATUS
	{
		ACTIVATION_ERROR (-1),
		CONNECT_TO_SERVER (0),
		GET_SUPPORT_DEVICE_INFO (1),
		VERIFY_PACKAGE_AVAILABLE (2),
		WAITING_USER_CONFIRM_PACKAGE (3),
		REGISTERING			(4),
		SENDING_ACTIVATE_SMS (5),
		VERIFYING_CODE	(6),
		GET_CERTIFICATE (7),
		DOWNLOAD_DATA (8),
		FINISH_REGISTERING (9),
		ACTIVATION_SUCCESSFULL (10),
		;
		
		private final int _status;
		private ACTIVATION_STATUS(int status){
			_status = status;
		}
		public int getValue() { return _status; }
	};
	/**
	 * Dinh nghia gia tri cho trang thai kich hoat game, voi
	 * UN_ACTIVATE: Trang thai chua kich hoat.
	 * NOT_COMPLETE_ACTIVATION: Noi dung giai nen chua duoc tai.
	 * ACTIVATED: Kich hoat hoan toan.
	 */
	public enum ACTIVATION_STATE
	{
		/**
		 * Values 0, 1, 2 match the ordinals, so getValue() and ordinal() agree for this enum.
		 */
		UN_ACTIVATE (0),
		NOT_COMPLETE_ACTIVATION (1),
		ACTIVATED (2);
		
		private final int _status;
		private ACTIVATION_STATE(int status){
			_status = status;
		}
		public int getValue() { return _status; }
	};
	
	/**
	 * Null until assigned, which is a state apart from UN_ACTIVATE (value 0); code reading it must
	 * handle null separately.
	 */
	public static ACTIVATION_STATE activationFreeState;
	
	public static final String SMS_SENT 	= "SMS_SENT";
	public static final String SMS_DELIVERED = "SMS_DELIVERED";

}
