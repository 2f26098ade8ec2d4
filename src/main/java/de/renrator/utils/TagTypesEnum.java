package de.renrator.utils;

/**
 * This class defines constants for tag types.
 * 
 */
public class TagTypesEnum
{

	/**
	 *<i>Value= 12</i>
	 **/
	public static final int PICOTAG_16K = 0x12;
	/**
	 *<i>Value= F9</i>
	 **/
	public static final int PICOTAG_32K = 0xF9;
	/**
	 * <i>Value= 4</i> 
	*/
	public static final int ICODESLI = 0x04;
	/**
	 * <i>Value= 216</i> 
	*/
	public static final int ICODESLI_X = 0xD8;
	/**
	 * <i>Value= 217</i> 
	*/
	public static final int ICODESLI_X2 = 0xD9;
	/**
	 * <i>Value= 213</i> 
	*/
	public static final int ICODESLI_L = 0xD5;
	/**
	 * <i>Value= 215</i> 
	*/
	public static final int ICODESLI_XL = 0xD7;
	/**
	 * <i>Value= 214</i> 
	*/
	public static final int ICODESLI_XS = 0xD6;
	/**
	 * <i>Value= 212</i>
	*/
	public static final int ICODESLI_S = 0xD4;

	/**
	 * <i>Value= 65</i> 
	*/
	public static final int ICODEUID = 0x41;
	/**
	 * <i>Value= 8</i> 
	*/
	public static final int IIDF = 0x08;
	/**
	 * <i>Value= F0</i> 
	*/
	public static final int IID2000 = 0xF0;
	/**
	 * <i>Value= 16</i> 
	*/
	public static final int EM4135 = 0x16;
	/**
	 * <i>Value= 36</i> 
	*/
	public static final int IIDA = 0x36;
	/**
	 * <i>Value= F6</i> 
	*/
	public static final int IIDL = 0xF6;
	/**
	 * <i>Value= F8</i> 
	*/
	public static final int IIDH = 0xF8;
	/**
	 * <i>Value= FB</i> 
	*/
	public static final int IIDQ1 = 0xFB;
	/**
	 * <i>Value= FC</i> 
	*/
	public static final int IIDQ2 = 0xFC;
	/**
	 * <i>Value= FD</i> 
	*/
	public static final int IIDP = 0xFD;
	/**
	 * <i>Value= F3</i> 
	*/
	public static final int IIDG = 0xF3;
	/**
	 * <i>Value= F1</i> 
	*/
	public static final int IC1 = 0xF1;
	/**
	 * <i>Value= F2</i> 
	*/
	public static final int ARIO = 0xF2;

	/**
	* <i>Value= F4</i> 	
	*/
	public static final int LEGIC = 0xF4;

	/**
	 * <i>Value= C0</i> 
	**/
	public static final int MIFARE_UL = 0xC0;

	/**
	<i>Value= C1</i>
	**/
	public static final int MIFARE_UL_C = 0xC1;
	/**
	 * <i>Value= C2</i> 
	**/
	public static final int MIFARE_STANDARD_1K = 0xC2;

	/**
	<i>Value= C3</i>
	**/
	public static final int MIFARE_STANDARD_4K = 0xC3;

	/**
	<i>Value= C4</i>
	**/
	public static final int MIFARE_CLASSIC_1K = 0xC4;

	/**
	<i>Value= C5</i>
	**/
	public static final int MIFARE_CLASSIC_4K = 0xC5;

	/**
	 * <i>Value= C6</i> 
	**/
	public static final int MIFARE_MINI = 0xC6;

	/**
	 * <i>Value= C7</i> 
	**/
	public static final int MIFARE_PLUS_2K = 0xC7;

	/**
	<i>Value= C8</i>
	**/
	public static final int MIFARE_PLUS_4K = 0XC8;

	/**
	<i>Value= C9</i>
	**/
	public static final int MIFARE_DESFIRE_2K = 0XC9;

	/**
	<i>Value= CA</i>
	**/
	public static final int MIFARE_DESFIRE_4K = 0XCA;

	/**
	<i>Value= CB</i>
	**/
	public static final int MIFARE_DESFIRE_8K = 0XCB;

	/**
	<i>Value= B0</i>
	**/
	public static final int NTAG_203 = 0xB0;

	/**
	<i>Value= B1</i>
	**/
	public static final int NTAG_213 = 0xB1;

	/**
	<i>Value= B2</i>
	**/
	public static final int NTAG_215 = 0xB2;

	/**
	<i>Value= B3</i>
	**/
	public static final int NTAG_216 = 0xB3;

	/**
	<i>Value= B4</i>
	**/
	public static final int NTAG_I2C_1K = 0xB4;

	/**
	<i>Value= B5</i>
	**/
	public static final int NTAG_I2C_2K = 0xB5;

	/**
	 * <i>Value= B6</i> 
	**/
	public static final int NTAG_210 = 0xB6;

	/**
	<i>Value= B7</i>
	**/
	public static final int NTAG_212 = 0xB7;

	/**
	<i>Value= B8</i>
	**/
	public static final int NTAG_213F = 0xB8;

	/**
	<i>Value= B9</i>
	**/
	public static final int NTAG_216F = 0xB9;

	/**
	 * <i>Value= F7</i> 
	**/
	public static final int ISO14443A = 0xF7;

	/**
	 * 0xFA = 250, and the TagParameters constructor keeps 250 as _itagtype for this code. Every
	 * constant here is also a case label there, except IIDF, IIDP, IC1 and LEGIC, which get the
	 * Unknown parameters. Most Value notes give hex, but some give the decimal form: 65 is 0x41,
	 * 160 is 0xA0, and 212 to 217 are 0xD4 to 0xD9. identifyTagISO15693Type returns only
	 * ST25_ISO15693, MYD_ONLY, MYD_ISO, EM4135, IIDQ1, IIDQ2, IIDA, the ICODESLI variants and
	 * TAGIT.
	 */
	public static final int ISO14443B = 0xFA;
	
	/**
	 * <i>Value= 5</i> 
	**/
	public static final int MYD_ONLY = 0x05;

	/**
	 * <i>Value= F5</i> 
	**/
	public static final int MYD_ISO = 0xF5;

	/**
	 * <i>Value= 7</i> 
	**/
	public static final int TAGIT = 0x07;

	/**
	 * <i>Value= 160</i> 
	**/
	public static final int ST25_ISO15693 = 0xA0;
	
}
