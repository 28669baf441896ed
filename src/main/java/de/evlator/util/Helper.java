package de.evlator.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Browser;
import android.text.TextUtils;
import android.widget.Toast;

import de.evlator.app.ContextProvider;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public final class Helper
{
    public static final String EMPTY_STRING = "";

    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    public static final short[] EMPTY_SHORT_ARRAY = new short[0];

    public static final char[] EMPTY_CHAR_ARRAY = new char[0];

    public static final int[] EMPTY_INT_ARRAY = new int[0];

    public static final long[] EMPTY_LONG_ARRAY = new long[0];

    public static final float[] EMPTY_FLOAT_ARRAY = new float[0];

    public static final double[] EMPTY_DOUBLE_ARRAY = new double[0];

    public static final boolean[] EMPTY_BOOLEAN_ARRAY = new boolean[0];

    public static String API_KEY;

    public static final Comparator<String> STRING_COMPARATOR = (s1, s2) -> s1.compareTo(s2);

    /**
     * Gibt das erste Element zurück, welches nicht null ist.
     */
    @SafeVarargs
    public static <T> T selectNotNull(T ... ts)
    {
        for (T t : ts)
        {
            if (t != null)
                return t;
        }
        return null;
    }

    /**
     * Entfernt alle null-Werte aus dem Array.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] stripNulls(T ... ts)
    {
        for (int i = 0; i < ts.length; ++i)
        {
            if (ts[i] == null)
            {
                // gefunden --> Liste aufräumen
                final T[] tArray = (T[])ts.clone();
                int index = i;
                for (int j = i + 1; j < tArray.length; ++j)
                {
                    if (tArray[j] != null)
                        tArray[index++] = tArray[j];
                }
                return resize(tArray, index);
            }
        }
        return ts;
    }

    /**
     * Gibt das erste Element zurück, welches nicht null oder leer ist.
     */
    @SuppressWarnings("unchecked")
    @SafeVarargs
    public static <T extends CharSequence> T selectNotEmpty(T ... ts)
    {
        for (CharSequence t : ts)
        {
            if (t != null && t.length() > 0)
                return (T)t;
        }
        return null;
    }

    public static int countCharIn(final String string, final char ch)
    {
        int i = -1, count = 0;
        while ((i = string.indexOf(ch, i + 1)) != -1)
            ++count;
        return count;
    }

    public static int countCharIn(final CharSequence string, int offset, final int len, final char ch)
    {
        int count = 0;
        for (int i = offset, max = offset + len; i < max; ++i)
            count += (string.charAt(i) == ch ? 1 : 0);
        return count;
    }

    public static int indexOf(final CharSequence string, final char ch)
    {
        return indexOf(string, ch, 0, string.length());
    }

    public static int indexOf(final CharSequence string, final char ch, int offset, final int len)
    {
        int i, max = offset + len;
        for (i = offset; i < max; ++i)
        {
            if (string.charAt(i) == ch)
                break;
        }
        return i != max ? i : -1;
    }

    public static int[] indiciesOf(final CharSequence string, final char ch, int offset, final int len)
    {
        int[] indicies = new int[countCharIn(string, offset, len, ch)];
        for (int i = 0; i < indicies.length; ++i)
        {
            indicies[i] = indexOf(string, ch, offset, len);
            offset = indicies[i] + 1;
        }
        return indicies;
    }

    public static String[] split(final String str, final char ch)
    {
        String[] splitedStr = new String[countCharIn(str, ch) + 1];
        for (int i = 0, start = 0, end = str.indexOf(ch); i < splitedStr.length; ++i, start = end + 1, end = str.indexOf(ch, start))
        {
            splitedStr[i] = str.substring(start, end != -1 ? end : str.length());
        }

        return splitedStr;
    }

    @SuppressWarnings("unchecked")
    public static <T extends CharSequence> T delete(final T string, final char ch)
    {
        return (T)delete(string, ch, 0, string.length());
    }

    @SuppressWarnings("unchecked")
    public static <T extends CharSequence> T delete(final T string, final char ch, final int num)
    {
        return (T)delete(string, ch, string.length() - num, num);
    }

    @SuppressWarnings("unchecked")
    public static <T extends CharSequence> T delete(T string, final char ch, final int offset, final int len)
    {
        CharSequence subStr1;
        CharSequence subStr2;
        int costlyReads = len;
        int pos = indexOf(string, ch, offset, costlyReads);
        while (pos >= 0)
        {
            subStr1 = string.subSequence(0, pos);
            subStr2 = string.subSequence(pos + 1, string.length());
            string = (T)TextUtils.concat(subStr1, subStr2);
            costlyReads--;
            pos = indexOf(string, ch, offset, costlyReads);
        }
        return string;
    }

    public static Map<String, String> toMap(final String ... values)
    {
        Map<String, String> map = null;
        if (values.length % 2 == 0)
        {
            map = new HashMap<>();
            // hol dir deine KeyPairs raus
            for (int i = 0; i < values.length; i += 2)
                map.put(values[i], values[i + 1]);
        }
        return map;
    }

    public static byte[] newAlignedIfTooSmall(final byte[] values, int minSize)
    {
        minSize = idealByteArraySize(minSize);
        if (values.length < minSize)
            return new byte[minSize];
        return values;
    }

    public static int[] newAlignedIfTooSmall(final int[] values, int minSize)
    {
        minSize = idealIntArraySize(minSize);
        if (values.length < minSize)
            return new int[minSize];
        return values;
    }

    public static short[] newAlignedIfTooSmall(final short[] values, int minSize)
    {
        minSize = idealShortArraySize(minSize);
        if (values.length < minSize)
            return new short[minSize];
        return values;
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] newAlignedIfTooSmall(final T[] values, int minSize)
    {
        minSize = idealObjectArraySize(minSize);
        if (values.length != minSize)
            return (T[])Array.newInstance(values.getClass().getComponentType(), minSize);
        return values;
    }

    /**
     * Vergrößert das bereitgestellte Array auf die ideale Array-Größe und kopiert den Inhalt
     * Original-Arrays.
     */
    public static byte[] growAligned(byte[] array, int size)
    {
        return grow(array, idealByteArraySize(size));
    }

    /**
     * Vergrößert das bereitgestellte Array auf die ideale Array-Größe und kopiert den Inhalt
     * Original-Arrays.
     */
    public static char[] growAligned(char[] array, int size)
    {
        return grow(array, idealCharArraySize(size));
    }

    /**
     * Vergrößert das bereitgestellte Array auf die ideale Array-Größe und kopiert den Inhalt
     * Original-Arrays.
     */
    public static short[] growAligned(short[] array, int size)
    {
        return grow(array, idealShortArraySize(size));
    }

    /**
     * Vergrößert das bereitgestellte Array auf die ideale Array-Größe und kopiert den Inhalt
     * Original-Arrays.
     */
    public static int[] growAligned(int[] array, int size)
    {
        return grow(array, idealIntArraySize(size));
    }

    /**
     * Vergrößert das bereitgestellte Array auf die ideale Array-Größe und kopiert den Inhalt
     * Original-Arrays.
     */
    public static long[] growAligned(long[] array, int size)
    {
        return grow(array, idealLongArraySize(size));
    }

    /**
     * Vergrößert das bereitgestellte Array auf die ideale Array-Größe und kopiert den Inhalt
     * Original-Arrays.
     */
    public static <T> T[] growAligned(T[] array, int size)
    {
        return grow(array, idealObjectArraySize(size));
    }

    /**
     * Vergrößert das bereitgestellte Array falls notwendig und kopiert den Inhalt
     * Original-Arrays.
     */
    public static byte[] grow(byte[] array, int size)
    {
        if (array.length < size)
            array = resize(array, size);
        return array;
    }

    /**
     * Vergrößert das bereitgestellte Array falls notwendig und kopiert den Inhalt
     * Original-Arrays.
     */
    public static char[] grow(char[] array, int size)
    {
        if (array.length < size)
            array = resize(array, size);
        return array;
    }

    /**
     * Vergrößert das bereitgestellte Array falls notwendig und kopiert den Inhalt des
     * Original-Arrays.
     */
    public static short[] grow(short[] array, int size)
    {
        if (array.length < size)
            array = resize(array, size);
        return array;
    }

    /**
     * Vergrößert das bereitgestellte Array falls notwendig und kopiert den Inhalt des
     * Original-Arrays.
     */
    public static int[] grow(int[] array, int size)
    {
        if (array.length < size)
            array = resize(array, size);
        return array;
    }

    /**
     * Vergrößert das bereitgestellte Array falls notwendig und kopiert den Inhalt des
     * Original-Arrays.
     */
    public static long[] grow(long[] array, int size)
    {
        if (array.length < size)
            array = resize(array, size);
        return array;
    }

    /**
     * Vergrößert das bereitgestellte Array falls notwendig und kopiert den Inhalt des
     * Original-Arrays.
     */
    public static <T> T[] grow(T[] array, int size)
    {
        if (array.length < size)
            array = resize(array, size);
        return array;
    }

    public static byte[] resize(byte[] array, int size)
    {
        if (array.length != size)
        {
            if (size == 0)
                return EMPTY_BYTE_ARRAY;
            byte[] newArray = new byte[size];
            System.arraycopy(array, 0, newArray, 0, Math.min(array.length, size));
            array = newArray;
        }
        return array;
    }

    public static short[] resize(short[] array, int size)
    {
        if (array.length != size)
        {
            if (size == 0)
                return EMPTY_SHORT_ARRAY;
            short[] newArray = new short[size];
            System.arraycopy(array, 0, newArray, 0, Math.min(array.length, size));
            array = newArray;
        }
        return array;
    }

    public static char[] resize(char[] array, int size)
    {
        if (array.length != size)
        {
            if (size == 0)
                return EMPTY_CHAR_ARRAY;
            char[] newArray = new char[size];
            System.arraycopy(array, 0, newArray, 0, Math.min(array.length, size));
            array = newArray;
        }
        return array;
    }

    public static int[] resize(int[] array, int size)
    {
        if (array.length != size)
        {
            if (size == 0)
                return EMPTY_INT_ARRAY;
            int[] newArray = new int[size];
            System.arraycopy(array, 0, newArray, 0, Math.min(array.length, size));
            array = newArray;
        }
        return array;
    }

    public static long[] resize(long[] array, int size)
    {
        if (array.length != size)
        {
            if (size == 0)
                return EMPTY_LONG_ARRAY;
            long[] newArray = new long[size];
            System.arraycopy(array, 0, newArray, 0, Math.min(array.length, size));
            array = newArray;
        }
        return array;
    }

    public static double[] resize(double[] array, int size)
    {
        if (array.length != size)
        {
            if (size == 0)
                return EMPTY_DOUBLE_ARRAY;
            double[] newArray = new double[size];
            System.arraycopy(array, 0, newArray, 0, Math.min(array.length, size));
            array = newArray;
        }
        return array;
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] resize(T[] array, int size)
    {
        if (array.length != size)
        {
            T[] newArray = (T[])Array.newInstance(array.getClass().getComponentType(), size);
            System.arraycopy(array, 0, newArray, 0, Math.min(array.length, size));
            array = newArray;
        }
        return array;
    }

    /**
     * Wie {@link #resize(long[], int)} nur dass er von rechts nach links aufzieht/schrumpft.
     */
    public static long[] resizeFromRight(long[] array, int size)
    {
        if (array.length != size)
        {
            if (size == 0)
                return EMPTY_LONG_ARRAY;
            long[] newArray = new long[size];
            int numToCopy = Math.min(array.length, size);
            System.arraycopy(array, array.length - numToCopy, newArray, size - numToCopy, numToCopy);
            array = newArray;
        }
        return array;
    }

    /**
     * Wie {@link #resize(int[], int)} nur dass er von rechts nach links aufzieht/schrumpft.
     */
    public static int[] resizeFromRight(int[] array, int size)
    {
        if (array.length != size)
        {
            if (size == 0)
                return EMPTY_INT_ARRAY;
            int[] newArray = new int[size];
            int numToCopy = Math.min(array.length, size);
            System.arraycopy(array, array.length - numToCopy, newArray, size - numToCopy, numToCopy);
            array = newArray;
        }
        return array;
    }

    /**
     * Wie {@link #resize(short[], int)} nur dass er von rechts nach links aufzieht/schrumpft.
     */
    public static short[] resizeFromRight(short[] array, int size)
    {
        if (array.length != size)
        {
            if (size == 0)
                return EMPTY_SHORT_ARRAY;
            short[] newArray = new short[size];
            int numToCopy = Math.min(array.length, size);
            System.arraycopy(array, array.length - numToCopy, newArray, size - numToCopy, numToCopy);
            array = newArray;
        }
        return array;
    }

    /**
     * Wie resize(...) nur dass er von rechts nach links aufzieht/schrumpft.
     */
    public static boolean[] resizeFromRight(boolean[] array, int size)
    {
        if (array.length != size)
        {
            if (size == 0)
                return EMPTY_BOOLEAN_ARRAY;
            boolean[] newArray = new boolean[size];
            int numToCopy = Math.min(array.length, size);
            System.arraycopy(array, array.length - numToCopy, newArray, size - numToCopy, numToCopy);
            array = newArray;
        }
        return array;
    }

    public static short[] remove(final short[] array, int index, int count)
    {
        if (index < 0 || count <= 0 || index + count > array.length)
            return array;
        else if (array.length - count == 0)
            return EMPTY_SHORT_ARRAY;
        else
        {
            short[] newArray = new short[array.length - count];
            if (index > 0)
                System.arraycopy(array, 0, newArray, 0, index);
            if (index + count < array.length)
                System.arraycopy(array, index + count, newArray, index, array.length - index - count);
            return newArray;
        }
    }

    public static int[] remove(final int[] array, int index, int count)
    {
        if (index < 0 || count <= 0 || index + count > array.length)
            return array;
        else if (array.length - count == 0)
            return EMPTY_INT_ARRAY;
        else
        {
            int[] newArray = new int[array.length - count];
            if (index > 0)
                System.arraycopy(array, 0, newArray, 0, index);
            if (index + count < array.length)
                System.arraycopy(array, index + count, newArray, index, array.length - index - count);
            return newArray;
        }
    }

    public static long[] remove(final long[] array, int index, int count)
    {
        if (index < 0 || count <= 0 || index + count > array.length)
            return array;
        else if (array.length - count == 0)
            return EMPTY_LONG_ARRAY;
        else
        {
            long[] newArray = new long[array.length - count];
            if (index > 0)
                System.arraycopy(array, 0, newArray, 0, index);
            if (index + count < array.length)
                System.arraycopy(array, index + count, newArray, index, array.length - index - count);
            return newArray;
        }
    }

    @SuppressWarnings("unchecked") public static <T> T[] remove(final T[] array, int index, int count)
    {
        if (index < 0 || count <= 0 || index + count > array.length)
            return array;
        else
        {
            T[] newArray = (T[])Array.newInstance(array.getClass().getComponentType(), array.length - count);
            if (index > 0)
                System.arraycopy(array, 0, newArray, 0, index);
            if (index + count < array.length)
                System.arraycopy(array, index + count, newArray, index, array.length - index - count);
            return newArray;
        }
    }

    /**
     * Liefert das Minimum der übergebenen Zahlen zurück.
     */
    public static int min(int min, int... values)
    {
        for (int value : values)
        {
            if (value < min)
                min = value;
        }
        return min;
    }

    /**
     * Liefert das Maximum der übergebenen Zahlen zurück.
     */
    public static int max(int max, int... values)
    {
        for (int value : values)
        {
            if (value > max)
                max = value;
        }
        return max;
    }

    public static String mangleSearchString(final String searchTerm, final boolean allowLineBreaks)
    {
        if (searchTerm == null || searchTerm.length() == 0)
            return null;

        int i, startIndex;
        char ch;
        // remove special characters that do only confuse the search engine
        int counter = searchTerm.length();
        final char[] sb = new char[counter];
        searchTerm.getChars(0, counter, sb, 0);
        for (i = 0; i < counter; ++i)
        {
            ch = sb[i];

            if (ch == '\t' || !allowLineBreaks && (ch == '\n' || ch == '\r') || ch == '\0' || ch == '\u000B')
            {
                sb[i] = ' ';
            }
        }

        // remove heading whitespaces and asterisks
        i = 0;
        while (i < counter && (sb[i] == ' ' || sb[i] == '*'))
        {
            i++;
        }
        startIndex = i;

        // remove tailing whitespaces
        i = counter;
        while (i > startIndex && (sb[i - 1] == ' ' || sb[startIndex] == '*'))
        {
            i--;
        }
        counter = i;

        // remove consecutive whitespaces and consecutive asterisks
        for (i = startIndex; i < counter; i++)
        {
            ch = sb[i];
            if (ch == ' ' || ch == '*')
            {
                int whiteSpaceStartIndex = i + 1;
                int whiteSpaceEndIndex = whiteSpaceStartIndex;
                while ((whiteSpaceEndIndex < counter) && sb[whiteSpaceEndIndex] == sb[i])
                {
                    whiteSpaceEndIndex++;
                }

                if (whiteSpaceStartIndex != whiteSpaceEndIndex)
                {
                    int n3 = counter - whiteSpaceEndIndex;
                    System.arraycopy(sb, whiteSpaceEndIndex, sb, whiteSpaceStartIndex, n3);
                    counter -= whiteSpaceEndIndex - i - 1;
                }
            }
        }

        // clean up
        if (startIndex == counter)
        {
            return null;
        }
        else
        {
            return new String(sb, startIndex, counter - startIndex);
        }
    }

    /**
     * Given a desired array size, return an array size that is efficient in terms of memory use
     * when actually allocated.
     *
     * <p>
     * The actual allocated sizes may be a few words larger than what you request.
     */
    public static int idealByteArraySize(int need)
    {
        if (need > 0)
        {
            for (int i = 4; i < 32; i++)
                if (need <= (1 << i) - 12)
                    return (1 << i) - 12;
        }

        return need;
    }

    /**
     * Given a desired array size, return an array size that is efficient in terms of memory use
     * when actually allocated.
     *
     * <p>
     * The actual allocated sizes may be a few words larger than what you request.
     */
    public static int idealShortArraySize(int need)
    {
        return idealByteArraySize(need * 2) / 2;
    }

    /**
     * Given a desired array size, return an array size that is efficient in terms of memory use
     * when actually allocated.
     *
     * <p>
     * The actual allocated sizes may be a few words larger than what you request.
     */
    public static int idealCharArraySize(int need)
    {
        return idealByteArraySize(need * 2) / 2;
    }

    /**
     * Given a desired array size, return an array size that is efficient in terms of memory use
     * when actually allocated.
     *
     * <p>
     * The actual allocated sizes may be a few words larger than what you request.
     */
    public static int idealIntArraySize(int need)
    {
        return idealByteArraySize(need * 4) / 4;
    }

    /**
     * Given a desired array size, return an array size that is efficient in terms of memory use
     * when actually allocated.
     *
     * <p>
     * The actual allocated sizes may be a few words larger than what you request.
     */
    public static int idealObjectArraySize(int need)
    {
        return idealByteArraySize(need * 4) / 4;
    }

    /**
     * Given a desired array size, return an array size that is efficient in terms of memory use
     * when actually allocated.
     *
     * <p>
     * The actual allocated sizes may be a few words larger than what you request.
     */
    public static int idealLongArraySize(int need)
    {
        return idealByteArraySize(need * 8) / 8;
    }

    public static boolean equals(final short[] s1, final short[] s2, final int offset, final int size)
    {
        if (s1 == null || s2 == null || offset < 0 || size < 0)
            return false;
        else if (s1 == s2)
            return true;
        else if (s1.length - offset < size || s2.length - offset < size)
            return false;
        else
        {
            for (int i = offset, max = offset + size; i < max; ++i)
            {
                if (s1[i] != s2[i])
                    return false;
            }
            return true;
        }
    }

    public static boolean equals(final int[] s1, final int[] s2, final int offset, final int size)
    {
        if (s1 == null || s2 == null || offset < 0 || size < 0)
            return false;
        else if (s1 == s2)
            return true;
        else if (s1.length - offset < size || s2.length - offset < size)
            return false;
        else
        {
            for (int i = offset, max = offset + size; i < max; ++i)
            {
                if (s1[i] != s2[i])
                    return false;
            }
            return true;
        }
    }

    /**
     * Überprüft, ob die zwei String gleich sind (ohne Betrachtung von Groß-
     * Kleinschreibung). Im Gegensatz zu String.equalsIgnoreCase() lässt diese
     * Routine zu, dass erst gar kein Objekt übergeben wird. Sind beide
     * Parameter null, werden sie als gleich erachtet.
     *
     * @param s1 String 1.
     * @param s2 String 2, gegen die verglichen wird.
     * @return true, wenn die beiden Strings gleich sind.
     */
    public static boolean equalsIgnoreCase(final String s1, final String s2)
    {
        if (s1 == s2)
            return true;
        else if (s1 == null || s2 == null)
            return false;
        else
            return s1.equalsIgnoreCase(s2);
    }

    /**
     * Liefert das Maximum der übergebenen Zahlen zurück.
     */
    public static float max(float max, float... values)
    {
        for (float value : values)
        {
            if (value > max)
                max = value;
        }
        return max;
    }

    /**
     * Liefert das Minimum der übergebenen Zahlen zurück.
     */
    public static float min(float min, float... values)
    {
        for (float value : values)
        {
            if (value < min)
                min = value;
        }
        return min;
    }

    public static String getHexString(Object o)
    {
        if (o != null)
            return Integer.toHexString(System.identityHashCode(o));
        else
            return "NULL";
    }

    public static void onLinkClicked(Context context, final String link)
    {
        if (!TextUtils.isEmpty(link))
        {
            Context activityContext = context instanceof Activity ? context : ContextProvider.getAnyContext();
            try
            {
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                webIntent.putExtra(Browser.EXTRA_APPLICATION_ID, activityContext.getPackageName());
                activityContext.startActivity(webIntent);
            }
            catch (ActivityNotFoundException e)
            {
                Log.e(activityContext.getClass().getSimpleName(), e);
                Toast.makeText(activityContext, "Es konnte keine passende App gefunden werden.", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    public static Map<String, String> buildMapFromString(final String retVal)
    {
        Map<String, String> paramMap = new HashMap<>();
        String[] params = retVal.split("&");
        for (String param : params)
        {
            String[] tempParams = param.split("=", 3);
            if (tempParams.length > 1)
            {
                paramMap.put(tempParams[0], TextUtils.isEmpty(tempParams[1]) ? null : tempParams[1]);
                if (tempParams.length == 3 && !TextUtils.isEmpty(tempParams[1]) && !paramMap.containsKey(tempParams[1]))
                {
                    paramMap.put(tempParams[1], TextUtils.isEmpty(tempParams[2]) ? null : tempParams[2]);
                }
            }
            else if (tempParams.length == 1 && tempParams[0].length() != 0)
            {
                paramMap.put(tempParams[0], null);
            }
        }
        return paramMap;
    }

    public static Map<String, String> buildParamMapFromUrl(String redirectUrl)
    {
        if (!TextUtils.isEmpty(redirectUrl))
        { // Die Url besteht unter anderem aus Parametern
            final String delimiter = "?";
            if (redirectUrl.contains(delimiter))
            {
                String[] paramSplit = redirectUrl.split("[\\" + delimiter + "]");
                if (paramSplit.length > 1)
                {
                    redirectUrl = paramSplit[1];
                }
            }
            if (redirectUrl.contains("%3D"))
            {
                try
                {
                    redirectUrl = URLDecoder.decode(redirectUrl, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    return null;
                }
            }
            else if (!redirectUrl.contains("="))
            {
                return null;
            }
            return buildMapFromString(redirectUrl);
        }
        return null;
    }

    public static String createSha256ForRequest(final String parameters, final String path)
    {
        if (TextUtils.isEmpty(path))
        {
            return null;
        }

        int lastSlash = path.lastIndexOf('/');
        String fileName = lastSlash >= 0 ? path.substring(lastSlash + 1) : path;

        String end = fileName;

        if (end.contains("."))
        {
            end = end.substring(0, end.indexOf("."));
        }

        String s = API_KEY.concat(end);

        if (!TextUtils.isEmpty(parameters))
        {
            s = s.concat(parameters);
        }

        try
        {
            byte[] sig = MessageDigest.getInstance("SHA-256").digest(s.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte aSig : sig)
            {
                String str = Integer.toHexString(aSig & 0xFF);
                if (str.length() == 1)
                {
                    sb.append('0');
                }
                sb.append(str);
            }
            return sb.toString();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Encoded einen String als UrlEncode mit UTF-8 Encoding.
     *
     * @param urlText Text welcher encoded werden soll
     * @return UrlEncodeter Text
     */

    public static String UrlEncode(String urlText)
    {
        try
        {
            if (TextUtils.isEmpty(urlText))
                return "";

            return URLEncoder.encode(urlText, "UTF-8").replace("+", "%20");
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            return "";
        }
    }

    public static float convertPixelsToDp(float pixels, Context context)
    {
        return pixels / ((float)context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public static String formatUrl(final String baseUrl, final String path, final Map<String, String> parameters, final String query)
    {
        if (baseUrl == null)
            return null;

        Uri uri;
        if (baseUrl.endsWith("%s"))
        {
            uri = Uri.parse(path != null ? String.format(baseUrl, path) : String.format(baseUrl, "/"));
        }
        else
        {
            uri = Uri.parse(baseUrl);
            if (path != null)
            {
                if (uri.getEncodedPath() == null || uri.getEncodedPath().length() == 0)
                {
                    uri = uri.buildUpon().encodedPath(Uri.parse(path).getEncodedPath()).build();
                }
                else
                {
                    uri = uri.buildUpon().appendEncodedPath(Uri.parse(path).getEncodedPath()).build();
                }
            }
        }
        if (parameters != null)
        {
            Uri.Builder builder = uri.buildUpon();
            for (Map.Entry<String, String> entry: parameters.entrySet())
            {
                builder = builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            uri = builder.build();
        }
        String strUri = uri.toString();
        if (query != null)
        {
            if (strUri.lastIndexOf('?') < 0)
                strUri = strUri + '?' + query;
            else
            {
                if (!strUri.endsWith("&"))
                    strUri = strUri + '&';
                strUri = strUri + query;
            }
        }

        Uri.Builder uriBuilder = Uri.parse(strUri).buildUpon();

        if (!strUri.contains("displayDensity"))
        {
            uriBuilder = uriBuilder.appendQueryParameter("displayDensity",
                    Integer.toString(
                            Math.min(200, Math.max(199, ContextProvider.getAnyContext().getResources().getDisplayMetrics().densityDpi))
                    ));
        }
        if (!strUri.contains("sdkInt"))
        {
            uriBuilder = uriBuilder.appendQueryParameter("sdkInt", String.valueOf(Build.VERSION.SDK_INT));
        }

        return uriBuilder.toString();
    }

    public static String mapToPostData(Map<String, String> parameters)
    {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry: parameters.entrySet())
        {
            if (builder.length() > 0)
                builder.append('&');
            builder.append(Uri.encode(entry.getKey()));
            builder.append('=');
            builder.append(Uri.encode(entry.getValue()));
        }
        return builder.toString();
    }
}
