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
 * Lists UIDs from the TLV answer of LEGIC_DIRECT_OS50.search.
 */
public class ISO14443B_LEGIC50 {
	
	//-------------------------------------------------------------------------------
	// read the UIDs of all tokens in range
	//-------------------------------------------------------------------------------
	public static List<byte[]> readUIDs(CommunicationInterface _comm) throws MssException
	{
		List<byte[]> uids = new ArrayList<byte[]>();
		byte[] ta = ISO14443B_LEGIC50.readUIDs_Bytes(_comm);
		
		if(ta!=null)
		{
			List<Tlv> tlvs = Tlv.getTlvList(ta);
			for(Tlv t : tlvs)
			{
				// Only type 0 entries describe a tag. Their value is itself a TLV list whose type
				// 0x01 entry holds the UID. Descriptions without one are skipped.
				if(t.getT()==0)
				{
					//tag description
					List<Tlv> innerTlv = Tlv.getTlvList(t.getV());
					//search the uid
					Tlv uidTlv = Tlv.findTlvWithType(innerTlv,(byte)0x01);
					if(uidTlv!=null)
					{
						uids.add(uidTlv.getV());
					}
				}
			}
		}
		return uids;
	}
	//-------------------------------------------------------------------------------
	// read the UIDs of all tokens in range (byte format analyze Outside the class!)
	//-------------------------------------------------------------------------------
	public static byte[] readUIDs_Bytes(CommunicationInterface _comm) throws MssException
	{
		CommandAnswerInfo ca = LEGIC_DIRECT_OS50.search(_comm, new byte[]{0x00,0x01,0x03});
		if(ca.getResult() == 0)
		{
			// An empty answer means no token and returns null, as does any nonzero result.
			// Otherwise mTagType is set to ISO14443B.
			if(ca.getData().length==0)
				return null;
			else
			{
				GlobalParameters.mTagType = TagTypesEnum.ISO14443B;
				return ca.getData();
			}
		}
		else
			return null;
	}

}
