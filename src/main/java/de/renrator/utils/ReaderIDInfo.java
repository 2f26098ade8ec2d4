/*
 * Parses a reader ID response into a numeric reader ID and hardware and firmware version bytes,
 * and keeps the raw array for hex output. The firmware string prefers a HardwareInfo attached
 * through setHwInfo, so its result depends on whether that setter ran first. The hardware string
 * always comes from the raw bytes.
 */
package de.renrator.utils;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;

public class ReaderIDInfo
{
	
	//
	//Fields
	//
	private HardwareInfo hardwareInfo = null;
	private final byte[] rawBytes;
	private int readerID;
	private final byte hwMajor;
	private final byte hwMinor;
	private final byte fwMajor;
	private final byte fwMinor;
	private final byte idLengthFlag;
	
	
	
	//
	//Constructor
	//
	public ReaderIDInfo(byte[] _inData) throws MssException
	{
		// Bytes 0 to 7 are all read below, so shorter input throws CommunicationException before
		// any field is set.
		if(_inData.length < 8)
		{
			throw new CommunicationException();
		}
		
		this.readerID = 0;
		this.rawBytes = _inData;
		this.hwMajor = _inData[3];
		this.hwMinor = _inData[4];
		this.fwMajor = _inData[5];
		this.fwMinor = _inData[6];
		this.idLengthFlag = _inData[7];
	
		//ReaderID is little endian: 3 bytes if the length flag is set, else 2 bytes
		if ((this.idLengthFlag & 0xC0) == 0x80)
        {
            // Only the top two bits of byte 7 decide, and only the pattern 10 selects three bytes:
            // bytes 34 12 56 give 0x561234 with flag 0x80, but 0x1234 with flag 0x00 or 0xC0.
            this.readerID += _inData[0] & 0xff;
            this.readerID += (_inData[1] & 0xff) << 8;
            this.readerID += (_inData[2] & 0xff) << 16;
        }
        else
        {
            this.readerID += _inData[0] & 0xff;
            this.readerID += (_inData[1] & 0xff) << 8;
        }
	}
	
	
	
	//
	//Property Setters
	//
	public void setHwInfo(HardwareInfo hardwareInfo)
	{
		this.hardwareInfo = hardwareInfo;
	}
	
	
	
	//
	//Property Getters
	//
	public int getReaderID()
	{
		return this.readerID;
	}
	
	public String getHwInfo()
	{
		String hwInfo = "";
		// Adding 256 forces a three-digit hex string whose first digit is dropped, so each byte
		// prints as exactly two uppercase digits, for example 0x0A as 0A.
		hwInfo += Integer.toString(256 + (this.hwMajor & 0xff), 16).substring(1).toUpperCase();
		hwInfo += ".";
		hwInfo += Integer.toString(256 + (this.hwMinor & 0xff), 16).substring(1).toUpperCase();
		return hwInfo;
	}

	public String getFwInfo()
	{
		String fwInfo = "";
		if(this.hardwareInfo != null)
		{
			fwInfo = this.hardwareInfo.getFwInfo();
		}
		else
		{
			fwInfo += Integer.toString(256 + (this.fwMajor & 0xff), 16).substring(1).toUpperCase();
			fwInfo += ".";
			fwInfo += Integer.toString(256 + (this.fwMinor & 0xff), 16).substring(1).toUpperCase();
		}
		return fwInfo;
	}
	
	public byte[] getBytes()
	{
		return rawBytes;
	}

	/**
	 * Complete hardware information
	 * @return
	 * the hardware information or <b>null</b> in case that none was set before
	 */
	public HardwareInfo getHwInformation()
	{
		return hardwareInfo;
	}
	
	public String toHexString()
	{
		return HelperFunctions.bytesToHexStr(this.rawBytes);
	}

	@Override
	public String toString()
	{
		String rStr = "ReaderID: " + this.readerID + "\n";
		rStr += "HW Info: " + getHwInfo() + "\n";
		rStr += "FW Info: " + getFwInfo();
		return rStr;
	}
	
	
}
