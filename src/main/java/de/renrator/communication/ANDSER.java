package de.renrator.communication;

import android.content.Context;

import de.renrator.exceptions.MssException;
import de.renrator.functions.RFIDFunctions_3000;
import de.renrator.functions.RFIDFunctions_v4;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.GlobalParameters;

import fr.coppernic.cpcframework.cpcpowermgmt.cone.PowerMgmt;
import fr.coppernic.tools.cpcdirectserialcommunication.DirectSerialCommunication;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * CommunicationInterface over the serial device /dev/ttyHSL1. Power to the expansion port is
 * switched on at connect and off at disconnect.
 */
public class ANDSER implements CommunicationInterface
{
	private PortOpenThread opener;
	
	private ReaderThread reader;
	
	private int timeout = 1000;
	
	private volatile boolean connected = false;
	
	private volatile boolean connecting = false;
	
	private volatile boolean disconnecting = false;

	private boolean protocolCheckDisabled = false;
	
	private final PowerMgmt powerMgmt;
	
	/**
	 * Constructor
	 *
	 */
	public ANDSER( Context _appContext )
	{
		super();

		powerMgmt = new PowerMgmt( _appContext );
	}
	
	@Override
	public void connect( final String _codeOrPinOrAddress ) throws MssException
	{
		// Connecting is asynchronous. The port is opened on PortOpenThread, and connected becomes
		// true as its ReaderThread starts, so callers poll isConnecting and isConnected.
		connecting = true;
		
		opener = null;
		// Any earlier reader and its port are closed before a new port is opened.
		if ( reader != null )
		{
			reader.close();
			reader = null;
		}
		
		disconnecting = false;
		
		// Check the ANDSER expansion port to be powered
		// Set true in case it is not yet
		{
			// The serial device is reached through the expansion port, so its power is switched on
			// before the open thread starts.
			if( powerMgmt.getPower(
					PowerMgmt.PeripheralTypesCone.ExpansionPort,
					PowerMgmt.ManufacturersCone.BuiltIn,
					PowerMgmt.ModelsCone.None,
					PowerMgmt.InterfacesCone.ExpansionPort ) == false )
			{
				powerMgmt.setPower(
						PowerMgmt.PeripheralTypesCone.ExpansionPort,
						PowerMgmt.ManufacturersCone.BuiltIn,
						PowerMgmt.ModelsCone.None,
						PowerMgmt.InterfacesCone.ExpansionPort, true);
			}
		}

		opener = new PortOpenThread();
		opener.start();
	}

	@Override
	public void disconnect()
	{
		// This must be set before reader.close(), which wakes the worker. The worker only exits if
		// it sees this flag.
		disconnecting = true;

		if ( reader != null )
		{
			reader.close();
		}
		
		if( powerMgmt.getPower(
				PowerMgmt.PeripheralTypesCone.ExpansionPort,
				PowerMgmt.ManufacturersCone.BuiltIn,
				PowerMgmt.ModelsCone.None,
				PowerMgmt.InterfacesCone.ExpansionPort ) == true )
		{
			// Expansion port power is switched off after the reader has closed the port.
			powerMgmt.setPower(
					PowerMgmt.PeripheralTypesCone.ExpansionPort,
					PowerMgmt.ManufacturersCone.BuiltIn,
					PowerMgmt.ModelsCone.None,
					PowerMgmt.InterfacesCone.ExpansionPort, false);
		}
	}
	
	@Override
	public boolean isConnected()
	{
		return connected;
	}
	
	@Override
	public boolean isConnecting()
	{
		return connecting;
	}

	@Override
	public boolean isBtInterface()
	{
		return false;
	}
	
	@Override
	public int getTimeout()
	{
		return timeout;
	}
	
	@Override
	public void setTimeout( final int _timeoutMs )
	{
		timeout = _timeoutMs;
	}
	
	@Override
	public boolean isDTR()
	{
		return true;
	}

	@Override
	public void setDTR()
	{
		// ANDSER interface don't support DTR/RTS signals
	}

	@Override
	public void clearDTR()
	{
		// ANDSER interface don't support DTR/RTS signals
	}

	@Override
	public boolean isRTS()
	{
		return false;
	}

	@Override
	public void setRTS()
	{
		// ANDSER interface don't support DTR/RTS signals
	}

	@Override
	public void clearRTS()
	{
		// ANDSER interface don't support DTR/RTS signals
	}

	@Override
	public void setBaudrate( final int _baudrate)
	{
		// Read by PortOpenThread when opening the port, so a new value takes effect on the next
		// connect.
		GlobalParameters.mBaudrate = _baudrate;
	}

	@Override
	public void setDisableProtocolCheck(boolean disableProtocolCheck)
	{
		protocolCheckDisabled = disableProtocolCheck;
	}

	@Override
	public byte[] sendAndReceive(byte[] _cmdToSend, boolean _isBtDevice, boolean _isLegicProt, int _maxWaitTimeMs)
	{
		if(true == connected && null != reader)
		{
			return reader.transceive(_cmdToSend, _isBtDevice, _isLegicProt, _maxWaitTimeMs);
		}

		return null;
	}

	@Override
	public byte[] sendAndReceive(byte[] _cmdToSend, boolean _isBtDevice, boolean _isLegicProt)
	{
		if(true == connected && null != reader)
		{
			return reader.transceive(_cmdToSend, _isBtDevice, _isLegicProt, timeout);
		}

		return null;
	}

	@Override
	public void sendOnly(byte[] _cmdToSend, boolean _isBtDevice)
	{
		if(true == connected && null != reader)
		{
			reader.sendOnly(_cmdToSend, _isBtDevice);
		}
	}

	@Override
	public byte[] receiveOnly(boolean _clearInBuffer)
	{
		if(true == connected && null != reader)
		{
			return reader.receiveOnly(timeout, _clearInBuffer);
		}

		return null;
	}

	final class PortOpenThread extends Thread
	{
		private ANDSER owner;

		private DirectSerialCommunication serial = null;
		
		PortOpenThread()
		{
			super();
			
			owner = ANDSER.this;
			
			serial = new DirectSerialCommunication();
		}

		@Override
		public final void run()
		{
			boolean success = false;

			// disconnect may run while the port is being opened. The flag is checked before and
			// after openCom, so a port opened during a disconnect is closed instead of handed to a
			// reader.
			if (owner.disconnecting)
			{
				return;
			}
			
			if( 0 == serial.openCom("/dev/ttyHSL1", GlobalParameters.mBaudrate) )
			{
				success=true;
			}

			if (owner.disconnecting)
			{
				try
				{
					serial.closeCom();
				}
				catch(Exception e)
				{
				}
			}
			else
			{
				if (success)
				{
					owner.reader = new ReaderThread(serial);
					owner.connected = true;
					owner.reader.start();
				}
				else
				{
					try
					{
						serial.closeCom();
					}
					catch(Exception e)
					{
					}
				}
			}
			
			owner.connecting = false;
		}
	}
	
	/**
	 * Worker thread that owns the open port. It performs one request at a time, handed over
	 * through requestSem and answered through responseSem.
	 */
	final class ReaderThread extends Thread
	{
		private ANDSER owner;
		
		private byte[] receiveBuffer = new byte[4096];
		private byte[] chunk = new byte[16];

		private DirectSerialCommunication serial = null;
		
		private byte[] pendingCommand;
		private byte[] result;
		private int timeoutMs;
		private boolean clearInput = true;
		private boolean legicProtocol = false;
		private boolean rawReceive = false;
		private boolean requestPending = false;
		
		private final Semaphore requestSem = new Semaphore( 0, true );
		private final Semaphore responseSem = new Semaphore( 0, true );
		
		ReaderThread( DirectSerialCommunication serial)
		{
			super();
			
			owner = ANDSER.this;
			
			this.serial = serial;
		}
		
		@Override
		public final void run()
		{
			// Without a port, the thread ends without ever marking the interface connected.
			if( null == serial )
			{
				return;
			}

			owner.connected = true;
			
			while( owner.disconnecting == false )
			{
				try
				{
					requestSem.acquire();
				
					if (owner.disconnecting)
					{
						break;
					}
					
					// Drains bytes left on the port, so an earlier unread reply is not taken as
					// the answer to this request.
					if(clearInput)
					{
						try
						{
							int len = serial.getQueueStatus();
							while(len > 0)
							{
								byte data[] = new byte[len];
								serial.receiveCom(timeout, len, data);
								len = serial.getQueueStatus();
							}
						}
						catch(Exception e)
						{
						}
					}

					if((pendingCommand != null) && (pendingCommand.length > 0))
					{
						serial.sendCom(pendingCommand, pendingCommand.length);
					}

					if(requestPending == true)
					{
						// Receive response from RFID reader
						
						receiveBuffer[0] = (byte)0xff;
						// Together with byte 0, the first four bytes are preset to 0xFF, which is
						// neither start byte 1 nor 2.
						receiveBuffer[1] = (byte)0xff;
						receiveBuffer[2] = (byte)0xff;
						receiveBuffer[3] = (byte)0xff;
						
						final long startTime = System.currentTimeMillis();

						int i = 0;	// Bytes in receive buffer
						
						do
						{
							int frameLength = -1;

							// In this mode parseFrame returns a copy of whatever has arrived, even
							// an empty array. A sent command waits for the first bytes of its
							// answer; a receive-only request ends on the first pass.
							if( owner.protocolCheckDisabled == true )
							{
								int numberOfBytes = serial.getQueueStatus();
								
								while ( numberOfBytes > 0 )
								{
									int left = serial.getQueueStatus();
									numberOfBytes = left > 16 ? 16 : left;	// Read max. 16 bytes at once
								
									if( (numberOfBytes > 0) )
									{
										// Read available data from serial port

										serial.receiveCom(owner.timeout, numberOfBytes, chunk);
									
										for( int k = 0; k < numberOfBytes; k++ )
										{
											receiveBuffer[i] = chunk[k];
											i++;
										}
									}
									else
									{
										// no data available on port
										break;
									}
								}
								
								byte[] frame = parseFrame( receiveBuffer, i, legicProtocol, rawReceive );
								
								if( frame != null && ( i > 0 || rawReceive ) )
								{
									result = frame;
									
									responseSem.release();
									break;
								}
								else
								{
									Thread.sleep( 10 );
								}
							}
							else	// owner.protocolCheckDisabled == false
							{
								// The frame length is only known from the header, so exactly four
								// header bytes are collected first. continue jumps to the while
								// condition, so waiting for the header is still bounded by
								// timeoutMs.
								if( i < 4 )
								{
									int numberOfBytes = serial.getQueueStatus();
									while ( numberOfBytes > 0 )
									{
										numberOfBytes=4-i;
	
										if( 0 >= numberOfBytes)
										{
											// at least 4 bytes (1 frame) received already
											break;
										}
	
										int left = serial.getQueueStatus();
										numberOfBytes = numberOfBytes > left ? left : numberOfBytes;
	
										if( (numberOfBytes > 0) )
										{
											// Read all that is available up to 4 bytes at once

											serial.receiveCom(owner.timeout, numberOfBytes, chunk);
	
											for( int k = 0; k < numberOfBytes; k++ )
											{
												receiveBuffer[i] = chunk[k];
												i++;
											}
										}
										else
										{
											// no data available on port
											break;
										}
									}
	
									continue;
								}
	
								int left = 0;
								
								if( owner.protocolCheckDisabled == false )
								{
									if (i >= 4)
									{
										// Masking with 0xFF reads the bytes as unsigned. Examples:
										// a 3000 frame with byte 2 = 5 gives 3+5+2 = 10 bytes. V4
										// with bytes 2,3 = 0x01,0x02 gives 4+256+2 = 262. Legic
										// with byte 0 = 0x0A gives 11. A sequence-prefixed frame
										// with byte 3 = 5 gives 4+5+2 = 11.
										switch( receiveBuffer[0] )
										{
											case 1:		// 3000 protocol
											{
												// Length in byte 2, plus 3 header and 2 CRC bytes
												frameLength = (3 + (receiveBuffer[2] & 0x00FF)) + 2;
											}
											break;
											
											case 2:		// V4 Protocol
											{
												// Length in bytes 2 and 3, plus 4 header bytes
												frameLength = (4 + (receiveBuffer[2] & 0x00FF) * 256 + (receiveBuffer[3] & 0x00FF) );
											}
											break;
											
											default:	// Legic protocol or frame with leading sequence number
											{
												if( legicProtocol )
												{
													// One byte length at first position
													frameLength = (receiveBuffer[0] & 0x00FF) + 1;
												}
												else if( receiveBuffer[1] == 1 )
												{
													// Sequence number, then 3000 frame with length in byte 3
													frameLength = (4 + (receiveBuffer[3] & 0x00FF)) + 2;
												}
											}
											break;
										}
									}
									
									while ( serial.getQueueStatus() > 0 )
									{
										int available = serial.getQueueStatus();
										
										// Reads at most the bytes still missing from the frame, so
										// bytes of a following frame stay queued.
										if( (frameLength - i) > available )
										{
											left = available;
										}
										else
										{
											left = frameLength - i;
										}
									
										// Form makes sense?
										if( (left > 0))
										{
											// The cap must not exceed chunk.length, which is 16.
											int numberOfBytes = left > 16 ? 16 : left;	// Read max. 16 bytes at once
											serial.receiveCom(owner.timeout, numberOfBytes, chunk);
										
											for( int k = 0; k < numberOfBytes; k++ )
											{
												receiveBuffer[i] = chunk[k];
												i++;
											}
										}
										else
										{
											// no data available on port
											break;
										}
									}
								}
								
								// Important in case we don't know what to do
								if ( -1 == frameLength )
								{
									// An unknown start byte, or a non-Legic frame whose byte 1 is
									// not 1, ends the wait without releasing responseSem. The
									// caller then gets null after its own timeout.
									break;
								}
							
								// Check crc, protocol and length for valid response
								byte[] frame = parseFrame( receiveBuffer, i, legicProtocol, rawReceive );
							
								if (frame != null)
								{
									result = frame;
									responseSem.release();
									break;
								}
								else
								{
									// Short pause before polling again for the rest of the frame.
									Thread.sleep(10);
								}
							}
						}
						while( (System.currentTimeMillis() - startTime) < timeoutMs );
					}
					else
					{
						// a request without answer is done once written
						responseSem.release();
					}
				}
				catch( Exception e )
				{
					break;
				}
			}
			
			// An exception, such as reading a closed port, ends the loop just as a disconnect
			// does. Either way the interface is reported as disconnected.
			owner.connected = false;
		}
		/**
		 * Returns a complete, checked frame copied out of buffer. Returns null while more bytes
		 * are needed or when the frame is rejected.
		 */
		private byte[] parseFrame( final byte[] buffer, final int bufferLength, final boolean useLegicProtocol, final boolean rawMode)
		{
			if( owner.protocolCheckDisabled == false )
			{
				if(bufferLength < 4)
				{
					// at least 4 byte needed to get end of frame
					return null;
				}

				int endOfFrame = 0;
				boolean bChkSeq = false;
	
				// Same length rules as the reader loop. endOfFrame counts from buffer[0],
				// including a leading sequence number.
				switch( buffer[0] )
				{
					case 1:
					{
						// 1st byte (STX) define protocol
						// 0x01 -> 3000 Protocol
						// Length in byte 2, plus 3 header and 2 CRC bytes
						endOfFrame = (3 + (buffer[2] & 0x000000FF)) + 2;
					}
					break;
					
					case 2:
					{
						// 1st byte (STX) define protocol
						// 0x02 -> V4 Protocol
						// Length in bytes 2 and 3, plus 4 header bytes
						endOfFrame = (4 + (buffer[2] & 0x000000FF) * 256 + (buffer[3] & 0x000000FF) );
					}
					break;
					
					default:
					{
						if (useLegicProtocol)
						{
							// One byte length at first position
							endOfFrame = (buffer[0] & 0x000000FF) + 1;
						}
						else
						{
							bChkSeq = true;
							
							// Sequence number in front of the frame, length in byte 3
							endOfFrame = (4 + (buffer[3] & 0x000000FF)) + 2;
						}
					}
					break;
				}

				if( 0 == endOfFrame )
				{
					// Can't decide about end of frame
					return null;
				}
						
				if( bufferLength < endOfFrame )
				{
					// We don't have enough bytes
					return null;
				}
				
				byte[] tempBuffer = null;
				
				// A leading sequence number must match the current one unless in raw mode. It is
				// dropped from the copy, which must then pass the checks below.
				if(bChkSeq == true)
				{
					boolean bChkOK = true;
					
					if( false == rawMode)
					{
						if(buffer[0] != RFIDFunctions_v4.mProtocol_v4.getSeqNum())
						{
							// Sequence wrong => ignore
							bChkOK = false;
						}
					}
					
					if( bChkOK )
					{
						// Copy data to new byte[]
						// Without seq. number
						tempBuffer = new byte[endOfFrame -1];
						System.arraycopy(buffer, 1, tempBuffer, 0, endOfFrame -1);
					}
				}
				else
				{
					// Copy data to new byte[]
					tempBuffer = new byte[endOfFrame];
					System.arraycopy(buffer, 0, tempBuffer, 0, endOfFrame);
				}
				
				// Copied anything?
				if( null != tempBuffer )
				{
					// Start byte 1 needs a valid 3000 CRC. Start byte 2 needs a valid V4 CRC and,
					// outside raw mode, the current sequence number in byte 1. Any other start
					// byte is accepted only for Legic.
					switch( tempBuffer[0] )
					{
						case 1:
						{
							// Verify CRC
							if( !RFIDFunctions_3000.mProtocol_3000.checkCRC( tempBuffer ) )
							{
								return null;
							}
						}
						break;
						
						case 2:
						{
							if( !RFIDFunctions_v4.mProtocol_v4.checkCRC( tempBuffer ) )
							{
								return null;
							}
							
							if( false == rawMode)
							{
								if( tempBuffer[1] != RFIDFunctions_v4.mProtocol_v4.getSeqNum())
								{
									// Sequence wrong => ignore
									return null;
								}
							}
						}
						break;
						
						default:
						{
							if( !useLegicProtocol )
							{
								// All must be known
								return null;
							}
						}
						break;
					}
				}
				
				// Return what we copied
				return tempBuffer;
			}
			else
			{
				// With protocol checks off, everything received so far is returned unchecked.
				byte[] tempBuffer = new byte[bufferLength];
				System.arraycopy(buffer, 0, tempBuffer, 0, bufferLength);
				return tempBuffer;
			}
		}
		/**
		 * Runs one request on the worker thread. The fields are filled, requestSem wakes the
		 * worker, and the caller waits up to _maxWaitTimeMs on responseSem. Returns null when not
		 * connected or when no valid frame arrives in time. Synchronized so only one request uses
		 * the shared fields at a time.
		 */
		final synchronized byte[] transceive(
				final byte[] _frameToSend,
				final boolean _isBtDevice,
				final boolean useLegicProtocol,
				final int _maxWaitTimeMs)
		{
			if(false == owner.connected)
			{
				return null;
			}
			
			pendingCommand = _frameToSend;
			// For a Bluetooth device with a 3000 frame (first byte 0x01), a sequence number is
			// appended. It is incremented before being read, so the appended value equals what
			// parseFrame later compares the reply against.
			if( (_isBtDevice == true) && (_frameToSend[0] == 0x01) )
			{
				// Add sequence number
				pendingCommand = new byte[pendingCommand.length + 1];	// add seq. num

				RFIDFunctions_v4.mProtocol_v4.incSeqNum();	// get new sequence
	
				System.arraycopy(_frameToSend, 0, pendingCommand, 0, _frameToSend.length);
				pendingCommand[_frameToSend.length] = RFIDFunctions_v4.mProtocol_v4.getSeqNum();
			}
			
			legicProtocol = useLegicProtocol;
			timeoutMs = _maxWaitTimeMs;
			clearInput = true;
			rawReceive = false;
			
			result = null;
			
			// Tells the worker to wait for a reply after sending. sendOnly clears it, so no reply
			// is awaited there.
			requestPending = true;
			
			// A permit that a reply left after its caller had given up is dropped first.
			responseSem.drainPermits();
			requestSem.release();
			
			try
			{
				// The worker sets result before releasing responseSem, so the value is visible
				// here once the permit is taken. On timeout, result stays null.
				responseSem.tryAcquire( _maxWaitTimeMs, TimeUnit.MILLISECONDS );
			}
			catch( Exception e )
			{
			}
			
			return result;
		}
		
		/**
		 * Sends a frame and returns once it is written. No reply is read; responseSem is released
		 * when the write is done.
		 */
		final synchronized void sendOnly( final byte[] _frameToSend, final boolean _isBtDevice )
		{
			if(false == owner.connected)
			{
				return;
			}

			pendingCommand = _frameToSend;

			if( (_isBtDevice == true) && (_frameToSend[0] == 0x01) )
			{
				// Add sequence number
				pendingCommand = new byte[_frameToSend.length + 1];	// add seq. num

				RFIDFunctions_v4.mProtocol_v4.incSeqNum();
	
				System.arraycopy(_frameToSend, 0, pendingCommand, 0, _frameToSend.length);
				pendingCommand[_frameToSend.length] = RFIDFunctions_v4.mProtocol_v4.getSeqNum();
			}
			
			timeoutMs = 0;

			result = null;
			
			requestPending = false;
			
			responseSem.drainPermits();
			requestSem.release();	// Transmit
			
			// Returns once the worker has written it, so the next request cannot replace it
			try
			{
				responseSem.tryAcquire( owner.timeout, TimeUnit.MILLISECONDS );
			}
			catch( Exception e )
			{
			}
		}
		
		/**
		 * Sends nothing and waits for any frame. rawReceive skips the sequence number checks in
		 * parseFrame. With _inputClear true, queued bytes are discarded first, so only data
		 * arriving after the call is returned.
		 */
		final synchronized byte[] receiveOnly( final int _maxWaitTimeMs, final boolean _inputClear )
		{
			if(false == owner.connected)
			{
				return null;
			}

			pendingCommand = null;
			
			timeoutMs = _maxWaitTimeMs;
			clearInput = _inputClear;
			rawReceive = true;
			
			result = null;
			
			requestPending = true;
			
			responseSem.drainPermits();
			requestSem.release();	// Receive
			
			try
			{
				responseSem.tryAcquire( _maxWaitTimeMs, TimeUnit.MILLISECONDS );
			}
			catch( Exception e )
			{
			}
			
			return result;
		}

		/**
		 * Releasing requestSem wakes a worker blocked in acquire, so it can see disconnecting and
		 * leave its loop.
		 */
		final void close()
		{
			try
			{
				serial.closeCom();
			}
			catch(Exception e)
			{
			}

			requestSem.release();
		}
	}
}
