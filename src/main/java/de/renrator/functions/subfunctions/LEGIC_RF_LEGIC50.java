/*
 * Turns the reader's transponder search answer into a list of UIDs, with the answer encoded as TLV
 * data. readUIDs_Bytes runs the search command and returns the raw answer, setting the shared
 * GlobalParameters.mTagType to LEGIC when the answer is non-empty. readUIDs then walks the outer
 * TLV list and takes the UID from each transponder entry.
 */
package de.renrator.functions.subfunctions;

import de.renrator.exceptions.MssException;
import de.renrator.interfaces.CommunicationInterface;
import de.renrator.utils.CommandAnswerInfo;
import de.renrator.utils.GlobalParameters;
import de.renrator.utils.TagTypesEnum;
import de.renrator.utils.Tlv;

import java.util.ArrayList;
import java.util.List;

public class LEGIC_RF_LEGIC50
{
	/** 
	 * Read a collection of UIDs from tag list.
	 */
	public static List<byte[]> readUIDs(CommunicationInterface _comm) throws MssException
	{
		List<byte[]> rUIDList = new ArrayList<byte[]>();
		byte[] uidsSpecT = LEGIC_RF_LEGIC50.readUIDs_Bytes(_comm);
		if(uidsSpecT != null)
		{
			List<Tlv> tlvList = Tlv.getTlvList(uidsSpecT);
			for(Tlv tlv : tlvList)
			{			
				// Each type-0 entry holds a nested TLV list. Its type-1 element is the UID, and
				// entries without one are skipped.
				if(tlv.getT() == 0)
				{
					List<Tlv> tlvSubList = Tlv.getTlvList(tlv.getV());
					Tlv uidTlv = Tlv.findTlvWithType(tlvSubList, (byte)1);
					if(uidTlv != null)
					{
						rUIDList.add(uidTlv.getV());
					}
				}
			}
		}
		return(rUIDList);
	}
	
	
	/** 
	 * Read the raw search answer containing the UIDs.
	 */
	public static byte[] readUIDs_Bytes(CommunicationInterface _comm) throws MssException
	{
		// Get all available TXP
		CommandAnswerInfo searchAnswerInfo = LEGIC_DIRECT_OS50.search(_comm, new byte[]{0, 1, 0x00});
		if(searchAnswerInfo.getResult() == 0)
		{
			// An empty answer yields null, so readUIDs returns an empty list.
			if(searchAnswerInfo.getData().length == 0) // no transponder found
			{
		    	return(null);
			}
			GlobalParameters.mTagType = TagTypesEnum.LEGIC;
			return(searchAnswerInfo.getData());				
		}
		return(null);
	}
	
	
}
