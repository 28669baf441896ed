/*
 * Outcomes a modification can report, from failure to the kind of change made.
 */
package de.evlator.gong.model;

public enum ModificationResult {
	Failure, LimitReached,
	Nothing, Changed, Removed, Added
}
