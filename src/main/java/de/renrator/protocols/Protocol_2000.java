package de.renrator.protocols;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.interfaces.ProtocolInterface;
import de.renrator.utils.CommandAnswerInfo;

/**
 * This class provides the infrastructure to transfer commands and data with protocol "2000".
 */
public class Protocol_2000 implements ProtocolInterface
{
	/**
	 * Constructs the command to send to the reader.
	 * @param _CMDgroup The command group byte.
	 * @param _CMDs The command bytes or null (no command bytes).
	 * @param _params The parameter bytes or null (no parameter bytes).
	 * @param _data The data bytes or null (no data bytes).
	 * @return The bytes of the command to send.
	 */
	public byte[] getCommandToSend(byte _CMDgroup, byte[] _CMDs, byte[] _params, byte[] _data)
	{
		// Frame layout is ADR, CMDG, LEN, command bytes, parameters, data, then one checksum byte.
		// The three header bytes are counted even when no command bytes are given.
		int numBytesToTransmit = 0;
		if(_CMDs != null) 		numBytesToTransmit+=  _CMDs.length + 3;
		else					numBytesToTransmit+=  3;
		if(_params != null) 	numBytesToTransmit+=  _params.length;
		if(_data!= null) 		numBytesToTransmit+=  _data.length;
		numBytesToTransmit ++;		
		
		byte[]dataBytes = new byte[numBytesToTransmit];
		int index = 0;
		dataBytes[index++]= 0x01; 					//ADR
		dataBytes[index++] = _CMDgroup;
		// LEN counts only the command, parameter and data bytes. For example, 2 command bytes and
		// 1 parameter give a 7-byte frame with LEN 3.
		dataBytes[index++]= (byte)(numBytesToTransmit -4); //LEN: Anzahl ab CMDG-1
		if(_CMDs != null)
		{
			for(byte _cbyte : _CMDs)
			{
				dataBytes[index++] = _cbyte;
			}
		}
		if(_params != null)
		{
			for(byte _pbyte : _params)
			{
				dataBytes[index++] = _pbyte;
			}
		}
		if(_data != null)
		{
			for(byte _dbyte : _data)
			{
				dataBytes[index++] = _dbyte;
			}
		}
		// The checksum is the byte sum of everything before it, wrapping modulo 256: 01 10 00
		// gives 11. LEN must be in place before this sum is taken.
		byte chk = 0;
		for(int i=0; i<dataBytes.length-1; i++)
		{
			chk += dataBytes[i];			
		}
		dataBytes[index] = chk;			//BBC	
		
		return dataBytes;
	}

	
	/**
	 * Returns the result byte from the given array of received bytes.
	 * @param _receivedBytes The array that contains the received bytes.
	 */
	public int getResultByte(byte[] _receivedBytes)
	{
		// 0x3F is returned as the result whenever the checksum does not match.
		int resultByte = 0x3F;
		if(checkCRC(_receivedBytes))
		{
			resultByte = _receivedBytes[1] & 0xFF; 
		}
		return resultByte;
	}
	
	/**
	 * Returns the data bytes from the given array or null if CRC check failed or the length field does not fit the array. 
	 * @param _receivedBytes The array that contains the received bytes to extract the data bytes from.
	 */
	public byte[] getDataBytes(byte[] _receivedBytes)
	{
		byte[] dataBytes = null;
		if(checkCRC(_receivedBytes) && _receivedBytes.length >= 3)
		{
			// Byte 2 holds the length of the data that starts at byte 3. A length running past the
			// array yields null instead of an exception.
			int bytesLength = _receivedBytes[2] & 0xFF; 
			if(3 + bytesLength <= _receivedBytes.length)
			{
				dataBytes = new byte[bytesLength];
				System.arraycopy(_receivedBytes, 3, dataBytes, 0, bytesLength);
			}
		}
		return dataBytes;
	}
	
	/** Returns an object of type {@link CommandAnswerInfo} containing the data and result bytes; the data bytes are null if CRC failed. */
	public CommandAnswerInfo getAnswerInfo(byte[] _receivedBytes)
	{
		return new CommandAnswerInfo(getResultByte(_receivedBytes), getDataBytes(_receivedBytes));
	}
	
	/**
	 * Sends the given request to the reader using the given interface and receives the response. The response will be 
	 * returned as an object of type {@link CommandAnswerInfo}.
	 * @param communicationInterface The interface for communication with the reader.
	 * @param request The request to send to the reader.
	 * @return An object that contains data and result byte.
	 */
	public CommandAnswerInfo sendAndReceive(CommunicationInterface communicationInterface, byte[] request) throws MssException
	{
		try
		{
			byte[] answer = communicationInterface.sendAndReceive(request, communicationInterface.isBtInterface(), false);
			if(answer != null)
				return getAnswerInfo(answer);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		throw new CommunicationException();
	}

	@Override
	// Checks the CRC bytes ; returns true if the CRC of the given byte array is valid.
	public boolean checkCRC(byte[] _receivedBytes) 
	{
		// Requires at least one byte. The sum wraps in a byte, the same way getCommandToSend
		// builds it.
		byte chk = 0;
		// Calculate checksum:
		for(int i=0; i<_receivedBytes.length-1; i++)
		{
			chk += _receivedBytes[i];			
		}
		return chk == _receivedBytes[_receivedBytes.length-1]; 
	}

}
