/*
 * Describes a browsable category of streams with its ordering, locale fields and contained
 * streams, and can turn itself into a tag Stream.
 */
package com.fendelix.streams.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StreamCategory implements Serializable {
	private static final long serialVersionUID = 1L;

	public long id;
	public long tagId;
	public String type;
	public String name;
	public String imageUrl;
	/**
	 * Transient, so it comes back as false after deserialization.
	 */
	public transient boolean added;
	public boolean preselected;
	public long sortOrder;
	public List<Stream> streams = new ArrayList<Stream>();
	public String language = null;
	public String country = null;

	/**
	 * Builds a Stream from tagId with type "tag" and the category name; the contained streams are
	 * not included.
	 */
	public Stream asStream() {
		Stream temp = new Stream(tagId, "tag", name);
		return temp;
	}
}
