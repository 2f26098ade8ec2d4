package de.renrator.protocoldefinitions;

/**
 * This class holds the definitions for the command IDs.
 */
public class CMDList_v4 {
   /**
    * 0xFF stored in a byte is -1; widen with & 0xFF to get 255. Every command ID below is a
    * two-byte array with its code first and DEFAULT second.
    */
   public static final byte DEFAULT = (byte)0xFF;                              /** Use with this command lists for default commands */

   //Reader Control
   public static final byte[] Reader_GetReaderInformation              = {(byte)0x10, DEFAULT};    /** Get the reader information; */
   /**
    * Reader codes run from 0x10 to 0x44 in steps of two, apart from 0x1D.
    */
   public static final byte[] Reader_Baudrate                          = {(byte)0x12, DEFAULT};    /** Set/Get the current reader baudrate */
   public static final byte[] Reader_RFState                           = {(byte)0x14, DEFAULT};    /** Allow to enable/disable the RF field */
   public static final byte[] Reader_Power                             = {(byte)0x16, DEFAULT};    /** Set/Get the current reader power; */
   public static final byte[] Reader_RFFrequency                       = {(byte)0x18, DEFAULT};    /** Set/Get the current reader frequency */
   public static final byte[] Reader_Q                                 = {(byte)0x1A, DEFAULT};    /** Set/Get the current slot number */
   public static final byte[] Reader_AutoHop                           = {(byte)0x1C, DEFAULT};    /** Set/Get the current hope list and automatic parameters */
   /**
    * 0x1D breaks the step of two between 0x1C and 0x1E, so code + 1 cannot be assumed free when
    * adding a command.
    */
   public static final byte[] Reader_HoppingStep                       = {(byte)0x1D, DEFAULT};    /** Set/Get the current RX loop hopping step command; */
   public static final byte[] Reader_FilterProfile                     = {(byte)0x1E, DEFAULT};    /** Set/Get the filter profile for improving the quality of the RX path; */
   public static final byte[] Reader_OptionFlag                        = {(byte)0x20, DEFAULT};    /** Set/Get the current option flag */
   public static final byte[] Reader_Antenna                           = {(byte)0x22, DEFAULT};    /** Set/Get the active antenna number */
   public static final byte[] Reader_ConfigEEPROM                      = {(byte)0x24, DEFAULT};    /** Set/Get the content of the reader EEPROM */
   public static final byte[] Reader_SoftReset                         = {(byte)0x26, DEFAULT};    /** Force a device soft reset */
   public static final byte[] Reader_GetHardwareInformation            = {(byte)0x28, DEFAULT};    /** Get hardware information (version, configuration); */
   public static final byte[] Reader_DeviceOff                         = {(byte)0x2A, DEFAULT};    /** Force a device off; */
   public static final byte[] Reader_DataMemory                        = {(byte)0x2C, DEFAULT};    /** Read/Write data from/into the data buffer; */
   public static final byte[] Reader_Output                            = {(byte)0x2E, DEFAULT};    /** Activate/Read digital inputs and outputs /Beeper */
   public static final byte[] Reader_Buzzer                            = {(byte)0x30, DEFAULT};    /** Access to buzzer functionalities; */
   public static final byte[] Reader_LED                               = {(byte)0x32, DEFAULT};    /** Access to LED functionalities; */
   public static final byte[] Reader_Display                           = {(byte)0x34, DEFAULT};    /** Access to display functionalities; */
   public static final byte[] Reader_TimeDate                          = {(byte)0x36, DEFAULT};    /** Get/Set the current reader’s date and time; */
   public static final byte[] Reader_StopScript                        = {(byte)0x38, DEFAULT};    /** Stop script execution; */
   public static final byte[] Reader_Bluetooth                         = {(byte)0x3A, DEFAULT};    /** Access to bluetooth; */
   public static final byte[] Reader_Battery                           = {(byte)0x3C, DEFAULT};    /** Get the battery charging level, charging status.. ; */
   public static final byte[] Reader_GetTrigger                        = {(byte)0x3E, DEFAULT};    /** Wait and get the trigger states; */
   public static final byte[] Reader_AutoOffUHF                        = {(byte)0x40, DEFAULT};    /** Set the device auto-off feature and read the current state
   of running application */
   public static final byte[] Reader_GetInternalSensor                 = {(byte)0x42, DEFAULT};    /** Get the current sensor state data */
   public static final byte[] Reader_SpcTrigger                        = {(byte)0x44, DEFAULT};    /** Special trigger functionalities; */
   //UHF
   public static final byte[] UHF_ReadEPC                              = {(byte)0x10, DEFAULT};    /** Reads the EPC*/
   /**
    * Codes restart in every group. 0x12 here is also Reader_Baudrate and Script_Wait, and 0x10 is
    * shared by UHF_ReadEPC, Reader_GetReaderInformation, LEGIC_UID and Script_GetTrigger. The same
    * two bytes stand for different commands depending on the group.
    */
   public static final byte[] UHF_ReadWords                            = {(byte)0x12, DEFAULT};    /** Reads words from a memory bank; */
   public static final byte[] UHF_WriteWord                            = {(byte)0x14, DEFAULT};    /** Writes words to a memory bank;*/
   public static final byte[] UHF_Kill                                 = {(byte)0x16, DEFAULT};    /** Sends a Kill command; */
   public static final byte[] UHF_Lock                                 = {(byte)0x18, DEFAULT};    /** Locks a specific memory bank; */
   public static final byte[] UHF_Access                               = {(byte)0x1A, DEFAULT};    /** Set the new access password; */
   public static final byte[] UHF_BlockWrite                           = {(byte)0x1C, DEFAULT};    /** Write a block of words into the EPC-memory; */
   public static final byte[] UHF_BlockErase                           = {(byte)0x1E, DEFAULT};    /** Erases a block of words from the EPC-memory; */
   /**
    * 0xD0 is also LEGIC_Transparent. Arrays.equals on those two arrays is true, as both hold
    * {0xD0, 0xFF}, while == compares references and is false.
    */
   public static final byte[] UHF_DirectCustom                         = {(byte)0xD0, DEFAULT};    /** Performs a command directly to the tag; */
   public static final byte[] UHF_ExtDirectCustom                      = {(byte)0xD2, DEFAULT};    /** Performs a command directly to the tag including all parameters; */
   public static final byte[] UHF_ISO18000_6C_Direct                   = {(byte)0xD4, DEFAULT};    /** Performs any ISO-18000 6C command directly to the tag; */
   /**
    * 0xB0 and 0xC0 follow 0xD4 in the listing; declaration order is not value order.
    */
   public static final byte[] UHF_ReadTemperature                      = {(byte)0xB0, DEFAULT};    /** Read Temperature; */
   public static final byte[] UHF_GetSensorUhf					 	  ={(byte)0xc0, DEFAULT};     /** Get sensor data of RFID sensors; */

   //13,56 MHz
   public static final byte[] HF_ISO15693_UID                          = {(byte)0x20, DEFAULT};    /** Inventory according ISO-15693; */
   /**
    * HF codes overlap Reader codes as well: 0x20 is also Reader_OptionFlag and Script_HostIntput.
    */
   public static final byte[] HF_iID_G_UID                             = {(byte)0x22, DEFAULT};    /** Anti-collision procedure according iID classic; */
   public static final byte[] HF_ISO14443A_UID                         = {(byte)0x24, DEFAULT};    /** Anti-collision according ISO14443A standard; */
   public static final byte[] HF_ISO14443B_UID                         = {(byte)0x26, DEFAULT};    /** Anti-collision according ISO14443B standard; */
   /**
    * HF families start on 0x10 boundaries and step by two within each: 0x20 inventory, 0x30
    * read-out count, 0x40 ISO-15693 blocks, 0x50 iID classic, 0x60 iID legacy.
    */
   public static final byte[] HF_iID_L_ROC                             = {(byte)0x30, DEFAULT};    /** Read out count command for iID; legacy */
   public static final byte[] HF_iID_G_ROC                             = {(byte)0x32, DEFAULT};    /** Read out count command for iID; classic */
   /**
    * These codes are independent of CMDGroup_3000: ISO-15693 write is 0x40 here but 0x61 there,
    * and read is 0x42 here but 0x41 there.
    */
   public static final byte[] HF_ISO15693_WriteBlock                   = {(byte)0x40, DEFAULT};    /** Write one or several 4 byte blocks to an ISO-15693 transponder; */
   public static final byte[] HF_ISO15693_ReadBlock                    = {(byte)0x42, DEFAULT};    /** Read one or several 4 byte blocks of an ISO-15693 tag; */
   public static final byte[] HF_ISO15693_LockBlock                    = {(byte)0x44, DEFAULT};    /** Locks the access to the selected block; */
   public static final byte[] HF_ISO15693_Transparent                  = {(byte)0x46, DEFAULT};    /** Performs a direct ISO-15693 command; */
   //iID
   public static final byte[] HF_iID_G_ReadBlock                       = {(byte)0x50, DEFAULT};    /** Reads several blocks of an iID classic transponder; */
   public static final byte[] HF_iID_G_WriteBlock                      = {(byte)0x52, DEFAULT};    /** Writes one block to an iID classic transponder; */
   public static final byte[] HF_iID_G_ReadBlock16                     = {(byte)0x54, DEFAULT};    /** Read one or several 16-byte-blocks of an iID classic tag; */
   public static final byte[] HF_iID_G_WriteBlock16                    = {(byte)0x56, DEFAULT};    /** Writes one or several 16-byte-block to an iID classic tag; */
   public static final byte[] HF_iID_G_SetLockBit                      = {(byte)0x58, DEFAULT};    /** Sets one or several lock bits to an iID classic tag; */
   public static final byte[] HF_iID_L_ReadBlock                       = {(byte)0x60, DEFAULT};    /** Read several 4-byte blocks of an iID legacy transponder; */
   public static final byte[] HF_iID_L_WriteBlock                      = {(byte)0x62, DEFAULT};    /** Writes one Block to an iID tag; */
   public static final byte[] HF_iID_L_WriteConfig                     = {(byte)0x64, DEFAULT};    /** Write the configuration byte of an iID tag; */
   public static final byte[] HF_iID_L_ReadBlockI2C                    = {(byte)0x66, DEFAULT};    /** Read one block of an iID Special I2C tag; */
   public static final byte[] HF_iID_L_WriteBlockI2C                   = {(byte)0x68, DEFAULT};    /** Write one block to an iID Special I2C tag; */
   public static final byte[] HF_iID_L_ReadI2C                         = {(byte)0x6A, DEFAULT};    /** Reads block(s) of eight-byte to a iID-Special I2C tag; */
   public static final byte[] HF_iID_L_WriteI2C                        = {(byte)0x6C, DEFAULT};    /** Writes block(s) of eight-byte to an iID-Special I2C tag; */
   //LEGIC Transponder
   public static final byte[] LEGIC_UID                                = {(byte)0x10, DEFAULT};    /** Command to inventory a LEGIC tag in the RF field;*/
   public static final byte[] LEGIC_Transparent                        = {(byte)0xD0, DEFAULT};    /** Transparent mode for LEGIC ;*/
   //Script execution
   public static final byte[] Script_GetTrigger                        = {(byte)0x10, DEFAULT};    /** Performs a script get trigger command */
   /**
    * Script codes run 0x10 to 0x32 and reuse Reader and HF values. For example, 0x24 is also
    * Reader_ConfigEEPROM and HF_ISO14443A_UID.
    */
   public static final byte[] Script_Wait                              = {(byte)0x12, DEFAULT};    /** Performs a script wait command */
   public static final byte[] Script_Sleep                             = {(byte)0x14, DEFAULT};    /** Performs a script sleep command */
   public static final byte[] Script_Branch                            = {(byte)0x16, DEFAULT};    /** Performs a script branch command */
   public static final byte[] Script_IfBranch                          = {(byte)0x18, DEFAULT};    /** Performs a script if-branch command */
   public static final byte[] Script_SetWorkingRegister                = {(byte)0x1A, DEFAULT};    /** Performs a script set working register command */
   public static final byte[] Script_ModifyWorkingRegister             = {(byte)0x1C, DEFAULT};    /** Performs a script modify working register command */
   public static final byte[] Script_HostOutput                        = {(byte)0x1E, DEFAULT};    /** Sends data to host */
   public static final byte[] Script_HostIntput                        = {(byte)0x20, DEFAULT};    /** Requests data from host */
   public static final byte[] Script_ExecuteHostInput                  = {(byte)0x22, DEFAULT};    /** Performs a script execute host input command */
   public static final byte[] Script_DisplayMenu                       = {(byte)0x24, DEFAULT};    /** Displays a selectable Menu */
   public static final byte[] Script_SetSelectedMenuIndex              = {(byte)0x26, DEFAULT};    /** Sets the working register to a selected value */
   public static final byte[] Script_WriteMPC                          = {(byte)0x28, DEFAULT};    /** Outputs a message to the MPC connected via serial communication */
   public static final byte[] Script_Stack                             = {(byte)0x2A, DEFAULT};    /** Performs a script stack command */
   public static final byte[] Script_Convert                           = {(byte)0x2C, DEFAULT};    /** Convert data */
   public static final byte[] Script_Replace                           = {(byte)0x2E, DEFAULT};    /** Replace substring */
   /**
    * 0x2F breaks the step of two between 0x2E and 0x30; it is the only odd code in the script
    * group.
    */
   public static final byte[] Script_Separator                         = {(byte)0x2F, DEFAULT};    /** Append data with separator to substring*/
   public static final byte[] Script_BtEject                           = {(byte)0x30, DEFAULT};    /** Send reader to eject mode*/
   public static final byte[] Script_FindAndReplace                    = {(byte)0x32, DEFAULT};    /** Find and replace characters*/
}
