/*
 * Receives a server reply through Gson, mapping the JSON keys Status, Success, Data and Message
 * onto public fields.
 */
package com.briroza.core;

import com.google.gson.annotations.SerializedName;

public class APIResponse {
	 @SerializedName("Status")
	 public int Status;
	 
	 @SerializedName("Success") 
	 public boolean IsSuccess;
	 
	 @SerializedName("Data") 
	 public String Data;
	 
	 @SerializedName("Message")
	 public String ResponseMessage;
}
