/*
 * Stand-in for the comptoirs common library's ServerConnection, which no registry serves: only
 * the response type that the operations ask for.
 */
package net.comptoirs.android.common.controller.backend;

public class ServerConnection {

	public enum ResponseType {
		RESP_TYPE_STRING
	}
}
