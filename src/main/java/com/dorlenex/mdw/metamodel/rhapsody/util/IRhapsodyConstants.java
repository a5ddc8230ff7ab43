/*
 * An empty interface that declares no constants or methods.
 */
package com.dorlenex.mdw.metamodel.rhapsody.util;

public interface IRhapsodyConstants {
}
