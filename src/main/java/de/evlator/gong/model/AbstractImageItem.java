/*
 * Base model for items that carry an integer id, up to four image file references and a
 * modification stamp, built either from an id alone or from JSON. The JSON constructor lets the
 * parent read the name, then reads the id, the optional images and the stamp. update merges
 * another item of the same id into this one, field by field, and reports UPDATE, SAME or FAILED.
 * toJSONObject writes the fields back, and the static helpers turn item arrays into id arrays and
 * back, or find items by id.
 */
package de.evlator.gong.model;

import android.text.TextUtils;

import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Array;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractImageItem<T extends AbstractImageItem<T>> extends AbstractItem<T> {
    public final int mId;

    public String mImage;
    public String mImageAlt;
    public String mImageLarge;
    public String mImageLink;
    public long modified;

    private static final int[] STATE_SET_SELECTED = { android.R.attr.state_selected };

    private static final int[] STATE_SET_SELECTED_PRESSED = { android.R.attr.state_selected, android.R.attr.state_pressed };

    private static final int[] STATE_SET_PRESSED = { android.R.attr.state_pressed };

    private static final int[] STATE_SET_EMPTY = {};

    /**
     * Source-only marker for int parameters that should hold one of the IMAGE_TYPE constants; it
     * lists no allowed values itself.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ImageType {
    }

    /**
     * Types 0 to 3 select mImage, mImageAlt, mImageLarge and mImageLink in getImageFileName and
     * setImageFile. IMAGE_TYPE_COUNT is the number of those slots, and IMAGE_TYPE_NONE falls
     * outside them.
     */
    public static final int IMAGE_TYPE_NORMAL = 0;
    public static final int IMAGE_TYPE_ALT = 1;
    public static final int IMAGE_TYPE_LARGE = 2;
    public static final int IMAGE_TYPE_LINK = 3;
    public static final int IMAGE_TYPE_NONE = -1;
    public static final int IMAGE_TYPE_COUNT = 4;
    public static final int NO_ID = 0;

    /**
     * Set back to false by update whenever the main image or the modified stamp changes.
     */
    private boolean relocated;

    private static final String PROP_IMG = "img";
    private static final String PROP_IMG_ALT = "imgActive";
    private static final String PROP_IMG_LARGE = "imgLarge";
    private static final String PROP_IMAGE_LINK = "imgLink";
    private static final String PROP_MODIFIED = "modified";

    /**
     * Id-only items start with no name, null images and a modified stamp of 0.
     */
    AbstractImageItem(int id) {
        mId = id;
    }

    /**
     * The name is read first by the parent. A missing id makes o.get throw JSONException, while
     * the four image keys and the stamp are optional; a missing stamp becomes 0.
     */
    AbstractImageItem(JSONObject o) throws JSONException {
        super(o);
        mId = JSONUtils.toInt(o.get(PROP_ID));
        mImage = JSONUtils.optString(o, PROP_IMG);
        mImageAlt = JSONUtils.optString(o, PROP_IMG_ALT);
        mImageLarge = JSONUtils.optString(o, PROP_IMG_LARGE);
        mImageLink = JSONUtils.optString(o, PROP_IMAGE_LINK);
        modified = JSONUtils.getLong(o, PROP_MODIFIED, 0);

        // Spaces are percent-encoded, so "a b.png" becomes "a%20b.png". Interning makes equal
        // paths share one String instance.
        if (null != mImage) {
            mImage = mImage.replace(" ", "%20").intern();
        }

        if (null != mImageAlt) {
            mImageAlt = mImageAlt.replace(" ", "%20").intern();
        }

        if (null != mImageLarge) {
            mImageLarge = mImageLarge.replace(" ", "%20").intern();
        }

        if (null != mImageLink) {
            mImageLink = mImageLink.replace(" ", "%20").intern();
        }
    }

    public int getId() {
        return mId;
    }

    public long getModified() {
        return modified;
    }

    @Override
    public AbstractItemUpdate update(T other) {
        // Rejects items whose class is not this class or a subclass of it, and items with a
        // different id, before any field is touched.
        if (!(getClass().isAssignableFrom(other.getClass())) || (mId != other.mId)) {
            return AbstractItemUpdate.FAILED;
        }

        // The parent merges the name and yields UPDATE or SAME. FAILED is passed on unchanged.
        AbstractItemUpdate status = super.update(other);

        if (status == AbstractItemUpdate.FAILED) {
            return status;
        }

        // Null counts as different from any string. Taking a new main image also clears relocated.
        if (!TextUtils.equals(mImage, other.mImage) && ((null == mImage) || !mImage.equals(other.mImage))) {
            relocated = false;

            mImage = other.mImage;
            status = AbstractItemUpdate.UPDATE;
        }

        if (!TextUtils.equals(mImageAlt, other.mImageAlt) && ((null == mImageAlt) || !mImageAlt.equals(other.mImageAlt))) {
            mImageAlt = other.mImageAlt;
            status = AbstractItemUpdate.UPDATE;
        }

        if (!TextUtils.equals(mImageLarge, other.mImageLarge) && ((null == mImageLarge) || !mImageLarge.equals(other.mImageLarge))) {
            mImageLarge = other.mImageLarge;
            status = AbstractItemUpdate.UPDATE;
        }

        if (!TextUtils.equals(mImageLink, other.mImageLink) && ((null == mImageLink) || !mImageLink.equals(other.mImageLink))) {
            mImageLink = other.mImageLink;
            status = AbstractItemUpdate.UPDATE;
        }

        // A changed stamp also clears relocated, even when no image path changed.
        if (modified != other.modified) {
            relocated = false;
            modified = other.modified;
            status = AbstractItemUpdate.UPDATE;
        }

        // The result stays SAME only if the name, all four images and the stamp were already
        // equal; any difference yields UPDATE.
        return status;
    }

    /**
     * Any other type, such as IMAGE_TYPE_NONE (-1), yields null.
     */
    public String getImageFileName(@ImageType int type) {
        if (IMAGE_TYPE_NORMAL == type) {
            return mImage;
        }
        else if (IMAGE_TYPE_ALT == type) {
            return mImageAlt;
        }
        else if (IMAGE_TYPE_LARGE == type) {
            return mImageLarge;
        }
        else if (IMAGE_TYPE_LINK == type) {
            return mImageLink;
        }

        return null;
    }

    /**
     * Unknown types leave every field unchanged.
     */
    public void setImageFile(@ImageType int type, String file) {
        if (IMAGE_TYPE_NORMAL == type) {
            mImage = file;
        }
        else if (IMAGE_TYPE_ALT == type) {
            mImageAlt = file;
        }
        else if (IMAGE_TYPE_LARGE == type) {
            mImageLarge = file;
        }
        else if (IMAGE_TYPE_LINK == type) {
            mImageLink = file;
        }
    }

    public String getImageFileName() {
        return mImage;
    }

    public void setImageFile(String file) {
        mImage = file;
    }

    public String getImageAltFileName() {
        return mImageAlt;
    }

    public void setImageAltFile(String file) {
        mImageAlt = file;
    }

    public String getImageLargeFileName() {
        return mImageLarge;
    }

    public void setImageLargeFile(String file) {
        mImageLarge = file;
    }

    public String getImageLinkFileName() {
        return mImageLink;
    }

    public void setImageLinkFile(String file) {
        mImageLink = file;
    }

    @Override
    void toJSONObject(JSONObject o) throws JSONException {
        // The id is always written. Images are written only when non-null, and the stamp only when
        // non-zero, so a stamp of 0 is left out and reads back as the default 0.
        super.toJSONObject(o);
        o.put(PROP_ID, mId);

        if (null != mImage) {
            o.put(PROP_IMG, mImage);
        }

        if (null != mImageAlt) {
            o.put(PROP_IMG_ALT, mImageAlt);
        }

        if (null != mImageLarge) {
            o.put(PROP_IMG_LARGE, mImageLarge);
        }

        if (null != mImageLink) {
            o.put(PROP_IMAGE_LINK, mImageLink);
        }

        if (0 != modified) {
            o.put(PROP_MODIFIED, modified);
        }
    }

    /**
     * Null or empty input gives Helper.EMPTY_INT_ARRAY. Null entries become -1 so positions are
     * kept: [item with id 5, null] gives [5, -1].
     */
    public static <V extends AbstractImageItem<V>> int[] unmapItems(V[] data) {
        if ((null == data) || (0 == data.length)) {
            return Helper.EMPTY_INT_ARRAY;
        }

        final int[] ids = new int[data.length];
        AbstractImageItem<V> item;

        for (int i = 0; i < ids.length; ++i) {
            item = data[i];

            if (null == item) {
                ids[i] = -1;
            }
            else {
                ids[i] = item.mId;
            }
        }

        return ids;
    }

    /**
     * Inverse of unmapItems: the result array has the runtime component type of pool. A slot
     * holding -1, or an id with no match in pool, stays null. pool and its entries must be
     * non-null, since each entry's mId is read; the first match wins.
     */
    public static <V extends AbstractImageItem<V>> V[] mapItems(int[] ids, V[] pool) {
        //noinspection unchecked
        final V[] received = (V[]) Array.newInstance(pool.getClass().getComponentType(), ids.length);
        AbstractImageItem<V> item;

        for (int i = 0; i < ids.length; ++i) {
            if (-1L != ids[i]) {

                for (int j = 0; j < pool.length; ++j) {
                    item = pool[j];

                    if (item.mId == ids[i]) {
                        received[i] = pool[j];
                        break;
                    }
                }
            }
            else {
                received[i] = null;
            }
        }

        return received;
    }

    /**
     * Linear search that skips null entries. It returns the first index with a matching id, or -1
     * when items is null or nothing matches.
     */
    public static <V extends AbstractImageItem<V>> int findItemPosition(int id, V[] items) {
        AbstractImageItem<V> item;

        if (null != items) {
            for (int i = 0; i < items.length; ++i) {
                item = items[i];

                if ((null != item) && (item.mId == id)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * A null item gives -1 without searching.
     */
    public static <V extends AbstractImageItem<V>> int findItemPosition(V view, V[] array) {
        if (null != view) {
            return findItemPosition(view.mId, array);
        }

        return -1;
    }

    /**
     * Returns the element at the found position, or null when the id is absent.
     */
    public static <V extends AbstractImageItem<V>> V findItem(int id, V[] array) {
        int pos = findItemPosition(id, array);

        return -1 != pos ? array[pos] : null;
    }
}
