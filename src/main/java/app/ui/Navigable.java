/*
 * Cursor over an indexed sequence: step forward or back, look up by index, report position.
 */
package app.ui;

public interface Navigable{
	
	public boolean hasNext();
	public boolean hasPrevious();
	public Object getNext();
	public Object getPrevious();
	public Object get(int index);
	public int getIndex(Object obj);
	public int getCount();
	public Object getCurrentObject();
	public int getCurrentIndex();
}
