package de.renrator.protocols;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.interfaces.ProtocolInterface;
import de.renrator.utils.CommandAnswerInfo;

/**
  * This class provides the infrastructure to transfer commands and data with protocol "V4".
 */
public class Protocol_v4 implements ProtocolInterface
{
	//zyklischer Zähler 0x10 ... 0xDF
	private int seqNum = 0x10;
	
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
		// Frame layout is ADR 0x02, SEQ, a two-byte LEN (high byte first), CMDG, command bytes,
		// parameters, data, then a two-byte CRC sent low byte first.
		int numBytesToTransmit = 0;
		if(_CMDs != null) numBytesToTransmit+=  _CMDs.length + 5;
		else			  numBytesToTransmit+=  5;
		if(_params != null) numBytesToTransmit+=  _params.length;
		if(_data!= null) numBytesToTransmit+=  _data.length;
		numBytesToTransmit +=2;
		
		byte[]dataBytes = new byte[numBytesToTransmit];
		int index = 0;
		dataBytes[index++]= 0x02; 					//ADR
		// The counter advances on every built frame, whether or not it is sent, so the first frame
		// carries 0x11.
		incSeqNum();
		dataBytes[index++]= getSeqNum(); 			//SEQ
		// LEN counts from CMDG through the CRC; CMDG alone gives a 7-byte frame with LEN 3. Values
		// above 255 spill into the high byte.
		int nob = (numBytesToTransmit -4); 	//LEN : Anzahl ab CMDG
		dataBytes[index++] = (byte) (nob >> 8);
		dataBytes[index++]= (byte) nob;		
		dataBytes[index++]= _CMDgroup; 				//CMDG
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
		// This is the same CRC-16 as protocol 3000 (polynomial 0x8408, start 0xFFFF). It also
		// covers ADR, SEQ and LEN, so the sequence number must be set before it is computed.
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
		int resultByte = 0x3F;
		if(checkCRC(_receivedBytes))
		{
			// The result is at byte 4, right after the LEN field. 0x3F is returned when the CRC
			// fails.
			resultByte = _receivedBytes[4] & 0xFF; 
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
		if(checkCRC(_receivedBytes) && _receivedBytes.length >= 4)
		{
			// The response LEN counts the result, data and CRC, so the data length is LEN minus 3,
			// starting at byte 5. LEN 0x0005 gives 2 data bytes in a 9-byte frame. Negative or
			// overlong lengths yield null.
			int bytesLength = ((_receivedBytes[2] & 0xFF) << 8) + (_receivedBytes[3] & 0xFF) - 3; 
			if(bytesLength >= 0 && 5 + bytesLength <= _receivedBytes.length)
			{
				dataBytes = new byte[bytesLength];
				System.arraycopy(_receivedBytes, 5, dataBytes, 0, bytesLength);
			}
		}
		return dataBytes;
	}
	
	/** Returns an object of type {@link CommandAnswerInfo} containing the data and result bytes; the data bytes are <code>null</code> if CRC failed. */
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
			// A null answer or any exception ends in a new CommunicationException. The caught
			// exception is only printed.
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
        // Requires at least two bytes. The CRC is read low byte first from the last two positions.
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
	
	/**
	 * Keeps seqNum within 0x10..0xDF; after 0xDF the next value is 0x10 again.
	 */
	public void incSeqNum()
	{
		seqNum++;
		if(seqNum >= 0xE0) seqNum = 0x10;
		if(seqNum < 0x10) seqNum = 0x10;
	}
	
	/**
	 * Values from 0x80 up become negative Java bytes, but the byte sent on the wire is unchanged.
	 */
	public byte getSeqNum()
	{
		return (byte)seqNum;
	}
}
