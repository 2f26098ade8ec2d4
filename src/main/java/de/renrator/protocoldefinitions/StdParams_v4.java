package de.renrator.protocoldefinitions;

/**
 * The standard parameter bytes that follow the two command bytes of a v4 command.
 */
public class StdParams_v4 {
   /** Reads (gets) the value of the command. */
   public static final byte[] GET = {(byte)0x01};
   /** Writes (sets) the value of the command. */
   public static final byte[] SET = {(byte)0x00};
}
