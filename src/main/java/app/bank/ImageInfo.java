/*
 * An image of the bank, referred to by its id.
 */
package app.bank;

public class ImageInfo extends BankEntity {

	private int id;
	private String name;
	private byte[] data;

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

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
