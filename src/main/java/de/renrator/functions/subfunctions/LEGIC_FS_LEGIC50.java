package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.exceptions.WrongParameterException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.HelperFunctions;
import de.renrator.utils.SystemMaskEnum;
import de.renrator.utils.Tlv;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Accesses data in a LEGIC segment on a transponder found by one of the enabled RF systems. Once a
 * search has found any transponder, every exit puts the reader back into application state 2
 * before it returns or throws.
 */
public class LEGIC_FS_LEGIC50
{
	// Private Methoden ********************************************************************************************

	/**
	 * Searches all enabled systems for the transponder with the given UID.<br/>
	 * Returns null if no transponder was detected at all, a location of 0xFF/0xFF if transponders were detected but none matched.
	 */
    private static TagLocation locateTag(CommunicationInterface _comm, byte[] _UID) throws MssException
    {
    	// rUIDs holds the UIDs of one system at a time, so the index counts within that system, as
    	// the reader selects. Systems are tried in the fixed order 15693, 14443A, 14443B, LEGIC,
    	// and the first match wins.
    	List<byte[]> rUIDs;
    	boolean isAnySearched = false;
    	boolean isAnyTxpFound = false;

    	// ISO 15693
    	if((((GlobalParameters.mSystemMask&SystemMaskEnum.GROUP_ISO15693) != 0) | ((GlobalParameters.mSystemMask&SystemMaskEnum.GROUP_ISO15693_TRANSP) != 0)))
    	{
    		isAnySearched = true;
	    	rUIDs = ISO15693_LEGIC50.readUIDs(_comm);
	        if(!rUIDs.isEmpty())
	        {
	    		for(byte i = 0; i < rUIDs.size(); i++)
	    		{
	    			if(HelperFunctions.compareBytes(_UID, rUIDs.get(i)))
	    			{
    		    		// The type code returned here is 1, with 2 and 3 for 14443A and B and 0
    		    		// for LEGIC. It becomes the first byte of the target addressing TLV.
    		    		return(new TagLocation((byte)1, i));
	    			}
	    		}
	    		// This is set even when nothing matched. It turns the final result from null into
	    		// the 0xFF/0xFF mismatch marker.
	    		isAnyTxpFound = true;
	        }
    	}

    	// ISO 14443A
        if((GlobalParameters.mSystemMask&SystemMaskEnum.GROUP_ISO14443A) != 0)
        {
	    	isAnySearched = true;
	        rUIDs = ISO14443A_LEGIC50.readUIDs(_comm);
	        if(!rUIDs.isEmpty())
	        {
	    		for(byte i = 0; i < rUIDs.size(); i++)
	    		{
	    			if(HelperFunctions.compareBytes(_UID, rUIDs.get(i)))
	    			{
    		    		return(new TagLocation((byte)2, i));
	    			}
	    		}
	    		isAnyTxpFound = true;
	        }
        }

        // ISO 14443B
        if((GlobalParameters.mSystemMask&SystemMaskEnum.GROUP_ISO14443B) != 0)
        {
	    	isAnySearched = true;
	    	rUIDs = ISO14443B_LEGIC50.readUIDs(_comm);
	        if(!rUIDs.isEmpty())
	        {
	    		for(byte i = 0; i < rUIDs.size(); i++)
	    		{
	    			if(HelperFunctions.compareBytes(_UID, rUIDs.get(i)))
	    			{
    		    		return(new TagLocation((byte)3, i));
	    			}
	    		}
	    		isAnyTxpFound = true;
	        }
        }

        // Legic
        if((GlobalParameters.mSystemMask&SystemMaskEnum.GROUP_LEGIC_UID) != 0)
        {
        	// Reset the application state if another search was executed before
       		if(isAnySearched)
       		{
       			Reader_LEGIC.setApplState(_comm, (byte)2);
       		}
	    	rUIDs = LEGIC_RF_LEGIC50.readUIDs(_comm);
	        if(!rUIDs.isEmpty())
	        {
	    		for(byte i = 0; i < rUIDs.size(); i++)
	    		{
	    			if(HelperFunctions.compareBytes(_UID, rUIDs.get(i)))
	    			{
    		    		return(new TagLocation((byte)0, i));
	    			}
	    		}
	    		isAnyTxpFound = true;
	        }
        }
        
        if(isAnyTxpFound)
    	{
    		// Callers test only index against 0xFF. The type 0xFF is never sent to the reader.
    		return(new TagLocation((byte)0xFF, (byte)0xFF));
    	}
    	return(null);
    }


    /**
     * Result of locateTag: an FS type code and an index into that system's UID list.
     */
    static final class TagLocation
    {
        TagLocation(byte _fsType, byte _fsIndex)
        {
            this.type = _fsType;
            this.index = _fsIndex;
        }

        final byte type;
        final byte index;
    }

    // Public Methoden ****************************************************************************************************

	/**
	 * Read bytes of a transponder with UID.<br/><br/>
	 */
	public static byte[] readBytes(CommunicationInterface _comm, byte[] _UID, int _from, int _length) throws MssException
	{
//		Check parameters
		if(_length > 127)
        {
            // _length is cast to a signed byte for the read command. 127 is the largest value that
            // keeps its sign, while 128 would arrive as -128.
            throw new WrongParameterException("Length is too big");
        }

		TagLocation tag = locateTag(_comm, _UID);
        if(tag == null)
        {
            // If no transponder answered at all, nothing was selected. Null is returned without
            // resetting the application state.
            return(null);
        }
        if(tag.index == (byte)0xFF)
        {
			// App. State zurücksetzen
			Reader_LEGIC.setApplState(_comm, (byte)2);
        	
        	throw new WrongParameterException("Wrong UID");
        }
    	// Select TXP
        Tlv targetAddressingTLV = new Tlv((byte)0, new byte[]{tag.type, tag.index, 0, 0}); // Target addressing: FS type, FS index
    	CommandAnswerInfo selectAnswerInfo = LEGIC_DIRECT_OS50.select(_comm, targetAddressingTLV.getTlvByteArray());
    	if(selectAnswerInfo.getResult() == 0)
    	{
    		// search Segment
    		CommandAnswerInfo segmentAnswerInfo = LEGIC_DIRECT_OS50.searchSegment(_comm, (byte)GlobalParameters.mPage, (byte)0, null);
    		if(segmentAnswerInfo.getResult() == 0)
    		{
    			// Read Data
    			CommandAnswerInfo readAnswerInfo = LEGIC_DIRECT_OS50.read(_comm, _from, (byte)_length);

    			// App. State zurücksetzen
    			Reader_LEGIC.setApplState(_comm, (byte)2);

    			if(readAnswerInfo.getResult() == 0)
    			{
    				// answer without first byte
    				byte[] readBytes = new byte[readAnswerInfo.getData().length-1];
    				System.arraycopy(readAnswerInfo.getData(), 1, readBytes, 0, readBytes.length);

    				return(readBytes);
    			}
    		}
    	}
//      App. State zurücksetzen
    	Reader_LEGIC.setApplState(_comm, (byte)2);
    	
        return(null);
    }


	/**
	 * Write bytes to a transponder with UID.<br/><br/>
	 */
	public static boolean writeBytes(CommunicationInterface _comm, byte[] _UID, int _from, byte[] _data) throws MssException
    {
//		Check parameters
		if(_data.length > 255)
        {
            // Up to 255 bytes are accepted, unlike 127 for reads. The array itself is handed to
            // write and is never cast to a byte length.
            throw new WrongParameterException("Too many bytes");
        }

    	TagLocation tag = locateTag(_comm, _UID);
        if(tag == null)
        {
            // Same rule as readBytes: no transponder at all gives false without a reset, and a
            // mismatch throws.
            return(false);
        }
        if(tag.index == (byte)0xFF)
        {
			// App. State zurücksetzen
			Reader_LEGIC.setApplState(_comm, (byte)2);
        	
        	throw new WrongParameterException("Wrong UID");
        }
        // Select TXP
        Tlv targetAddressingTLV = new Tlv((byte)0, new byte[]{tag.type, tag.index, 0, 0}); // Target addressing: FS type, FS index
    	CommandAnswerInfo selectAnswerInfo = LEGIC_DIRECT_OS50.select(_comm, targetAddressingTLV.getTlvByteArray());
    	if(selectAnswerInfo.getResult() == 0)
    	{
    		// search Segment
    		CommandAnswerInfo segmentAnswerInfo = LEGIC_DIRECT_OS50.searchSegment(_comm, (byte)GlobalParameters.mPage, (byte)0, null);
    		if(segmentAnswerInfo.getResult() == 0)
    		{
    			// Write Data
    			CommandAnswerInfo writeAnswerInfo = LEGIC_DIRECT_OS50.write(_comm, _from, _data);
    			// App. State zurücksetzen
    			Reader_LEGIC.setApplState(_comm, (byte)2);
    			
    			if(writeAnswerInfo.getResult() == 0)
    			{
    				return(true);
        		}
    		}
    	}
    	
//      App. State zurücksetzen
    	Reader_LEGIC.setApplState(_comm, (byte)2);
    	
    	return(false);        	
    }


	/**
	 * Read the Personal Badge ID from the first transponder found.<br/><br/>
	 * Diese Methode liest 7 Byte ab Position 0 und interpretiert sie als ID eines Personal Badge.
	 */
	public static String readPersonalBadgeID(CommunicationInterface _comm) throws MssException
	{
		// Without a UID the first transponder found is used, with segment search 0 and no segment
		// stamp.
		return(LEGIC_FS_LEGIC50.readPersonalBadgeID(_comm, null, (byte)0, null));
	}
	

	/**
	 * Read the Personal Badge ID from one transponder with UID.<br/><br/>
	 */
	public static String readPersonalBadgeID(CommunicationInterface _comm, byte[] _UID) throws MssException
	{
		return(LEGIC_FS_LEGIC50.readPersonalBadgeID(_comm, _UID, (byte)0, null));
	}	


	/**
	 * Read the Personal Badge ID from one transponder with UID and first Segment search.<br/><br/>
	 */
	public static String readPersonalBadgeID(CommunicationInterface _comm, byte[] _UID, byte _firstSegmentSearch) throws MssException
	{
		return(LEGIC_FS_LEGIC50.readPersonalBadgeID(_comm, _UID, _firstSegmentSearch, null));
	}	


	/**
	 * Read the Personal Badge ID from one transponder with UID, first Segment search and Segment Stamp.<br/><br/>
	 */
	public static String readPersonalBadgeID(CommunicationInterface _comm, byte[] _UID, byte _firstSegmentSearch, byte[] _segmentStampBytes) throws MssException
	{
		// 0xFF means no transponder has been chosen yet. It also stops the later system searches
		// once one has answered.
		byte tagIndex = (byte)0xFF;
		byte fsType = 0x00;
    	List<byte[]> rUIDs = new ArrayList<byte[]>();
    	boolean isAnySearched = false;

//		Look up transponder if UID is specified
    	if(_UID != null)
        {
	        // With a UID, both "nothing answered" and "no match" leave tagIndex at 0xFF and end in
	        // "Wrong UID". readBytes instead returns null when nothing answered.
	        TagLocation tag = locateTag(_comm, _UID);
	        if(tag != null)
	        {
	        	tagIndex = tag.index;
	        	fsType = tag.type;
	        }
        }
//      Otherwise determine first transponder
        else
        {
        	// ISO 15693
        	if((((GlobalParameters.mSystemMask&SystemMaskEnum.GROUP_ISO15693) != 0) | ((GlobalParameters.mSystemMask&SystemMaskEnum.GROUP_ISO15693_TRANSP) != 0)))
        	{
        		isAnySearched = true;
		    	rUIDs.addAll(ISO15693_LEGIC50.readUIDs(_comm));
		        if(!rUIDs.isEmpty())
		        {
		        	// Only index 0 of the first system with any transponder is used.
		        	tagIndex = 0x00;
		        	fsType = 1;
		        }
        	}

        	// ISO 14443A
        	if(tagIndex == (byte)0xFF && (GlobalParameters.mSystemMask&SystemMaskEnum.GROUP_ISO14443A) != 0)
        	{
        		isAnySearched = true;
		        rUIDs.addAll(ISO14443A_LEGIC50.readUIDs(_comm));
		        if(!rUIDs.isEmpty())
		        {
		        	tagIndex = 0x00;
		        	fsType = 2;
		        }
        	}

        	// ISO 14443B
			if(tagIndex == (byte)0xFF && (GlobalParameters.mSystemMask&SystemMaskEnum.GROUP_ISO14443B) != 0)
			{
				isAnySearched = true;
		        rUIDs.addAll(ISO14443B_LEGIC50.readUIDs(_comm));
		        if(!rUIDs.isEmpty())
		        {
		        	tagIndex = 0x00;
		        	fsType = 3;
		        }
        	}

        	// Legic
			if(tagIndex == (byte)0xFF && (GlobalParameters.mSystemMask&SystemMaskEnum.GROUP_LEGIC_UID) != 0)
			{
				// Reset the application state if another search was executed before
				if(isAnySearched)
				{
					Reader_LEGIC.setApplState(_comm, (byte)2);
				}
				rUIDs.addAll(LEGIC_RF_LEGIC50.readUIDs(_comm));
				if(!rUIDs.isEmpty())
				{
					tagIndex = 0x00;
					fsType = 0;
				}
			}
		}
        if(tagIndex == (byte)0xFF)
        {
			// App. State zurücksetzen
			Reader_LEGIC.setApplState(_comm, (byte)2);
        	
        	if(_UID != null)
        	{
        		throw new WrongParameterException("Wrong UID");
        	}
            return(null);
        }
    	// Select TXP
        Tlv targetAddressingTLV = new Tlv((byte)0, new byte[]{fsType, tagIndex, 0, 0}); // Target addressing: FS type, FS index
    	CommandAnswerInfo selectAnswerInfo = LEGIC_DIRECT_OS50.select(_comm, targetAddressingTLV.getTlvByteArray());
    	if(selectAnswerInfo.getResult() == 0)
    	{
    		// search Segment
    		CommandAnswerInfo segmentAnswerInfo = LEGIC_DIRECT_OS50.searchSegment(_comm, _firstSegmentSearch, (byte)0, _segmentStampBytes);
    		if(segmentAnswerInfo.getResult() == 0)
    		{
    			// Read Data
    			// 7 Bytes ab Offset 0 lesen
    			CommandAnswerInfo readAnswerInfo = LEGIC_DIRECT_OS50.read(_comm, 0, (byte)7);
    			// App. State zurücksetzen
    			Reader_LEGIC.setApplState(_comm, (byte)2);
    			
    			if(readAnswerInfo.getResult() == 0)
    			{
    				// answer without first byte
    				byte[] readBytes = new byte[readAnswerInfo.getData().length-1];
    				System.arraycopy(readAnswerInfo.getData(), 1, readBytes, 0, readBytes.length);
    				// 4 leading zero bytes, so the number is built from the first 4 ID bytes
					ByteBuffer buffer = ByteBuffer.allocate(readBytes.length+4).put(new byte[]{0, 0, 0, 0}).put(readBytes);
    				((Buffer)buffer).position(0);
    				// The position reset above is called through Buffer so it links against
    				// Buffer.position(int), which also exists on Java 8 runtimes.
    				StringBuilder sb = new StringBuilder();
					// getLong reads the first 8 bytes big-endian, which are the 4 zero bytes plus
					// ID bytes 0..3. For example, ID 12 34 56 78 9A BC DE gives "305419896 |
					// 9ABCDE". Fewer than 4 data bytes would leave getLong short of bytes.
					sb.append(Long.toString(buffer.getLong()));
    				sb.append(" | ");
    				// remaining bytes as hex
    				for (int i = 4; i < readBytes.length; i++)
					{
						// Adding 0x100 and dropping the first character pads each byte to two hex
						// digits. For example, 0x0A gives "10a", which becomes "0A".
						int digit = (readBytes[i]&0xFF);
						sb.append(Integer.toString(digit+0x100, 16).substring(1).toUpperCase());
					}
    				return(sb.toString());
    			}
    		}
    	}
    	
//      App. State zurücksetzen
    	Reader_LEGIC.setApplState(_comm, (byte)2);
    	
        return(null);
    }
	

}
