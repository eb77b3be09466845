/*
 * Accumulates one user's scores across test runs in four live collections: a dated overall list, a
 * per-section dated history, a per-section rounded running average, and per-section
 * correct/incorrect totals. addScoreNew updates all four from a single run, while
 * addSectionCountReport only adds to the totals. removeScore takes a dated entry back out of the
 * overall list, the histories and the averages. Runs are identified by their Date, matched with
 * equals, so the same Date must be passed to add and remove one run. The getters hand out the
 * stored collections themselves, so callers' changes show up here.
 */
package app.progress;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class ProgressReport
{

	/**
	 * Maps a section name to an ArrayList of Object[]{Date, Integer percent}, appended in call
	 * order; its size before an append is the attempt count that weights the running average in
	 * sectionReport.
	 */
	private TreeMap sectionHistory = new TreeMap();

	// entries of date taken and score
	private ArrayList overallReport = new ArrayList();

	// between section and average value
	private TreeMap sectionReport = new TreeMap();

	// between section and correct/incorrect counts
	private TreeMap sectionCountReport = new TreeMap();

	public ProgressReport()
	{
	}

	/**
	 * Returns the sectionHistory.
	 * @return Map
	 */
	public Map getSectionHistory()
	{
		return sectionHistory;
	}

	/**
	 * Sets the sectionHistory.
	 * @param sectionHistory The sectionHistory to set
	 */
	public void setSectionHistory(TreeMap sectionHistory)
	{
		this.sectionHistory = sectionHistory;
	}

	/**
	 * Returns the overallReport.
	 * @return ArrayList
	 */
	public ArrayList getOverallReport()
	{
		return overallReport;
	}

	/**
	 * Sets the overallReport.
	 * @param overallReport The overallReport to set
	 */
	public void setOverallReport(ArrayList overallReport)
	{
		this.overallReport = overallReport;
	}

	/**
	 * Returns the sectionReport.
	 * @return Map
	 */
	public Map getSectionReport()
	{
		return sectionReport;
	}

	/**
	 * Sets the sectionReport.
	 * @param sectionReport The sectionReport to set
	 */
	public void setSectionReport(TreeMap sectionReport)
	{
		this.sectionReport = sectionReport;
	}

	/**
	 * Scans overallReport from newest to oldest and returns true on the first entry whose element
	 * 0 equals dtt; a null date or a null list gives false.
	 */
	@SuppressWarnings("unchecked")
	public boolean isAlreadyAdded(Date dtt)
	{
		if (dtt == null)
			return false;
		boolean ret = false;
		if (this.overallReport != null)
		{
			for (int i = this.overallReport.size() - 1; i >= 0; --i)
			{
				Object tdate = ((Object[]) this.overallReport.get(i))[0];
				if (dtt.equals(tdate))
				{
					return true;
				}
			}
		}
		return ret;
	}

	/**
	 * Here sectionResults maps a section to a plain Integer score, unlike addScoreNew, which
	 * expects correct/incorrect arrays; a negative result skips only the overall entry, and
	 * section scores are still recorded.
	 */
	@SuppressWarnings("unchecked")
	public void addScoreOldNotUsedAnymore(Date dtt, Map sectionResults, int result)
	{
		if (dtt == null)
			return;
		if (result > -1)
		{
			this.overallReport.add(new Object[]
			{ dtt, new Integer(result) });
		}
		if (sectionResults != null)
		{
			Iterator iter = sectionResults.keySet().iterator();
			while (iter.hasNext())
			{
				String section = (String) iter.next();
				ArrayList list = (ArrayList) this.sectionHistory.get(section);
				// Counts the entries already in the history before this run is appended, so the
				// average below weights the old value by that count.
				int nooftestattempts = 0;
				if (list == null)
				{
					list = new ArrayList();
					this.sectionHistory.put(section, list);
				}
				else
				{
					nooftestattempts = list.size();
				}
				list.add(new Object[]
				{ dtt, sectionResults.get(section) });
				// New average is round((old * n + score) / (n + 1)); e.g. old 80 over n = 2 runs
				// and score 50 gives (160 + 50) / 3 = 70.
				Integer average = (Integer) this.sectionReport.get(section);
				if (average != null)
				{
					if (list.size() > 0)
						average = new Integer((int) Math.round((average.intValue() * (double) nooftestattempts + ((Integer) sectionResults
								.get(section)).intValue())
								/ (nooftestattempts + 1)));
					else
						average = new Integer(((Integer) sectionResults.get(section)).intValue());
				}
				else
				{
					average = new Integer(((Integer) sectionResults.get(section)).intValue());
				}
				this.sectionReport.put(section, average);
			}
		}
	}

	/**
	 * Adds each section's Integer[]{correct, incorrect} to the running totals in
	 * sectionCountReport, leaving history and averages untouched; used to rebuild the totals from
	 * stored test runs.
	 */
	@SuppressWarnings("unchecked")
	public void addSectionCountReport(Map sectionResults)
	{
		if (sectionResults != null)
		{
			Iterator iter = sectionResults.keySet().iterator();
			while (iter.hasNext())
			{
				String section = (String) iter.next();
				Integer[] corincor = (Integer[]) sectionResults.get(section);
				// A section with no answered questions (0 + 0) is skipped, so it never gets a
				// totals entry.
				if (corincor[0].intValue() + corincor[1].intValue() > 0)
				{
					Integer[] oldCounts = (Integer[]) this.sectionCountReport.get(section);
					if (oldCounts != null)
					{
						int old = oldCounts[0].intValue();
						old += corincor[0].intValue();
						int oldi = oldCounts[1].intValue();
						oldi += corincor[1].intValue();
						// A fresh array is stored rather than changing the old one; e.g. old {3,
						// 1} plus {2, 2} becomes {5, 3}.
						oldCounts = new Integer[]
						{ old, oldi };
					}
					else
					{
						oldCounts = new Integer[]
						{ corincor[0], corincor[1] };
					}
					this.sectionCountReport.put(section, oldCounts);
				}
			}
		}

	}

	/**
	 * Records one run: the overall entry keeps the result with question order, answer order and
	 * completion status, and each section's Integer[]{correct, incorrect} feeds its history,
	 * average and totals, all under the same date.
	 */
	@SuppressWarnings("unchecked")
	public void addScoreNew(Date dtt, Map sectionResults, int result, String questionOrder, String answerOrder, String completionStatus)
	{
		if (dtt == null)
			return;
		if (result > -1)
		{
			this.overallReport.add(new Object[]
			{ dtt, new Integer(result), questionOrder, answerOrder, completionStatus });
		}
		if (sectionResults != null)
		{
			Iterator iter = sectionResults.keySet().iterator();
			while (iter.hasNext())
			{
				String section = (String) iter.next();
				ArrayList list = (ArrayList) this.sectionHistory.get(section);
				int nooftestattempts = 0;
				// A section seen for the first time gets an empty history list even when it has no
				// answers in this run.
				if (list == null)
				{
					list = new ArrayList();
					this.sectionHistory.put(section, list);
				}
				else
				{
					nooftestattempts = list.size();
				}
				Integer[] corincor = (Integer[]) sectionResults.get(section);
				// The history value is the percent correct, rounded; e.g. 3 correct and 1
				// incorrect gives round(300.0 / 4) = 75.
				if (corincor[0].intValue() + corincor[1].intValue() > 0)
					list.add(new Object[]
					{ dtt, new Integer((int) Math.round(corincor[0].intValue() * 100.0 / (corincor[0].intValue() + corincor[1].intValue()))) });
				Integer average = (Integer) this.sectionReport.get(section);
				if (corincor[0].intValue() + corincor[1].intValue() > 0)
				{
					if (average != null)
					{
						// Running average again: round((old * n + percent) / (n + 1)); e.g. old 60
						// over n = 1 and a new 75 gives round(135 / 2.0) = 68.
						double old = 1.0 * average.intValue() * nooftestattempts;
						old += corincor[0].intValue() * 100.0 / (corincor[0].intValue() + corincor[1].intValue());
						if (list.size() > 0)
							average = new Integer((int) Math.round(old / (nooftestattempts + 1)));
						else
							average = new Integer((int) Math.round(corincor[0].intValue() * 100.0 / (corincor[0].intValue() + corincor[1].intValue())));
					}
					else
					{
						average = new Integer((int) Math.round(corincor[0].intValue() * 100.0 / (corincor[0].intValue() + corincor[1].intValue())));
					}
					this.sectionReport.put(section, average);
				}
				// Same accumulation as addSectionCountReport, kept inline so one call updates
				// every report.
				if (corincor[0].intValue() + corincor[1].intValue() > 0)
				{
					Integer[] oldCounts = (Integer[]) this.sectionCountReport.get(section);
					if (oldCounts != null)
					{
						int old = oldCounts[0].intValue();
						old += corincor[0].intValue();
						int oldi = oldCounts[1].intValue();
						oldi += corincor[1].intValue();
						oldCounts = new Integer[]
						{ old, oldi };
					}
					else
					{
						oldCounts = new Integer[]
						{ corincor[0], corincor[1] };
					}
					this.sectionCountReport.put(section, oldCounts);
				}
			}
		}
	}

	/**
	 * Undoes the run recorded under dtt: drops its overall entry and, in every section, its
	 * history entry, then works the section average back out from the removed percent.
	 */
	@SuppressWarnings("unchecked")
	public void removeScore(Date dtt)
	{
		if (dtt == null)
			return;
		int remindex = -1;
		if (this.overallReport != null)
		{
			// Scanning from the end removes only the latest entry with this date when several
			// share it.
			for (int i = this.overallReport.size() - 1; i >= 0; --i)
			{
				Object tdate = ((Object[]) this.overallReport.get(i))[0];
				if (dtt.equals(tdate))
				{
					remindex = i;
					break;
				}
			}
			if (remindex > -1)
				this.overallReport.remove(remindex);
		}

		Iterator sitr = this.sectionHistory.keySet().iterator();
		while (sitr.hasNext())
		{
			String section = (String) sitr.next();
			ArrayList list = (ArrayList) this.sectionHistory.get(section);
			remindex = -1;
			int score = 0;
			if (list != null)
			{
				for (int i = list.size() - 1; i >= 0; --i)
				{
					Object tdate = ((Object[]) list.get(i))[0];
					if (dtt.equals(tdate))
					{
						remindex = i;
						break;
					}
				}
				if (remindex > -1)
				{
					// Element 1 of the history entry is the percent that was averaged in, needed
					// to back it out of the average.
					score = ((Integer) ((Object[]) list.remove(remindex))[1]).intValue();
					int nooftests = list.size();
					Integer average = (Integer) this.sectionReport.get(section);
					if (average != null)
					{
						// Reverses the running average: round((avg * (n + 1) - score) / n) with n
						// entries left; e.g. avg 70 over three runs, removing 80, gives (210 - 80)
						// / 2 = 65. With no entries left the average becomes 0.
						if (list.size() > 0)
							average = new Integer((int) Math.round((average.intValue() * (double) (nooftests + 1) - score) / (nooftests + 0)));
						else
							average = new Integer(0);
					}
					else
					{
						average = new Integer(0);
					}
					this.sectionReport.put(section, average);
				}
			}
		}

	}

	/**
	 * Returns the sectionCountReport.
	 * @return TreeMap
	 */
	public TreeMap getSectionCountReport()
	{
		return sectionCountReport;
	}

	/**
	 * Sets the sectionCountReport.
	 * @param sectionCountReport The sectionCountReport to set
	 */
	public void setSectionCountReport(TreeMap sectionCountReport)
	{
		this.sectionCountReport = sectionCountReport;
	}

}
