package de.renrator.utils;

/**
 * This class provides access to the parameters of each tag.
 * 
 */
public class TagParameters
{

	/**
	 * The name of the tag type
	 */
	public final String Name;
	
	/**
	 * The name of the tag manufacturer
	 */
	public final String Manufacturer;

	/**
	 * The maximum length that can be addressed as User Memory 
	 */
	public final int _imaxlength;

	/**
	 * The length of a block.
	 */
	public final int _iblocklength;

	/**
	 * The type of the tag.
	 */
	public final int _itagtype;
	
	/**
	 * The system the tag belongs to.
	 */
	public final String System;
	
	/**
	 * The offset within the memory
	 */
	public final int _offset;
	
	/**
	 * Fills every field from a fixed table keyed by TAG_TYPE, whose codes match the constants in
	 * TagTypesEnum (22 = 0x16 = EM4135, 240 = 0xF0 = IID2000). An unlisted code never throws; it
	 * yields the Unknown parameters. In every case _imaxlength is a whole number of blocks, e.g.
	 * 288 / 8 = 36 for case 22 and 0x70 / 4 = 28 for case 4. Keep that when adding a case.
	 */
	public TagParameters(int TAG_TYPE) {
		switch (TAG_TYPE)
		{
		case TagTypesEnum.EM4135:
			// iID-M (EM4135)
			Name = "iID\u00AE-M";
			Manufacturer = "renrator";
			_imaxlength = 288; 
			_iblocklength = 8;
			_itagtype = TAG_TYPE;
			System = "ISO 15696 compatible";
			// _offset depends on the family: 13 here, 3 for PicoTag and my-D custom mode, 4 for
			// ISO14443A, NTAG and MIFARE, and 0 elsewhere.
			_offset = 13;
			break;

		case TagTypesEnum.IIDA:
			// iID-A
			Name = "iID\u00AE-A";
			Manufacturer = "renrator";
			_imaxlength = 1024; 
			_iblocklength = 4;
			_itagtype = TAG_TYPE;
			System = "iID\u00AE-A";
			_offset = 0;
			break;

		case TagTypesEnum.IID2000:
			// iID-2000
			Name = "iID\u00AE-D";
			Manufacturer = "renrator";
			_imaxlength = 2080; 
			_iblocklength = 16;
			_itagtype = TAG_TYPE;
			System = "iID\u00AE-D";
			_offset = 0;
			break;

		case TagTypesEnum.ARIO:
			Name = "iID\u00AE-N";
			Manufacturer = "renrator";
			// ARIO (iID-N) and the default both give zero lengths, so code that divides by
			// _iblocklength or loops over _imaxlength has to handle 0.
			_imaxlength = 0;
			_iblocklength = 0;
			_itagtype = TAG_TYPE;
			System = "iID\u00AE-N";
			_offset = 0;
			break;

		case TagTypesEnum.IIDG:
			// iID-G
			Name = "iID\u00AE-G";
			Manufacturer = "renrator";
			_imaxlength = 2000; 
			_iblocklength = 16;
			_itagtype = TAG_TYPE;
			System = "iID\u00AE-G";
			_offset = 0;
			break;

		case TagTypesEnum.IIDH:
			// iID-H
			Name = "iID\u00AE-H";
			Manufacturer = "renrator";
			_imaxlength = 4000; 
			_iblocklength = 16;
			_itagtype = TAG_TYPE;
			System = "iID\u00AE-H";
			_offset = 0;
			break;

		case TagTypesEnum.IIDL:
			// iID-L
			Name = "iID\u00AE-L";
			Manufacturer = "renrator";
			_imaxlength = 32768; 
			_iblocklength = 64; 
			_itagtype = TAG_TYPE;
			System = "iID\u00AE-L";
			_offset = 0;
			break;

		case TagTypesEnum.IIDQ1:
			// iID-Q1
			Name = "iID\u00AE-Q1";
			Manufacturer = "renrator";
			_imaxlength = 208; 
			_iblocklength = 4;
			_itagtype = TAG_TYPE;
			System = "ISO 15696 compatible";
			_offset = 0;
			break;

		case TagTypesEnum.IIDQ2:
			// iID-Q2
			Name = "iID\u00AE-Q2";
			Manufacturer = "renrator";
			_imaxlength = 128; 
			_iblocklength = 4;
			_itagtype = TAG_TYPE;
			System = "ISO 15696 compatible";
			_offset = 0;
			break;

		case TagTypesEnum.PICOTAG_16K:
			// PicoTag 16K
			Name = "PicoTag\u2122";
			Manufacturer = "inside contactless";
			_imaxlength = 2056;
			_iblocklength = 8;
			_itagtype = TAG_TYPE;
			System = "PicoTag\u2122";
			_offset = 3;
			break;
		case TagTypesEnum.PICOTAG_32K:
			// PicoTag 32K
			Name = "PicoTag\u2122";
			Manufacturer = "inside contactless";
			_imaxlength = 4112;
			_iblocklength = 8;
			_itagtype = TAG_TYPE;
			System = "PicoTag\u2122";
			_offset = 3;
			break;
		case TagTypesEnum.ICODESLI:
			// ICODE SLI
			Name = "I-Code\u2122 SLI";
			Manufacturer = "NXP";
			_imaxlength = 0x70;
			_iblocklength = 4;
			_itagtype = TAG_TYPE;
			System = "ISO 15696 compatible";
			_offset = 0;
			break;
		case TagTypesEnum.ICODEUID:
			// ICODE UID
			Name = "I-Code\u2122 UID";
			Manufacturer = "NXP";
			_imaxlength = 12;
			_iblocklength = 12;
			_itagtype = TAG_TYPE;
			System = "ISO 15693 compatible";
			_offset = 0;
			break;
		case TagTypesEnum.MYD_ONLY:
			// my-d (custom-mode)
			Name = "my-D (custom-mode)";
			Manufacturer = "infineon";
			_imaxlength = 1000;
			_iblocklength = 8;
			_itagtype = TAG_TYPE;
			System = "ISO 15696 compatible";
			_offset = 3;
			break;
		case TagTypesEnum.MYD_ISO:
			// my-d (ISO-mode)
			Name = "my-D (ISO-mode)";
			Manufacturer = "infineon";
			_imaxlength = 992;
			_iblocklength = 4;
			_itagtype = TAG_TYPE;
			System = "ISO 15696 compatible";
			_offset = 0;
			break;
		case TagTypesEnum.TAGIT:
			// Tag-it
			Name = "Tag-it";
			Manufacturer = "Texas Instruments";
			_imaxlength = 256;
			_iblocklength = 4;
			_itagtype = TAG_TYPE;
			System = "ISO 15696 compatible";
			_offset = 0;
			break;
		case TagTypesEnum.ST25_ISO15693:
			// ST25
			Name = "ST25";
			Manufacturer = "STMicroelectronics";
			_imaxlength = 256;
			_iblocklength = 4;
			_itagtype = TAG_TYPE;
			System = "ISO 15696 compatible";
			_offset = 0;
			break;
		case TagTypesEnum.ICODESLI_XS:
			// I-CODE SLI-XS
			Name = "I-Code\u2122 SLI-XS";
			Manufacturer = "NXP";
			_imaxlength = 0xA0;
			_iblocklength = 4;
			_itagtype = TAG_TYPE;
			System = "ISO 15696 compatible";
			_offset = 0;
			break;
		case TagTypesEnum.ICODESLI_X:
			// I-CODE SLI-X
			Name = "I-Code\u2122 SLI-X";
			Manufacturer = "NXP";
			_imaxlength = 0x70;
			_iblocklength = 4;
			_itagtype = TAG_TYPE;
			System = "ISO 15696 compatible";
			_offset = 0;
			break;
		case TagTypesEnum.ICODESLI_X2:
			// I-CODE SLI-X2
			Name = "I-Code\u2122 SLI-X2";
			Manufacturer = "NXP";
			_imaxlength = 0x70;
			_iblocklength = 4;
			_itagtype = TAG_TYPE;
			System = "ISO 15696 compatible";
			_offset = 0;
			break;
		case TagTypesEnum.ICODESLI_L:
			// I-CODE SLI-L
			Name = "I-Code\u2122 SLI-L";
			Manufacturer = "NXP";
			_imaxlength = 0x20;
			_iblocklength = 4;
			_itagtype = TAG_TYPE;
			System = "ISO 15696 compatible";
			_offset = 0;
			break;
		case TagTypesEnum.ICODESLI_XL:
			// I-CODE SLI-XL
			Name = "I-Code\u2122 SLI-XL";
			Manufacturer = "NXP";
			_imaxlength = 0x20;
			_iblocklength = 4;
			_itagtype = TAG_TYPE;
			System = "ISO 15696 compatible";
			_offset = 0;
			break;
		case TagTypesEnum.ICODESLI_S:
			// I-CODE SLI-S
			Name = "I-Code\u2122 SLI-S";
			Manufacturer = "NXP";
			_imaxlength = 0xA0;
			_iblocklength = 4;
			_itagtype = TAG_TYPE;
			System = "ISO 15696 compatible";
			_offset = 0;
			break;
		case TagTypesEnum.ISO14443A:
			Name = "ISO14443A";
			Manufacturer = "NXP";
			_imaxlength = 0x30;
			_iblocklength = 4;
			_itagtype = TAG_TYPE;
			System = "ISO14443A";
			_offset = 4;
			break;

		// NTAG cards
		case TagTypesEnum.NTAG_203:
			// Ntag203
			Name = "NTAG\u00AE 203";
			Manufacturer = "NXP";
			_imaxlength = 144;
			_iblocklength = 4;
			// All NTAG and MIFARE codes store ISO14443A as _itagtype instead of their own
			// code, so _itagtype only selects the ISO14443A family and Name tells the products
			// apart. Passing 0xB0 reads back ISO14443A.
			_itagtype = TagTypesEnum.ISO14443A; 
			System = "MIFARE\u00AE";
			_offset = 4;
			break;
		case TagTypesEnum.NTAG_213:
			// Ntag213
			Name = "NTAG\u00AE 213";
			Manufacturer = "NXP";
			_imaxlength = 144;
			_iblocklength = 4;
			_itagtype = TagTypesEnum.ISO14443A; 
			System = "MIFARE\u00AE";
			_offset = 4;
			break;
		case TagTypesEnum.NTAG_215:
			// Ntag215
			Name = "NTAG\u00AE 215";
			Manufacturer = "NXP";
			_imaxlength = 504;
			_iblocklength = 4;
			_itagtype = TagTypesEnum.ISO14443A; 
			System = "MIFARE\u00AE";
			_offset = 4;
			break;
		case TagTypesEnum.NTAG_216:
			// Ntag216
			Name = "NTAG\u00AE 216";
			Manufacturer = "NXP";
			_imaxlength = 888;
			_iblocklength = 4;
			_itagtype = TagTypesEnum.ISO14443A; 
			System = "MIFARE\u00AE";
			_offset = 4;
			break;
		case TagTypesEnum.NTAG_I2C_1K:
			// Ntag I2C 1K
			Name = "NTAG\u00AE I2C 1K";
			Manufacturer = "NXP";
			_imaxlength = 888;
			_iblocklength = 4;
			_itagtype = TagTypesEnum.ISO14443A; 
			System = "MIFARE\u00AE";
			_offset = 4;
			break;
		case TagTypesEnum.NTAG_I2C_2K:
			// NtagI2C 2K
			Name = "NTAG\u00AE I2C 2K";
			Manufacturer = "NXP";
			_imaxlength = 1776;
			_iblocklength = 4;
			_itagtype = TagTypesEnum.ISO14443A; 
			System = "MIFARE\u00AE";
			_offset = 4;
			break;
		case TagTypesEnum.NTAG_210:
			// Ntag210
			Name = "NTAG\u00AE 210";
			Manufacturer = "NXP";
			_imaxlength = 48;
			_iblocklength = 4;
			_itagtype = TagTypesEnum.ISO14443A;
			System = "MIFARE\u00AE";
			_offset = 4;
			break;
		case TagTypesEnum.NTAG_212:
			// Ntag212
			Name = "NTAG\u00AE 212";
			Manufacturer = "NXP";
			_imaxlength = 128;
			_iblocklength = 4;
			_itagtype = TagTypesEnum.ISO14443A; 
			System = "MIFARE\u00AE";
			_offset = 4;
			break;
		case TagTypesEnum.NTAG_213F:
			// Ntag213F
			Name = "NTAG\u00AE 213F";
			Manufacturer = "NXP";
			_imaxlength = 144;
			_iblocklength = 4;
			_itagtype = TagTypesEnum.ISO14443A; 
			System = "MIFARE\u00AE";
			_offset = 4;
			break;
		case TagTypesEnum.NTAG_216F:
			// Ntag216F
			Name = "NTAG\u00AE 216F";
			Manufacturer = "NXP";
			_imaxlength = 888;
			_iblocklength = 4;
			_itagtype = TagTypesEnum.ISO14443A; 
			System = "MIFARE\u00AE";
			_offset = 4;
			break;

		case TagTypesEnum.MIFARE_UL:
			Name = "MIFARE\u00AE Ultralight";
			Manufacturer = "NXP";
			_imaxlength = 48;
			_iblocklength = 4;
			_itagtype = TagTypesEnum.ISO14443A; 
			System = "MIFARE\u00AE";
			_offset = 4;
			break;
		case TagTypesEnum.MIFARE_UL_C:
			Name = "MIFARE\u00AE Ultralight C";
			Manufacturer = "NXP";
			_imaxlength = 144;
			_iblocklength = 4;
			_itagtype = TagTypesEnum.ISO14443A; 
			System = "MIFARE\u00AE";
			_offset = 4;
			break;
		case TagTypesEnum.MIFARE_STANDARD_1K:
			Name = "MIFARE\u00AE Standard 1K";
			Manufacturer = "NXP";
			_imaxlength = 1024;
			_iblocklength = 4;
			_itagtype = TagTypesEnum.ISO14443A; 
			System = "MIFARE\u00AE";
			_offset = 4;
			break;
		case TagTypesEnum.MIFARE_STANDARD_4K:
			Name = "MIFARE\u00AE Standard 4K";
			Manufacturer = "NXP";
			_imaxlength = 4096;
			_iblocklength = 4;
			_itagtype = TagTypesEnum.ISO14443A; 
			System = "MIFARE\u00AE";
			_offset = 4;
			break;
		case TagTypesEnum.MIFARE_CLASSIC_1K:
			Name = "MIFARE\u00AE Classic 1K";
			Manufacturer = "NXP";
			_imaxlength = 1024;
			_iblocklength = 4;
			_itagtype = TagTypesEnum.ISO14443A; 
			System = "MIFARE\u00AE";
			_offset = 4;
			break;
		case TagTypesEnum.MIFARE_CLASSIC_4K:
			Name = "MIFARE\u00AE Classic 4K";
			Manufacturer = "NXP";
			_imaxlength = 4096;
			_iblocklength = 4;
			_itagtype = TagTypesEnum.ISO14443A; 
			System = "MIFARE\u00AE";
			_offset = 4;
			break;
		case TagTypesEnum.MIFARE_MINI:
			Name = "MIFARE\u00AE Mini";
			Manufacturer = "NXP";
			_imaxlength = 320;
			_iblocklength = 4;
			_itagtype = TagTypesEnum.ISO14443A; 
			System = "MIFARE\u00AE";
			_offset = 4;
			break;
		case TagTypesEnum.MIFARE_PLUS_2K:
			Name = "MIFARE\u00AE Plus 2K";
			Manufacturer = "NXP";
			_imaxlength = 2048;
			_iblocklength = 4;
			_itagtype = TagTypesEnum.ISO14443A; 
			System = "MIFARE\u00AE";
			_offset = 4;
			break;
		case TagTypesEnum.MIFARE_PLUS_4K:
			Name = "MIFARE\u00AE Plus 4K";
			Manufacturer = "NXP";
			_imaxlength = 4096;
			_iblocklength = 4;
			_itagtype = TagTypesEnum.ISO14443A; 
			System = "MIFARE\u00AE";
			_offset = 4;
			break;
		case TagTypesEnum.MIFARE_DESFIRE_2K:
			Name = "MIFARE\u00AE DESFire\u00AE 2K";
			Manufacturer = "NXP";
			_imaxlength = 2048;
			_iblocklength = 4;
			_itagtype = TagTypesEnum.ISO14443A; 
			System = "MIFARE\u00AE";
			_offset = 4;
			break;
		case TagTypesEnum.MIFARE_DESFIRE_4K:
			Name = "MIFARE\u00AE DESFire\u00AE 4K";
			Manufacturer = "NXP";
			_imaxlength = 4096;
			_iblocklength = 4;
			_itagtype = TagTypesEnum.ISO14443A; 
			System = "MIFARE\u00AE";
			_offset = 4;
			break;
		case TagTypesEnum.MIFARE_DESFIRE_8K:
			Name = "MIFARE\u00AE DESFire\u00AE 8K";
			Manufacturer = "NXP";
			_imaxlength = 8192;
			_iblocklength = 4;
			_itagtype = TagTypesEnum.ISO14443A; 
			System = "MIFARE\u00AE";
			_offset = 4;
			break;

		case TagTypesEnum.ISO14443B:
			Name = "ISO14443B";
			Manufacturer = "renrator";
			_imaxlength = 8192;
			_iblocklength = 32;
			// ISO14443B equals TAG_TYPE here, so the code passed in is kept, as in the ISO15693 cases.
			_itagtype = TagTypesEnum.ISO14443B;
			System = "ISO14443B";
			_offset = 0;
			break;
			
		default:
			// Unknown
			Name = "Unknown";
			Manufacturer = "";
			_imaxlength = 0;
			_iblocklength = 0;
			// Type 0 marks the Unknown result; no listed case stores 0.
			_itagtype = 0;
			System = "Unknown";
			_offset = 0;
			break;
		}
	}				
	
	@Override
	public String toString() {			 
		String retStr = "Tag Parameters:";
		
		retStr += "\n   Manufacturer: " + Manufacturer;		
		retStr += "\n   Tag Type: " + Name;
		retStr += "\n   Tag System: " + System;
		// For Unknown and ARIO (iID-N) this prints 0 Bytes.
		retStr += "\n   Memory(RW): " + _imaxlength + " Bytes";
		
		return retStr;
	}
	
	/**
	 * Identifies the tag type.
	 * <p>
	 * All identifiers of this method are defined in <i>{@link TagTypesEnum}</i>.
	 * @param _tagInfoData The array of bytes where the tag info data is located. 
	 * @param _isInverted If true, the array of bytes is stored as MSB. 
	 * @return The identified tag type.
	 */
	public static int identifyTagISO15693Type(byte[] _tagInfoData, boolean _isInverted) {
		
		// inverted?
		byte[] tagInfo = (_isInverted) ? HelperFunctions.getInverted(_tagInfoData) : _tagInfoData;
		
		// Needs at least 7 bytes, and 8 for my-d, because bytes 4 to 7 are read; a shorter array
		// throws ArrayIndexOutOfBoundsException. All indices refer to the array after the optional
		// inversion. The switch compares signed bytes, so values 0x80 and above never match a case
		// and return TAGIT.
		switch (tagInfo[6])
		{
		case 2:
			// ST25
			return TagTypesEnum.ST25_ISO15693;

		case 5: // my-d
		{
			if (tagInfo[7] == 96)
				return TagTypesEnum.MYD_ONLY; // this is my-d mode with custom data coding
			else
				return TagTypesEnum.MYD_ISO; // this is my-d (ISO15693)
		}

		case 22: // 16
			// iID-M (EM4135)
		{	
			// Takes bits 2 to 6 of byte 5; the mask drops the sign bits that byte promotion adds.
			// Example: 0x24 >> 2 = 9 gives IIDQ2, 0x28 >> 2 = 10 gives IIDQ1, and 0xA4 also gives
			// 9.
			int val = (tagInfo[5] >> 2) & 0x1F;
			
			switch (val)
			{
			case 9:
			{
				// iID-Q2
				return TagTypesEnum.IIDQ2;
			}

			case 10:
			{
				// iID-Q1
				return TagTypesEnum.IIDQ1;
			}
				
			default:
				// iID-M
				return TagTypesEnum.EM4135;
			}
		}

		case 54:
			// iID-A
			return TagTypesEnum.IIDA;

		case 4:
			// ICODE SLI family
		{
			if (tagInfo[5] == 1)
			{
				// Takes bits 3 and 4 of byte 4, giving 0 to 3. Example: 0x08 gives 1 (SLI-X2) and
				// 0x10 gives 2 (SLI-X); 0 and 3 give plain SLI.
				int val = (tagInfo[4] & 24) >> 3;
				
				switch (val)
				{
				case 1:
				{
					// ICODE SLI-X2
					return TagTypesEnum.ICODESLI_X2;
				}

				case 2:
				{
					// ICODE SLI-X
					return TagTypesEnum.ICODESLI_X;
				}

				default:
					// ICODE SLI
					return TagTypesEnum.ICODESLI;
				}
			}

			// For byte 5 values 2 and 3, any non-zero byte 4 picks the X variant. Byte 5 values
			// other than 1 to 3 give plain SLI.
			if (tagInfo[5] == 2)
			{
				// ICODE SLI-XS or SLI-S
				if (tagInfo[4] != 0)
					return TagTypesEnum.ICODESLI_XS;
				return TagTypesEnum.ICODESLI_S;
			}

			if (tagInfo[5] == 3)
			{
				// ICODE SLI-XL or SLI-L
				if (tagInfo[4] != 0)
					return TagTypesEnum.ICODESLI_XL;
				return TagTypesEnum.ICODESLI_L;
			}

			return TagTypesEnum.ICODESLI;
		}

		case 7: // TagIt
			return TagTypesEnum.TAGIT;

		// Unrecognised codes are reported as TAGIT, the same result as code 7, so the result alone
		// cannot tell the two apart.
		default:
			return TagTypesEnum.TAGIT;
		}
	}
	
}
