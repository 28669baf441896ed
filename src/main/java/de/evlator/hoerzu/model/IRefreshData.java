/*
 * Lets a holder of data be asked to reload it.
 */
package de.evlator.hoerzu.model;

public interface IRefreshData {

	public void refreshData();
}
