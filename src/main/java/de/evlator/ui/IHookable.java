package de.evlator.ui;

import android.view.View;

import java.util.List;

/**
 * Lets a container hand over its children for a while and take them back later.
 */
public interface IHookable {
	/**
	 * <p>
	 * This method is used to temporarily remove a view from the hierarchy,
	 * this will also remove the view as child from the hook target.
	 * </p>
	 *
	 * @return the hook removed view, can be empty but never null
	 */
	List<View> unhook();

	/**
	 * Hook the list of view to the hooked target.
	 *
	 * @param pViews hook this list of views to the hook target
	 */
	void hook(List<View> pViews);
}
