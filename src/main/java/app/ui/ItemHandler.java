/*
 * Handles model events and loads a BankObservable for a given content type.
 */
package app.ui;

public interface ItemHandler {
	void handleEvent(ModelEvent event);
	BankObservable loadContent(ContentType type, Object extra);
}
