package de.renrator.utils;

import de.renrator.functions.subfunctions.ISO14443A_3000;
import de.renrator.functions.subfunctions.NTAG_3000;
import de.renrator.functions.subfunctions.Reader_3000;
import de.renrator.functions.subfunctions.Transparent_3000;
import de.renrator.interfaces.CommunicationInterface;

/**
 * Holds the UID and SAK from an ISO14443A selection; the UID array is stored and returned as
 * given, not copied.
 */
public class ISO14443A_UidSak
{

	//
	//Fields
	//
	private final byte[] uid;
	private final byte sak;
	
	
	
	//
	//Constructor
	//
	public ISO14443A_UidSak(byte[] _uid, byte _sak)
	{
		uid = _uid;
		sak = _sak;
	}
	
	
	
	//
	//Property Getters
	//
	public byte[] getUid()
	{
		return uid;
	}
	
	public byte getSak()
	{
		return sak;
	}
	
	/**
	 * Only relevant in case that getTagType() would deliver an unspecified tag type
	 */
	public boolean getIsFurtherCommunicationNeededToGetTagType()
	{
		// 0x3A combines the four SAK bits that getTagType tests before it falls through (0x02,
		// 0x08, 0x10, 0x20), so both must stay in step.
		return 	(sak & 0x3A) == 0;
	}
	
	/**
	 * Returns the specific Tag Type by only using constructor info 
	 * @return
	 * Returns the unspecified ISO14443A tag type if further communication is needed. Then this 
	 * function can't deliver detailed Tag Type info.
	 */
	public int getTagType()
	{
		return getTagType(null);
	}
	
	
	/**
	 * Returns the specific Tag Type by checking the sak bits and,
	 * if parameter is not null, by doing limited communication tests
	 * @param _comm
	 * Can be <b>null</b>. In that case it behaves like <b>getTagType()</b> 
	 * ({@link ISO14443A_UidSak#getTagType()})
	 * @return 
	 * Returns a detailed tag type
	 */
	public int getTagType(CommunicationInterface _comm)
	{
		// Check order matters: 0x02 wins over every other bit, and 0x08 is tested before 0x10, so
		// SAK 0x18 yields MIFARE_CLASSIC_4K, not MIFARE_PLUS_2K.
		if((sak & 0x02) != 0) return TagTypesEnum.ISO14443A;
		
		if((sak & 0x08) != 0)
		{
			if((sak & 0x10) != 0)
			{
				return TagTypesEnum.MIFARE_CLASSIC_4K;
			}
			
			if((sak & 0x01) != 0)
			{
				return TagTypesEnum.MIFARE_MINI;
			}
			
			return TagTypesEnum.MIFARE_CLASSIC_1K;
		}
		
		if((sak & 0x10) != 0)
		{
			if((sak & 0x01) != 0)
			{
				return TagTypesEnum.MIFARE_PLUS_4K;
			}
			return TagTypesEnum.MIFARE_PLUS_2K;
		}
		
		if((sak & 0x20) != 0) return TagTypesEnum.MIFARE_DESFIRE_2K;
		
		//
		/*
		 * SAK has no results anymore
		 */
		//
		
		if(_comm != null)
		{
			//get NTAG specific data via a GetVersion Command 
			try
			{
				// Only an exception leads to the probes below; a null result or an unlisted
				// subtype or size ends at MIFARE_UL.
				NTAG_VersionInfo ntagVersionInfo = NTAG_3000.NTAG_GetVersion(_comm);
				if(ntagVersionInfo != null)
				{
					switch(ntagVersionInfo.getProductSubType())
					{
						case 1:
							switch(ntagVersionInfo.getStorageSize())
							{
								case 0x0B: return TagTypesEnum.NTAG_210;
								case 0x0E: return TagTypesEnum.NTAG_212;
							}
							break;
							
						case 2:
							switch(ntagVersionInfo.getStorageSize())
							{
								case 0x0F: return TagTypesEnum.NTAG_213;
								case 0x11: return TagTypesEnum.NTAG_215;
								case 0x13: return TagTypesEnum.NTAG_216;
							}
							break;

						case 5:
							switch(ntagVersionInfo.getStorageSize())
							{
								case 0x13: return TagTypesEnum.NTAG_I2C_1K;
								case 0x15: return TagTypesEnum.NTAG_I2C_2K;
							}
							break;
							
						case 4:
							switch(ntagVersionInfo.getStorageSize())
							{
								case 0x0F: return TagTypesEnum.NTAG_213F;
								case 0x13: return TagTypesEnum.NTAG_216F;
							}
							break;
					}
				}
			}
			catch(Exception ex)
			{
				boolean bIsUltralightC = false;
				try
				{
					if(ISO14443A_3000.readUID(_comm) != null)
					{
						byte[] response = Transparent_3000.execute(_comm, (byte)0x02, (byte)0x02, (byte)0x02, (byte)0x02, (byte)0, (byte) 10, null, new byte[] { (byte)0x1A, (byte)0x00 });
						// Set only for a 9-byte reply whose first byte is 0xAF; any exception
						// leaves it false.
						bIsUltralightC = response != null && response.length == 9 && response[0] == (byte)0xAF;
					}
				}
				catch(Exception ex4){}
				
				if(bIsUltralightC)
				{
					
					try //a potential crosstalk bug of a previous PICC version might need input of both TLP and transparent command to get device into specific state
					{    
						Reader_3000.readReaderID(_comm); 
						
						// An interruption during this pause is swallowed and MIFARE_UL_C is
						// still returned.
						Thread.sleep(50);
						
						ISO14443A_3000.readUID(_comm);
					}
					catch(Exception ex1){}
					
					return TagTypesEnum.MIFARE_UL_C;
					
				}
				
				try
				{
					// Reached only when bIsUltralightC is false; a non-null read of block 0x10
					// yields NTAG_203.
					if(ISO14443A_3000.readBlock(_comm, (byte)0x10) != null)
					{
					    return TagTypesEnum.NTAG_203;
					}
				}
				catch(Exception ex2){}
				
				try //a potential crosstalk bug of a previous PICC version might need input of both TLP and transparent command to get device into specific state
				{    
					ISO14443A_3000.readUID(_comm);
				}
				catch(Exception ex3){}
			}
		}
		
		// Returned when no SAK bit matched and either _comm is null or every probe failed.
		return TagTypesEnum.MIFARE_UL;
	}
	
}
