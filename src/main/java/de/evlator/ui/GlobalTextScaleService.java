package de.evlator.ui;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * Process-wide text scale, saved in the "settings" preferences and loaded lazily on first read.
 */
public class GlobalTextScaleService
{
    private final static IGlobalTextScaleObserver[] EMPTY = new IGlobalTextScaleObserver[0];
    /**
     * Plain list with no locking, so register and unregister are expected on one thread.
     */
    private static ArrayList<IGlobalTextScaleObserver> observers = new ArrayList<>();
    private static boolean textScaleLoaded;
    private static float textScale;

    private GlobalTextScaleService()
    {
        // DO NOTHING
    }

    public static boolean registerObserver(
        @NonNull IGlobalTextScaleObserver pObserver)
    {
        return observers.add(pObserver);
    }

    public static boolean unregisterObserver(
        @NonNull IGlobalTextScaleObserver pObserver)
    {
        return observers.remove(pObserver);
    }

    public static float getTextScale(@NonNull Context pContext)
    {
        if(!textScaleLoaded)
        {
            // Defaults to 1 when nothing is stored. After the first read the cached value is used,
            // whatever context is passed in later.
            textScale = pContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getFloat("textScale", 1.f);
            textScaleLoaded = true;
        }
        return textScale;
    }

    /**
     * <p>
     * Update the global text scale.
     * </p>
     * <p>
     * The new value is persisted and every registered {@link IGlobalTextScaleObserver} is notified
     * via {@link IGlobalTextScaleObserver#onGlobalTextScaleChanged(float)}.
     * </p>
     */
    public static void setTextScale(
        @NonNull Context pContext,
        float pTextScale)
    {
        // the text scale has not been changed - return
        if(getTextScale(pContext) == pTextScale)
            return;

        // set text scale
        textScale = pTextScale;

        // persist new text scale
        SharedPreferences.Editor x = pContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .edit();
        // The default scale 1 is stored as a missing key, so reads fall back to 1.
        if(textScale == 1.f)
            x.remove("textScale");
        else
            x.putFloat("textScale", pTextScale);

        x.apply();

        // notify changes
        IGlobalTextScaleObserver[] o = observers.toArray(EMPTY);
        for(IGlobalTextScaleObserver _observer : o)
            _observer.onGlobalTextScaleChanged(pTextScale);
    }

    public interface IGlobalTextScaleObserver
    {
        void onGlobalTextScaleChanged(float pTextScale);
    }
}
