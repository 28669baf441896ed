/*
 * Maps German language names to upper-case two-letter ISO codes using a static table that is
 * filled on first use. getIsoString matches names without regard to case, and it logs and returns
 * the input unchanged when there is no match.
 */
package de.evlator.gong.model.broadcast;

import de.evlator.util.Log;

import java.util.ArrayList;

public class LanguageLifter
{
private static final int FLAG_INITIALIZED = 1 << 0;
private static int sFLAGS = 0;

final private static ArrayList<Lift> sLifts = new ArrayList<>();

final private static String TAG = "LanguageLifter";

/**
 * The flag bit keeps the table from being filled twice, which would add duplicate entries on every
 * call.
 */
private static void initialize()
{
	if ((sFLAGS & FLAG_INITIALIZED) != 0)
		return;

	sLifts.add(new Lift("Tschechisch", "cs"));
	sLifts.add(new Lift("Dänisch", "da"));
	sLifts.add(new Lift("Deutsch", "de"));
	sLifts.add(new Lift("Griechisch", "el"));
	sLifts.add(new Lift("Englisch", "en"));
	sLifts.add(new Lift("Spanisch", "es"));
	sLifts.add(new Lift("Französisch", "fr"));
	sLifts.add(new Lift("Ungarisch", "hu"));
	sLifts.add(new Lift("Italienisch", "it"));
	sLifts.add(new Lift("Japanisch", "ja"));
	sLifts.add(new Lift("Niederländisch", "nl"));
	sLifts.add(new Lift("Polnisch", "pl"));
	sLifts.add(new Lift("Portugiesisch", "pt"));
	sLifts.add(new Lift("Russisch", "ru"));
	sLifts.add(new Lift("Schwedisch", "sv"));
	sLifts.add(new Lift("Türkisch", "tr"));
	sLifts.add(new Lift("Chinesisch", "zh"));
	sLifts.add(new Lift("Slowakisch", "sk"));
	sLifts.add(new Lift("Slowenisch", "sl"));

	sFLAGS |= FLAG_INITIALIZED;
}

/**
 * language must be non-null because equalsIgnoreCase is called on it; for example, "deutsch"
 * matches "Deutsch" and returns "DE".
 */
public static String getIsoString(String language)
{
	initialize();
	for (final Lift lift : sLifts)
	{
		if (language.equalsIgnoreCase(lift.language))
			return lift.isoString;
	}

	Log.e(TAG, "Missing implementation for language " + language);

	return language;
}

private static class Lift
{
	String language;
	String isoString;

	Lift(String language, String isoString)
	{
		this.language = language;
		// Upper-cases the code so the table holds "CS", "DA" and so on.
		this.isoString = isoString.toUpperCase();
	}
}

}
