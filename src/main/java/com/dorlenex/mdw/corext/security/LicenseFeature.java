/*
 * A licence feature name with its version; Model.read builds one at version "1.0" for each context
 * checkout.
 */
package com.dorlenex.mdw.corext.security;

public class LicenseFeature {

	private final String name;
	private final String version;

	public LicenseFeature(String name, String version) {
		this.name = name;
		this.version = version;
	}

	public String getName() {
		return name;
	}
}
