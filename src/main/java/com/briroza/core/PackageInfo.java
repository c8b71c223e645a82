/*
 * Describes one package from a server reply, with @SerializedName tying each reply key to a field.
 * GiftCode, RegCode and RegCodeId have no annotation, but Gson still maps them by field name. They
 * are normally set through SetGiftCode and ExtractRegCode.
 */
package com.briroza.core;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class PackageInfo {
    @SerializedName("PackageId")
    public int PackageId;
    
    @SerializedName("AppId")
    public int AppId;
    
    @SerializedName("PackagePrice")
    public int PackagePrice;
    
    @SerializedName("SmsCodeName")
    public String SmsCodeName;
    
    @SerializedName("SmsRegFormat")
    public String SmsRegFormat;
    
    @SerializedName("PackageCode")
    public String packageCode;

    @SerializedName("PackageName")
    public String PackageName;

    @SerializedName("PackageDescription")
    public String PackageDescription;
    
    @SerializedName("PackageTypeId")
    public int PackageTypeId;

    @SerializedName("PackageDuration")
    public int PackageDuration;

    @SerializedName("PackageTimes")
    public int PackageTimes;

    //===============
    
    //Xu ly tiep cac bien sau
    public String GiftCode;
    public String RegCode;
    public int RegCodeId;
    
    public void SetGiftCode(String giftCodeStr) {
		GiftCode = giftCodeStr;
	}
    
    public String GetAskUserQuestion(){
    	// Joins the name and price, a newline, then the description in brackets. PackageName
    	// "Gold" with PackagePrice 10000 puts "Gold" and "10000" on the first line.
    	String question = "Bạn có muốn mua gói "+ PackageName + " với giá "+ PackagePrice + " vnđ ?";
    	question += "\n";
    	question += "[ "+PackageDescription+" ]";
    	return question;
    }
    
    public String GetRegisterMessage(){
    	// SmsRegFormat "REG X" with RegCode "A1" gives "REG X A1". Before ExtractRegCode has run,
    	// RegCode is null and the text ends in "null".
    	return SmsRegFormat +" " + RegCode;
    }
    
    public void ExtractRegCode(String responseData){
		// The reply must be a JSON object. A missing or non-numeric RegCodeId makes
		// Integer.parseInt throw NumberFormatException, after RegCode has already been assigned.
		Map<String, String> listItem = new Gson().fromJson(responseData, new TypeToken<Map<String, String>>(){}.getType());
		RegCode = listItem.get(CommonConstant.API_KEY_REG_CODE);
		RegCodeId = Integer.parseInt(listItem.get(CommonConstant.API_KEY_REG_CODE_ID));
    }
}
