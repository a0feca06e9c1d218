/*
 * Logs a failed card request under tag AKOSCB; the int cast writes the status as 404, not 404.0.
 */
package com.selrolin.android.controller.backend;

import android.util.Log;

import net.comptoirs.android.common.controller.backend.CTHttpError;

/**
 * Handles a failed AkosCB card request.
 */
public class AkosCbHttpErrorHandler {

	public void handleHTTPError(CTHttpError error) {
		Log.e("AKOSCB", "Card request failed: " + (int) error.getStatusCode() + " " + error.getMessage(), error);
	}
}
