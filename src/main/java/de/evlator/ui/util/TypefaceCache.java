/*
 * Caches Android typefaces for each application, from two sources: font families found by name in
 * density-specific asset directories, and fonts in raw resources, which are copied to a file
 * first. A named lookup scans the asset directories once, files each variant under the style the
 * loaded typeface reports, and caches the four-slot result, even when it is empty. Missing styles
 * are filled in by select with a substitute, which is written back into the cached array. The
 * Typeface overload maps a typeface that was already loaded to a sibling of the wanted style in
 * the same family.
 */
package de.evlator.ui.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import de.evlator.io.FileManager;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class TypefaceCache {

    /**
     * Raw-resource typefaces for one application, keyed by resource id; an id is stored only after
     * a successful load.
     */
    private static class RawTypefaceData {

        SparseArray<Typeface> fonts;

        public RawTypefaceData() {
            this.fonts = new SparseArray<Typeface>();
        }
    }

    private static class AssetTypefaceData {

        /**
         * Maps a lowercased family name to an array indexed by Typeface style (0 normal, 1 bold, 2
         * italic, 3 bold-italic); a null array records a name that was searched and not found.
         */
        LinkedHashMap<String, Typeface[]> fonts;

        /**
         * Asset directories in search order. A null value means the directory is not listed yet;
         * after listing, it holds the file names not yet claimed by any family. Directories that
         * are empty, unreadable or used up are removed.
         */
        LinkedHashMap<String, String[]> dirs;

        public AssetTypefaceData(Context aContext) {
            // LinkedHashSet keeps each name where it was first added, so the later adds only
            // append directories still missing. At 240 dpi (at least DENSITY_TV, below XHIGH) the
            // order is fonts-hdpi, fonts-mdpi, fonts-ldpi, fonts, fonts-xhdpi, fonts-xxhdpi.
            Set<String> lDirs = new LinkedHashSet<String>();

            int lDensity = aContext.getResources().getDisplayMetrics().densityDpi;
            if (lDensity >= DisplayMetrics.DENSITY_XXHIGH) {
                lDirs.add("fonts-xxhdpi");
            }
            if (lDensity >= DisplayMetrics.DENSITY_XHIGH) {
                lDirs.add("fonts-xhdpi");
            }
            if (lDensity >= DisplayMetrics.DENSITY_TV) {
                lDirs.add("fonts-hdpi");
            }
            if (lDensity >= DisplayMetrics.DENSITY_MEDIUM) {
                lDirs.add("fonts-mdpi");
            }
            lDirs.add("fonts-ldpi");
            lDirs.add("fonts");
            lDirs.add("fonts-mdpi");
            lDirs.add("fonts-hdpi");
            lDirs.add("fonts-xhdpi");
            lDirs.add("fonts-xxhdpi");

            this.fonts = new LinkedHashMap<String, Typeface[]>();
            this.dirs = new LinkedHashMap<String, String[]>();

            AssetManager lAssets = aContext.getAssets();

            if (lAssets != null) {
                try {
                    String[] lPaths = lAssets.list("");
                    if (lPaths != null) {
                        // Only directories that exist at the asset root stay; if the root cannot
                        // be listed, dirs stays empty and every named lookup finds nothing.
                        lDirs.retainAll(Arrays.asList(lPaths));

                        for (String dir : lDirs) {
                            dirs.put(dir, null);
                        }
                    }
                } catch (IOException ex) {}
            }
        }
    }

    /**
     * Both caches are keyed by the application context and hold it weakly, so an entry can go once
     * that context is unreachable.
     */
    private static WeakHashMap<Context, RawTypefaceData> aRawFonts = new WeakHashMap<Context, RawTypefaceData>();

    private static WeakHashMap<Context, AssetTypefaceData> aAssetFonts = new WeakHashMap<Context, AssetTypefaceData>();

    private TypefaceCache() {}

    public static Typeface getAssetTypeface(Context aContext, String aName) {
        return getAssetTypeface(aContext, aName, -1);
    }

    /*
     * style: -1 - any; 0 - normal; 1 - bold; 2 - italic; 3 - bold-italic
     */
    public static Typeface getAssetTypeface(Context aContext, String aName, int aStyle) {
        // Rejecting styles outside -1..3 here also keeps the array indexing in select in bounds.
        if ((aStyle < -1) || (aStyle > 3)) {
            Log.e(TypefaceCache.class, "wrong call - " + aName + " [" + ((aStyle == 0) ? "normal" : ((aStyle == 1) ? "bold" : ((aStyle == 2) ? "italic" : ((aStyle == 3) ? "bold-italic" : ((aStyle == -1) ? "any" : "unknown")))) + "]"));

            return null;
        }

        // An empty name goes to the Typeface overload with null, which returns the platform
        // default for the style.
        if (aName == null || aName.length() == 0) {
            return getAssetTypeface(aContext, (Typeface) null, aStyle);
        }

        // The first call for an application builds its directory list; later calls from any of its
        // contexts share it.
        AssetTypefaceData lFonts = aAssetFonts.get(aContext.getApplicationContext());
        if (lFonts == null) {
            aAssetFonts.put(aContext.getApplicationContext(), lFonts = new AssetTypefaceData(aContext));
        }

        // Names and, further down, file names are both lowercased, so matching ignores case.
        aName = aName.toLowerCase(Locale.ENGLISH);

        // A cached null array means an earlier scan found nothing, so the directories are not
        // scanned again.
        if (lFonts.fonts.containsKey(aName)) {
            Typeface[] lTypefaces = lFonts.fonts.get(aName);
            if (lTypefaces != null) {
                return select(lTypefaces, aStyle, aName);
            } else {
                String lName = "failed to get " + aName + " [" + ((aStyle == 0) ? "normal" : ((aStyle == 1) ? "bold" : ((aStyle == 2) ? "italic" : ((aStyle == 3) ? "bold-italic" : "unknown")))) + "] - no fonts by that name found";

                Log.e(TypefaceCache.class, lName);

                return null;
            }
        }

        AssetManager lAssets = aContext.getAssets();

        Typeface[] lTypefaces = null;

        try {
            // The trailing dot keeps the prefixes apart: for name "sans", "sans_bold.ttf" matches
            // only lStartBold, because after "sans" comes '_' and not '.'.
            String lStart = aName + ".";

            String lStartBold = aName + "_bold.";

            String lStartItalic = aName + "_italic.";

            String lStartBoldItalic = aName + "_bold_italic.";

            boolean lFoundNormal = false;

            boolean lFoundBold = false;

            boolean lFoundItalic = false;

            boolean lFoundBoldItalic = false;

            // Iterating over a snapshot array lets the loop remove entries from lFonts.dirs
            // without breaking the iteration.
            Map.Entry<String, String[]>[] lDirEntries = lFonts.dirs.entrySet().toArray(new Map.Entry[0]);

            dirs: for (Map.Entry<String, String[]> lDirEntry : lDirEntries) {
                String[] lFiles = lDirEntry.getValue();

                if (lFiles == null) {
                    try {
                        // Directories are listed lazily, on the first lookup that reaches them,
                        // and the listing is cached in the entry.
                        lFiles = lAssets.list(lDirEntry.getKey());

                        if (lFiles != null && lFiles.length > 0) {
                            lDirEntry.setValue(lFiles);
                        } else {
                            lFonts.dirs.remove(lDirEntry.getKey());

                            continue dirs;
                        }
                    } catch (IOException ex) {
                        lFonts.dirs.remove(lDirEntry.getKey());

                        continue dirs;
                    }
                }

                for (int i = 0; i < lFiles.length; ++i) {
                    String lEntry = lFiles[i].toLowerCase(Locale.ENGLISH);

                    // A file is tried only for prefixes whose style has not been found yet.
                    if ((!lFoundNormal && lEntry.startsWith(lStart)) || (!lFoundBold && lEntry.startsWith(lStartBold)) || (!lFoundItalic && lEntry.startsWith(lStartItalic)) || (!lFoundBoldItalic && lEntry.startsWith(lStartBoldItalic))) {
                        try {
                            Typeface lTypeface = Typeface.createFromAsset(lAssets, lDirEntry.getKey() + "/" + lFiles[i]);

                            if (lTypeface != null) {
                                if (lTypefaces == null) {
                                    lTypefaces = new Typeface[4];
                                }

                                // The slot comes from the style the loaded typeface reports, not
                                // from the file-name suffix; a second typeface with the same style
                                // is logged and discarded.
                                int lIndex = lTypeface.getStyle();
                                if (lTypefaces[lIndex] != null) {
                                    String lName = "duplicate " + aName + " [" + ((lIndex == 0) ? "normal" : ((lIndex == 1) ? "bold" : ((lIndex == 2) ? "italic" : ((lIndex == 3) ? "bold-italic" : "unknown")))) + "] seen";

                                    Log.w(TypefaceCache.class, lName);
                                } else {
                                    lTypefaces[lIndex] = lTypeface;

                                    lFoundNormal = lFoundNormal || lEntry.startsWith(lStart);

                                    lFoundBold = lFoundBold || lEntry.startsWith(lStartBold);

                                    lFoundItalic = lFoundItalic || lEntry.startsWith(lStartItalic);

                                    lFoundBoldItalic = lFoundBoldItalic || lEntry.startsWith(lStartBoldItalic);
                                }
                            }
                        } catch (Throwable ex) {
                            Log.e(TypefaceCache.class, ex);
                        }

                        // A matched file leaves the cached listing whether or not it loaded, so no
                        // later lookup tries it again; i-- re-examines the entry that shifted into
                        // position i. If it was the directory's only file, the directory itself is
                        // dropped.
                        if (lFiles.length == 1) {
                            lFonts.dirs.remove(lDirEntry.getKey());
                        } else {
                            lDirEntry.setValue(lFiles = Helper.remove(lFiles, i--, 1));
                        }

                        // The scan stops once all four prefixes have given a typeface.
                        if (lFoundNormal && lFoundBold && lFoundItalic && lFoundBoldItalic) {
                            break dirs;
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            Log.e(TypefaceCache.class, ex);
        }

        // A null result is cached too, so the recursive call takes the cached branch above and
        // returns after one level.
        lFonts.fonts.put(aName, lTypefaces);

        return getAssetTypeface(aContext, aName, aStyle);
    }

    public static Typeface getRawTypeface(Context aContext, int aResId) {
        RawTypefaceData lFonts = aRawFonts.get(aContext.getApplicationContext());
        if (lFonts == null) {
            aRawFonts.put(aContext.getApplicationContext(), lFonts = new RawTypefaceData());
        }

        int lIndex = lFonts.fonts.indexOfKey(aResId);
        if (lIndex < 0) {
            // The resource is copied to a file in the cache directory because the typeface is then
            // created from a file path.
            File lFile = FileManager.createRandomFile("typefacecache_", "", aContext.getCacheDir());

            if (lFile == null) {
                return null;
            } else {
                InputStream lIs = aContext.getResources().openRawResource(aResId);

                try {
                    // A failed copy is not cached, so the next call for the same id tries again
                    // with a new file.
                    if (FileManager.putContent(lFile, lIs)) {
                        Typeface lFont = Typeface.createFromFile(lFile);

                        lFonts.fonts.put(aResId, lFont);

                        return lFont;
                    } else {
                        return null;
                    }
                } finally {
                    try {
                        lIs.close();
                    } catch (IOException ex) {
                        Log.e(TypefaceCache.class, ex);
                    }
                }
            }
        } else {
            return lFonts.fonts.valueAt(lIndex);
        }
    }

    /**
     * Looks for the typeface in every cached asset family and returns the sibling with the wanted
     * style; a typeface not found in any family comes back unchanged.
     */
    public static Typeface getAssetTypeface(Context aContext, Typeface aTypeface, int aStyle) {
        if (aTypeface == null) {
            // -1 ("any") becomes NORMAL because the platform default needs a concrete style.
            return Typeface.defaultFromStyle((aStyle == -1) ? Typeface.NORMAL : aStyle);
        }

        AssetTypefaceData lFonts = aAssetFonts.get(aContext.getApplicationContext());

        if (lFonts != null) {
            for (Typeface[] lTypefaces : lFonts.fonts.values()) {
                if (lTypefaces != null) {
                    for (Typeface lTypeface : lTypefaces) {
                        if (aTypeface.equals(lTypeface)) {
                            // If select gives nothing for the style, aTypeface is passed along as
                            // the other candidate.
                            return Helper.selectNotNull(new Typeface[] {
                                select(lTypefaces, aStyle, null), aTypeface
                            });
                        }
                    }
                }
            }
        }

        return aTypeface;
    }

    /**
     * aStyle must be -1..3; aName is used only in log messages and is null when called from the
     * Typeface overload.
     */
    private static Typeface select(Typeface[] aTypefaces, int aStyle, String aName) {
        // With "any", the first non-null slot wins, in the order normal, bold, italic,
        // bold-italic.
        if (aStyle == -1) {
            for (Typeface lTypeface : aTypefaces) {
                if (lTypeface != null) {
                    return lTypeface;
                }
            }
        } else {
            Typeface lTypeface = aTypefaces[aStyle];

            if (lTypeface != null) {
                return lTypeface;
            } else if (aStyle == Typeface.BOLD_ITALIC) {
                if (aTypefaces[2] != null) {
                    Log.w(TypefaceCache.class, "no " + aName + " [bold-italic] - using " + aName + " [italic]");

                    return aTypefaces[3] = aTypefaces[2];
                } else if (aTypefaces[0] != null) {
                    Log.w(TypefaceCache.class, "no " + aName + " [bold-italic] - using " + aName + " [normal]");

                    return aTypefaces[3] = aTypefaces[0];
                } else if (aTypefaces[1] != null) {
                    Log.w(TypefaceCache.class, "no " + aName + " [bold-italic] - using " + aName + " [bold]");

                    return aTypefaces[3] = aTypefaces[1];
                }
            } else if (aStyle == Typeface.BOLD) {
                if (aTypefaces[0] != null) {
                    Log.w(TypefaceCache.class, "no " + aName + " [bold] - using " + aName + " [normal]");

                    return aTypefaces[1] = aTypefaces[0];
                }
            } else if (aStyle == Typeface.ITALIC) {
                if (aTypefaces[0] != null) {
                    Log.w(TypefaceCache.class, "no " + aName + " [italic] - using " + aName + " [normal]");

                    return aTypefaces[2] = aTypefaces[0];
                }
            } else if (aStyle == Typeface.NORMAL) {
                if (aTypefaces[1] != null) {
                    Log.w(TypefaceCache.class, "no " + aName + " [normal] - using " + aName + " [bold]");

                    return aTypefaces[0] = aTypefaces[1];
                }
            }

            // Reached only when the requested slot is empty and its fallback is missing too.
            String lName = "failed to get " + aName + " [" + ((aStyle == 0) ? "normal" : ((aStyle == 1) ? "bold" : ((aStyle == 2) ? "italic" : ((aStyle == 3) ? "bold-italic" : "unknown")))) + "] - no adaption";

            Log.e(TypefaceCache.class, lName);
        }

        return null;
    }
}
