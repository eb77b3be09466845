/*
 * A named link of the bank, or one the user added (removable).
 */
package app.bank;

public class UrlInfo extends BankEntity {

	private int id;
	private String name;
	private String url;
	private boolean removable;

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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isRemovable() {
		return removable;
	}

	public void setRemovable(boolean removable) {
		this.removable = removable;
	}
}
