/*
 * Stand-in for the comptoirs common library's CTHttpError, which no registry serves: the
 * server's refusal, or an I/O failure, with its status code.
 */
package net.comptoirs.android.common.controller.backend;

public class CTHttpError extends RuntimeException {

	private final double statusCode;

	public CTHttpError(String message, double statusCode, Throwable cause) {
		super(message, cause);
		this.statusCode = statusCode;
	}

	public double getStatusCode() {
		return statusCode;
	}
}
