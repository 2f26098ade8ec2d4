/*
 * Unpacks a GetVersion response into seven read-only byte fields: byte 0 is skipped, and bytes 1
 * to 7 map in order to vendor, product type, subtype, major and minor version, storage size and
 * protocol type.
 */
package de.renrator.utils;

public class NTAG_VersionInfo
{
	
	//
	//Fields
	//
		private final byte vendorID;
		private final byte productType;
		private final byte productSubType;
		private final byte productVersionMajor;
		private final byte productVersionMinor;
		private final byte storageSize;
		private final byte protType;
		
		
		
	//
	//Constructor
	//
	public NTAG_VersionInfo(byte[] _NTAG_getVersionBytes)
	{	    
		// The input is not length-checked, so an array shorter than 8 bytes throws
		// ArrayIndexOutOfBoundsException here.
		this.vendorID = _NTAG_getVersionBytes[1];
		this.productType = _NTAG_getVersionBytes[2];
		// Subtype and storage size are the two values ISO14443A_UidSak matches to tell NTAG
		// variants apart.
		this.productSubType = _NTAG_getVersionBytes[3];
		this.productVersionMajor = _NTAG_getVersionBytes[4];
		this.productVersionMinor = _NTAG_getVersionBytes[5];
		this.storageSize = _NTAG_getVersionBytes[6]; 
		this.protType = _NTAG_getVersionBytes[7];
	}



	//
	//Property Getters
	//
	public byte getVendorID()
	{
		return this.vendorID;
	}

	public byte getProductType()
	{
		return this.productType;
	}

	public byte getProductSubType()
	{
		return this.productSubType;
	}

	public byte getProductVersionMajor()
	{
		return this.productVersionMajor;
	}

	public byte getProductVersionMinor()
	{
		return this.productVersionMinor;
	}

	public byte getStorageSize()
	{
		return this.storageSize;
	}

	public byte getProtType()
	{
		return this.protType;
	}

	
}
