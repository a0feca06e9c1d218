package com.selrolin.android.model;

/**
 * A registered card's id and the 3-D Secure URL that completes it.
 */
public class CardRegistrationResult {

	private final String cardId;
	private final String secureUrl;

	public CardRegistrationResult(String cardId, String secureUrl) {
		this.cardId = cardId;
		this.secureUrl = secureUrl;
	}

	public String getCardId() {
		return cardId;
	}

	public String getSecureUrl() {
		return secureUrl;
	}
}
