package de.renrator.utils;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;

public class HardwareInfo
{
	private final byte[] rawBytes;
	private final byte[] deviceType;
	private final byte hwConfig;
	private final byte hwIndex;
	private final byte fwConfig;
	private final byte fwIndex;
	private final byte fwBuild;
	
	private final byte protocolMask;
	private ASICInfo[] asics = new ASICInfo[0];
	
	public HardwareInfo(byte[] _inData) throws MssException
	{
		// Check if length of input is correct:
		if(_inData.length < 9)
		{
			throw new CommunicationException();
		}
		
		rawBytes = _inData;
		
		// Extract data:
		
		// Bytes 0 and 1:
		deviceType = new byte[2];
		deviceType[0] = _inData[0];
		deviceType[1] = _inData[1];
		
		// Bytes 2 and 3:
		hwConfig = _inData[2];
		hwIndex = _inData[3];

		// Bytes 4, 5 and 6:
		fwConfig = _inData[4];
		fwIndex = _inData[5];
		fwBuild = _inData[6];
		
		// Byte 7:
		protocolMask = _inData[7];
		
		// Byte 8: Number of ASICs:
		if(_inData[8] > 0)
		{
			asics = new ASICInfo[_inData[8]];

			byte asicLen;
			byte[] asicInfoBytes;
			byte currByte = 9;
			for(int i=0; i<asics.length; i++)
			{
				// The first byte of each ASIC-info block represents its length:
				asicLen = _inData[currByte];
				asicInfoBytes = new byte[asicLen];
				
				for(int j=0; j<asicLen; j++)
				{
					asicInfoBytes[j] = _inData[(currByte + 1 + j)];
				}
				
				asics[i] = new ASICInfo(asicInfoBytes);
				
				// move to next ASIC-info block; +1 to skip the length byte:
				currByte += asicLen + 1;
			}
		}
	}
	
	public String getDeviceType()
	{
		String ret = "";
		
		// +256 to make sure, that exactly two digits are returned:
		ret += Integer.toString((deviceType[0] & 0xFF) + 256, 16).substring(1).toUpperCase();
		ret += ".";
		ret += Integer.toString((deviceType[1] & 0xFF) + 256, 16).substring(1).toUpperCase();
		return ret;
	}
	
	public String getHwInfo()
	{
		// HW Info bytes:
		String ret = "";
		
		// +256 to make sure, that exactly two digits are returned:
		ret += Integer.toString((hwConfig & 0xFF) + 256, 16).substring(1).toUpperCase();		
		ret += ".";
		// +256 to make sure, that exactly two digits are returned:
		ret += Integer.toString((hwIndex & 0xFF) + 256, 16).substring(1).toUpperCase();
		return ret;
	}
	
	public String getFwInfo()
	{
		// FW Info bytes:
		String ret = "";
		
		// +256 to make sure, that exactly two digits are returned:
		ret += Integer.toString((fwConfig & 0xFF) + 256, 16).substring(1).toUpperCase();		
		ret += ".";
		// +256 to make sure, that exactly two digits are returned:
		ret += Integer.toString((fwIndex & 0xFF) + 256, 16).substring(1).toUpperCase();
		ret += ".";
		// +256 to make sure, that exactly two digits are returned:
		ret += Integer.toString((fwBuild & 0xFF) + 256, 16).substring(1).toUpperCase();
		return ret;
	}

	public byte[] getBytes()
	{
		return rawBytes;
	}

	public String toHexString()
	{
		return HelperFunctions.bytesToHexStr(rawBytes);
	}

	@Override
	public String toString()
	{
		// general device info:
		String ret = "Device Type: " + getDeviceType()+"\n";
		ret += "HW Info: " + getHwInfo()+"\n";
		ret += "FW Info: " + getFwInfo()+"\n";

		// supported protocol info:
		ret += "Supported Protocol(s):\n";
		if((protocolMask & 0x01) != 0x00)
		{
			ret += "   Protocol 2000\n";
		}
		if((protocolMask & 0x02) != 0x00)
		{
			ret += "   Protocol 3000\n";
		}
		if((protocolMask & 0x04) != 0x00)
		{
			ret += "   Protocol 4.1\n";
		}
		
		// ASIC info:
		ret += "ASIC(s):\n";
		StringBuilder tmpSB = new StringBuilder(ret);
		for (ASICInfo asic : asics)
		{
			tmpSB.append(asic.toString());
			tmpSB.append("\n");
		}
		return tmpSB.toString();
	}
}
