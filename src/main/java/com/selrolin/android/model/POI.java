/*
 * Immutable point of interest with a category, label, address parts, coordinates and a precision
 * string, all set once by the constructor; only the label and latitude can be read back.
 */
package com.selrolin.android.model;

/**
 * A point of interest that a booking can start or end at.
 */
public class POI {

	private final long id;
	private final String category;
	private final String label;
	private final String city;
	private final String streetNumber;
	private final String street;
	private final String streetType;
	private final int zipcode;
	private final double longitude;
	private final double latitude;
	private final String precision;

	/**
	 * Longitude comes before latitude in these parameters, so check the argument order when
	 * building one.
	 */
	public POI(long id, String category, String label, String city, String streetNumber, String street,
			String streetType, int zipcode, double longitude, double latitude, String precision) {
		this.id = id;
		this.category = category;
		this.label = label;
		this.city = city;
		this.streetNumber = streetNumber;
		this.street = street;
		this.streetType = streetType;
		this.zipcode = zipcode;
		this.longitude = longitude;
		this.latitude = latitude;
		this.precision = precision;
	}

	public String getLabel() {
		return label;
	}

	public double getLatitude() {
		return latitude;
	}
}
