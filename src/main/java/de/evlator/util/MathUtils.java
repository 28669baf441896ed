/*
 * Static integer helper with no instances; when pLow exceeds pHigh, constrain gives pLow for
 * smaller values and pHigh for all others.
 */
package de.evlator.util;

public final class MathUtils {

    private MathUtils() {
    }

    /**
     * Returns pValue limited to the range [pLow, pHigh].
     */
    public static int constrain(final int pValue, final int pLow, final int pHigh) {
        return pValue < pLow ? pLow : (pValue > pHigh ? pHigh : pValue);
    }
}
