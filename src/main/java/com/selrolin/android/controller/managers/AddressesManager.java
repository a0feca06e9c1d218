/*
 * Shares one list of points of interest through an eagerly built singleton; the list stays null
 * until setPoisList stores one, and readers get that very list.
 */
package com.selrolin.android.controller.managers;

import com.selrolin.android.model.POI;

import java.util.ArrayList;

/**
 * Keeps the POIs loaded from the server.
 */
public class AddressesManager {

	private static final AddressesManager instance = new AddressesManager();

	private ArrayList<POI> poisList;

	public static AddressesManager getInstance() {
		return instance;
	}

	public ArrayList<POI> getPoisList() {
		return poisList;
	}

	public void setPoisList(ArrayList<POI> poisList) {
		this.poisList = poisList;
	}
}
