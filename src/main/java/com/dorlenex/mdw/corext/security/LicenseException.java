/*
 * A licence refusal as the unchecked SecurityException that LicenseAdapter's checkouts declare.
 */
package com.dorlenex.mdw.corext.security;

public class LicenseException extends SecurityException {

	private static final long serialVersionUID = 1L;

	public LicenseException(String message) {
		super(message);
	}
}
