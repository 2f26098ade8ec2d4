/*
 * Provides static byte and text helpers: hex string conversion, array comparison and reversal,
 * packing and unpacking of 6-bit ASCII, packed BCD dates and a bitwise CRC-16. Packing returns its
 * dummy bit count in Result6bitAsciiConvert, and unpacking takes that count as a parameter so
 * trailing padding can be dropped. The two 6-bit mapping methods translate the same control
 * characters in opposite directions.
 */
package de.renrator.utils;

import java.util.Calendar;

public class HelperFunctions
{
	/**
	 * Each byte becomes two upper-case hex digits, separated by single spaces. Adding 256 forces a
	 * three-digit hex number whose first digit is dropped, so 0x0A gives 266 = "10a", which
	 * becomes "0A". The array must hold at least one byte, because index 0 is read
	 * unconditionally.
	 */
	public static String bytesToHexStr(byte[] _inArray)
	{
		StringBuilder tmpStrB = new StringBuilder(Integer.toString((_inArray[0] & 0xFF) + 256, 16).substring(1).toUpperCase());
		for(int i=1; i<_inArray.length; i++)
		{
			tmpStrB.append(' ');
			tmpStrB.append(Integer.toString((_inArray[i] & 0xFF) + 256, 16).substring(1).toUpperCase());
		}
		return tmpStrB.toString();
	}

	/**
	 * Odd-length input returns null. Each pair becomes one byte, high digit first, e.g. "1F" gives
	 * (1<<4)+15 = 0x1F.
	 */
	public static byte[] hexStrToBytes(String _hexStr)
	{
		// Helper function for converting hex string to byte array:
		if (_hexStr.length() % 2 != 0)
		{
			return null;
		}

		int len = _hexStr.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2)
		{
			data[i/2] = (byte) ((Character.digit(_hexStr.charAt(i), 16) << 4) + Character.digit(_hexStr.charAt(i+1), 16));
		}
		return data;
	}
	
	/**
	 * Returns false if either array is null, so two null arrays do not count as equal.
	 */
	public static boolean compareBytes(byte[] _array1, byte[] _array2)
	{
		if(_array1 == null)
		{
			// array1 not initialized
			return false;
		}
		
		if(_array2 == null)
		{
			// array2 not initialized
			return false;
		}

		if(_array1.length != _array2.length)
		{
			// arrays are not equal sized
			return false;
		}
		
		for(int i=0; i<_array1.length; i++)
		{
			if(_array1[i] != _array2[i])
			{
				// non-equal elements
				return false;
			}
		}
		
		// all conditions passed; arrays are equal
		return true;
	}

	/**
	 * Returns a new array in reverse order, e.g. {1,2,3} gives {3,2,1}; the input is left
	 * unchanged.
	 */
	public static byte[] getInverted(byte[] _input)
	{
		byte[] inverted = new byte[_input.length];
		for(int i=0; i<_input.length; i++)
		{
			inverted[(inverted.length - 1 - i)] = _input[i];
		}
		return inverted;
	}

	public static String from6bitASCII_ToASCII(byte[] _toConvert, int _dummyBitNum)
	{
		return from6bitASCII_ToASCII(_toConvert, _dummyBitNum, true);
	}

	/**
	 * Trailing spaces are removed first and trailing EOT characters after that, so spaces that sit
	 * before an EOT remain. The string is built with the platform default charset.
	 */
	public static String from6bitASCII_ToASCII(byte[] _toConvert, int _dummyBitNum, boolean _trimEoT)
	{
		String ret = new String(unpack6bitASCII(_toConvert, _dummyBitNum));
		
		if(_trimEoT == true)
		{
			// Trim spaces at the end:
			while(ret.endsWith(" "))
			{
				ret = ret.substring(0, ret.length()-1);
			}
			
			// Trim end of transmission (x04) at the end:
			while(ret.endsWith(new String(new char[]{0x04})))
			{
				ret = ret.substring(0, ret.length()-1);
			}
		}
		
		return ret;
	}

	/**
	 * Codes below 0x20 get bit 0x40 set (0x01 becomes 'A'), codes 0x20..0x3F pass unchanged, and
	 * the listed codes map to control characters instead.
	 */
	private static byte sixBitToAscii(byte _data)
	{
		switch(_data)
		{
		case(byte)0x1E:
			_data = 0x1d;
			break;
		case(byte)0x1F:
			_data = 0x1e;
			break;
		case(byte)0x21:	// '!'
			_data = 0x04;
			break;
		case(byte)0x23:	// '#'
			_data = 0x1c;
			break;
		case(byte)0x24:	// '$'
			_data = 0x1f;
			break;

		default:
			if(_data < 0x20)
			{
				_data = (byte)(_data | 0x40);
			}
			break;
		}
		
		return _data;
	}

	// used in from6bitASCII_ToASCII(byte[], int, boolean)
	private static byte[] unpack6bitASCII(byte[] _data, int _dummyBitNum)
	{
		// fill input array with zeros until length%3==0:
		int byteNum = (3 - (_data.length % 3));
		
		// Input whose length is already divisible by 3 needs no padding.
		if(byteNum == 3)
		{
			byteNum = 0;
		}
		byte[] inputTemp = new byte[(_data.length + byteNum)];
		System.arraycopy(_data, 0, inputTemp, 0, _data.length);
		
		for(int i=0; i<byteNum; i++)
		{
			inputTemp[(_data.length + i)] = 0x00;
			// Each zero pad byte adds eight dummy bits, so the pad is dropped again at the end;
			// the change stays local to this call.
			_dummyBitNum += 8;
		}

		// array length must be divisible by 3
		byte[] buf = new byte[inputTemp.length/3 << 2];
		long b0, b1, b2;
		char c0, c1, c2, c3;
		int counter=0;

		// Each 3-byte group is 24 bits, read as four 6-bit codes from the high end.
		for(int i=0; i<inputTemp.length; i+=3)
		{
			b0 = (inputTemp[i]&0xFF) << 16;
			b1 = (inputTemp[i+1]&0xFF) << 8;
			b2 = (inputTemp[i+2]&0xFF);
			
			b0 = b0 | b1 | b2;

			c0 = (char)((b0&0xFC0000) >> 18);
			c0 = (char)sixBitToAscii((byte)c0);
			c1 = (char)((b0&0x03F000) >> 12);
			c1 = (char)sixBitToAscii((byte)c1);
			c2 = (char)((b0&0x000FC0) >> 6);
			c2 = (char)sixBitToAscii((byte)c2);
			c3 = (char)(b0&0x00003F);
			c3 = (char)sixBitToAscii((byte)c3);

			buf[counter++] = (byte)c0;
			buf[counter++] = (byte)c1;
			buf[counter++] = (byte)c2;
			buf[counter++] = (byte)c3;
		}
		
		// remove unused elements at end of buffer: each whole character of dummy bits goes; a
		// character that the dummy bits fill only in part holds data bits and stays
		int numBytesToCopy = buf.length - (_dummyBitNum / 6);
        // Example: 4 input bytes with 2 dummy bits get 2 pad bytes, making 18 dummy bits. The 6
        // bytes give 8 characters, 18/6 = 3 are dropped, and 5 remain (30 data bits).
        byte[] returnArray = new byte[numBytesToCopy];
        System.arraycopy(buf, 0, returnArray, 0, returnArray.length);
		return returnArray;
	}

	/**
	 * Upper-cases the text, pads it to a multiple of four characters, packs each four 6-bit codes
	 * into three bytes and drops the bytes that only padding filled. dummyBitNum is the number of
	 * bits needed to round 6 bits per character up to whole bytes, e.g. 5 characters = 30 bits, 30
	 * % 8 = 6, so 2 dummy bits.
	 */
	public static Result6bitAsciiConvert fromASCII_To6bitASCII(String _input)
	{
		final byte[] inputArray = _input.toUpperCase().getBytes();
		int dummyBitNum = 8 - ((inputArray.length * 6) % 8);
		if(dummyBitNum >= 8)
		{
			dummyBitNum = 0;
		}
		
		// fill input array with EOT/EMPTY_SPACE until length%4==0
		int missingBytes = (4 - (inputArray.length % 4));
		if(missingBytes == 4)
		{
			missingBytes = 0;
		}
		byte[] tmpArray = new byte[inputArray.length + missingBytes];
		System.arraycopy(inputArray, 0, tmpArray, 0, inputArray.length);
		for(int i=0; i<missingBytes; i++)
		{
			int currentByteAddedIndex = inputArray.length + i;
			int lastByteAddedIndex = inputArray.length + i - 1;
			if (lastByteAddedIndex > tmpArray.length - 1)
			{
				throw new IllegalArgumentException("LastByteAdded is out of bounds");
			}
			else
			{
				// skip trailing spaces; pad with a space after EOT or '!', otherwise with EOT
				
				boolean addToEMPTYSPACE = false;
				// Each pad looks back past spaces at the previous character, including pads
				// already added, so after an EOT pad the next pad is a space: "AB" becomes A, B,
				// EOT, space. Reaching the start without a match pads with EOT.
				while (lastByteAddedIndex >= 0)
				{
					if (tmpArray[lastByteAddedIndex] == 4 || tmpArray[lastByteAddedIndex] == 33)
					{
						addToEMPTYSPACE = true;
						break;
					}
					else if (tmpArray[lastByteAddedIndex] == 32)
					{
						lastByteAddedIndex--;
					}
					else
					{
						addToEMPTYSPACE = false;
						break;
					}
				}
				
				if (addToEMPTYSPACE == true)
				{
	                tmpArray[currentByteAddedIndex] = (byte)0x20;
				}
				else
				{
	                tmpArray[currentByteAddedIndex] = (byte)0x04;
				}
			}
		}

		// array length must be divisible by 4
		byte[] buf = new byte[tmpArray.length/4*3];
		long b0, b1, b2, b3;
		char c0, c1, c2;
		int counter=0;

		for(int i=0; i<tmpArray.length; i+=4)
		{
			b0 = (asciiToSixBit(tmpArray[i])&0xFF) << 18;
			b1 = (asciiToSixBit(tmpArray[i+1])&0xFF) << 12;
			b2 = (asciiToSixBit(tmpArray[i+2])&0xFF) << 6;
			b3 = (asciiToSixBit(tmpArray[i+3])&0xFF);

			b0 = b0 | b1 | b2 | b3;

			c0 = (char)((b0&0xFF0000) >> 16);
			c1 = (char)((b0&0x00FF00) >> 8);
			c2 = (char)(b0&0x0000FF);
			
			buf[counter++] = (byte)c0;
			buf[counter++] = (byte)c1;
			buf[counter++] = (byte)c2;
		}

		// remove unused elements at end of buffer
		int numBytesToCopy;
		// Example: 5 characters pad to 8 codes, giving 6 bytes. missingBytes is 3 and dummyBitNum
		// is 2, so 2 bytes are dropped and 4 remain, which is 32 bits = 30 data + 2 dummy. With 4
		// characters nothing is padded and 3 bytes remain.
		if (dummyBitNum > 0)
		{
			numBytesToCopy = buf.length - (missingBytes - 1);
		}
		else
		{
			numBytesToCopy = buf.length - missingBytes;
		}
        byte[] returnArray = new byte[numBytesToCopy];
        System.arraycopy(buf, 0, returnArray, 0, returnArray.length);
        
        return new Result6bitAsciiConvert(returnArray, dummyBitNum);
	}

	/**
	 * Reverses sixBitToAscii for the listed control characters. Any other byte keeps its low six
	 * bits, so 'A' (0x41) gives 0x01 and '0' (0x30) stays 0x30.
	 */
	private static byte asciiToSixBit(byte _data)
	{
		switch(_data)
		{
		case 0x1D:
			return 0x1E;
		case 0x1E:
			return 0x1F;
		case 0x04:	// '!'
			return 0x21;
		case 0x1C:	// '#'
			return 0x23;
		case 0x1F:	// '$'
			return 0x24;

		default:
			return (byte)(_data & 0x3F);
		}
	}

	/**
	 * Returns year, month and day as packed BCD; Calendar.MONTH counts from 0, which is why 1 is
	 * added.
	 */
	public static byte[] getDateBCD(Calendar _calendarNow)
	{
		byte[] nowBCD = new byte[3];
		nowBCD[0] = getBCD(_calendarNow.get(Calendar.YEAR) % 100);		// Year (two digits)
		nowBCD[1] = getBCD(_calendarNow.get(Calendar.MONTH) + 1);			// Month (1..12)
		nowBCD[2] = getBCD(_calendarNow.get(Calendar.DAY_OF_MONTH));		// Day of month
		
		return nowBCD;
	}

	/**
	 * Builds packed BCD by greedy subtraction of the weights 80, 40, 20, 10, 8, 4, 2 and 1,
	 * setting one bit for each weight taken. For example, 59 takes 40, 10, 8 and 1 and gives 0x59.
	 * The result is valid BCD for 0..99.
	 */
	public static byte getBCD(int _value)
	{
		byte[] digitArray = new byte[8];

		digitArray[0] = (byte)0x50;	// 80
		digitArray[1] = (byte)0x28;	// 40
		digitArray[2] = (byte)0x14;	// 20
		digitArray[3] = (byte)0x0A;	// 10
		digitArray[4] = (byte)0x08;	//  8
		digitArray[5] = (byte)0x04;	//  4
		digitArray[6] = (byte)0x02;	//  2
		digitArray[7] = (byte)0x01;	//  1
		
		byte ret = 0;
		for(byte i=0; i<=7; i++)
		{
			// Shift the byte, so that "1" is at position N, from lowest to highest:
			byte currentPower = (byte)(1<<(7-i));
			
			if(_value / digitArray[i] > 0)
			{
				// Set Flag:
				ret |= currentPower;
				// Subtract current digit value:
				_value = (byte)(_value - digitArray[i]);
			}
		}
		
		return ret;
	}
	
	/**
	 * Computes the CRC bit by bit, shifting right and taking the least significant bit first, from
	 * a caller-supplied start value and polynomial with no final XOR. Returns the low byte first,
	 * then the high byte; bits above 16 in the start value or polynomial are not masked.
	 */
	public static byte[] getCrc16(int currentCRCVal, final int _polynomial, byte[] _input, boolean ArrayFlag)
	{
		for(int i=0; i<_input.length; i++)
		{
			currentCRCVal = currentCRCVal ^ (_input[i] & 0xFF);
			for(int j=0; j<8; j++)
			{
				if((currentCRCVal&0x0001) != 0)
				{
					currentCRCVal = (currentCRCVal>>1) ^ _polynomial;
				}
				else
				{
					currentCRCVal = (currentCRCVal>>1);
				}
			}
		}
	    byte[] returnArray = new byte[2];
	    returnArray[0] = (byte)(currentCRCVal);
	    returnArray[1] = (byte)(currentCRCVal>>8);
		return returnArray;
	}

	/**
	 * Result of fromASCII_To6bitASCII(String): the converted array and its number of dummy bits
	 */
	static public class Result6bitAsciiConvert
	{
		final private byte[] bytes;
		final private int dummyBitNumber;
		Result6bitAsciiConvert(byte[] _array, int _dummyBitNumber)
		{
			this.bytes = _array;
			this.dummyBitNumber = _dummyBitNumber;
		}
		/**
		 * Returns the stored array itself, not a copy.
		 */
		public byte[] getArray()
		{
			return bytes;
		}
		public int getDummyBitNumber()
		{
			return dummyBitNumber;
		}
	}
}
