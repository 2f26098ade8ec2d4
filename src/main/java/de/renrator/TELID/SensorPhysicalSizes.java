package de.renrator.TELID;

/**
 * The physical sizes of the sensors.
 * 
 */
public enum SensorPhysicalSizes {
	/**
	 * parseFromTypeIdentifier never returns IO, Weight or RMS.
	 */
	IO,
	Temperature,
	RelativeHumidity,
	WaterContent,
	AirPressure,
	ElecVoltage,
	ElecCurrent,
	ElecCharge,
	ElecResistance,
	Acceleration,
	Inclination,
	LightIntensity,
	UVindex,
	Force,
	Torque,
	Weight,
	RMS,
	UNKNOWN;
}
