/*
 * Assigns byte codes for the OS50 LEGIC command set as constants, with no state or behavior. Each
 * value in this class is distinct. Several names also appear in CMDGroup_LEGIC_OS40 with other
 * values, so a code must come from the class that matches the command set being driven.
 */
package de.renrator.protocoldefinitions;

/**
 * This class holds the definitions for the LEGIC commands.
 *
 */
public class CMDGroup_LEGIC_OS50 {
    // LEGIC OS50 Command Group
    public static final byte APPL_STATE      = (byte)0x00;
    public static final byte READ            = (byte)0x05;
    public static final byte WRITE           = (byte)0x04;
    public static final byte MAKE_CRC        = (byte)0x06;
    public static final byte CHECK_CRC       = (byte)0x07;
    /**
     * ENVELOPE is 0x21 here, not OS40's 0x08, and SEARCH_SEGMENT below is 0x19, not OS40's 0x03.
     * Both equal the OS40 values of ENVELOPE_2 and SEARCH_SEGMENT_2.
     */
    public static final byte ENVELOPE        = (byte)0x21;
    public static final byte SET_IDB         = (byte)0x09;
    public static final byte GET_IDB         = (byte)0x0A;
    public static final byte SET_PORT        = (byte)0x0B;
    public static final byte GET_PORT        = (byte)0x0C;
    public static final byte SET_USER_KEY    = (byte)0x1A;
    public static final byte GET_USER_KEY    = (byte)0x1B;
    public static final byte SELECT_USER_KEY = (byte)0x1C;
    /**
     * Java hex literals ignore case, so 0x3a equals 0x3A. With LC_MESSAGE 0x3b, CONNECTABLE 0x3C,
     * SEARCH 0x3D and SELECT 0x3E declared further down, it forms one run of codes.
     */
    public static final byte GET_FILE_INFO  = (byte)0x3a;
    public static final byte SEARCH_SEGMENT  = (byte)0x19;
    /**
     * The host-connection codes 0xF0–0xF2 match OS40's AUTH_A, AUTH_B and ENCRYPTED. As signed
     * bytes they are -16, -15 and -14.
     */
    public static final byte HST_AUTH_A      = (byte)0xF0;// Host Connection (HC)
    public static final byte HST_AUTH_B      = (byte)0xF1;// HC
    public static final byte HST_ENCRYPTED   = (byte)0xF2;// HC
    
    public static final byte AUTHENTICATE    = (byte)0x20;
    public static final byte SWITCH_FS       = (byte)0x22;
    public static final byte MIFARE          = (byte)0x23;
    public static final byte LC_MESSAGE      = (byte)0x3b;
    // Bluetooth
    public static final byte GET_WAKEUP_REASON = (byte)0x59;
    
    public static final byte VCP_LOAD_PARSE   = (byte)0x43;
    public static final byte VCP_ACCEPT_TAG   = (byte)0x45;
    public static final byte VCP_GET_TAG      = (byte)0x58;
    
    public static final byte BLE_ENVELOPE           = (byte)0x49;
    public static final byte BLE_GET_DEVICE_INFO    = (byte)0x46;
    public static final byte BLE_GET_LINK_PARAMETER = (byte)0x47;
    public static final byte BLE_SET_LINK_PARAMETER = (byte)0x48;
    public static final byte BLE_TERMINATE_LINK     = (byte)0x4A;
    public static final byte BLE_SERVER             = (byte)0x5B;
    public static final byte BLE_SECURITY           = (byte)0x57;
    public static final byte BLE_POLL_EVENT         = (byte)0x5C;
    
    public static final byte SLEEP                  = (byte)0x4B;
    
    public static final byte TWI_TRANSFER_DATA      = (byte)0x4C;
    
    public static final byte SEARCH                 = (byte)0x3D;
    public static final byte SELECT                 = (byte)0x3E;
    public static final byte CONNECTABLE            = (byte)0x3C;
    
    public static final byte INSIDE_SECURE          = (byte)0x55;
    
    /**
     * GET_CHIP_ID's 0xF3 follows HST_ENCRYPTED 0xF2 and has no counterpart in CMDGroup_LEGIC_OS40,
     * where 0xF3 is not assigned.
     */
    public static final byte GET_CHIP_ID            = (byte)0xF3;
    
    public static final byte TEST_MODE              = (byte)0x42;
    
}
