package app.progress;

import java.util.Set;

import app.bank.BankEntity;
import org.apache.commons.collections.set.ListOrderedSet;

public class MissedQuestionList extends BankEntity
{

	private ListOrderedSet qids = new ListOrderedSet();

	public MissedQuestionList()
	{
		super();
	}

	/**
	 * Returns the qids.
	 * 
	 * @return Set
	 */
	public Set getQids()
	{
		return qids;
	}

	/**
	 * Sets the qids.
	 * 
	 * @param qids
	 *            The qids to set
	 */
	public void setQids(ListOrderedSet qids)
	{
		this.qids = qids;
	}

}
