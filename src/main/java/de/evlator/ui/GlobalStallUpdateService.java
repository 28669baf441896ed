/*
 * Keeps a process-wide set of objects that currently request a stall, and tells registered
 * listeners only when that set turns non-empty or empty again. Each holder adds itself with
 * setStall(x, true) and removes itself with setStall(x, false). Notifications fire only when add
 * or remove reports a change.
 */
package de.evlator.ui;

import de.evlator.util.HashSet;

import java.util.concurrent.CopyOnWriteArrayList;

public class GlobalStallUpdateService {
	/**
	 * Copy-on-write, so listeners may register or unregister while a notification loop is running.
	 */
	private final static CopyOnWriteArrayList<IStallUpdateListener> sObservers =
		new CopyOnWriteArrayList<IStallUpdateListener>();
	private static final HashSet sSetStall = new HashSet();

	public GlobalStallUpdateService() {
		super();
	}

	public static void registerStallUpdateListener(IStallUpdateListener pListener) {
		sObservers.add(pListener);
	}

	public static void unregisterStallUpdateListener(IStallUpdateListener pListener) {
		sObservers.remove(pListener);
	}

	public static boolean isStallSet() {
		return sSetStall.size() > 0;
	}
	public static void setStall(Object pViewOrSpecial, boolean pStall) {
		if (pStall) {
			if (sSetStall.add(pViewOrSpecial)) {
				// Only the first holder triggers the true notification, and only the last removal
				// triggers false.
				if (sSetStall.size() == 1) {
					for (IStallUpdateListener l : sObservers) {
						l.onStallUpdateChanged(true);
					}
				}
			}
		} else {
			if (sSetStall.remove(pViewOrSpecial)) {
				if (sSetStall.size() == 0) {
					for (IStallUpdateListener l : sObservers) {
						l.onStallUpdateChanged(false);
					}
				}
			}
		}
	}

	public static interface IStallUpdateListener{
		public void onStallUpdateChanged(boolean pStall);
	}

}
