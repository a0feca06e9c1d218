/*
 * Kind of a form option: a drop-down of values, or free text.
 */
package com.selrolin.android.model;

public enum OptionsEnum {
	OPTION_DROPDOWN, OPTION_EDITTECT
}
