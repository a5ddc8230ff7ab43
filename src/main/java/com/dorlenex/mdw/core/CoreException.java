/*
 * Checked exception that the workbench factory, metamodel and model-reading calls throw, with a
 * message, a cause or both.
 */
package com.dorlenex.mdw.core;

/**
 * Checked failure of a workbench operation.
 */
public class CoreException extends Exception {

	private static final long serialVersionUID = 1L;

	public CoreException(String message, Throwable cause) {
		super(message, cause);
	}

	public CoreException(Throwable cause) {
		super(cause);
	}

	public CoreException(String message) {
		super(message);
	}
}
