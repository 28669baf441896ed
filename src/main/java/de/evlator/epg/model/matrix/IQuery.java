/*
 * Empty marker interface with no methods, for query types.
 */
package de.evlator.epg.model.matrix;

public interface IQuery {
}
