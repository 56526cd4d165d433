/* Stand-in for the tag view's tag (shrunk name c): a label, a colour and whether it can be deleted. */
package com.cunoraz.tagview;

public class c {

	final String text;

	/** Background colour of the chip. */
	public int e = 0xFFAAAAAA;

	/** Whether the chip shows a delete mark. */
	public boolean g;

	public c(String text) {
		this.text = text;
	}
}
