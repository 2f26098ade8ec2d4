/*
 * Assigns LEGIC command-group codes as byte constants, with no state or behavior. Every value from
 * 0x00 through 0x24 is assigned exactly once, along with 0xF0–0xF2 and 0x32–0x33, so no two names
 * share a value.
 */
package de.renrator.protocoldefinitions;

/**
 * This class holds the definitions for the LEGIC commands.
 *
 */
public class CMDGroup_LEGIC_OS40 {
    // LEGIC Command Group
    public static final byte APPL_STATE     = (byte)0x00;
    public static final byte SEARCH_TXP     = (byte)0x01;
    public static final byte SELECT_TXP     = (byte)0x02;
    public static final byte SEARCH_SEGMENT = (byte)0x03;
    public static final byte WRITE          = (byte)0x04;
    public static final byte READ           = (byte)0x05;
    public static final byte MAKE_CRC       = (byte)0x06;
    public static final byte CHECK_CRC      = (byte)0x07;
    /**
     * ENVELOPE is 0x08 here, but CMDGroup_LEGIC_OS50.ENVELOPE is 0x21, the value of ENVELOPE_2
     * below. Likewise SEARCH_SEGMENT is 0x03 here but 0x19 in OS50, matching SEARCH_SEGMENT_2
     * here. A same-named constant from the other class therefore sends a different code.
     */
    public static final byte ENVELOPE       = (byte)0x08;
    public static final byte SET_IDB        = (byte)0x09;
    public static final byte GET_IDB        = (byte)0x0A;
    public static final byte SET_PORT       = (byte)0x0B;
    public static final byte GET_PORT       = (byte)0x0C;
    public static final byte SET_BUZZER     = (byte)0x0D;
    public static final byte SET_MASTER_DATA_TIMEOUT = (byte)0x0E;
    public static final byte ADD_MASTER_DATA = (byte)0x0F;
    public static final byte GET_MASTER_DATA = (byte)0x10;
    public static final byte CLEAR_MASTER_DATA = (byte)0x11;
    public static final byte READ_AMp_DATA  = (byte)0x12;
    public static final byte WRITE_AMp_DATA = (byte)0x13;
    public static final byte GET_INFO       = (byte)0x14;
    public static final byte ADD_SEGMENT    = (byte)0x15;
    public static final byte REMOVE_SEGMENT = (byte)0x16;
    public static final byte SEARCH_TXP_2   = (byte)0x17;
    public static final byte SELECT_TXP_2   = (byte)0x18;
    public static final byte SEARCH_SEGMENT_2 = (byte)0x19;
    public static final byte SET_USER_KEY   = (byte)0x1A;
    public static final byte GET_USER_KEY   = (byte)0x1B;
    public static final byte SELECT_USER_KEY= (byte)0x1C;
    public static final byte READ_DCF       = (byte)0x1E;
    public static final byte WRITE_DCF      = (byte)0x1F;
    public static final byte AUTHENTICATE_TXP = (byte)0x20;
    /**
     * CONFIG_TXP is out of value order: its 0x1D falls between SELECT_USER_KEY 0x1C and READ_DCF
     * 0x1E, which are declared above it.
     */
    public static final byte CONFIG_TXP     = (byte)0x1D;
    public static final byte ENVELOPE_2     = (byte)0x21;
    public static final byte SWITCH_FS      = (byte)0x22;
    public static final byte MIFARE         = (byte)0x23;
    /**
     * As signed bytes, ENCRYPTED, AUTH_A and AUTH_B are -14, -16 and -15, so they need masking
     * with & 0xFF when compared with an int.
     */
    public static final byte ENCRYPTED      = (byte)0xF2;
    public static final byte AUTH_A         = (byte)0xF0;
    public static final byte AUTH_B         = (byte)0xF1;
    public static final byte LEGIC_CASH     = (byte)0x24;
    /**
     * The NDEF codes 0x32 and 0x33 follow LEGIC_CASH 0x24 after a gap, and 0x25 to 0x31 are not
     * assigned here.
     */
    public static final byte SEND_NDEF_MESSAGE = (byte)0x32;
    public static final byte POLL_NDEF_MESSAGE = (byte)0x33;
}
