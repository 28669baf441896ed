package de.evlator.trackcollect;

/**
 * Helper class offering an abstraction for TrackCollect modules.
 */
public class TrackCollector
{
	/**
	 * Hidden constructor.
	 */
	private TrackCollector()
	{
		// EMPTY
	}

	/**
	 * Analytics screen tracking hook; does nothing in this variant.
	 * 
	 * @param aRegion
	 *            Region/Screen name for tracking.
	 * @param aSection
	 *            Section/Menu name for tracking.
	 */
	public static void collectAnalyticsScreen( String aRegion, String aSection )
	{
		// EMPTY
	}

	/**
	 * Analytics event tracking hook; does nothing in this variant.
	 * 
	 * @param aCategory
	 *            Event category.
	 * @param aAction
	 *            Event action.
	 * @param aLabel
	 *            Event label.
	 * @param aValue
	 *            Event value.
	 */
	public static void collectAnalyticsEvent( String aCategory, String aAction, String aLabel, float aValue )
	{
		// EMPTY
	}

	/**
	 * IOL event tracking hook; does nothing in this variant.
	 * 
	 * @param aPod
	 *            IOL event pod.
	 * @param aComponent
	 *            IOL event component.
	 * @param aInstance
	 *            IOL event instance.
	 * @param aDataName
	 *            IOL event data name.
	 */
	public static void collectIolEvent( String aPod, String aComponent, String aInstance, String aDataName )
	{
		// EMPTY
	}
}
