/*
 * Splits a DIN 15459 style identifier string into a data identifier, an issuing agency code and
 * company data, and keeps its 6-bit packed bytes when they can be produced. getQcUid hands the
 * parsed parts to the QC subclass when the data identifier is "25S" and the agency is "QC".
 */
package de.renrator.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DIN15459_UID {
    String dataIdentifier;
    String issuingAgencyCode;
    String companyData;
    private byte[] uidBytes = null;
    
    /**
     * Used by subclass constructors, which then fill the fields themselves.
     */
    DIN15459_UID() {
    	this.dataIdentifier = "";
    	this.issuingAgencyCode = "";
    	this.companyData = "";
    }
    
    public DIN15459_UID(String _uid) {
    	// Takes the first match of up to three digits and one capital letter at a word boundary.
    	// If there is no match, the three strings stay null.
    	Matcher m = Pattern.compile("\\b\\d{0,3}[A-Z]").matcher(_uid); // find the datatype identifier
    	if (m.find()) {
    		this.dataIdentifier = m.group();
    		String rest = _uid.substring(this.dataIdentifier.length());
    		
    		// The first character sets the agency code length: digits and ':' to 'J' take one, 'K'
    		// takes three, 'L' to 'U' take two, and anything higher takes three. For
    		// "25SQCMICS..." the rest starts with 'Q', so the code is "QC" and the company data is
    		// "MICS...".
    		if (rest.charAt(0) < 0x30)
    			throw new IllegalArgumentException("IAC not supported");
    		if (rest.charAt(0) <= 0x39) {
    			this.issuingAgencyCode = rest.substring(0, 1);
    			this.companyData = rest.substring(1);
    		}
    		else if (rest.charAt(0) <= 0x4A) {
    			this.issuingAgencyCode = rest.substring(0, 1);
    			this.companyData = rest.substring(1);
    		}
    		else if (rest.charAt(0) <= 0x4B) {
    			this.issuingAgencyCode = rest.substring(0, 3);
    			this.companyData = rest.substring(3);
    		}
    		else if (rest.charAt(0) <= 0x55) {
    			this.issuingAgencyCode = rest.substring(0, 2);
    			this.companyData = rest.substring(2);
    		}
    		else {
    			this.issuingAgencyCode = rest.substring(0, 3);
    			this.companyData = rest.substring(3);
    		}
    	}
    	// If the 6-bit conversion throws, uidBytes stays null.
    	try {
    		this.uidBytes = HelperFunctions.fromASCII_To6bitASCII(_uid).getArray();
    	}
    	catch (Exception exception) {}
	}
    
    public DIN15459_UID(byte[] _uid6bitBytes) {
    	this(HelperFunctions.from6bitASCII_ToASCII(_uid6bitBytes, 0));  // -> create string-based object of 6bit-bytes
    	this.uidBytes = _uid6bitBytes;
    }
    
    public String getDataIdentifier() {
    	return this.dataIdentifier;
    }
    public String getIssuingAgencyCode() {
    	return this.issuingAgencyCode;
    }
    public String getCompanyData() {
    	return this.companyData;
    }

    public byte[] getUidBytes() {
    	return this.uidBytes;
    }
    public boolean getIsQcUid() {
    	return "25S".equals(this.dataIdentifier) && "QC".equals(this.issuingAgencyCode);
    }
    public boolean getIsMssUid() {
    	return "25S".equals(this.dataIdentifier) && "QC".equals(this.issuingAgencyCode) && (this.companyData.startsWith("MICS"));
    }
    public String getUidString() {
    	return this.dataIdentifier + this.issuingAgencyCode + this.companyData;
    }
    public DIN15459_UID_QC getQcUid() {
    	if (this.getIsQcUid())
    		return new DIN15459_UID_QC(this);
    	else
    		return null;
    }
}
