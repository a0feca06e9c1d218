/*
 * Registers the device's push token with the subscriber account through a multipart POST carrying
 * the user's basic auth. It then records in PushNotificationManager that the token reached the
 * server.
 */
package com.selrolin.android.controller.backend;

import android.app.Activity;

import com.selrolin.android.controller.managers.PushNotificationManager;
import com.selrolin.android.controller.managers.UserManager;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

import net.comptoirs.android.common.controller.backend.BaseOperation;
import net.comptoirs.android.common.controller.backend.CTHttpResponse;
import net.comptoirs.android.common.controller.backend.ServerConnection;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationTokenOperation extends BaseOperation {

	
	private String deviceToken;

	public PushNotificationTokenOperation(String token, int tag, boolean progressDialog, Activity activity) {
		super(tag, progressDialog, activity);
		
		deviceToken = token;
		
	}

	@Override
	public Object doMain() throws Exception {		
				
		CTHttpResponse response = sendDeviceTokenRequest();		
		
		JSONObject jsonResponse = new JSONObject((String)response.response);
		
		// isSuccess either returns true or throws, so when the status check fails the exception
		// leaves doMain before the manager is updated, and false is never saved here.
		boolean success = isSuccess(jsonResponse);
		
		PushNotificationManager.getInstance().saveNotificationSentToServer(success);
		
		return success;
	}

	
	public CTHttpResponse sendDeviceTokenRequest() throws UnsupportedEncodingException {
		
		MultipartEntity requestEntity = new MultipartEntity();
		
		// mobileType and versionNumber are fixed strings; only the token varies between calls.
		requestEntity.addPart("mobileType", new StringBody("android") );	
		requestEntity.addPart("mobileToken", new StringBody(deviceToken));
		requestEntity.addPart("versionNumber", new StringBody("2.0.48"));
		
		CTHttpResponse response = doRequest("https://api.booking.example/ws/subscribers/setMobileId", 
				"POST", 
				null, 
				null, 
				requestEntity,
				UserManager.getInstance().getBasicUserAuth(), 
				ServerConnection.ResponseType.RESP_TYPE_STRING);

		return response;
	}

	public boolean isSuccess(JSONObject jsonResponse) throws JSONException, ParseException {
	
		ensureRequestSucceeded(jsonResponse);
		
		return true;
	}


}
