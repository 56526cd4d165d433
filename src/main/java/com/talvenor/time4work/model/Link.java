/*
 * Plain mutable holder of an id, a type code, a uri and a name, with no validation.
 */
package com.talvenor.time4work.model;

public final class Link {

	public int id;
	public int type;
	public String uri;
	public String name;

}
