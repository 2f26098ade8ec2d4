package de.renrator.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines a Tlv programming tool.
 * 
 */
public class Tlv
{

	private final byte type;
	private final byte length;
	private final byte[] value;

	/**
	 * Initializes a new TLV object with the given type T and the given value V.
	 * @param _type Type
	 * @param _value  Value
	 */
	public Tlv(byte _type, byte[] _value)
	{
		type = _type;

		if (_value!=null)
		{
			// L holds the low 8 bits of the length, read unsigned, so it matches the value length
			// for 0 to 255 bytes.
			length = (byte) _value.length;
			// The array is kept, not copied; later changes to it show in getV and getTlvByteArray.
			value = _value;
		}
		else
		{
			length = 0;
			value = new byte[0];
		}
	}

	/**
	 * Initializes a new TLV object using a given TLV byte array. 
	 * @param _tlvByteArray The TLV as byte array (T, L, V).
	 */
	public Tlv(byte[] _tlvByteArray)
	{
		type = _tlvByteArray[0];
		length = _tlvByteArray[1];
		// Needs at least 2 + L bytes; any bytes after that are ignored.
		value = new byte[length & 0xFF];

		System.arraycopy(_tlvByteArray, 2, value, 0, value.length);
	}

	/**
	 * Returns the Type T in byte.
	 * @return Type of TLV.
	 */
	public byte getT() {
		return type;
	}

	/**
	 * Returns the Length L in byte.
	 * @return Length of Value of TLV.
	 */
	public byte getL() {
		return length;
	}

	/**
	 * Returns the Value V as byte array.
	 * @return Value of TLV.
	 */
	public byte[] getV() {
		return value;
	}

	/**
	 * Returns the entire TLV as byte array.
	 * @return TLV (T, L, V).
	 */
	public byte[] getTlvByteArray() {
		byte[] retArray = new byte[value.length + 2];

		retArray[0] = type;
		retArray[1] = length;

		System.arraycopy(value, 0, retArray, 2, value.length);

		return retArray;
	}

	/**
	 * Returns the complete length of the next TLV defined by position and the defined byte array.
	 * @param _tlvStreamByteArray The byte array containing the TLV stream.
	 * @param _pos The position of the next TLV.
	 * @return The length of the next TLV.
	 */
	public static int getNextTlvCompleteLength(byte[] _tlvStreamByteArray, int _pos){
		// Needs _pos + 1 inside the array. The length byte is read as an unsigned value.
		return (2 + (_tlvStreamByteArray[_pos + 1] & 0xFF));
	}

	public static List<Tlv> getTlvList(byte[] _tlvStreamByteArray) {
		ArrayList<Tlv> alTlv = new ArrayList<Tlv>();

		int completeTlvLen;
		byte[] temp;

		for (int i=0; i < _tlvStreamByteArray.length;){
			completeTlvLen = Tlv.getNextTlvCompleteLength(_tlvStreamByteArray, i);

			// A trailing TLV longer than the remaining bytes ends parsing, and the earlier TLVs
			// are kept. Example: 01 02 AA BB 03 05 CC yields one TLV.
			if ((i + completeTlvLen) > _tlvStreamByteArray.length){
				break;
			}
			else{
				temp = new byte[completeTlvLen];

				System.arraycopy(_tlvStreamByteArray, i, temp, 0, temp.length);

				i += temp.length;

				alTlv.add(new Tlv(temp));
			}
		}

		return alTlv;
	}

	/**
	 * Returns the found Tlv or <b>null</b> if the Tlv was not found.
	 * @param _tlvList The list of TLVs to search.
	 * @param _T Type
	 * @return TLV with defined type T.
	 */
	public static Tlv findTlvWithType(List<Tlv> _tlvList, byte _T){
		if (_tlvList != null){

			for (Tlv t : _tlvList)
			{
				// The first match wins; null entries are skipped.
				if ((t != null) && (t.getT() == _T)){
					return t;
				}
			}
		}

		return null;
	}

}
