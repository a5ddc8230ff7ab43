/*
 * Stand-in for the modeling tool's Java API (a host program, not rebuilt): only the members that
 * this project calls, over a model read from a text file. See RhapsodyAppServer and the README.
 */
package com.telelogic.rhapsody.core;

public class RhapsodyRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RhapsodyRuntimeException(String message) {
		super(message);
	}
}
