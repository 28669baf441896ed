/*
 * Adds nothing to AbstractCmpHelper; it only gives a concrete subclass.
 */
package de.evlator.hoerzu.model

import de.evlator.util.AbstractCmpHelper

class CmpHelper : AbstractCmpHelper() {
}
