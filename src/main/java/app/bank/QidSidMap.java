/*
 * The question <-> section index of a bank: for each qid the ids of its sections, in the order
 * they were added. Saved as rows {String qid, Integer sectionid}.
 */
package app.bank;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QidSidMap extends BankEntity {

	private final LinkedHashMap map = new LinkedHashMap(); // qid -> ArrayList of Integer sids

	public ArrayList getQidSidMap() {
		ArrayList rows = new ArrayList();
		for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry)i.next();
			for (Object sid : (List)e.getValue()) {
				rows.add(new Object[] {e.getKey(), sid});
			}
		}
		return rows;
	}

	public void loadQidSidMap(ArrayList rows) {
		map.clear();
		if (rows == null) return;
		for (Object o : rows) {
			Object[] row = (Object[])o;
			ArrayList sids = (ArrayList)map.get(row[0]);
			if (sids == null) map.put(row[0], sids = new ArrayList());
			sids.add(row[1]);
		}
	}

	/**
	 * Returns the section ids of the question, or null if the question has no entry.
	 */
	public ArrayList getSidsForQuestion(String qid) {
		return (ArrayList)map.get(qid);
	}

	/**
	 * Returns the qids of the section's questions, in a stable order; empty if there are none.
	 */
	public Set getQidsForSection(int sid) {
		LinkedHashSet qids = new LinkedHashSet();
		for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry)i.next();
			if (((List)e.getValue()).contains(sid)) qids.add(e.getKey());
		}
		return qids;
	}

	public void setSectionsForQuestion(String qid, List sids) {
		map.put(qid, new ArrayList(sids));
	}

	public void removeQuestion(String qid) {
		map.remove(qid);
	}

	public void removeSection(Integer sid) {
		for (Object sids : map.values()) {
			((List)sids).remove(sid);
		}
	}

	public void renameQuestion(String oldqid, String newqid) {
		Object sids = map.remove(oldqid);
		if (sids != null) map.put(newqid, sids);
	}

	/**
	 * Adds an empty entry for each of the given qids that has none.
	 */
	public void updateMapForQuestionsWithNoSection(Set qids) {
		for (Object qid : qids) {
			if (!map.containsKey(qid)) map.put(qid, new ArrayList());
		}
	}
}
