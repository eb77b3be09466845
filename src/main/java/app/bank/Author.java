/*
 * An author of the bank's questions; the first author is the admin.
 */
package app.bank;

/**
 * A plain bean for author data; otherinfo has a getter but no setter here, so SampleBank fills it
 * by field name through its reflective set helper.
 */
public class Author extends BankEntity {

	private int id;
	private String name;
	private String passwd;
	private String otherinfo;
	private boolean admin;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public String getOtherinfo() {
		return otherinfo;
	}

	/**
	 * The admin flag is stored as given; nothing in this class links it to the author's id or to
	 * the order of authors.
	 */
	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}
}
