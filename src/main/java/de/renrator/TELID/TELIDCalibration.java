package de.renrator.TELID;

/**
 * The TELIDCalibration class. Holds the calibration of a TELID transponder together with its serial number.
 * 
 */
public class TELIDCalibration {
	/** The serial number in Hex String */
	private String serialNumber;
	/** The calibration dependent on transponder model */
	private Object calibration;
	
	/**
	 * Instantiates a new TELID calibration. 
	 * The calibration in depend on transponder model will be T241Calibration or T243Calibration.
	 * 
	 * @param _serNum the serialnumber in Hex String
	 * @param _calibration the calibration class
	 */
	public TELIDCalibration(String _serNum, Object _calibration) {
		// Both values are stored as given, without checks, so either may be null. Callers cast the
		// calibration to T241Calibration or T243Calibration.
		serialNumber=_serNum;
		calibration = _calibration;
	}
	
    /**
     * Get the serialnumber
     *
     * @return the serialnumber
     */
    public String getSerialNumberString() {
		return serialNumber;
	}

	/**
	 * Set the serialnumber
	 * 
	 * @param serialNumber the serialnumber
	 */
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
     * Get the calibration
     *
     * @return the calibration
     */
	public Object getCalibration() {
		// The stored object itself is returned, so changes made through it affect this instance.
		return calibration;
	}

	/**
	 * Set the calibration
	 * 
	 * @param calibration the calibration
	 */
	public void setCalibration(Object calibration) {
		// Any object is accepted; nothing here checks that it is a T241Calibration or
		// T243Calibration.
		this.calibration = calibration;
	}
}
