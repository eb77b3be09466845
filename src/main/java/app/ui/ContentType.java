/*
 * Lists the content kinds the UI handles, ending with UNKNOWN. copyValues returns a copy of
 * values(). fromName uses Enum.valueOf, so a name must match a constant exactly or
 * IllegalArgumentException is thrown.
 */
package app.ui;

public enum ContentType {
	BANKMETADATA,
	INFOMATRIX,
	ALL,
	SECTIONS,
	AUTHORS,
	TOUGHNESSLEVELS,
	TESTENVS,
	QUESTIONS,
	TESTCRITERIAS,
	URLS,
	IMGS,
	EXPLANATIONS,
	STUDYREFS,
	USERNOTES,
	TESTRUNS,
	SECTION,
	AUTHOR,
	TOUGHNESSLEVEL,
	TESTENV,
	QUESTION,
	TESTCRITERIA,
	URL,
	IMG,
	EXPLANATION,
	STUDYREF,
	USERNOTE,
	TESTRUN,
	MISSEDQUESTION,
	MISSEDQUESTIONS,
	PROGRESSREPORT,
	LICENSE,
	GETTINGSTARTED,
	CHAT,
	AVGSCORES,
	LEITNERDATA,
	UNKNOWN;
		
		public static ContentType[] copyValues(){
			return (ContentType[])ContentType.values().clone();
		}
		
		public static ContentType fromName(String name){
			return ContentType.valueOf(ContentType.class, name);
		}
}
