package de.renrator.interfaces;

import de.renrator.exceptions.MssException;

/**
 * This is the communication interface for reader communication.
 *
 */
public interface CommunicationInterface {
   /**
    * Interface fields are implicitly public, static and final, so PEN and POCKET are compile-time
    * constants copied into every class that reads them. After changing either literal, callers
    * must be recompiled, or they keep the old text.
    */
   public static final String PEN = "PEN";
   /**
    * Compare with equals rather than == when the other string comes from input or parsing. Only
    * literals are guaranteed to be the same interned instance.
    */
   public static final String POCKET = "POCKET";

   /**
    * Sets the DTR signal
    */
   void setDTR();

   /**
    * Clears the DTR signal
    */
   void clearDTR();

   /**
    * Shows if the DTR signal is set
    * @return
    */
   boolean isDTR();

   /**
    * Sets the RTS signal
    */
   void setRTS();

   /**
    * Clears the RTS signal
    */
   void clearRTS();

   /**
    * Shows if the RTS signal is set
    * @return
    */
   boolean isRTS();

   /**
    * Establishes a connection to device with portName
    * @param portName
    */
   void connect(String portName) throws MssException;

   /**
    * Shows if a connection could be established
    * @return
    */
   boolean isConnected();

   /**
    * Shows if a connection is in progress
    * @return
    */
   boolean isConnecting();

   /**
    * Disconnect from the reader
    */
   void disconnect();

   /**
    * Sets the baudrate for the current connection
    * @param baudrate
    */
   void setBaudrate(int baudrate);

   /**
    * Sets the timeout for the current connection
    * @param timeout
    */
   void setTimeout(int timeout);

   /**
    * Gets the timeout for the current connection
    * @return
    */
   int getTimeout();

   /**
    * Sends a byte array (command) and handles the answer
    * @param command
    * @param isBtDevice
    * @param isLegicProtocol
    * @return
    */
   byte[] sendAndReceive(byte[] command, boolean isBtDevice, boolean isLegicProtocol);

   /**
    * Sends a byte array (command) and handles the answer, using the given timeout
    * @param command
    * @param isBtDevice
    * @param isLegicProtocol
    * @param timeout
    * @return
    */
   public byte[] sendAndReceive(byte[] command, boolean isBtDevice, boolean isLegicProtocol, int timeout);

   /**
    * Sends a byte array (command)
    * @param command
    * @param isBtDevice
    */
   public void sendOnly(byte[] command, boolean isBtDevice);

   /**
    * Receives a byte array without sending a byte array before
    * @param clearInBuffer
    * @return
    */
   public byte[] receiveOnly(boolean clearInBuffer);

   /**
    * Shows if the communication is done via Bluetooth
    * @return
    */
   boolean isBtInterface();

   /**
    * Sets whether the protocol check is disabled
    * @param disable
    */
   public void setDisableProtocolCheck(boolean disable);
}
