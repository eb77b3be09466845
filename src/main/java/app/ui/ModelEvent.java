/*
 * Bundles an event type with a ContentType context, the ObservingPanel that raised it and up to
 * three optional objects (payload, details, data), all held in public mutable fields that any
 * holder may read or overwrite.
 */
package app.ui;

public class ModelEvent{

	public enum EventType { 
		QP_EDIT_SECTION, QP_EDIT_QID, ADD_TO_PROGRESSREPORT, REMOVE_FROM_PROGRESSREPORT, 
		NEW, DELETE, EDIT, OPEN, SAVE, SAVEAS, CHANGE_WORK_FOLDER, CHECK_FOR_BANK_UPDATE, CONTINUETEST, MODEL_UPDATED,SAVEBAKUP;
		/**
		 * Returns a separate copy of the constants array, so a caller may change the array without
		 * affecting other callers.
		 */
		public static EventType[] copyValues() { return EventType.values().clone(); };
		/**
		 * Matches the exact, case-sensitive constant name; an unknown name throws
		 * IllegalArgumentException and a null name throws NullPointerException.
		 */
		public static EventType parse(String typeID) { return Enum.valueOf(EventType.class, typeID); };
	}
	
	public ModelEvent() {}
	
	public ModelEvent(EventType type, ContentType context, ObservingPanel source, Object payload, BankObservable details, Object data){
		this.type = type;
		this.source = source;
		this.payload = payload;
		this.details = details;
		this.data = data;
		this.context = context;
	}

	/**
	 * Leaves details and data null.
	 */
	public ModelEvent(EventType type, ContentType context, ObservingPanel source, Object payload){
		this.type = type;
		this.source = source;
		this.payload = payload;
		this.context = context;
	}
	
	/**
	 * Leaves payload, details and data null.
	 */
	public ModelEvent(EventType type, ContentType context, ObservingPanel source){
		this.type = type;
		this.source = source;
		this.context = context;
	}

	@Override
	public String toString(){
		// Shows type, context and data only; source, payload and details are left out of the text.
		return "[ETSViewEvent : "+type+", "+context+", "+data+"]";
	}

	public ObservingPanel source;
	public BankObservable details;
	public EventType type;
	public ContentType context; 
	public Object data;
	public Object payload; 
	
}
