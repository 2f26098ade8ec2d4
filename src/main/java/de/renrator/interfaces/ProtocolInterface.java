package de.renrator.interfaces;

/**
 * One reader protocol: builds its request frames and checks its answer frames.
 */
public interface ProtocolInterface {

   /**
    * Checks the CRC bytes of a frame of this protocol.
    * @param data The whole frame, CRC included.
    * @return true if the CRC is valid.
    */
   boolean checkCRC(byte[] data);
}
