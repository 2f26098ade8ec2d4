/*
 * Byte codes naming hardware configurations, 33 distinct values in all. Every value is above 127,
 * so the cast stores it as a negative byte, and a byte read from the wire must be compared in byte
 * form or masked with 0xFF on both sides.
 */
package de.renrator.utils.legic;

public class HwConfigEnum
{
	/**
	 * 168 is stored as 168 - 256 = -88.
	 */
	public static final byte POCKETwork = (byte)168;
	public static final byte POCKETsmart = (byte)167;
	public static final byte IND_0906 = (byte)171; 
	public static final byte IT_800 = (byte)169;
	public static final byte PENmini700 = (byte)170;
	public static final byte M18_HEAD_700 = (byte)176;
	public static final byte DESKTOPsmart_LEGIC = (byte)175;
	public static final byte BeeReader = (byte)208;
	public static final byte Wearable = (byte)207;
	public static final byte U80_Module = (byte)206;
	public static final byte TC77_Module = (byte)211;
	public static final byte IND_0906_128 = (byte)203;
	public static final byte M5580HF_700 = (byte)204;
	public static final byte POCKETwork_v2_2017 = (byte)202;
	public static final byte MTD_Module = (byte)201;
	public static final byte INDUSTRYpro8_UHF = (byte)200;
	public static final byte Multiantena_UHF = (byte)199;
	public static final byte UNI13_500 = (byte)196;
	public static final byte IT_G500_BML = (byte)195;
	public static final byte IT_G500_BM = (byte)194;
	public static final byte Q11_Module = (byte)192;
	public static final byte U70_Module = (byte)191;
	public static final byte IKA_1_Reader = (byte)188;
	public static final byte UNI13_700 = (byte)173;
	public static final byte M30_HEAD_700 = (byte)174;
	public static final byte UHF300011 = (byte)172;
	public static final byte DESKTOPsmart700 = (byte)182;
	public static final byte Q10_I2C = (byte)181;
	public static final byte PENsolid_HF = (byte)185;
	public static final byte PENsolid_UHF = (byte)184;
	public static final byte IKA_2_Reader = (byte)179;
	/**
	 * The smallest value, 161, is stored as -95.
	 */
	public static final byte PENmotion = (byte)161;
	public static final byte IKA_3_Reader = (byte)189;
}
