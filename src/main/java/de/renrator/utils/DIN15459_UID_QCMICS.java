/*
 * Decodes the product part of a 25S QC MICS identifier into a group, a code, an optional version
 * and a serial number. For one product code it checks a CRC carried in the serial, and it prints
 * the parts separated by spaces.
 */
package de.renrator.utils;

public class DIN15459_UID_QCMICS extends DIN15459_UID_QC {

	private final char productGroup;
	private final char productCode;
	private final char productVersion;
	private final String serialNumber;

    public DIN15459_UID_QCMICS(DIN15459_UID_QC _uidQC) {
        if (_uidQC.getDataIdentifier().compareTo("25S") != 0)
    		throw new IllegalArgumentException("DataIdentifier MUST be \"25S\"");
    	if (_uidQC.getCompanyId().compareTo("MICS") != 0)
    		throw new IllegalArgumentException("CompanyID MUST be \"MICS\". Use \"DIN15459_UID\" class instead");

    	this.dataIdentifier = _uidQC.getDataIdentifier();
    	this.issuingAgencyCode = _uidQC.getIssuingAgencyCode();
    	this.companyData = _uidQC.getCompanyData();
    	this.companyId = _uidQC.getCompanyData().substring(0, 4);
    	this.companyProductInfo = _uidQC.getCompanyData().substring(4);
    	// Product info needs at least two characters, the group and the code; with fewer, charAt
    	// throws.
    	this.productGroup = _uidQC.getCompanyProductInfo().charAt(0);
    	this.productCode = _uidQC.getCompanyProductInfo().charAt(1);
    	
    	// Groups H, K, L, M, N, O, P, U and X carry a version character before the serial. Any
    	// other group has no version, which is stored as a space, and its serial starts right
    	// after the code.
    	switch(this.productGroup) {
    	case 'H':
    	case 'K':
    	case 'L':
    	case 'M':
    	case 'N':
    	case 'O':
    	case 'P':
    	case 'U':
    	case 'X':
    		this.productVersion = _uidQC.getCompanyProductInfo().charAt(2);
    		this.serialNumber = _uidQC.getCompanyProductInfo().substring(3);
    		break;
    	default:
    		this.productVersion = ' ';
    		this.serialNumber = _uidQC.getCompanyProductInfo().substring(2);
    		switch(this.productCode) {
    		case 'B':  // first 4 chars of the serial number are a CRC16 over the rest
    			if (this.serialNumber.length() < 10)
    				throw new IllegalArgumentException("Not enough SerialNumber chars!");
    			// For product info "AB1234XYZ0AB" the serial is "1234XYZ0AB", and the CRC16 of
    			// "XYZ0AB" must print as "1234" once spaces are removed.
    			String crc = HelperFunctions.bytesToHexStr(HelperFunctions.getCrc16(0xFFFF, 0xB0C1, this.serialNumber.substring(4).getBytes(), false));
    			crc = crc.replace(" ", "");
    			if (crc.compareTo(this.serialNumber.substring(0, 4)) != 0)
    				throw new IllegalArgumentException("Something is wrong with the SerialNumber");
    			break;
    		}
    		break;
    	}
    }
    
    public DIN15459_UID_QCMICS(String _uid) {
    	this(new DIN15459_UID_QC(_uid));
    }
    public DIN15459_UID_QCMICS(byte[] _uid6bitBytes) {
    	this(new DIN15459_UID_QC(_uid6bitBytes));
    }
    
	public char getProductGroup() {
		return this.productGroup;
	}
	public char getProductCode() {
		return this.productCode;
	}
	public char getProductVersion() {
		return this.productVersion;
	}
	public String getSerialNumber() {
		return this.serialNumber;
	}
    @Override
    public String getUidString() {
    	// The space marks the no-version case, so those identifiers print one part fewer, for
    	// example "25SQCMICS A B 1234XYZ0AB".
    	if (this.productVersion != ' ')
    		return "25SQCMICS " + this.productGroup + " " + this.productCode + " " + this.productVersion + " " + this.serialNumber;
    	else
    		return "25SQCMICS " + this.productGroup + " " + this.productCode + " " + this.serialNumber;
    }
}
