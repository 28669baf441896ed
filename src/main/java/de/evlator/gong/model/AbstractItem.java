/*
 * Base model holding a name read from JSON, plus a cached copy of it with soft-hyphen sequences
 * removed. update merges the name from another item, and compareTo orders items case-insensitively
 * by the cleaned name. Subclasses extend update and toJSONObject(JSONObject), calling the parent
 * first.
 */
package de.evlator.gong.model;

import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.util.JSONUtils;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AbstractItem<T extends AbstractItem<?>> implements Comparable<AbstractItem<?>> {
    String mName;

    /**
     * Filled lazily by getNameClean and refreshed by update.
     */
    String tmpNameClean;

    static final String PROP_NAME = "name";
    static final String PROP_ID = "id";

    AbstractItem() {
    }

    AbstractItem(JSONObject o) throws JSONException {
        this(o, PROP_NAME);
    }

    AbstractItem(JSONObject o, String nameProperty) throws JSONException {
        // o.get throws JSONException when the property is missing.
        mName = JSONUtils.toNotNullString(o.get(nameProperty));
    }

    public String getName() {
        return mName;
    }

    public String getNameClean() {
        if ((null == tmpNameClean) && (null != mName)) {
            tmpNameClean = mName.replace(TextLayoutHelper.SOFT_HYPHEN_SEQ, "").intern();
        }

        return tmpNameClean;
    }

    public AbstractItem<T> setName(String name) {
        mName = name;

        return this;
    }

    public AbstractItemUpdate update(T other) {
        // The comparison is null-safe. A changed non-null name also refreshes the cleaned cache at
        // once.
        if (!Objects.equals(mName, other.mName)) {
            mName = other.mName;

            if (null != mName) {
                tmpNameClean = mName.replace(TextLayoutHelper.SOFT_HYPHEN_SEQ, "").intern();
            }

            return AbstractItemUpdate.UPDATE;
        }

        return AbstractItemUpdate.SAME;
    }

    void toJSONObject(JSONObject o) throws JSONException {
        o.put(PROP_NAME, mName);
    }

    public JSONObject toJSONObject() throws JSONException {
        final JSONObject o = new JSONObject();
        toJSONObject(o);

        return o;
    }

    @Override
    public int compareTo(AbstractItem<?> another) {
        // Ignores case and soft hyphens, so "Abc" and "abc" compare as 0.
        return String.CASE_INSENSITIVE_ORDER.compare(getNameClean(), another.getNameClean());
    }
}
