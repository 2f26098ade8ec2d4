/*
 * Parses a reader's scan reply into tag entries, each tied to the antenna it came from. Both
 * static factories walk the same byte layout: a total tag count, then groups made of an antenna
 * byte, an entry count and length-prefixed entries, each handed to UHF_TagScanInfo. getFoundTags
 * exposes the shared list itself, while getFoundTagsOnAntenna returns clones of the matching
 * entries.
 */
package de.renrator.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains information about scans during an anti-collision flow.
 * 
 */
public class UHF_ScanResults 
{
	private final List<UHF_TagScanInfo> foundTags;
	
	/**
	 * Private, so instances only come from the two factory methods, which fill foundTags directly.
	 */
	private UHF_ScanResults()
	{
		foundTags = new ArrayList<UHF_TagScanInfo>();
	}
	
	/**
	 * @return The found tags.
	 */
	public List<UHF_TagScanInfo> getFoundTags() {
		return foundTags;
	}
	
	/**
	 * @param _antennaNumber The antenna to filter by.
	 * @return Copies of the tags found on the given antenna.
	 */
	public List<UHF_TagScanInfo> getFoundTagsOnAntenna(int _antennaNumber) {
		List<UHF_TagScanInfo> retList = new ArrayList<UHF_TagScanInfo>();
		
		for (UHF_TagScanInfo t : foundTags) {
			if (t.getAntennaNumber() == _antennaNumber) {
				try {
					// Cloning lets callers change returned entries without touching foundTags; an
					// entry whose clone fails is left out after its stack trace is printed.
					retList.add(t.clone());
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}
		}
		
		return retList;
	}
	
	/**
	 * @param _readEpcDataBytes The raw scan data.
	 * @return A newly created scan result.
	 */
	public static UHF_ScanResults newInstance_PcEpcAntenna(byte[] _readEpcDataBytes) {
		if (_readEpcDataBytes != null) {
			UHF_ScanResults retObj = new UHF_ScanResults();
			byte[] epcData = null;
			byte epcLength;
			int index = 0;
			
			// Parsing stops once this many tags are collected or the bytes run out.
			byte foundTagsCount = _readEpcDataBytes[index++];
			
			try {
				while ( (retObj.foundTags.size() != foundTagsCount) && (index <= (_readEpcDataBytes.length-1)) ) {
					byte antennaId = _readEpcDataBytes[index++];
					byte groupCount = _readEpcDataBytes[index++];
					
					// Example: {1, 2, 1, 3, a, b, c} gives count 1, antenna 2 and one entry of
					// length 3 holding a b c; index ends at 7 and the while loop stops with one
					// tag found.
					for (int i=0; i<groupCount; i++) {
						epcLength = _readEpcDataBytes[index];
						epcData = new byte[epcLength];
						
						for (int j=0; j < epcLength; j++) {
							epcData[j] = _readEpcDataBytes[ (j + index + 1) ];
						}
										
						retObj.foundTags.add(UHF_TagScanInfo.initializeNew_PcEpcAntenna(epcData, antennaId));
												
						// Skips the length byte plus the entry bytes, landing on the next length
						// byte or the next group's antenna byte.
						index += _readEpcDataBytes[index] + 1;
					}
				}
				
			} catch (Exception e) {
				// Any exception, such as reading past the end, ends parsing, and the tags read so
				// far are still returned.
				e.printStackTrace();
			}
			
			return retObj;
		}else {
			return null;
		}
	}
	
	/**
	 * @param _readEpcDataBytes The raw scan data.
	 * @return A newly created scan result.
	 */
	public static UHF_ScanResults newInstance_PcEpcAntennaRssi(byte[] _readEpcDataBytes) {
			if (_readEpcDataBytes != null) {
			UHF_ScanResults retObj = new UHF_ScanResults();
			byte[] epcData = null;
			byte epcLength;
			int index = 0;
			
			byte foundTagsCount = _readEpcDataBytes[index++];
			
			try {
				while ( (retObj.foundTags.size() != foundTagsCount) && (index <= (_readEpcDataBytes.length-1)) ) {
					byte antennaId = _readEpcDataBytes[index++];
					byte groupCount = _readEpcDataBytes[index++];
					
					for (int i=0; i<groupCount; i++) {
						epcLength = _readEpcDataBytes[index];
						epcData = new byte[epcLength];
						
						for (int j=0; j < epcLength; j++) {
							epcData[j] = _readEpcDataBytes[ (j + index + 1) ];
						}
										
						// Same layout as newInstance_PcEpcAntenna; only the per-entry factory
						// differs.
						retObj.foundTags.add(UHF_TagScanInfo.initializeNew_PcEpcAntennaRssi(epcData, antennaId));
												
						index += _readEpcDataBytes[index] + 1;
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return retObj;
		}else {
			return null;
		}
	}
}
