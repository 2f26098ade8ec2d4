package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.TagTypesEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to read ISO14443A UIDs with LEGIC readers.
 */
public class ISO14443A_LEGIC40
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
		int nextUID;
		byte[] uidsArray, currentUID;
		List<byte[]> allUIDList = new ArrayList<byte[]>();

		uidsArray = readUIDs_Bytes(_comm);
		if (uidsArray != null)
		{
			// Same layout as ISO14443A_3000.readUIDs: a count byte, then length-prefixed UIDs.
			int numberOfUIDs = uidsArray[0];
			nextUID = 1;
			try
			{
				for (int i = 0; i < numberOfUIDs; i++)
				{
					currentUID = new byte[uidsArray[nextUID]];
					for (int j = 0; j < currentUID.length; j++)
					{
						currentUID[j] = uidsArray[j + nextUID + 1];
					}
					nextUID += uidsArray[nextUID] + 1;
					allUIDList.add(currentUID);
				}
			}
			catch (Exception e)
			{
				// Malformed data: return the UIDs parsed so far
			}
		}
		// Never null: no tag or an unsuccessful search gives an empty list.
		return allUIDList;
	}

	/**
	 * Sends a command to the reader device to perform anticollision and reads 
	 * the UIDs of the tags. 
	 * @param ci Communication interface instance
	 * @return If successful, the read bytes; otherwise <b>null</b>
	 * @throws MssException
	 */
	public static byte[] readUIDs_Bytes(CommunicationInterface ci) throws MssException
	{
		CommandAnswerInfo resp = LEGIC_DIRECT_OS40.searchTxp(ci, (byte)0x02);
		if (resp.getResult() == 0)
		{
			// A leading count of zero means no tag, which is reported as null like a failed
			// search.
			if (resp.getData()[0] != 0x00)
			{
				// Found at least one tag
				GlobalParameters.mTagType = TagTypesEnum.ISO14443A;
				return resp.getData();
			}
		}
		return null;
	}
}
