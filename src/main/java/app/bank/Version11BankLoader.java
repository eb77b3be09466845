/*
 * Reads and writes question banks in the "1_1" file layout. A file holds a Java-serialized header
 * (version string, splash image bytes, bank public key or null) followed by one byte array. That
 * array is a single-entry jar, encrypted with the bank's private key when the bank has a key pair.
 * Inside the jar the bank is a run of HashMaps, each with a "cn" record name, a "props" list of
 * [field name, type] pairs and a "data" list of rows copied to and from objects by reflection.
 * Saving flattens objects into rows through the static per-record maps; loading reads the header,
 * unwraps the body and rebuilds objects row by row, either on a background thread or in the
 * caller's thread.
 */
package app.bank;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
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
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import app.browser.util.SecurityUtil;

/**
 * Instances hold the streams and the bank for one load or save at a time; the record-description
 * maps below are static and so are shared by every instance.
 */
public class Version11BankLoader extends BankLoader{

	/**
	 * Public key text read from the file header by load1 or loadComplete; a non-null, non-empty
	 * value makes readBank decrypt the body.
	 */
	String key;
	
	/**
	 * Version tag written as the first header object by save1; readBank compares the tag read from
	 * a file against the same literal to decide whether to unpack a jar.
	 */
	String version="1_1";
	
	int totalfilesize,currentsize; 
	
	/**
	 * The streams are fields so that the background thread started by load1 keeps using the ones
	 * opened in the caller's thread.
	 */
	FileInputStream fis;
	
	JarInputStream jis;
	
	ObjectInputStream ois;
	
	FileOutputStream fos;
	
	JarOutputStream jos;
	
	ObjectOutputStream oos; 
	
	/**
	 * The bank passed to save1 or built by readBank; getBank returns it, and during a background
	 * load it is replaced at the start of readBank and filled as records arrive.
	 */
	QuestionBank banktosave;
	
	/**
	 * Version tag read from the file header; stays empty until a header has been read.
	 */
	String versioninfile="";
	
	/**
	 * Each static map describes one record kind: "cn" names it and "props" lists [field name,
	 * type] pairs in column order. The save methods put a fresh "data" entry into the same map
	 * before writing it, so the map itself is the record object written to the stream.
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
	 * Limits deserialization to classes in java.lang and java.util (not their subpackages) and to
	 * app with all its subpackages; the trailing !* rejects every other class.
	 */
	private static final ObjectInputFilter BANK_STREAM_FILTER=
		ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;app.**;!*");
	
	/**
	 * Every ObjectInputStream that reads bank data, header and body alike, is opened here, so the
	 * class filter is in place before the first readObject.
	 */
	private static ObjectInputStream openBankStream(InputStream in) throws IOException {
		ObjectInputStream stream=new ObjectInputStream(in);
		stream.setObjectInputFilter(BANK_STREAM_FILTER);
		return stream;
	}
	
	@Override
	public QuestionBank getBank() {
		return this.banktosave;
	}
	
	
	
	/**
	 * Reads the header in the caller's thread, so a missing file or a bad header throws here after
	 * the file is closed. The body is then read on a minimum-priority thread and the loader is
	 * returned at once; callers poll isDone, as testload does, and then check the error flag. The
	 * header must be version, splash bytes and key, in the order save1 writes them.
	 */
	@Override
	public BankLoader load1(String fname) throws Exception{
		setPercentdone(0);
		setDone(false);
		setError(false);
		fis=new FileInputStream(fname);
		try{
		totalfilesize=fis.available();
		ois=openBankStream(fis );
		versioninfile=(String)ois.readObject();
		setInitdata((byte[])ois.readObject());
		key=(String)ois.readObject();
		currentsize=ois.available();
		}catch(Exception e){fis.close(); throw e;}
		// Failures in the body read are reported only through the error and done flags; the
		// finally closes the file whether or not readBank already did.
		Thread t=new Thread(){
			public void run(){
				try{
					readBank();
				}catch(Exception e){
					e.printStackTrace();
					setError(true);
					setDone(true);
				}finally{
					try{fis.close();}catch(Exception e){}
				}
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	
		return this;
	}
	
	/**
	 * Same header read as load1, but readBank runs in the caller's thread, so body errors reach
	 * the caller as exceptions instead of flags, and the file is closed before any return or
	 * throw.
	 */
	@Override
	public BankLoader loadComplete(String fname) throws Exception {
		setPercentdone(0);
		setDone(false);
		setError(false);
		fis=new FileInputStream(fname);
		try{
		totalfilesize=fis.available();
		ois=openBankStream(fis );
		versioninfile=(String)ois.readObject();
		setInitdata((byte[])ois.readObject());
		key=(String)ois.readObject();
		currentsize=ois.available();
		readBank();
		}finally{
			try{fis.close();}catch(Exception e){}
		}
		return this;
		
	}


	/**
	 * Unwraps the body into an object stream, then reads record maps until the stream ends,
	 * dispatching on each map's "cn". Order matters: rows for question images, URLs, options and
	 * DnD parts look questions up in banktosave, so the so.Question record has to come first.
	 * save1 ensures this by calling writeQuestions before any other writer. Rows whose qid is not
	 * found are dropped.
	 */
	private void readBank() throws Exception {
		// Yields once so other threads get a turn before the long, minimum-priority read begins.
		Thread.yield();
		banktosave=new QuestionBank();
		if(key!=null && key.length()>0){
			PublicKey publickey=SecurityUtil.parsePublicKey(key);
			// With a key, the next header object is the encrypted body as one byte array; it is
			// decrypted with the public key parsed from the header.
			byte[] ar=(byte[])ois.readObject();
			byte[] plainbytes=SecurityUtil.decryptStream(new ByteArrayInputStream(ar), publickey);
			// The header stream is not needed once the body is in memory; closing it also closes
			// the file stream beneath it.
			ois.close();
			if(versioninfile.equals("1_1")){
				// the decrypted body is a jar holding a single entry with the serialized records
				jis=new JarInputStream(new ByteArrayInputStream(plainbytes));
				// Positions the stream at the single entry written by save1, and the byte-by-byte
				// loop reads that entry to its end. The buffer starts at twice the packed size
				// only as a growth hint, e.g. 40000 bytes for a 20000-byte jar.
				jis.getNextJarEntry();
				ByteArrayOutputStream baos=new ByteArrayOutputStream(plainbytes.length*2);
				int i=-1;
				while((i=jis.read())!=-1){
					baos.write(i);		
				}
				byte[] regular=baos.toByteArray();
				ois=openBankStream(new ByteArrayInputStream(regular));
			}else{
				// Bodies tagged with any other version are taken as a plain serialized stream
				// without a jar.
				ois=openBankStream(new ByteArrayInputStream(plainbytes));
			}
		}else{
			// Without a key and with tag 1_1, the body is the next object in the header stream, a
			// jar byte array unpacked as above; other tags read the records straight from the
			// header stream.
			if(versioninfile.equals("1_1")){
				byte[] zippedbytes=(byte[])ois.readObject();
				jis=new JarInputStream(new ByteArrayInputStream(zippedbytes));
				jis.getNextJarEntry();
				ByteArrayOutputStream baos=new ByteArrayOutputStream(zippedbytes.length*2);
				int i=-1;
				while((i=jis.read())!=-1){
					baos.write(i);		
				}
				byte[] regular=baos.toByteArray();
				ois=openBankStream(new ByteArrayInputStream(regular));
			}			
		}
		// read record maps until the stream ends
		while(true){
			Field[] fields;
			ArrayList proplist;
			Object[] vals;
			Collection coll;
			ArrayList rows;
			HashMap coll1;
			HashMap submap;
			// Only EOFException ends the loop; any other failure, such as a map of a different
			// shape, leaves the method and reaches the caller.
			try{
				Object o=ois.readObject();
				HashMap m=(HashMap)o;
				String n=(String)m.get("cn");
				// Maps without a record name are skipped.
				if(n==null)continue;
				// Bank metadata columns come from the static bankmetaData props, not from the
				// record, so the file's column order must match initBankMetaMeta.
				if(n.equals("so.BankMetaData")){
					BankMetaData bmd=new BankMetaData();
					fields=this.getFields(BankMetaData.class,(ArrayList)bankmetaData.get("props"));
					vals=(Object[])m.get("data");
					loadObject(bmd,fields,vals);
					banktosave.setMetaData(bmd);
				}
				// Builds the question map from scratch; records read later attach images, URLs and
				// parts to these Question objects.
				if(n.equals("so.Question")){
					HashMap questions=new HashMap();
					loadQuestion(m,questions);
					banktosave.setQuestions(questions);
					continue;
				}
				// The info matrix is stored exactly as read; its props are not consulted.
				if(n.equals("infomatrix")){
					submap=(HashMap)m.get("data");
					banktosave.setInfomatrix(submap);
					continue;
				}
				// Image, URL, section, author, toughness and study-reference records are rebuilt
				// through loadObjects with the static props and then keyed by getId; when two rows
				// share an id, the last row is kept.
				if(n.equals("so.ImageInfo")){
					submap=new HashMap();
					coll=loadObjects(ImageInfo.class,(ArrayList)imgData.get("props"),(ArrayList)m.get("data"));
					Iterator imgiter=coll.iterator();
					while(imgiter.hasNext()){
						ImageInfo ii=(ImageInfo)imgiter.next();
						submap.put(ii.getId(),ii);
					}
					this.banktosave.setImgs(submap);
					continue;
				}
				if(n.equals("so.URLInfo")){
					submap=new HashMap();
					coll=loadObjects(UrlInfo.class,(ArrayList)urlData.get("props"),(ArrayList)m.get("data"));
					Iterator iter=coll.iterator();
					while(iter.hasNext()){
						UrlInfo ii=(UrlInfo)iter.next();
						submap.put(ii.getId(),ii);
					}
					this.banktosave.setUrls(submap);
					continue;
				}
				// Rows go into a fresh QidSidMap, replacing any earlier one.
				if(n.equals("qsmap")){
					rows=(ArrayList)m.get("data");
					banktosave.setQuestionSectionMap(new QidSidMap());
					banktosave.getQuestionSectionMap().loadQidSidMap(rows);
					continue;
				}
				if(n.equals("so.Section")){
					coll1=new HashMap();
					coll=loadObjects(Section.class,(ArrayList)sectionData.get("props"),(ArrayList)m.get("data"));
					Iterator iter=coll.iterator();
					while(iter.hasNext()){
						Section ii=(Section)iter.next();
						coll1.put(ii.getId(),ii);
					}
					this.banktosave.setSections(coll1);
					continue;
				}
				if(n.equals("so.Author")){
					coll1=new HashMap();
					coll=loadObjects(Author.class,(ArrayList)authorData.get("props"),(ArrayList)m.get("data"));
					Iterator iter=coll.iterator();
					while(iter.hasNext()){
						Author ii=(Author)iter.next();
						coll1.put(ii.getId(),ii);
					}
					this.banktosave.setAuthors(coll1);
					continue;
				}
				if(n.equals("so.ToughnessLevel")){
					coll1=new HashMap();
					coll=loadObjects(ToughnessLevel.class,(ArrayList)toughnessData.get("props"),(ArrayList)m.get("data"));
					Iterator iter=coll.iterator();
					while(iter.hasNext()){
						ToughnessLevel ii=(ToughnessLevel)iter.next();
						coll1.put(ii.getId(),ii);
					}
					this.banktosave.setToughnessLevels(coll1);
					continue;
				}
				if(n.equals("so.StudyReference")){
					coll1=new HashMap();
					coll=loadObjects(StudyReference.class,(ArrayList)studyrefData.get("props"),(ArrayList)m.get("data"));
					Iterator iter=coll.iterator();
					while(iter.hasNext()){
						StudyReference ii=(StudyReference)iter.next();
						coll1.put(ii.getId(),ii);
					}
					this.banktosave.setStudyrefs(coll1);
					continue;
				}
				// Test environments are kept as a list in file order, not keyed.
				if(n.equals("so.TestEnvironment")){
					ArrayList testenvs=new ArrayList();
					coll=loadObjects(TestEnvironment.class,(ArrayList)testenvData.get("props"),(ArrayList)m.get("data"));
					Iterator iter=coll.iterator();
					while(iter.hasNext()){
						TestEnvironment ii=(TestEnvironment)iter.next();
						testenvs.add(ii);
					}
					this.banktosave.setTestEnvironments(testenvs);
					continue;
				}
				// Criteria rows become QuestionSelection objects grouped by environment name, e.g.
				// three rows with envname A, B, A give {A=[first, third], B=[second]}; each new
				// list starts with room for four.
				if(n.equals("so.TestCriteria")){
					List tt;
					String key;
					coll1=new HashMap();
					coll=loadObjects(QuestionSelection.class,(ArrayList)testcrtData.get("props"),(ArrayList)m.get("data"));
					Iterator iter=coll.iterator();
					while(iter.hasNext()){
						QuestionSelection ii=(QuestionSelection)iter.next();
						key=ii.getEnvname();
						tt=(List)coll1.get(key);
						if(tt==null){
							tt=new ArrayList(4);
							coll1.put(key,tt);
						}
						tt.add(ii);
					}
					this.banktosave.setTestcriteria(coll1);
					continue;
				}
				// Each row [qid, image id] appends one id to the question's image array by copying
				// into an array one longer, e.g. {4, 7} plus a row with 9 gives {4, 7, 9}; a null
				// or empty array becomes a one-element array.
				if(n.equals("questionimgmap")){
					rows=(ArrayList)m.get("data");
					int s=rows.size();
					HashMap questions=banktosave.getQuestions();
					for(int j=0;j<s;j++){
						Object[] qrows=(Object[])rows.get(j);
						Question q=(Question)questions.get(qrows[0]);
						if(q!=null){
							int[] imgids=q.getImgs();
							if(imgids!=null && imgids.length>0){
								int[] nimgids=new int[imgids.length+1];
								int k;
								for(k=0;k<imgids.length;k++) nimgids[k]=imgids[k];
								nimgids[k]=((Integer)qrows[1]).intValue();
								q.setImgs(nimgids);
							}else{
								int[] nimgids=new int[1];
								nimgids[0]=((Integer)qrows[1]).intValue();
								q.setImgs(nimgids);
							}
						}
					}
					continue;
				}
				// URL rows extend the question's URL id array one id per row, in the same way as
				// image rows.
				if(n.equals("questionurlmap")){
					rows=(ArrayList)m.get("data");
					int s=rows.size();
					HashMap questions=banktosave.getQuestions();
					for(int j=0;j<s;j++){
						Object[] qrows=(Object[])rows.get(j);
						Question q=(Question)questions.get(qrows[0]);
						if(q!=null){
							int[] urlids=q.getUrls();
							if(urlids!=null && urlids.length>0){
								int[] nurlids=new int[urlids.length+1];
								int k;
								for(k=0;k<urlids.length;k++) nurlids[k]=urlids[k];
								nurlids[k]=((Integer)qrows[1]).intValue();
								q.setUrls(nurlids);
							}else{
								int[] nurlids=new int[1];
								nurlids[0]=((Integer)qrows[1]).intValue();
								q.setUrls(nurlids);
							}
						}
					}
					continue;
				}
				// Each row [qid, statement, comment, correct, html] becomes one Option appended to
				// the question's part, so options keep the order in which writeQuestions emitted
				// them. The part is created on first use from the type set by loadQuestion, with
				// an option list of initial capacity six.
				if(n.equals("questionspecificpart")){
					rows=(ArrayList)m.get("data");
					int s=rows.size();
					HashMap questions=banktosave.getQuestions();
					for(int j=0;j<s;j++){
						Object[] qrows=(Object[])rows.get(j);
						Question q=(Question)questions.get(qrows[0]);
						if(q!=null){
							SpecificPart sp=(SpecificPart)q.getSpecificPart();
							if(sp==null){
								switch(q.getType()){
								case MCQ:
									sp=new McqPart();
									break;
								case SCQ:
									sp=new ScqPart();
									break;
								case FIB:
									sp=new FibPart();
									break;
								}
								sp.setOptions(new ArrayList(6));
								q.setSpecificPart(sp);
							}
							List stmts=sp.getOptions();
							Option option=new Option();
							option.setStatement((String)qrows[1]);
							option.setShortcomment((String)qrows[2]);
							option.setCorrect(((Boolean)qrows[3]).booleanValue());
							option.setHTML(((Boolean)qrows[4]).booleanValue());
							stmts.add(option);
						}
					}
					continue;
				}
				// DnD panel columns are matched by position to fields named in the record's own
				// props. Each row fills a new DndPanelInfo, which replaces any earlier panel on
				// the question's part.
				if(n.equals("so.DnDPanelInfo")){
					proplist=(ArrayList)m.get("props");
					fields=this.loadFields(DndPanelInfo.class,proplist);
					rows=(ArrayList)m.get("data");
					int s=rows.size();
					HashMap questions=banktosave.getQuestions();
					for(int j=0;j<s;j++){
						Object[] qrows=(Object[])rows.get(j);
						Question q=(Question)questions.get(qrows[0]);
						if(q!=null){
							DndPart sp=(DndPart)q.getSpecificPart();
							if(sp==null){
								sp=new DndPart();
								q.setSpecificPart(sp);
							}
							DndPanelInfo info=new DndPanelInfo();
							sp.setPanelInfo(info);
							this.loadObject(info,fields,qrows);
						}
					}
					continue;
				}
				// Components need the part and panel built from the so.DnDPanelInfo record, which
				// writeQuestions writes before this one. Questions without a part are skipped, and
				// each row adds one DesignElement to the panel's component collection.
				if(n.equals("so.DnDComponentInfo")){
					proplist=(ArrayList)m.get("props");
					fields=this.loadFields(DesignElement.class,proplist);
					rows=(ArrayList)m.get("data");
					int s=rows.size();
					HashMap questions=banktosave.getQuestions();
					for(int j=0;j<s;j++){
						Object[] qrows=(Object[])rows.get(j);
						Question q=(Question)questions.get(qrows[0]);
						if(q!=null){
							DndPart sp=(DndPart)q.getSpecificPart();
							if(sp==null)continue;
							DndPanelInfo info=sp.getPanelInfo();
							Collection components=info.getComponents();
							if(components==null){
								components=new ArrayList();
								info.setComponents(components);
							}
							DesignElement ele=new DesignElement();
							this.loadObject(ele,fields,qrows);
							components.add(ele);
						}
					}
					continue;
				}
				// Each row [qid, name, value] puts one association into the panel's map; rows for
				// questions lacking a part or panel are skipped, and a repeated name keeps the
				// last value.
				if(n.equals("dndassociations")){
					rows=(ArrayList)m.get("data");
					int s=rows.size();
					HashMap questions=banktosave.getQuestions();
					for(int j=0;j<s;j++){
						Object[] qrows=(Object[])rows.get(j);
						Question q=(Question)questions.get(qrows[0]);
						if(q==null) continue;
						DndPart sp=(DndPart)q.getSpecificPart();
						if(sp==null)continue;
						DndPanelInfo dpi=sp.getPanelInfo();
						if(dpi==null)continue;
						HashMap associations=dpi.getAssociations();
						if(associations==null){
							associations=new HashMap();
							dpi.setAssociations(associations);
						}
						associations.put((String)qrows[1],qrows[2]);
					}
					continue;
				}
			}catch(EOFException eof){
				break;
			}

		}//while(true)
		banktosave.updateMapForQuestionsWithNoSection();
		ois.close();
		fis.close();
		// Progress goes from 0 straight to 100 here; no value in between is set while records are
		// read.
		setPercentdone(100);
		setDone(true);
	}


	/**
	 * Makes two passes over the rows. The first builds one Question per row by reflection, keyed
	 * by getQid, so a repeated qid keeps the last row. The second finds the itype and qid columns
	 * in the record's props and turns the stored code into a type: 1 MCQ, 2 SCQ, 3 FIB, 4 TF, 5
	 * DND. Without an itype column all types stay as constructed, and an unknown code leaves that
	 * question's type unchanged.
	 */
	private void loadQuestion(HashMap m, HashMap questions) {
		Object n;
		n=m.get("props");
		ArrayList proplist;
		Field[] fields;
		proplist=(ArrayList)n;
		fields=this.loadFields(Question.class,proplist);
		ArrayList rows=(ArrayList)m.get("data");
		int s=rows.size();
		for(int j=0;j<s;j++){
			Object[] qrows=(Object[])rows.get(j);
			Question q=new Question();
			this.loadObject(q,fields,qrows);
			questions.put(q.getQid(),q);
		}
		// Column positions are looked up by name, so the question columns may appear in any order
		// in the file.
		int itypeindex=-1;
		int qididnex=-1;
		for(int k=0;k<proplist.size();k++){
			String[] str=(String[])proplist.get(k);
			if(str[0].equals("itype")) {itypeindex=k;}
			if(str[0].equals("qid")) {qididnex=k;}
		}
		if(itypeindex==-1) return;
		for(int k=0;k<s;k++){
			Object[] arrdata=(Object[])rows.get(k);
			Question q=(Question)questions.get((String)arrdata[qididnex]);
			int type=((Integer)arrdata[itypeindex]).intValue();
			switch(type){
			case 1:
				q.setType(Question.QuestionType.MCQ);
				break;
			case 2:
				q.setType(Question.QuestionType.SCQ);
				break;
			case 3:
				q.setType(Question.QuestionType.FIB);
				break;
			case 4:
				q.setType(Question.QuestionType.TF);
				break;
			case 5:
				q.setType(Question.QuestionType.DND);
				break;
			}
		}


	}


	/**
	 * Writes the header straight to the file, then builds the body in memory, packs it into a jar
	 * and writes it as one byte array, encrypting it with the bank's private key when both key
	 * strings are present. Any exception after checkKeys is caught here: the trace is printed, the
	 * file is closed and the error flag is set, while done stays false.
	 */
	@Override
	public void save1(QuestionBank bank,String str) throws Exception{
	  checkKeys(bank);
	  try{
		setDone(false);
		setError(false);
		this.banktosave=bank;
		System.out.println(new Date()+" :  Saving bank...");
		// header: version, splash image data, bank public key; then the compressed (optionally encrypted) body
		fos=new FileOutputStream(str);
		this.oos=new ObjectOutputStream(fos);
		oos.writeObject(version);//append object1
		// The splash image id indexes the bank's image map; a missing image, or one without data,
		// writes null as the second header object, so the header always has three objects.
		int intdata=this.banktosave.getMetaData().getSplashimageid();
		ImageInfo ii=(ImageInfo)this.banktosave.getImgs().get(intdata);
		if(ii==null) oos.writeObject(null);
		else{
			byte[] imgdata=ii.getData(); 
			if(imgdata==null)
				oos.writeObject(null); //append object2
			else oos.writeObject(imgdata);
		}
		
		String key=this.banktosave.getMetaData().getBankpublickey();
		String privkey=this.banktosave.getMetaData().getBankprivatekey();
		boolean needEncrypt=false;
		PublicKey publickey=null;
		PrivateKey privatekey=null;
		// If either key string is null or empty, the body is stored unencrypted and null takes the
		// key's place, which readBank reads as no key. Otherwise both keys must parse and form a
		// valid pair, or the exception is rethrown to the outer catch before any body is written.
		if(key==null ||key.length()==0 ||privkey==null ||privkey.length()==0){
			oos.writeObject(null);
		}
		else{
			try{
				privatekey=SecurityUtil.parsePrivateKey(privkey);
				publickey=SecurityUtil.parsePublicKey(key);
				boolean pairfine=SecurityUtil.isKeyPairValid(publickey, privatekey);
				if(!pairfine) throw new Exception("Bank Key and Provider key do not correspond to each other.");
				oos.writeObject(key);
				needEncrypt=true;
			}catch(Exception e){
				e.printStackTrace();
				throw e;
			}
		}

		// The header stream is kept aside while oos is pointed at an in-memory stream, because
		// every writer helper writes to oos and the body has to be packed before it reaches the
		// file.
		ObjectOutputStream fileoos=oos;
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		oos=new ObjectOutputStream(baos);
		// writeQuestions comes first because readBank attaches the per-question rows to questions
		// it has already built.
		writeQuestions(oos, this.banktosave);
		writeRecords(oos,this.banktosave.getSections().values(),sectionData,Section.class);
		writeRecords(oos,this.banktosave.getAuthors().values(),authorData,Author.class);
		writeRecords(oos,this.banktosave.getToughnessLevels().values(),toughnessData,ToughnessLevel.class);
		writeRecords(oos,this.banktosave.getImgs().values(),imgData,ImageInfo.class);
		writeRecords(oos,this.banktosave.getUrls().values(),urlData,UrlInfo.class);
		writeRecords(oos,this.banktosave.getStudyrefs().values(),studyrefData,StudyReference.class);
		writeRecords(oos,this.banktosave.getTestEnvironments(),testenvData,TestEnvironment.class);
		// Criteria are held per environment as lists; they are flattened into one list here, and
		// the reader groups them again by envname.
		List allCriteria=new ArrayList();
		Collection allCritColls=this.banktosave.getTestcriteria().values();
		Iterator allcrititer=allCritColls.iterator();
		while(allcrititer.hasNext()){
			List subcrts=(List)allcrititer.next();
			allCriteria.addAll(subcrts);
		}
		if(this.banktosave.getTestcriteria()!=null)
		writeRecords(oos,allCriteria,testcrtData,QuestionSelection.class);
		// A failure computing or writing the info matrix is printed and skipped; the file then has
		// no infomatrix record, and readBank never calls setInfomatrix.
		try{
			this.banktosave.computeInfoMatrix();
			HashMap m=new HashMap();
			m.put("cn","infomatrix");
			ArrayList al=new ArrayList();
			al.add(new String[]{"key","java.lang.String"});
			al.add(new String[]{"valye","Integer"});
			m.put("props",al);
			m.put("data",this.banktosave.getInfomatrix());
			oos.writeObject(m);
		}catch(Exception e){e.printStackTrace();}
		writeQidSidMap(oos, this.banktosave);
		writeBankMetaData(oos, this.banktosave);
		oos.flush();
		
		// The jar buffer starts at 70% of the raw body as a size hint, e.g. 7000 bytes for a
		// 10000-byte body, and grows if the jar turns out larger.
		byte[] regular=baos.toByteArray();
		baos=new ByteArrayOutputStream(regular.length*7/10);
		jos=new JarOutputStream(baos);
		JarEntry je=new JarEntry("data");
		jos.putNextEntry(je);
		jos.write(regular);
		jos.closeEntry();
		jos.flush();
		byte[] data=baos.toByteArray();
		// In both branches only the header stream writes to the file, so the body is its fourth
		// object, after version, splash data and key.
		if(!needEncrypt){
			System.out.println(new Date()+" : Bank had no key. Saved without encryption.");
			fileoos.writeObject(data);
			fileoos.flush();
			fileoos.close();
			fos.close();
		
		}
		else{
			// encryptStream writes the ciphertext to a buffer that is then stored as a single byte
			// array, which readBank decrypts with the public key from the header.
			privatekey=SecurityUtil.parsePrivateKey(this.banktosave.getMetaData().getBankprivatekey());
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			SecurityUtil.encryptStream(new ByteArrayInputStream(data),out,privatekey);
			fileoos.writeObject(out.toByteArray());
			fileoos.flush();
			fileoos.close();
			fos.close();
			baos.close();
			System.out.println(new Date()+" : Bank saved with encryption.");
		}
		setDone(true);
	  }catch(Exception e){
		e.printStackTrace();
		if(fos!=null) try{fos.close();}catch(Exception ce){}
		setError(true);
	  }
	}


	/**
	 * Flattens the metadata in the static props order and writes it as the last record; an error
	 * is printed and the record is then absent, so readBank never calls setMetaData.
	 */
	private void writeBankMetaData(ObjectOutputStream oos, QuestionBank bank) {
		try{
			BankMetaData bmd=bank.getMetaData();
			ArrayList proplist=(ArrayList)bankmetaData.get("props");
			// The props list names bankpublickey but not bankprivatekey, so flatten never copies
			// the private key into the saved body.
			Field[] fields=this.getFields(BankMetaData.class,proplist);
			Object[] vals=flatten(bmd,fields);
			bankmetaData.put("data",vals);
			oos.writeObject(bankmetaData);		
		}catch(Exception e){e.printStackTrace();}
	}


	/**
	 * Writes the QidSidMap's row list as it is; the reader hands the rows back to loadQidSidMap,
	 * so both sides must agree on the row shape. Errors are printed and the record is skipped.
	 */
	private void writeQidSidMap(ObjectOutputStream oos,QuestionBank bank) {
		try{
			QidSidMap qids=bank.getQuestionSectionMap();
			ArrayList al=qids.getQidSidMap();
			qsmapData.put("data",al);
			oos.writeObject(qsmapData);
		}catch(Exception e){e.printStackTrace();}
	}


	/**
	 * Flattens each object into one row with columns in props order and writes the map with those
	 * rows. A null collection writes an empty record. Any failure is rethrown unchecked and ends
	 * save1 through its catch, whereas the other writers print the error and continue.
	 */
	private void writeRecords(ObjectOutputStream oos, Collection questions, HashMap map, Class clz) {
	  try{
		ArrayList rows=new ArrayList(questions==null?0:questions.size());
		Field[] fields=this.getFields(clz,(ArrayList)map.get("props"));
		Iterator iter=questions==null?new ArrayList().iterator():questions.iterator();
		while(iter.hasNext()){
			Object q=iter.next();
			Object[] flat=this.flatten(q,fields);
			rows.add(flat);
		}
		map.put("data",rows);
		oos.writeObject(map);
	  }catch(Exception e){throw new RuntimeException(e);}
	}

	/**
	 * Walks every question once, collecting rows for seven records, then writes them in a fixed
	 * order: questions, options, DnD panels, DnD components, DnD associations, image ids, URL ids.
	 * The walk also fills in missing specific parts, option lists and panel infos on the bank's
	 * questions, so saving changes the bank in memory. A failed write is printed and the next
	 * record is still written.
	 */
	private void writeQuestions(ObjectOutputStream oos, QuestionBank bank) {
		ArrayList rows=new ArrayList(200);
		ArrayList stmtrows=new ArrayList(200);
		ArrayList dndpanelrows=new ArrayList(200);
		ArrayList dndcomprows=new ArrayList(200);
		ArrayList dndasso=new ArrayList(200);
		ArrayList imgrows=new ArrayList(200);
		ArrayList urlrows=new ArrayList(200);
		ArrayList proplist=(ArrayList)questionData.get("props");
		Field[] fields=this.getFields(Question.class,proplist);
		HashMap questions=bank.getQuestions();
		Collection coll=questions.values();
		Iterator iter=coll.iterator();
		while(iter.hasNext()){
			Question q=(Question)iter.next();
			Object[] flat=this.flatten(q,fields);
			// The type code overwrites the flattened itype column. Codes 1 to 5 must match the
			// decoding in loadQuestion, and if the props in initQuestionMeta are reordered, the
			// literal index below has to follow.
			Question.QuestionType type=q.getType();
			// index 13 is the "itype" property
			switch(type){
			case MCQ:
				flat[13]=Integer.valueOf(1);
				break;
			case SCQ:
				flat[13]=Integer.valueOf(2);
				break;
			case FIB:
				flat[13]=Integer.valueOf(3);
				break;
			case TF:
				flat[13]=Integer.valueOf(4);
				break;
			case DND:
				flat[13]=Integer.valueOf(5);
				break;
			}
			rows.add(flat);
			// True/false questions get no specific-part rows; only MCQ, SCQ, FIB and DND questions
			// emit extra rows.
			switch(type){
			case MCQ:
			case SCQ:
			case FIB:
				SpecificPart sp=(SpecificPart)q.getSpecificPart();
				if(sp==null){
					switch(type){
					case MCQ:
						sp=new McqPart();
						q.setSpecificPart(sp);
						break;
					case SCQ:
						sp=new ScqPart();
						q.setSpecificPart(sp);
						break;
					case FIB:
						sp=new FibPart();
						q.setSpecificPart(sp);
						break;
					}					
				}
				List options=sp.getOptions();
				if(options==null){
					options=new ArrayList();
					sp.setOptions(options);
				}
				Iterator iterw=options.iterator();
				while(iterw.hasNext()){
					Option stmt=(Option)iterw.next();
					// The row layout [qid, statement, comment, correct, html] is read back by
					// fixed index in readBank's questionspecificpart branch.
					stmtrows.add(
						new Object[]{q.getQid(),
							stmt.getStatement(),
							stmt.getShortcomment(),
							Boolean.valueOf(stmt.isCorrect()),
							Boolean.valueOf(stmt.isHTML()),
							}
					);
				}
				break;
			case DND:
				DndPart _sp=(DndPart)q.getSpecificPart();
				if(_sp==null){
					_sp=new DndPart();
					_sp.setPanelInfo(new DndPanelInfo());
					q.setSpecificPart(_sp);
				}
				// The panel row lists its values in the order of the initDndPanelMeta props,
				// because the reader assigns them to fields by position.
				DndPanelInfo dndInfo=_sp.getPanelInfo();
				if(dndInfo==null) {
					dndInfo=new DndPanelInfo();
					_sp.setPanelInfo(dndInfo);
				}
				//serialize
				dndpanelrows.add(
						new Object[]{
								q.getQid(),
								dndInfo.getImagedata(),
								Integer.valueOf(dndInfo.getWidth()),
								Integer.valueOf(dndInfo.getHeight()),
								dndInfo.getTitle(),
								Boolean.valueOf(dndInfo.isOptionsDependent()),
								}
				);
				//serialize components
				Collection components=dndInfo.getComponents();
				// Component rows follow the initDndComponentMeta props order for the same
				// positional reason.
				if(components!=null && components.size()>0){
					Iterator iter1=components.iterator();
					while(iter1.hasNext()){
						DesignElement element=(DesignElement)iter1.next();
						dndcomprows.add(
								new Object[]{
									q.getQid(),
									element.getName(),
									element.getValue(),
									element.getType(),
									Integer.valueOf(element.getWidth()),
									Integer.valueOf(element.getHeight()),
									Integer.valueOf(element.getLocationx()),
									Integer.valueOf(element.getLocationy()),
									Boolean.valueOf(element.isMovable()),
									Boolean.valueOf(element.isTargetable()),
									Boolean.valueOf(element.isReusable()),
									element.getData(),
								});
					}
				}
				//serialize associations
				HashMap associations=dndInfo.getAssociations();
				// Association values are written as they are, so their classes must pass the
				// loader's class filter to be read back.
				if(associations!=null && associations.size()>0){
					Set<Map.Entry> aset=associations.entrySet();
					for(Map.Entry entry:aset){
						dndasso.add(
								new Object[]{
									q.getQid(),
									entry.getKey(),
									entry.getValue(),
								}
						);
						
					}
				}
				break;
			}
			//ADD IMG ROWS AND URL ROWS
			if(q.getImgs()!=null){
				// One [qid, id] row per image id, in array order, so the reader rebuilds the same
				// array by appending.
				int[] ids=q.getImgs();
				for(int k=0;k<ids.length;k++){
					imgrows.add(new Object[]{ 
							q.getQid(),
							Integer.valueOf(ids[k]),
					});
				}
			}
			if(q.getUrls()!=null){
				// URL ids follow the same one-row-per-id layout as image ids.
				int[] ids=q.getUrls();
				for(int k=0;k<ids.length;k++){
					urlrows.add(new Object[]{ 
							q.getQid(),
							Integer.valueOf(ids[k]),
					});
				}
			}
		}
		// Each shared record map gets its rows just before it is written, replacing the rows left
		// by the previous save.
		questionData.put("data",rows);
		try{
			oos.writeObject(questionData);
		}catch(Exception e){e.printStackTrace();}
		questionSpecificPartData.put("data",stmtrows);
		try{
			oos.writeObject(questionSpecificPartData);
		}catch(Exception e){e.printStackTrace();}
		dndData.put("data",dndpanelrows);
		try{
			oos.writeObject(dndData);
		}catch(Exception e){e.printStackTrace();}
		dndCompData.put("data",dndcomprows);
		try{
			oos.writeObject(dndCompData);
		}catch(Exception e){e.printStackTrace();}
		dndAssociationData.put("data",dndasso);
		try{
			oos.writeObject(dndAssociationData);
		}catch(Exception e){e.printStackTrace();}
		questionImgData.put("data",imgrows);
		try{
			oos.writeObject(questionImgData);
		}catch(Exception e){e.printStackTrace();}
		questionURLData.put("data",urlrows);
		try{
			oos.writeObject(questionURLData);
		}catch(Exception e){e.printStackTrace();}
	}



	/**
	 * Describes the question-to-section rows written by writeQidSidMap.
	 */
	private static void initQsmapMeta() {
		qsmapData.put("cn","qsmap");
		ArrayList props=new ArrayList();
		props.add(new String[]{"qid","java.lang.String"});
		props.add(new String[]{"sectionid","int"});
		qsmapData.put("props",props);
	}


	private static void initToughnessMeta() {
		toughnessData.put("cn","so.ToughnessLevel");
		ArrayList props=new ArrayList();
		props.add(new String[]{"id","int"});
		props.add(new String[]{"name","java.lang.String"});
		toughnessData.put("props",props);
	}


	private static void initSectionMeta() {
		sectionData.put("cn","so.Section");
		ArrayList props=new ArrayList();
		props.add(new String[]{"id","int"});
		props.add(new String[]{"name","java.lang.String"});
		props.add(new String[]{"examobjectives","java.lang.String"});
		props.add(new String[]{"html","boolean"});
		sectionData.put("props",props);
	}


	private static void initAuthorMeta() {
		authorData.put("cn","so.Author");
		ArrayList props=new ArrayList();
		props.add(new String[]{"id","int"});
		props.add(new String[]{"name","java.lang.String"});
		props.add(new String[]{"passwd","java.lang.String"});
		props.add(new String[]{"otherinfo","java.lang.String"});
		props.add(new String[]{"admin","boolean"});
		authorData.put("props",props);
	}

	private static void initImageMeta() {
		imgData.put("cn","so.ImageInfo");
		ArrayList props=new ArrayList();
		props.add(new String[]{"id","int"});
		props.add(new String[]{"name","java.lang.String"});
		props.add(new String[]{"data","bytearray"});
		imgData.put("props",props);
		
	}
	
	private static void initUrlMeta() {
		urlData.put("cn","so.URLInfo");
		ArrayList props=new ArrayList();
		props.add(new String[]{"id","int"});
		props.add(new String[]{"name","java.lang.String"});
		props.add(new String[]{"url","java.lang.String"});
		urlData.put("props",props);
	}

	private static void initStudyrefMeta() {
		studyrefData.put("cn","so.StudyReference");
		ArrayList props=new ArrayList();
		props.add(new String[]{"id","int"});
		props.add(new String[]{"type","int"});
		props.add(new String[]{"name","java.lang.String"});
		props.add(new String[]{"data","java.lang.String"});
		studyrefData.put("props",props);
	}

	/**
	 * Lists bank metadata fields in column order; both writeBankMetaData and the reader use this
	 * list, so its order defines the metadata columns in the file.
	 */
	private static void initBankMetaMeta() {
		bankmetaData.put("cn","so.BankMetaData");
		ArrayList props=new ArrayList();
		props.add(new String[]{"companyname","java.lang.String"});
		props.add(new String[]{"companyurl","java.lang.String"});
		props.add(new String[]{"companycontact","java.lang.String"});
		props.add(new String[]{"bankname","java.lang.String"});
		props.add(new String[]{"bankid","java.lang.String"});
		props.add(new String[]{"qidPrefix","java.lang.String"});
		props.add(new String[]{"qidLogic","java.lang.String"});
		props.add(new String[]{"majorversion","java.lang.String"});
		props.add(new String[]{"minorversion","java.lang.String"});
		props.add(new String[]{"homepageurl","java.lang.String"});
		props.add(new String[]{"serverurl","java.lang.String"});
		props.add(new String[]{"updateurl","java.lang.String"});
		props.add(new String[]{"maxqid","int"});
		props.add(new String[]{"imageid","int"});
		props.add(new String[]{"splashimageid","int"});
		props.add(new String[]{"licensed","boolean"});
		props.add(new String[]{"onlinelicensing","boolean"});
		props.add(new String[]{"licenseurl","java.lang.String"});
		props.add(new String[]{"licenseurlalt","java.lang.String"});
		props.add(new String[]{"licenseparams","java.lang.String"});
		props.add(new String[]{"bankpublickey","java.lang.String"});
		props.add(new String[]{"bigimageid","int"});
		props.add(new String[]{"passpercent","int"});
		props.add(new String[]{"banknotes","java.lang.String"});
		props.add(new String[]{"chatserverurl","java.lang.String"});
		props.add(new String[]{"toughnesslabel","java.lang.String"});
		props.add(new String[]{"sectionlabel","java.lang.String"});
		bankmetaData.put("props",props);
	}

	private static void initTestEnvMeta() {
		testenvData.put("cn","so.TestEnvironment");
		ArrayList props=new ArrayList();
		props.add(new String[]{"name","java.lang.String"});
		props.add(new String[]{"passpercent","double"});
		props.add(new String[]{"description","java.lang.String"});
		props.add(new String[]{"shownoc","boolean"});
		props.add(new String[]{"enforcesecsperq","boolean"});
		props.add(new String[]{"overridetest","boolean"});
		props.add(new String[]{"instanteval","boolean"});
		props.add(new String[]{"showcurrentscore","boolean"});
		props.add(new String[]{"allowuserstocreatetests","boolean"});
		props.add(new String[]{"secsperq","int"});
		props.add(new String[]{"enforceduration","boolean"});
		
		testenvData.put("props",props);
	}

	private static void initTestCriteriaMeta() {
		testcrtData.put("cn","so.TestCriteria");
		ArrayList props=new ArrayList();
		props.add(new String[]{"type","int"});
		props.add(new String[]{"envname","java.lang.String"});
		props.add(new String[]{"name","java.lang.String"});
		props.add(new String[]{"comments","java.lang.String"});
		props.add(new String[]{"toughnesslevels","[I"});
		props.add(new String[]{"nOQ","int"});
		props.add(new String[]{"sectionranges","[[I"});
		props.add(new String[]{"questionIds","[Ljava.lang.String;"});
		props.add(new String[]{"disabled","boolean"});
		props.add(new String[]{"deletable","boolean"});
		props.add(new String[]{"onlineparams","java.lang.String"});
		props.add(new String[]{"onlinedesc","java.lang.String"});
		props.add(new String[]{"alternateURL","java.lang.String"});
		props.add(new String[]{"useserverurl","boolean"});
		props.add(new String[]{"excludeQids","[Ljava.lang.String;"});
		
		testcrtData.put("props",props);
		
	}

	private static void initDndPanelMeta() {
		dndData.put("cn","so.DnDPanelInfo");
		ArrayList props=new ArrayList();
		props.add(new String[]{"qid","java.lang.String"});
		props.add(new String[]{"imagedata","bytearray"});
		props.add(new String[]{"width","int"});
		props.add(new String[]{"height","int"});
		props.add(new String[]{"title","java.lang.String"});
		props.add(new String[]{"optionsDependent","boolean"});
		dndData.put("props",props);
	}

	private static void initDndComponentMeta() {
		dndCompData.put("cn","so.DnDComponentInfo");
		ArrayList props=new ArrayList();
		props.add(new String[]{"qid","java.lang.String"});
		props.add(new String[]{"name","java.lang.String"});
		props.add(new String[]{"value","java.lang.String"});
		props.add(new String[]{"type","java.lang.String"});
		props.add(new String[]{"width","int"});
		props.add(new String[]{"height","int"});
		props.add(new String[]{"locationx","int"});
		props.add(new String[]{"locationy","int"});
		props.add(new String[]{"movable","boolean"});
		props.add(new String[]{"targetable","boolean"});
		props.add(new String[]{"reusable","boolean"});
		props.add(new String[]{"data","bytearray"});
		dndCompData.put("props",props);
	}

	private static void initDndAssociationMeta() {
		dndAssociationData.put("cn","dndassociations");
		ArrayList props=new ArrayList();
		props.add(new String[]{"qid","java.lang.String"});
		props.add(new String[]{"name","java.lang.String"});
		props.add(new String[]{"value","java.lang.Object"});
		dndAssociationData.put("props",props);
	}

	/**
	 * Besides the main question record, also describes the three per-question row records: image
	 * ids, URL ids and option rows.
	 */
	private static void initQuestionMeta() {
		questionData.put("cn","so.Question");
		ArrayList prop=new ArrayList();
		prop.add(new String[]{"qid","java.lang.String"});
		prop.add(new String[]{"toughness","int"});
		prop.add(new String[]{"problemstatement","java.lang.String"});
		prop.add(new String[]{"HTML","boolean"});
		prop.add(new String[]{"exhibit","java.lang.String"});
		prop.add(new String[]{"exhibitHTML","boolean"});
		prop.add(new String[]{"explHTML","boolean"});
		prop.add(new String[]{"explanation","java.lang.String"});
		prop.add(new String[]{"authorNotes","java.lang.String"});
		prop.add(new String[]{"authorid","int"});
		prop.add(new String[]{"lastupdatedbyid","int"});
		prop.add(new String[]{"creationtimestamp","long"});
		prop.add(new String[]{"lutimestamp","long"});
		prop.add(new String[]{"itype","int"});
		prop.add(new String[]{"exhibitSizeW","int"});
		prop.add(new String[]{"exhibitSizeH","int"});
		questionData.put("props",prop);
		
		questionImgData.put("cn","questionimgmap");
		ArrayList prop2=new ArrayList();
		prop2.add(new String[]{"qid","int"});
		prop2.add(new String[]{"imgid","int"});
		questionImgData.put("props",prop2);
		
		questionURLData.put("cn","questionurlmap");
		ArrayList prop3=new ArrayList();
		prop3.add(new String[]{"qid","int"});
		prop3.add(new String[]{"urlid","int"});
		questionURLData.put("props",prop3);
		
		questionSpecificPartData.put("cn","questionspecificpart");
		ArrayList prop4=new ArrayList();
		prop4.add(new String[]{"qid","int"});
		prop4.add(new String[]{"statement","java.lang.String"});
		prop4.add(new String[]{"shortcomment","java.lang.String"});
		prop4.add(new String[]{"correct","boolean"});
		prop4.add(new String[]{"HTML","boolean"});
		questionSpecificPartData.put("props",prop4);
	}

	
	
	static{
		// Fills each record map's name and props once, when the class is initialized, before any
		// save or load can use them.
		initToughnessMeta();
		initSectionMeta();
		initAuthorMeta();
		initImageMeta();
		initUrlMeta();
		initStudyrefMeta();
		initBankMetaMeta();
		initTestEnvMeta();
		initTestCriteriaMeta();
		initDndPanelMeta();
		initDndComponentMeta();
		initDndAssociationMeta();
		initQuestionMeta();
		initQsmapMeta();
	}
	
	
	
	/**
	 * Resolves each property name to a declared field of clz and makes it accessible. A name with
	 * no such field leaves a null slot instead of failing, so the array stays as long as props and
	 * column k always means property k; e.g. props [id, name, data] on ImageInfo yield three
	 * fields in that order.
	 */
	public static Field[] getFields(Class clz,ArrayList props){
		Field[] fields=new Field[props.size()];
		for(int i=0;i<props.size();i++){
			String[] prop=(String[])props.get(i);
			try{
				fields[i]=clz.getDeclaredField(prop[0]);
				fields[i].setAccessible(true);
			}catch(Exception e){
			}
		}
		return fields;
	}

	/**
	 * Reads each field from container into the slot with the same index; null fields and failed
	 * reads leave null in that slot.
	 */
	public static Object[] flatten(Object container,Field[] fields){
		Object[] arr=new Object[fields.length];
		for(int i=0;i<arr.length;i++){
			try{
				if(fields[i]==null) continue;
				Object value=fields[i].get(container);
				arr[i]=value;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return arr;
	}
	
	
	/**
	 * Same resolution as getFields; used where the props come from a file record rather than from
	 * the static maps.
	 */
	public static Field[] loadFields(Class clz,ArrayList props){
		Field[] fields=new Field[props.size()];
		for(int i=0;i<props.size();i++){
			String[] prop=(String[])props.get(i);
			try{
			fields[i]=clz.getDeclaredField(prop[0]);
			fields[i].setAccessible(true);
			}catch(Exception e){
			}
		}
		return fields;
	}
	
	/**
	 * Creates one instance per row through the no-argument constructor and fills it with
	 * loadObject. Any exception stops the loop after printing, and the objects built so far are
	 * returned.
	 */
	public static Collection loadObjects(Class clz,ArrayList props,ArrayList rows){
		ArrayList objects=new ArrayList();
		Field[] fields=getFields(clz,props);
		try{
			Object o;
			Iterator iter=rows.iterator();
			while(iter.hasNext()){
				Object[] data=(Object[])iter.next();
				o=clz.newInstance();
				loadObject(o,fields,data);
				objects.add(o);
			}
		}catch(Exception e){e.printStackTrace();}
		return objects;
	}
	
	/**
	 * Assigns data[k] to field k, skipping null fields. A value the field cannot take, such as one
	 * of the wrong type, is left unset without notice, and so is any field past the end of a
	 * shorter data row.
	 */
	public static void loadObject(Object o,Field[] fields,Object[] data){
		for(int k=0,l=fields.length;k<l;k++){
			Field field=fields[k];
			if(field!=null){
				try{
					field.set(o,data[k]);
				}catch(Exception ie){
				}
			}
		}
	}
	
	public static void generateMetaInfo(Class clz){
		Field[] fields=clz.getDeclaredFields();
		for(int i=0;i<fields.length;i++){
		}
	}
	
	//////// test methods ///////////////////////////////////////////


	public static void main(String[] args) throws Exception {
		// Loads a bank through testload and saves it again in this format.
		QuestionBank bank=testload();
		new Version11BankLoader().save1(bank,"c:\\temp\\testetsfile_version_1_1.ets");
	}


	/**
	 * Builds one MCQ question with two options and image and URL ids 1 to 3, then saves it through
	 * BankWriter.
	 */
	public static void testsave() throws Exception{
		QuestionBank bank=new QuestionBank();
		HashMap questions=bank.getQuestions();
		Question q;
		McqPart mcqpart;
		Option o1,o2;
		List options;
		q=new Question();
		q.setQid("qid123");
		q.setProblemstatement("test problem");
		mcqpart=new McqPart();
		options=new ArrayList();
		o1=new Option();
		o1.setStatement("test option");
		o1.setShortcomment("test comment");
		o1.setCorrect(true);
		options.add(o1);
		o2=new Option();
		o2.setStatement("option 2");
		o2.setShortcomment("comment 2");
		o2.setCorrect(false);
		options.add(o2);
		mcqpart.setOptions(options);
		q.setSpecificPart(mcqpart);
		q.setExplanation("test explanation");
		questions.put("qid123",q);
		q.setImgs(new int[]{1,2,3});
		q.setUrls(new int[]{1,2,3});
		BankWriter bs=new BankWriter();
		bs.save1(bank,"c:\\temp\\test.ets");
	}


	/**
	 * Waits for a background load by polling isDone every 500 ms, prints every question and the
	 * info matrix, and returns the bank.
	 */
	public static QuestionBank testload() throws Exception{
		BankLoader loader=BankLoader.load("c:\\temp\\scmad_trial_1_0.ets");
		while(!loader.isDone()){
			Thread.sleep(500);
		}
		QuestionBank bank=loader.getBank();
		Collection questions=bank.getQuestions().values();
		Iterator iter=questions.iterator();
		while(iter.hasNext()){
			Question q=(Question)iter.next();
			System.out.println(q);
		}
		System.out.println(bank.getInfomatrix());
		return bank;
	}

}
