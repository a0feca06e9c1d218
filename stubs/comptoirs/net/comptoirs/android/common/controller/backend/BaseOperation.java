/*
 * Stand-in for the comptoirs common library's BaseOperation, which no registry serves: written
 * from its callers in this project. An operation does its work in doMain(); doRequest makes the
 * real HTTP request. The system property booking.server (for example http://127.0.0.1:8080)
 * replaces the https://api.booking.example at the start of a request URL.
 */
package net.comptoirs.android.common.controller.backend;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

public abstract class BaseOperation {

	private static final String SERVER = "https://api.booking.example";

	/** Nothing here reads the tag, the progress flag or the activity; the library's screens did. */
	public BaseOperation(int tag, boolean progressDialog, Activity activity) {
	}

	public abstract Object doMain() throws Exception;

	/**
	 * Makes the request and returns the answer's body; the server may tell a refusal in the body
	 * (see ensureRequestSucceeded). An HTTP error status or an I/O failure ends in CTHttpError.
	 */
	protected CTHttpResponse doRequest(String url, String method, String contentType, Map<String, String> headers,
			HttpEntity entity, String basicAuth, ServerConnection.ResponseType responseType) {
		String server = System.getProperty("booking.server");
		if (server != null && url.startsWith(SERVER)) {
			url = server + url.substring(SERVER.length());
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (basicAuth != null) {
				connection.setRequestProperty("Authorization", basicAuth);
			}
			if (entity != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type",
						contentType != null ? contentType : entity.getContentType().getValue());
				try (OutputStream out = connection.getOutputStream()) {
					entity.writeTo(out);
				}
			}
			int status = connection.getResponseCode();
			if (status >= 400) {
				throw new CTHttpError(connection.getResponseMessage(), status, null);
			}
			try (InputStream in = connection.getInputStream()) {
				CTHttpResponse response = new CTHttpResponse();
				response.response = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				return response;
			}
		} catch (IOException e) {
			throw new CTHttpError(e.getMessage(), 0, e);
		}
	}

	/**
	 * A statusCode that is present and not "200" ends in CTHttpError with the server's message.
	 */
	protected void ensureRequestSucceeded(JSONObject jsonResponse) {
		String statusCode = jsonResponse.optString("statusCode");
		if (!statusCode.isEmpty() && !"200".equals(statusCode)) {
			throw new CTHttpError(jsonResponse.optString("statusMessage"), Double.valueOf(statusCode), null);
		}
	}
}
