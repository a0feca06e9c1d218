/*
 * One drop-down value with an id, label and key, all set once; only the id is readable.
 */
package com.selrolin.android.model;

/**
 * One value of a drop-down option.
 */
public class Specific {

	private final long id;
	private final String label;
	private final String key;

	public Specific(long id, String label, String key) {
		this.id = id;
		this.label = label;
		this.key = key;
	}

	public long getId() {
		return id;
	}
}
