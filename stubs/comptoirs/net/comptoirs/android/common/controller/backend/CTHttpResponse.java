/*
 * Stand-in for the comptoirs common library's CTHttpResponse, which no registry serves: the
 * answer of a request.
 */
package net.comptoirs.android.common.controller.backend;

public class CTHttpResponse {

	public Object response;
}
