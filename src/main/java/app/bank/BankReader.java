/*
 * Loads a QuestionBank in the constructor through BankLoader.load, then answers every query by
 * delegating to that bank. Each getter therefore returns the map the bank holds, not a copy.
 * Section lookups for a question use the first section id in the bank's question-to-section map.
 * Selection queries go to QuestionBank.getQuestionIds, which validates the selection first and
 * returns null on any problem.
 */
package app.bank;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BankReader {

	private String fullFilePathWithExtension;
	private QuestionBank bank = null;
	public String license[][];
	private boolean loaded = false;
	private static Object dup = new Object();
	private static boolean dupdone = false;

	/**
	 * Any exception from loading propagates, so a constructed reader always has a bank and
	 * isLoaded returns true.
	 */
	public BankReader(String fullFilePath) throws Exception{
		fullFilePathWithExtension = fullFilePath;
		loadBank(BankLoader.load(fullFilePathWithExtension,null));
	}

	private void loadBank(BankLoader bl) {

		bank = bl.getBank();
		bl=null;
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public HashMap getSections() {
		return bank.getSections();
	}

	public HashMap getAuthors() {
		return bank.getAuthors();
	}
	public HashMap getUrls() {
	    return bank.getUrls();
	}
	public HashMap getImgs() {
	    return bank.getImgs();
	}
    public HashMap getStudyrefs() {
        return bank.getStudyrefs();
    }
	public Map getInfomatrix() {
		return bank.getInfomatrix();
	}

	public Author getAuthor(Integer authorId) {
		return (Author) bank.getAuthors().get(authorId);
	}

	public HashMap getToughnessLevels() {
		return bank.getToughnessLevels();
	}

	public BankMetaData getBankMetaData() {
		return bank.getMetaData();
	}

	public List getTestEnvironments() {
		return bank.getTestEnvironments();
	}

	public List getTestCritria(String name){
	    return (List)bank.getTestcriteria().get(name);
	}


	/**
	 * Returns null when the question has no section entry; otherwise the first listed section id
	 * is used directly as the key into the sections map.
	 */
	public String getFirstSectionName(String qid) {
		List sids =

		bank.getQuestionSectionMap().getSidsForQuestion(qid);
		if (sids == null || sids.size() == 0)
			return null;
		Section sad = (Section) (bank.getSections().get(sids.get(0)));
		return sad.getName();
	}

	/**
	 * Uses the same lookup as getFirstSectionName, but returns 0 when the question has no section.
	 */
	public int getFirstSectionId(String qid){
	    List sids = bank.getQuestionSectionMap().getSidsForQuestion(qid);

	    if (sids == null || sids.size() == 0)
	      return 0;
		Section sad = (Section) (bank.getSections().get(sids.get(0)));
	    return sad.getId();
	}

	public HashMap getQuestions() {
		return bank.getQuestions();
	}

	/**
	 * DYNAMIC selections have no fixed id list, so null is returned before the bank is asked; the
	 * bank also returns null when validation reports errors.
	 */
	public List getQuestionsIds(QuestionSelection qrp){
	    if(qrp.getType()==QuestionSelection.DYNAMIC)
	        return null;
	    return bank.getQuestionIds(qrp);
	}

	public boolean doesQIDExist(String id) {
		return bank.getQuestions().keySet().contains(id);
	}

	/**
	 * The int index is boxed to an Integer key, so the lookup finds an entry only if the map is
	 * keyed by Integer.
	 */
	public ImageInfo getImageInfo(int index) {
	    return (ImageInfo)bank.getImgs().get(index);
	}

	public UrlInfo getURLInfo(int index) {
	    return (UrlInfo)bank.getUrls().get(index);
	}
	public StudyReference getStudyReference(int index) {
	    return (StudyReference)bank.getStudyrefs().get(index);
	}

	public String getFullFilePathWithExtension() {
		return fullFilePathWithExtension;
	}
    public String getToughnessLabel(){
        return bank.getToughnessLabel();
    }
    public String getSectionLabel(){
        return bank.getSectionLabel();
    }

}
