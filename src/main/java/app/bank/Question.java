/*
 * Models one exam question: its texts and HTML flags, exhibit size, image and URL ids, author and
 * update stamps, and an AnswerSpec whose class sets the question type. The static methods evaluate
 * and isAnswerIncomplete judge a user answer by dispatching on the AnswerSpec kind: fill-in, an
 * option-based SpecificPart, or drag-and-drop. Each kind expects its own answer object: a value
 * compared as text, a boolean array, or a HashMap from target to value. An optional order array
 * maps displayed positions to option indexes. compareContents reports the differing fields as a
 * string of comma-separated codes.
 */
package app.bank;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Question extends BankEntity {
    private String qid;
    private int toughness;
    private String problemstatement;
    private boolean HTML;
    private String exhibit;
    private boolean exhibitHTML;
    private int imgids[];
    private int urlids[];
    private boolean explHTML;
    private String explanation;
    private String authorNotes;
    private int authorid;
    private int lastupdatedbyid;
    private int exhibitSizeW;
    private int exhibitSizeH;

    /**
     * Transient, so Java serialization skips these two; volatile, so a value set on one thread is
     * seen on another.
     */
    private transient volatile Object temporaryTagData;
    private transient volatile boolean hasBeenDiscussed;

    private QuestionType type;
    /**
     * Creation time in milliseconds since the epoch, taken when the object is built. The main
     * constructor copies it into lutimestamp, so a new question starts as last updated at
     * creation.
     */
    private long creationtimestamp = new Date().getTime();
    private long lutimestamp;
    private AnswerSpec specificPart;

    public boolean isHasBeenDiscussed() {
        return hasBeenDiscussed;
    }

    /**
     * Returns true only when an answer is present but partial. A null answer means not started, so
     * the result is false.
     */
    public static boolean isAnswerIncomplete(AnswerSpec as, Object providedAnswer, Integer order[]) {
        if (providedAnswer == null) {
            return false;
        }
        if (as instanceof FibPart) {
            // The answer is turned into text and trimmed, so "  " is incomplete and any non-blank
            // text is complete.
            if (("" + providedAnswer).trim().equals("")) {
                return true;
            }
            return false;
        }

        // Compares how many options are correct with how many boxes were ticked, not which ones.
        // With two correct options, ticking one gives true and ticking any two gives false.
        // Because every option is counted, a permuted order gives the same total. Here
        // providedAnswer must be a boolean[].
        if (as instanceof SpecificPart) {
            List options = ((SpecificPart)as).getOptions();
            int total = 0;
            for (int i = 0 ; i < options.size() ; i++) {
                if (((Option)options.get(order == null ? i : order[i])).isCorrect()) {
                    total++;
                }
            }
            int corr = 0;
            boolean userAnswers[] = (boolean[])providedAnswer;
            for (int i = 0 ; i < userAnswers.length ; i++) {
                if (userAnswers[i]) {
                    corr++;
                }
            }

            if (total != corr) {
                return true;
            }
        }

        else if (as instanceof DndPart) {
            // The user map needs as many entries as there are associations, and as many non-empty
            // values. For example, three associations with one value "" give a total of 2, so the
            // answer is incomplete. When the associations are null, the answer never counts as
            // incomplete.
            DndPart dnd = (DndPart)as;
            HashMap userAnswer = (HashMap)providedAnswer;
            HashMap a = dnd.getPanelInfo().getAssociations();
            if (a != null) {
                if (userAnswer.size() != a.size()) {
                    return true;
                }
                int total = 0;
                for (Iterator ii = userAnswer.values().iterator() ; ii.hasNext() ;) {
                    Object o = ii.next();
                    if (!o.equals("")) {
                        total++;
                    }
                }
                if (total != a.size()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setHasBeenDiscussed(boolean hasBeenDiscussed) {
        this.hasBeenDiscussed = hasBeenDiscussed;
    }

    public Question(
        String qid,
        int toughness,
        String problemstatement,
        boolean HTML,
        String explanation,
        boolean explHTML,
        String exhibit,
        boolean exhibitHTML,
        int imgids[],
        int urlids[],
        int lastupdatedbyid,
        AnswerSpec as
    ) {
        // Set here and again by setAuthorid below, which gives authorid and lastupdatedbyid the
        // same value.
        this.lastupdatedbyid = lastupdatedbyid;
        this.lutimestamp = this.creationtimestamp;
        this.qid = qid;
        this.toughness = toughness;
        this.problemstatement = problemstatement;
        this.HTML = HTML;
        this.explanation = explanation;
        this.explHTML = explHTML;
        this.exhibit = exhibit;
        this.exhibitHTML = exhibitHTML;
        this.imgids = imgids;
        this.urlids = urlids;
        this.setAuthorid(lastupdatedbyid);
        this.setSpecificPart(as);
    }

    public Question() {
    }

    public String getQid() {
        return qid;
    }

    public void setQid(String mcqID) {
        this.qid = mcqID;
    }

    public int getToughness() {
        return toughness;
    }

    public void setToughness(int toughness) {
        this.toughness = toughness;
    }

    public String getProblemstatement() {
        return problemstatement;
    }

    public void setProblemstatement(String problemstatement) {
        this.problemstatement = problemstatement;
    }

    public QuestionType getType() {
        return type;
    }
    protected void setType(QuestionType t) {
        this.type = t;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public int[] getImgs() {
        return imgids;
    }

    public void setImgs(int[] imgids) {
        this.imgids = imgids;
    }

    public int[] getUrls() {
        return urlids;
    }

    public void setUrls(int[] urlids) {
        this.urlids = urlids;
    }

    public boolean isHTML() {
        return HTML;
    }

    public void setHTML(boolean HTML) {
        this.HTML = HTML;
    }

    public String getExhibit() {
        return exhibit;
    }

    public void setExhibit(String exhibit) {
        this.exhibit = exhibit;
    }

    public boolean isExhibitHTML() {
        return exhibitHTML;
    }

    public void setExhibitHTML(boolean exhibitHTML) {
        this.exhibitHTML = exhibitHTML;
    }

    public AnswerSpec getSpecificPart() {
        return specificPart;
    }

    /**
     * The type follows the spec's class, and the first matching test wins. A null spec, or one of
     * none of the five classes, leaves the previous type in place.
     */
    public void setSpecificPart(AnswerSpec specificPart) {
        this.specificPart = specificPart;
        if (specificPart instanceof McqPart) {
            this.setType(QuestionType.MCQ);
        } else if (specificPart instanceof ScqPart) {
            this.setType(QuestionType.SCQ);
        } else if (specificPart instanceof TrueFalsePart) {
            this.setType(QuestionType.TF);
        } else if (specificPart instanceof DndPart) {
            this.setType(QuestionType.DND);
        } else if (specificPart instanceof FibPart) {
            this.setType(QuestionType.FIB);
        }
    }

    public String toString() {
        return "[ "
            + qid + " "
            + problemstatement + " "
            + exhibit + " "
            + explanation + " "
            + type + " [" + specificPart + "] ]";
    }

    public String getAuthorNotes() {
        return authorNotes;
    }

    public void setAuthorNotes(String authorNotes) {
        this.authorNotes = authorNotes;
    }

    public int getAuthorid() {
        return authorid;
    }

    /**
     * Setting the author also resets the last updater to the same id, so call setLastupdatedbyid
     * after this when the two should differ.
     */
    public void setAuthorid(int authorid) {
        this.authorid = authorid;
        this.lastupdatedbyid = authorid;
    }

    public long getCreationtimestamp() {
        return creationtimestamp;
    }

    public int getLastupdatedbyid() {
        return lastupdatedbyid;
    }

    public void setLastupdatedbyid(int lastupdatedbyid) {
        this.lastupdatedbyid = lastupdatedbyid;
    }

    public long getLutimestamp() {
        return lutimestamp;
    }

    public void setLutimestamp(long lutimestamp) {
        this.lutimestamp = lutimestamp;
    }

    public boolean isExplHTML() {
        return explHTML;
    }

    public void setExplHTML(boolean explHTML) {
        this.explHTML = explHTML;
    }

    /**
     * This method will evaluate the user response with the intention to determine if the question is correctly answered.
     * This method is concerned only with the specific parts of the question like how many options and which ones
     * @param as : instance of the answerspec
     * @param providedAnswer : user provided answer
     * @param order : optional display order of the options
     */
    public static boolean evaluate(AnswerSpec as, Object providedAnswer, Integer order[]) {
        // A fill-in answer is right when its trimmed text equals any option's trimmed statement:
        // case-insensitively for HTML options, exactly otherwise. For example, "Paris " matches an
        // HTML option "paris" but not the same option without HTML. A null answer becomes the text
        // "null".
        if (as instanceof FibPart) {
            List options = ((FibPart)as).getOptions();
            Option o = null;
            for (Iterator ii = options.iterator() ; ii.hasNext() ;) {
                o = (Option)ii.next();
                if (o.isHTML()) {
                    if (o.getStatement().trim().equalsIgnoreCase(("" + providedAnswer).trim())) {
                        return true;
                    }
                } else {
                    if (o.getStatement().trim().equals(("" + providedAnswer).trim())) {
                        return true;
                    }
                }
            }
            return false;
        }

        if (as instanceof SpecificPart) {
            // A boolean[][] is checked row by row through checkMultiAnswers. Any other value is
            // cast to boolean[], so an object of a different type throws ClassCastException.
            if (providedAnswer instanceof boolean[][]) {
                return checkMultiAnswers((SpecificPart)as, (boolean[][])providedAnswer, order);
            }
            return checkSingleAnswers((SpecificPart)as, (boolean[])providedAnswer, order);
        }

        if (as instanceof DndPart) {
            DndPart dnd = (DndPart)as;
            HashMap userAnswer = (HashMap)providedAnswer;
            HashMap a = dnd.getPanelInfo().getAssociations();
            if (userAnswer != null && a != null) {
                // Each dependent map is one accepted full solution. The answer is right if it
                // matches every key of any single map, and extra user keys are ignored. For
                // example, with maps {A=x,B=y} and {A=y,B=x}, the user map {A=y,B=x,C=z} matches
                // the second.
                if (dnd.getPanelInfo().isOptionsDependent()) {
                    for (Iterator i = dnd.getPanelInfo().getDependentAnswers().values().iterator() ; i.hasNext() ;) {
                        HashMap hm = (HashMap)i.next();
                        boolean abort = false;
                        for (Iterator ii = hm.keySet().iterator() ; ii.hasNext() ;) {
                            String key = (String)ii.next();

                            Object ansObj = hm.get(key);

                            Object answer = userAnswer.get(key);
                            if (ansObj == null || answer == null || !ansObj.equals(answer)) {
                                abort = true;
                                break;
                            }
                        }
                        if (!abort) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    for (Iterator i = a.keySet().iterator() ; i.hasNext();) {
                        // the given answer must match at least one of the accepted answers
                        boolean abort = true;
                        String ky = (String)i.next();
                        Object correctAnswerObj = a.get(ky);
                        Object givenAnswer = userAnswer.get(ky);
                        // A correct value is either one String or a String array of alternatives;
                        // a lone String is wrapped so that both go through the same loop.
                        String correctList[] = correctAnswerObj instanceof String
                                ? new String[] {"" + correctAnswerObj}
                                : (String[])correctAnswerObj;

                        for (int ii = 0 ; ii < correctList.length ; ii++) {
                            if (correctList[ii] != null
                                && givenAnswer != null
                                && correctList[ii].equals(givenAnswer)
                            ) {
                                abort = false;
                            }
                        }
                        // An empty list of alternatives means the target should stay empty, so a
                        // missing or blank answer is accepted there.
                        if (correctList.length == 0 && (givenAnswer == null || ("" + givenAnswer).trim().length() == 0)) {
                            abort = false;
                        }
                        // One unmatched association fails the whole answer. Keys the user filled
                        // beyond the associations are never looked at.
                        if (abort) {
                            return false;
                        }
                    }
                }
            } else {
                // Without a user map or associations, the answer is judged wrong.
                return false;
            }
            return true;
        }
        return false;
    }

    private static boolean checkSingleAnswers(SpecificPart as, boolean[] answer, Integer order[]) {
        if (answer == null) {
            return false;
        }
        List options = as.getOptions();
        // The answer needs exactly one flag per option, so a length mismatch is wrong outright.
        if (options.size() != answer.length) {
            return false;
        }
        for (int i = 0 ; i < options.size() ; i++) {
            // The display order is applied only when order is no longer than the option list and
            // order[i] is within it; otherwise option i itself is used. Example: with four options
            // and order {2,0,3,1}, answer[0] is compared with option 2's correctness.
            boolean shouldBe = ((Option)options.get(
                    order == null || !(order.length <= options.size() && order[i] < options.size())
                    ? i
                    : order[i])
            ).isCorrect();
            if (shouldBe != answer[i]) {
                return false;
            }
        }
        return true;
    }

    private static boolean checkMultiAnswers(SpecificPart as, boolean[][] answer, Integer order[]) {
        if (answer == null) {
            return false;
        }
        List options = as.getOptions();
        if (options.size() != answer.length) {
            return false;
        }
        for (int i = 0 ; i < options.size() ; i++) {
            // Only the first flag of each row, answer[i][0], is compared, and order is applied
            // without the range test used in checkSingleAnswers.
            boolean shouldBe = ((Option)options.get(order == null ? i : order[i])).isCorrect();
            if (shouldBe != answer[i][0]) {
                return false;
            }
        }
        return true;
    }

    public static enum QuestionType {

        MCQ, SCQ, TF, FIB, DND;

        public String toString() {
            switch(this) {
                case MCQ : return "Multiple Choice";
                case SCQ : return "Single Choice";
                case DND : return "Drag n' Drop";
                case FIB : return "Fill In";
                case TF : return "True/False";
            }
            // Every current constant has a case above. Java still needs this return, because it
            // does not treat a switch on an enum as covering every path.
            return "UNKNOWN";
        }
    }

    public static enum QuestionPart {PROBLEM_STATEMENT, EXHIBIT, OPTION, OPTION_COMMENT, EXPLANATION, AUTHORNOTES, QID};

    /**
     * Copies the content and author fields, sharing the same arrays and spec object rather than
     * cloning them. The qid, timestamps and transient fields keep this question's values, and the
     * type is derived again through setSpecificPart.
     */
    public void copyFrom(Question q) {
        this.toughness = q.toughness;
        this.problemstatement = q.problemstatement;
        this.HTML = q.HTML;
        this.exhibit = q.exhibit;
        this.exhibitHTML = q.exhibitHTML;
        this.imgids = q.imgids;
        this.urlids = q.urlids;
        this.explHTML = q.explHTML;
        this.explanation = q.explanation;
        this.exhibitSizeH = q.exhibitSizeH;
        this.exhibitSizeW = q.exhibitSizeW;
        this.toughness = q.toughness;
        this.authorNotes = q.authorNotes;
        this.authorid = q.authorid;
        this.lastupdatedbyid = q.lastupdatedbyid;
        this.setSpecificPart(q.specificPart);
    }

    public int getExhibitSizeW() {
        return exhibitSizeW;
    }

    public void setExhibitSizeW(int exhibitSizeW) {
        this.exhibitSizeW = exhibitSizeW;
    }

    public int getExhibitSizeH() {
        return exhibitSizeH;
    }

    public void setExhibitSizeH(int exhibitSizeH) {
        this.exhibitSizeH = exhibitSizeH;
    }

    public Object getTemporaryTagData() {
        return temporaryTagData;
    }

    public void setTemporaryTagData(Object temporaryTagData) {
        this.temporaryTagData = temporaryTagData;
    }

    /**
     * Returns "" when the fields are equal, else the given code. Two nulls are equal and a single
     * null differs; otherwise the trimmed texts are compared, so " a" and "a " are equal.
     */
    String compareField(String one, String other, String error) {

        if (one == null && other == null) {
            return "";
        } else if (one == null || other == null) {
            return error;
        }
        if (!(one.trim().equals(other.trim()))) {
            return error;
        }
        return "";
    }

    /**
     * Builds one code per differing field, each ending in a comma. For example, "PS,EXHIBIT,"
     * means the statement and exhibit differ, and "" means no difference was found.
     */
    public String compareContents(Question other) {
        StringBuilder diffs = new StringBuilder();
        diffs.append(compareField(getProblemstatement(), other.getProblemstatement(), "PS,"));
        diffs.append(compareField(getExplanation(), other.getExplanation(), "EXPL,"));
        diffs.append(compareField(getExhibit(), other.getExhibit(), "EXHIBIT,"));
        diffs.append(compareField(getAuthorNotes(), other.getAuthorNotes(), "ANOTE,"));

        // For image ids, one null and one not, or different lengths, add "IMGS,". Equal lengths
        // are compared index by index, adding for example "IMG-1," for each mismatched position.
        if (getImgs() != null || other.getImgs() != null) {
            if ((getImgs() == null && other.getImgs() != null) ||
                (getImgs() != null && other.getImgs() == null) ||
                getImgs().length != other.getImgs().length
            ) {
                diffs.append("IMGS,");
            } else {
                for (int i = 0 ; i < getImgs().length ; i++) {
                    if (getImgs()[i] != other.getImgs()[i]) {
                        diffs.append("IMG-" + i + ",");
                    }
                }
            }
        }
        // The answer parts' own comparison result is appended last.
        diffs.append(getSpecificPart().compareContents(other.getSpecificPart()));
        return diffs.toString();
    }
}
