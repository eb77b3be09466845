package app.bank;

import app.ui.BankObservable;
import app.ui.ContentType;

import app.ui.writer.MainFrame;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;

public class BankDocument {

	private boolean changed; 	// tells whether this bank has been changed but not saved
	private String fullFilePathWithExtension;
	private volatile QuestionBank bank = null;
	private final BankObservable sectionWrapper = new BankObservable();
	private final BankObservable toughnessWrapper = new BankObservable();
	private final BankObservable bankMetaDataWrapper = new BankObservable();
	private final BankObservable testEnvWrapper = new BankObservable();
	private final BankObservable questionsWrapper = new BankObservable();
	private final BankObservable authorWrapper = new BankObservable();
	private final BankObservable urlWrapper = new BankObservable();
	private final BankObservable imgWrapper = new BankObservable();
	private final BankObservable studyrefWrapper = new BankObservable();
	private final BankObservable infomatrixWrapper = new BankObservable();
	private final BankObservable testCrtWrapper = new BankObservable();
	public final Image splashscreenimg; // image at the bank's splashscreen
	private final LocalImageCache localImageCache = new LocalImageCache();
	public volatile String[][] license;
	private volatile boolean loaded=false;
	volatile int openerMajorVersion, openerMinorVersion;
    private int[] placeholderInts = new int[0];

    public Author loggedinuser;

	/* Key = the qid, value = a wrapper containing the question with that qid. */
	private HashMap hashMapQidWrapper = new HashMap(); 
	
	/* Map from each object of bank to a bank observable specific to that object. */
	HashMap allwrappers = new HashMap(100);
	
	private static Object duplicateLock = new Object();

	/**
	 * 
	 * @param fullFilePathWithExtension
	 * @param createNew
	 * @param listener
	 * @param opener_majorversion - version of the app that is opening this bank
	 * @param opener_minorversion - version of the app that is opening this bank
	 * @throws Exception
	 */
	public BankDocument(String fullFilePathWithExtension, boolean createNew, final ProgressListener listener, int opener_majorversion, int opener_minorversion)
				throws Exception {
		this.openerMajorVersion = opener_majorversion;
		this.openerMinorVersion = opener_minorversion;
		setFullFilePathWithExtension(fullFilePathWithExtension);
		if (createNew){
			QuestionBank tmp_bank = new QuestionBank();
			BankMetaData md = tmp_bank.getMetaData();
			md.setBankname(fullFilePathWithExtension);
            BankLoader.save(tmp_bank, fullFilePathWithExtension, "1_0");
		}
		BankLoader bl = null;
		if (listener!=null){
			bl = BankLoader.load(fullFilePathWithExtension, new ProgressListener(){
				public void progressed(int percentage) {
					if (listener!=null)
						listener.progressed(percentage);
				}
				public void done(BankLoader bl) {
					loadBank(bl);
					if (listener!=null)
						listener.done(bl);
				}});
			// load codes are in the listener
		}else{
			bl = BankLoader.load(fullFilePathWithExtension, null);
			loadBank(bl);
		}
		if (bl.getInitdata() != null)
			splashscreenimg = Toolkit.getDefaultToolkit().createImage((byte[])bl.getInitdata());
		else
			splashscreenimg = null;
	}
	private void loadBank(BankLoader bl){
		this.bank = bl.getBank();
		sectionWrapper.setValue(bank.getSections(), ContentType.SECTIONS);
		toughnessWrapper.setValue(bank.getToughnessLevels(), ContentType.TOUGHNESSLEVELS);
		bankMetaDataWrapper.setValue(bank.getMetaData(), ContentType.BANKMETADATA);
		testEnvWrapper.setValue(bank.getTestEnvironments(), ContentType.TESTENVS);
		questionsWrapper.setValue(bank.getQuestions(), ContentType.QUESTIONS);
		authorWrapper.setValue(bank.getAuthors(), ContentType.AUTHORS);
		imgWrapper.setValue(bank.getImgs(), ContentType.IMGS);
		localImageCache.init(bank.getMetaData().getBankid(), bank.getImgs());
		
		urlWrapper.setValue(bank.getUrls(), ContentType.URLS);
		studyrefWrapper.setValue(bank.getStudyrefs(), ContentType.STUDYREFS);
		infomatrixWrapper.setValue(bank.getInfomatrix(), ContentType.INFOMATRIX);
		testCrtWrapper.setValue(bank.getTestcriteria(), ContentType.TESTCRITERIAS);
		loaded = true;
	}
	
	public boolean isLoaded(){
		return loaded;
	}

	/**
	 * Returns the wrapper around the bank's sections.
	 * @return
	 */
	public BankObservable getSections(){
		return sectionWrapper;
	}
	public BankObservable getAuthors(){
		return authorWrapper;
	}
	public BankObservable getUrls(){
		return urlWrapper;
	}
	public BankObservable getImgs(){
		return imgWrapper;
	}
	public BankObservable getStudyrefs(){
		return studyrefWrapper;
	}
	public BankObservable getInfomatrix(){
		return infomatrixWrapper;
	}
	public Author getAuthor(Integer id){
		return (Author)bank.getAuthors().get(id);
	}
	
	/**
	 * Returns the wrapper around the bank's toughness levels.
	 * @return
	 */
	public BankObservable getToughnessLevels(){
		return toughnessWrapper;
	}
	/**
	 * Returns the wrapper around the bank's meta data.
	 * @return
	 */
	public BankObservable getBankMetaData(){
		return bankMetaDataWrapper;
	}
	
	/**
	 * Returns the wrapper around the bank's test environments.
	 * @return
	 */
	public BankObservable getTestEnvironments(){
		return testEnvWrapper;
	}
	/**
	 * Returns the wrapper around the map of all questions in the bank.
	 * @return
	 */
	public BankObservable getQuestions(){
		return questionsWrapper;
	}
	
	/**
	 * Returns a list of questionids for the criteria supplied.
	 * @param tc - the testcriteria to use
	 * @return a List containing qid's of questions that match the supplied criteria, or null for criteria of type 3.
	 */
	public List getQuestionsIds(QuestionSelection tc){
		if (tc.getType()==3){
			return null;
		}
		return bank.getQuestionIds(tc);
	}
	
	/**
	 * Returns a new wrapper of a list of questions matching the supplied criteria,
	 * or null for criteria of type 3.
	 * @return
	 */
	public BankObservable getQuestions(QuestionSelection tc){
		if (tc.getType()==3){
			return null;
		}
		List ids = bank.getQuestionIds(tc);
		ArrayList<Question> questions = new ArrayList<Question>();
		HashMap<String, Question> hm = bank.getQuestions();
		Iterator itr = ids.iterator();
		while(itr.hasNext()){
			String qid = (String)itr.next();
			questions.add(hm.get(qid));
		}
		BankObservable wrapper = new BankObservable();
		wrapper.setValue(questions, ContentType.QUESTIONS);
		return wrapper;
	}

	/**
	 * Returns a new wrapper of a list of the questions with the given qids.
	 * @param questids
	 * @return
	 */
	public BankObservable getQuestions(ArrayList questids){
		ArrayList<Question> questions = new ArrayList<Question>();
		HashMap<String, Question> hm = bank.getQuestions();
		Iterator itr = questids.iterator();
		while(itr.hasNext()){
			String qid = (String)itr.next();
			questions.add(hm.get(qid));
		}
		BankObservable wrapper = new BankObservable();
		wrapper.setValue(questions, ContentType.QUESTIONS);
		return wrapper;
	}
	

	
	/**
	 * Adds the supplied section to the bank. Used whenever a new section is created.
	 * @param sec
	 */
	public void addNewSection(Section sec){
        bank.getSections().put(sec.getId(), sec);
        sectionWrapper.notifyObservers();
		setChanged(true);
	}

	public void removeSection(Section sec){
		if (sec==null) return;
		bank.getSections().remove(new Integer(sec.getId()));
		bank.getQuestionSectionMap().removeSection(new Integer(sec.getId()));
		sectionWrapper.notifyObservers();
		allwrappers.remove(sec);
		setChanged(true);
	}
	
	public StudyReference createNewStudyReference(String rname){
		StudyReference sr = new StudyReference();
		sr.setName(rname);
		int maxid = 0;
		Iterator itr = bank.getStudyrefs().keySet().iterator();
		while(itr.hasNext()){
			int entry = ((Integer)itr.next()).intValue();
			if (maxid < entry) maxid = entry;
		}
		sr.setId(maxid+1);
		return sr;
	}
	
	public void addNewStudyReference(StudyReference sr){
        bank.getStudyrefs().put(sr.getId(), sr);
        studyrefWrapper.notifyObservers();
		setChanged(true);
	}

	public void removeStudyReference(StudyReference sr){
		if (sr==null) return;
		bank.getStudyrefs().remove(new Integer(sr.getId()));
		studyrefWrapper.notifyObservers();
		allwrappers.remove(sr);
		setChanged(true);
	}

	
	/** Adds a new test criteria under given test environment.
	 * 
	 * @param testEnvName Name of the test environment under which the test criteria should be created.
	 * @param tcName Name of the test criteria to add. must be unique under the test environment.
	 * @return The test criteria object, or null if the environment does not exist or the name is taken.
	 */
	public QuestionSelection addNewTestCriteria(String testEnvName, String tcName){
		// Add the test criteria to the bank object.
		List l = bank.getTestEnvironments();
        boolean found = false;
        for (TestEnvironment te : (List<TestEnvironment>) l) {
            if (te.getName().equals(testEnvName)){
                found = true;
                break;
            }
        }
		if (!found){
			return null;
		}
		
		List l2 = (List)bank.getTestcriteria().get(testEnvName);
		if (l2==null) {
			// create it
			l2 = new ArrayList(4);
            bank.getTestcriteria().put(testEnvName, l2);
		}
		
		Iterator itr = l2.iterator();

		boolean uniquename = true;
		while (itr.hasNext()) {
            QuestionSelection tc = (QuestionSelection) ( itr.next());
			if(tc.getName().equals(tcName)){
				uniquename = false;
				break;
			}
		}
		if(!uniquename) {
			// duplicate name
			return null;
		}
        QuestionSelection tc = new QuestionSelection();
		tc.setEnvname(testEnvName);
		tc.setName(tcName);
		l2.add(tc);
		setChanged(true);
		testEnvWrapper.notifyObservers();
		return tc;
	}
	
	/**
	 * Moves a criteria from its old position to new position. Index of first element = 0. Returns old position.
	 * @param testEnvName
	 * @param crtName
	 * @param newPosition
	 */
	public int moveTestCriteria(String testEnvName, String crtName, int newPosition){
		List l = bank.getTestEnvironments();
        boolean found = false;
        for (TestEnvironment te : (List<TestEnvironment>) l) {
            if (te.getName().equals(testEnvName)){
                found = true;
                break;
            }
        }
		if (!found){
			throw new RuntimeException("No TE by name "+testEnvName);
		}
		
		List l2 = (List)bank.getTestcriteria().get(testEnvName);
		if (l2==null) {
			throw new RuntimeException("No TCs under TE " + testEnvName);
		}
		
		Iterator itr = l2.iterator();

		int oldPosition = 0;
		QuestionSelection tc = null;
		while (itr.hasNext()) {
            QuestionSelection itc = (QuestionSelection) ( itr.next());
			if(itc.getName().equals(crtName)){
				tc = itc;
				break;
			}
			oldPosition++;
		}
		if(tc==null) {
			throw new RuntimeException("No TC by name "+crtName + " under TE " + testEnvName);
		}
		if (newPosition<0) {
			throw new RuntimeException("New Position must be >0");
		}
		l2.remove(tc);
		if (newPosition >= l2.size()+1) {
			l2.add(tc); // add as last element
		}else if (newPosition > oldPosition) {
			// newPosition is like a bound between two TCs when it is >0 and less than total no. of TC's
			// However when we remove the tc (whose position has to be changed), it shifts all right TC's (i.e. > oldPosition) to left.
			// That is why, we subtract 1 from newPosition
			l2.add(newPosition-1, tc);
		}else {
			l2.add(newPosition, tc);
		}
		
		setChanged(true);
		testEnvWrapper.notifyObservers();
		return oldPosition;
	}
	
	/**
	 * Removes the supplied criteria object from bank.
	 * @param tc - the test criteria to remove.
	 */
	public void removeTestCriteria(QuestionSelection tc){
		if (tc==null) return;
		List l = (List)bank.getTestcriteria().get(tc.getEnvname());
		if (l==null) return;
		Iterator itr = l.iterator();
		while(itr.hasNext()){
            QuestionSelection itc = ((QuestionSelection)itr.next());
			if (tc.getName().equals(itc.getName())) {
				itr.remove();
				break;
			}
		}//while
		testEnvWrapper.notifyObservers();
		setChanged(true);
	}
	
	/**
	 * Returns a new section object. The section is NOT attached to the bank yet.
	 * @return
	 */
	public Section createNewSection(String name){
		Section s = new Section(name);
		int maxid = 0;
		Iterator itr = bank.getSections().keySet().iterator();
		while(itr.hasNext()){
			int entry = ((Integer)itr.next()).intValue();
			if (maxid < entry) maxid = entry;
		}
		s.setId(maxid+1);
		return s;
	}

	

	/**
	 * Adds the supplied ToughnessLevel object to this bank.
	 * @param tlvl
	 */
	public void addNewToughnessLevel(ToughnessLevel tlvl){
        bank.getToughnessLevels().put(tlvl.getId(), tlvl);
	    toughnessWrapper.notifyObservers();
		setChanged(true);
	}
	
	/**
	 * Returns a new ToughnessLevel object with the given name.
	 * The ToughnessLevel is NOT attached to the bank yet.
	 * @param name
	 * @return
	 */
	public ToughnessLevel createNewToughnessLevel (String name){
		ToughnessLevel l = new ToughnessLevel(name);
		int maxid = 0;
		Iterator itr = bank.getToughnessLevels().keySet().iterator();
		while(itr.hasNext()){
			int entry = ((Integer)itr.next()).intValue();
			if (maxid < entry) maxid = entry;
		}
		l.setId(maxid+1);
		return l;		
	}
	
	public void addNewURL(UrlInfo ui){
        bank.getUrls().put(ui.getId(), ui);
        urlWrapper.notifyObservers();
		setChanged(true);
	}
	
	public UrlInfo createNewURL(String name){
		UrlInfo ui = new UrlInfo();
		ui.setName(name);
		int maxid = 0;
		Iterator itr = bank.getUrls().keySet().iterator();
		while(itr.hasNext()){
			int entry = ((Integer)itr.next()).intValue();
			if (maxid < entry) maxid = entry;
		}
		ui.setId(maxid+1);
		return ui;
	}
	
	public void removeURL(UrlInfo u){
		if (u==null) return;
		int id = u.getId();
		bank.getUrls().remove(new Integer(id));
		Iterator qitr = bank.getQuestions().values().iterator();
		while(qitr.hasNext()){
			Question q = (Question)qitr.next();
			int[] oldurls = q.getUrls();
			int[] newurls = removeValue(oldurls, id);
			if (oldurls != newurls) // must be updated if oldurls has been changed
				q.setUrls(newurls);
			BankObservable wrapper = (BankObservable)allwrappers.get(q);
			if (wrapper != null) wrapper.notifyObservers();
		}
		urlWrapper.notifyObservers();
		allwrappers.remove(u);
		setChanged(true);
	}
	public void addNewImage(ImageInfo ii){
        bank.getImgs().put(ii.getId(), ii);
        localImageCache.add(ii);
        imgWrapper.notifyObservers();
		setChanged(true);
	}
	public ImageInfo createNewImg(String name){
		ImageInfo ii = new ImageInfo();
		ii.setName(name);
		int maxid = 0;
		Iterator itr = bank.getImgs().keySet().iterator();
		while(itr.hasNext()){
			int entry = ((Integer)itr.next()).intValue();
			if (maxid < entry) maxid = entry;
		}
		ii.setId(maxid+1);
		return ii;
	}
	public void removeImage(ImageInfo i){
		if (i==null) return;
		int id = i.getId();
		bank.getImgs().remove(new Integer(id));
		Iterator qitr = bank.getQuestions().values().iterator();
		while(qitr.hasNext()){
			Question q = (Question)qitr.next();
			int[] oldids = q.getImgs();
			int[] newids = removeValue(oldids, id);
			if (oldids != newids) // must be updated if oldids has been changed
				q.setImgs(newids);
			BankObservable wrapper = (BankObservable)allwrappers.get(q);
			if (wrapper != null) wrapper.notifyObservers();
		}
        localImageCache.remove(i);
        imgWrapper.notifyObservers();
		allwrappers.remove(i);
		setChanged(true);
	}

	/**
	 * Returns a question id that is not used in the bank yet.
	 * @return
	 */
	synchronized public String getNewQuestionId(){
		String newid = null;
		String prefix = bank.getMetaData().getQidPrefix()+"."+(loggedinuser==null?"U.":loggedinuser.getId()+".");
		newid = prefix + bank.getMetaData().incrAndGetMaxQid();
		while(doesQIDExist(newid)){
			newid = prefix + bank.getMetaData().incrAndGetMaxQid();
		}
		return newid;
	}
	
	/**
	 * Resets the counter used to generate new question ids.
	 * @param newmax
	 */
	synchronized public void resetQIDCounter(int newmax){
		bank.getMetaData().resetMaxQid(newmax);
	}
	synchronized public int getMaxQid(){
		return bank.getMetaData().getMaxQid();
	}
	synchronized public Question createNewQuestion(){
		Question q = new Question();
		String newid = null;
		String prefix = bank.getMetaData().getQidPrefix()+"."+(loggedinuser==null?"U.":loggedinuser.getId()+".");
		newid = prefix + bank.getMetaData().incrAndGetMaxQid();
		while(doesQIDExist(newid)){
			newid = prefix + bank.getMetaData().incrAndGetMaxQid();
		}
		q.setQid(newid);
		if (loggedinuser != null)
			q.setAuthorid(loggedinuser.getId());
		return q;
	}
	
	synchronized public Question createNewQuestion(Question.QuestionType type){
		Question q = createNewQuestion();
		switch (type) {
            case MCQ:
                q.setSpecificPart(new McqPart());
                break;
            case SCQ:
                q.setSpecificPart(new ScqPart());
                break;
            case TF:
                q.setSpecificPart(new TrueFalsePart());
                break;
            case FIB:
                q.setSpecificPart(new FibPart());
                break;
            case DND:
                q.setSpecificPart(new DndPart());
                break;
            default:
                System.out.println("createNewQuestion called with type=" + type);
                break;
        }
		return q;
	}
	
	synchronized public void addNewQuestion(Question q){
		synchronized(bank.getQuestions()){
			bank.getQuestions().put(q.getQid(), q);
			if (bank.getQuestionSectionMap().getSidsForQuestion(q.getQid()) == null) {
                bank.getQuestionSectionMap().setSectionsForQuestion(q.getQid(), new ArrayList());
			}
			setChanged(true);
		}
	}
	public void removeQuestion(Question q, boolean setbanksaveflag){
		if (q.getQid()==null) return;
		bank.getQuestions().remove(q.getQid());
		bank.getQuestionSectionMap().removeQuestion(q.getQid());
		allwrappers.remove(q);
		if (setbanksaveflag)
			setChanged(true);
	}
	
	synchronized public HashSet getQuestionsForSections(Object[] sectionnames){
		ArrayList<Section> l = new ArrayList<Section>();
		Collection allsections = ((HashMap)sectionWrapper.getValue()).values();
		Iterator itr = allsections.iterator();
		while(itr.hasNext()){
            Section sec = (Section)(itr.next());
			String secname = sec.getName();
			for(Object name : sectionnames) {
				if(secname.equals(name)){
					l.add(sec); break;
				}
			}
		}
		return getQuestionsForSections(l);
	}
	
	/**
	 * Returns the questions matching the given sections.
	 * 
	 * @param sections - Collection of Section objects.
	 * @return
	 */
	synchronized public HashSet getQuestionsForSections(Collection sections){
		HashSet questions = new HashSet();
		HashMap<String, Question> allquestionsmap = bank.getQuestions();
		
		if(sections == null) return questions;
		
        Iterator itr = sections.iterator();
			while (itr.hasNext()) {
                Section sec = (Section) (itr.next());
                Collection qids = bank.getQuestionSectionMap().getQidsForSection(sec.getId());
                if (qids != null) {
                    Iterator itr2 = qids.iterator();
                    while (itr2.hasNext()) {
                        String qid = (String) itr2.next();
                        Question q = allquestionsmap.get(qid);
                        questions.add(q); // ensures no duplicates
                    }

                }
            } //while sections

		return questions;
	}
	
	public ArrayList getSectionsForQuestion(Question q){
		List<Integer> secids = null;
		if(q == null){
			secids = new ArrayList(0);
		}else{
			secids = bank.getQuestionSectionMap().getSidsForQuestion(q.getQid());
		}
		ArrayList secs = new ArrayList(2);
		if(secids==null || secids.size() == 0) return secs;
        for (Integer secid : secids) {
            Section sec = (Section) (bank.getSections().get(secid));
            secs.add(sec);
        }
		return secs;		
	}
	
	public String getFirstSectionNameForQuestion(Question q){
		List<Integer> secids = null;
		if(q == null){
			secids = new ArrayList(0);
		}else{
			secids = bank.getQuestionSectionMap().getSidsForQuestion(q.getQid());
		}
		if(secids==null || secids.size() == 0) return null;
		return((Section) bank.getSections().get(secids.get(0))).getName();
	}
	public void updateSectionsForQuestion(Question q, ArrayList secs){
		boolean changed2 = false;
		ArrayList<Integer> sectionidsbymapper = new ArrayList<Integer>(secs == null?0:secs.size());
		Iterator itr = null;
		if (secs != null) {
			itr = secs.iterator();
			while(itr.hasNext()){
	            Section sec = (Section)itr.next();
	            sectionidsbymapper.add(new Integer(sec.getId()));
			}
		}
		ArrayList secids = (ArrayList)bank.getQuestionSectionMap().getSidsForQuestion(q.getQid());
		if (secids==null) {
			// No sections in the map yet - create the entry in the hashmap
			bank.getQuestionSectionMap().setSectionsForQuestion(q.getQid(), sectionidsbymapper);
	        setChanged(true);
            return;
		}
		int size = secids.size(); // number of sections currently mapped
		// to test all combinations, we can remove all mapper sections one by one from secids and the size should be 0:
		ArrayList secids2 = new ArrayList(secids);
		secids2.removeAll(sectionidsbymapper);
		if (!(secids2.size()==0 && size == sectionidsbymapper.size() )) {
			// The mapped sections differ from the given ones
			bank.getQuestionSectionMap().setSectionsForQuestion(q.getQid(), sectionidsbymapper);
	        setChanged(true);
            return;
		}
	}
	public void removeSectionsForQuestion(String qid){
		bank.getQuestionSectionMap().removeQuestion(qid);
		setChanged(true);
	}
	
	/**
	 * Removes the given toughness level and replaces it with the given replacement
	 * for all questions having the toughness level to remove.
	 * Does nothing if the level is null or it is the only toughness level.
	 * @param lvl_to_delete
	 * @param lvl_replacement
	 */
	public void removeToughnessLevel(ToughnessLevel lvl_to_delete, ToughnessLevel lvl_replacement){
		if (lvl_to_delete==null || bank.getToughnessLevels().size()==1) return;
		bank.getToughnessLevels().remove(new Integer(lvl_to_delete.getId()));
		// If a question has this level, change it to the replacement level.
        
		Iterator itr = bank.getQuestions().values().iterator();

		while(itr.hasNext()){
            Question q = (Question)(itr.next());
			if (q.getToughness()==lvl_to_delete.getId())
				q.setToughness(lvl_replacement.getId());
		}//while
		toughnessWrapper.notifyObservers();
		
		allwrappers.remove(lvl_to_delete);
		setChanged(true);
	}
	
	/**
	 * Returns true if a question with the given qid exists in the bank.
	 * @param qid
	 * @return
	 */
	synchronized public boolean doesQIDExist(String qid){
		return bank.getQuestions().keySet().contains(qid);
	}
	/**
	 * Returns false if the new qid already exists, true otherwise.
	 * if setchangedflag is true, a rename marks the bank as changed.
	 * 
	 * @param oldqid
	 * @param newqid
	 * @param setchangedflag
	 * @return
	 */
	synchronized public boolean changeQid(String oldqid, String newqid, boolean setchangedflag){
		if (doesQIDExist(newqid)) return false;
		Question q = (Question)bank.getQuestions().get(oldqid);
		if(q==null) return true;
		bank.getQuestionSectionMap().renameQuestion(oldqid, newqid);
        if (bank.getQuestions().remove(oldqid)!=null){
			bank.getQuestions().put(newqid, q);
        }
		q.setQid(newqid);
        
        if (setchangedflag)
			setChanged(true);

		return true;
	}
	
	
	public void addNewTestEnvironment(TestEnvironment te){
        bank.getTestEnvironments().add(te);
        bank.getTestcriteria().put(te.getName(), new ArrayList<QuestionSelection>());
		testEnvWrapper.notifyObservers();
		setChanged(true);
	}
	
	public boolean removeTestEnvironment(TestEnvironment te){
		// remove the test critereas linked to the removed test environment
		List l = (List)bank.getTestcriteria().remove(te.getName());
		bank.getTestcriteria().remove(te.getName());
		bank.getTestEnvironments().remove(te);
        allwrappers.remove(te);
        testEnvWrapper.notifyObservers();
		if(l!=null){
			Iterator it = l.iterator();
			while(it.hasNext()){
                allwrappers.remove((QuestionSelection)it.next());
			}
		}
		
		testCrtWrapper.notifyObservers();
		
		setChanged(true);
		return true;	
	}
	
	/**
	 * Returns a TestEnvironment object with the given name. The object is NOT
	 * attached to anything yet (not even to the bank!)
	 * @param teName
	 * @return test environment if the environment is created or null if there is an existing environment with the same name.
	 */
    public TestEnvironment createNewTestEnvironment(String teName) {
        for (TestEnvironment te : (List<TestEnvironment>) bank.getTestEnvironments()) {
            if (te.getName().equals(teName))
                return null;
        }
        TestEnvironment te = new TestEnvironment();
        te.setName(teName);
        return te;


    }
	
	
	/**
	 * Adds the given author to the bank. The first author added becomes admin.
	 * @param a - Must NOT be null. Must be a new Author object that is NOT added anywhere.
	 * @return true if the author is added, false otherwise. Always false if bank.authors is not empty and currentUser is not admin.
	 */
	public boolean addNewAuthor(Author a){
		if(bank.getAuthors().size()==0){
            bank.getAuthors().put(a.getId(), a);
			a.setAdmin(true);
		}else if(loggedinuser == null || (!loggedinuser.isAdmin()) ) {
			return false;
		}else{
            bank.getAuthors().put(a.getId(), a);
		}
		authorWrapper.notifyObservers();
		setChanged(true);
		return true;
	}
	
	public Author createNewAuthor(String name, String passwd){
		Author a = new Author();
		a.setName(name);
		a.setPasswd(passwd);
		int maxid = 0;
		Iterator itr = bank.getAuthors().keySet().iterator();
		while(itr.hasNext()){
			int entry = ((Integer)itr.next()).intValue();
			if (maxid < entry) maxid = entry;
		}
		a.setId(maxid+1);
		return a;
	}
	
	public boolean removeAuthor(Author a){
		if (a==null) return false;
		int id = a.getId();
		Iterator qitr = bank.getQuestions().values().iterator();
		while(qitr.hasNext()){
			Question q = (Question)qitr.next();
			int aid = q.getAuthorid();
			if(aid == id) {
                return false;
            }
		}
		bank.getAuthors().remove(new Integer(id));
		allwrappers.remove(a);
		setChanged(true);
		return true;
	}

	
	
	
	/**
	 * Returns the ImageInfo for the given ID.
	 * @param id
	 * @return
	 */
	public ImageInfo getImageInfo(int id){
		return (ImageInfo)bank.getImgs().get(id);
	}
	public UrlInfo getURLInfo(int id){
		return (UrlInfo)bank.getUrls().get(id);
	}
	public StudyReference getStudyReference(int id){
		return (StudyReference)bank.getStudyrefs().get(id);
	}
	
	public BankObservable getQuestionWrapper(Question q){
		BankObservable bo = (BankObservable)hashMapQidWrapper.get(q.getQid());
		if (bo==null){
			bo = new BankObservable();
			bo.setValue(q, ContentType.QUESTION);
			hashMapQidWrapper.put(q.getQid(), bo);
		}
		return bo;
	}
	/**
	 * Returns a bankobservable specific to the given object. Supports only TestEnvironment 
	 * and Question
	 * @param o
	 * @return
	 */
	public BankObservable getWrapper(Object o){
		BankObservable bo = (BankObservable)allwrappers.get(o);
		if (bo==null){
			bo = new BankObservable();
			if (o instanceof TestEnvironment) {
				bo.setValue(o, ContentType.TESTENV);
			}else
			if (o instanceof Question) {
				bo.setValue(o, ContentType.QUESTION);
			}
			allwrappers.put(o, bo);
		}
		return bo;
	}
	
	/**
	 * Convenience method that passes the call to the inner bank.
	 */
	public List validate(QuestionSelection tc){
		return bank.validate(tc);
	}
	

	/**
	 * Gets the fullFilePathWithExtension attribute of a bank object.
	 * @return Returns the full file path with extension.
	 */
	public String getFullFilePathWithExtension() {
		return fullFilePathWithExtension;
	}
	/**
	 * Sets the fullFilePathWithExtension attribute of a bank object.
	 * @param v  The value to set.
	 */
	public void setFullFilePathWithExtension(String v) {
		this.fullFilePathWithExtension = v;
	}
	
	synchronized public void save()throws Exception{
			BankLoader.save(bank, fullFilePathWithExtension,"1_0");
	}
	
	/**
	 * Saves the bank to the given file without changing this document's file path.
	 * @param savename
	 * @throws Exception
	 */
	synchronized public void saveBakup(String savename)throws Exception{
		BankLoader.save(bank, savename, "1_0");
	}

	/**
	 * Saves the bank to the given file. The old file path is restored if the save fails.
	 * @param newfullfilepathwithoutextension
	 */
	synchronized public void saveAs(String newfullfilepathwithoutextension) throws Exception{
		String oldfullfilepathwithextension = getFullFilePathWithExtension();
		this.fullFilePathWithExtension = newfullfilepathwithoutextension;
		try {
			save();
		} catch (Exception e) {
			this.fullFilePathWithExtension = oldfullfilepathwithextension;
			throw e;
		}
	}
	

	/**
	 * Loads a copy of this bank from its file, saves the copy to the given file and returns it.
	 * @param newfullfilepathwithoutextension
	 */
	synchronized public BankDocument saveDuplicateAs(String newfullfilepathwithoutextension)throws Exception{
		BankDocument dup = new BankDocument(getFullFilePathWithExtension(), false,
								new ProgressListener() {
										public void progressed(int i) { }
										public void done(BankLoader b) {
											synchronized(duplicateLock) {
												duplicateLock.notifyAll();
											}
										}
									}, MainFrame.MAJORVERSION, MainFrame.MINORVERSION);
		synchronized(duplicateLock) {
			while(!dup.isLoaded()) duplicateLock.wait();
		}
		
		dup.setFullFilePathWithExtension(newfullfilepathwithoutextension);
		dup.save();
        return dup;
	}
	
	
	/**
	 * Gets the changed attribute of the BankBundle object
	 *
	 * @return    The changed value
	 */
	public boolean isChanged() {
		return changed;
	}

	/**
	 * Sets the changed status of the Bank
	 */	
	public void setChanged(boolean change) {
		bank.computeInfoMatrix();
		this.changed = change;
		infomatrixWrapper.notifyObservers();
		
		questionsWrapper.notifyObservers();
	}
	public int[] removeValue(int[] values, int idtoremove){
		if(values == null || values.length == 0) return values;
		int location = -1;
		for (int j = 0; j < values.length; j++) {
			if(values[j] == idtoremove){
				location = j;
			}
		}
		if(location == -1) return values;
		if(values.length == 1) return new int[0];
		int[] newvalues = new int[values.length-1];
		int newj = 0;
		for (int j = 0; j < values.length; j++) {
			if(j != location){
				newvalues[newj++] = values[j];
			}
		}
		return newvalues;
	}
	
	public BankObservable getTestCriterias(){
		return testCrtWrapper;
	}
	
	public String getToughnessLabel(){
		return bank.getToughnessLabel();
	}
	public String getSectionLabel(){
		return bank.getSectionLabel();
	}
	
	public LocalImageCache getLocalImageCache(){
		return this.localImageCache;
	}
	
	public static class LocalImageCache{
		// for getting bank's local images
		private String bankId = "";
		private Hashtable cache = new Hashtable();
		
		public Hashtable getCache(){
			return this.cache;
		}
		
		public void init(String bankid, HashMap imgs){
			this.bankId = bankid;
			if(imgs == null) return;
			Iterator itr = imgs.values().iterator();
			while(itr.hasNext()){
				ImageInfo ii = (ImageInfo)itr.next();
				add(ii);
			}
		}

		public String getLocalSrcString(ImageInfo ii){
			return "http://image?bankid="+bankId+"&imageid=" + ii.getId();
		}
		public String add(ImageInfo ii){
			String src = null;
			try {
				src = this.getLocalSrcString(ii);		
				ImageIcon ii2 = new ImageIcon(ii.getData());
				URL u = new URL(src);
				cache.put(u, ii2.getImage());
				return u.toExternalForm().toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "INVALID URL";
		}
		
		public Object remove(ImageInfo ii){
			String src = null;
			try {
				src = this.getLocalSrcString(ii);		
				URL u = new URL(src);
				return cache.remove(u);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "INVALID URL";
		}		
	}
	
	
	/** 
	 * returns a new list containing the question ids of all test criteria whose name contains
	 * "last", "day" and "test", or "unique".
	 */
	public ArrayList getLastDayTestQuestions(){
		ArrayList qlist = new ArrayList();
		
        for (Object o : bank.getTestcriteria().values()) {
            List tclist = (List) o;
            Iterator tcitr = tclist.iterator();
            while (tcitr.hasNext()) {
                QuestionSelection tc = (QuestionSelection) tcitr.next();
                String name = tc.getName().toLowerCase();
                if (  (name.indexOf("last") > -1 && name.indexOf("day")> -1 && name.indexOf("test")> -1)  
                        || name.indexOf("unique") > -1 ) {
                    String[] arr = tc.getQuestionIds();
                    if (arr != null && arr.length > 0) {
                        qlist.addAll(Arrays.asList(arr));
                    }
                }
            }
        }
		
		return qlist;		
	}
}
