package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.TagTypesEnum;
import de.renrator.utils.Tlv;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to read ISO14443A UIDs with LEGIC readers.
 */
public class ISO14443A_LEGIC50
{
	/**
	 * Sends a command to the reader device to perform anticollision and create a List of 
	 * byte arrays out of the received data which represents all UIDs of the 
	 * tags that are in the RF field of the reader device.
	 * 
	 * @param _comm Communication interface instance
	 * @return List of UID byte arrays
	 * @throws MssException
	 */
	public static List<byte[]> readUIDs(CommunicationInterface _comm) throws MssException
	{
		List<byte[]> uidList = new ArrayList<byte[]>();
		
		// Search for tags
		byte[] response = ISO14443A_LEGIC50.readUIDs_Bytes(_comm);
		if (response != null) 
		{
			// Only top-level TLVs of type 0x00 describe a tag. Inside each, type 0x01 holds the
			// UID, and entries without it are skipped.
			for (Tlv tlv : Tlv.getTlvList(response))
			{
				if (tlv.getT() == 0x00)
				{
					// Read UID from TLV byte list
					List<Tlv> tlvList = Tlv.getTlvList(tlv.getV());
					tlv = Tlv.findTlvWithType(tlvList, (byte)0x01);
					if (tlv != null)
					{
						uidList.add(tlv.getV());
					}
				}
			}
		}
		// Never null: an empty list when nothing was found.
		return uidList;
	}
	
	/**
	 * Sends a command to the reader device to perform anticollision and reads 
	 * the UIDs of the tags. 
	 * @param _comm Communication interface instance
	 * @return If successful, the read TLV bytes; otherwise <b>null</b>
	 * @throws MssException
	 */
	public static byte[] readUIDs_Bytes(CommunicationInterface _comm) throws MssException
	{
		// Search for tags and request the TLV values 0x00, 0x01 and 0x02
		CommandAnswerInfo resp = LEGIC_DIRECT_OS50.search(_comm, new byte[] { (byte)0x00, (byte)0x01, (byte)0x02 });
		if (resp.getResult() == 0)
		{
			// An empty answer with result 0 counts as no tag found, and the tag type is left
			// unchanged.
			if (resp.getData().length == 0)
			{
				return null;
			}
			GlobalParameters.mTagType = TagTypesEnum.ISO14443A;
			return resp.getData();
		}
		return null;
	}
	
}
