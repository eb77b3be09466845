/*
 * Describes how questions are chosen for a test. The type field picks RANDOM, SECTIONED, HARDCODED
 * or DYNAMIC, and only the fields that type uses matter. QuestionBank reads sectionranges,
 * toughnesslevels, nOQ and excludeQids for RANDOM, the first/last positions in sectionranges for
 * SECTIONED and questionIds for HARDCODED, and skips DYNAMIC. calcNOQ gives the question count
 * each type implies.
 */
package app.bank;

import java.util.Date;

public class QuestionSelection extends BankEntity implements Cloneable{

	public static final int RANDOM = 0;
	public static final int SECTIONED = 1;
	public static final int HARDCODED = 2;

	public static final int DYNAMIC = 3;

	/**
	 * Defaults to RANDOM; the value is compared against the constants above, and a value matching
	 * none of them makes calcNOQ return 0.
	 */
	private int type=RANDOM;
	private String envname;
	private String name;
	private String comments;
	/**
	 * Toughness values a chosen question must have; QuestionBank sorts this array in place before
	 * selecting.
	 */
	private int[] toughnesslevels;
	private int nOQ;
	// each entry: {sectionId, first, last}
	private int[][] sectionranges;
	private String[] questionIds;
	private boolean deletable;
	/**
	 * Defaults to the moment the object is built.
	 */
	private Date creationDate=new Date();
	private boolean disabled;
	private String onlineparams;
	private String onlinedesc;
	private String alternateURL;
	private boolean useserverurl;
	/**
	 * Ids left out of RANDOM selections, matched either as written or with the bank's qid prefix.
	 */
	private String[] excludeQids;


	/**
	 * Copies the selection settings but not envname, name, deletable or creationDate. Arrays are
	 * shared with the source rather than copied, so editing one array changes both selections.
	 */
	public void copyFrom(QuestionSelection sel){
	    comments=sel.comments;
	    toughnesslevels=sel.toughnesslevels;
	    nOQ=sel.nOQ;
	    sectionranges=sel.sectionranges;
	    questionIds=sel.questionIds;
	    type=sel.type;
	    disabled=sel.disabled;
	    onlinedesc=sel.onlinedesc;
	    onlineparams=sel.onlineparams;
	    useserverurl=sel.useserverurl;
	    alternateURL=sel.alternateURL;
	    excludeQids=sel.excludeQids;
	}


    public String getEnvname() {
		return this.envname;
	}
	public void setEnvname(String envname) {
		this.envname = envname;
	}
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}
	public String getComments() {
		return this.comments;
	}
	public void setComments(String comments) {
		this.comments = comments;
	}
	public int[] getToughnesslevels() {
		return this.toughnesslevels;
	}
	public void setToughnesslevels(int[] toughnesslevels) {
		this.toughnesslevels = toughnesslevels;
	}
	public int getNOQ() {
		return this.nOQ;
	}
	public void setNOQ(int nOQ) {
		this.nOQ = nOQ;
	}
	public int[][] getSectionranges() {
		return this.sectionranges;
	}
	public void setSectionranges(int[][] sections) {
		this.sectionranges = sections;
	}

	@Override
	public Object clone(){
	    try{
	        QuestionSelection qsel =(QuestionSelection)super.clone();
	        return qsel;
	    }catch(Exception e){
	        e.printStackTrace();
	    }
	    return null;
	}

	/**
	 * SECTIONED sums the width of each range, last-first+1, so {{3,1,5},{7,2,3}} gives 5+2=7.
	 * HARDCODED counts the ids, RANDOM and DYNAMIC return nOQ, and a null array gives 0.
	 */
	public int calcNOQ(){
        switch(type){
        case RANDOM:
            return nOQ;
        case SECTIONED:
            if(sectionranges==null) return 0;
            int count=0;
            for(int[] a:sectionranges){
                count+=a[2]-a[1]+1;
            }
            return count;
        case HARDCODED:
            if(questionIds==null) return 0;
            return questionIds.length;
        case DYNAMIC:
            return nOQ;
        }
        return 0;
	}

    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }

    public String[] getQuestionIds() {
        return questionIds;
    }
    public void setQuestionIds(String[] questionIds) {
        this.questionIds = questionIds;
    }

    public boolean isDeletable() {
        return deletable;
    }
    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }
    public Date getCreationDate() {
        return creationDate;
    }
    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }
    public boolean isDisabled() {
        return disabled;
    }
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }


    public String getOnlineparams() {
        return onlineparams;
    }


    public void setOnlineparams(String onlineparams) {
        this.onlineparams = onlineparams;
    }


    public String getOnlinedesc() {
        return onlinedesc;
    }


    public void setOnlinedesc(String onlinedesc) {
        this.onlinedesc = onlinedesc;
    }

    public String getAlternateURL() {
        return alternateURL;
    }
    public void setAlternateURL(String alternateURL) {
        this.alternateURL = alternateURL;
    }
    public boolean isUseserverurl() {
        return useserverurl;
    }
    public void setUseserverurl(boolean useserverurl) {
        this.useserverurl = useserverurl;
    }
    public String[] getExcludeQids() {
        return excludeQids;
    }
    public void setExcludeQids(String[] excludeQids) {
        this.excludeQids = excludeQids;
    }

}
