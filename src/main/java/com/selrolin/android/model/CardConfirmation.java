package com.selrolin.android.model;

/**
 * The server's confirmation of a card, with its 3-D Secure URL.
 */
public class CardConfirmation {

	private final String secureUrl;

	public CardConfirmation(String secureUrl) {
		this.secureUrl = secureUrl;
	}

	public String getSecureUrl() {
		return secureUrl;
	}
}
