package app.progress;

import java.util.Date;

/**
 * A user's note, optionally tied to a question (qid) and its section. UserDataStore saves the
 * field behind every setter and restores it by name, so field and setter names go together.
 */
public class Note
{

	private String id;

	private String title;

	private String qid;

	private String section;

	private String value;

	private boolean html;

	// last update
	private Date lud;

	// a new note gets a time-based id, as the store's sample note does
	public Note()
	{
		this(new Date().getTime() + "", null, null, null, null, false);
	}

	public Note(String id, String title, String qid, String section, String value, boolean html)
	{
		this.id = id;
		this.title = title;
		this.qid = qid;
		this.section = section;
		this.value = value;
		this.html = html;
		this.lud = new Date();
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getQid()
	{
		return qid;
	}

	public void setQid(String qid)
	{
		this.qid = qid;
	}

	public String getSection()
	{
		return section;
	}

	public void setSection(String section)
	{
		this.section = section;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public boolean isHtml()
	{
		return html;
	}

	public void setHtml(boolean html)
	{
		this.html = html;
	}

	public Date getLud()
	{
		return lud;
	}

	public void setLud(Date lud)
	{
		this.lud = lud;
	}

}
