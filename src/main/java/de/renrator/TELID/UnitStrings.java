/*
 * Turns a unit into its display text, either from a Units constant or from a type identifier
 * string such as "10Y". Both lookups are stateless, and any value without a case throws an
 * Exception reading "Unit not implemented".
 */
package de.renrator.TELID;

public class UnitStrings {
	
	/**
	 * Units.UNKNOWN has no case here, so it throws rather than giving an empty string; UV_UVI is
	 * the only constant that maps to "". A null argument makes the switch throw a
	 * NullPointerException.
	 */
	protected static String getUnitString(Units _unit) throws Exception {
		switch(_unit) {
			case AP_MPa: return "MPa";
			case AP_Pa: return "Pa";
			case AP_atm: return "atm";
			case AP_bar: return "bar";
			case AP_hPa: return "hPa";
			case AP_kPa: return "kPa";
			case AP_mbar: return "mbar";
			case AP_mmHg: return "mmHg";
			case AP_psi: return "psi";
			case Acc_g: return "g";
			case Acc_mg: return "mg";
			case Acc_microg: return "\u00B5g";
			case EC_Amp: return "A";
			case EC_mA: return "mA";
			case EC_microA: return "\u00B5A";
			case ECh_Q: return "Q";
			case ER_Ohm: return "\u2126";
			case ER_MOhm: return "M\u2126";
			case ER_kOhm: return "k\u2126";
			case EV_Volts: return "V";
			case EV_mVolts: return "mV";
			case EV_microVolts: return "\u00B5V";
			case EV_nV: return "nV";
			case Inc_Grad: return "\u00B0";
			case Inc_Min: return "\u2032";
			case Inc_Sec: return "\u2033";			
			case LI_lux: return "lux";
			case LI_klux: return "klux";
			case RH_Percentage: return "%";
			case Temp_GradCelsius: return "\u00B0C";
			case Temp_GradFahrenheit: return "\u00B0F";
			case Temp_GradRankine: return "\u00B0R";
			case Temp_Kelvin: return "K";
			case WC_VWC: return "%";
			case UV_UVI: return "";
			case F_Newton: return "N";
			case F_kNewton: return "kN";
			case To_Nm: return "Nm";
			case To_kNm: return "kNm";
			// We_Grams and Acc_g both return "g", so the text alone cannot tell weight from
			// acceleration.
			case We_Grams: return "g";
			default: throw new Exception("Unit not implemented");
		}
	}
	
	/**
	 * Identifiers must match exactly, trailing "Y" included: "10Y" gives "%", while "010Y" or
	 * "10y" throw. Some identifiers that parseFromTypeIdentifier accepts still throw here; for
	 * example "3Y" is Temperature there (3 < 10) but has no case.
	 */
	protected static String getUnitString(String s) throws Exception {
		switch(s) {
			case "23Y": return "MPa";
			case "26Y": return "Pa";
			case "20Y": return "bar";
			case "25Y": return "hPa";
			case "24Y": return "kPa";
			case "21Y": return "mbar";
			case "22Y": return "psi";
			case "72Y": return "\u00B5g";
			case "42Y": return "\u00B5A";
			case "50Y": return "Q";
			case "62Y": return "M\u2126";
			case "61Y": return "k\u2126";
			case "60Y": return "\u2126";
			case "71Y": return "mg";
			case "70Y": return "g";
			case "32Y": return "\u00B5V";
			case "33Y": return "nV";
			case "40Y": return "A";
			case "31Y": return "mV";
			case "30Y": return "V";
			case "81Y": return "\u2032";
			case "82Y": return "\u2033";
			case "91Y": return "klux";
			case "90Y": return "lux";
			case "41Y": return "mA";
			case "110Y": return "N";
			case "111Y": return "kN";
			case "10Y": return "%";
			case "120Y": return "Nm";
			case "121Y": return "kNm";
			case "11Y": return "%";
			case "1Y": return "\u00B0C";
			case "2Y": return "\u00B0F";
			case "80Y": return "\u00B0";
			case "100Y": return "";
			default: throw new Exception("Unit not implemented");
		}
	}
}
