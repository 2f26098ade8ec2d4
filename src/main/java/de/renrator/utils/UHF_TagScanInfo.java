/*
 * Holds one tag read: the antenna number, the parsed PC/XPC/UII block and an RSSI value. Static
 * factories build it from raw reader bytes. The RSSI variant strips a 2- or 3-byte RSSI prefix,
 * choosing its length by whether the total length is even or odd, and decodes it. The plain
 * variant stores negative infinity to mean "no RSSI", which toString then leaves out. clone
 * deep-copies the UII.
 */
package de.renrator.utils;

import java.util.Arrays;

public class UHF_TagScanInfo implements Cloneable
{	
	private int antennaNumber;
	private UHF_TagUII uii;
	private double rssi;
	
	public UHF_TagScanInfo(byte[] _pcEpcBytes, int _antNumber, double _rssi)
	{
		antennaNumber = _antNumber;
		uii = new UHF_TagUII(_pcEpcBytes);
		rssi = _rssi;
	}
	
	public UHF_TagUII getUII() { return uii; }
	public int getAntennaNumber() { return antennaNumber; }
	public double getRSSI() { return rssi; }
	
	@Override
    public String toString()
    {
	    String sResult = "Ant: " + antennaNumber + " - ";
		sResult += uii.toString();
		if (rssi > Double.NEGATIVE_INFINITY)
		{
			sResult += ", RSSI = ";
			sResult += Double.toString(rssi);
		}
		return sResult;
    }
	
	@Override
	public UHF_TagScanInfo clone() throws CloneNotSupportedException
	{
		final UHF_TagScanInfo clone = (UHF_TagScanInfo)super.clone();
    	clone.uii = uii.clone();
    	clone.antennaNumber = antennaNumber;
    	clone.rssi = rssi;
    	return clone;
	}
	
	public static UHF_TagScanInfo initializeNew_PcEpcAntennaRssi(byte[] _pcEpcRssiBytes, int _antNumber)
	{
		if (_pcEpcRssiBytes == null) return null;
		double dRSSI;
		byte[] bEpcOnlyBytes;
		// The RSSI bytes come first. For example, a 13-byte array is odd, so 3 RSSI bytes are
		// decoded and the other 10 go to the UII parser.
		if (_pcEpcRssiBytes.length % 2 == 0) // RSSI has 2 bytes.
		{
			bEpcOnlyBytes = new byte[_pcEpcRssiBytes.length - 2];
			System.arraycopy(_pcEpcRssiBytes, 2, bEpcOnlyBytes, 0, _pcEpcRssiBytes.length - 2);
			dRSSI = decodeRssi(Arrays.copyOf(_pcEpcRssiBytes, 2));
		}
		else // RSSI has 3 bytes.
		{
			bEpcOnlyBytes = new byte[_pcEpcRssiBytes.length - 3];
			System.arraycopy(_pcEpcRssiBytes, 3, bEpcOnlyBytes, 0, _pcEpcRssiBytes.length - 3);
			dRSSI = decodeRssi(Arrays.copyOf(_pcEpcRssiBytes, 3));
		}
		return new UHF_TagScanInfo(bEpcOnlyBytes, _antNumber, dRSSI);
	}
	
	public static UHF_TagScanInfo initializeNew_PcEpcAntenna(byte[] _pcEpcBytes, int _antNumber)
	{
		if (_pcEpcBytes == null) return null;
		return new UHF_TagScanInfo(_pcEpcBytes, _antNumber, Double.NEGATIVE_INFINITY);
	}
	
	private static double decodeRssi(byte[] rssiBytes) 
	{
		// In the 3-byte form with a zero lead byte, bytes 1 and 2 form a 16-bit two's complement
		// count of tenths. For example, 0xFF 0x38 gives 32568, minus 32768 is -200, which is
		// returned as -20.0.
		if ((rssiBytes.length == 3) && (rssiBytes[0] == 0x00)) 
		{
	    	int rssivalue = ((rssiBytes[1] & 0x7f) << 8) + (rssiBytes[2] & 0xff);
	    	if ((rssiBytes[1] & 0x80) != 0)
	    	{
	    		rssivalue = rssivalue-32768;
	    	}
	    	return rssivalue/10.0;
	    }
	    else 
	    {
			// Read Current Channel
			final int channel = ((rssiBytes[1] & 0xc0) >> 6)*3;
			// Read direction bit. -1 if bit is cleared. + 1 otherwise
			final int direction = ((rssiBytes[1] & 0x20) == 32)? 1 : -1;
			// Read LNA Gain bit.
			final int lnaGain = (((rssiBytes[1] & 0x1c) >> 2) * 3);
			// Read PGA Gain bit.
			int pgaGain;
			// All other inputs read only bytes 0 and 1. Bits 1-0 of byte 1 pick the base gain, and
			// the value 3 yields negative infinity.
			switch (rssiBytes[1] & 0x03)
			{
				case 0:
					pgaGain = 71 + lnaGain + (direction*channel);
					break;
				case 1:
					pgaGain = 62 + lnaGain + (direction*channel);
					break;
				case 2:
					pgaGain = 80 + lnaGain + (direction*channel);
					break;
				default:
					pgaGain = Integer.MIN_VALUE;
					break;
			}
			// Check valid gain
			if (pgaGain==Integer.MIN_VALUE)
			{
				return Double.NEGATIVE_INFINITY;
			}
			// Estimate PWR level
			double msbByte = (rssiBytes[0] & 0xF0) >> 4; 
			double lsbByte = rssiBytes[0] & 0x0F; 
			// Example: byte 0 = 0x43 gives msb 4 and lsb 3, so 4*2.1 + 10*log10(10^-0.1 + 1) is
			// about 8.4 + 2.54 = 10.94.
			double pwr = Math.max(lsbByte,msbByte)*2.1+10*Math.log10(Math.pow(10,-Math.abs(lsbByte-msbByte)/10)+1);
	
			// Return Current RSSI
			return pwr - pgaGain - 3;
		}
	}
}
