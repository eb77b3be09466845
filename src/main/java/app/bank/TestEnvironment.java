/*
 * A test environment: the rules of the tests under it (pass mark, time per question, what is
 * shown while testing). Bank environments are not deletable; the user's own ones are.
 * The fields are read and written by name by the bank codecs and the user data store.
 */
package app.bank;

import java.util.Date;

public class TestEnvironment extends BankEntity {

	private String name;
	private double passpercent;
	private String description;
	private boolean shownoc;
	private boolean enforcesecsperq;
	private boolean overridetest;
	private boolean instanteval;
	private boolean showcurrentscore;
	private boolean allowuserstocreatetests;
	private int secsperq;
	private boolean enforceduration;
	private boolean online;
	private String onlineparams;
	private String onlinedesc;
	private String alternateURL;
	private boolean useserverurl;
	private boolean deletable;
	private boolean leitner;
	private Date creationDate = new Date();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getPasspercent() {
		return passpercent;
	}

	public void setPasspercent(double passpercent) {
		this.passpercent = passpercent;
	}

	public String getDescription() {
		return description;
	}

	public boolean isShownoc() {
		return shownoc;
	}

	public void setShownoc(boolean shownoc) {
		this.shownoc = shownoc;
	}

	public void setOverridetest(boolean overridetest) {
		this.overridetest = overridetest;
	}

	public void setInstanteval(boolean instanteval) {
		this.instanteval = instanteval;
	}

	public boolean isAllowuserstocreatetests() {
		return allowuserstocreatetests;
	}

	public void setAllowuserstocreatetests(boolean allowuserstocreatetests) {
		this.allowuserstocreatetests = allowuserstocreatetests;
	}

	public int getSecsperq() {
		return secsperq;
	}

	public void setSecsperq(int secsperq) {
		this.secsperq = secsperq;
	}

	public boolean isEnforceduration() {
		return enforceduration;
	}

	public void setEnforceduration(boolean enforceduration) {
		this.enforceduration = enforceduration;
	}

	public boolean isOnline() {
		return online;
	}

	public String getOnlineparams() {
		return onlineparams;
	}

	public boolean isDeletable() {
		return deletable;
	}

	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}

	public boolean isLeitner() {
		return leitner;
	}

	public void setLeitner(boolean leitner) {
		this.leitner = leitner;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}
}
