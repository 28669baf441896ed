package de.lorvanix.base.ui;

/**
 * Gives the selected genre, which ad rows use as a filter.
 */
public interface IGenreSwitcher {
	/**
	 * Returns the id of the currently selected genre.
	 */
	int getCurrentGenreId();
}
