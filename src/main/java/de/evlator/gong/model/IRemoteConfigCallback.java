package de.evlator.gong.model;

/**
 * Receives the outcome of loading the remote config; pFromCache tells whether the cached copy or a
 * fresh load was used.
 */
public interface IRemoteConfigCallback {


    /**
     * The remote config could be loaded successfully.
     */
    void onConfigLoadSuccess(boolean pFromCache);


    /**
     * The remote config could <b>not</b> be loaded successfully.
     */
    void onConfigLoadFailed(boolean pFromCache);

}
