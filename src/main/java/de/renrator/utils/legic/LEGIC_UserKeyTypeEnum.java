/*
 * Byte codes for user key types, running from 0x00 for an empty slot up to 0x06.
 */
package de.renrator.utils.legic;

public class LEGIC_UserKeyTypeEnum 
{
	public static final byte Empty = 0x00;
	public static final byte DES = 0x01;
	public static final byte DES_2K3DES_3DES = 0x02;
	public static final byte DES_3K3DES = 0x03;
	public static final byte AES128 = 0x04;
	public static final byte AES256 = 0x05;
	public static final byte MIFARE_Crypto1 = 0x06;
}
