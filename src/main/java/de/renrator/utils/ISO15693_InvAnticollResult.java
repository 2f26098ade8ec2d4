package de.renrator.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits an inventory reply into found UIDs and collided slots, each collision extended into a
 * longer mask.
 */
public class ISO15693_InvAnticollResult
{
    
	//
	//Fields
	//
	private final List<byte[]> uidList = new ArrayList<>();
	private final List<ISO15693_InvAnticoll_Collision> collidedMaskList = new ArrayList<>();
	
	
	
	//
	//Constructor
	//
	
	/**
	 * Creates the Anticollision object
	 */
	public ISO15693_InvAnticollResult(byte _requestMaskBitLength, byte[] _requestMaskBytes, byte[] _anticollisionResultBytes)
	{
		// Byte 0 is the slot count, read signed, so values above 127 give a negative count and no
		// slots are read.
		int iSlotsTotal = _anticollisionResultBytes[0];
		
		int iStart = 1;
		int iEnd = 0;
		
		for(int ii = 0; ii < iSlotsTotal; ii++)
		{
			// Each slot is a header byte, then 8 UID bytes if the header is 8, else one collided
			// slot number; e.g. {2, 8, u0..u7, 0, 3} gives one UID and a collision in slot 3.
			boolean headerEquals8BitLength = _anticollisionResultBytes[iStart++] == 8;
			if(headerEquals8BitLength)
			{
			    iEnd = iStart + 8;
			    //this way it also does a copy
			    this.uidList.add(Arrays.copyOfRange(_anticollisionResultBytes, iStart, iEnd));
			    iStart = iEnd;
			}
			else
			{
				this.collidedMaskList.add(new ISO15693_InvAnticoll_Collision(_requestMaskBitLength, _requestMaskBytes, _anticollisionResultBytes[iStart++]));
			}
		}
	}
	
	
	
	//
	//Property Getters
	//
	/**
	 * List of uid byte arrays that represents the found tags 
	 */
	public List<byte[]> getUidList()
	{
		// The internal list is returned, so changes by the caller affect this object.
		return this.uidList;
	}
	
	/**
	 * List of ISO15693_InvAnticoll_Collision objects that represent the detected collision results
	 */
	public List<ISO15693_InvAnticoll_Collision> getCollidedMaskList()
	{
		return this.collidedMaskList;
	}
	
	

	
	//
	//Helper Class
	//

	public static class ISO15693_InvAnticoll_Collision
	{
		//
		//Fields
		//
		
		private final byte maskBitLength;
		private final byte [] maskBytes;
		
		
		
		//
		//Constructor
		//
		
		/**
		 * Creates the collision object
		 */
		public ISO15693_InvAnticoll_Collision(byte _requestMaskBitLength, byte[] _requestMaskBytes, byte _collidedSlotNum)
		{
		    // The slot number appends 4 bits to the request mask.
		    this.maskBitLength = (byte)(_requestMaskBitLength + 4);
			
			if(_requestMaskBitLength == 0)
			{
				this.maskBytes = new byte[1];
				this.maskBytes[0] = _collidedSlotNum;
			}
			else if(_requestMaskBytes == null)
			{
				throw new IllegalArgumentException("_requestMaskBytes is null");
			}
			else if(this.maskBitLength %8 == 0)
			{
				this.maskBytes = new byte[_requestMaskBytes.length];
				// Request length 4, 12, and so on: the slot fills the high nibble of the first
				// byte; e.g. 4 bits {0x05} with slot 3 gives {0x35}, 8 bits.
				this.maskBytes[0] = (byte) (_collidedSlotNum << 4);
				this.maskBytes[0] += _requestMaskBytes[0];
				System.arraycopy(_requestMaskBytes, 1, this.maskBytes, 1, this.maskBytes.length - 1);
			}
			else
			{
				if(_requestMaskBytes.length < (_requestMaskBitLength + 7) / 8)
					throw new IllegalArgumentException("_requestMaskBytes doesn't have the expected length");
				this.maskBytes = new byte[_requestMaskBytes.length + 1];
				// Otherwise the slot gets its own leading byte; e.g. 8 bits {0xAB} with slot 2
				// gives {0x02, 0xAB}, 12 bits.
				this.maskBytes[0] = _collidedSlotNum;
				System.arraycopy(_requestMaskBytes, 0, this.maskBytes, 1, _requestMaskBytes.length);
			}
		}
		

		
		//
		//Property Getters
		//
		
		/**
		 * The concatenated collision mask bit length (incl. the first 4 bits specified by the PICC)
		 */
		public byte getCollisionMaskBitLength()
		{
		    return this.maskBitLength;
		}
		
		/**
		 * The concatenated collision mask bytes (incl. the first 4 bits specified by the PICC)
		 */
		public byte[] getCollisionMaskBytes()
		{
			return this.maskBytes;
		}
		
	}
	
	
}
