/*
 * A section (topic) of the bank; questions are mapped to sections by the QidSidMap.
 */
package app.bank;

public class Section extends BankEntity {

	private int id;
	private String name;
	private String examobjectives;
	private boolean html;

	public Section() {
	}

	public Section(String name) {
		this.name = name;
	}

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
}
