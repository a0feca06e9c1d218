/*
 * Shares one default payment option id through an eagerly built singleton; the boxed Long stays
 * null until setCashSpecific stores it.
 */
package com.selrolin.android.controller.managers;

/**
 * Keeps the id of the default payment option.
 */
public class OptionsManager {

	private static final OptionsManager instance = new OptionsManager();

	private Long cashSpecific;

	public static OptionsManager getInstance() {
		return instance;
	}

	public Long getCashSpecific() {
		return cashSpecific;
	}

	public void setCashSpecific(Long cashSpecific) {
		this.cashSpecific = cashSpecific;
	}
}
