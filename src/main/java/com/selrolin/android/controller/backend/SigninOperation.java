/*
 * Logs a subscriber in with email and password, parses the returned user and registers it with
 * UserManager in two steps around an optional AkosCB status check. setUser runs first. The status
 * operation then runs inline when the user's config enables AkosCB and the user is an AkosCB user.
 * handleSuccessfulLogin runs last.
 */
package com.selrolin.android.controller.backend;

import android.app.Activity;
import android.util.Log;

import com.selrolin.android.controller.managers.UserManager;
import com.selrolin.android.model.User;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

import net.comptoirs.android.common.controller.backend.BaseOperation;
import net.comptoirs.android.common.controller.backend.CTHttpResponse;
import net.comptoirs.android.common.controller.backend.ServerConnection;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
*
*	Operation used to signin using email and password	
*
*/
public class SigninOperation extends BaseOperation {
	
	String email;
	String password;
	
	/**
	 * Starts at -1, which selects the login POST; any other value makes doSignInRequest GET that
	 * subscriber instead, with no credentials in a body.
	 */
	int userID = -1;
	
	public SigninOperation(String email, String password, int tag, boolean progressDialog, Activity activity) {
		super(tag, progressDialog, activity);
		this.email = email;
		this.password = password;
	}
	
	@Override
	public Object doMain() throws Exception {
		
		CTHttpResponse response = doSignInRequest();
							
		JSONObject jsonResponse = new JSONObject((String)response.response);
		
		User user = getParsedUser(jsonResponse);
		
		UserManager.getInstance().setUser(user);

		if(user.getConfig().isAkosCBEnabled()) {
		    // Any Throwable from the status check is only logged, so the login still completes.
		    try {
                if (user.isAkosCBUser()) {
                    // Runs synchronously within this doMain, with tag 0, no progress dialog and no
                    // activity.
                    new AkosCBStatusOperation(0, false, null).doMain();
                }
            } catch (Throwable e)  { 
                Log.w("AKOSCB" , "AkosCB Login failed", e); 
            } 
		}

		UserManager.getInstance().handleSuccessfulLogin(user);
			
		return user;
	}
		
	
	public CTHttpResponse doSignInRequest() throws UnsupportedEncodingException {
		
		String url = "";
		String method = "";
		MultipartEntity requestEntity = null;
		
		if (this.userID != -1) {
			url = "https://api.booking.example/ws/subscribers/" + this.userID;
			method = "GET";

		} else {
			url = "https://api.booking.example/ws/subscribers/login";
			requestEntity = new MultipartEntity();
			requestEntity.addPart("email", new StringBody(email, ServerKeys.CHAR_SET_ENCODE));
			requestEntity.addPart("password", new StringBody(password, ServerKeys.CHAR_SET_ENCODE));
			method =  "POST";
		}
		
		CTHttpResponse response = doRequest(url, 
											method, 
											null, 
											null, 
											requestEntity, 
											null, 
											ServerConnection.ResponseType.RESP_TYPE_STRING);
		
		return response;
	}
	
	/**
	 * The entered password is copied onto the parsed user; a null user is returned as is.
	 */
	public User getParsedUser(JSONObject jsonResponse) throws JSONException, ParseException {
				
		ensureRequestSucceeded(jsonResponse);				
		User user = CommonParser.getSubscriberParsedUser(jsonResponse);
		if (user != null) {
			user.setPassword(password);
		}

		return user;
	}	


}
