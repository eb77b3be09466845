/*
 * The bank's own data: provider, names and versions, hosts, licensing, image ids, labels.
 * The fields are read and written by name by the bank codecs; bankprivatekey, with which a bank
 * is encrypted on save, is not written.
 */
package app.bank;

/**
 * Fields that have a getter but no setter here, such as imageid, licenseparams or sectionlabel,
 * can only be filled by field name, as SampleBank.set and its command line arguments do.
 */
public class BankMetaData extends BankEntity {

	private String companyname;
	private String companyurl;
	private String companycontact;
	private String bankname;
	private String bankid;
	/**
	 * There is no setter for this field; SampleBank sets it to "S" by name, which matches its qids
	 * S.1 to S.6.
	 */
	private String qidPrefix;
	private String qidLogic;
	private String majorversion;
	private String minorversion;
	private String homepageurl;
	private String serverurl;
	private String updateurl;
	/**
	 * This is the highest question number handed out so far. It starts at 0, only incrAndGetMaxQid
	 * raises it, and resetMaxQid overwrites it with no check against the qids that already exist.
	 */
	private int maxqid;
	/**
	 * Image ids start at -1 rather than 0, so an id that is never set stays below every real id,
	 * such as SampleBank's image id 1.
	 */
	private int imageid = -1;
	private int splashimageid = -1;
	private boolean licensed;
	private boolean onlinelicensing;
	private String licenseurl;
	private String licenseurlalt;
	private String licenseparams;
	private String bankpublickey;
	private int bigimageid = -1;
	/**
	 * This pass mark is an int, while TestEnvironment's pass percent is a double; SampleBank sets
	 * both to 60.
	 */
	private int passpercent;
	private String banknotes;
	private String chatserverurl;
	private String toughnesslabel;
	private String sectionlabel;
	private String minetsviewerversion;
	private String bankprivatekey;

	public String getCompanyname() {
		return companyname;
	}

	public void setCompanyname(String companyname) {
		this.companyname = companyname;
	}

	public String getCompanyurl() {
		return companyurl;
	}

	public void setCompanyurl(String companyurl) {
		this.companyurl = companyurl;
	}

	public String getCompanycontact() {
		return companycontact;
	}

	public void setCompanycontact(String companycontact) {
		this.companycontact = companycontact;
	}

	public String getBankname() {
		return bankname;
	}

	public void setBankname(String bankname) {
		this.bankname = bankname;
	}

	public String getBankid() {
		return bankid;
	}

	public void setBankid(String bankid) {
		this.bankid = bankid;
	}

	public String getQidPrefix() {
		return qidPrefix;
	}

	public void setQidPrefix(String qidPrefix) {
		this.qidPrefix = qidPrefix;
	}

	public String getMajorversion() {
		return majorversion;
	}

	public void setMajorversion(String majorversion) {
		this.majorversion = majorversion;
	}

	public String getMinorversion() {
		return minorversion;
	}

	public void setMinorversion(String minorversion) {
		this.minorversion = minorversion;
	}

	public String getHomepageurl() {
		return homepageurl;
	}

	public void setHomepageurl(String homepageurl) {
		this.homepageurl = homepageurl;
	}

	public String getServerurl() {
		return serverurl;
	}

	public void setServerurl(String serverurl) {
		this.serverurl = serverurl;
	}

	public String getUpdateurl() {
		return updateurl;
	}

	public void setUpdateurl(String updateurl) {
		this.updateurl = updateurl;
	}

	public int getImageid() {
		return imageid;
	}

	public int getSplashimageid() {
		return splashimageid;
	}

	public boolean isLicensed() {
		return licensed;
	}

	public void setLicensed(boolean licensed) {
		this.licensed = licensed;
	}

	public boolean isOnlinelicensing() {
		return onlinelicensing;
	}

	public void setOnlinelicensing(boolean onlinelicensing) {
		this.onlinelicensing = onlinelicensing;
	}

	public String getLicenseurl() {
		return licenseurl;
	}

	public void setLicenseurl(String licenseurl) {
		this.licenseurl = licenseurl;
	}

	public String getLicenseurlalt() {
		return licenseurlalt;
	}

	public void setLicenseurlalt(String licenseurlalt) {
		this.licenseurlalt = licenseurlalt;
	}

	public String getLicenseparams() {
		return licenseparams;
	}

	public String getBankpublickey() {
		return bankpublickey;
	}

	public void setBankpublickey(String bankpublickey) {
		this.bankpublickey = bankpublickey;
	}

	public String getBankprivatekey() {
		return bankprivatekey;
	}

	public void setBankprivatekey(String bankprivatekey) {
		this.bankprivatekey = bankprivatekey;
	}

	public int getBigimageid() {
		return bigimageid;
	}

	public int getPasspercent() {
		return passpercent;
	}

	public void setPasspercent(int passpercent) {
		this.passpercent = passpercent;
	}

	public String getChatserverurl() {
		return chatserverurl;
	}

	public void setChatserverurl(String chatserverurl) {
		this.chatserverurl = chatserverurl;
	}

	public String getToughnesslabel() {
		return toughnesslabel;
	}

	public String getSectionlabel() {
		return sectionlabel;
	}

	public String getMinetsviewerversion() {
		return minetsviewerversion;
	}

	public void setMinetsviewerversion(String minetsviewerversion) {
		this.minetsviewerversion = minetsviewerversion;
	}

	/**
	 * Reading the counter does not change it, so two calls in a row return the same number; call
	 * incrAndGetMaxQid to take a fresh one.
	 */
	public int getMaxQid() {
		return maxqid;
	}

	/**
	 * The counter is raised first and the new value returned, so after resetMaxQid(6) this call
	 * returns 7 and stores 7. At Integer.MAX_VALUE it wraps to Integer.MIN_VALUE, as int
	 * arithmetic does.
	 */
	public int incrAndGetMaxQid() {
		return ++maxqid;
	}

	/**
	 * SampleBank puts S.1 to S.6 into the question map directly and then calls this with 6, so the
	 * next incrAndGetMaxQid gives 7 and does not repeat an existing number.
	 */
	public void resetMaxQid(int maxqid) {
		this.maxqid = maxqid;
	}
}
