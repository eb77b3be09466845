/*
 * Holds a loaded bank's questions, sections, authors and other lookup maps, and picks question ids
 * for a QuestionSelection. computeInfoMatrix turns the questions and the question-to-section map
 * into counts. validate reads those counts to decide whether a RANDOM or SECTIONED selection can
 * be met, and getQuestionIds runs validate before choosing any ids. Counts are rebuilt only when
 * computeInfoMatrix is called, so it has to run after questions and qsmap are filled, or validate
 * sees too few questions.
 */
package app.bank;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QuestionBank extends BankEntity {

	private volatile HashMap questions = new HashMap();
	private volatile HashMap sections = new HashMap();
	private volatile HashMap authors = new HashMap();
	private volatile HashMap toughnessLevels = new HashMap();
	private volatile HashMap imgs = new HashMap();
	private volatile HashMap urls = new HashMap();
	private volatile HashMap studyrefs= new HashMap();
	private volatile QidSidMap qsmap = new QidSidMap();
	private volatile BankMetaData metaData = new BankMetaData();
	private volatile List testenvs = new ArrayList();

	private volatile Map testcriteria=new HashMap();

	/**
	 * Holds Integer counts under keys such as "3" (section 3), "_2" (toughness 2) and "3_2"
	 * (both), filled by computeInfoMatrix.
	 */
	private volatile Map infomatrix = new HashMap();


	HashMap getQuestions() {
		return questions;
	}

	void setQuestions(HashMap questions) {
		this.questions = questions;
	}



	HashMap getSections() {
		return sections;
	}

	void setSections(HashMap sections) {
		this.sections = sections;
	}

	HashMap getAuthors() {
		return authors;
	}

	void setAuthors(HashMap authors) {
		this.authors = authors;
	}

	HashMap getToughnessLevels() {
		return toughnessLevels;
	}

	void setToughnessLevels(HashMap toughnessLevels) {
		this.toughnessLevels = toughnessLevels;
	}

	QidSidMap getQuestionSectionMap() {
		return qsmap;
	}

	void setQuestionSectionMap(QidSidMap questionSectionMap) {
		this.qsmap = questionSectionMap;
	}




	List getTestEnvironments() {
		return testenvs;
	}

	void setTestEnvironments(List testenvs) {
		this.testenvs = testenvs;
	}




	BankMetaData getMetaData() {
		return metaData;
	}

	void setMetaData(BankMetaData metaData) {
		this.metaData = metaData;
	}
	public Map getTestcriteria() {
        return testcriteria;
    }
    public void setTestcriteria(Map testcriteria) {
        this.testcriteria = testcriteria;
    }
    public HashMap getImgs() {
        return imgs;
    }
    public void setImgs(HashMap imgs) {
        this.imgs = imgs;
    }
    public HashMap getUrls() {
        return urls;
    }
    public void setUrls(HashMap urls) {
        this.urls = urls;
    }
    public HashMap getStudyrefs() {
        return studyrefs;
    }
    public void setStudyrefs(HashMap studyrefs) {
        this.studyrefs = studyrefs;
    }
    /**
     * Returns user-facing messages, and the list is empty when the selection can be satisfied;
     * DYNAMIC selections are never checked. A missing section list or toughness list skips the
     * count checks, because those checks index both arrays.
     */
    public List validate(QuestionSelection sel){
        ArrayList errorlist = new ArrayList();
        boolean hasError = false;
        if(sel.getType()==QuestionSelection.DYNAMIC)
            return errorlist;
        if(sel.getType()!=QuestionSelection.HARDCODED && (sel.getSectionranges()==null || sel.getSectionranges().length==0)){
            errorlist.add("No "+getSectionLabel()+" selected.");
            hasError = true;
        }
        if(sel.getType()!=QuestionSelection.HARDCODED && (sel.getToughnesslevels()==null || sel.getToughnesslevels().length==0)){
            errorlist.add("No "+getToughnessLabel()+" selected.");
            hasError = true;
        }
        if(!hasError){
            if(sel.getType()== QuestionSelection.RANDOM){
                int count = 0;
                int[][] range = sel.getSectionranges();
                for(int j=0;j<range.length;++j){
                    for(int toughness: sel.getToughnesslevels()){
                        try{
                            // A pair with no questions has no key, so cnt is null and the
                            // NullPointerException from intValue is swallowed, adding nothing.
                            // Example: sections 3 and 5 with levels {1,2} read "3_1"=4, "3_2"
                            // absent, "5_1"=2 and "5_2"=1, a total of 7, which fails a request for
                            // 8.
                            Integer cnt = (Integer)infomatrix.get(range[j][0]+"_"+toughness);
                            count +=cnt.intValue();
                        }catch(Exception e){
                            //if no questions exists for this combination ignore.
                        }
                    }
                }
                int selquestionCnt = sel.calcNOQ();
                if(count < selquestionCnt){
                    errorlist.add("Not enough questions satisfying the given criteria.");
                }
            }
            else if(sel.getType()== QuestionSelection.SECTIONED){
                int[][] range = sel.getSectionranges();
                for(int j=0;j<range.length;++j){
                    int count = 0;
                    for(int toughness: sel.getToughnesslevels()){
                        try{
                            Integer cnt = (Integer)infomatrix.get(range[j][0]+"_"+toughness);
                            count +=cnt.intValue();
                        }catch(Exception e){
                            //if no questions exists for this combination ignore.
                        }
                    }
                    // A range needs at least last-first+1 matches. Because getQuestionIds keeps
                    // matches by their 1-based position up to last, it also needs at least last of
                    // them. Example: {3,2,5} needs 4 by width but 5 by position, so 4 available
                    // questions fail.
                    int selCnt = range[j][2]-range[j][1]+1;
                    if(count < selCnt || count < range[j][2]){
                        // The message carries HTML bold tags and names the section, or "None" when
                        // its id is not in the sections map.
                        errorlist.add("Not enough questions satisfying the given criteria in <b>" +
                                (sections.get(range[j][0])==null?"None":((Section)sections.get(range[j][0])).getName())+"</b> Section.");
                    }
                }
            }
            else if(sel.getType()==QuestionSelection.HARDCODED){
                ArrayList notFound=new ArrayList();
                // An id counts as found either as written or with the bank's qid prefix and a dot
                // in front, the same lookup that getQuestionIds uses.
                for(String qid:sel.getQuestionIds()){
                    if(!questions.containsKey(qid)){
                        if(!questions.containsKey(metaData.getQidPrefix()+"."+qid)){
                            notFound.add(qid);
                        }
                    }
                }
                if(notFound.size()>0){
                    // Joins the missing ids with ", " and no trailing separator, so [a, b, c]
                    // gives "a, b, c"; the list is non-empty here, so reading the last element
                    // stays in range.
                    StringBuffer buf=new StringBuffer();
                    for(int i=0;i<notFound.size()-1;++i){
                        buf.append((String)notFound.get(i)+", ");
                    }
                    buf.append((String)notFound.get(notFound.size()-1));
                    errorlist.add("The following QuestionIds were not found in this question bank: <b>"+buf+"</b>.");

                }
            }
        }
        return errorlist;
	}
    /**
     * Returns null for DYNAMIC or when validate reports any message; otherwise returns a new list
     * of keys exactly as stored in the questions map.
     */
    public List getQuestionIds(QuestionSelection sel){
        if(sel.getType()==QuestionSelection.DYNAMIC)
            return null;
        List cri = validate(sel);
        if(cri.size()>0)
            return null;
        int[] tl=sel.getToughnesslevels();
        // The binarySearch membership tests below need a sorted array; the sort changes the
        // selection's own array in place, because the getter returns the field.
        if(tl!=null){
            Arrays.sort(tl);
        }
        ArrayList qids = new ArrayList();
        if(sel.getType()== QuestionSelection.RANDOM){
            int[][] range = sel.getSectionranges();
            for(int j=0;j<range.length;++j){
                int sId=range[j][0];
                Set sq=qsmap.getQidsForSection(sId);
                if(sq!=null){
                    for(String qid: (Set<String>) sq){
                        if(Arrays.binarySearch(tl,  ((Question)(questions.get(qid))).getToughness())>=0){
                            qids.add(qid);
                        }
                    }
                }
            }
            // Excluded ids are removed both as written and with the qid prefix; each
            // ArrayList.remove call drops one occurrence.
            String[] excq=sel.getExcludeQids();
            if(excq!=null && excq.length >0){
                for(String qid: excq){
                    qids.remove(qid);
                    qids.remove(metaData.getQidPrefix()+"."+qid);
                }
            }
            // Shuffling and then trimming from the front leaves a random subset of getNOQ ids. If
            // fewer ids are available, extraQCount is negative and nothing is removed. Example: 12
            // candidates with NOQ 8 lose their first 4 after the shuffle.
            Collections.shuffle(qids);
            int extraQCount=qids.size()-sel.getNOQ();
            for(int i=0;i<extraQCount;i++)
                qids.remove(0);
        }
        else if(sel.getType()==QuestionSelection.SECTIONED){
            int[][] range = sel.getSectionranges();
            for(int j=0;j<range.length;++j){
                int sId=range[j][0];
                Set sq=qsmap.getQidsForSection(sId);
                int count=0;
                // Matching questions are numbered from 1 in the set's iteration order. Only
                // positions first to last are kept, and the loop stops at the first match past
                // last. Example: {3,2,4} keeps the 2nd, 3rd and 4th matching questions of section
                // 3.
                for(String qid: (Set<String>) sq){
                    if(Arrays.binarySearch(tl,  ((Question)(questions.get(qid))).getToughness())>=0){
                        count++;
                        if(count >= range[j][1] && count <= range[j][2]){
                            qids.add(qid);
                        }
                        if(count>range[j][2]){
                            break;
                        }
                    }
                }
            }
        }
        else if(sel.getType()==QuestionSelection.HARDCODED){
            // Validation has already confirmed that every id resolves, so each one adds either its
            // raw key or its prefixed key, in the caller's order.
            for(String qid: sel.getQuestionIds()){
                if(questions.containsKey(qid)){
                    qids.add(qid);
                }
                else if(questions.containsKey(metaData.getQidPrefix()+"."+qid)){
                    qids.add(metaData.getQidPrefix()+"."+qid);
                }
            }
        }
        return qids;
    }


	 // counts questions per section, per toughness and per section/toughness pair
	 public void computeInfoMatrix() {
		    // Clearing first makes repeated calls recount from scratch instead of adding to old
		    // counts.
		    infomatrix.clear();
			Iterator iter = questions.values().iterator();
			int cnt = 0;
			while (iter.hasNext()) {
				Question q = (Question) iter.next();
				cnt++;
				ArrayList sids = qsmap.getSidsForQuestion(q.getQid());
				// Questions without a section are counted under "-1". Only the first listed
				// section is counted, so a question in several sections adds to one of them only.
				String sid = "-1";
				if (sids != null && sids.size() > 0) {
					sid = sids.get(0)+"";
				}

				String toughlevel = "_" + q.getToughness();
				String matrixKey = sid + toughlevel;
				incrementCount(sid);
				incrementCount(toughlevel);
				incrementCount(matrixKey);
			}

	}

	/**
	 * A missing key starts at 0, so the first question for "3_2" stores 1.
	 */
	private void incrementCount(String matrixKey) {
		Integer toughness = (Integer) infomatrix.get(matrixKey);
		if (toughness == null)
			toughness = 0;
		toughness = toughness + 1;
		infomatrix.put(matrixKey, toughness);
	}

	public Map getInfomatrix() {
		return infomatrix;
	}

	public void setInfomatrix(Map infomatrix) {
		this.infomatrix = infomatrix;
	}
	/**
	 * Passes the questions map's key set, a live view of its keys, to qsmap.
	 */
	public void updateMapForQuestionsWithNoSection(){
	    Set s = questions.keySet();
	    qsmap.updateMapForQuestionsWithNoSection(s);
	}
	/**
	 * Falls back to "Toughness" when there is no metadata or the label is null or blank after
	 * trimming; a label that is kept is returned untrimmed.
	 */
	public String getToughnessLabel(){
	    BankMetaData d = getMetaData();
	    if(d!=null && d.getToughnesslabel()!=null && d.getToughnesslabel().trim().length()!=0)
	        return d.getToughnesslabel();
	    else
	        return "Toughness";
	}
    public String getSectionLabel(){
        BankMetaData d = getMetaData();
        if(d!=null && d.getSectionlabel()!=null && d.getSectionlabel().trim().length()!=0)
            return d.getSectionlabel();
        else
            return "Section";
    }


}
