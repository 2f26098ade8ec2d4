/*
 * Narrows a parsed identifier with agency code "QC" into a four-character company id and the
 * product info after it, and can step further to the MICS subclass. The string and byte
 * constructors first parse through the base class, then copy its fields here.
 */
package de.renrator.utils;

public class DIN15459_UID_QC extends DIN15459_UID {
	
    String companyId;
    String companyProductInfo;
    
    public DIN15459_UID_QC() {
    	this.companyId = "";
    	this.companyProductInfo = "";
    }
    
    public DIN15459_UID_QC(DIN15459_UID _uid) {
    	// Company data shorter than four characters is rejected, because the company id is always
    	// its first four characters.
    	if (_uid.getIssuingAgencyCode().compareTo("QC") != 0)
    		throw new IllegalArgumentException("Issuing Agency MUST be \"QC\"");
    	if (_uid.getCompanyData().length() < 4)
    		throw new IllegalArgumentException("CompanyID length must be 4 for Euro Data Council CIDs");

    	this.dataIdentifier = _uid.getDataIdentifier();
    	this.issuingAgencyCode = _uid.getIssuingAgencyCode();
    	this.companyData = _uid.getCompanyData();
    	this.companyId = _uid.getCompanyData().substring(0, 4);
    	this.companyProductInfo = _uid.getCompanyData().substring(4);
    }
    
    public DIN15459_UID_QC(String _uid) {
    	this(new DIN15459_UID(_uid));
    }
    public DIN15459_UID_QC(byte[] _uid6bitBytes) {
    	this(new DIN15459_UID(_uid6bitBytes));
    }
    public String getCompanyId() {
    	return this.companyId;
    }
    public String getCompanyProductInfo() {
    	return this.companyProductInfo;
    }
    @Override
    public byte[] getUidBytes() {
    	return null;
    }
    @Override
    public boolean getIsMssUid() {
    	return (this.dataIdentifier.compareTo("25S") == 0) && (this.issuingAgencyCode.compareTo("QC") == 0) && (this.companyId.compareTo("MICS") == 0);
    }
    @Override
    public String getUidString() {
    	return this.dataIdentifier + this.issuingAgencyCode + this.companyId + this.companyProductInfo;
    }
    /**
     * Returns null unless the identifier is 25S, QC, MICS. The MICS constructor may still throw on
     * a malformed product part.
     */
    public DIN15459_UID_QCMICS getMssUid() {
    	if (this.getIsMssUid())
    		return new DIN15459_UID_QCMICS(this);
    	else
    		return null;
    }
}
