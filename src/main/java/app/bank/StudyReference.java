/*
 * A study document of the bank, or one the user added (removable): its file type (extension)
 * and its bytes.
 */
package app.bank;

public class StudyReference extends BankEntity {

	private int id;
	private String type;
	private String name;
	private byte[] data;
	private boolean removable;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public boolean isRemovable() {
		return removable;
	}

	public void setRemovable(boolean removable) {
		this.removable = removable;
	}
}
