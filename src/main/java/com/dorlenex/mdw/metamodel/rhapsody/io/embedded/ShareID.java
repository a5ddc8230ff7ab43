package com.dorlenex.mdw.metamodel.rhapsody.io.embedded;

import com.dorlenex.mdw.core.util.StringUtils;

/**
 * Key to link Rhapsody Project/Shares and Rhapsody Elements
 */
public class ShareID {
	private final String projectIndex;
	private final String elementID;

	public ShareID(String projectIndex, String elementID) {
		this.projectIndex = projectIndex;
		this.elementID = StringUtils.isEmpty(elementID) ? null : elementID;
	}

	public ShareID(String fullID) {
		// Keep trailing empty parts so that "index|" gives an empty element ID
		String[] split = fullID.split("\\|", -1);
		projectIndex = StringUtils.isEmpty(split[0]) ? null : split[0];
		elementID = StringUtils.isEmpty(split[1]) ? null : split[1];
	}

	public String getProjectIndex() {
		return projectIndex;
	}

	public String getElementID() {
		return elementID;
	}

	@Override
	public String toString() {
		// A null project index is written as "null", and a null element ID as an empty string,
		// e.g. "3|".
		return new StringBuilder(String.valueOf(projectIndex)).append("|").append(elementID == null ? "" : elementID).toString();
	}
}
