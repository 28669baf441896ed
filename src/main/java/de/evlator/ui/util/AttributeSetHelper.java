/*
 * Keeps a sorted, duplicate-free array of attribute resource IDs and passes it to
 * obtainStyledAttributes. indexOf finds an attribute's position in the returned TypedArray by
 * binary search, and add re-sorts so these positions stay consistent.
 */
package de.evlator.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import java.util.Arrays;

/**
 * Helper to make it more easy to extend custom widgets.
 */
public class AttributeSetHelper {

    private int[] aAttributes;

    public AttributeSetHelper(int... aAttributes) {

        if (aAttributes != null) {

            int n = aAttributes.length;

            // Sorts the caller's array in place, then removes each duplicate by shifting the tail
            // left. For example, {3,1,3} sorts to {1,3,3}, the second 3 is dropped, and copying
            // the first two gives {1,3}. Without duplicates the caller's array itself is kept.
            Arrays.sort(aAttributes);

            for (int i = 1; i < n; ++i) {

                if (aAttributes[i] == aAttributes[i-1]) {

                    System.arraycopy(aAttributes, i + 1, aAttributes, i, n - i - 1);

                    --n;
                    --i;
                }
            }

            if (aAttributes.length != n) {

                System.arraycopy(aAttributes, 0, this.aAttributes = new int[n], 0, n);

            } else {

                this.aAttributes = aAttributes;
            }

        } else {

            this.aAttributes = new int[0];
        }
    }

    public void add(int attribute) {

        if (Arrays.binarySearch(aAttributes, attribute) < 0) {

            final int[] aAttributes = new int[this.aAttributes.length + 1];

            System.arraycopy(this.aAttributes, 0, aAttributes, 0, this.aAttributes.length);

            aAttributes[this.aAttributes.length] = attribute;

            Arrays.sort(aAttributes);

            this.aAttributes = aAttributes;
        }
    }

    public int indexOf(int attribute) {

        // The result is negative when the attribute is absent.
        return Arrays.binarySearch(aAttributes, attribute);
    }

    public TypedArray obtainStyledAttributes(Context context, AttributeSet attrs) {

        return context.obtainStyledAttributes(attrs, aAttributes);
    }
}
