/*
 * Holds one API call for Gson serialization: an API number, a string map of parameters and a code,
 * written under the JSON names ApiId, ObjBUS and SecreteCode.
 */
package com.briroza.core;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class APIRequest {
	 @SerializedName("ApiId")
	 private int _apiId;
	 
	 @SerializedName("ObjBUS") 
	 private Map<String, String> _listParameters;
	 
	 @SerializedName("SecreteCode") 
	 private String _secreteCode;
	 
	 public APIRequest(int apiId, Map<String, String> listParameters, String secreteCode){
		 this._apiId = apiId;
		 this._listParameters = listParameters;
		 this._secreteCode = secreteCode;
	 }
}
