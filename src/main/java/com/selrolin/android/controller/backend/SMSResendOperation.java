/*
 * Asks the backend to send the SMS code again for a user id, using a multipart POST without user
 * credentials, and returns true once the response passes ensureRequestSucceeded.
 */
package com.selrolin.android.controller.backend;

import android.app.Activity;

import com.selrolin.android.model.User;

import java.io.UnsupportedEncodingException;

import net.comptoirs.android.common.controller.backend.BaseOperation;
import net.comptoirs.android.common.controller.backend.CTHttpResponse;
import net.comptoirs.android.common.controller.backend.ServerConnection;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSResendOperation extends BaseOperation {

	/**
	 * Set once at construction and read only when building the request.
	 */
	long userID;

	public SMSResendOperation(long userID, int tag, boolean progressDialog, Activity activity) {
		super(tag, progressDialog, activity);
		this.userID = userID;
	}

	@Override
	public Object doMain() throws Exception {

		// The response is checked for an error status; no user is parsed.
		CTHttpResponse response = doSmsResendRequest();		

		getParsedUser(new JSONObject((String) response.response));

		// Any failure of the status check throws before this line, so false is never returned.
		return true;
	}

	
	//Ask the backend to send the sms code again
	public CTHttpResponse doSmsResendRequest() throws UnsupportedEncodingException {
		
		MultipartEntity requestEntity = new MultipartEntity();
		// The id goes as decimal text, e.g. 123 becomes "123".
		requestEntity.addPart("userId", new StringBody(""+userID));		
							
		
		CTHttpResponse response = doRequest("https://api.booking.example/ws/subscribers/sendsmscode", 
				"POST", 
				null,
				null, 
				requestEntity, 
				null, 
				ServerConnection.ResponseType.RESP_TYPE_STRING);
		
		return response;
	}

	//Checks the response for errors; no user is parsed
	public User getParsedUser(JSONObject jsonResponse) throws JSONException {
		
		
		ensureRequestSucceeded(jsonResponse);
		
		return null;
	}
	
}
