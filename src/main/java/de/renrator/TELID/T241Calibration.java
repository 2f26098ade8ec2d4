package de.renrator.TELID;

/**
 * The T241Calibration class is calibration structure for T241A series.
 * 
 */
public class T241Calibration {
	
	/**
	 * First calibration constant C1.
	 */
	public int C1;
	/**
	 * Second calibration constant C2.
	 */
	public int C2;
	/**
	 * Third calibration constant C3.
	 */
	public int C3;
	/**
	 * Fourth calibration constant C4.
	 */
	public int C4;
	/**
	 * Fifth calibration constant C5.
	 */
	public int C5;
	/**
	 * Sixth calibration constant C6.
	 */
	public int C6;	
	
	/**
	 * Instantiates a new T241A Calibration.
	 */
	public T241Calibration() {
		// All constants stay zero until calibration bytes are parsed.
		this.C1 = 0;
		this.C2 = 0;
		this.C3 = 0;
		this.C4 = 0;
		this.C5 = 0;
		this.C6 = 0;
	}
	
	/**
	 * Instantiates a new T241A Calibration based on the given calibration bytes.
	 *
	 * @param _inData the calibration bytes
	 * @throws Exception The size of the byte array is smaller than 14 bytes or element field doesn't match the requirement
	 */
	public T241Calibration(byte[] _inData) throws Exception {
		// The layout needs 14 bytes: a two-byte header and six two-byte constants. Extra bytes are
		// ignored, and null input throws NullPointerException.
		if(_inData.length < 14)
			throw new Exception("Not enough calibration bytes");			
		// The header must be 0x04 0x00; T243Calibration expects 0x04 0x01 instead.
		if ((_inData[0] != 0x04) )
			throw new Exception("Error in calibration bytes");					
		if (( _inData[1] != 0x00))
			throw new Exception("Error in calibration bytes");					
		// Each constant is an unsigned big-endian 16-bit value from 0 to 65535, e.g. 0x12 0x34
		// gives 4660. Masking with 0xFF stops sign extension, so 0xFF 0xFF gives 65535, not -1.
		C1 = ((_inData[2] & 0xFF) << 8) + (_inData[3] & 0xFF);
		C2 = ((_inData[4] & 0xFF) << 8) + (_inData[5] & 0xFF);
		C3 = ((_inData[6] & 0xFF) << 8) + (_inData[7] & 0xFF);
		C4 = ((_inData[8] & 0xFF) << 8) + (_inData[9] & 0xFF);
		C5 = ((_inData[10] & 0xFF) << 8) + (_inData[11] & 0xFF);
		C6 = ((_inData[12] & 0xFF) << 8) + (_inData[13] & 0xFF);			
	}
}
