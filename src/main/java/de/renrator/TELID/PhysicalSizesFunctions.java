package de.renrator.TELID;

/**
 * Static lookups from sensor type identifiers to physical sizes and display symbols.
 */
public class PhysicalSizesFunctions {
	
	/**
	 * Parses the physical size according to its type identifier.
	 *
	 * @param _typeIdent the type identifier, e.g. "10Y"
	 * @return the physical sizes
	 */
	protected static SensorPhysicalSizes parseFromTypeIdentifier(String _typeIdent) {
		// Only identifiers ending in "Y" are parsed; anything else yields UNKNOWN.
		if (_typeIdent.endsWith("Y")) {
			// The digits before the first 'Y' form the type number, e.g. "110Y" gives 110. A bare
			// "Y" or a non-numeric prefix throws NumberFormatException, and null input throws
			// NullPointerException.
			int typeNumber = Integer.parseInt(_typeIdent.substring(0, _typeIdent.indexOf('Y')));
			// Each block of ten numbers maps to one size, e.g. 25 lies in 20 to 29 and gives
			// AirPressure. Negative numbers also land in this first branch.
			if (typeNumber < 10) //Temperature
				return SensorPhysicalSizes.Temperature;
			else if (typeNumber < 20) { //Humidity
				// Within 10 to 19 only 10 and 11 are known; 12 to 19 fall through to UNKNOWN.
				if (typeNumber == 10)
					return SensorPhysicalSizes.RelativeHumidity;
				else if (typeNumber == 11)
					return SensorPhysicalSizes.WaterContent;
			}
			else if (typeNumber < 30) //Air Pressure
				return SensorPhysicalSizes.AirPressure;
			else if (typeNumber < 40) //Electrical Voltage
				return SensorPhysicalSizes.ElecVoltage;
			else if (typeNumber < 50) //Electrical Current
				return SensorPhysicalSizes.ElecCurrent;
			else if (typeNumber < 60) //Electrical Charge
				return SensorPhysicalSizes.ElecCharge;
			else if (typeNumber < 70) //Electrical Resistance
				return SensorPhysicalSizes.ElecResistance;
			else if (typeNumber < 80) //Acceleration
				return SensorPhysicalSizes.Acceleration;
			else if (typeNumber < 90) //Inclination
				return SensorPhysicalSizes.Inclination;
			else if (typeNumber < 100) //Light Intensity
				return SensorPhysicalSizes.LightIntensity;
			else if (typeNumber < 110) //UV Index
				return SensorPhysicalSizes.UVindex;
			else if (typeNumber < 120) //Force
				return SensorPhysicalSizes.Force;
			else if (typeNumber < 130) //Torque
				return SensorPhysicalSizes.Torque;
		}
		// Numbers of 130 and above also end here.
		return SensorPhysicalSizes.UNKNOWN;
	}

	/**
	 * Gets the symbol for the physical sizes
	 *
	 * @param _phSize the physical size
	 * @return the symbol
	 */
	protected static String getSymbol(SensorPhysicalSizes _phSize) {
		// A null argument throws NullPointerException.
		switch(_phSize) {
			// Each symbol ends with " = " so a value can be appended directly, e.g. "T = " +
			// "21.5". Sizes other than these three get an empty string.
			case AirPressure: return "p = ";
			case RelativeHumidity: return "RH = ";
			case Temperature: return "T = ";
			default: return "";		
		}
	}

}
