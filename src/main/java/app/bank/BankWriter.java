/*
 * Saves a QuestionBank as a file of Java-serialized objects and rebuilds a QuestionBank from such
 * a file. A file holds a header (version string, splash-image bytes, public key or null) followed
 * by HashMap records, each with a "cn" tag, a "props" column list and "data" rows made by copying
 * object fields through reflection. With a valid key pair, save1 encrypts the record sequence and
 * stores it as one byte array. load1 (on a background thread) and loadComplete read the header,
 * then readBankRecords dispatches records by tag until end of stream, using the shared static
 * templates for columns.
 */
package app.bank;

import app.browser.util.SecurityUtil;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as a BankLoader whose reading side fills banktosave from a file and whose writing side
 * serializes a given bank; the open streams and progress live in instance fields, so each load or
 * save works on this instance's state.
 */
public class BankWriter extends BankLoader{

    //reading fields
    FileInputStream fis;
    /**
     * Starts as the object stream over the file; readBankRecords replaces it with a stream over
     * the decrypted bytes for keyed banks, so closeReader closes whichever one is current.
     */
    ObjectInputStream ois;
    //writing fields
    FileOutputStream fos;
    /**
     * Points at the file stream until save1 finds a usable key pair, then at a stream over an
     * in-memory buffer; save1 points it back at the file stream before writing the encrypted
     * bytes.
     */
    ObjectOutputStream oos;

    /**
     * Taken from available() on the freshly opened file before any object is read, while
     * currentsize is taken after the header has been consumed.
     */
    int totalfilesize;
    int currentsize;

    /**
     * The bank being built by a load or written by a save; readBankRecords replaces it with a
     * fresh QuestionBank on every load, and getBank returns it as it stands, even while a
     * background load is still filling it.
     */
    QuestionBank banktosave;

    String key;
    /**
     * Written as the first object of every saved file; the readers read it into a local string and
     * move on.
     */
    String version = "1_0";

    /**
     * Static record templates, one per record type, each holding the "cn" tag and "props" column
     * list set up by the init methods in the static block. The writing methods put a fresh "data"
     * list into the same map before serializing it, so these maps are shared by every instance and
     * keep the rows of the last save.
     */
    private static HashMap questionData = new HashMap();
    private static HashMap dndData = new HashMap();
    private static HashMap dndCompData = new HashMap();
    private static HashMap dndAssociationData = new HashMap();
    private static HashMap questionImgData = new HashMap();
    private static HashMap questionURLData = new HashMap();
    private static HashMap questionSpecificPartData = new HashMap();
    private static HashMap toughnessData = new HashMap();
    private static HashMap sectionData = new HashMap();
    private static HashMap authorData = new HashMap();
    private static HashMap imgData = new HashMap();
    private static HashMap urlData = new HashMap();
    private static HashMap studyrefData = new HashMap();
    private static HashMap bankmetaData = new HashMap();
    private static HashMap testenvData = new HashMap();
    private static HashMap testcrtData = new HashMap();
    private static HashMap qsmapData = new HashMap();

    static{
        //init the meta data collections
        initToughness();
        initSection();
        initAuthor();
        initImage();
        initUrl();
        initStudyRef();
        initBankMeta();
        initTestEnv();
        initTestCrit();
        initDndPanel();
        initDndComp();
        initDndAssoc();
        initQuestion();

        initQsmap();

    }//end static

    @Override
    public QuestionBank getBank(){
        return banktosave;
    }
    
    /**
     * Reads the header on the caller's thread, then starts a thread that runs readBankRecords and
     * returns at once; callers poll isDone until the thread finishes. Header failures close the
     * streams and are thrown to the caller before any thread starts.
     */
    @Override
    public BankLoader load1(String filename) throws Exception{        
        // Progress and flags are reset first so a caller polling after a previous load does not
        // see its finished state.
        setPercentdone(0);
        setDone(false);
        setError(false);        

        fis = new FileInputStream(filename);
        try{
        totalfilesize = fis.available();
        ois = openBankStream(fis);
        
        // Header order matches save1: version string, splash image bytes (null when the bank has
        // none), then the public key string (null when the bank was saved unencrypted).
        String v = (String)ois.readObject();
        byte[] initdata = (byte[])ois.readObject();
        setInitdata(initdata);

        key = (String)ois.readObject();

        currentsize = ois.available();

        }catch(Exception ex){
            closeReader();
            throw ex;
        }//end try-catch

        // Record reading runs off the caller's thread; any exception, including a failed
        // decryption, closes the streams and ends the load with both the error and done flags set
        // instead of propagating.
        Thread t =new Thread(){
            @Override
            public void run(){
                try {
                    readBankRecords();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    closeReader();
                    setError(true);
                    setDone(true);
                }
            }
        };
        t.start();

        return this;
    }//end method

    /**
     * Same header handling as load1 but reads the records on the caller's thread, so when it
     * returns the bank is complete, and any read failure is thrown after the streams were closed.
     */
    @Override
    public BankLoader loadComplete(String filename) throws Exception{
        setPercentdone(0);
        setDone(false);
        setError(false);

        fis = new FileInputStream(filename);
        try{
        totalfilesize = fis.available();
        ois = openBankStream(fis);

        String v = (String)ois.readObject();
        byte[] initdata = (byte[])ois.readObject();
        setInitdata(initdata);

        key = (String)ois.readObject();
        
        currentsize = ois.available();

        readBankRecords();
        }catch(Exception ex){
            closeReader();
            throw ex;
        }//end try-catch

        return this;
    }//end method

    //reads the bank records until the end of the stream
    private void readBankRecords() throws Exception{        

        // A fresh bank is created on every call so a reused instance never merges two files.
        // Question records must arrive before the option, image, URL and DnD rows that look
        // questions up by qid, which is the order writeQuestionRecords produces.
        banktosave = new QuestionBank();
        
        //encrypted bank: decrypt the rest of the stream and read from it
        if (key != null && key.length() > 0){
            // A non-empty key means the rest of the file is one byte array encrypted by save1 with
            // the private key; it is decrypted with the public key from the header, and a new
            // filtered stream over the plain bytes supplies all the records that follow.
            PublicKey pbk = SecurityUtil.parsePublicKey(key);
            byte[] bytes = (byte[])ois.readObject();            
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);            
            byte[] decrypted = SecurityUtil.decryptStream(bis, pbk);            
            // Closing the object stream also closes the file stream beneath it, which is no longer
            // needed because its only remaining object has been read.
            ois.close();
            ois = openBankStream(
                    new ByteArrayInputStream(decrypted));
        }

        HashMap meta;
        HashMap qmap;
        HashMap testcritmap;
        
        try{
        // The records carry no count, so the loop ends only when readObject runs past the last
        // record and throws EOFException; any other exception leaves the method and reaches the
        // caller.
        while (true){            
            meta = (HashMap)ois.readObject();
            String cn = (String)meta.get("cn");
            // A map without a tag is passed over and the next object is read.
            if (cn == null) continue;//fault-tolerant to handle bug

            //bank meta data
            if (cn.equals("so.BankMetaData")){
                // Bank metadata columns come from the in-code bankmetaData template rather than
                // the file, so the data array must list values in that template's order;
                // writeBankMeta uses the same template, which keeps the two aligned.
                BankMetaData bmd = new BankMetaData();
                ArrayList props = (ArrayList)bankmetaData.get("props");
                Field[] fields = getFields(BankMetaData.class,props);
                Object[] data = (Object[])meta.get("data");
                loadObject(bmd, fields, data);
                banktosave.setMetaData(bmd);
                continue;
            }//end if
                        
            // The question record builds the question map and installs it on the bank; a second
            // such record would replace the map instead of merging into it.
            if (cn.equals("so.Question")){//load question-related details                
                qmap = new HashMap();
                loadQuestionRecords(meta,qmap);
                banktosave.setQuestions(qmap);
                continue;
            }//end if            
           
            // The info matrix map is stored exactly as read; its "props" entry is not consulted.
            if (cn.equals("infomatrix")){
                HashMap matrix = (HashMap)meta.get("data");
                banktosave.setInfomatrix(matrix);
                continue;
            }//end if

            // Images, URLs, sections, authors, toughness levels and study references all follow
            // one pattern: rows become objects through the in-code template columns, then are
            // keyed by getId into a new map that replaces the bank's map. Objects sharing an id
            // keep only the last one read.
            if (cn.equals("so.ImageInfo")){
                qmap = new HashMap();
                ArrayList props = (ArrayList)imgData.get("props");
                ArrayList data = (ArrayList)meta.get("data");
                Collection imgs = loadObjects(ImageInfo.class,props,data);
                Iterator it = imgs.iterator();
                while(it.hasNext()){
                    ImageInfo ii = (ImageInfo)it.next();
                    qmap.put(ii.getId(), ii);
                }//end while
                banktosave.setImgs(qmap);
                continue;
            }//end if

            if (cn.equals("so.URLInfo")){
                qmap = new HashMap();
                ArrayList props = (ArrayList)urlData.get("props");
                ArrayList data = (ArrayList)meta.get("data");
                Collection urls = loadObjects(UrlInfo.class,props,data);
                UrlInfo ui;
                Iterator it = urls.iterator();
                while(it.hasNext()){
                    ui = (UrlInfo)it.next();
                    qmap.put(ui.getId(), ui);
                }//end while
                banktosave.setUrls(qmap);
                continue;
            }//end if

            // The qsmap rows go straight to a new QidSidMap, which parses the list itself.
            if (cn.equals("qsmap")){
                ArrayList list = (ArrayList)meta.get("data");
                banktosave.setQuestionSectionMap(new QidSidMap());
                banktosave.getQuestionSectionMap().loadQidSidMap(list);
                continue;
            }//end if

            if (cn.equals("so.Section")){
                qmap = new HashMap();
                ArrayList props = (ArrayList)sectionData.get("props");
                ArrayList data = (ArrayList)meta.get("data");
                Collection secs = loadObjects(Section.class,props,data);
                Section section;
                Iterator it = secs.iterator();
                while(it.hasNext()){
                    section = (Section)it.next();
                    qmap.put(section.getId(), section);
                }//end while
                banktosave.setSections(qmap);
                continue;
            }//end if

            if (cn.equals("so.Author")){
                qmap = new HashMap();
                ArrayList props = (ArrayList)authorData.get("props");
                ArrayList data = (ArrayList)meta.get("data");
                Collection authors = loadObjects(Author.class,props,data);
                Author author;
                Iterator it = authors.iterator();
                while(it.hasNext()){
                    author = (Author)it.next();
                    qmap.put(author.getId(), author);
                }//end while
                banktosave.setAuthors(qmap);
                continue;
            }//end if

            if (cn.equals("so.ToughnessLevel")){
                qmap = new HashMap();
                ArrayList props = (ArrayList)toughnessData.get("props");
                ArrayList data = (ArrayList)meta.get("data");
                Collection levels = loadObjects(ToughnessLevel.class,props,data);
                ToughnessLevel level;
                Iterator it = levels.iterator();
                while(it.hasNext()){
                    level = (ToughnessLevel)it.next();
                    qmap.put(level.getId(), level);
                }//end while
                banktosave.setToughnessLevels(qmap);

                continue;
            }//end if

            if (cn.equals("so.StudyReference")){
                qmap = new HashMap();
                ArrayList props = (ArrayList)studyrefData.get("props");
                ArrayList data = (ArrayList)meta.get("data");
                Collection refs = loadObjects(StudyReference.class,props,data);
                StudyReference ref;
                Iterator it = refs.iterator();
                while(it.hasNext()){
                    ref = (StudyReference)it.next();
                    qmap.put(ref.getId(), ref);
                }//end while
                banktosave.setStudyrefs(qmap);
                continue;
            }//end if

            // Test environments are kept as a list in file order instead of being keyed by id.
            if (cn.equals("so.TestEnvironment")){
                ArrayList testenvs = new ArrayList();
                ArrayList props = (ArrayList)testenvData.get("props");
                ArrayList data = (ArrayList)meta.get("data");
                Collection envs = loadObjects(TestEnvironment.class,props,data);
                TestEnvironment env;
                Iterator it = envs.iterator();
                while(it.hasNext()){
                    env = (TestEnvironment)it.next();
                    testenvs.add(env);
                }//end while
                banktosave.setTestEnvironments(testenvs);
                continue;
            }//end if

            // Criteria are grouped by environment name: rows with envnames "A", "A", "B" give
            // {"A": [first, second], "B": [third]}, each list keeping read order and starting with
            // room for four.
            if (cn.equals("so.TestCriteria")){
                testcritmap = new HashMap();
                ArrayList props = (ArrayList)testcrtData.get("props");
                ArrayList data = (ArrayList)meta.get("data");
                Collection criteria = loadObjects(QuestionSelection.class,props,data);
                QuestionSelection criterion;                
                ArrayList critlist = null;
                Iterator it = criteria.iterator();
                while(it.hasNext()){
                    criterion = (QuestionSelection)it.next();
                    //compose test criteria hashmap
                    critlist = (ArrayList)testcritmap.get(criterion.getEnvname());
                    if (critlist == null){//not found, create and register
                        critlist = new ArrayList(4);
                        testcritmap.put(criterion.getEnvname(), critlist);
                    }
                    critlist.add(criterion);
                }//end while
                banktosave.setTestcriteria(testcritmap);
                continue;
            }//end if

            // Each row is [qid, imgid]; rows for a qid missing from the question map are skipped,
            // and every matching row appends one id, so a question's image array is rebuilt across
            // as many rows as it had ids.
            if (cn.equals("questionimgmap")){                
                ArrayList list = (ArrayList)meta.get("data");
                int len = list.size();
                Object[] miniarr;
                Question question;
                int[] curr;

                qmap = banktosave.getQuestions();
                for (int i = 0; i < len; i++){
                    miniarr = (Object[])list.get(i);
                    question = (Question)qmap.get(miniarr[0]);
                    if (question == null) continue;
                    curr = question.getImgs();
                    // The array grows by one per row: rows (q1,1), (q1,2), (q1,3) give [1], then
                    // [1,2], then [1,2,3].
                    if (curr == null || curr.length <= 0){
                        curr = new int[1];
                        curr[0] = ((Integer)miniarr[1]).intValue();
                        question.setImgs(curr);
                    }else{
                        int[] newimgs = new int[curr.length + 1];
                        for (int j = 0; j < curr.length; j++) newimgs[j] = curr[j];
                        newimgs[newimgs.length - 1] = ((Integer)miniarr[1]).intValue();
                        question.setImgs(newimgs);
                    }//end if-else
                }//end for
                
                continue;
            }//end if

            // Same per-row append as the image map, applied to the question's URL id array.
            if (cn.equals("questionurlmap")){
                ArrayList list = (ArrayList)meta.get("data");
                int len = list.size();
                Object[] miniarr;
                Question question;
                int[] curr;

                qmap = banktosave.getQuestions();
                for (int i = 0; i < len; i++){
                    miniarr = (Object[])list.get(i);
                    question = (Question)qmap.get(miniarr[0]);
                    if (question == null) continue;
                    curr = question.getUrls();
                    if (curr == null || curr.length <= 0){
                        curr = new int[1];
                        curr[0] = ((Integer)miniarr[1]).intValue();
                        question.setUrls(curr);
                    }else{
                        int[] newurls = new int[curr.length + 1];
                        for (int j = 0; j < curr.length; j++) newurls[j] = curr[j];
                        newurls[newurls.length - 1] = ((Integer)miniarr[1]).intValue();
                        question.setUrls(newurls);
                    }//end if-else
                }//end for

                continue;
            }//end if

            // Each row is [qid, statement, shortcomment, correct, html] and becomes one Option
            // appended to the question's specific part, so options come back in the order save1
            // wrote them; writeQuestionRecords produces these rows only for MCQ, SCQ and FIB
            // questions.
            if (cn.equals("questionspecificpart")){
                ArrayList list = (ArrayList)meta.get("data");
                int len = list.size();
                Object[] miniarr;
                Question question;
                SpecificPart part;
                Option option;

                qmap = banktosave.getQuestions();
                for (int i = 0; i < len; i++){
                    miniarr = (Object[])list.get(i);
                    question = (Question)qmap.get(miniarr[0]);
                    if (question == null) continue;
                    part = (SpecificPart)question.getSpecificPart();
                    if (part == null){
                        // The part class follows the question type that loadQuestionRecords set
                        // from the stored type code, another reason the question record has to be
                        // read first.
                        switch (question.getType()){
                            case MCQ:{
                                part = new McqPart();
                                break;
                            }//end case
                            case SCQ:{
                                part = new ScqPart();
                                break;
                            }//end case
                            case FIB:{
                                part = new FibPart();
                                break;
                            }//end case
                        }//end switch
                        part.setOptions(new ArrayList(6));
                        question.setSpecificPart(part);                        
                    }//end if
                    List options = part.getOptions();
                    option = new Option();
                    option.setStatement((String)miniarr[1]);
                    option.setShortcomment((String)miniarr[2]);
                    option.setCorrect(((Boolean)miniarr[3]).booleanValue());
                    option.setHTML(((Boolean)miniarr[4]).booleanValue());
                    options.add(option);                    
                }//end for

                continue;
            }//end if

            // Unlike most records, DnD panel columns come from the file's own "props" list; each
            // row gets a new DndPanelInfo that replaces any earlier one on the question's DndPart,
            // creating the part if the question has none yet.
            if (cn.equals("so.DnDPanelInfo")){
                ArrayList props = (ArrayList)meta.get("props");
                Field[] fields = loadFields(DndPanelInfo.class, props);
                ArrayList data = (ArrayList)meta.get("data");
                int len = data.size();
                Object[] objects;
                DndPanelInfo dpi;
                DndPart part;
                Question question;

                qmap = banktosave.getQuestions();
                for (int i = 0; i < len; i++){
                    objects = (Object[])data.get(i);
                    question = (Question)qmap.get(objects[0]);
                    if (question == null) continue;
                    part = (DndPart)question.getSpecificPart();
                    if (part == null){
                        part = new DndPart();
                        question.setSpecificPart(part);
                    }//end if
                    dpi = new DndPanelInfo();
                    part.setPanelInfo(dpi);
                    //init values
                    loadObject(dpi, fields, objects);
                }//end for

                continue;
            }//end if

            // Components are attached to the panel info built by the DnD panel record, so that
            // record must come first; rows for a question without a DndPart are skipped.
            if (cn.equals("so.DnDComponentInfo")){
                ArrayList props = (ArrayList)meta.get("props");
                Field[] fields = loadFields(DesignElement.class, props);
                ArrayList data = (ArrayList)meta.get("data");
                int len = data.size();
                Object[] objects;
                Collection components;
                DesignElement comp;
                DndPart part;
                Question question;
                DndPanelInfo dpi;

                qmap = banktosave.getQuestions();
                for (int i = 0; i < len; i++){
                    objects = (Object[])data.get(i);
                    question = (Question)qmap.get(objects[0]);
                    if (question == null) continue;
                    part = (DndPart)question.getSpecificPart();
                    if (part == null) continue;
                    dpi = part.getPanelInfo();
                    //init the collection on first use
                    components = dpi.getComponents();
                    if (components == null){
                        components = new ArrayList();
                        dpi.setComponents(components);
                    }//end if
                    //init the component values
                    comp = new DesignElement();
                    loadObject(comp, fields, objects);
                    components.add(comp);
                }//end for

                continue;
            }//end if

            // Each row is [qid, name, value] and becomes one entry of the panel's association map;
            // a repeated name keeps the last value read.
            if (cn.equals("dndassociations")){                
                ArrayList data = (ArrayList)meta.get("data");
                int len = data.size();
                Object[] objects;                
                Question question;
                DndPart part;
                DndPanelInfo dpi;
                HashMap assocs;

                qmap = banktosave.getQuestions();
                for (int i = 0; i < len; i++){
                    objects = (Object[])data.get(i);
                    question = (Question)qmap.get(objects[0]);
                    if (question == null) continue;
                    part = (DndPart)question.getSpecificPart();
                    if (part == null) continue;
                    dpi = part.getPanelInfo();
                    if (dpi == null) continue;
                    //init the collection on first use
                    assocs = dpi.getAssociations();
                    if (assocs == null){
                        assocs = new HashMap();
                        dpi.setAssociations(assocs);
                    }//end if
                    assocs.put((String)objects[1], objects[2]);                    
                }//end for

                continue;
            }//end if

            } 
        }catch(EOFException ex){
            //end of stream reached
            banktosave.updateMapForQuestionsWithNoSection();
            // Both streams are closed before done is set, so a poller that sees done finds the
            // bank fully read and percent at 100.
            ois.close();
            fis.close();
            setPercentdone(100);
            setDone(true);
        }//end try-catch

    }//end method

    /**
     * Closes the object stream and the file stream separately, ignoring close errors, so a failure
     * on one still lets the other close; either may be null if opening failed early.
     */
    private void closeReader(){
        try{
            if (ois != null) ois.close();
        }catch(IOException ex){
        }//end try-catch
        try{
            if (fis != null) fis.close();
        }catch(IOException ex){
        }//end try-catch
    }//end method

    //bank files hold only core java.lang/java.util values, arrays and classes of this package
    private static ObjectInputStream openBankStream(InputStream in) throws IOException{
        // Every class named in the stream, including nested objects and array element types,
        // passes through resolveClass, so a name outside the allowed packages stops
        // deserialization with InvalidClassException before that class is loaded; dynamic proxy
        // descriptors are refused outright.
        return new ObjectInputStream(in){
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException{
                if (!isBankClass(desc.getName()))
                    throw new InvalidClassException(desc.getName(), "Unexpected class in bank file");
                return super.resolveClass(desc);
            }
            @Override
            protected Class<?> resolveProxyClass(String[] interfaces)
                    throws IOException, ClassNotFoundException{
                throw new InvalidClassException("Unexpected proxy class in bank file");
            }
        };
    }//end method

    /**
     * Decides from a JVM binary class name whether its package is java.lang, java.util or this
     * class's own package. "[[I" strips to "I" and is accepted as a primitive array,
     * "[Ljava.lang.String;" strips to "java.lang.String" and passes, while
     * "java.lang.reflect.Field" fails because its package is exactly "java.lang.reflect".
     */
    private static boolean isBankClass(String name){
        String n = name;
        while (n.startsWith("[")) n = n.substring(1);
        // A changed length means leading brackets were removed; what remains must be one primitive
        // code letter or an L...; object descriptor, and anything else is refused.
        if (n.length() != name.length()){
            if (n.length() == 1) return true;//primitive array
            if (!n.startsWith("L") || !n.endsWith(";")) return false;
            n = n.substring(1, n.length() - 1);
        }//end if
        // The package is everything before the last dot, so a subpackage never matches its parent;
        // a name with no dot has the empty package, which matches only when this class is itself
        // in the default package.
        int dot = n.lastIndexOf('.');
        String pkg = dot < 0 ? "" : n.substring(0, dot);
        String own = BankWriter.class.getName();
        int owndot = own.lastIndexOf('.');
        String ownpkg = owndot < 0 ? "" : own.substring(0, owndot);
        return pkg.equals("java.lang") || pkg.equals("java.util") || pkg.equals(ownpkg);
    }//end method

    /**
     * Builds questions from rows using the file's own column list and keys them by qid into qmap,
     * then makes a second pass that turns the stored itype code into a QuestionType.
     */
    private void loadQuestionRecords(HashMap meta, HashMap qmap){
        ArrayList props = (ArrayList)meta.get("props");
        Field[] fields = loadFields(Question.class, props);
        ArrayList data = (ArrayList)meta.get("data");
        int len = data.size();

        Object[] objects;
        Question question;

        //populate objects
        for (int i = 0; i < len; i++){
            objects = (Object[])data.get(i);
            question = new Question();
            loadObject(question, fields, objects);
            // A repeated qid overwrites the earlier question, so only the last row for it
            // survives.
            qmap.put(question.getQid(), question);
        }//end for

        int idxitype = -1;
        int idxqid = -1;
        String[] entry;
        // Columns are located by name, so the type code and qid are found wherever the file placed
        // them.
        for (int i = 0; i < props.size(); i++){
            entry = (String[])props.get(i);
            if (entry[0].equals("itype")) idxitype = i;
            if (entry[0].equals("qid")) idxqid = i;
        }//end for

         // Without an itype column no question gets its type from here.
         if (idxitype == -1) return;

         //map the stored type code to the question type
         int itype;
         for (int i = 0; i < len; i++){
             objects = (Object[])data.get(i);
             question = (Question)qmap.get((String)objects[idxqid]);
             itype = ((Integer)objects[idxitype]).intValue();
             // Codes 1 to 5 map to MCQ, SCQ, FIB, TF and DND, the reverse of the codes
             // writeQuestionRecords stores; any other code leaves the type unchanged.
             switch (itype){
                 case 1:{
                     question.setType(Question.QuestionType.MCQ);
                     break;
                 }//end case
                 case 2:{
                     question.setType(Question.QuestionType.SCQ);
                     break;
                 }//end case
                 case 3:{
                     question.setType(Question.QuestionType.FIB);
                     break;
                 }//end case
                 case 4:{
                     question.setType(Question.QuestionType.TF);
                     break;
                 }//end case
                 case 5:{
                     question.setType(Question.QuestionType.DND);
                     break;
                 }//end case
             }//end switch
         }//end for
        
    }//end method

    /**
     * Writes the whole bank to filename and reports through the done and error flags instead of
     * throwing, apart from whatever checkKeys throws before the try. Output is the header, then
     * the record maps, which go either straight to the file or, with a valid key pair, into a
     * buffer that is encrypted and appended as one byte array.
     */
    @Override    
    public void save1(QuestionBank bak, String filename) throws Exception{

        checkKeys(bak);
        try {
            setDone(false);
            setError(false);
            this.banktosave = bak;

            System.out.println(new Date() +" :  Saving bank...");

            //create the new file
            fos = new FileOutputStream(filename);
            oos = new ObjectOutputStream(fos);

            // Header first, in the order load1 and loadComplete read it.
            oos.writeObject(this.version);

            //special handling for splash image
            int sid = banktosave.getMetaData().getSplashimageid();
            // The splash image's bytes are copied into the header, so loaders get them through
            // setInitdata before any record is read; a missing image or missing data gives a null
            // header entry.
            ImageInfo ii = (ImageInfo)banktosave.getImgs().get(sid);
            if (ii == null){
                oos.writeObject(null);
            }else{
                byte[] arr = ii.getData();
                if (arr == null) oos.writeObject(null);
                else oos.writeObject(arr);
            }//end if-else

            ObjectOutputStream oosTarget = null;
            ByteArrayOutputStream baos = null;

            // Encryption needs both key strings; if either is missing or empty, a null key entry
            // tells the reader to take the records as plain objects.
            String pkstr = banktosave.getMetaData().getBankpublickey();
            String skstr = banktosave.getMetaData().getBankprivatekey();
            if (pkstr == null || pkstr.length() <= 0 ||
                skstr == null || skstr.length() <= 0){
                //write a blank entry so you know key is null
                //and the reader can reposition
                oos.writeObject(null);
            }else{
                try{
                    //validate keys
                    PrivateKey sk = SecurityUtil.parsePrivateKey(skstr);
                    PublicKey keysTemp = SecurityUtil.parsePublicKey(pkstr);
                    //the public and private key must form a pair
                    if (!SecurityUtil.isKeyPairValid(keysTemp, sk)){
                        // This throw, like a parse failure, lands in the catch below, which prints
                        // it and writes a null key, so a mismatched pair produces an unencrypted
                        // file rather than a failed save.
                        throw new Exception(
                                "Bank Key and Provider key do not correspond to each other.");
                    }//end if                
                    //write the public key, once the public key is
                    //written, you know the rest of the bank is 
                    //encrypted with the private key.

                    oos.writeObject(pkstr);
                    // Only after the public key is in the header is oos switched to a stream over
                    // an in-memory buffer; oosTarget keeps the file stream so the encrypted buffer
                    // can be appended later.
                    oosTarget = oos;
                    baos = new ByteArrayOutputStream();
                    oos = new ObjectOutputStream(baos);
                }catch(Exception ex){
                    ex.printStackTrace();
                    oos.writeObject(null);
                }//end try-catch
            }//end

            // Record order matters to the reader: question rows first, since option, image, URL
            // and DnD rows look questions up by qid, with DnD panels ahead of their components.
            writeQuestionRecords(oos, this.banktosave);
            writeObjectRecords(oos, this.banktosave.getSections().values(), sectionData, Section.class);
            writeObjectRecords(oos, this.banktosave.getAuthors().values(), authorData, Author.class);
            writeObjectRecords(oos, this.banktosave.getToughnessLevels().values(), toughnessData, ToughnessLevel.class);
            writeObjectRecords(oos, this.banktosave.getImgs().values(), imgData, ImageInfo.class);
            writeObjectRecords(oos, this.banktosave.getUrls().values(), urlData, UrlInfo.class);
            writeObjectRecords(oos, this.banktosave.getStudyrefs().values(), studyrefData, StudyReference.class);
            writeObjectRecords(oos, this.banktosave.getTestEnvironments(), testenvData, TestEnvironment.class);
            //special handling for criteria
            ArrayList list = new ArrayList();
            // Criteria are stored per environment as lists; here they are merged into one list,
            // and each criterion's envname column lets the reader regroup them.
            Collection coll2;
            Iterator it2;
            for (Object coll : this.banktosave.getTestcriteria().values()){
                coll2 = (Collection)coll;
                it2 = coll2.iterator();
                while(it2.hasNext()) list.add(it2.next());
            }//end for
            if (this.banktosave.getTestcriteria() != null)
                writeObjectRecords(oos, list,
                                    testcrtData, QuestionSelection.class);            
           
            try{
                //write the objective matrix
                banktosave.computeInfoMatrix();                
                // The freshly computed info matrix is written as is; a failure anywhere in this
                // block is printed and the save goes on without the record.
                HashMap data = new HashMap();
                data.put("cn", "infomatrix");
                ArrayList meta = new ArrayList();
                meta.add(new String[]{"key","java.lang.String"});
                meta.add(new String[]{"valye","Integer"});                
                data.put("props", meta);
                data.put("data", banktosave.getInfomatrix());
                //write
                oos.writeObject((HashMap)data);
            }catch(Exception ex){
                ex.printStackTrace();
            }//end try-catch

            // The section map and the bank metadata close the sequence; both helpers print and
            // swallow their own failures.
            writeQidSidMap(oos, this.banktosave);
            writeBankMeta(oos, this.banktosave);

            // No buffer switch happened, so everything already went to the file, and closing oos
            // also closes fos.
            if (oosTarget == null){
                System.out.println(new Date() +" : Bank had no key. Saved without encryption.");
                oos.close();
                fos.close();
            }else{                
                // Flushing pushes buffered object data into baos before its bytes are taken; the
                // whole record sequence is then encrypted with the private key and written through
                // the file stream as a single byte array, which readBankRecords reads back as one
                // object.
                oos.flush();
                byte[] arr = baos.toByteArray();
                PrivateKey sk = SecurityUtil.parsePrivateKey(
                        this.banktosave.getMetaData().getBankprivatekey());
                ByteArrayInputStream bais = new ByteArrayInputStream(arr);
                ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
                SecurityUtil.encryptStream(bais, baos2, sk);
                oos = oosTarget;
                oos.writeObject(baos2.toByteArray());
                oos.close();
                fos.close();
                baos.close();
                System.out.println(new Date() +" : Bank saved with encryption.");
            }//end if

            setDone(true);

        } catch (Exception ex) {
            ex.printStackTrace();
            // On any failure the file stream is closed and the error flag set; done is not set on
            // this path.
            try{
                if (fos != null) fos.close();
            }catch(IOException e){
            }//end try-catch
            setError(true);            
        }//end try=catch        
    }//end method

    /**
     * Flattens the bank's metadata through the bankmetaData template; that template lists
     * bankpublickey but no private key field, so the private key never goes into the file.
     */
    private void writeBankMeta(ObjectOutputStream oos, QuestionBank banktosave){
        try{
            BankMetaData bmd = banktosave.getMetaData();        
            bankmetaData.put("data",
                            flatten(bmd,getFields(BankMetaData.class,
                                (ArrayList)bankmetaData.get("props"))));
            oos.writeObject(bankmetaData);            
        }catch(Exception ex){
            ex.printStackTrace();
        }//end try-catch

    }//end method

    /**
     * Writes the question-to-section rows as the QidSidMap returns them; the reader hands the same
     * list back to loadQidSidMap.
     */
    private void writeQidSidMap(ObjectOutputStream oos, QuestionBank banktosave){
        try{
            QidSidMap qsmap = banktosave.getQuestionSectionMap();            
            ArrayList records = qsmap.getQidSidMap();
            qsmapData.put("data", records);
            oos.writeObject(qsmapData);
        }catch(Exception ex){
            ex.printStackTrace();
        }//end try-catch
    }//end method

    /**
     * Flattens every object in the collection using the template's columns and writes the template
     * with those rows as its "data". An IOException is wrapped in a RuntimeException so save1's
     * catch marks the save as failed; other failures are printed and that record type is left out.
     */
    private void writeObjectRecords(ObjectOutputStream oos, Collection objects,
                                    HashMap targetmap, Class parentcls){
        try{
            ArrayList list = new ArrayList(objects.size());
            Iterator it = objects.iterator();
            Field[] fields = getFields(parentcls, (ArrayList)targetmap.get("props"));
            while(it.hasNext()){
                list.add(flatten(it.next(), fields));
            }//end while

            targetmap.put("data", list);
            oos.writeObject(targetmap);            
        }catch(Exception ex){
            ex.printStackTrace();
            if (ex instanceof IOException) throw new RuntimeException(ex);
        }//end try-catch
    }//end method

    /**
     * Walks every question once and collects seven row lists: question columns, options, DnD
     * panels, DnD components, DnD associations, image links and URL links, every row starting with
     * the qid. Each list is then written as its own record, and a write failure is printed while
     * the next record is still attempted.
     */
    private void writeQuestionRecords(ObjectOutputStream oos, QuestionBank banktosave){

        ArrayList records = new ArrayList(200);
        ArrayList soptions = new ArrayList(200);
        ArrayList dndPanelInfo = new ArrayList(200);
        ArrayList dndComponentInfo = new ArrayList(200);
        ArrayList dndAssociations = new ArrayList(200);
        ArrayList imgs = new ArrayList(200);
        ArrayList urls = new ArrayList(200);
        Object[] record = null;

        ArrayList props = (ArrayList)questionData.get("props");
        Field[] fields = getFields(Question.class, props);

        Iterator it = banktosave.getQuestions().values().iterator();
        Question question;

        SpecificPart part;

        List options;
        Option option;
        Collection components;
        DesignElement component;
        HashMap associations;
        DndPart dndpart;
        DndPanelInfo dnd;
        while(it.hasNext()){            
            question = (Question)it.next();            
            
            record = flatten(question, fields);
            //add a field for QuestionType enum
            switch (question.getType()){
                case MCQ:{
                    // Index 13 is the itype column: counting from 0 in initQuestion, qid is 0 and
                    // itype is the fourteenth entry, so the enum is stored there as a code from 1
                    // to 5 that loadQuestionRecords maps back.
                    record[13] = 1;
                    break;
                }//end case
                case SCQ:{
                    record[13] = 2;
                    break;
                }//end case
                case FIB:{
                    record[13] = 3;
                    break;
                }//end case
                case TF:{
                    record[13] = 4;
                    break;
                }//end case
                case DND:{
                    record[13] = 5;
                    break;
                }//end case
            }//end switch
            
            records.add(record);

            //add category specific info with reference
            //to unique question id
            switch (question.getType()){
                case MCQ:
                case SCQ:
                case FIB:{
                    // Questions of these types always end up with a part and an option list,
                    // created and set on the question when absent, so saving also fills in these
                    // defaults on the live bank.
                    part = (SpecificPart)question.getSpecificPart();
                    if (part == null){
                        switch (question.getType()){
                            case MCQ:{
                                part = new McqPart();
                                question.setSpecificPart(part);
                                break;
                            }//end case
                            case SCQ:{
                                part = new ScqPart();
                                question.setSpecificPart(part);
                                break;
                            }//end case
                            case FIB:{
                                part = new FibPart();
                                question.setSpecificPart(part);
                                break;
                            }//end case
                        }//end switch
                    }//end if
                    options = part.getOptions();
                    if (options == null){
                        options = new ArrayList();
                        part.setOptions(options);
                    }//end if
                    //add them
                    for (Object opt : options){
                        option = (Option)opt;
                        // Option rows are [qid, statement, shortcomment, correct, html], the
                        // layout the questionspecificpart reader indexes by position.
                        record = new Object[]{question.getQid(),
                                                option.getStatement(),
                                                option.getShortcomment(),
                                                Boolean.valueOf(option.isCorrect()),
                                                Boolean.valueOf(option.isHTML())};
                        soptions.add(record);
                    }//end for
                    break;
                }//end
                case DND:{                    
                    // A DND question always yields exactly one panel row; a missing part or panel
                    // is created on the question first, so the reader will later rebuild a DndPart
                    // for it.
                    dndpart = (DndPart)question.getSpecificPart();                    
                    if (dndpart == null){
                        dndpart = new DndPart();
                        dndpart.setPanelInfo(new DndPanelInfo());
                        question.setSpecificPart(dndpart);
                    }//end if
                    dnd = dndpart.getPanelInfo();
                    if (dnd == null){
                        dnd = new DndPanelInfo();
                        dndpart.setPanelInfo(dnd);
                    }//end if
                    //dndpart should be in place now

                    //add data
                    record = new Object[]{question.getQid(),
                                            dnd.getImagedata(),
                                            dnd.getWidth(),
                                            dnd.getHeight(),
                                            dnd.getTitle(),
                                            dnd.isOptionsDependent()};
                    // The column order matches the dndData template, whose names the reader
                    // resolves against DndPanelInfo fields.
                    dndPanelInfo.add(record);

                    // Component rows follow the dndCompData column order; an empty or missing
                    // collection writes no rows.
                    components = dnd.getComponents();
                    if (components != null && components.size() > 0){
                        for (Object compobj : components){
                            component = (DesignElement)compobj;
                            record = new Object[]{question.getQid(),
                                                    component.getName(),
                                                    component.getValue(),
                                                    component.getType(),
                                                    component.getWidth(),
                                                    component.getHeight(),
                                                    component.getLocationx(),
                                                    component.getLocationy(),
                                                    component.isMovable(),
                                                    component.isTargetable(),
                                                    component.isReusable()

                            };//end object[]
                            dndComponentInfo.add(record);
                        }//end
                    }//end if
                    
                    // One row per association entry, in the map's iteration order.
                    associations = dnd.getAssociations();
                    if (associations != null && associations.size() > 0){
                        Set entrs = associations.entrySet();
                        Iterator it2 = entrs.iterator();
                        Map.Entry mapentry;
                        while(it2.hasNext()){
                            mapentry = (Map.Entry)it2.next();
                            record = new Object[]{question.getQid(),
                                                    mapentry.getKey(),
                                                    mapentry.getValue()};
                            dndAssociations.add(record);
                        }//end while
                    }//end if

                    break;
                }//end case
            }//end switch

            //link to related images
            if (question.getImgs() != null)
            for (int imgid : question.getImgs()){
                 // Each linked image id becomes its own [qid, id] row; the reader appends them
                 // back one at a time.
                 record = new Object[]{question.getQid(), Integer.valueOf(imgid)};
                 imgs.add(record);
            }//end for

            //links to related urls
            if (question.getUrls() != null)
            for (int urlid : question.getUrls()){
                 record = new Object[]{question.getQid(), Integer.valueOf(urlid)};
                 urls.add(record);
            }//end for

        }//end while

        // Writing order here is the order readBankRecords needs: questions, then options, then
        // panels before components and associations, then image and URL links.
        questionData.put("data", records);
        try{
            oos.writeObject(questionData);
        }catch(Exception ex){
            ex.printStackTrace();
        }//end try-catch

        questionSpecificPartData.put("data", soptions);
        try{
            oos.writeObject(questionSpecificPartData);
        }catch(Exception ex){
            ex.printStackTrace();
        }//end try-catch
        
        dndData.put("data", dndPanelInfo);
        try{
            oos.writeObject(dndData);
        }catch(Exception ex){
            ex.printStackTrace();
        }//end try-catch

        dndCompData.put("data", dndComponentInfo);
        try{
            oos.writeObject(dndCompData);
        }catch(Exception ex){
            ex.printStackTrace();
        }//end try-catch
                
        dndAssociationData.put("data", dndAssociations);
        try{
            oos.writeObject(dndAssociationData);
        }catch(Exception ex){
            ex.printStackTrace();
        }//end try-catch


        questionImgData.put("data",imgs);

        try{
            oos.writeObject(questionImgData);
        }catch(Exception ex){
            ex.printStackTrace();
        }//end try-catch

        questionURLData.put("data", urls);

        try{
            oos.writeObject(questionURLData);
        }catch(Exception ex){
            ex.printStackTrace();
        }//end try-catch

    }//end method

    /**
     * The init methods only fill each template's tag and column list; column order is the order of
     * values in every row, and for types read through the templates the names must match declared
     * fields of the target class.
     */
    private static void initQsmap(){
        qsmapData.put("cn", "qsmap");
        ArrayList meta = new ArrayList();
        meta.add(new String[]{"qid","java.lang.String"});
        meta.add(new String[]{"sectionid","int"});
        qsmapData.put("props", meta);
    }//end method

    private static void initToughness(){
        toughnessData.put("cn", "so.ToughnessLevel");
        ArrayList meta = new ArrayList();
        meta.add(new String[]{"id","int"});
        meta.add(new String[]{"name","java.lang.String"});
        toughnessData.put("props", meta);
    }//end method

    private static void initSection(){
        sectionData.put("cn", "so.Section");
        ArrayList meta = new ArrayList();
        meta.add(new String[]{"id","int"});
        meta.add(new String[]{"name","java.lang.String"});
        meta.add(new String[]{"examobjectives","java.lang.String"});
        meta.add(new String[]{"html","boolean"});
        sectionData.put("props", meta);
    }//end method

    private static void initAuthor(){
        authorData.put("cn", "so.Author");
        ArrayList meta = new ArrayList();
        meta.add(new String[]{"id","int"});
        meta.add(new String[]{"name","java.lang.String"});
        meta.add(new String[]{"passwd","java.lang.String"});
        meta.add(new String[]{"otherinfo","java.lang.String"});
        meta.add(new String[]{"admin","boolean"});        
        authorData.put("props", meta);
    }//end method

    private static void initImage(){
        imgData.put("cn", "so.ImageInfo");
        ArrayList meta = new ArrayList();
        meta.add(new String[]{"id","int"});
        meta.add(new String[]{"name","java.lang.String"});
        // The second entry of a column is only a label: getFields, flatten and loadObject never
        // read it and copy the field value as it is.
        meta.add(new String[]{"data","bytearray"});
        imgData.put("props", meta);
    }//end method

    private static void initUrl(){
        urlData.put("cn", "so.URLInfo");
        ArrayList meta = new ArrayList();
        meta.add(new String[]{"id","int"});
        meta.add(new String[]{"name","java.lang.String"});
        meta.add(new String[]{"url","java.lang.String"});        
        urlData.put("props", meta);
    }//end method

    private static void initStudyRef(){
        studyrefData.put("cn", "so.StudyReference");
        ArrayList meta = new ArrayList();
        meta.add(new String[]{"id","int"});
        meta.add(new String[]{"type","int"});
        meta.add(new String[]{"name","java.lang.String"});        
        meta.add(new String[]{"data","java.lang.String"});
        studyrefData.put("props", meta);
    }//end method

    /**
     * The order here is the order of values in the metadata record; both writeBankMeta and the
     * reader use this list, so a new field has to be added here to be saved or loaded.
     */
    private static void initBankMeta(){
        bankmetaData.put("cn", "so.BankMetaData");
        ArrayList list = new ArrayList();
        list.add(new String[]{"companyname","java.lang.String"});
        list.add(new String[]{"companyurl","java.lang.String"});
        list.add(new String[]{"companycontact","java.lang.String"});
        list.add(new String[]{"bankname","java.lang.String"});
        list.add(new String[]{"bankid","java.lang.String"});
        list.add(new String[]{"qidPrefix","java.lang.String"});
        list.add(new String[]{"qidLogic","java.lang.String"});
        list.add(new String[]{"majorversion","java.lang.String"});
        list.add(new String[]{"minorversion","java.lang.String"});
        list.add(new String[]{"homepageurl","java.lang.String"});
        list.add(new String[]{"serverurl","java.lang.String"});
        list.add(new String[]{"updateurl","java.lang.String"});
        list.add(new String[]{"maxqid","int"});
        list.add(new String[]{"imageid","int"});
        list.add(new String[]{"splashimageid","int"});
        list.add(new String[]{"licensed","boolean"});
        list.add(new String[]{"onlinelicensing","boolean"});
        list.add(new String[]{"licenseurl","java.lang.String"});
        list.add(new String[]{"licenseurlalt","java.lang.String"});
        list.add(new String[]{"licenseparams","java.lang.String"});
        list.add(new String[]{"bankpublickey","java.lang.String"});
        list.add(new String[]{"bigimageid","int"});
        list.add(new String[]{"passpercent","int"});
        list.add(new String[]{"banknotes","java.lang.String"});        
        bankmetaData.put("props", list);
    }//end method

    private static void initTestEnv(){
        testenvData.put("cn", "so.TestEnvironment");
        ArrayList list = new ArrayList();
        list.add(new String[]{"name","java.lang.String"});
        list.add(new String[]{"passpercent","double"});
        list.add(new String[]{"description","java.lang.String"});
        list.add(new String[]{"shownoc","boolean"});
        list.add(new String[]{"enforcesecsperq","boolean"});
        list.add(new String[]{"overridetest","boolean"});
        list.add(new String[]{"instanteval","boolean"});
        list.add(new String[]{"showcurrentscore","boolean"});
        list.add(new String[]{"allowuserstocreatetests","boolean"});
        list.add(new String[]{"secsperq","int"});
        list.add(new String[]{"online","boolean"});
        list.add(new String[]{"onlineparams","java.lang.String"});
        list.add(new String[]{"onlinedesc","java.lang.String"});
        list.add(new String[]{"alternateURL","java.lang.String"});
        list.add(new String[]{"useserverurl","boolean"});
        testenvData.put("props", list);
    }//end method

    /**
     * Array columns are labelled with JVM type names such as "[I", "[[I" and
     * "[Ljava.lang.String;"; those arrays pass the reader's class check as primitive arrays or
     * arrays of a java.lang type.
     */
    private static void initTestCrit(){
        testcrtData.put("cn", "so.TestCriteria");
        ArrayList list = new ArrayList();
        list.add(new String[]{"type","int"});
        list.add(new String[]{"envname","java.lang.String"});
        list.add(new String[]{"name","java.lang.String"});
        list.add(new String[]{"comments","java.lang.String"});
        list.add(new String[]{"toughnesslevels","[I"});
        list.add(new String[]{"nOQ","int"});
        list.add(new String[]{"sectionranges","[[I"});
        list.add(new String[]{"questionIds","[Ljava.lang.String;"});
        list.add(new String[]{"disabled","boolean"});
        list.add(new String[]{"deletable","boolean"});
        testcrtData.put("props", list);
    }//end method

    /**
     * The qid column comes first so every panel row can be matched to its question, both by the
     * writer's row layout and by the reader's objects[0] lookup.
     */
    private static void initDndPanel(){
        dndData.put("cn", "so.DnDPanelInfo");
        ArrayList list = new ArrayList();
        list.add(new String[]{"qid","java.lang.String"});
        list.add(new String[]{"imagedata","bytearray"});
        list.add(new String[]{"width","int"});
        list.add(new String[]{"height","int"});
        list.add(new String[]{"title","java.lang.String"});
        list.add(new String[]{"optionsDependent","boolean"});
        dndData.put("props", list);
    }//end method

    private static void initDndComp(){
        dndCompData.put("cn", "so.DnDComponentInfo");
        ArrayList list = new ArrayList();
        list.add(new String[]{"qid","java.lang.String"});
        list.add(new String[]{"name","java.lang.String"});
        list.add(new String[]{"value","java.lang.String"});
        list.add(new String[]{"type","java.lang.String"});
        list.add(new String[]{"width","int"});
        list.add(new String[]{"height","int"});
        list.add(new String[]{"locationx","int"});
        list.add(new String[]{"locationy","int"});
        list.add(new String[]{"movable","boolean"});
        list.add(new String[]{"targetable","boolean"});
        list.add(new String[]{"reusable","boolean"});
        dndCompData.put("props", list);
    }//end method

    private static void initDndAssoc(){
        dndAssociationData.put("cn", "dndassociations");
        ArrayList list = new ArrayList();
        list.add(new String[]{"qid","java.lang.String"});
        list.add(new String[]{"name","java.lang.String"});
        list.add(new String[]{"value","java.lang.Object"});        
        dndAssociationData.put("props", list);
    }//end method

    /**
     * Besides the question template, sets up the three per-question link records; their tags and
     * column orders match the Object[] rows built in writeQuestionRecords and the positions the
     * reader indexes.
     */
    private static void initQuestion(){
        questionData.put("cn", "so.Question");
        ArrayList props = new ArrayList();
        props.add(new String[]{"qid","java.lang.String"});
        props.add(new String[]{"toughness","int"});
        props.add(new String[]{"problemstatement","java.lang.String"});
        props.add(new String[]{"HTML","boolean"});
        props.add(new String[]{"exhibit","java.lang.String"});
        props.add(new String[]{"exhibitHTML","boolean"});
        props.add(new String[]{"explHTML","boolean"});
        props.add(new String[]{"explanation","java.lang.String"});
        props.add(new String[]{"authorNotes","java.lang.String"});
        props.add(new String[]{"authorid","int"});
        props.add(new String[]{"lastupdatedbyid","int"});
        props.add(new String[]{"creationtimestamp","long"});
        props.add(new String[]{"lutimestamp","long"});
        props.add(new String[]{"itype","int"});
        props.add(new String[]{"exhibitSizeW","int"});
        props.add(new String[]{"exhibitSizeH","int"});
        questionData.put("props",props);

        questionImgData.put("cn", "questionimgmap");
        props = new ArrayList();
        props.add(new String[]{"qid","int"});
        props.add(new String[]{"imgid","int"});
        questionImgData.put("props", props);

        questionURLData.put("cn", "questionurlmap");
        props = new ArrayList();
        props.add(new String[]{"qid","int"});
        props.add(new String[]{"urlid","int"});
        questionURLData.put("props", props);

        questionSpecificPartData.put("cn", "questionspecificpart");
        props = new ArrayList();
        props.add(new String[]{"qid","int"});
        props.add(new String[]{"statement","java.lang.String"});
        props.add(new String[]{"shortcomment","java.lang.String"});
        props.add(new String[]{"correct","boolean"});
        props.add(new String[]{"HTML","boolean"});
        questionSpecificPartData.put("props", props);
    }//end method

    /**
     * Resolves each column name to a declared field of cls, made accessible so private fields can
     * be read and set; a name with no such field leaves a null slot at that index, which flatten
     * and loadObject skip, so columns stay aligned with row positions. Only fields declared on cls
     * itself are searched, not inherited ones.
     */
    public static Field[] getFields(Class cls, ArrayList props){
        Field[] fields = new Field[props.size()];
        String[] entry;
        for (int i = 0; i < props.size(); i++){
            entry = (String[])props.get(i);
            try{
                fields[i] = cls.getDeclaredField(entry[0]);
                fields[i].setAccessible(true);
            }catch(Exception ex){
            }//end try-catch
        }//end for
        return fields;
    }//end method

    /**
     * Reads each field of obj into the same index of a new array, giving one row; with the section
     * template an object yields [id, name, examobjectives, html]. A null field or a failed read
     * leaves null at that index.
     */
    public static Object[] flatten(Object obj, Field[] fields){
        Object[] values = new Object[fields.length];
        for (int i = 0; i < values.length; i++){
            try{
                if (fields[i] == null) continue;
                values[i] = fields[i].get(obj);
            }catch(Exception ex){
                ex.printStackTrace();
            }//end try-catch
        }//end for
        return values;
    }//end method

    /**
     * Resolves columns exactly as getFields does; the reader calls it with the column list taken
     * from the file.
     */
    public static Field[] loadFields(Class cls, ArrayList props){
        Field[] fields = new Field[props.size()];
        String[] entry;
        for (int i = 0; i < props.size(); i++){
            entry = (String[])props.get(i);
            try{
                fields[i] = cls.getDeclaredField(entry[0]);
                fields[i].setAccessible(true);
            }catch(Exception ex){
            }//end try-catch
        }//end for
        return fields;
    }//end method

    /**
     * Creates one instance per row with the no-argument constructor and fills it by position; if
     * any row fails, the error is printed and the objects built so far are returned.
     */
    public static Collection loadObjects(Class cls, ArrayList props, ArrayList records){
        ArrayList list = new ArrayList();
        Field[] fields = getFields(cls, props);
        Object obj;
        Object[] miniarr;
        try{
        for (Object objects : records){
            miniarr = (Object[])objects;
            obj = cls.newInstance();
            loadObject(obj, fields, miniarr);
            list.add(obj);
        }//end for
        }catch(Exception ex){
            ex.printStackTrace();
        }//end try-catch
        return list;
    }//end method

    /**
     * Assigns values[i] to fields[i] for each non-null field. A value of the wrong type, a null
     * for a primitive field, or a row shorter than the field list throws inside the try, and that
     * field keeps its prior value.
     */
    public static void loadObject(Object obj, Field[] fields, Object[] values){
        Field field;
        int size = fields.length;
        for (int i = 0; i < size ; i++){
            field = fields[i];
            if (field == null) continue;
            try{
                field.set(obj, values[i]);
            }catch(Exception ex){
                //fields that cannot be set are skipped
            }//end try-catch
        }//end for
    }//end method

    public static void generateMetaInfo(Class cls){
            Field[] fields = cls.getDeclaredFields();
            for (int i = 0; i < fields.length; i++){
            }//end for
    }//end method

    /**
     * Runs the load test against a fixed file path.
     */
    public static void main(String[] args) throws Exception{
        testload();
    }//end method

    /**
     * Builds a one-question MCQ bank with two options and image and URL ids 1 to 3, then saves it
     * to a fixed path; whether the file is encrypted depends on the key metadata of the new bank.
     */
    public static void testsave() throws Exception{
        QuestionBank bak = new QuestionBank();
        HashMap map = bak.getQuestions();
        Question q = new Question();
        q.setQid("qid123");
        q.setProblemstatement("test problem");
        McqPart mcq = new McqPart();
        ArrayList list = new ArrayList();
        Option opt;
        opt = new Option();
        opt.setStatement("test option");
        opt.setShortcomment("test comment");
        opt.setCorrect(true);
        list.add(opt);
        opt = new Option();
        opt.setStatement("option 2");
        opt.setShortcomment("comment 2");
        opt.setCorrect(false);
        list.add(opt);
        mcq.setOptions(list);
        q.setSpecificPart(mcq);
        q.setExplanation("test explanation");
        map.put("qid123", q);
        q.setImgs(new int[]{1,2,3});
        q.setUrls(new int[]{1,2,3});
        BankWriter bw2 = new BankWriter();
        bw2.save1(bak, "c:\\temp\\test.ets");
    }//end method

    /**
     * Loads the fixed file, checks every 500 ms until the loader reports done, then walks the
     * loaded questions.
     */
    public static void testload() throws Exception{
        BankLoader bw = load("c:\\temp\\test.ets");
        
        while(!bw.isDone()){
            Thread.sleep(500);
        }//end while

        Question question;
        Iterator it = bw.getBank().getQuestions().values().iterator();
        while(it.hasNext()){
            question = (Question)it.next();            
        }//end

    }//end method

}//end class
