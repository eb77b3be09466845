/*
 * Keeps per-question study progress in two raw HashMaps keyed by question id, one holding a miss
 * count and one a Leitner box number. The mutators read the current Integer, store a new one and
 * create missing entries. The getters return the live maps and the setters replace them, so
 * callers share this state.
 */
package app.progress;

import java.util.HashMap;

public class QuestionProgress{

	private HashMap qidmissedmap = new HashMap();//String qid -> Integer missed count
	private HashMap qidleitnerboxmap = new HashMap(); //String qid -> Integer box no

	public HashMap getQidmissedmap() {
		return qidmissedmap;
	}
	public void setQidmissedmap(HashMap qidmissedmap) {
		this.qidmissedmap = qidmissedmap;
	}
	public HashMap getQidleitnerboxmap() {
		return qidleitnerboxmap;
	}
	public void setQidleitnerboxmap(HashMap qidleitnerboxmap) {
		this.qidleitnerboxmap = qidleitnerboxmap;
	}

	public Integer getMissedCount(String qid){
		return (Integer)qidmissedmap.get(qid);
	}
	public Integer getLeitnerBox(String qid){
		return (Integer)qidleitnerboxmap.get(qid);
	}
	
	public void incrementMissedCount(String qid){
		Integer i = (Integer)qidmissedmap.get(qid);
		if(i==null){
			i = new Integer(1);
		}else{
			i = new Integer(i.intValue()+1);
		}
		qidmissedmap.put(qid,i);
	}
	
	/**
	 * A missing entry is stored as 0 rather than decremented. An existing count drops by one with
	 * no lower bound, so 0 becomes -1.
	 */
	public void decrementMissedCount(String qid){
		Integer i = (Integer)qidmissedmap.get(qid);
		if(i==null){
			i = new Integer(0);
		}else{
			i = new Integer(i.intValue()-1);
		}
		qidmissedmap.put(qid,i);
	}
	
	/**
	 * A missing entry starts at box 1, and each call moves it up one box until 3, after which the
	 * call returns without writing; moveQid is not bound by this cap.
	 */
	public void increaseLeitnerLevel(String qid){
		Integer i = (Integer)qidleitnerboxmap.get(qid);
		if(i==null){
			i = new Integer(1);
		}else{
			if(i.intValue()>=3){
				return;
			}
			i = new Integer(i.intValue()+1);
		}
		qidleitnerboxmap.put(qid,i);
	}
	
	public void resetLeitnerLevel(String qid){
		qidleitnerboxmap.put(qid,new Integer(0));
	}
	
	public void clearHistory(){
		this.qidleitnerboxmap.clear();
		this.qidmissedmap.clear();
	}

	public void moveQid(String qid,int tobox) {
		qidleitnerboxmap.put(qid,new Integer(tobox));
	}
	
}
