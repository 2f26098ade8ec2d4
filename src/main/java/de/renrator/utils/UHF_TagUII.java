/*
 * Splits a tag's PC/EPC bytes into the 2-byte PC word, an optional 2-byte XPC when bit 0x02 of the
 * first PC byte is set, an optional 2-byte extension when the XPC's top bit is set, and the
 * remaining UII bytes. Accessors read PC bits as the UID/EPC flag, AFI or attribute bits. getUid
 * parses the UII as a DIN15459_UID and returns its most specific QC or MSS form, which toString
 * and the QC/MSS predicates rely on.
 */
package de.renrator.utils;

public class UHF_TagUII implements Cloneable
{
	private byte[] pc;
	private byte[] xpc;
	private byte[] xpcExtension;
	private byte[] uii;
	
	public UHF_TagUII(byte[] _pcEpcBytes)
	{
		// Each stage checks the length before reading. For example, 5 bytes with both flags set
		// fail the 6-byte check, while input of exactly header length leaves an empty UII.
		if (_pcEpcBytes.length < 2) throw new IllegalArgumentException("Not enough bytes!");
		pc = new byte[2];
		pc[0] = _pcEpcBytes[0];
		pc[1] = _pcEpcBytes[1];
		int iOffset = 2;

		if ((pc[0] & 0x02) != 0) // XPC present
		{
			if (_pcEpcBytes.length < 4) throw new IllegalArgumentException("Not enough bytes!");
			xpc = new byte[2];
			xpc[0] = _pcEpcBytes[2];
			xpc[1] = _pcEpcBytes[3];
			iOffset = 4;
			
			if ((xpc[0] & 0x80) != 0) // XPC has extension
			{
				if (_pcEpcBytes.length < 6) throw new IllegalArgumentException("Not enough bytes!");
				xpcExtension = new byte[2];
				xpcExtension[0] = _pcEpcBytes[4];
				xpcExtension[1] = _pcEpcBytes[5];
				iOffset = 6;
			}
		}
		uii = new byte[_pcEpcBytes.length - iOffset];
		System.arraycopy(_pcEpcBytes, iOffset, uii, 0, _pcEpcBytes.length - iOffset);
	}
	
	@Override
	public UHF_TagUII clone() throws CloneNotSupportedException
	{
		final UHF_TagUII clone = (UHF_TagUII)super.clone();
    	clone.pc = pc.clone();
    	// xpc and xpcExtension stay null when absent, so they are only copied when present, and
    	// the clone shares no arrays.
    	if (xpc != null) { clone.xpc = xpc.clone(); } else { clone.xpc = null; }
    	if (xpcExtension != null) { clone.xpcExtension = xpcExtension.clone(); } else { clone.xpcExtension = null; }
    	clone.uii = uii.clone();
    	return clone;
	}
	
	public boolean getIsUid() { return ((pc[0] & 0x01) != 0); } // true if first bit of PC is set.
	public boolean getIsEpc() { return !getIsUid(); } // true if first bit of PC is NOT set.
	public byte getAFI() { return pc[1]; }
	/**
	 * For EPC tags the seven high bits of pc[1] are shifted down. For example, 0xA5 gives 0x52.
	 */
	public byte GetEpcAttributeBits() { return getIsEpc() ? (byte)((pc[1] & 0xFE) >> 0x01) : 0x00; }
	public boolean getIsEpcHazMat() { return getIsEpc() ? ((pc[1] & 0x01) != 0) : false; }
	
	/**
	 * Any exception thrown while parsing the UII as a UID turns into false.
	 */
	public boolean getIsUid_QC()
	{
		try
		{
			return (getIsUid() ? getUid().getIsQcUid() : false);
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	public boolean getIsUid_Mss()
	{
		try
		{
			return (getIsUid() ? getUid().getIsMssUid() : false);
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Returns the internal array, so changes a caller makes to it alter this object.
	 */
	public byte[] getPcBytes()  { return pc; }
	public byte[] getXpcBytes()  
	{
		byte[] allXpcBytes = new byte[4];
		System.arraycopy(xpc, 0, allXpcBytes, 0, xpc.length);
		System.arraycopy(xpcExtension, 0, allXpcBytes, xpc.length, xpcExtension.length);
		return allXpcBytes;
	}
	public byte[] getUiiBytes() { return uii; }
	
	@Override
	public String toString()
	{
		// Adding 0x100 and then dropping the first digit pads each byte to two hex digits. For
		// example, 0x0A becomes "10a" and then "0A".
		String sResult = "PC: 0x" + Integer.toString((pc[0] & 0xFF) + 0x100, 16).substring(1).toUpperCase() + 
			Integer.toString((pc[1] & 0xFF) + 0x100, 16).substring(1).toUpperCase();
		if (xpc != null)
		{
			sResult += ", XPC: ";
			sResult += "0x" + Integer.toString((xpc[0] & 0xFF) + 0x100, 16).substring(1).toUpperCase() + 
				Integer.toString((xpc[1] & 0xFF) + 0x100, 16).substring(1).toUpperCase();
			
			if (xpcExtension != null)
			{
				// The extension digits are appended right after the XPC digits with no separator.
				sResult += Integer.toString((xpcExtension[0] & 0xFF) + 0x100, 16).substring(1).toUpperCase() + 
					Integer.toString((xpcExtension[1] & 0xFF) + 0x100, 16).substring(1).toUpperCase();
			}
		}
		sResult += " | UII: ";
		if (getIsUid())
		{
			sResult += getUid().getUidString();
		}
		else
		{
			sResult += HelperFunctions.bytesToHexStr(uii);
		}
		
		return sResult;
	}
	
	/**
	 * EPC tags get null. The MSS form is only checked inside the QC form.
	 */
	public DIN15459_UID getUid()
	{
		if (!getIsUid()) return null; // Not a UID!
		
		DIN15459_UID uid = new DIN15459_UID(uii);
		if (uid.getIsQcUid())
		{
			DIN15459_UID_QC qcUid = uid.getQcUid();
			if (qcUid.getIsMssUid())
			{
				return qcUid.getMssUid();
			}
			else
			{
				return qcUid;
			}
		}
		else
		{   
			return uid;
		}
	}		
}
