package de.lorvanix.base.app;

import de.evlator.gong.app.AbstractEPGActivity;
import de.evlator.gong.model.KlackViewEnum;

/**
 * Base of the app's screens: each shows one {@link KlackViewEnum} view and switches between them.
 */
public abstract class AbstractFunkeActivity extends AbstractEPGActivity {

    /**
     * @return the view this screen shows, or null
     */
    public abstract KlackViewEnum getCurrentKlackView();

    /**
     * Switches to the requested view.
     */
    public abstract void onShowKlackView(KlackViewEnum klackView);
}
