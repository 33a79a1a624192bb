package de.melsanix.android.util;

import de.melsanix.android.data.database.model.PerformanceData;
import de.melsanix.android.data.database.model.Setting;

/**
 * Utility class to provide unit conversion converters between different unit
 * types
 * 
 * 
 */
public class UnitConversionUtility {

	/**
	 * Get the speed unit conversion depending on the speed measure unit 
	 * @param performanceData the performance data to determine the correct speed measure
	 * @return the speed conversion to meter per second
	 */
	public static double getSpeedUnitConversion(PerformanceData performanceData) {
		// Determine speed measure
		boolean isSpeedMeasureMetric	= (null != performanceData) && (null != performanceData.splitMeasure) ? performanceData.splitMeasure.equalsIgnoreCase("km") : Setting.getSetting().isMetric();
		
		// Calculate speed unit conversion
		double speedUnitConversion	= 0;
		// splitMeasure, when present, overrides the global setting, and any value other than "km"
		// (case-insensitive) counts as imperial. 0.2777... is 1/3.6 (km/h); 0.44704 is 1609.344/3600
		// (mph).
		if (isSpeedMeasureMetric) {
			speedUnitConversion	= 0.2777777777777778; 
		} else {
			speedUnitConversion	= 0.44704;
		}
		return speedUnitConversion;
	}
}
