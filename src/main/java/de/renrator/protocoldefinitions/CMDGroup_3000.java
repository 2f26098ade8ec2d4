/*
 * Maps command names to single-byte codes as public static final byte constants, grouped by the
 * heading comments, with no state or methods. Each value in this class is distinct, so a code byte
 * maps back to at most one name here. As constant variables, these values are copied into
 * referencing classes at compile time, so a changed value reaches those classes only after they
 * are recompiled.
 */
package de.renrator.protocoldefinitions;

/**
 * This class holds the definitions for the command groups.
 */
public class CMDGroup_3000 {
	// Protocol engine
	public static final byte SetAutoOff 			= (byte) 0xF5;
	/**
	 * The (byte) cast changes nothing for codes up to 0x7F, so 0x17 stays 23. Codes above 0x7F
	 * become negative, so SetAutoOff's 0xF5 is -11. Comparing such a constant with an int read
	 * from a stream (245) fails unless that int is first masked with & 0xFF.
	 */
	public static final byte GetReaderID 			= (byte) 0x17;

	// ISO15693 commands
	public static final byte ISO15693_UID = (byte) 0x20;					// UID

	public static final byte SetOption = (byte) 0x21;								// Activate additional option

	// Transparent mode for ISO15693 specific commands
	public static final byte ISO15693_Transparent	= (byte) 0x7E;
	public static final byte ISO15693_WriteBlock	= (byte) 0x61;
	public static final byte ISO15693_LockBlock	= (byte) 0x62;
	public static final byte ISO15693_RWBlocks		= (byte) 0x64;

	// Additional ISO15693 commands
	public static final byte ISO15693_ReadBlock		= (byte) 0x41;
	public static final byte ISO15693_ReadBlockAddressed = (byte) 0x43;
	public static final byte ISO15693_WriteBlockAddressed	= (byte) 0x65;
	
	// Loadable key
	public static final byte LoadKey				= (byte) 0x18;

	// Transparent mode for RC663
	public static final byte Transparent_RC663 = (byte) 0x7D;

	// iID DCP
	public static final byte iID_L_ReadBlock = (byte) 0xA3;				// Legacy read
	/**
	 * In each iID_L read/write pair the write code is one below the read code: 0xA3/0xA2,
	 * 0xD3/0xD2, 0xDF/0xDE and 0xDB/0xDA. The same holds for iID_K 0xD1/0xD0, iID_G 0x93/0x92 and
	 * PICO 0xB7/0xB6.
	 */
	public static final byte iID_L_WriteBlock = (byte) 0xA2;
	public static final byte iID_L_ReadBlock16 = (byte) 0xD3;
	public static final byte iID_L_WriteBlock16 = (byte) 0xD2;
	public static final byte iID_L_ReadBlock64 = (byte) 0xDF;
	public static final byte iID_L_WriteBlock64 = (byte) 0xDE;
	public static final byte iID_L_ReadBlock128 = (byte) 0xDB;
	public static final byte iID_L_WriteBlock128 = (byte) 0xDA;
	
	public static final byte iID_K_ReadUID = (byte) 0xCB;
	public static final byte iID_K_ReadBlock32 = (byte) 0xD1;
	public static final byte iID_K_WriteBlock32 = (byte) 0xD0;
	
	public static final byte iID_L_GetSensor = (byte) 0xBD;
	public static final byte iID_L_ReadROC = (byte) 0xA1;
	
	public static final byte iID_G_ReadROC = (byte) 0x90;
	public static final byte iID_G_ReadBlock16 = (byte) 0x93;
	public static final byte iID_G_WriteBlock16 = (byte) 0x92;
	
	public static final byte iID_N_ReadROC = (byte) 0x8C;

	public static final byte iID_L_ProgProtectCode = (byte) 0xA6;
	public static final byte iID_L_SendProtectCode = (byte) 0xA7;
	public static final byte iID_L_SetProtection = (byte) 0xAA;
	public static final byte iID_L_WriteConfig = (byte) 0xA8;
	public static final byte iID_L_ReadIn2 = (byte) 0xD7;
	public static final byte iID_L_SetOut2 = (byte) 0xD6;

	public static final byte iID_K_Activate = (byte) 0xCC;
	public static final byte iID_K_SetActiveZone = (byte) 0xCD;
	
	public static final byte iID_G_SetLockBit = (byte) 0x94;

	// LEGIC commands
	public static final byte LEGIC_ReadUID = (byte)0x71;
	
	// Reader special commands
	public static final byte SearchOn			= (byte) 0xF1;
	/**
	 * The reader special codes fill 0xF0 to 0xFB, except that 0xF5 sits under the protocol engine
	 * heading as SetAutoOff and 0xF7 is not assigned in this class.
	 */
	public static final byte SearchOff			= (byte) 0xF2;
	public static final byte SleepOn			= (byte) 0xF3;

	public static final byte LedControl		= (byte) 0xF4;

	public static final byte SendTest			= (byte) 0xF0;
	/**
	 * ReadReaderID (0xF6) and GetReaderID (0x17) are separate codes, so one name cannot stand in
	 * for the other.
	 */
	public static final byte ReadReaderID		= (byte) 0xF6;
	public static final byte Restart			= (byte) 0xF8;

	public static final byte SetRFID			= (byte) 0xFB;
	/**
	 * The EEPROM pairs also put write one below read: 0xFA/0xF9, and for the extended forms
	 * 0xE3/0xE2.
	 */
	public static final byte ReadEEPROM		= (byte) 0xFA;
	public static final byte WriteEEPROM		= (byte) 0xF9;
	public static final byte FlashAccess = (byte) 0xEC;
	public static final byte Service = (byte) 0xEB;
	public static final byte ReadEEPROM_Ext = (byte) 0xE3;
	public static final byte WriteEEPROM_Ext = (byte) 0xE2;

	public static final byte ISO14443A_Command = (byte) 0xC1;
	public static final byte ISO14443A_ReadAllUIDs = (byte) 0xC0;

	public static final byte MIFARE_ReadUID = (byte) 0xC8;
	/**
	 * Unlike the iID and PICO pairs, MIFARE_WriteBlock is one above MIFARE_ReadBlock (0xC9/0xCA),
	 * so no single offset turns any read code into its write code.
	 */
	public static final byte MIFARE_ReadBlock = (byte) 0xC9;
	public static final byte MIFARE_WriteBlock = (byte) 0xCA;

	public static final byte PICO_ReadUID = (byte) 0xB1;
	public static final byte PICO_ReadBlock8 = (byte) 0xB7;
	public static final byte PICO_WriteBlock8 = (byte) 0xB6;

	public static final byte EM4423_ReadEpc = (byte) 0x9C;
}
