/*
 * Base class of the bank's model objects. Java-serializable (a DnD design is saved whole);
 * equals and hashCode stay Object's, since the objects are keys of the document's wrapper map.
 */
package app.bank;

import java.io.Serializable;

public class BankEntity implements Serializable {

	public BankEntity() {
	}
}
