/*
 * Describes one booking form field: its id, type, title, category key and, for drop-downs, its
 * Specific values. Everything but the two display flags is fixed at construction; the flags start
 * false and have setters but no getters here.
 */
package com.selrolin.android.model;

import java.util.ArrayList;

/**
 * An option of the booking form: a drop-down of values, or free text.
 */
public class Option {

	private final long id;
	private final OptionsEnum type;
	private final String title;
	private final ArrayList<Specific> dropDownValues;
	private final String categoryKey;
	private boolean addingTitleToTopOfDropDown;
	private boolean titleSelectable;

	/**
	 * The title may be server text or, for the free-text option, an app string resource, as the
	 * tests check.
	 */
	public Option(long id, OptionsEnum type, String title, ArrayList<Specific> dropDownValues, String categoryKey) {
		this.id = id;
		this.type = type;
		this.title = title;
		this.dropDownValues = dropDownValues;
		this.categoryKey = categoryKey;
	}

	public long getId() {
		return id;
	}

	public OptionsEnum getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public ArrayList<Specific> getDropDownValues() {
		return dropDownValues;
	}

	public String getCategoryKey() {
		return categoryKey;
	}

	public void setAddingTitleToTopOfDropDown(boolean addingTitleToTopOfDropDown) {
		this.addingTitleToTopOfDropDown = addingTitleToTopOfDropDown;
	}

	public void setTitleSelectable(boolean titleSelectable) {
		this.titleSelectable = titleSelectable;
	}
}
