/*
 * Fetches the booking form's option lists for the device language and turns each option entry that
 * has values into a dropdown Option. It then appends a free-text option and adds one extra payment
 * value to any option keyed spe1. doMain runs these steps in order: request, JSON parse, option
 * parsing, reading the default payment id, the list additions, then storing the list in
 * OptionRepository and the default id in OptionsManager. The additions only happen when parsing
 * returned a list, so a null list is stored and returned as null.
 */
package com.selrolin.android.controller.backend;

import android.app.Activity;

import com.selrolin.android.R;
import com.selrolin.android.controller.OptionRepository;
import com.selrolin.android.controller.managers.OptionsManager;
import com.selrolin.android.model.Option;
import com.selrolin.android.model.OptionsEnum;
import com.selrolin.android.model.Specific;
import com.selrolin.android.view.AlphaTaxiApplication;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import net.comptoirs.android.common.controller.backend.BaseOperation;
import net.comptoirs.android.common.controller.backend.CTHttpResponse;
import net.comptoirs.android.common.controller.backend.ServerConnection;
import net.comptoirs.android.common.helper.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionsOperation extends BaseOperation {
	
	
	public OptionsOperation(int tag, boolean progressDialog, Activity activity) {
		super(tag, progressDialog, activity);
	}

	@Override
	public Object doMain() throws Exception {				
				
		CTHttpResponse response = doOptionsRequest();
		
		JSONObject jsonResponse = new JSONObject((String) response.response);
		
		ArrayList<Option> optionsList = getParsedOptions(jsonResponse);

		// getLong throws JSONException when defaultPaymentOption is absent or not a number, so a
		// response without it ends the operation before anything is stored.
		Long defaultOptionId = getDefaultId(jsonResponse);
		
		if (optionsList != null) {
			
			// The list can be non-null but empty when every option had no values.
			Option lastOption = optionsList.isEmpty() ? null : optionsList.get(optionsList.size() - 1);
			
			// The free-text option takes the id after the last parsed option, or 0 when there is
			// none. Ids are counter values, so they follow the server's key order and may have gaps.
			long id = lastOption == null ? 0 : lastOption.getId() + 1;
			
			// The free-text option has no values and a null category key, so addCBOption below
			// passes over it.
			optionsList.add(new Option(id, OptionsEnum.OPTION_EDITTECT,
					AlphaTaxiApplication.getContext().getString(R.string.options_chauffeur_msg), null, null));
			
			//Add the registered card payment value
			addCBOption(optionsList);
		}
		

		OptionsManager optionsManager = OptionsManager.getInstance();
		
		OptionRepository optionRepository = OptionRepository.getInstance();
		
		optionRepository.setOptionsList(optionsList);
		
		optionsManager.setCashSpecific(defaultOptionId);
									
		
		return optionsList;
	}
	
	
	
	/**
	 * Walks every option and appends a new registered-card Specific to each one whose category key
	 * equals spe1 ignoring case, so SPE1 also matches. Keys rejected by Utilities.isNullString,
	 * such as the free-text option's null key, are skipped. The list is changed in place through
	 * getDropDownValues.
	 */
	private void addCBOption(ArrayList<Option> optionsList) {
		
		for (Option option : optionsList) {
			
			if (Utilities.isNullString(option.getCategoryKey()))
				continue;
			
			if (option.getCategoryKey().compareToIgnoreCase("spe1") == 0) {
				//Append the registered card to the payment values
				
				Specific specPayCB = new Specific(94L, "CB enregistrée", "spe1");
				
				option.getDropDownValues().add(specPayCB);
			}
					
		}
	}

	private Long getDefaultId(JSONObject jsonResponse) throws JSONException {
		
		return jsonResponse.getLong("defaultPaymentOption");
	}
	

	private Long getDeferredOption(JSONObject jsonResponse) throws JSONException {
		
		return jsonResponse.getLong("deferredOption");
	}

	public CTHttpResponse doOptionsRequest() throws UnsupportedEncodingException {
	
		// The query carries only the language code of the default locale, e.g. a French locale
		// gives language=fr.
		CTHttpResponse response = doRequest("https://api.booking.example/ws/misc/formspecifics?language="+Locale.getDefault().getLanguage(), 
											"GET", 
											null, 
											null, 
											null, 
											null, 
											ServerConnection.ResponseType.RESP_TYPE_STRING);
		
		return response;
	}

	/**
	 * Walks the keys of the list object in the order its iterator gives them. A key whose value is
	 * not an object still advances the counter, while a key whose values array is missing or empty
	 * does not. Example: keys a (object with values), b (a number) and c (object with values) give
	 * a id 0 and c id 2.
	 */
	private ArrayList<Option> getParsedOptions(JSONObject jsonResponse) throws JSONException{
		
		ensureRequestSucceeded(jsonResponse);
					
		// getJSONObject throws JSONException when list is missing, so that case ends the operation
		// with an exception.
		JSONObject listOfOptions = jsonResponse.getJSONObject("list");
		
		if (listOfOptions != null) {
			
			ArrayList<Option> result = new ArrayList<Option>();
			
			Iterator<String> optionsKeys = listOfOptions.keys();
			
			int counter = 0;
	
			
			while (optionsKeys.hasNext()) {
				
				String key = optionsKeys.next();	
				
				JSONObject optionsObject = listOfOptions.optJSONObject(key);

				if (optionsObject != null) {

					JSONArray specificsArray = optionsObject.optJSONArray("values");

					// options without values are skipped without using up an id
					if (specificsArray == null || specificsArray.length() == 0)
						continue;
					
					ArrayList<Specific> specificList = getSpecific(specificsArray, key);
					
					// optString gives an empty title when label is absent.
					String title = optionsObject.optString("label");
									
					Option option = new Option(counter, OptionsEnum.OPTION_DROPDOWN, title , specificList, key);

					option.setAddingTitleToTopOfDropDown(true);
					option.setTitleSelectable(true);				

						
					result.add(option);
				}

				counter++;
											
			}
						
			return result;

		}
		
		return null;
	}
	
	/**
	 * Builds one Specific per array entry, each tagged with the parent option's key; a missing id
	 * reads as 0 and a missing label as an empty string.
	 */
	private ArrayList<Specific> getSpecific(JSONArray specificsArray, String optionKey) {
		
		if (specificsArray != null) {
			
			ArrayList<Specific> result = new ArrayList<Specific>();
					
			for (int i = 0; i < specificsArray.length(); i++) {
				
				JSONObject jsonObject = specificsArray.optJSONObject(i);
											
				long id = jsonObject.optLong("id");
				
				String label = jsonObject.optString("label");

				result.add(new Specific(id, label, optionKey));
			}
			
			return result;
		}
		
		return null;
	}
}
