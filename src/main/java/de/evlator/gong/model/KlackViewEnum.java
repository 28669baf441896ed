/*
 * Names the app's views and settings, each with a string resource id and a fixed German label. The
 * toString methods that take a Context or Resources look up the resource text once and cache it on
 * the constant. The plain toString returns that cached text, or the fixed label until a lookup has
 * happened.
 */
package de.evlator.gong.model;

import android.content.Context;
import android.content.res.Resources;

import de.evlator.gong.base.R;

public enum KlackViewEnum {
	// Alle Views
	klack(R.string.textKlackViewKlack, "Programm"),
	sender(R.string.textKlackViewSender, "Sender"),
	highlights(R.string.textKlackViewHighlights, "Tipps"),
	genres(R.string.textKlackViewGenres, "Genres"),
	tvplaner(R.string.textKlackViewTVPlaner, "TV-Planer"),
	search(R.string.textKlackViewSearch, "Suche"),
	myklack(R.string.textKlackViewMyKlack, "MyKLACK"),
	impressum(R.string.textKlackViewImpressum, "Impressum"),
	contact(R.string.textKlackViewContact, "Kontakt"),
	magazine(R.string.textKlackViewMagazine, "Magazin"),
	overview(R.string.textKlackViewOverview, "\u00dcbersicht"),
	alarm(R.string.textKlackViewAlarm, "Alarm"),
	exit(R.string.textKlackViewExit, "App\u00a0verlassen"),
	premium(R.string.textKlackViewPremium, "Premium"),
	pdfviewer(R.string.textKlackViewPdfViewer, "PdfViewer"),
	login(R.string.textKlackViewLogin, "Login"),
	logout(R.string.textKlackViewLogout, "Logout"),
	subscription(R.string.textKlackViewSubscription, "KLACK ohne Werbung"),
	mychannels(R.string.textKlackViewMyChannels, "Meine Sender"),
	profile(R.string.textKlackViewProfile, "Profil"),
	startup(R.string.textKlackViewStartupActivity, "Startansicht"),
	privacy(R.string.textKlackViewPrivacy, "Datenschutz"),
	kiosk(R.string.textKlackViewKiosk, "Kiosk"),

	// Settings
	textscale(0, "Textgr\u00f6\u00dfe"),
	detail(0, "Detail"),

	// Additional
	scan(R.string.textKlackViewScan, "Scan das Heft")
	;

	/**
	 * Zero means no resource, so textscale and detail always use their fixed label. The -1 start
	 * value is always replaced by the constructor.
	 */
	public int textResId = -1;
	private String aText;
	/**
	 * Cached per constant for the whole process; once set, later calls return it whatever Context
	 * or Resources they are given.
	 */
	private String aResText;

	/**
	 * Wenn textResId != 0, dann kommt der String aus den Ressourcen.
	 *
	 * @param textResId
	 * @param text
	 */
	private KlackViewEnum(int textResId, String text) {
		this.aText = text;
		this.textResId = textResId;
	}

	public String toString(Context context) {
		if (textResId != 0) {
			// ResId ist gesetzt
			if (this.aResText == null) {
				this.aResText = context.getString(textResId);
			}
			return this.aResText;
		} else {
			return this.aText;
		}
	}

	public String toString(Resources resources) {
		if (textResId != 0) {
			// ResId ist gesetzt
			if (this.aResText == null) {
				this.aResText = resources.getString(textResId);
			}
			return this.aResText;
		} else {
			return this.aText;
		}
	}

	@Override
	public String toString() {
		// Example: before any toString(Context) call, klack yields "Programm"; afterwards it
		// yields the resource text.
		return (this.aResText != null) ? this.aResText : this.aText;
	}

}
