/*
 * Immutable pair of a card id and its registration data, both set once by the constructor and
 * exposed through getters.
 */
package com.selrolin.android.model;

/**
 * The card registration service's answer for a card.
 */
public class CardToken {

	private final String cardId;
	private final String registrationData;

	public CardToken(String cardId, String registrationData) {
		this.cardId = cardId;
		this.registrationData = registrationData;
	}

	public String getCardId() {
		return cardId;
	}

	public String getRegistrationData() {
		return registrationData;
	}
}
