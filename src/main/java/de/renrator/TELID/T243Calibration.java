package de.renrator.TELID;

import java.nio.ByteBuffer;

/**
 * The T243Calibration class is calibration structure for T243A series.
 * 
 */
public class T243Calibration {
	/** Time value. */
	public int Time;
	/** Max pressure value. */
	public float Pmax;
	/** Min pressure value. */
	public float Pmin;
	/** Max temperature value. */
	public float Tmax;
	/** Min temperature value. */
	public float Tmin;
	
	/**
	 * Instantiates a new T243Calibration.
	 */
	public T243Calibration() {
		this.Time = 0;
		this.Pmax = 0;
		this.Pmin = 0;
		this.Tmax = 0;
		this.Tmin = 0;
	}
	
	/**
	 * Instantiates a new T243Calibration based on the given calibration bytes.
	 *
	 * @param _inData the calibration bytes
	 * @throws Exception Error in calibration bytes
	 */
	public T243Calibration(byte[] _inData) throws Exception {
		// The layout needs 20 bytes: a two-byte header, a two-byte time and four 4-byte floats.
		// Extra bytes are ignored.
		if (_inData.length < 20)
			throw new Exception("Not enough calibration bytes");			
		if (_inData[0] != 0x04)
			throw new Exception("Error in calibration bytes");					
		// A second header byte of 0x01 separates this layout from the T241 one, which uses 0x00.
		if (_inData[1] != 0x01)
			throw new Exception("Error in calibration bytes");					
		// Time is an unsigned big-endian 16-bit value from 0 to 65535.
		Time = ((_inData[2] & 0xFF) << 8) + (_inData[3] & 0xFF);
		byte[] floatBytes = new byte[16];
		System.arraycopy(_inData, 4, floatBytes, 0, 16);
		// A wrapped ByteBuffer reads big-endian, so each float is taken as big-endian IEEE 754.
		ByteBuffer buffer = ByteBuffer.wrap(floatBytes);
		// The bytes hold Pmin, Pmax, Tmin, Tmax in this order, which differs from the field order;
		// reordering these reads swaps values.
		this.Pmin = buffer.getFloat();
		this.Pmax = buffer.getFloat();
		this.Tmin = buffer.getFloat();
		this.Tmax = buffer.getFloat();					
	}
}
