/*
 * Represents a genre whose id and name come either from a JSON object through fromObject or
 * fromObjectNoThrow, or from the private constructor used for the ALL entry. Both constructors end
 * in initialize. It derives the broadcast-hidden flag and a singular name from getNameClean and
 * mName, so mName must be set before it runs. getSingularNameClean lazily caches a copy of that
 * singular name with the soft-hyphen sequence removed.
 */
package de.evlator.gong.model;

import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.util.Log;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class Genre extends AbstractImageItem<Genre> {

	public static final int ALL_ID = 0;
	public static final Genre[] EMPTY = {};
	public static final int NO_ID = -1;
	/**
	 * This is built during static initialization while ALL is still null, so the guard in the
	 * private constructor lets it through. Any later private construction with id 0 throws.
	 */
	public static Genre ALL = new Genre (0, "Alle Genres"); 
	
	private boolean aHiddenForBroadcast;
	private String aSingularName;
	private String tmpSingularName;
	
	private Genre (final int pId, final String pName) {
		super (pId);
		
		if ( (pId == ALL_ID) && (ALL != null) ) {
		    
		    throw new IllegalArgumentException();
		}
		
		this.mName = pName;
		
		this.initialize();
	}

	Genre (final JSONObject pObject) throws JSONException {
		super (pObject);
		
		this.initialize();
	}
	
	private void initialize () {
		
		final String lNameClean = this.getNameClean();
		
		this.aHiddenForBroadcast = "untertitel".equalsIgnoreCase (lNameClean);
		
		if ("spielfilme".equalsIgnoreCase (lNameClean)) {
			// Drops the last character of the raw name, e.g. "Dokus" becomes "Doku". The four
			// branches do the same and differ only in which clean name they match.
			this.aSingularName = this.mName.substring(0, this.mName.length() - 1).intern();
		} else if ("serien".equalsIgnoreCase (lNameClean)) {
			this.aSingularName = this.mName.substring(0, this.mName.length() - 1).intern();
		} else if ("dokus".equalsIgnoreCase (lNameClean)) {
			this.aSingularName = this.mName.substring(0, this.mName.length() - 1).intern();
		} else if ("shows".equalsIgnoreCase(lNameClean)) {
			this.aSingularName = this.mName.substring(0, this.mName.length() - 1).intern();
		} else {
			this.aSingularName = this.mName;
		}
	}
	
	public static Genre fromObject (final JSONObject pObject) throws JSONException {
		return new Genre (pObject);
	}

	@Override
	public boolean equals (final Object pObject) {
		if (this == pObject) return true;
		if (!(pObject instanceof Genre)) return false;
		Genre lGenre = (Genre) pObject;
		// Equality ignores the name and compares id, hidden flag and singular name;
		// tmpSingularName is a lazily filled cache derived from aSingularName and is not compared.
		return this.mId == lGenre.mId && this.aHiddenForBroadcast == lGenre.aHiddenForBroadcast && Objects.equals (this.aSingularName, lGenre.aSingularName);
	}

	@Override
	public int hashCode () {
		return Objects.hash (this.mId, this.aHiddenForBroadcast, this.aSingularName);
	}

	/**
	 * After logging the exception, returns null instead of throwing when the JSON cannot be read,
	 * so callers must handle a null result.
	 */
	public static Genre fromObjectNoThrow (final JSONObject pObject) {
		Genre lReturn = null;
		try {
			lReturn = Genre.fromObject (pObject);
		} catch (final JSONException pException) {
			Log.e (Genre.class, pException);
		}
		return lReturn;
	}
	
	public String getSingularName () {
		return this.aSingularName;
	}
	
	public String getSingularNameClean () {
		// Only a non-null singular name fills the cache; while it stays null, every call rechecks
		// and returns null.
		if (this.tmpSingularName == null) {
		    if (this.aSingularName != null) {
		        this.tmpSingularName = this.aSingularName.replace(TextLayoutHelper.SOFT_HYPHEN_SEQ, "").intern();
		    }
		}
		return this.tmpSingularName;
	}

	public boolean isHiddenForBroadcast () {
		return this.aHiddenForBroadcast;
	}
	
}
