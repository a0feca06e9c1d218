package com.selrolin.android.model;

/**
 * A card registration opened by the server, with where and how to send the card details.
 */
public class CardRegistration {

	private final String id;
	private final String cardRegistrationUrl;
	private final String registrationData;
	private final String accessKey;

	public CardRegistration(String id, String cardRegistrationUrl, String registrationData, String accessKey) {
		this.id = id;
		this.cardRegistrationUrl = cardRegistrationUrl;
		this.registrationData = registrationData;
		this.accessKey = accessKey;
	}

	public String getId() {
		return id;
	}

	public String getCardRegistrationUrl() {
		return cardRegistrationUrl;
	}

	public String getRegistrationData() {
		return registrationData;
	}

	public String getAccessKey() {
		return accessKey;
	}
}
