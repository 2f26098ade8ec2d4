package de.renrator.protocols;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.interfaces.ProtocolInterface;
import de.renrator.utils.CommandAnswerInfo;

/**
 * This class provides the infrastructure to transfer commands and data with protocol "3000". 
 */
public class Protocol_3000 implements ProtocolInterface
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
		// Frame layout is ADR, CMDG, LEN, command bytes, parameters, data, then a two-byte CRC
		// sent low byte first.
		int numBytesToTransmit = 0;
		if(_CMDs != null) 		numBytesToTransmit+=  _CMDs.length + 3;
		else					numBytesToTransmit+=  3;
		if(_params != null) 	numBytesToTransmit+=  _params.length;
		if(_data!= null) 		numBytesToTransmit+=  _data.length;
		numBytesToTransmit += 2;
		
		byte[]dataBytes = new byte[numBytesToTransmit];
		int index = 0;
		dataBytes[index++]= 0x01; 					//ADR
		dataBytes[index++] = _CMDgroup; 			//CMDG-
		// LEN counts the command, parameter and data bytes, but not the header or the CRC. CMDG
		// with 2 command bytes and 1 parameter gives an 8-byte frame with LEN 3.
		dataBytes[index++]= (byte)(numBytesToTransmit -5); //LEN: Anzahl ab CMDG-1 inkl. CMDG-2...CMDG-n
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
		// This is a CRC-16 with the bit-reversed CCITT polynomial 0x8408, start value 0xFFFF and
		// no final inversion, processed LSB first. It covers every byte except the two CRC slots,
		// ADR and LEN included, so all other bytes must be written first. checkCRC must use the
		// same algorithm.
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
		// The low byte goes first, and checkCRC expects this order.
		dataBytes[index++] = (byte)crc;
		dataBytes[index] = (byte)(crc >> 8);
		return dataBytes;
	}
	
	/**
	 * Returns the result byte from the given array of received bytes.
	 * @param _receivedBytes The array that contains the received bytes.
	 */
	public int getResultByte(byte[] _receivedBytes)
	{
		// 0x3F is returned as the result whenever the CRC does not match.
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
			// Byte 2 gives the data length, and the data starts at byte 3. A length that overruns
			// the array yields null.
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
		// A null answer or any exception from the interface, MssException included, ends in a new
		// CommunicationException. The caught exception is only printed.
		try
		{
			byte[] answer = communicationInterface.sendAndReceive(request, communicationInterface.isBtInterface(), false);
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
        // Requires at least two bytes. With exactly two, the loop is skipped and only FF FF
        // passes.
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
        if((byte)(crc) == data[data.length-2])
        	if((byte)(crc >> 8) == data[data.length-1]) return true;
        		else return false;
        else return false;
    }
}
