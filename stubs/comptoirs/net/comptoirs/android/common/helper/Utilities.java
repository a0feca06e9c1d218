/*
 * Stand-in for the comptoirs common library's Utilities, which no registry serves.
 */
package net.comptoirs.android.common.helper;

public class Utilities {

	public static boolean isNullString(String value) {
		return value == null || value.isEmpty();
	}
}
