/*
 * Reminder choices, each with a label resource, a fixed German label, whether the item is kept,
 * and how many minutes before the start a notification comes, with -1 meaning none. toString uses
 * the resource only after setContext has stored a context.
 */
package de.evlator.gong.model;

import android.content.Context;

import de.evlator.gong.base.R;

public enum RememberType {
	DontRemember(R.string.textDontRemember, "nicht merken", false, -1),
	RememberWithoutNotificaton(R.string.textRememberWithoutNotificaton, "ohne Erinnerung", true, -1),
	RememberWithNotificationAtBegin(R.string.textRememberWithNotificationAtBegin, "Erinnerung bei Beginn", true, 0),
	RememberWithNotification5MinutesBeforeBegin(R.string.textRememberWithNotification5MinutesBeforeBegin,
			"5 min vorher", true, 5),
	RememberWithNotification15minutesBeforeBegin(R.string.textRememberWithNotification15minutesBeforeBegin,
			"15 min vorher", true, 15),
	RememberWithNotification30MinutesBeforeBegin(R.string.textRememberWithNotification30MinutesBeforeBegin,
			"30 min vorher", true, 30),
	RememberWithNotification60MinutesBeforeBegin(R.string.textRememberWithNotification60MinutesBeforeBegin,
			"1 Stunde vorher", true, 60),
	RememberWithNotification24HoursBeforeBegin(R.string.textRememberWithNotification24HoursBeforeBegin,
			"24 Stunden vorher", true, 60 * 24);
	public final boolean remember;
	public final int minutes;
	private final int mTextRes;
	private final String mText;
	private static Context aContext;

	RememberType(int pRes, String pString, boolean remember, int pMinutes) {
		this.mTextRes = pRes;
		this.mText = pString;
		this.remember = remember;
		this.minutes = pMinutes;
	}

	/**
	 * Only constants with remember true match, so -1 gives RememberWithoutNotificaton rather than
	 * DontRemember; an unlisted value such as 10 returns pDefault.
	 */
	public static RememberType valueByMinutes(int pMinutes, RememberType pDefault){
		for(RememberType r : values()){
			if(r.remember && r.minutes==pMinutes) return r;
		}
		return pDefault;
	}

	public static void setContext(Context pContext){
		// Stores the application context, or null, which makes toString fall back to the fixed
		// text.
		RememberType.aContext = pContext != null ? pContext.getApplicationContext():pContext;
	}

	public boolean remember() {
		return this.remember;
	}

	/**
	 * Also true for 0, so the at-begin choice notifies.
	 */
	public boolean alert() {
		return this.minutes != -1;
	}

	public int minutes() {
		return this.minutes;
	}

    @Override
    public String toString() {
        if(this.mTextRes != 0 && aContext!=null) {
            return aContext.getString(mTextRes);
        } else {
            return this.mText;
        }
    }
}
