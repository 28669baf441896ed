package de.evlator.gong.model;

public class LayerInfo {

    public String id;
    public String imageUrl; // URL of the image

    /**
     * Both values count app starts, and -1 turns the schedule off.
     */
    public int showAtAppStart = -1; // app start number at which to show first
    public int repeatAfter = -1; // repeat every n app starts

    public int repeatCount = -2; // -1: repeat forever, 0: never repeat, >0: repeat count
    public int showBetweenStart = -1; // in seconds
    public int showBetweenEnd = -1;   // in seconds

    private LayerInfo cloneMyBase() {
        LayerInfo li = new LayerInfo();
        li.id = id;
        li.imageUrl = imageUrl;
        return li;
    }

    /**
     * Hits at showAtAppStart + k * repeatAfter for k from 0 up to repeatCount (or without limit
     * when it is -1). With a start of 3, repeatAfter 2 and repeatCount 2: starts 3, 5 and 7.
     */
    public boolean shouldShowOnAppStart(int appStartCount) {
        if (showAtAppStart < 0 || appStartCount < 0) return false;
        int alert = 0;
        int run = showAtAppStart;
        if (run == appStartCount) return true; // first hit

        // The default repeatCount of -2 counts as a limit, so with it only the first start
        // matches.
        if (repeatAfter <= 0 || repeatCount == 0) return false; // no repetition configured

        while (run < appStartCount) {
            if (repeatCount == -1 || alert < repeatCount) {
                // next repetition
                run = run + repeatAfter;
                if (run == appStartCount) {
                    return true;
                }
                ++alert;
            } else {
                return false; // Don't repeat anymore
            }
        }
        return false;
    }

    /**
     * Inclusive range in seconds; position 0 or below never shows, and with the defaults of -1 no
     * position shows.
     */
    public boolean shouldShownOnTime(int videoPositionInSeconds) {
        if (videoPositionInSeconds <= 0) {
            return false;
        }
        return (showBetweenStart <= videoPositionInSeconds && videoPositionInSeconds <= showBetweenEnd);
    }

}
