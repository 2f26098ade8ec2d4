package de.renrator.protocols;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.interfaces.ProtocolInterface;
import de.renrator.utils.CommandAnswerInfo;

/**
 * This class provides the infrastructure to transfer commands and data with protocol "LEGIC". 
 */
public class Protocol_LEGIC implements ProtocolInterface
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
		// Frame layout is LEN, CMDG, command bytes, parameters, data, then a two-byte CRC sent
		// high byte first, unlike protocols 3000 and v4.
		int numBytesToTransmit = 0;
		if(_CMDs != null) numBytesToTransmit+=  _CMDs.length + 2;
		else			  numBytesToTransmit+=  2;
		if(_params != null) numBytesToTransmit+=  _params.length;
		if(_data!= null) numBytesToTransmit+=  _data.length;
		numBytesToTransmit += 2;
		
		byte[]dataBytes = new byte[numBytesToTransmit];
		int index = 0;
		// LEN counts every byte after itself, CRC included. CMDG alone gives a 4-byte frame with
		// LEN 3.
		dataBytes[index++] = (byte)(numBytesToTransmit-1); 	//LEN
		dataBytes[index++] = _CMDgroup; 		//CMDG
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
		
		// This is the same CRC-16 as protocol 3000 (polynomial 0x8408, start 0xFFFF), computed
		// from LEN through the last data byte.
		int crc = 0xFFFF;
	    for(int i = 0; i < dataBytes.length-2; ++i ) 
	    {
	        crc ^= dataBytes[i] & 0xFF;
	        for(int j=0; j < 8; ++j) 
	        {
	            if((crc&0x01)!=0x00) crc = (crc >> 1) ^ 0x8408;
	            else crc >>= 1;
	        }
	    }
		// The high byte goes first, and checkCRC reads it back in this order.
		dataBytes[index++] = (byte)(crc >> 8);
		dataBytes[index++] = (byte)crc;
		return dataBytes;
	}

	/**
	 * Returns the result byte from the given array of received bytes.
	 * @param _receivedBytes The array that contains the received bytes.
	 */
	public int getResultByte(byte[] _receivedBytes)
	{
		int resultByte = 0x3F;
		if(checkCRC(_receivedBytes))
		{
			// Here the result sits at byte 2. 0x3F is returned when the CRC fails.
			resultByte = _receivedBytes[2] & 0xFF; 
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
		if(checkCRC(_receivedBytes) && _receivedBytes.length >= 1)
		{
			// Data runs from byte 3 up to the CRC. Because LEN counts everything after itself, LEN
			// minus 4 leaves the data length; LEN 6 means 2 data bytes in a 7-byte frame. Negative
			// or overlong lengths yield null.
			int bytesLength = (_receivedBytes[0] & 0xFF) -4; 
			if(bytesLength >= 0 && 3 + bytesLength <= _receivedBytes.length)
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
			// A null answer or any exception is turned into a new CommunicationException after the
			// exception is printed.
			byte[] answer = communicationInterface.sendAndReceive(request, false, true);
			if(answer != null)
				return new CommandAnswerInfo(getResultByte(answer), getDataBytes(answer));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		throw new CommunicationException();
	}
	
	@Override
	// Checks the CRC bytes ; returns true if the CRC of the given byte array is valid.
	public boolean checkCRC(byte[] data) 
    {    	
        // Requires at least two bytes. The last byte holds the CRC low byte and the one before it
        // the high byte.
        int crc = 0xFFFF;
        for(int i = 0; i < data.length-2; ++i ) 
        {
            crc ^= data[i] & 0xFF;
            for(int j=0; j < 8; ++j) 
            {
                if((crc&0x01)!=0x00) crc = (crc >> 1) ^ 0x8408;
                else crc >>= 1;
            }
        }
        if((byte)(crc) == data[data.length-1])
        	if((byte)(crc >> 8) == data[data.length-2]) return true;
        		else return false;
        else return false;
    }
}
