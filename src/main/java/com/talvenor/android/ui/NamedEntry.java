/*
 * Pairs display text with an int code; toString returns the text, so list adapters display it.
 */
package com.talvenor.android.ui;

public final class NamedEntry {

	public NamedEntry(){}

	public NamedEntry(String text, int code) {
		this.text = text;
		this.code = code;
	}

	public String text;
	public int code;

	@Override
	public String toString() { return text; }
}
