/*
 * Holds the booking form options in one eagerly built singleton, so every caller of getInstance
 * shares the same list.
 */
package com.selrolin.android.controller;

import com.selrolin.android.model.Option;

import java.util.ArrayList;

/**
 * Keeps the booking form options loaded from the server.
 */
public class OptionRepository {

	private static final OptionRepository instance = new OptionRepository();

	/**
	 * Null until setOptionsList runs; the getter returns this very list, not a copy.
	 */
	private ArrayList<Option> optionsList;

	public static OptionRepository getInstance() {
		return instance;
	}

	public ArrayList<Option> getOptionsList() {
		return optionsList;
	}

	public void setOptionsList(ArrayList<Option> optionsList) {
		this.optionsList = optionsList;
	}
}
