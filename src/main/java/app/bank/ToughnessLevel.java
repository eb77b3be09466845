/*
 * A toughness level of the bank's questions.
 */
package app.bank;

/**
 * The id stays 0 until setId is called; SampleBank uses the same number as the level's map key.
 */
public class ToughnessLevel extends BankEntity {

	private int id;
	private String name;

	public ToughnessLevel() {
	}

	public ToughnessLevel(String name) {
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
