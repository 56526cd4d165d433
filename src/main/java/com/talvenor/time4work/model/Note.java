package com.talvenor.time4work.model;

public final class Note {

	public int noteId;
	public int kind;
	public String author;
	public String text;

}
