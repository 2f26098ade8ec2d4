/*
 * Builds a select filter from four parts in order: the memory bank byte, a three-byte EBV pointer,
 * the mask length in bits, and only as many mask bytes as that length needs.
 */
package de.renrator.utils;

public class EpcMaskHelper {
    public static byte[] getEpcFilterBytes(byte _memBank,
				    		      		   int _pointerInBits,
								           byte _maskLengthInBits,
								           byte[] _selectMaskLeftAdjusted) {
    	// Rounds the bit length up to whole bytes, so 12 bits need 2 mask bytes. Extra input bytes
    	// are not copied.
    	int maskBytes = _maskLengthInBits / 8;
    	if ((_maskLengthInBits % 8) != 0)
    		maskBytes++;
    	
    	// check if enough mask bytes
    	if (_selectMaskLeftAdjusted.length < maskBytes)
    		throw new IllegalArgumentException("Not enough Mask Bytes");
    	
    	// create command bytes 
    	byte[] filterBytes = new byte[5 + maskBytes];
    	//Mem Bank
    	filterBytes[0] = _memBank;
    	//pointer (EBV encoded, 7 bits per byte, continuation bit 0x80)
    	int ptr = 0;
    	// The pointer is left-aligned in three bytes: 32 gives 20 00 00, and 256 gives 82 00 00.
    	// Pointers above 0x1FFFFF leave all three bytes zero.
    	if (_pointerInBits <= 0x7F)
    		ptr = (_pointerInBits << 16);
    	else if (_pointerInBits <= 0x3FFF)
    		ptr = (((_pointerInBits & 0x7F) << 8) + ((0x8000 + ((_pointerInBits & 0x3F80) << 1)) << 8));
    	else if (_pointerInBits <= 0x1FFFFF)
    		ptr = ((_pointerInBits & 0x7F) + (0x8000 + ((_pointerInBits & 0x3F80) << 1)) + (0x800000 + ((_pointerInBits & 0x1FC000) << 2)));
    	filterBytes[1] = (byte)(ptr >> 16);
    	filterBytes[2] = (byte)(ptr >> 8);
    	filterBytes[3] = (byte)ptr;
    	//Mask bit length
    	filterBytes[4] = _maskLengthInBits;
    	//Mask bytes
    	System.arraycopy(_selectMaskLeftAdjusted, 0, filterBytes, 5, maskBytes);
    	
    	return filterBytes;
    }
}
