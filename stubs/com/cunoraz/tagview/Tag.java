/* Stand-in for the tag view's Tag: a label, a colour and whether it can be deleted. */
package com.cunoraz.tagview;

public class Tag {

	final String text;

	/** Background colour of the chip. */
	public int layoutColor = 0xFFAAAAAA;

	/** Whether the chip shows a delete mark. */
	public boolean isDeletable;

	public Tag(String text) {
		this.text = text;
	}
}
