/*
 * Parses an ASIC description from a byte answer and formats it as text. The constructor splits the
 * bytes into an index, a run of frequency flag bytes, a type byte and the remaining chip version
 * bytes. toString turns the first one or two flag bytes and the type into labelled lines.
 */
package de.renrator.utils;

import de.renrator.exceptions.CommunicationException;
import de.renrator.exceptions.MssException;

public class ASICInfo {

	private final byte index;
	private final byte[] freqFlags;
	private final byte asicType;
	private final byte[] chipVersion;
	
	public ASICInfo(byte[] _inData) throws MssException {
		if (_inData.length < 4)
			throw new CommunicationException();
		
		this.index = _inData[0];
		int freqBytes = 1;
		// The flag byte count is 1 plus each byte after the index, in a row, with bit 0x80 set.
		// Example: {05 84 01 03 11} gives flags {84 01}, type 03, chip version {11}.
		for (int i = 1; i < _inData.length; i++) {
			if ((_inData[i] & 0x80) != 0) { // "continue"-bit set?
				freqBytes++;
			}
			else break;
		}
		this.freqFlags = new byte[freqBytes];
		System.arraycopy(_inData, 1, this.freqFlags, 0, this.freqFlags.length);
		
		// The type byte directly follows the flags, and every byte after it belongs to the chip
		// version, so the version length is the total minus the index, the flags and the type.
		this.asicType = _inData[1+this.freqFlags.length];
		
		this.chipVersion = new byte[_inData.length - this.freqFlags.length -2];
		for (int i = 0; i < this.chipVersion.length; i++) {
			this.chipVersion[i] = _inData[1 + this.freqFlags.length + 1+i];
		}
	}
	
	@Override
	public String toString() {
		String outString = "Index: " + this.index +"\n";
		if ((this.freqFlags[0] & 0x01) != 0) 
			outString += "Freq: 125kHz\n";
		if ((this.freqFlags[0] & 0x02) != 0) 
			outString += "Freq: 13.56MHz\n";
		// Bit 0x04 marks the third band. A second flag byte, when present, tells EU from US;
		// otherwise a generic line is written.
		if ((this.freqFlags[0] & 0x04) != 0) {
			if (this.freqFlags.length > 1) {
				if ((this.freqFlags[1] & 0x01) != 0) 
					outString += "Freq: 868MHz EU\n";
				if ((this.freqFlags[1] & 0x02) != 0) 
					outString += "Freq: 915MHz US\n";
			}
			else
				outString += "Freq: 868MHz\n";
		}
		// Type values outside 1 to 4 add no ASIC line.
		switch(asicType) {
		case 1:
			outString += "ASIC: UHF\n";
			break;
		case 2:
			outString += "ASIC: LEGIC\n";
			break;
		case 3:
			outString += "ASIC: HF\n";
			break;
		case 4:
			outString += "ASIC: HF(4049)\n";
			break;
		}
		
		outString += "ChipVersion: "+ HelperFunctions.bytesToHexStr(this.chipVersion) +"\n";
		
		return outString;
	}
}
