/*
 * Record of a granted checkout, keeping the feature it was granted for.
 */
package com.dorlenex.mdw.corext.security;

/**
 * A granted checkout.
 */
public class LicenseData {

	private final LicenseFeature feature;

	public LicenseData(LicenseFeature feature) {
		this.feature = feature;
	}
}
