package de.renrator.TELID;

/**
 * Definition of all possible units of TELID sensors, e.g. degrees Celsius, Fahrenheit, Kelvin.
 * 
 */
public enum Units {
	/** The ISO unit degrees Celsius	
	 * This unit must be used for all temperatures, when performing this kind of temperature conversion:
	 * 	Kelvin to degrees Celsius, K - 273,15 = °C.
	 */
	Temp_GradCelsius,	
	/** The ISO unit degrees Fahrenheit. */
	Temp_GradFahrenheit,
	/** The ISO unit K (symbol, do not use °K). 
	 * To be used, when performing this kind of temperature conversion: °C + 273,15 = K.
	 */
	Temp_Kelvin,
	/** The ISO unit degrees Rankine. */
	Temp_GradRankine,
	/** Percentage. 
	 * To be used for measurements of relative humidity.
	 */
	RH_Percentage,
	/** Percentage
	 * To be used for measurements of water content.
 	 */
	WC_VWC,
	/**	The ISO unit bar. */
	AP_bar,
	/** If the unit bar is too large for the actual magnitude, the submultiple mbar can be used.
	 */
	AP_mbar,
	/** The non-ISO unit psi is only to be used, if the local legislation specifies pressure measurements in psi. */	
	AP_psi,
	/** The ISO unit megapascal.
	 * To be used whenever possible.
	 */ 
	AP_MPa,
	/** In order to avoid large numbers and too many decimals, the smaller unit kPa can be used instead. */
	AP_kPa,
	/** The ISO recommended unit for meteorologic purposes. */
	AP_hPa,
	/** The ISO unit pascal. Rarely used due to impractically large numbers for the usual applications. */
	AP_Pa,
	/** The non-ISO unit (standard) atmosphere (atm) must not be used unless the local legislation specifies pressure measurements in 'atm', 'torr' or 'mmHg'. */
	AP_atm,
	/** The non-ISO unit millimetre of mercury (mmHg) must not be used unless the local legislation specifies pressure measurements in 'atm', 'torr' or 'mmHg'. */
	AP_mmHg,
	/** The ISO unit volt. */
	EV_Volts,	
	/** Millivolt */
	EV_mVolts,
	/** Microvolt */
	EV_microVolts,
	/** The non-ISO unit Nanovolt. */
	EV_nV,
	/** The ISO unit amperes.
	 * Amp should be used carefully due to confusion with the (non-ISO) unit 'A' for the amount of substance in chemistry.
	 */		 
	EC_Amp,
	/** For smaller values than EC_Amp, the submultiples milliampere, microampere (and nanoampere) may be useful. */
	EC_mA,		
	/** For smaller values than EC_Amp, the submultiples milliampere, microampere (and nanoampere) may be useful. */
	EC_microA,
	/** The ISO unit coulomb (electric charge). */
	ECh_Q,
	/** The ISO unit ohm. */
	ER_Ohm,
	/** The larger submultiple kOhm is frequently used for typical measurement ranges. */
	ER_kOhm,
	/** The larger submultiple MOhm is frequently used for typical measurement ranges. */
	ER_MOhm,
	/** The ISO unit g, symbolizing the gravitation of Earth, is commonly accepted, but not mentioned in current transitional editions of the ISO document*/
	Acc_g, 
	/**
	 * Milli-g, one thousandth of Acc_g. UnitStrings gives "mg" for it, the same text as for
	 * identifier "71Y". Acc_g and We_Grams both give "g", so a unit string alone cannot tell
	 * acceleration from weight.
	 */
	Acc_mg,
	/** \u00B5g */
	Acc_microg,
	/** The ISO unit degrees. */
	Inc_Grad,
	/** The ISO unit prime (essentially a degrees submultiple). */
	Inc_Min,
	/** The ISO unit double prime (a prime submultiple). */
	Inc_Sec,
	/** The ISO unit lux. */
	LI_lux,
	/** Kilolux. */
	LI_klux,
	/** UV light measured in UV Index */
	UV_UVI,
	/** The unit newton. */
	F_Newton,
	/** Kilonewton. */
	F_kNewton,
	/** The unit newton meter. */
	To_Nm,
	/** Kilonewton meter. */
	To_kNm,
	/** The unit gram. */
	We_Grams,
	/** The unknown unit <b>UNKNOWN</b> is a synonym for no unit, i.e. a parameter with the enum "UNKNOWN" has no unit. */
	UNKNOWN
}
