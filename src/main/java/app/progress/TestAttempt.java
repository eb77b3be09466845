/*
 * Records one attempt at a test: an ordered array of question ids, a cursor over it, the user's
 * responses, marks and per-question results, plus timing and scoring figures. Navigation and
 * evaluate look questions up by id in allqmap, so allqmap must be filled in first; it and testenv
 * are transient and are not kept when the object is serialized. evaluate grades each response with
 * Question.evaluate, using the option order stored for that question, and writes ansmap, the
 * counts, the score and the pass flag. The section reports read ansmap through isAnsweredRight, so
 * they only show results after evaluate has run.
 */
package app.progress;

import app.bank.BankDocument;
import app.bank.Question;
import app.bank.QuestionSelection;
import app.bank.Section;
import app.bank.TestEnvironment;
import app.ui.Navigable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Instance of test
 */
public class TestAttempt implements Navigable {

    private volatile String name;

    private volatile String envname;

    private volatile String crtname;

    boolean shownoc;

    private volatile boolean finished;

    volatile boolean passed;

    /**
     * totalsecs is set from the environment when the attempt is built. secondstaken and
     * noattempted are recomputed by evaluate.
     */
    private volatile int totalsecs, secondsremaining, secondstaken,
            noattempted, score, nocorrect;

    private volatile double passpercent;

    /**
     * The order of this array sets the navigation index, and currentquestion is a zero-based
     * position in it.
     */
    private volatile String[] qids;

    private volatile Date starttime, finishtime;

    private volatile int currentquestion;

    /**
     * All three maps are keyed by question id: urmap holds the raw response object, markmap holds
     * a flag, and ansmap holds the Boolean result that evaluate writes.
     */
    private volatile HashMap urmap = new HashMap(), markmap = new HashMap(),
            ansmap = new HashMap();

    private volatile Date creationDate = new Date();

    /*Transient Objects*/
    
    public transient volatile HashMap allqmap;

    private transient volatile boolean leitner;

    private transient volatile TestEnvironment testenv;

    /* Option order map! */
    private volatile HashMap optionordermap = new HashMap();

    /**
     * sc may be null, which gives an empty crtname, but testenv and qids are dereferenced and must
     * not be null. For example, 60 seconds per question and 10 ids give totalsecs = 600.
     */
    public TestAttempt(String name, TestEnvironment testenv, QuestionSelection sc,
            String[] qids) {
        this.name = name;
        this.crtname = sc == null ? "" : sc.getName();
        this.envname = testenv.getName();
        this.testenv = testenv;
        this.shownoc = testenv.isShownoc();
        this.qids = qids;
        this.totalsecs = testenv.getSecsperq() * qids.length;
        this.passpercent = testenv.getPasspercent();
    }

    /**
     * Leaves qids null. getCount, getTotalnoq, getNoattempted and evaluate check for this; the
     * navigation methods index qids directly.
     */
    public TestAttempt() {
    }

    public synchronized boolean isShownoc() {
        return shownoc;
    }

    public synchronized void setShownoc(boolean shownoc) {
        this.shownoc = shownoc;
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    public synchronized Object getUserresponse(String qid) {
        return this.urmap.get(qid);
    }

    public synchronized boolean isMarked(String qid) {
        // Concatenating with "" turns a missing entry into "null", so an absent id counts as
        // unmarked, while Boolean.TRUE and the string "true" both count as marked.
        return ("true".equals("" + this.markmap.get(qid)));
    }

    public synchronized boolean isAnsweredRight(String qid) {
        return ("true".equals("" + this.ansmap.get(qid)));
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized void setName(String name) {
        this.name = name;
    }

    public synchronized String getStatusString() {
        // There are three cases. A finished attempt shows, for example, "Passed - 80% 8/10". A
        // null starttime shows "Not yet started". Anything else shows the attempted count,
        // recomputed from urmap, and the seconds remaining.
        return this.finished ? ((this.passed ? "Passed - " : "Failed - ")
                + this.score + "% " + this.nocorrect + "/" + this.getTotalnoq())
                : (this.starttime == null ? "Not yet started" : ("Incomplete. Attempted : " + this.getNoattempted()
                + "/" + this.getTotalnoq() + " Time Remaining : " + this.getSecondsremaining()));
    }

    public synchronized String getEnvname() {
        return this.envname;
    }

    public synchronized void setEnvname(String envname) {
        this.envname = envname;
    }

    public synchronized String getCrtname() {
        return crtname;
    }

    public synchronized void setCrtname(String crtname) {
        this.crtname = crtname;
    }

    @Override
    public synchronized Object getNext() {
        // At the last index this returns null without moving the cursor. With 3 ids and
        // currentquestion 2, the test 3 <= 3 stops it.
        if (this.qids.length <= this.currentquestion + 1) {
            return null;
        }
        // The pre-increment moves the cursor before the lookup, so the question returned is the
        // new current one.
        return this.allqmap.get(this.qids[++this.currentquestion]);
    }

    @Override
    public synchronized Object getPrevious() {
        if (this.currentquestion == 0) {
            return null;
        }
        // The pre-decrement moves the cursor back first. At index 0 the method returns null and
        // leaves the cursor where it is.
        return this.allqmap.get(this.qids[--this.currentquestion]);
    }

    @Override
    public synchronized boolean hasNext() {
        return this.qids.length > this.currentquestion + 1;
    }

    @Override
    public synchronized boolean hasPrevious() {
        return this.currentquestion != 0;
    }

    @Override
    public synchronized Object get(int index) {
        // Does not move the cursor. Only indexes past the end are caught, so a negative index
        // throws.
        if (this.qids.length <= index) {
            return null;
        }
        return this.allqmap.get(this.qids[index]);
    }

    public synchronized void setCurrentquestion(int currentquestion) {
        // Has no range check, while getCurrentObject and getCurrentQid index qids with this value
        // directly.
        this.currentquestion = currentquestion;
    }

    @Override
    public synchronized int getIndex(Object o) {
        // Casts the argument to Question and matches by id with a linear scan. It returns -1 when
        // the id is not in this attempt.
        String qid = ((Question) o).getQid();
        for (int i = 0; i < this.qids.length; i++) {
            if (qid.equals(this.qids[i])) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int getCount() {
        if (this.qids == null) {
            return 0;
        }
        return this.qids.length;
    }

    public synchronized Object getCurrentObject() {
        return this.allqmap.get(this.qids[this.currentquestion]);
    }

    public synchronized String getCurrentQid() {
        return this.qids[this.currentquestion];
    }

    public synchronized int getCurrentIndex() {
        return this.currentquestion;
    }

    public synchronized int getSecondsremaining() {
        return secondsremaining;
    }

    public synchronized void setSecondsremaining(int secondsremaining) {
        this.secondsremaining = secondsremaining;
    }

    public synchronized Date getStarttime() {
        return starttime;
    }

    public synchronized void setStarttime(Date starttime) {
        this.starttime = starttime;
    }

    public synchronized int getCurrentquestion() {
        return this.currentquestion;
    }

    public synchronized String[] getQids() {
        return qids;
    }

    public synchronized void setQids(String qids[]) {
        this.qids = qids;
    }

    public synchronized HashMap getUrmap() {
        return urmap;
    }

    public synchronized void setUrmap(HashMap urmap) {
        this.urmap = urmap;
    }

    public synchronized HashMap getMarkmap() {
        return markmap;
    }

    public synchronized void setMarkmap(HashMap markmap) {
        this.markmap = markmap;
    }

    public synchronized int getNoattempted() {

        if (this.qids == null) {
            return 0;
        }
        // Evaluate to see if the user has attempted 

        int ret = 0;
        Object o;
        int temp;
        for (String qid : this.qids) {
            // A boolean[][] response counts only if some row has true in its first slot:
            // {{false},{true}} counts and {{false},{false}} does not. Each row needs at least one
            // element. Any other non-null response counts. The stored noattempted field is not
            // updated here.
            if ((o = this.urmap.get(qid)) != null) {
                temp = 0;
                boolean[][] boolArr;
                if (o instanceof boolean[][]) {
                    boolArr = (boolean[][]) o;

                    for (boolean[] b : boolArr) {
                        if (b[0]) {
                            temp++;
                        }
                    }
                    if (temp > 0) {
                        ret++;
                    }
                } else {
                    ret++;
                }
            }
        }
        return ret;
    }

    public synchronized void setNoattempted(int noattempted) {
        this.noattempted = noattempted;
    }

    public synchronized int getSecondstaken() {
        return secondstaken;
    }

    public synchronized void setSecondstaken(int secondstaken) {
        this.secondstaken = secondstaken;
    }

    public synchronized int getTotalsecs() {
        return totalsecs;
    }

    public synchronized void setTotalsecs(int totalsecs) {
        this.totalsecs = totalsecs;
    }

    public synchronized Date getFinishtime() {
        return finishtime;
    }

    public synchronized void setFinishtime(Date finishtime) {
        this.finishtime = finishtime;
    }

    public synchronized boolean isPassed() {
        return passed;
    }

    public synchronized void setPassed(boolean passed) {
        this.passed = passed;
    }

    public synchronized int getScore() {
        return score;
    }

    public synchronized void setScore(int score) {
        this.score = score;
    }

    public synchronized int getNocorrect() {
        return nocorrect;
    }

    public synchronized void setNocorrect(int nocorrect) {
        this.nocorrect = nocorrect;
    }

    public synchronized int getTotalnoq() {
        return this.qids == null ? 0 : this.qids.length;
    }

    /* 
     Evaluates the test and returns the ids of the wrongly answered questions
     */
    public synchronized ArrayList evaluate() {

        ArrayList wrongqs = new ArrayList();

        if (this.qids == null) {
            // With no ids, this returns an empty list and leaves finished and every figure
            // unchanged.
            return wrongqs;
        }

        this.finished = true;
        this.nocorrect = 0;
        this.noattempted = 0;
        // For example, 600 total seconds with 150 remaining gives 450 seconds taken.
        this.secondstaken = this.totalsecs - this.secondsremaining;
        boolean eval;
        Question q;
        Object o;
        Integer[] correctanssequence;
        for (String qid : this.qids) {
            if ((o = this.urmap.get(qid)) == null) {
                // A question with no response is recorded as wrong, but its id is not added to the
                // returned list.
                this.ansmap.put(qid, (eval = false));
                continue;
            }
            this.noattempted++;
            // Any non-null response counts as attempted here. If the id has no question in
            // allqmap, the result is false and the id is left out of the wrong list.
            if ((q = (Question) this.allqmap.get(qid)) != null) {
                correctanssequence = this.getOptionorder(q.getQid());
                this.ansmap.put(qid, (eval = Question.evaluate(q.getSpecificPart(), o, correctanssequence)));
                if (eval) {
                    this.nocorrect++;
                } else {
                    wrongqs.add(q.getQid());
                }
            } else {
                this.ansmap.put(qid, (eval = false));
            }
        }
        if (this.qids.length > 0) {
            // Rounds the percentage: 7 correct out of 9 gives 700/9 = 77.78, which becomes 78.
            // With zero ids, the earlier score is kept.
            this.score = (int) Math.round((double) (this.nocorrect * 100) / (double) this.qids.length);
        }

        // Compares the whole-number score with the double threshold, so 78 >= 75.0 passes.
        this.passed = this.score >= this.passpercent;
        return wrongqs;
    }

    public synchronized double getPasspercent() {
        return passpercent;
    }

    public synchronized void setPasspercent(double passpercent) {
        this.passpercent = passpercent;
    }

    public synchronized void setFinished(boolean finished) {
        this.finished = finished;
    }

    public synchronized HashMap getAnsmap() {
        return ansmap;
    }

    public synchronized void setAnsmap(HashMap ansmap) {
        this.ansmap = ansmap;
    }

    public synchronized Date getCreationDate() {
        return creationDate;
    }

    public synchronized void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    /*
     * Returns section name vs percentage correct in a test.
     */
    public synchronized Map getSectionwiseReportsOld(BankDocument o) {

        HashMap sectioncorrectcountmap = new HashMap();
        HashMap sectiontotalcountmap = new HashMap();
        ArrayList li;
        String name = null;
        for (String s : this.qids) {
            name = "Miscellaneous";
            // Each question is credited only to the first section returned for it, or to
            // "Miscellaneous" when there is none. qids must not be null.
            li = o.getSectionsForQuestion((Question) this.allqmap.get(s));

            if (li != null && li.size() > 0) {
                name = ((Section) li.get(0)).getName();
            }
            this.incrementCount(sectiontotalcountmap, name);
            if (this.isAnsweredRight(s)) {
                this.incrementCount(sectioncorrectcountmap, name);
            }
        }

        // Map name percentageinteger
        TreeMap tm = new TreeMap();
        for (Object section_name : sectiontotalcountmap.keySet()) {
            if ((Integer) sectioncorrectcountmap.get(section_name) != null) {
                // Integer division truncates: 2 correct out of 3 gives 66. The TreeMap orders the
                // result by section name.
                tm.put(section_name, (((Integer) sectioncorrectcountmap.get(section_name)) * 100)
                        / ((Integer) sectiontotalcountmap.get(section_name)));
            } else {
                tm.put(section_name, 0);
            }
        }
        return tm;
    }

    /**
     * Returns Section name vs Integer[] containing correct and incorrect answer
     * counts!
     */
    public synchronized Map getSectionwiseReportsNew(BankDocument o) {

        HashMap sectioncorrectcountmap = new HashMap();
        HashMap sectiontotalcountmap = new HashMap();
        ArrayList li;
        String name = null;
        for (String s : this.qids) {
            name = "Miscellaneous";
            li = o.getSectionsForQuestion((Question) this.allqmap.get(s));

            if (li != null && li.size() > 0) {
                name = ((Section) li.get(0)).getName();
            }
            this.incrementCount(sectiontotalcountmap, name);
            if (this.isAnsweredRight(s)) {
                this.incrementCount(sectioncorrectcountmap, name);
            }
        }

        // Map name correct and incorrect counts
        TreeMap tm = new TreeMap();
        for (Object section_name : sectiontotalcountmap.keySet()) {
            if ((Integer) sectioncorrectcountmap.get(section_name) != null) {

                // Each value is {correct, incorrect}. A section with 3 questions and 2 right gives
                // {2, 1}.
                tm.put(section_name, new Integer[]{(Integer) sectioncorrectcountmap.get(section_name),
                    ((Integer) sectiontotalcountmap.get(section_name)) - ((Integer) sectioncorrectcountmap.get(section_name))});
            } else {
                // No correct answers were recorded for this section, so all of its questions count
                // as incorrect.
                tm.put(section_name, new Integer[]{0, (Integer) sectiontotalcountmap.get(section_name)});
            }
        }
        return tm;
    }

    /**
     * Increments the key's value by 1, or sets it to 1 if the key is absent.
     */
    private synchronized void incrementCount(HashMap mp, String key) {
        Integer i = (Integer) mp.get(key);
        if (i == null) {
            mp.put(key, 1);
        } else {
            mp.put(key, i + 1);
        }
    }

    public synchronized HashMap getOptionordermap() {
        return optionordermap;
    }

    public synchronized Integer[] getOptionorder(String qid) {
        // Returns null when no order is stored for the id, and that null is passed on unchanged to
        // Question.evaluate.
        return (Integer[]) this.optionordermap.get(qid);
    }

    public synchronized void setOptionordermap(HashMap optionordermap) {
        this.optionordermap = optionordermap;
    }

    public synchronized boolean isLeitner() {
        return leitner;
    }

    public synchronized void setLeitner(boolean leitner) {
        this.leitner = leitner;
    }

    public synchronized TestEnvironment getTestenv() {
        return testenv;
    }

    public synchronized void setTestenv(TestEnvironment testenv) {
        this.testenv = testenv;
    }
}
