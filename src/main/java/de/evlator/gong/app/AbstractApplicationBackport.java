/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package de.evlator.gong.app;

public final class AbstractApplicationBackport {
}
