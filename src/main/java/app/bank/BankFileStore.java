/*
 * Reads and writes question-bank files by flattening each kind of bank object into a descriptor
 * map. Each map holds a record-type name under "cn", column names under "props" and one Object[]
 * row per object under "data", and the maps are then serialized. A file holds the format tag, the
 * splash image bytes, the bank public key or null, and a body: a jar-compressed stream of
 * descriptor maps, encrypted with the bank private key when the bank has a matching key pair.
 * save1 builds the body in memory and writes it after the header; load1 reads the header on the
 * caller's thread and the body on a background thread, while loadComplete does both on the
 * caller's thread. readBankBody rebuilds the bank record by record until the stream ends, and the
 * question record must come before the option, image, URL and drag-and-drop records, because they
 * look questions up.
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
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

/**
 * Drives the progress, done and error flags and the init data inherited from BankLoader; a caller
 * of load1 polls isDone before it relies on getBank.
 */
public class BankFileStore extends BankLoader
{
/**
 * Bank public key read as the third header object; when it is null or empty, readBankBody expects
 * an unencrypted body.
 */
volatile String key;
/**
 * Format tag written as the first object of every save; readBankBody treats "1_1" and "1_2" as
 * bodies wrapped in a jar.
 */
final String version="1_2";
volatile int totalfilesize,currentsize;
/**
 * The stream fields are shared between the caller and the thread started by load1. readBankBody
 * replaces ois with a stream over the decoded body, so the close at end of stream acts on that
 * inner stream.
 */
volatile FileInputStream fis;
volatile JarInputStream jis;
volatile ObjectInputStream ois;
volatile FileOutputStream fos;
volatile JarOutputStream jos;
volatile ObjectOutputStream oos;
/**
 * Bank built by a load or written by save1. During a background load, getBank returns it partly
 * filled until the done flag is set.
 */
volatile QuestionBank banktosave;
/**
 * Starts empty, so no version check in readBankBody matches until a header has been read.
 */
volatile String versioninfile="";



/**
 * Descriptor maps for each record type, static and shared by every instance. The static
 * initializer fills "cn" and "props", and each save puts the rows it is writing into "data" before
 * serializing the map, so those rows stay referenced until the next save.
 */
private static HashMap qsmapData=new HashMap();
private static HashMap toughnessData=new HashMap();
private static HashMap sectionData=new HashMap();
private static HashMap authorData=new HashMap();
private static HashMap imgData=new HashMap();
private static HashMap urlData=new HashMap();
private static HashMap studyrefData=new HashMap();
private static HashMap bankmetaData=new HashMap();
private static HashMap testenvData=new HashMap();
private static HashMap testcrtData=new HashMap();
private static HashMap dndData=new HashMap();
private static HashMap dndCompData=new HashMap();
private static HashMap dndAssociationData=new HashMap();
private static HashMap questionData=new HashMap();
private static HashMap questionImgData=new HashMap();
private static HashMap questionURLData=new HashMap();
private static HashMap questionSpecificPartData=new HashMap();


/**
 * Runs once at class load. initQuestionProps also fills the image-map, URL-map and option
 * descriptors, which have no init call of their own.
 */
static
{
initToughnessProps();
initSectionProps();
initAuthorProps();
initImgProps();
initUrlProps();
initStudyrefProps();
initBankMetaProps();
initTestEnvProps();
initTestCrtProps();
initDndProps();
initDndCompProps();
initDndAssocProps();
initQuestionProps();
initQsmapProps();
}


/**
 * Returns the field as it stands: during a load1 body read it is the bank still being filled, and
 * before any load or save it is null.
 */
@Override
public QuestionBank getBank()
{
return banktosave;
}


/**
 * Reads the header on the calling thread, so header errors reach the caller: the version tag, the
 * splash bytes passed to setInitdata, then the key string. It then reads the body on a
 * minimum-priority thread and returns at once, leaving the caller to poll isDone and check the
 * error flag.
 */
@Override
public BankLoader load1(String file) throws Exception
{

// The flags are reset first, so a done or error state left by an earlier load or save on this
// instance does not show through.
setPercentdone(0);
setDone(false);
setError(false);


fis =new FileInputStream(file);
// If reading the header fails, the file stream is closed and the exception is rethrown before any
// thread is started.
try{
totalfilesize=fis.available();

// The header is read through the filtered stream, so even these first objects must be of classes
// from java.lang or java.util.
ois = openObjectStream(fis);
versioninfile=(String)ois.readObject();
// The second header object is the splash image bytes, or null when the bank has none; it is handed
// over before the body is read, so it is available while the background read runs.
setInitdata((byte[])ois.readObject());
key=(String)ois.readObject();


currentsize=ois.available();
}
catch(Exception e){fis.close(); throw e;}


// Runs the body read. Any failure is printed and sets both error and done, so a caller polling
// isDone stops waiting; the file stream is closed in every case. On success readBankBody sets done
// itself.
Thread t=new Thread()
        {
                @Override
                public void run()
                {
                try{
                    readBankBody();
                }
                catch(Exception e){e.printStackTrace();  setError(true); setDone(true); return;}
                     finally {
                               try{fis.close();}catch(Exception e){}
                             }
                }

        };

    t.setPriority(Thread.MIN_PRIORITY);
    t.start();
    // Returns before the body is read; the bank is only complete once done is set and error is
    // not.
    return this;

}

/**
 * Reads the same header and body as load1, but all on the calling thread. When it returns normally
 * the bank is complete; a failure after the object stream is opened closes both streams and
 * rethrows.
 */
@Override
public BankLoader loadComplete(String file) throws Exception
{
    setPercentdone(0);
    setDone(false);
    setError(false);


    fis =new FileInputStream(file);
    totalfilesize=fis.available();

    ois = openObjectStream(fis);

try{
        versioninfile=(String)ois.readObject();
        setInitdata((byte[])ois.readObject());
        key=(String)ois.readObject();

        currentsize=ois.available();
        readBankBody();
  }
  catch(Exception e)
   { ois.close();
     fis.close();
     throw e;
   }

   return this;
}


/**
 * Decodes the body into a fresh bank. It first chooses the stream that holds the records from the
 * key and the version tag, then reads one descriptor map per pass and dispatches on its "cn"
 * value. End of stream is the only normal exit. The handlers for options, images, URLs and
 * drag-and-drop look questions up in the map set by the so.Question record, so rows for questions
 * not yet read are passed over.
 */
private void readBankBody() throws Exception
{
    // Yields once, so the thread started by load1 lets other threads run before the decoding
    // starts.
    Thread.yield();
    HashMap map=null;
    // A new bank is created for every load, so nothing from an earlier load or save on this
    // instance carries over.
    banktosave=new QuestionBank();
                // A non-empty key means the body is one encrypted byte array. It is decrypted with
                // the public key from the header, and the outer object stream is closed because
                // the save writes nothing after that array.
                if(key!=null && key.length()>0)
                {
                 PublicKey pk=SecurityUtil.parsePublicKey(key);
                 // The whole encrypted body is read into memory as a single object before
                 // decryption starts.
                 byte[]encryteddata=(byte[])ois.readObject();
                 byte[]jardata=SecurityUtil.decryptStream(new ByteArrayInputStream(encryteddata),pk);
                 ois.close();

                   // For 1_1 and 1_2 the decrypted bytes are a jar whose first entry holds the
                   // serialized records; for any other tag the decrypted bytes are the record
                   // stream itself.
                   if(versioninfile.equals("1_1") || versioninfile.equals("1_2"))
                   {
                    jis=new JarInputStream(new ByteArrayInputStream(jardata));
                    // Moves to the first entry; read() then returns that entry's bytes and -1 at
                    // its end, so only that one entry is ever used.
                    jis.getNextJarEntry();
                         // The capacity of twice the compressed length is only a first guess; the
                         // buffer grows as bytes arrive.
                         ByteArrayOutputStream bos=new ByteArrayOutputStream(jardata.length*2);
                   int b=-1;
                   while( (b=(jis.read() ))!=-1){
                                                     bos.write((byte)b);
                                                   }
                    byte[]rawdata=bos.toByteArray();
                    // The inflated bytes are read through a new filtered stream, which replaces
                    // ois for the record loop below.
                    ois=openObjectStream( new ByteArrayInputStream(rawdata));
                   }
                   else
                   {ois=openObjectStream( new ByteArrayInputStream(jardata));}
                }
                else
                 {
                        // An unencrypted 1_1 or 1_2 body is one byte array holding the jar. For
                        // any other tag the records follow directly in the header stream, and ois
                        // is kept as it is.
                        if(versioninfile.equals("1_1") || versioninfile.equals("1_2"))
                        {
                            byte[]jardata=(byte[])ois.readObject();
                            jis=new JarInputStream(new ByteArrayInputStream(jardata));
                            jis.getNextJarEntry();
                                 ByteArrayOutputStream bos=new ByteArrayOutputStream(jardata.length*2);
                           int b=-1;
                           while( (b=(jis.read() ))!=-1){
                                                             bos.write((byte)b);
                                                            }
                            byte[]rawdata=bos.toByteArray();
                            ois=openObjectStream( new ByteArrayInputStream(rawdata));
                        }

                }
      // No record count is stored, so the loop runs until readObject reaches end of stream. Any
      // other exception, such as an object that is not a HashMap, leaves the method and fails the
      // load.
      while(true)
      {
        Object ai=null;
        try{
                    map=(HashMap)ois.readObject();
                    String recordType=(String)map.get("cn");
                    // A map without a "cn" entry is skipped.
                    if(recordType==null){continue;}
                    if(recordType.equals("so.BankMetaData"))
                    {
                        BankMetaData bmd=new BankMetaData();
                       // Metadata is a single row read with the static column list. Column i goes
                       // to the field named by props entry i: for example, column 3 fills
                       // bankname. The row order in the file must therefore match
                       // initBankMetaProps.
                       loadObject(bmd, getFields(BankMetaData.class,(ArrayList)bankmetaData.get("props")), (Object[])map.get("data"));
                       banktosave.setMetaData(bmd);
                    }
                   // Questions are built from the columns named in the record's own props.
                   // setQuestions installs the map that the later option, image, URL and
                   // drag-and-drop records attach to.
                   if(recordType.equals("so.Question"))
                   {
                    HashMap questions=new HashMap();
                    loadQuestions(map, questions );
                    banktosave.setQuestions(questions);continue;
                   }
                   else
                   if(recordType.equals("infomatrix") )
                   {
                    // The info matrix is stored as a finished HashMap and taken as it is; its
                    // props entry is not read.
                    HashMap infomatrix= (HashMap)map.get("data");
                    banktosave.setInfomatrix(infomatrix);continue;
                   }
                   else
                   if(recordType.equals("so.ImageInfo") )
                   {
                    HashMap imgs=new HashMap();
                    // The simple record types go through loadObjects with the static column list
                    // and are then keyed by id; when two rows share an id, the later one wins.
                    Collection col=loadObjects(ImageInfo.class, (ArrayList)imgData.get("props"), (ArrayList)map.get("data"));

                    for(ImageInfo ii:(Collection<ImageInfo>)col)
                    {
                        imgs.put(ii.getId(), ii);
                    }

                     banktosave.setImgs(imgs);continue;
                   }
                   else
                   if(recordType.equals("so.URLInfo") )
                   {
                    HashMap urls=new HashMap();
                    Collection col=loadObjects(UrlInfo.class, (ArrayList)urlData.get("props"), (ArrayList)map.get("data"));

                    for(Iterator it=col.iterator();it.hasNext();)
                    {
                        UrlInfo urlinfo=(UrlInfo)it.next();
                        urls.put(urlinfo.getId(), urlinfo);
                    }

                     banktosave.setUrls(urls);continue;
                   }
                   else
                   if(recordType.equals("qsmap") )
                   {
                    // The question-to-section rows are kept as the raw list and handed to a new
                    // QidSidMap to rebuild.
                    ArrayList qidsidmap=(ArrayList)map.get("data");
                    banktosave.setQuestionSectionMap(new QidSidMap());
                    banktosave.getQuestionSectionMap().loadQidSidMap(qidsidmap);continue;
                   }
                   else
                   if(recordType.equals("so.Section") )
                   {
                    HashMap sections=new HashMap();
                    Collection col=loadObjects(Section.class, (ArrayList)sectionData.get("props"), (ArrayList)map.get("data"));

                    for(Iterator it=col.iterator();it.hasNext();)
                    {
                        Section section=(Section)it.next();
                        sections.put(section.getId(), section);
                    }

                     banktosave.setSections(sections);continue;
                   }
                   else
                   if(recordType.equals("so.Author") )
                   {
                    HashMap authors=new HashMap();
                    Collection col=loadObjects(Author.class, (ArrayList)authorData.get("props"), (ArrayList)map.get("data"));

                    for(Iterator it=col.iterator();it.hasNext();)
                    {
                        Author author=(Author)it.next();
                        authors.put(author.getId(), author);
                    }

                     banktosave.setAuthors(authors);continue;
                   }
                   else
                   if(recordType.equals("so.ToughnessLevel") )
                   {
                    HashMap toughness=new HashMap();
                    Collection col=loadObjects(ToughnessLevel.class, (ArrayList)toughnessData.get("props"), (ArrayList)map.get("data"));

                    for(Iterator it=col.iterator();it.hasNext();)
                    {
                        ToughnessLevel tl=(ToughnessLevel)it.next();
                        toughness.put(tl.getId(), tl);
                    }

                     banktosave.setToughnessLevels(toughness);continue;
                   }
                   else
                   if(recordType.equals("so.StudyReference") )
                   {
                    HashMap studyref=new HashMap();
                    Collection col=loadObjects(StudyReference.class, (ArrayList)studyrefData.get("props"), (ArrayList)map.get("data"));

                    for(Iterator it=col.iterator();it.hasNext();)
                    {
                        StudyReference sref=(StudyReference)it.next();
                        studyref.put(sref.getId(), sref);
                    }

                     banktosave.setStudyrefs(studyref);continue;
                   }
                   else
                   if(recordType.equals("so.TestEnvironment") )
                   {
                    // Test environments stay a list in file order and are not keyed.
                    ArrayList testenvs=new ArrayList();
                    Collection col=loadObjects(TestEnvironment.class, (ArrayList)testenvData.get("props"), (ArrayList)map.get("data"));

                    for(Iterator it=col.iterator();it.hasNext();)
                    {
                        TestEnvironment tenv=(TestEnvironment)it.next();
                        testenvs.add(tenv);
                    }

                     banktosave.setTestEnvironments(testenvs);continue;
                   }
                   else
                   if(recordType.equals("so.TestCriteria") )
                   {
                    // criteria grouped by the name of their test environment
                    Map testcriteriamap=new HashMap();
                    List list=null;
                    // Criteria are saved as one flat list and regrouped here. Rows for
                    // environments x, x, y give x mapped to a two-entry list and y to a one-entry
                    // list, each in file order.
                    Collection col=loadObjects(QuestionSelection.class, (ArrayList)testcrtData.get("props"), (ArrayList)map.get("data"));

                    for(Iterator it=col.iterator();it.hasNext();)
                    {
                        QuestionSelection qs=(QuestionSelection)it.next();
                        list=(List)testcriteriamap.get(qs.getEnvname());
                        if(list==null)
                        {
                            list=new ArrayList(4);
                            testcriteriamap.put(qs.getEnvname(), list);
                        }
                        list.add(qs);
                    }
                    banktosave.setTestcriteria(testcriteriamap);



                   continue;
                   }
                   else
                   if(recordType.equals("questionimgmap") )
                   {
                    Object qid;
                    int imgid;
                    Question q=null;
                    // Each row is (question id, image id) and adds one id to that question; rows
                    // whose question id is not in the map are dropped.
                    ArrayList al=(ArrayList)map.get("data");
                    int len=al.size();
                    HashMap questions=banktosave.getQuestions();
                    int[]current=null;
                    for(int i=0;i<len;i++)
                    {
                        Object[]record=(Object[])al.get(i);
                        qid=record[0];
                        q=(Question)questions.get(qid);
                        if(q!=null)
                        {
                            current=q.getImgs();
                            imgid=(Integer)record[1];

                            // Appending copies into an array one longer: existing [4, 7] and row
                            // id 9 give [4, 7, 9], and a null or empty array becomes [9]. Ids come
                            // back in the order their rows were written.
                            if(current!=null && current.length>0)
                            {
                            int newarr[]=new int[current.length+1];
                            int i2;
                            for(i2=0;i2<current.length;i2++){newarr[i2]=current[i2];}
                            newarr[i2]=imgid;
                            q.setImgs(newarr);
                            }
                            else
                            {
                                current=new int[1];
                                current[0]=imgid;
                                q.setImgs(current);
                            }
                        }
                    }
                    continue;
                   }
                   else
                   if(recordType.equals("questionurlmap") )
                   {
                    Object qid;
                    int urlid;
                    Question q=null;
                    // Same append rule as the image map, applied to the question's URL ids.
                    ArrayList al=(ArrayList)map.get("data");
                    int len=al.size();
                    HashMap questions=banktosave.getQuestions();
                    int[]current=null;
                    for(int i=0;i<len;i++)
                    {
                        Object[]record=(Object[])al.get(i);
                        qid=record[0];
                        q=(Question)questions.get(qid);
                        if(q!=null)
                        {

                            current=q.getUrls();
                            urlid=(Integer)record[1];

                            if(current!=null && current.length>0)
                            {
                            int newarr[]=new int[current.length+1];
                            int i2;
                            for(i2=0;i2<current.length;i2++){newarr[i2]=current[i2];}
                            newarr[i2]=urlid;
                            q.setUrls(newarr);
                            }
                            else
                            {
                                current=new int[1];
                                current[0]=urlid;
                                q.setUrls(current);
                            }
                        }
                    }
                    continue;
                   }
                   else
                   if(recordType.equals("questionspecificpart") )
                   {
                    Object qid;
                    Question q=null;
                    // Each row is (question id, statement, short comment, correct, HTML), the
                    // layout writeQuestions produces. Rows are appended in file order, so option
                    // order is preserved.
                    ArrayList al=(ArrayList)map.get("data");
                    int len=al.size();
                    HashMap questions=banktosave.getQuestions();
                    SpecificPart sp=null;
                    Option option=null;
                    ArrayList options=null; 
                    for(int i=0;i<len;i++)
                    {
                        Object[]record=(Object[])al.get(i);
                        qid=record[0];
                        q=(Question)questions.get(qid);
                        if(q!=null)
                        {
                            sp=(SpecificPart)q.getSpecificPart();
                            // The first option row for a question creates its part from the type
                            // that loadQuestions has already set, together with an empty options
                            // list that this and later rows append to.
                            if(sp==null)
                            {
                                switch(q.getType()){

                                                case MCQ:
                                                                            sp=new McqPart();
                                                                            break;
                                                case SCQ:
                                                                            sp=new  ScqPart();
                                                                            break;
                                                case FIB:
                                                                            sp=new  FibPart();
                                                                            break;
                                                default:
                                                                            break;
                                                                    }
                                options=new ArrayList(6);
                                sp.setOptions(options);
                                q.setSpecificPart(sp);
                            }

                            List list=sp.getOptions();
                            option=new Option();
                            option.setStatement((String)record[1]);
                            option.setShortcomment((String)record[2]);
                            option.setCorrect((Boolean)record[3]);
                            option.setHTML((Boolean)record[4]);
                            list.add(option);
                        }
                    }
                   continue;
                   }
                   else
                   if(recordType.equals("so.DnDPanelInfo") )
                   {
                    Object qid;
                    DndPanelInfo dndpanelinfo=null;
                    Question q=null;
                    // Panel columns come from the record's own props and are matched by name to
                    // DndPanelInfo's declared fields; loadObject passes over any name with no such
                    // field.
                    ArrayList props=(ArrayList)map.get("props");
                    Field fields[]=loadFields( DndPanelInfo.class,props);
                    ArrayList al=(ArrayList)map.get("data");
                    int len=al.size();
                    HashMap questions=banktosave.getQuestions();
                    DndPart sp=null;
                    for(int i=0;i<len;i++)
                    {
                        Object[]record=(Object[])al.get(i);
                        qid=record[0];
                        q=(Question)questions.get(qid);
                        if(q!=null)
                        {
                            sp=(DndPart)q.getSpecificPart();
                            if(sp==null)
                            {
                                // A question with no part gets a new DndPart. Each row installs a
                                // new panel info, so if a question has several panel rows the last
                                // one is kept.
                                sp=new DndPart();
                                q.setSpecificPart(sp);
                            }
                            dndpanelinfo=new DndPanelInfo();
                            sp.setPanelInfo(dndpanelinfo);
                            loadObject(dndpanelinfo, fields, record);
                        }
                    }
                   continue;
                   }
                   else
                   if(recordType.equals("so.DnDComponentInfo") )
                   {
                    Object qid;
                    Collection col=null;
                    DesignElement dndcomponent=null;
                    DndPanelInfo dndpanelinfo=null;
                    Question q=null;
                    ArrayList props=(ArrayList)map.get("props");
                    // Components attach to the panel created by the so.DnDPanelInfo record, so
                    // that record must come earlier in the stream; writeQuestions writes it first.
                    // Questions with no part get no components.
                    Field fields[]=loadFields( DesignElement.class,props);
                    ArrayList al=(ArrayList)map.get("data");
                    int len=al.size();
                    HashMap questions=banktosave.getQuestions();
                    DndPart sp=null;
                    for(int i=0;i<len;i++)
                    {
                        Object[]record=(Object[])al.get(i);
                        qid=record[0];

                        q=(Question)questions.get(qid);
                        if(q!=null)
                        {
                            sp=(DndPart)q.getSpecificPart();
                            if(sp != null)
                            {
                             dndpanelinfo=sp.getPanelInfo();
                             col=dndpanelinfo.getComponents();
                             // A missing component collection is created as an ArrayList, which
                             // keeps components in file order.
                             if(col==null){col=new ArrayList(); dndpanelinfo.setComponents(col);}
                             dndcomponent=new DesignElement();
                             loadObject(dndcomponent,fields,record);
                             col.add(dndcomponent);

                            }
                        }
                    }
                   continue;
                   }
                   else
                   if(recordType.equals("dndassociations") )
                   {
                    Object qid;
                    HashMap associations=null;
                    DndPanelInfo dndpanelinfo=null;
                    Question q=null;

                    // Each row is (question id, name, value) and goes into the panel's association
                    // map. Questions without a part or panel are skipped, and a repeated name
                    // keeps its last value.
                    ArrayList al=(ArrayList)map.get("data");
                    int len=al.size();
                    HashMap questions=banktosave.getQuestions();
                    DndPart sp=null;
                    for(int i=0;i<len;i++)
                    {
                        Object[]record=(Object[])al.get(i);
                        qid=record[0];

                        q=(Question)questions.get(qid);
                        if(q!=null)
                        {
                            sp=(DndPart)q.getSpecificPart();
                            if(sp != null)
                            {
                             dndpanelinfo=sp.getPanelInfo();
                             if(dndpanelinfo!=null){
                                 associations=dndpanelinfo.getAssociations();
                                 if(associations==null){associations=new HashMap(); dndpanelinfo.setAssociations(associations);}
                                 associations.put((String)record[1], record[2]);
                                 }
                            }
                        }
                    }
                   }


        }//try
        catch(EOFException ioe)
        {
            // Reaching end of stream ends the body normally: updateMapForQuestionsWithNoSection
            // runs on the complete bank, the streams are closed, and progress jumps to 100 before
            // done is set.
            banktosave.updateMapForQuestionsWithNoSection();
            ois.close();fis.close();
                        setPercentdone((int)(100));
                        setDone(true);
            return;
            
        }

    }


}



/**
 * Every object stream this class reads is built here. Its resolveClass admits only classes whose
 * package is exactly java.lang or java.util, plus arrays of those or of primitives; any other
 * class fails with InvalidClassException. Bank objects are therefore stored only as maps, lists
 * and Object[] rows of such values.
 */
private static ObjectInputStream openObjectStream(InputStream in) throws IOException
{
    return new ObjectInputStream(in)
    {
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
        {
            String name=desc.getName();
            int dims=0;
            // Counts the leading '[' characters to strip array dimensions: "[[I" gives 2 with
            // element "I", and "[Ljava.lang.String;" gives 1 with element "Ljava.lang.String;".
            while(dims<name.length() && name.charAt(dims)=='['){dims++;}
            String element=name.substring(dims);
            if(dims>0)
            {
                // An object array has its L...; wrapper removed so the element class is checked; a
                // one-letter element is a primitive array and resolves without the package check.
                if(element.startsWith("L") && element.endsWith(";")){element=element.substring(1,element.length()-1);}
                else if(element.length()==1){return super.resolveClass(desc);}
            }
            // A name with no dot has an empty package and is rejected. The match is exact, so a
            // subpackage such as java.util.concurrent is rejected as well.
            int dot=element.lastIndexOf('.');
            String pkg=dot<0?"":element.substring(0,dot);
            if(!pkg.equals("java.lang") && !pkg.equals("java.util"))
            {throw new InvalidClassException(name,"class not permitted in bank file");}
            return super.resolveClass(desc);
        }
    };
}

/**
 * Builds Question objects from the record's rows, using the record's own props, and keys them by
 * qid. A second pass then sets each question's type from its itype column.
 */
private void loadQuestions(HashMap map, HashMap questions)
{

        ArrayList props=(ArrayList)map.get("props");
        //look up the fields and set them accessible
        Field fields[]=loadFields( Question.class,props);
        ArrayList al=(ArrayList)map.get("data");

            int len=al.size();
            Question q=null;

            Object[]record=null;

            for(int i=0;i<len;i++)
            {
                record=(Object[])al.get(i);
                q=new Question();
                loadObject(q, fields, record);
                // When two rows share a qid, the later one replaces the earlier in the map.
                questions.put(q.getQid(), q);

            }


            int qidpos=-1,typepos=-1;



            // Only column names are read here, to find where itype and qid sit; if there is no
            // itype column, no types are set.
            for(int i=0;i<props.size();i++)
            {
             String f[]=(String[])props.get(i);
             if(f[0].equals("itype")){typepos=i;}
             if(f[0].equals("qid")){qidpos=i;}
            }
            if(typepos==-1){return;}
            Question question=null;

            for(int i=0;i<len;i++)
            {
             record=(Object[])al.get(i);
             question=(Question)questions.get((String)record[qidpos]);

             // Codes 1 to 5 map to MCQ, SCQ, FIB, TF and DND, the reverse of the coding in
             // writeQuestions; any other code leaves the type unset.
             switch ((Integer)record[typepos])
             {


                 case 1:
                      question.setType(Question.QuestionType.MCQ);
                     break;
                 case 2:
                     question.setType(Question.QuestionType.SCQ);
                     break;
                 case 3:
                     question.setType(Question.QuestionType.FIB);
                     break;
                 case 4:
                     question.setType(Question.QuestionType.TF);
                     break;
                 case 5:
                     question.setType(Question.QuestionType.DND);
                     break;
                 default:
                     break;

             }

            }

}

/**
 * Writes the header to the file, builds the whole body in memory, compresses it into a jar and
 * writes it as one byte array, encrypted when the bank has a matching key pair. Failures inside
 * the try are printed and set the error flag instead of propagating, and the finally block closes
 * the file stream. Only exceptions from checkKeys, before the try, reach the caller.
 */
@Override
public void save1(QuestionBank banktosave,String file) throws Exception
{
   checkKeys(banktosave);
   try{     setDone(false);
            setError(false);

            this.banktosave=banktosave;
            System.out.println((new Date())+" :  Saving bank...");
            // Opening the file truncates it before any body is built, so a failure after this
            // point leaves whatever was already written.
            fos=new FileOutputStream(file);
            oos=new ObjectOutputStream(fos);
            // Header object 1 is the version tag, which the loader reads into versioninfile.
            oos.writeObject(version);

            //write the splash image

            int splashid=banktosave.getMetaData().getSplashimageid();
            // Header object 2 is the splash image bytes, looked up by the metadata's splash id; a
            // missing image, or one without data, writes null.
            ImageInfo imginfo=(ImageInfo)banktosave.getImgs().get(splashid);
            if(imginfo==null)
            {
                oos.writeObject(null);
            }
            else
            {
                byte[]ba=imginfo.getData();
                if(ba==null){ oos.writeObject(null); }
                else {oos.writeObject(ba); }

            }






            String bankpublickey=banktosave.getMetaData().getBankpublickey();
            String bankprivatekey=banktosave.getMetaData().getBankprivatekey();
            boolean encrypted=false;
            HashMap tempmap;
            Collection temps;



            // Header object 3 is the public key, written only when both keys are non-empty and
            // form a valid pair; otherwise it is null, which makes the loader expect an
            // unencrypted body. A mismatched pair throws, and the save is marked failed.
            if(bankpublickey==null || bankpublickey.length()<=0 || bankprivatekey==null || bankprivatekey.length()<=0)
            {oos.writeObject(null);}
            else
            {
            try{
                PrivateKey pk=SecurityUtil.parsePrivateKey(bankprivatekey);
                PublicKey puk=SecurityUtil.parsePublicKey(bankpublickey);
                boolean value=SecurityUtil.isKeyPairValid(puk, pk);
                if(value==false){throw new Exception("Bank Key and Provider key do not correspond to each other.");}
                oos.writeObject(bankpublickey);
                encrypted=true;
            }
            catch(Exception e){e.printStackTrace(); throw e;}
            }

            // The header stream is set aside, and the records go to a second object stream over a
            // byte buffer, so the body can be compressed and encrypted as a whole.
            ObjectOutputStream origOos=oos;

            ByteArrayOutputStream bos=new ByteArrayOutputStream();
            oos=new ObjectOutputStream(bos);

            // Question records go first because the loader attaches option, image, URL and
            // drag-and-drop rows to questions it has already read.
            writeQuestions(oos,this.banktosave);


            writeObjects(oos,  this.banktosave.getSections().values(),sectionData,Section.class);
            writeObjects(oos,  this.banktosave.getAuthors().values(),authorData,Author.class);
            writeObjects(oos,  this.banktosave.getToughnessLevels().values(),toughnessData,ToughnessLevel.class);
            writeObjects(oos,  this.banktosave.getImgs().values(),imgData,ImageInfo.class);
            writeObjects(oos,  this.banktosave.getUrls().values(),urlData,UrlInfo.class);
            writeObjects(oos,  this.banktosave.getStudyrefs().values(),studyrefData,StudyReference.class);
            writeObjects(oos,  this.banktosave.getTestEnvironments(),testenvData,TestEnvironment.class);


            //writeTestCriteria
                ArrayList criterialist=new ArrayList();
                // Criteria grouped per environment are flattened into one list, and the loader
                // regroups them by envname.
                Collection col=this.banktosave.getTestcriteria().values();
                for(Object o:col)
                {List l=(List)o;criterialist.addAll(l);}

                if(this.banktosave.getTestcriteria()!=null){writeObjects(oos,  criterialist,testcrtData,QuestionSelection.class);}




            //write infomatrix
                    try{
                        // A failure computing or writing the info matrix is printed and skipped,
                        // so the rest of the body is still saved without that record.
                        this.banktosave.computeInfoMatrix();
                        tempmap=new HashMap();
                        tempmap.put("cn", "infomatrix");
                        temps=new ArrayList();
                        temps.add(new String[]{"key" ,"java.lang.String"});
                        temps.add(new String[]{"valye" ,"Integer"});
                        tempmap.put("props",temps);
                        tempmap.put("data", this.banktosave.getInfomatrix());
                        oos.writeObject(tempmap);
                    }
                    catch(Exception e){e.printStackTrace();}




            writeQidSidMap(oos, this.banktosave);
            writeBankMeta(oos, this.banktosave);


            // Flushes the body stream so every record is in the buffer before it is copied out.
            oos.flush();

            byte[] batosave=bos.toByteArray();


            // The body becomes a jar with a single entry named data, the form the loader reads for
            // tag 1_2; the buffer capacity is only an initial guess.
            ByteArrayOutputStream bos1=new ByteArrayOutputStream(batosave.length*7/10);
            jos=new JarOutputStream(bos1);
            JarEntry je=new JarEntry("data");
            jos.putNextEntry(je);
            jos.write(batosave);
            jos.closeEntry();
            jos.flush();

            batosave=bos1.toByteArray();

            // Unencrypted, the jar bytes are the fourth and last object of the header stream.
            // Encrypted, they are encrypted with the private key and that array is written
            // instead, to be decrypted with the public key written above.
            if(encrypted==false)
                {
                    System.out.println((new Date())+" : Bank had no key. Saved without encryption.");
                    origOos.writeObject(batosave);
                    origOos.flush();
                    origOos.close();
                    fos.close();
                }
            else
            {
                PrivateKey pk=SecurityUtil.parsePrivateKey( this.banktosave.getMetaData().getBankprivatekey());
                ByteArrayOutputStream bos2=new ByteArrayOutputStream();
                SecurityUtil.encryptStream(new ByteArrayInputStream(batosave), bos2, pk);
                origOos.writeObject(bos2.toByteArray());
                origOos.flush();
                origOos.close();
                fos.close();
                bos.close();
                 System.out.println((new Date())+" : Bank saved with encryption.");
             }
                                    // Done is set only on success; on failure the error flag is
                                    // set and done stays false.
                                    setDone(true);
   } 

catch(Exception e){e.printStackTrace(); setError(true);}
finally{ try{ if(fos!=null){fos.close();} }catch(Exception e){} }


}

/**
 * Writes the metadata as one row in the shared descriptor, using the static column list. That list
 * has a public key column but no private key column, so the private key is not part of the body.
 * Errors are printed and the record is left out.
 */
private void writeBankMeta(ObjectOutputStream oos, QuestionBank banktosave)
{
               try{
                    BankMetaData bmd=banktosave.getMetaData();

                   ArrayList props=(ArrayList)bankmetaData.get("props");

                   Field fields[]=getFields( BankMetaData.class,props);

                   bankmetaData.put("data", flatten(bmd,fields));
                   oos.writeObject(bankmetaData);
               }
                catch(Exception ex){ex.printStackTrace();}

}

/**
 * Writes the question-to-section rows as QidSidMap returns them; errors are printed and the record
 * is left out.
 */
private void writeQidSidMap(ObjectOutputStream  oos, QuestionBank banktosave)
{

               try{
                    ArrayList  alr= banktosave.getQuestionSectionMap().getQidSidMap();
                    qsmapData.put("data", alr);
                    oos.writeObject(qsmapData);
               }
                catch(Exception ex){ex.printStackTrace();}

}


/**
 * Flattens each object into a row with the descriptor's static columns and writes the descriptor.
 * An IOException is rethrown unchecked, so save1 marks the save failed; any other error is printed
 * and the record is dropped.
 */
private void writeObjects(ObjectOutputStream oos, Collection col, HashMap map,Class clz)
{
  try{
        Iterator itimg=null;
        ArrayList tosave=new ArrayList(col.size()), props=(ArrayList)map.get("props");
        Field fields[]=getFields( clz,props);
        Object o;
        for(itimg=col.iterator();itimg.hasNext();)
        {
         o=itimg.next();
         tosave.add(flatten(o, fields));
        }
        map.put("data", tosave);
        oos.writeObject(map);
  } catch(Exception ex){ex.printStackTrace(); if(ex instanceof IOException) throw new RuntimeException(ex);}
}

/**
 * Makes one pass over the questions to collect the question rows and six side tables keyed by qid.
 * These are options for MCQ, SCQ and FIB; panel, component and association rows for DND; and image
 * and URL ids for any question that has them. It then writes the seven records, printing and
 * skipping any that fail.
 */
private void writeQuestions(ObjectOutputStream oos, QuestionBank banktosave)
{
        ArrayList questiondataList=new ArrayList(200);

        ArrayList  questionsanswerList=new ArrayList(200);
        ArrayList  dndPanelList=new ArrayList(200);
        ArrayList dndComponentList=new ArrayList(200);
        ArrayList dndAssociationsList=new ArrayList(200);
        ArrayList  questionImgList=new ArrayList(200);
        ArrayList  questionURLList=new ArrayList(200);


        Question q;
        Object[] rowdata=null;
        ArrayList questionProperties=(ArrayList)questionData.get("props");
        Field questionFields[]=getFields( Question.class,questionProperties);



                        SpecificPart sp;
                        List options;
                        Option option;


                        DndPanelInfo dndpanelinfo;
                        DndPart dndpart;
                        DesignElement dndComponent;

                        int imgids[];

                        // Rows follow the HashMap's iteration order, not the order questions were
                        // added.
                        Collection qs=banktosave.getQuestions().values();
                            for( Iterator it=qs.iterator();it.hasNext();)
                            {
                                q=(Question)it.next();

                                rowdata=  flatten(q,questionFields);

                                // index 13 is the "itype" property
                                switch(q.getType()){
                                case MCQ:
                                         rowdata[13]=1;
                                         break;
                                case SCQ:
                                         rowdata[13]=2;
                                         break;
                                case FIB:
                                         rowdata[13]=3;
                                         break;
                                case TF:
                                         rowdata[13]=4;
                                         break;
                                case DND:
                                         rowdata[13]=5;
                                         break;
                                default:
                                         break;
                                        }

                                questiondataList.add(rowdata);

                                // Options are collected only for MCQ, SCQ and FIB, so a TF
                                // question contributes no option rows.
                                switch(q.getType()){
                                case MCQ:
                                case SCQ:
                                case FIB:

                                    // A missing part or options list is created on the question
                                    // itself, so a save can change the bank in memory.
                                    sp=(SpecificPart)q.getSpecificPart();
                                    if(sp==null)
                                    {
                                            switch(q.getType()){

                                            case MCQ:
                                                        sp=new McqPart();
                                                        q.setSpecificPart(sp);
                                                        break;
                                            case SCQ:
                                                        sp=new  ScqPart();
                                                        q.setSpecificPart(sp);
                                                        break;
                                            case FIB:
                                                        sp=new  FibPart();
                                                        q.setSpecificPart(sp);
                                                        break;
                                            default:
                                                        break;
                                                                    }
                                   }
                                    options=sp.getOptions();
                                   if(options==null){options=new ArrayList();sp.setOptions(options);}

                                   for( Iterator it2=options.iterator();it2.hasNext();)
                                   {
                                    option=(Option)it2.next();
                                    // The five positions of an option row must stay in step with
                                    // the questionspecificpart handler in readBankBody, which
                                    // reads them by index.
                                    questionsanswerList.add(new Object[]
                                    {q.getQid(),option.getStatement(),option.getShortcomment(),option.isCorrect(),option.isHTML()});
                                   }
                                     break;
                                case DND:

                                            // A DND question missing its part or panel info gets
                                            // empty ones, so every DND question writes exactly one
                                            // panel row.
                                            dndpart=(DndPart)q.getSpecificPart();
                                            if(dndpart==null)
                                             {dndpart=new DndPart();dndpart.setPanelInfo(new DndPanelInfo());q.setSpecificPart(dndpart);}
                                            dndpanelinfo=dndpart.getPanelInfo();
                                            if(dndpanelinfo==null)
                                             {dndpanelinfo=new DndPanelInfo(); dndpart.setPanelInfo(dndpanelinfo);}

                                            // Panel row positions follow initDndProps: qid, image
                                            // data, width, height, title and the options-dependent
                                            // flag. The loader maps them by name through the
                                            // record's props.
                                            dndPanelList.add( new Object[]{q.getQid(),dndpanelinfo.getImagedata(),
                                                               dndpanelinfo.getWidth(),dndpanelinfo.getHeight(), dndpanelinfo.getTitle()
                                                                ,dndpanelinfo.isOptionsDependent()});



                                            Collection components=dndpanelinfo.getComponents();
                                             if(components!=null && components.size()>0)
                                             {
                                                for(Iterator it2=components.iterator();it2.hasNext();)
                                                {
                                                 dndComponent=(DesignElement)it2.next();
                                                 // Twelve columns, in the order given by
                                                 // initDndCompProps.
                                                 dndComponentList.add(new Object[]
                                                              {q.getQid(),dndComponent.getName(),dndComponent.getValue(),dndComponent.getType(),dndComponent.getWidth()
                                                                ,dndComponent.getHeight(),dndComponent.getLocationx(),dndComponent.getLocationy(),dndComponent.isMovable(),
                                                            dndComponent.isTargetable(),dndComponent.isReusable(), dndComponent.getData()});
                                                }
                                             }
                                            HashMap assocmap=dndpanelinfo.getAssociations();
                                             if(assocmap!=null && assocmap.size()>0)
                                             {
                                                for(Iterator it2=assocmap.entrySet().iterator();it2.hasNext();)
                                                {
                                                 Map.Entry entry=(Map.Entry)it2.next();
                                                 // Each association becomes (qid, key, value). The
                                                 // value is serialized as stored, so it must be of a
                                                 // class the loader's stream filter admits.
                                                 dndAssociationsList.add(new Object[]
                                                              {q.getQid(),entry.getKey(),entry.getValue()});
                                                }
                                             }



                                break;

                                default:
                                break;

                                        }//switch

                                      // Each image id becomes its own (qid, id) row; the loader's
                                      // append rebuilds the array in this order.
                                      if(q.getImgs()!=null)
                                        {
                                             imgids=q.getImgs();
                                            for( int i=0;i<imgids.length;i++)
                                            {

                                              questionImgList.add(new Object[]{q.getQid(),imgids[i]});

                                            }
                                        }

                                        if(q.getUrls()!=null)
                                        {
                                             imgids=q.getUrls();
                                            for( int i=0;i<imgids.length;i++)
                                            {

                                              questionURLList.add(new Object[]{q.getQid(),imgids[i]});

                                            }
                                        }




                            }



                            // The question record is written before the side tables, so the
                            // loader's question map is filled before they are read; the panel
                            // record also comes before the component and association records that
                            // attach to panels.
                            questionData.put("data",questiondataList);
                            try{oos.writeObject(questionData);}
                            catch(Exception e){e.printStackTrace();}

                            questionSpecificPartData.put("data",questionsanswerList);
                            try{oos.writeObject(questionSpecificPartData);}
                            catch(Exception e){e.printStackTrace();}

                            dndData.put("data",dndPanelList);
                            try{oos.writeObject(dndData);}
                            catch(Exception e){e.printStackTrace();}

                            dndCompData.put("data",dndComponentList);
                            try{oos.writeObject(dndCompData);}
                            catch(Exception e){e.printStackTrace();}

                            dndAssociationData.put("data",dndAssociationsList);
                            try{oos.writeObject(dndAssociationData);}
                            catch(Exception e){e.printStackTrace();}

                            questionImgData.put("data",questionImgList);
                            try{oos.writeObject(questionImgData);}
                            catch(Exception e){e.printStackTrace();}

                            questionURLData.put("data",questionURLList);
                            try{oos.writeObject(questionURLData);}
                            catch(Exception e){e.printStackTrace();}


}

 /**
  * Column lists for the record types: entry 0 of each pair is the field name used for lookup, and
  * entry 1 is a type label that is written into the file but not read by this class.
  */
 private static void initQsmapProps()
    {
        qsmapData.put("cn", "qsmap");
        ArrayList props=new ArrayList();
        // Each qsmap row pairs a question id with a section id, as QidSidMap produces it.
        props.add(new String[]{"qid" ,"java.lang.String"});
        props.add(new String[]{"sectionid" ,"int"});
        qsmapData.put("props",props);
    }       


private static void initToughnessProps()
{
        toughnessData.put("cn", "so.ToughnessLevel");
        ArrayList props=new ArrayList();
        props.add(new String[]{"id" ,"int"});
        props.add(new String[]{"name" ,"java.lang.String"});

        toughnessData.put("props",props);

}

private static void initSectionProps()
{
        sectionData.put("cn", "so.Section");
        ArrayList props=new ArrayList();
        props.add(new String[]{"id" ,"int"});
        props.add(new String[]{"name" ,"java.lang.String"});
        props.add(new String[]{"examobjectives" ,"java.lang.String"});
        props.add(new String[]{"html" ,"boolean"});
        sectionData.put("props",props);

}

private static void initAuthorProps()
{
        authorData.put("cn", "so.Author");
        ArrayList props=new ArrayList();
        props.add(new String[]{"id" ,"int"});
        props.add(new String[]{"name" ,"java.lang.String"});
        props.add(new String[]{"passwd" ,"java.lang.String"});
        props.add(new String[]{"otherinfo" ,"java.lang.String"});
        props.add(new String[]{"admin" ,"boolean"});
        authorData.put("props",props);

}

private static void initImgProps()
{
        imgData.put("cn", "so.ImageInfo");
        ArrayList props=new ArrayList();
        props.add(new String[]{"id" ,"int"});
        props.add(new String[]{"name" ,"java.lang.String"});
        // bytearray is a label of this format, not a Java type name; like every label here, it is
        // only carried in the file.
        props.add(new String[]{"data" ,"bytearray"});
        imgData.put("props",props);

}

private static void initUrlProps()
{
        urlData.put("cn", "so.URLInfo");
        ArrayList props=new ArrayList();
        props.add(new String[]{"id" ,"int"});
        props.add(new String[]{"name" ,"java.lang.String"});
        props.add(new String[]{"url" ,"java.lang.String"});
        urlData.put("props",props);

}

private static void initStudyrefProps()
{
        studyrefData.put("cn", "so.StudyReference");
        ArrayList props=new ArrayList();
        props.add(new String[]{"id" ,"int"});
        props.add(new String[]{"type" ,"int"});
        props.add(new String[]{"name" ,"java.lang.String"});
        props.add(new String[]{"data" ,"java.lang.String"});
        studyrefData.put("props",props);

}



/**
 * Names must match BankMetaData's declared fields. A name that does not match is dropped silently
 * on both save and load, because getFields leaves a null slot for it.
 */
private static void initBankMetaProps()
{
        bankmetaData.put("cn", "so.BankMetaData");
        ArrayList props=new ArrayList();
        props.add(new String[]{"companyname" ,"java.lang.String"});
        props.add(new String[]{"companyurl" ,"java.lang.String"});
        props.add(new String[]{"companycontact" ,"java.lang.String"});
        props.add(new String[]{"bankname" ,"java.lang.String"});
        props.add(new String[]{"bankid" ,"java.lang.String"});
        props.add(new String[]{"qidPrefix" ,"java.lang.String"});
        props.add(new String[]{"qidLogic" ,"java.lang.String"});
        props.add(new String[]{"majorversion" ,"java.lang.String"});
        props.add(new String[]{"minorversion" ,"java.lang.String"});
        props.add(new String[]{"homepageurl" ,"java.lang.String"});
        props.add(new String[]{"serverurl" ,"java.lang.String"});
        props.add(new String[]{"updateurl" ,"java.lang.String"});
        props.add(new String[]{"maxqid" ,"int"});
        props.add(new String[]{"imageid" ,"int"});
        props.add(new String[]{"splashimageid" ,"int"});
        props.add(new String[]{"licensed" ,"boolean"});
        props.add(new String[]{"onlinelicensing" ,"boolean"});
        props.add(new String[]{"licenseurl" ,"java.lang.String"});
        props.add(new String[]{"licenseurlalt" ,"java.lang.String"});
        props.add(new String[]{"licenseparams" ,"java.lang.String"});
        props.add(new String[]{"bankpublickey" ,"java.lang.String"});
        props.add(new String[]{"bigimageid" ,"int"});
        props.add(new String[]{"passpercent" ,"int"});
        props.add(new String[]{"banknotes" ,"java.lang.String"});
        props.add(new String[]{"chatserverurl" ,"java.lang.String"});
        props.add(new String[]{"toughnesslabel" ,"java.lang.String"});
        props.add(new String[]{"sectionlabel" ,"java.lang.String"});
        props.add(new String[]{"minetsviewerversion" ,"java.lang.String"});
        bankmetaData.put("props",props);

}

private static void initTestEnvProps()
{
        testenvData.put("cn", "so.TestEnvironment");
        ArrayList props=new ArrayList();
        props.add(new String[]{"name" ,"java.lang.String"});
        props.add(new String[]{"passpercent" ,"double"});
        props.add(new String[]{"description" ,"java.lang.String"});
        props.add(new String[]{"shownoc" ,"boolean"});
        props.add(new String[]{"enforcesecsperq" ,"boolean"});
        props.add(new String[]{"overridetest" ,"boolean"});
        props.add(new String[]{"instanteval" ,"boolean"});

        props.add(new String[]{"showcurrentscore" ,"boolean"});

        props.add(new String[]{"allowuserstocreatetests" ,"boolean"});
        props.add(new String[]{"secsperq" ,"int"});
        props.add(new String[]{"enforceduration" ,"boolean"});

        testenvData.put("props",props);

}

private static void initTestCrtProps()
{
        testcrtData.put("cn", "so.TestCriteria");
        ArrayList props=new ArrayList();
        props.add(new String[]{"type" ,"int"});
        props.add(new String[]{"envname" ,"java.lang.String"});
        props.add(new String[]{"name" ,"java.lang.String"});
        props.add(new String[]{"comments" ,"java.lang.String"});
        props.add(new String[]{"toughnesslevels" ,"[I"});
        props.add(new String[]{"nOQ" ,"int"});
        props.add(new String[]{"sectionranges" ,"[[I"});
        props.add(new String[]{"questionIds" ,"[Ljava.lang.String;"});
        props.add(new String[]{"disabled" ,"boolean"});
        props.add(new String[]{"deletable" ,"boolean"});
        props.add(new String[]{"onlineparams" ,"java.lang.String"});
        props.add(new String[]{"onlinedesc" ,"java.lang.String"});
        props.add(new String[]{"alternateURL" ,"java.lang.String"});
        props.add(new String[]{"useserverurl" ,"boolean"});
        props.add(new String[]{"excludeQids" ,"[Ljava.lang.String;"});
        testcrtData.put("props",props);

}

private static void initDndProps()
{
        dndData.put("cn", "so.DnDPanelInfo");
        ArrayList props=new ArrayList();
        props.add(new String[]{"qid" ,"java.lang.String"});
        props.add(new String[]{"imagedata" ,"bytearray"});
        props.add(new String[]{"width" ,"int"});
        props.add(new String[]{"height" ,"int"});
        props.add(new String[]{"title" ,"java.lang.String"});
        props.add(new String[]{"optionsDependent" ,"boolean"});
                       
        dndData.put("props",props);

}

private static void initDndCompProps()
{
        dndCompData.put("cn", "so.DnDComponentInfo");
        ArrayList props=new ArrayList();
        props.add(new String[]{"qid" ,"java.lang.String"});
        props.add(new String[]{"name" ,"java.lang.String"});
        props.add(new String[]{"value" ,"java.lang.String"});
        props.add(new String[]{"type" ,"java.lang.String"});
        props.add(new String[]{"width" ,"int"});
        props.add(new String[]{"height" ,"int"});
        props.add(new String[]{"locationx" ,"int"});
        props.add(new String[]{"locationy" ,"int"});
        props.add(new String[]{"movable" ,"boolean"});
        props.add(new String[]{"targetable" ,"boolean"});
        props.add(new String[]{"reusable" ,"boolean"});
        props.add(new String[]{"data" ,"bytearray"});
        dndCompData.put("props",props);

}

private static void initDndAssocProps()
{
        dndAssociationData.put("cn", "dndassociations");
        ArrayList props=new ArrayList();
        props.add(new String[]{"qid" ,"java.lang.String"});
        props.add(new String[]{"name" ,"java.lang.String"});
        props.add(new String[]{"value" ,"java.lang.Object"});

                       
        dndAssociationData.put("props",props);

}


/**
 * Besides the question columns, fills the descriptors for the image map, the URL map and the
 * option records. itype must stay at position 13 of this list, because writeQuestions writes the
 * type code by that index.
 */
private static void initQuestionProps()
{
        questionData.put("cn", "so.Question");
        ArrayList props=new ArrayList();
        props.add(new String[]{"qid" ,"java.lang.String"});
        props.add(new String[]{"toughness" ,"int"});
        props.add(new String[]{"problemstatement" ,"java.lang.String"});
        props.add(new String[]{"HTML" ,"boolean"});
        props.add(new String[]{"exhibit" ,"java.lang.String"});
        props.add(new String[]{"exhibitHTML" ,"boolean"});
        props.add(new String[]{"explHTML" ,"boolean"});
        props.add(new String[]{"explanation" ,"java.lang.String"});
        props.add(new String[]{"authorNotes" ,"java.lang.String"});
        props.add(new String[]{"authorid" ,"int"});
        props.add(new String[]{"lastupdatedbyid" ,"int"});
        props.add(new String[]{"creationtimestamp" ,"long"});
        props.add(new String[]{"lutimestamp" ,"long"});
        props.add(new String[]{"itype" ,"int"});
        props.add(new String[]{"exhibitSizeW" ,"int"});
        props.add(new String[]{"exhibitSizeH" ,"int"});

        questionData.put("props",props);

        questionImgData.put("cn", "questionimgmap");
        props=new ArrayList();
        props.add(new String[]{"qid" ,"int"});
        props.add(new String[]{"imgid" ,"int"});
        questionImgData.put("props",props);

        questionURLData.put("cn", "questionurlmap");
        props=new ArrayList();
        props.add(new String[]{"qid" ,"int"});
        props.add(new String[]{"urlid" ,"int"});             
        questionURLData.put("props",props);

        questionSpecificPartData.put("cn", "questionspecificpart");
        props=new ArrayList();
        props.add(new String[]{"qid" ,"int"});
        props.add(new String[]{"statement" ,"java.lang.String"});
        props.add(new String[]{"shortcomment" ,"java.lang.String"});
        props.add(new String[]{"correct" ,"boolean"});
        props.add(new String[]{"HTML" ,"boolean"});
        questionSpecificPartData.put("props",props);
}

/**
 * Looks up each named field among clz's own declared fields, not inherited ones, and makes it
 * accessible. A missing name leaves null at that index, so the array always has one slot per
 * column and positions stay aligned with rows.
 */
public static  Field[] getFields(Class clz,ArrayList props)
{

       Field fields[]=new Field[props.size()];
       for(int i=0;i<props.size();i++)
       {
        String[] f=(String[])props.get(i);
        try{
            fields[i]=clz.getDeclaredField(f[0]);
           fields[i].setAccessible(true);
    }
        catch(Exception e){ }
        }
       return fields;
    }

 /**
  * Reads the fields into a row of the same length; a null slot or a failed read leaves null, so
  * the column count never changes.
  */
 public static Object[] flatten(Object object, Field[] fields)
 {
     Object[]objs=new Object[fields.length];

    for(int i=0;i<objs.length;i++)
    {
        try{
          if(fields[i]!=null){
              objs[i]=fields[i].get(object);
                            }
        }
        catch(Exception e){e.printStackTrace();}
    }
    return objs;
  }

 /**
  * Same lookup as getFields; used by the readers whose columns come from the file's own props.
  */
 public static  Field[] loadFields(Class clz,ArrayList props)
{

       Field fields[]=new Field[props.size()];
       for(int i=0;i<props.size();i++)
       {
        String[] f=(String[])props.get(i);
        try{
            fields[i]=clz.getDeclaredField(f[0]);
            fields[i].setAccessible(true);
    }
        catch(Exception e){ }
        }
       return fields;
    }

 /**
  * Creates one instance per row through the class's no-argument constructor and fills it with
  * loadObject. An exception stops the loop, but the objects built so far are still returned.
  */
 public static Collection loadObjects(Class clz, ArrayList props, ArrayList data)
{

      ArrayList al=new  ArrayList();
      Field fields[]=getFields(clz,props);
        try
        {
        Object[] record=null; Object o=null;
            for(Iterator it=data.iterator();it.hasNext();)
            {
                record=(Object[])it.next();
                o=clz.newInstance();
               loadObject(o, fields, record);
               al.add(o);

            }
        }catch(Exception e){e.printStackTrace();}
       return al;
    }

 /**
  * Sets each non-null field from the same index of the row, with wrapper values unboxed into
  * primitive fields. A failure for a field, including a wrong type or a row shorter than the field
  * array, is ignored, and that field keeps its prior value.
  */
 public static void loadObject(Object obj,Field[] flds , Object[] data)
 {

    Field f=null;
    int size=flds.length;

                 for(int i=0;i<size;i++)
                 {
                  f=flds[i];
                  if(f!=null)
                  {
                    try{

                         f.set(obj, data[i]);
                       }
                    catch (Exception ex){}
                  }
                 }
  }


public static void generateMetaInfo(Class clz)
{
      Field fields[]=clz.getDeclaredFields();
      for(int i=0;i<fields.length;i++)
      {
      }
}


/**
 * Loads a bank through testload and saves it again under a name carrying the current version tag,
 * a round trip through both paths.
 */
public static void main(String[] args) throws Exception
{
 QuestionBank bank = testload();

 BankFileStore store = new BankFileStore();
 store.save1(bank, "c:\\temp\\testetsfile" + "_version_" + store.version + ".ets");
}



/*for testing*/
public static void testsave() throws Exception
{
// Builds a one-question bank with two options and image and URL ids 1 to 3, then hands it to
// BankWriter for saving.
QuestionBank bank=new QuestionBank();
HashMap questions=bank.getQuestions();
Question q=new Question();
q.setQid("qid123");
q.setProblemstatement("test problem");
McqPart mp=new McqPart();
ArrayList options=new ArrayList();
Option op=new Option();
op.setStatement("test option");
op.setShortcomment("test comment");
op.setCorrect(true);
options.add(op);
op=new Option();
op.setStatement("option 2");
op.setShortcomment("comment 2");
op.setCorrect(false);
options.add(op);
mp.setOptions(options);
q.setSpecificPart(mp);
q.setExplanation("test explanation");
questions.put("qid123",q);

q.setImgs(new int[]{1,2,3});
 q.setUrls(new int[]{1,2,3});


BankWriter bs=new BankWriter();
bs.save1(bank, "c:\\temp\\test.ets");

}


public static QuestionBank testload() throws Exception
{
 String file = "c:\\temp\\scmad_trial_1_0.ets";

  {
   // Waits by polling isDone every half second, as any caller of a background load must, then
   // prints each question and the info matrix.
   BankLoader g = BankLoader.load(file);
   
   while(!g.isDone()){Thread.sleep(500);}
   QuestionBank bank = g.getBank();
   Collection c = bank.getQuestions().values();
   for(Iterator it = c.iterator(); it.hasNext(); )
   {
    Object o = it.next();
    System.out.println(o);
   }
   System.out.println(bank.getInfomatrix());
   return bank;
  }
}

}
