package de.renrator.interfaces;

import de.renrator.TELID.TELIDSensorInfo;
import de.renrator.exceptions.MssException;
import de.renrator.utils.ReaderIDInfo;
import de.renrator.utils.ReaderModeInfo;
import de.renrator.utils.ReaderModesEnum;

/**
 * This is the interface for the RFID functions
 *
 */

public interface RFIDFunctionsInterface {
   /**
    * Sets the interface type
    * @param interfaceType
    */
   void setInterfaceType(int interfaceType);

   /**
    * Gets the interface type
    * @return
    */
   int getInterfaceType();

   /**
    * Sets the protocol type
    * @param protocolType
    */
   void setProtocolType(int protocolType);

   /**
    * Gets the protocol type
    * @return
    */
   public int getProtocolType();



   /**
    * The mask is a long, so it holds up to 64 flag bits, and getSystemMask below has the same
    * width. An int argument widens with sign extension, so passing -1 sets all 64 bits.
    */
   void setSystemMask(long mask);
   long getSystemMask();



   /**
    * Identifies a tag on the reader
    * @return
    */
   byte[] identify() throws MssException;

   /**
    * Returns the RFIDLib's communication handler
    * @return
    */
   public CommunicationInterface getCommunicationHandle();

   /**
    * Initializes the communication
    */
   void initialize() throws MssException;

   /**
    * Terminates the communication
    */
   void terminate();

   /**
    * Sends IDataScript data to the reader
    * @param data
    * @param implCheckSum
    * @return
    */
   public boolean sendScriptData(byte[] data, boolean implCheckSum) throws MssException;

   /**
    * Reads the reader's ID
    * @return
    */
   ReaderIDInfo readReaderID();

   /**
    * Sets the auto off time for the reader
    * @param timeInSec
    * @return
    */
   public boolean setAutoOff(int timeInSec);

   /**
    * Gets the current reader mode
    * @return
    */
   ReaderModeInfo getReaderMode() throws MssException;

   /**
    * Sets the current operating mode
    * @param mode
    * @return
    */
   public boolean setReaderMode(ReaderModesEnum mode) throws MssException;

   /**
    * Gets the sensor data from the reader
    * @return
    */
   TELIDSensorInfo getSensorData(int sensorType) throws MssException;

   /**
    * Gets the current output data
    * @return
    */
   byte[] receiveOutputData();

   /**
    * Gets the current output data
    * @param clearBuffer
    * @return
    */
   byte[] receiveOutputData(boolean clearBuffer);

   /**
    * Gets the maximum length of a tag
    * @return
    */
   int getTagMaxLength();

   /**
    * Gets the tag parameters
    * @return
    */
   String getTagParameters();

   /**
    * Writes data to the tag with this UID, from the given byte offset
    * @param uid
    * @param offset
    * @param data
    * @param lock
    * @return
    */
   boolean writeBytes(byte[] uid, int offset, byte[] data, boolean lock) throws MssException;

   /**
    * Reads data from the tag with this UID, from the given byte offset
    * @param uid
    * @param offset
    * @param length
    * @return
    */
   byte[] readBytes(byte[] uid, int offset, int length) throws MssException;

   /**
    * Sets the timeout in milliseconds
    * @param timeout
    */
   void setTimeout(int timeout);

   /**
    * Gets the timeout
    * @return
    */
   int getTimeout();

   /**
    * Gets the port name
    * @return
    */
   String getPortName();

   /**
    * Sets a port name
    */
   void setPortName(String portName);

   /**
    * Same signatures as in CommunicationInterface, as are setTimeout and getTimeout. A class
    * implementing both interfaces fulfils each pair with one method.
    */
   public boolean isConnecting();

   public boolean isConnected();

   /**
    * Declared to throw the checked MssException, so every caller must catch or declare it.
    */
   byte[] readCustomUserMemory() throws MssException;

   /**
    * Reports success as a boolean but can also throw MssException, so callers need both a result
    * check and a catch.
    */
   boolean programCustomUserMemory(byte[] data) throws MssException;

   /**
    * The interface puts no bound on p; any range check is left to the implementation.
    */
   void setPage(int p);

   int getPage();
}
