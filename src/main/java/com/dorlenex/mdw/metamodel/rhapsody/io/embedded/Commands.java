package com.dorlenex.mdw.metamodel.rhapsody.io.embedded;

/**
 * Constant variable storage for embedded
 */
public final class Commands {

	/** Nothing to do */
	public static final byte NULL = 0;
	/**
	 * Single-byte payload compared with the received answer in getPropertyValue to signal that the
	 * property has no value.
	 */
	public static final byte[] NULL_ARRAY = new byte[] {NULL};

	/** Gets the Rhapsody.Application instance (all elements loaded) */
	public static final byte GET_APPLICATION = 1;

	/** Preloads eObjects in such a way it won't be forgotten for garbage collector */
	public static final byte PRELOAD = 2;
	/** Preloads separator */
	public static final String PRELOAD_SEPARATOR = "@";
	/** Identifier of empty annotation used to mark preloaded objects */
	public static final String PRELOAD_EANNOTATION = "PRELOAD";

	/** Gets a string property for requested rhapsody element */
	public static final byte GET_PROPERTY = 3;

}
