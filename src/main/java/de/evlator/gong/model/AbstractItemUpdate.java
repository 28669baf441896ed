/*
 * Outcome of merging items: changed, unchanged, or rejected.
 */
package de.evlator.gong.model;

public enum AbstractItemUpdate {
    UPDATE, SAME, FAILED
}
