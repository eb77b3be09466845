/*
 * Keeps a user's own data for one question bank as files in a directory, with an in-memory map
 * from each loaded or saved object to its file. setUserDataDir reads every file into a new map and
 * swaps it in only after the whole directory loads, after which the getters search that map by
 * type and merge what they find with the bank's built-in data. Single-instance records such as
 * notes, the progress report, the missed-question list and the per-question progress are created
 * and saved on first request. Each file holds a type tag and then a field-name-to-value map,
 * written from setter-backed fields and read back by reflection through a stream that accepts only
 * a limited set of class names.
 */
package app.progress;

import app.bank.BankDocument;
import app.bank.QuestionSelection;
import app.bank.StudyReference;
import app.bank.TestEnvironment;
import app.bank.UrlInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class UserDataStore
{

	BankDocument testBank;

	HashMap tcmap = new HashMap(6);
	/**
	 * Maps each stored object to the File it lives in; its keys are also the only record of which
	 * user objects exist, so save, replace and remove must keep it in step with disk.
	 */
	HashMap bidi = new HashMap(40);

	String dir;

	/**
	 * Notes cache read by getNote; reset to null on a directory change and filled again by
	 * getNotes or by replace with a Note[].
	 */
	Note[] notes;

	public UserDataStore(BankDocument testbank)
	{
		this.testBank = testbank;
	}

	/**
	 * If loadDirectory throws, the previous map, directory and notes cache are left as they were,
	 * because the new map only replaces them after a full load.
	 */
	public synchronized void setUserDataDir(String dir) throws IOException
	{
		HashMap tempbidi = new HashMap(40);

		// 1st load the dir
		loadDirectory(dir, tempbidi);

		// now mark complete
		this.bidi.clear();
		this.bidi = tempbidi;
		this.notes = null;

		this.dir = dir;

	}

	/**
	 * Drops the object from the map and deletes its file; an object that was never saved is simply
	 * ignored.
	 */
	public void remove(Object obj)
	{
		File file = (File) this.bidi.remove(obj);
		if (file != null)
			file.delete();
	}

	/**
	 * Linear search of the cached notes by qid; gives null until getNotes has run since the last
	 * directory change, and qid must not be null.
	 */
	public Note getNote(String qid)
	{
		if (this.notes == null)
			return null;

		for (int i = 0; i < notes.length; i++)
		{
			if (qid.equals(notes[i].getQid()))
				return notes[i];
		}
		return null;
	}

	/* creates and saves a sample note if there are no notes yet */
	@SuppressWarnings("deprecation")
	public Note[] getNotes()
	{
		// Returns the first Note[] key; loadDirectory keeps only one file per class name, so at
		// most one notes array is loaded.
		Iterator iter = this.bidi.keySet().iterator();
		while (iter.hasNext())
		{
			Object obj = iter.next();
			if (obj instanceof Note[])
			{
				this.notes = (Note[]) obj;
				return this.notes;
			}
		}

		// If no notes setup
		Note[] notes = new Note[1];
		notes[0] = new Note(new Date().getTime() + "", "Sample Note", "", "",
				"You may create your own notes while taking the tests and use them for last day preparation.", false);

		// The sample note is written at once so the notes file exists for later saves; a failure
		// is rethrown unchecked.
		try
		{
			save(notes);
		} catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException("Unable to create notes file because of " + e.getMessage());
		}
		this.notes = notes;
		return this.notes;
	}

	public MissedQuestionList getMissedQuestions()
	{
		Iterator itr = this.bidi.keySet().iterator();
		while (itr.hasNext())
		{
			Object obj = itr.next();
			// Only one MissedQuestionList survives loading, because its class name is its
			// duplicate key in loadDirectory.
			if (obj instanceof MissedQuestionList)
				return (MissedQuestionList) obj;
		}

		// If no missedquestionlist setup, create one
		MissedQuestionList mql = new MissedQuestionList();
		try
		{
			save(mql);
			return mql;
		} catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException("Unable to create MissedQList file because of " + e.getMessage());
		}

	}

	public QuestionProgress getLeitnerData()
	{
		Iterator itr = this.bidi.keySet().iterator();
		while (itr.hasNext())
		{
			Object obj = itr.next();
			if (obj instanceof QuestionProgress)
				return (QuestionProgress) obj;
		}

		// If no leitner setup, create one
		QuestionProgress ld = new QuestionProgress();
		try
		{
			// A new progress record starts every question id of the bank at box 0 with 0 misses
			// before being saved.
			HashMap qmap = (HashMap) this.testBank.getQuestions().getValue();
			HashMap qleitnerboxmap = ld.getQidleitnerboxmap();
			HashMap qmissedmap = ld.getQidmissedmap();
			Iterator qitr = qmap.keySet().iterator();
			while (qitr.hasNext())
			{
				String qid = (String) qitr.next();
				qleitnerboxmap.put(qid, new Integer(0));
				qmissedmap.put(qid, new Integer(0));
			}
			save(ld);
			return ld;
		} catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException("Unable to create LeitnerData file because of " + e.getMessage());
		}
	}

	public ProgressReport getProgressReport()
	{
		ProgressReport pr;
		Iterator itr = this.bidi.keySet().iterator();
		while (itr.hasNext())
		{
			Object obj = itr.next();
			if (obj instanceof ProgressReport)
			{
				pr = (ProgressReport) obj;
				TreeMap treemap = pr.getSectionCountReport();
				Map map = pr.getSectionReport();
				// An older report may hold averages but no correct/incorrect totals; these are
				// rebuilt from the loaded test runs before the report is returned.
				if ((treemap == null || treemap.size() == 0) && map != null && map.size() > 0)
				{
					// section counts missing, rebuild them from the test runs
					addTestRunCounts(pr);
				}
				return pr;
			}
		}

		pr = new ProgressReport();
		try
		{
			save(pr);
			return pr;
		} catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException("Unable to create progressreport because of " + e.getMessage());
		}

	}

	@SuppressWarnings("unchecked")
	private void addTestRunCounts(ProgressReport pr)
	{
		if (pr.getSectionCountReport() == null)
			pr.setSectionCountReport(new TreeMap());
		// Every loaded TestAttempt contributes its section-wise correct/incorrect counts, computed
		// against the bank.
		Iterator itr = this.bidi.keySet().iterator();
		while (itr.hasNext())
		{
			Object obj = itr.next();
			if (obj instanceof TestAttempt)
			{
				TestAttempt ta = (TestAttempt) obj;
				Map map = ta.getSectionwiseReportsNew(testBank);
				pr.addSectionCountReport(map);
			}
		}
	}

	/* method to get all the study ref loaded from the bank and user provided */
	@SuppressWarnings("unchecked")
	public List getStudyRefs()
	{
		List list = new ArrayList(6);

		// Bank references are listed in ascending order of their Integer keys; user references
		// follow in the map's unspecified order.
		HashMap refs = (HashMap) this.testBank.getStudyrefs().getValue();
		Iterator itr = new TreeSet(refs.keySet()).iterator();
		while (itr.hasNext())
		{
			list.add((StudyReference) refs.get((Integer) itr.next()));
		}
		List userlist = new ArrayList();
		itr = this.bidi.keySet().iterator();
		while (itr.hasNext())
		{
			Object obj = itr.next();
			if (obj instanceof StudyReference)
			{
				userlist.add((StudyReference) obj);
			}
		}
		list.addAll(userlist);
		return list;
	}

	/**
	 * The new id is one above the highest user UrlInfo id, starting at 1001 when there is none
	 * (e.g. ids 1003 and 1005 give 1006); bank URLs are not consulted, and the object is neither
	 * saved nor put in the map.
	 */
	public UrlInfo createNewURL(String name)
	{

		UrlInfo urlinfo = new UrlInfo();
		urlinfo.setName(name);
		int id = 0;
		Iterator itr = this.bidi.keySet().iterator();
		while (itr.hasNext())
		{
			Object obj = itr.next();
			if (obj instanceof UrlInfo)
			{
				if (id < ((UrlInfo) obj).getId())
					id = ((UrlInfo) obj).getId();
			}
		}
		if (id == 0)
			id = 1000;
		urlinfo.setId(++id);
		return urlinfo;
	}

	/**
	 * Numbered like createNewURL: highest user StudyReference id plus one, 1001 if none; the
	 * caller must save it.
	 */
	public StudyReference createNewStudyReference()
	{

		StudyReference sr = new StudyReference();
		int id = 0;
		Iterator itr = this.bidi.keySet().iterator();
		while (itr.hasNext())
		{
			Object obj = itr.next();
			if (obj instanceof StudyReference)
			{
				if (id < ((StudyReference) obj).getId())
					id = ((StudyReference) obj).getId();
			}
		}
		if (id == 0)
			id = 1000;
		sr.setId(++id);
		return sr;
	}

	/* method to get all the url infos loaded from the bank and user provided */
	@SuppressWarnings("unchecked")
	public List getURLInfos()
	{
		List list = new ArrayList(6);

		HashMap refs = (HashMap) this.testBank.getUrls().getValue();
		Iterator itr = new TreeSet(refs.keySet()).iterator();
		while (itr.hasNext())
		{
			list.add((UrlInfo) refs.get((Integer) itr.next()));
		}
		List userlist = new ArrayList();
		itr = this.bidi.keySet().iterator();
		while (itr.hasNext())
		{
			Object obj = itr.next();
			if (obj instanceof UrlInfo)
			{
				userlist.add((UrlInfo) obj);
			}
		}
		list.addAll(userlist);
		return list;
	}

	/* bank data first, then the user's own environments sorted by creation date */
	@SuppressWarnings("unchecked")
	public List getTestEnvironments()
	{
		List envs = new ArrayList(3);
		List ret = new ArrayList(6);
		List btestenvs = (List) this.testBank.getTestEnvironments().getValue();
		ret.addAll(btestenvs);
		Iterator iter = btestenvs.iterator();
		while (iter.hasNext())
		{
			TestEnvironment te = (TestEnvironment) iter.next();
			envs.add(te.getName());
		}
		List userenvs = new ArrayList();
		iter = this.bidi.keySet().iterator();
		while (iter.hasNext())
		{
			Object obj = iter.next();
			// A user environment whose name matches a bank environment is left out, so the bank's
			// version wins.
			if (obj instanceof TestEnvironment && !envs.contains(((TestEnvironment) obj).getName()))
			{
				userenvs.add((TestEnvironment) obj);
			}
		}
		Collections.sort(userenvs, this.dtComparator);
		ret.addAll(userenvs);
		return ret;
	}

	@SuppressWarnings("unchecked")
	public List getTestCriterias(TestEnvironment env)
	{
		List tcs = new ArrayList(3);
		ArrayList ret = new ArrayList(8);
		Map tcmap = (Map) this.testBank.getTestCriterias().getValue();
		// A bank with no criteria for this environment name contributes nothing, and only the user
		// criteria are returned.
		List btestcriterias = (List) tcmap.get(env.getName());
		if (btestcriterias != null)
		{
			ret.addAll(btestcriterias);
		}
		Iterator iter = ret.iterator();
		while (iter.hasNext())
		{
			QuestionSelection qs = (QuestionSelection) iter.next();
			tcs.add(qs.getName());
		}
		List usertcs = new ArrayList();
		iter = this.bidi.keySet().iterator();
		while (iter.hasNext())
		{
			Object obj = iter.next();
			if (obj instanceof QuestionSelection)
			{
				QuestionSelection qs = (QuestionSelection) obj;
				// User criteria must belong to this environment and must not reuse a bank
				// criterion's name.
				if (qs.getEnvname().equals(env.getName()))
				{
					if (!tcs.contains(qs.getName()))
					{
						usertcs.add(qs);
					}
				}
			}
		}
		Collections.sort(usertcs, this.dtComparator);
		ret.addAll(usertcs);
		return ret;
	}

	public List getTestRuns(TestEnvironment env, QuestionSelection tc)
	{
		ArrayList testruns = new ArrayList(3);
		Iterator iter = this.bidi.keySet().iterator();
		while (iter.hasNext())
		{
			Object obj = iter.next();
			if (obj instanceof TestAttempt)
			{
				TestAttempt tr = (TestAttempt) obj;
				// Runs missing an environment, criterion or own name are left out rather than
				// compared.
				if (tr.getEnvname() != null && tr.getCrtname() != null && tr.getName() != null)
				{
					if (tr.getEnvname().equals(env.getName()) && tr.getCrtname().equals(tc.getName()))
					{
						testruns.add(tr);
					}
				}
			}
		}
		Collections.sort(testruns, this.dtComparator);
		return testruns;
	}

	/*
	 * Comparator to sort objects with Date as getCreationDate method
	 */
	private Comparator dtComparator = new Comparator()
	{

		// Reads getCreationDate by reflection so any type having it can be sorted; a null date
		// sorts before a set one, and both null or any reflection failure count as equal.
		@SuppressWarnings("unchecked")
		public int compare(Object o1, Object o2)
		{
			try
			{
				Method m1 = o1.getClass().getMethod("getCreationDate", new Class[] {});
				Method m2 = o2.getClass().getMethod("getCreationDate", new Class[] {});
				Date dt1 = (Date) m1.invoke(o1, (Object[]) null);
				Date dt2 = (Date) m2.invoke(o2, (Object[]) null);
				// null is considered as older than non null date
				if (dt1 == null && dt2 != null)
					return -1;
				if (dt1 != null && dt2 == null)
					return 1;
				return dt1.compareTo(dt2);
			} catch (Exception e)
			{
				return 0;
			}
		}

	};

	/**
	 * Moves the old object's file to the new object so the next save overwrites that file instead
	 * of creating one; nothing changes if oldObj had no file.
	 */
	public void replace(Object oldObj, Object newObj)
	{
		File file = (File) this.bidi.remove(oldObj);
		if (file != null)
		{
			this.bidi.put(newObj, file);
			if (newObj instanceof Note[])
				this.notes = (Note[]) newObj; // update notes when replaces.
		}
	}

	public void save(Object obj) throws IOException
	{
		// The object's own map entry decides whether it is rewritten in place or gets a new file.
		File file = (File) this.bidi.get(obj);
		// A testrun without an env or test criteria name is not saved
		if (obj instanceof TestAttempt)
		{
			TestAttempt ta = (TestAttempt) obj;
			if (ta.getEnvname() == null || ta.getEnvname().trim().length() == 0 || ta.getCrtname() == null
					|| ta.getCrtname().trim().length() == 0)
			{
				return;
			}
		}
		if (file == null)
		{
			// New files are named after the class (any name containing "Note" becomes "notes"),
			// with '[', ';' and ']' turned into '_' and the current time in milliseconds appended.
			String filename = obj.getClass().getName();
			if (filename.contains("Note"))
			{
				filename = "notes";
			}
			file = new File(this.dir + File.separator + filename.replace('[', '_').replace(';', '_').replace(']', '_') + new Date().getTime());
			// Only a newly created file is recorded in the map; the data is written either way.
			if (file.createNewFile())
				this.bidi.put(obj, file);
		}
		writeDataFile(obj, file);
	}

	/**
	 * Reads every plain file in path into tempbidi, skipping unreadable ones, deleting test runs
	 * that lack an environment or criterion name, and deleting later duplicates from disk. Throws
	 * IOException if path is not an existing directory.
	 */
	@SuppressWarnings("unchecked")
	private void loadDirectory(String path, HashMap tempbidi) throws IOException
	{
		ArrayList uniqueList = new ArrayList(10);
		File file = new File(path);
		if (file.exists() && file.isDirectory())
		{
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				if (!files[i].isDirectory())
				{
					Object obj = readDataFile(files[i]);
					if (obj == null)
					{
						System.out.println("Unable to read " + files[i] + " ...Ignored.");
					}
					else
					{
						// The duplicate key defaults to the class name, so types without a case
						// below keep one file each.
						String clzname = obj.getClass().getName();
						if (obj != null)
						{
							if (obj instanceof TestAttempt)
							{
								TestAttempt ta = (TestAttempt) obj;
								if (ta.getEnvname() == null || ta.getEnvname().trim().length() == 0 || ta.getCrtname() == null
										|| ta.getCrtname().trim().length() == 0)
								{
									try
									{
										files[i].delete();
									} catch (Exception e)
									{
										e.printStackTrace();
									}
									continue; // Not useful if not linked to any
												// env/crt, so ...
								}
								// Test runs are unique per environment, criterion and run name;
								// each loaded run gets the bank's question map, which is not
								// stored in its file.
								clzname = "tr_" + ta.getEnvname() + "_" + ta.getCrtname() + "_" + ta.getName();
								((TestAttempt) obj).allqmap = (HashMap) this.testBank.getQuestions().getValue();
							}
							else if (obj instanceof TestEnvironment)
							{
								TestEnvironment env = (TestEnvironment) obj;
								clzname = "te_" + env.getName();
							}
							else if (obj instanceof QuestionSelection)
							{
								QuestionSelection qs = (QuestionSelection) obj;
								clzname = "tc_" + qs.getEnvname() + "_" + qs.getName();
							}
							else if (obj instanceof StudyReference)
							{
								StudyReference sf = (StudyReference) obj;
								clzname = "sr_" + sf.getName() + "_" + sf.getType();
							}
							else if (obj instanceof UrlInfo)
								clzname = "url_" + ((UrlInfo) obj).getId();
							// The first file listed with a key is kept and later ones are deleted;
							// listFiles gives no guaranteed order, so which copy survives is not
							// fixed.
							if (!uniqueList.contains(clzname))
							{
								tempbidi.put(obj, files[i]);
								uniqueList.add(clzname);
							}
							else
							{
								try
								{
									// This takes care of deleting duplicates
									// from disk
									files[i].delete();
								} catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
			Collections.sort(uniqueList);
		}
		else
		{
			throw new IOException("Path : \"" + path + "\" does not exist or is not a directory.");
		}
	}

	/**
	 * Reads one file written by writeDataFile: a String tag, then a HashMap of field values, or a
	 * run of such maps for notes. Any failure, including a rejected class or an unknown tag, gives
	 * null.
	 */
	private Object readDataFile(File datafile)
	{
		Object rtn = null;
		FileInputStream f_in = null;
		try
		{
			f_in = new FileInputStream(datafile);

			ObjectInputStream obj_in = new ObjectInputStream(f_in)
			{
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					// Every class named in the stream, nested ones included, must pass
					// isStoredDataClass or reading stops with InvalidClassException.
					if (!isStoredDataClass(desc.getName()))
						throw new InvalidClassException(desc.getName(), "Unexpected class in user data file");
					return super.resolveClass(desc);
				}
			};

			String clz = (String) obj_in.readObject();

			if ("testenv".equals(clz))
			{
				TestEnvironment te = new TestEnvironment();
				// Environments and criteria read from user files are marked deletable, and
				// environments also allow users to create tests.
				te.setDeletable(true);
				te.setAllowuserstocreatetests(true);
				HashMap map = (HashMap) obj_in.readObject();
				restoreFields(te, map);
				rtn = te;
			}
			else if ("testcriteria".equals(clz))
			{
				QuestionSelection qs = new QuestionSelection();
				qs.setDeletable(true);
				HashMap map = (HashMap) obj_in.readObject();
				restoreFields(qs, map);
				rtn = qs;
			}
			else if ("testrun".equals(clz))
			{
				TestAttempt tr = new TestAttempt();
				HashMap map = (HashMap) obj_in.readObject();
				restoreFields(tr, map);
				rtn = tr;
			}
			else if ("progressreport".equals(clz))
			{
				ProgressReport pr = new ProgressReport();
				HashMap map = (HashMap) obj_in.readObject();
				restoreFields(pr, map);
				rtn = pr;
			}
			else if ("notes".equals(clz))
			{
				ArrayList list = new ArrayList();
				try
				{
					// Note maps are read until readObject fails, normally at end of file; the
					// notes read so far are kept.
					while (true)
					{
						Note n = new Note();
						HashMap map = (HashMap) obj_in.readObject();
						restoreFields(n, map);
						list.add(n);
					}
				} catch (Exception e)
				{
				}
				rtn = list.toArray(new Note[0]);
			}
			else if ("studyreference".equals(clz))
			{
				StudyReference sf = new StudyReference();
				HashMap map = (HashMap) obj_in.readObject();
				restoreFields(sf, map);
				rtn = sf;
			}
			else if ("urlinfo".equals(clz))
			{
				UrlInfo sf = new UrlInfo();
				HashMap map = (HashMap) obj_in.readObject();
				restoreFields(sf, map);
				rtn = sf;
			}
			else if ("missedq".equals(clz))
			{
				MissedQuestionList sf = new MissedQuestionList();
				HashMap map = (HashMap) obj_in.readObject();
				restoreFields(sf, map);
				rtn = sf;
			}
			else if ("leitnerdata".equals(clz))
			{
				QuestionProgress sf = new QuestionProgress();
				HashMap map = (HashMap) obj_in.readObject();
				restoreFields(sf, map);
				rtn = sf;
			}
			obj_in.close();
			f_in.close();

		} catch (Exception e)
		{
		} finally
		{
			if (f_in != null)
			{
				try
				{
					f_in.close();
				} catch (IOException e)
				{
				}
			}
		}
		return rtn;
	}

	/**
	 * Strips array brackets and the L...; wrapper from a serialized class name, so
	 * "[Ljava.lang.String;" is checked as java.lang.String and "[I" passes as a primitive
	 * component. In java.lang only direct members such as java.lang.Integer pass; java.util,
	 * java.math, app and the commons-collections set package pass whole.
	 */
	private static boolean isStoredDataClass(String name)
	{
		while (name.startsWith("["))
			name = name.substring(1);
		if (name.length() == 1)
			return true; // primitive array component
		if (name.startsWith("L") && name.endsWith(";"))
			name = name.substring(1, name.length() - 1);
		if (name.startsWith("java.lang."))
			return name.indexOf('.', "java.lang.".length()) < 0;
		return name.startsWith("java.util.") || name.startsWith("java.math.") || name.startsWith("app.")
				|| name.startsWith("org.apache.commons.collections.set.");
	}

	@SuppressWarnings("unchecked")
	private void restoreFields(Object obj, HashMap map)
	{
		Iterator keys = map.keySet().iterator();
		while (keys.hasNext())
		{
			String key = (String) keys.next();
			try
			{
				// getDeclaredField searches only the object's own class, so keys naming superclass
				// fields fail, are printed, and are skipped while the other fields are still set.
				Field f = obj.getClass().getDeclaredField(key);
				f.setAccessible(true);
				f.set(obj, map.get(key));
			} catch (Exception e)
			{
				System.out.println("Class : " + obj.getClass());
				e.printStackTrace();
			}
		}
	}

	private void writeDataFile(Object obj, File datafile) throws IOException
	{
		FileOutputStream f_out = null;
		try
		{
			f_out = new FileOutputStream(datafile);

			ObjectOutputStream obj_out = new ObjectOutputStream(f_out);

			// A type with no case here gets a file holding only the stream header, which
			// readDataFile later reads as null.
			if (obj instanceof TestEnvironment)
			{
				obj_out.writeObject("testenv");
				HashMap map = new HashMap();
				collectSetterFields(obj, map);
				obj_out.writeObject(map);
			}
			else if (obj instanceof QuestionSelection)
			{
				obj_out.writeObject("testcriteria");
				HashMap map = new HashMap();
				collectSetterFields(obj, map);
				obj_out.writeObject(map);
			}
			else if (obj instanceof TestAttempt)
			{
				obj_out.writeObject("testrun");
				HashMap map = new HashMap();
				collectSetterFields(obj, map);
				obj_out.writeObject(map);
			}
			else if (obj instanceof QuestionProgress)
			{
				obj_out.writeObject("leitnerdata");
				HashMap map = new HashMap();
				collectSetterFields(obj, map);
				obj_out.writeObject(map);
			}
			else if (obj instanceof ProgressReport)
			{
				obj_out.writeObject("progressreport");
				HashMap map = new HashMap();
				collectSetterFields(obj, map);
				obj_out.writeObject(map);
			}
			else if (obj instanceof Note[])
			{
				obj_out.writeObject("notes");
				Note[] narr = (Note[]) obj;
				int i = 0;
				for (; i < narr.length; i++)
				{
					HashMap map = new HashMap();
					collectSetterFields(narr[i], map);
					obj_out.writeObject(map);
				}
			}
			else if (obj instanceof UrlInfo)
			{
				obj_out.writeObject("urlinfo");
				HashMap map = new HashMap();
				collectSetterFields(obj, map);
				obj_out.writeObject(map);
			}
			else if (obj instanceof StudyReference)
			{
				obj_out.writeObject("studyreference");
				HashMap map = new HashMap();
				collectSetterFields(obj, map);
				obj_out.writeObject(map);
			}
			else if (obj instanceof MissedQuestionList)
			{
				obj_out.writeObject("missedq");
				HashMap map = new HashMap();
				collectSetterFields(obj, map);
				obj_out.writeObject(map);
			}
			obj_out.close();
			f_out.close();

		} catch (Exception e)
		{
			e.printStackTrace();
			// IOExceptions pass through as they are; other failures, such as a field value that
			// cannot be serialized, are wrapped in one.
			if (e instanceof IOException)
				throw (IOException) e;
			throw new IOException("Unable to write " + datafile + " because of " + e.getMessage(), e);
		} finally
		{
			if (f_out != null)
			{
				try
				{
					f_out.close();
				} catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * Collects the fields to persist: each public method named set plus a suffix, including
	 * inherited ones, maps to a field named by lowercasing the suffix's first letter
	 * (setSectionHistory to sectionHistory); the field must be declared in the object's own class
	 * and not be transient. The map holds the field values themselves.
	 */
	@SuppressWarnings("unchecked")
	private void collectSetterFields(Object obj, HashMap map)
	{
		Method[] methods = obj.getClass().getMethods();
		int i = 0;
		for (; i < methods.length; i++)
		{
			Method m = methods[i];
			String mname = m.getName();
			if (mname.startsWith("set"))
			{
				Field f = null;
				String fname = mname.substring(3);
				if (fname.length() == 1)
				{
					fname = fname.toLowerCase();
				}
				else if (fname.length() > 1)
				{
					fname = fname.substring(0, 1).toLowerCase() + fname.substring(1);
				}
				else
					continue;
				try
				{
					f = obj.getClass().getDeclaredField(fname);
					// A setter with no matching own field throws NoSuchFieldException, which is
					// printed and skipped.
					if (f != null && !Modifier.isTransient(f.getModifiers()))
					{
						f.setAccessible(true);
						map.put(fname, f.get(obj));
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

}
