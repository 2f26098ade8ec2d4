package de.renrator.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import de.renrator.exceptions.MssException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.GlobalParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class ANDBT implements CommunicationInterface{
    /**
     * Standard Serial Port Profile UUID. It is used for both the secure and the insecure
     * service-record socket.
     */
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private ConnectThread connectThread;
	private IoThread ioThread;
	/**
	 * This field is static, so the last matched device is shared by all ANDBT instances.
	 */
	private static BluetoothDevice device;
	/**
	 * Default wait in ms, used by sendAndReceive without an explicit wait and by receiveOnly.
	 */
	private int timeout = 1000;
	
	/**
	 * Contains current connection state flag.
	 */
	private volatile boolean connected = false;
	
	/**
	 * Contains current connecting state flag.
	 */
	private volatile boolean connecting = false;
	
	/**
	 * Contains current disconnecting state flag.
	 */
	private volatile boolean disconnecting = false;
	
	/**
	 * Contains current Disable Protocol Check flag.<br>
	 * Obtained in setDisableProtocolCheck().
	 */
	private boolean disableProtocolCheck = false;
	
	private final BluetoothAdapter adapter;

    public ANDBT()
    {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }
	
	@Override
	public void connect(String deviceTypeOrMac) throws MssException {
		
		this.connecting = true;
		
		if (this.connectThread != null)
		{
			this.connectThread = null;
		}
		
		// Any existing IoThread is closed so that its run loop exits before the new connection
		// replaces it.
		if (this.ioThread != null)
		{
			this.ioThread.close();
			this.ioThread = null;
		}
		
		this.disconnecting = false;
		
		if (deviceTypeOrMac == null)
		{
			throw new IllegalArgumentException("Device Type or MAC is null");
		}
		
		if (deviceTypeOrMac.isEmpty())
		{
			throw new IllegalArgumentException("Device Type or MAC is empty");
		}
		
		if (this.adapter == null)
		{
			this.connecting = false;
			throw new MssException("Bluetooth Adapter missing or disabled");
		}
		
		// Get all paired devices
		Set<BluetoothDevice> pairedDevices = this.adapter.getBondedDevices();
		
		// If there are paired devices?
		if (pairedDevices.size() > 0)
		{
			// Loop through paired devices
			for (BluetoothDevice pairedDevice : pairedDevices)
			{
				// A colon marks the argument as a MAC address, which must match exactly, ignoring
				// case. Otherwise the argument is matched as a case-insensitive substring of the
				// device name. The first bonded device in iteration order wins.
				if (deviceTypeOrMac.contains(":") == true) 
				{
					// Check if entered MAC matches the paired MAC
					if (pairedDevice.getAddress().compareToIgnoreCase(deviceTypeOrMac) == 0)
					{
						device = pairedDevice;
						this.connectThread = new ConnectThread(device);
						// The connection is made asynchronously, so the result is read through
						// isConnecting and isConnected.
						this.connectThread.start();
						return;
					}
				}
				else
				{
					// Check if the name contains our Reader type
					if (pairedDevice.getName().toLowerCase().contains(deviceTypeOrMac.toLowerCase()))
					{	
						device = pairedDevice;
						this.connectThread = new ConnectThread(device);
						this.connectThread.start();
						return;
					}							
				}
			}
		}
		
		// If no bonded device matches, this returns without an exception and both connecting and
		// connected are false.
		this.connecting = false;
	}

	@Override
	public void disconnect() {
		// Disconnecting is asynchronous: connected clears only when run leaves its loop.
		this.disconnecting = true;
		
		if (this.ioThread != null)
		{
			this.ioThread.close();
		}
	}

	@Override
	public boolean isConnected() {
		return this.connected;
	}
	
	@Override
	public boolean isConnecting() {
		return this.connecting;
	}
	
	@Override
	public  int getTimeout() {
		return this.timeout;
	}

	@Override
	public  void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	@Override
	public boolean isDTR() {
		// not implemented for bluetooth, return always true
		return true;
	}

	@Override
	public void setDTR() {
		// not implemented for bluetooth, do nothing
	}

	@Override
	public void clearDTR() {
		// not implemented for bluetooth, do nothing
	}

	@Override
	public boolean isRTS() {
		// not implemented for bluetooth, return always false
		return false;
	}

	@Override
	public void setRTS() {
		// not implemented for bluetooth, do nothing
	}

	@Override
	public void clearRTS() {
		// not implemented for bluetooth, do nothing
	}

	@Override
	public void setBaudrate(int baudrate) {
		// The value is only stored globally; this class never reads it.
		GlobalParameters.mBaudrate = baudrate;
	}

	@Override
	public void setDisableProtocolCheck(boolean disableProtocolCheck) {
		this.disableProtocolCheck = disableProtocolCheck;
	}
	
	@Override
	public byte[] sendAndReceive(byte[] cmdToSend, boolean addSeq, boolean legicProt, int maxWaitTimeMs) {
		// null is returned both when not connected and when no valid reply arrived in time.
		if (this.connected == false) return null;
		
		if (this.ioThread == null) return null;
		
		return this.ioThread.transceive(cmdToSend, addSeq, legicProt, maxWaitTimeMs);
	}
	
	@Override
	public byte[] sendAndReceive(byte[] cmdToSend, boolean addSeq, boolean legicProt) {
		if (this.connected == false) return null;
		
		if (this.ioThread == null) return null;
		
		return this.ioThread.transceive(cmdToSend, addSeq, legicProt, this.timeout);
	}
		
	@Override
	public void sendOnly(byte[] cmdToSend, boolean addSeq) {
		if (this.connected == false) return;
		
		if (this.ioThread == null) return;
		
		this.ioThread.send(cmdToSend, addSeq);
	}
	
	@Override
	public byte[] receiveOnly(boolean clearInBuffer) {
		if (this.connected == false) return null;
		
		if (this.ioThread == null) return null;
		
		return this.ioThread.receive(this.timeout, clearInBuffer);	
	}
	
	@Override
	public boolean isBtInterface() {
		return true;
	}

	/**
	 * Thread to process Serial I/O communication to avoid blocking the UI thread.
	 */
	final class IoThread extends Thread 
	{	
		/**
		 * Contains current BT socket's Input Stream for reading RX repsonse data.
		 */
		private final InputStream input;
		
		/**
		 * Contains current BT socket's Output Steam for writing TX request data.
		 */
		private final OutputStream output;
		
		/**
		 * Contains the reference to the parsed response data or null.
		 */
		private byte[] response; // contains response reference or null
		
		/**
		 * Contains the TX request data.
		 */
		private byte[] pendingWrite; // contains write reference or null
		
		/**
		 * Contains the RX response data.
		 */
		private byte[] readBuffer = new byte[4096]; // buffer for read data
		
		/**
		 * Contains current clear input first flag.<br>
		 * If true, any zombie responses inside RX buffer will be flushed to avoid handling old response data.
		 */
		private boolean clearInputFirst = true; // true: flush zombie responses from old cmds
		
		/**
		 * Contains current legic protocol flag.<br>
		 * If true, responses starting with their length byte (Legic) are accepted.
		 */
		private boolean legicProtocol = false; // true: parse Legic answers
		
		/**
		 * Contains current skip sequence check flag.<br>
		 *  If true, the RX response is accepted, even if the RX response sequence number is not equal to the TX request command sequence number.
		 */
		private boolean skipSeqCheck = false;  // true: deactivate sequence lock
		
		/**
		 * Contains current response timeout in ms.<br>
		 * If defined via send, the RX response has to fit within this period to avoid returning null.<br>
		 * If this period expires, the receive loop will end.
		 */
		private int responseTimeout; // [ms] for response, in case of enabled sending
		
		/**
		 * Contains current RequestPending flag.<br>
		 * If true: answer is expected, else: no answer is read.
		 */
		private boolean requestPending = false; // true: answer is expected, false: no answer is read
		
		/**
		 * Contains the TX request release signal.
		 */
		private final Semaphore requestSignal = new Semaphore(0, true);
		
		/**
		 * Contains the RX response release signal.
		 */
		private final Semaphore responseSignal = new Semaphore(0, true);
		
		/***
		 * Contains the reference to the master object.
		 */
		private ANDBT owner;
		
		IoThread(BluetoothSocket socket) {
			this.owner = ANDBT.this;

			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			
			try 
			{
				// Get the input and output streams, using temp objects
				// because member streams are final				
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();				
			} catch (IOException e) 
			{
				
			}

			// With missing streams, run returns at once and connected never becomes true.
			if (tmpIn == null || tmpOut == null)
			{		
				this.input = null;
				this.output = null;
				return;
			}
			
			this.input = tmpIn;
			this.output = tmpOut;
		}
		
		public final void run() {
			long beginTime;
			int headerLenBt;
			int byteCountBt;
			
			// Keep listening to the InputStream while connected
			if (this.input == null) return;
			if (this.output == null) return;
			
			owner.connected = true;
			
			while (owner.disconnecting == false) 
			{
				try 
				{
					// Wait for a TX request to be sent to the RF device
					this.requestSignal.acquire();
					
					// close() releases requestSignal to wake this thread. The flag is checked
					// again here so that a disconnect does not send a pending request.
					if (owner.disconnecting == true) break;
					
					// flush all data in the socket input buffer, to avoid handling answers from commands sent before
					if (this.clearInputFirst == true)
					{
						try
						{
							// This drops stale bytes left by earlier commands. receive() can turn
							// it off to keep data that is already waiting.
							while (this.input.available() > 0)
							{
								this.input.read();
							}
						} catch (IOException e) {}
					}

					if ((this.pendingWrite != null) && (this.pendingWrite.length > 0))
					{
						// normal operation: transmit TX data to RF device
						this.output.write(this.pendingWrite, 0, this.pendingWrite.length);
					}
					
					// send() needs only the write, so the loop goes straight back to waiting for
					// the next request.
					if (this.requestPending == false)
					{
						// no answer expected: done once written, continue loop
						this.responseSignal.release();
						continue;
					}
					
					// done sending
					this.readBuffer[0] = (byte)0xFF;
					this.readBuffer[1] = (byte)0xFF;
					this.readBuffer[2] = (byte)0xFF;
					this.readBuffer[3] = (byte)0xFF;
					
					byteCountBt = 0;
					
					// The response timeout counts from the end of the write, not from the caller's
					// call.
					beginTime = System.currentTimeMillis();
					
					// waiting for RX response...
					do
					{
						// In this mode parseFrame returns a copy of whatever has arrived, possibly
						// zero bytes. A sent command waits for the first bytes of its answer; a
						// receive-only request ends on the first pass.
						if (owner.disableProtocolCheck == true)
						{
		                	// disable protocol behavior, just copy everything available until ResponseTimeout expired
	                		while ((this.input.available() > 0) && (byteCountBt < this.readBuffer.length))
	                		{
	                			this.readBuffer[byteCountBt] = (byte)this.input.read();
	                			byteCountBt++;
	                		}
	
							this.response = this.parseFrame(this.readBuffer, byteCountBt, this.legicProtocol, this.skipSeqCheck);
							
							if ((this.response != null) && ((byteCountBt > 0) || (this.pendingWrite == null)))
							{
								// exit if valid reponse found
								this.responseSignal.release();
								break;
							}
							
							Thread.sleep(10);
						}
						else if (byteCountBt < 4)
						{
							// read until the minimum length of one header is reached
							while ((this.input.available() > 0) && (byteCountBt <= 3))
                			{
								this.readBuffer[byteCountBt] = (byte)this.input.read();
								byteCountBt++;
                			}
						}
						else
						{
							// readBuffer will be copied until the packet length given in the header is reached
							headerLenBt = this.parsePacketLen(this.readBuffer, byteCountBt, this.legicProtocol);
							
							// Reading stops exactly at the header length, so the bytes of any
							// following frame stay in the stream.
							while ((this.input.available() > 0) && (byteCountBt != headerLenBt) && (byteCountBt < this.readBuffer.length))
							{
								this.readBuffer[byteCountBt] = (byte)this.input.read();
								byteCountBt++;
							}
							
							// unknown packet type or packet larger than the read buffer, stop waiting
							if ((headerLenBt == -1) || (headerLenBt > this.readBuffer.length))
							{
								// A length above the 4096-byte buffer can never be completed, so
								// waiting longer is pointless.
								break;
							}

							this.response = this.parseFrame(this.readBuffer, byteCountBt, this.legicProtocol, this.skipSeqCheck);
							
							if (response != null)
							{
								// exit if valid reponse found
								this.responseSignal.release();
								break;
							}
							
							Thread.sleep(10);
						}
	
					} while ((System.currentTimeMillis() - beginTime) < this.responseTimeout); // loop ends when ResponseTimeout expired
				} // end try
				catch (Exception e1) 
				{
					// Exit on errors
					break;
				}
			}// end loop of (owner.disconnecting == false)
			
			// This is reached on disconnect or on any stream error, for example streams closed by
			// close(). The instance then reports not connected.
			owner.connected = false;
			
		} // end sub run
		
		/***
		 * Parses a raw byte[] frame and checks the start byte, length, CRC and sequence number.<br>
		 * If the frame is not complete yet or any error occurred during parsing, a null value will be returned.<br>
		 * Responses carrying a leading sequence number are returned without it.<br>
		 * If withoutSeq is set, the sequence number of the response is not compared with the current one.<br>
		 * @param frame Contains the input frame to check.
		 * @param currentPos Contains the current length of the input frame.
		 * @param onlyLegic Contains the Legic protocol flag, if true frames starting with their length byte are accepted.
		 * @param withoutSeq Contains the Sequence flag, if true no correct sequence number is required for handling response frames.
		 * @return Returns a byte[] array of the response to pass back to the process method.
		 */			
		private byte[] parseFrame(byte[] frame, int currentPos, boolean onlyLegic, boolean withoutSeq) {
			// compute bytes neccessary for the detected frame type
			int byteCount;
			boolean withSeqByte;

			if (owner.disableProtocolCheck == true)
			{
				byte[] tmp = new byte[currentPos];
				System.arraycopy(frame, 0, tmp, 0, currentPos);
				return tmp;
			} // end if(owner.disableProtocolCheck==true)
			
			if (currentPos < 4)
			{
				return null; // header not complete
			}
			
			switch(frame[0])
			{
				// Type 2 frame: a 16-bit big-endian length in bytes 2..3, plus 4 header bytes. For
				// example, 0x00 0x0A gives 10 + 4 = 14 bytes.
				case 2:  byteCount = ((frame[2] & 0xff) << 8) + (frame[3] & 0xff) + 4;
							withSeqByte = false;
					break;
				// Type 1 frame: a length byte at index 2, plus 3 header bytes and 2 trailing
				// bytes. For example, 6 gives 11 bytes.
				case 1:  byteCount = (frame[2] & 0xff) + 3 + 2;
							withSeqByte = false;
					break;
				 default:
		 		 		if (onlyLegic) {
		 		 			// In a Legic answer the first byte is the data length, and the total
		 		 			// adds only that byte. For example, 0x05 gives 6 bytes.
		 		 			byteCount = (frame[0] & 0xff) + 1; // starting immediately with data length as first byte, we expect a legic answer
		 		 			withSeqByte = false;
		 		 		} else { // leading sequence byte before the frame
		 		 			// A sequence byte comes before the frame, so the length byte moves to
		 		 			// index 3 and the total adds 4 + 2. For example, 8 gives 14 bytes. The
		 		 			// copy returned below is one byte shorter because the sequence byte is
		 		 			// dropped.
		 		 			byteCount = (frame[3] & 0xff) + 4 + 2;
		 		 			withSeqByte = true;
		 		 		}
		 		 		break;
			} // end switch

			if (byteCount == 0) { return null; }
	
			if (currentPos < byteCount) 
			{
				return null; // frame not complete yet
			}
	
			byte[] frameTmp = null;
			
			if (withSeqByte)
			{
				// accept if sequence check is skipped or the sequence number matches
				if (withoutSeq || frame[0] == RFIDFunctions_v4.mProtocol_v4.getSeqNum())
				{
					frameTmp = new byte[byteCount - 1];
					System.arraycopy(frame, 1, frameTmp, 0, byteCount - 1); // skip sequence byte
				}
			} // end if(withSeqByte)
			else
			{
				frameTmp = new byte[byteCount];
				System.arraycopy(frame, 0, frameTmp, 0, byteCount); // complete copy of answer
			} // end else if(withSeqByte)
	
			if (frameTmp != null)
			{			
				// Once a leading sequence byte has been stripped, frameTmp[0] is the type byte
				// that followed it. The CRC is therefore checked over the frame without that byte.
				switch(frameTmp[0])
				{
					case 0x01:	if (RFIDFunctions_3000.mProtocol_3000.checkCRC(frameTmp) == false)
						{
							return null; // CRC error
						}
						break;
					case 0x02:	if (RFIDFunctions_v4.mProtocol_v4.checkCRC(frameTmp) == false)
						{
							return null; // CRC error
						}
						if (!withoutSeq) { // skipSeqCheck deactivates sequence check
							// For type 2 frames the sequence number is expected right after the
							// type byte, not in front of it.
							if (frameTmp[1] != RFIDFunctions_v4.mProtocol_v4.getSeqNum()) return null;  // sequence error (cmd/resp do not match)
						}
						break;
					default:
						// only legic responses may start with another byte
						if (!onlyLegic)
						{
							return null;
						}
						break;
				}
			}
	
			return frameTmp;
		} // end sub parseFrame
		
		/***
		 * Sends TX request data and waits for RX response and returns it.<br>
		 * If addSeq is set, a sequence number will be added to the TX request data.<br>
		 * If a legic protocol is defined, the response is parsed as Legic frame.<br>
		 * If a timeout is defined, the RX respone frame has to fit within this period, else no data will be returned.
		 * @param dataToSend Contains the TX request byte[] array without sequence byte.
		 * @param addSeq Contains a sequence flag, if true then the sequence byte will be added to TX command.
		 * @param onlyLegic Contains the legic protocol flag for parsing the reponse data.
		 * @param timeoutMs Contains the timeout period.
		 * @return Returns the parsed valid RX response frame or null if not response was found within the period or a parsing error was executed.
		 */	
		final synchronized byte[] transceive(byte[] dataToSend, boolean addSeq, boolean onlyLegic, int timeoutMs) {
			// Being synchronized, only one request at a time uses the shared request fields and
			// semaphores.
			if (owner.connected == false) 
			{
				return null;
			}
			
			// send and wait for a response (sync transmission)
			this.pendingWrite = dataToSend;
			
			if (addSeq)
			{
				// The sequence number is appended only to commands starting with 0x01. Other
				// commands are sent unchanged even when addSeq is set.
				if (dataToSend[0] == (byte)0x01)
				{
					this.pendingWrite = new byte[dataToSend.length + 1]; // add room for sequence byte 
					// The number is incremented before it is appended, so the value sent is the
					// one parseFrame later compares responses against.
					RFIDFunctions_v4.mProtocol_v4.incSeqNum();			
					System.arraycopy(dataToSend, 0, this.pendingWrite, 0, dataToSend.length); // copy dataToSend 
					this.pendingWrite[this.pendingWrite.length-1] = RFIDFunctions_v4.mProtocol_v4.getSeqNum(); // append sequence number at end of array
				}// end if(dataToSend[0] == 0x01)
			}// end if(addSeq)
							
				this.legicProtocol = onlyLegic;
				this.responseTimeout = timeoutMs;
				// Each transceive flushes the input first and enforces the sequence check, unlike
				// receive().
				this.clearInputFirst = true;
				this.skipSeqCheck = false;
				this.response = null; // no response by default (reset)
				
				this.requestPending = true; // set true, we expect an answer for syncd signaling
				
				// Release semaphore to trigger the IoThread
				// A permit that a reply left after its caller had given up is dropped first.
				this.responseSignal.drainPermits();
				this.requestSignal.release();
							
				try
				{	
					// wait for response: 	Try to acquire the semaphore or time out in the defined timeout value
					this.responseSignal.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS); 
				} // end try
				catch (Exception e1)
				{
				} // end catch
				// END WAITING

			return this.response;
		} // end method transceive
		
		final synchronized void send(byte[] dataToSend, boolean addSeq) {
			if (owner.connected == false) return;
			
			this.pendingWrite = dataToSend;
			
			if (addSeq)
			{
				if (dataToSend[0] == (byte)0x01)
				{
					this.pendingWrite = new byte[dataToSend.length + 1]; // add room for sequence byte
					RFIDFunctions_v4.mProtocol_v4.incSeqNum();
					System.arraycopy(dataToSend, 0, this.pendingWrite, 0, dataToSend.length);
					this.pendingWrite[this.pendingWrite.length-1] = RFIDFunctions_v4.mProtocol_v4.getSeqNum(); // append sequence number at end of array	
				}// end if(dataToSend[0] == 0x01)
			}// end if(addSeq)
			
			// send() never reads a reply. With requestPending false, run skips the read loop.
			this.responseTimeout = 0; // DO NOT evaluate the response (default)
			this.response = null; // no response by default (reset)
			
			this.requestPending = false; // we do not expect an answer for syncd signaling
			this.responseSignal.drainPermits();
			this.requestSignal.release(); // Signaling process 
			// returns once the IoThread has written it, so the next request cannot replace it
			try
			{
				this.responseSignal.tryAcquire(owner.timeout, TimeUnit.MILLISECONDS);
			}
			catch (Exception e1)
			{
			}
		} // end method send
			
		final synchronized byte[] receive(int timeoutMs, boolean clearInBuffer) {
			if(owner.connected == false) return null;
			
			// Nothing is written and only input is read. Responses are accepted whatever their
			// sequence number.
			this.pendingWrite = null; // do not send, this is a RX request
			
			this.responseTimeout = timeoutMs; // [ms] for response
			this.clearInputFirst = clearInBuffer;
			this.skipSeqCheck = true;
			this.response = null; // no response by default (reset)

            this.requestPending = true; // set true, we expect an answer for syncd signaling
		
			// Release semaphore to trigger the IoThread
			this.responseSignal.drainPermits();
			this.requestSignal.release();
								
			try
			{			
				// Try to acquire the semaphore or time out in the defined timeout value
				this.responseSignal.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS); 

			} // end try
			catch (Exception e1)
			{
			} // end catch
			
			return this.response;		
		} // end method receive
		
		final void close() {
			// Closing the streams makes a blocked read or write in run fail, which ends its loop.
			try {
				this.input.close();
			} catch (IOException e) { } // do nothing
			try {
				this.output.close();
			} catch (IOException e) {	} // do nothing
			
			// wake up the IoThread so it can finish
			this.requestSignal.release();
		}

		/***
		 * Computes the expected packet length from the frame header.
		 * @return Returns the expected length or -1 if it can not be determined.
		 */
		private int parsePacketLen(byte[] frame, int currentPos, boolean onlyLegic) {
			
			// run calls this only once 4 bytes are held. With the protocol check disabled the
			// length is not used.
			if (owner.disableProtocolCheck || currentPos < 4)
			{
				return -1;
			}
			
			switch(frame[0])
			{
				case 2:  return(((frame[2] & 0xff) << 8) + (frame[3] & 0xff) + 4);
				case 1:  return ((frame[2] & 0xff) + 3 + 2);
				 default: 

	 		 		if (onlyLegic)
	 		 		{
	 		 			return ((frame[0] & 0xff) + 1); // if starting immediately with data length as first byte, we expect a legic answer
	 		 		}
	 		 		else if (frame[1] == 1)
	 		 		{
	 		 			// This form is accepted only when the byte after the sequence byte is 1.
	 		 			// Any other unknown start byte gives -1, which ends the read loop before
	 		 			// the timeout.
	 		 			return ((frame[3] & 0xff) + 4 + 2); // leading sequence byte before the frame
	 		 		}
	 		 		else
	 		 		{
	 		 			return -1;
	 		 		}
			} // end switch
		}// end method parsePacketLen
		
	} // end class IoThread

	final class ConnectThread extends Thread {
		private ANDBT owner;
	    private final BluetoothDevice device;

	    ConnectThread(BluetoothDevice device) {
	    	this.owner = ANDBT.this;
	        this.device = device;
	    }

	    public final void run() 
	    {
	        BluetoothSocket socket = null;
	        
	        boolean connectSuccessful = false;
	        
	        int socketOpenCount = 0; // counts failed connection attempts

	        // Discovery is cancelled first because an ongoing discovery slows down RFCOMM
	        // connections.
	        if (owner.adapter.isDiscovering()) 
	        {
	        	owner.adapter.cancelDiscovery();
	        }
	        
	        if (owner.disconnecting)
	        {
	        	return;
	        }

        	// This allows up to four attempts: socketOpenCount rises on each failed connect, and
        	// the loop runs while it is 3 or less.
        	do 
        	{
                switch(GlobalParameters.mBtSocketType)
                {
                    case APIsec:
                        try
                        {
                            socket = this.device.createRfcommSocketToServiceRecord(sppUuid);
                        }
                        catch (Exception e1) {}
                        break;

                    case APIinsec:
                        try
                        {
                        	socket = this.device.createInsecureRfcommSocketToServiceRecord(sppUuid);
                        }
                        catch (Exception e) {}
                        break;

                    case ReflSec:
                        try 
                        { // try to use reflection to access system api
                            Method m = this.device.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
                            // Reflection opens RFCOMM channel 1 directly instead of looking up the
                            // service record.
                            socket = (BluetoothSocket) m.invoke(this.device, 1);
                        }
                        catch (Exception e1) {}
                        break;
                    case ReflInsec:
                        try
                        { // try to use reflection to access system api
                            Method m = this.device.getClass().getMethod("createInsecureRfcommSocket",new Class[] {int.class});
                            socket = (BluetoothSocket) m.invoke(this.device, 1);
                        }
                        catch (Exception e1) {}
                        break;

                    default:
                        // In default mode, counts 0, 1 and 2 use the insecure API and count 3 uses
                        // reflection.
                        if (socketOpenCount <= 1) // first runs with API insecure
                        {
                            try
                            {
                            	socket = this.device.createInsecureRfcommSocketToServiceRecord(sppUuid);
                            }
                            catch (Exception e) {}
                        }
                        else if (socketOpenCount % 2 == 0)// even run, use API rather than reflection to access system api
                        {
                            try
                            {
                            	socket = this.device.createInsecureRfcommSocketToServiceRecord(sppUuid);
                            }
                            catch (Exception e) {}
                        }
						else// uneven run, try to use reflection to access system api
						{
                            try
                            {
                                Method m = this.device.getClass().getMethod("createInsecureRfcommSocket",new Class[] {int.class});
                                socket = (BluetoothSocket) m.invoke(this.device, 1);
                            }
                            catch (Exception e1) {}
						}
                        break;
	            }
                try
                {
                    // If the socket could not be created, connecting ends at once without retries.
                    if(socket == null)
    				{
                        owner.connecting = false;
                    	return;
    				}
                    socket.connect();
                    connectSuccessful = true;
                    
                }
				catch (IOException e)
                {
					// count the failed attempt and try again while attempts are left
					socketOpenCount++;
					connectSuccessful = false;
                }
			} while ((socketOpenCount <= 3) && (connectSuccessful == false));
			
			// A disconnect requested while connecting closes the new socket instead of starting
			// the IoThread.
			if (owner.disconnecting)
			{
	        	try
                {
                    socket.close();
                }
            	catch (Exception e) {}              
	        	
	        	owner.connecting = false;
	        	return;
	        }
			
			if (connectSuccessful == false)
			{
				owner.connecting = false;
				
				try
                {
                    socket.close();
                }
            	catch (Exception e) {} 
            	
				return;
			}
				
			owner.ioThread = owner.new IoThread(socket);
			owner.connected = owner.ioThread.input != null;
			owner.ioThread.start();
			
			owner.connecting = false;
	    } // end sub run

	} // end class ConnectThread
	
}
