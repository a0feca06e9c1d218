/*
 * Downloads the list of points of interest, maps each entry of the pois array to a POI, hands the
 * list to AddressesManager and returns it. The request is a plain GET with no user credentials.
 * The value stored and returned is null when the array is missing or empty.
 */
package com.selrolin.android.controller.backend;

import android.app.Activity;

import com.selrolin.android.controller.managers.AddressesManager;
import com.selrolin.android.model.POI;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import net.comptoirs.android.common.controller.backend.BaseOperation;
import net.comptoirs.android.common.controller.backend.CTHttpResponse;
import net.comptoirs.android.common.controller.backend.ServerConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
*
*	Fetches a list with POIs from the POIs webService
*
*/
public class POIsOperation extends BaseOperation {
	

	public POIsOperation(int tag, boolean progressDialog, Activity activity) {
		super(tag, progressDialog, activity);
	}

	@Override
	public Object doMain() throws Exception {
				
		CTHttpResponse response = doPOIsRequest();
				
		JSONObject jsonResponse = new JSONObject((String) response.response);
		
		ArrayList<POI> poiList = getParsedPOIs(jsonResponse);
		
		AddressesManager addressesManager = AddressesManager.getInstance();
		
		addressesManager.setPoisList(poiList);
									
			
		return poiList;
	}

	public CTHttpResponse doPOIsRequest() throws UnsupportedEncodingException {
			
		CTHttpResponse response = doRequest("https://api.booking.example/ws/misc/pois", 
											"GET", 
											null,
											null, 
											null, 
											null, 
											ServerConnection.ResponseType.RESP_TYPE_STRING);
		
		return response;
	}

	/**
	 * ensureRequestSucceeded runs before the null check on jsonResponse. Each entry is read with
	 * opt getters, so absent text fields become empty strings and an absent id or zipcode becomes
	 * 0.
	 */
	public ArrayList<POI> getParsedPOIs(JSONObject jsonResponse) throws JSONException{
		
		ensureRequestSucceeded(jsonResponse);
		
		if (jsonResponse != null) {
				
			JSONArray listOfPOIs = jsonResponse.optJSONArray("pois");
											
			// An empty array is treated like a missing one and yields null, not an empty list.
			if (listOfPOIs != null && listOfPOIs.length() > 0) {
					
				ArrayList<POI> result = new ArrayList<POI>();
				
				for (int i = 0; i < listOfPOIs.length(); i++) {
					JSONObject poiJSONObject = listOfPOIs.optJSONObject(i);
					
					long id = poiJSONObject.optLong("id");
					
					String category = poiJSONObject.optString("category");
					
					String label = poiJSONObject.optString("label");
					
					String city = poiJSONObject.optString("city");
					
					// A missing "streetNumber" gives "". A numeric street number is kept as its text,
					// for example 12 becomes "12".
					String streetNumber = poiJSONObject.optString("streetNumber");
					
					String street = poiJSONObject.optString("street");
					
					String streetType = poiJSONObject.optString("streetType");
					
					int zipcode = poiJSONObject.optInt("zipcode");
					
					// Coordinates are read as text and then parsed, so a numeric 2.35 and a string
					// "2.35" both give 2.35, and a missing key gives 0.0. Text that is not a
					// number makes Double.valueOf throw NumberFormatException.
					double longitude = Double.valueOf(poiJSONObject.optString("longitude", "0"));
					
					double latitude = Double.valueOf(poiJSONObject.optString("latitude", "0"));
					
					String precision = poiJSONObject.optString("precision");
					
					
					POI poi = new POI(id, 
									category, 
									label, 
									city, 
									streetNumber, 
									street, 
									streetType, 
									zipcode, 
									longitude, 
									latitude, 
									precision);
					
					result.add(poi);
				}
				
				return result;				
			}
		}
		
		return null;
	}


}
