/*
 * Stand-in for io.rong.imlib.model.Group of the RongCloud IMLib, which can't be had here.
 */
package io.rong.imlib.model;

import android.net.Uri;

public class Group {

	private String id;
	private String name;
	private Uri portraitUri;

	public Group(String id, String name, Uri portraitUri) {
		this.id = id;
		this.name = name;
		this.portraitUri = portraitUri;
	}

	public String getId() {
		return id;
	}
}
