/*
 * The object moves through a result set as a window from startIndex to endIndex. next fetches from
 * endIndex and advances the window; previous moves startIndex back by displaycount and fetches
 * again. reachedEnd and reachedBeg stop further movement, and pageIndex counts pages. get adds the
 * LIMIT and OFFSET clauses, and getTotal counts rows either with a count query or by paging
 * through a second instance.
 */
package com.eldanex.base.impl;

import com.eldanex.base.service.IDatabaseService;
import com.eldanex.base.service.LogService;
import com.eldanex.base.util.IPagedResult;
import com.eldanex.base.util.NoNextPageException;
import com.eldanex.base.util.NoPrevPageException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Pages through a SQL query by appending LIMIT/OFFSET, with or without rowid ordering; startIndex
 * and endIndex bound the current page.
 */
public class SqlPagedResult implements IPagedResult
{
	public static int PAGERESULT_FILES_FETCHSIZE = 1000;

	protected long displaycount;
	protected long startIndex = 0;
	protected long endIndex = 0;
	protected List<Map<String, String>> results;
	protected boolean reachedEnd = false;
	/**
	 * Starts true, so calling previous before any next throws.
	 */
	protected boolean reachedBeg = true;
	protected String query;
	private IDatabaseService np;
	private int pageIndex = 0;

	public SqlPagedResult(IDatabaseService np, String query, long displaycount){
		this.query = query;
		this.np = np;
		this.displaycount = displaycount;
	}

	@Override
	public synchronized List<Map<String, String>> next() throws NoNextPageException {
		// With displaycount 10 and 25 rows: the first call reads offset 0, giving start 0 and end
		// 10. Then offset 10 gives start 10 and end 20. Offset 20 returns 5 rows, which sets
		// reachedEnd with end 25, and the next call throws.
		if(reachedEnd)
			throw new NoNextPageException();
		reachedBeg = false;

		List<Map<String, String>> list = get(endIndex);
		if(list == null || list.isEmpty()){	//no more rows
			this.reachedEnd = true;
			results = list;
			throw new NoNextPageException();
		}

		this.results = list;
		// A short page marks the end. When the last page is exactly full, one more call is needed,
		// and it gets an empty list and throws.
		if(results.size() < displaycount)
			this.reachedEnd = true;
		else
			this.reachedEnd = false;

		// On the first page startIndex keeps its current value, which is 0 after construction.
		if(endIndex == 0)
			endIndex += results.size();
		else{
			startIndex = endIndex;
			endIndex += results.size();
		}
		++pageIndex;
		return results;
	}

	/*
	 * one op backwards from the current position :=(startIndex), no :=(endIndex)
	 */
	@Override
	public List<Map<String, String>> previous() throws NoPrevPageException {
		if(reachedBeg)
			throw new NoPrevPageException();
		// From startIndex 20 with displaycount 10, this reads offset 10 and sets endIndex to 20.
		// At startIndex 0 the offset is clamped to 0 and the first page is fetched again.
		startIndex -= displaycount;
		if(startIndex <= 0)
			startIndex = 0;
		reachedEnd = false;

		List<Map<String, String>> list = get(startIndex);

		// An empty result resets the window and page counter to the beginning.
		if(list == null || list.isEmpty()){	//no rows before this page
			startIndex = 0;
			endIndex = 0;
			pageIndex = 0;
			reachedBeg = true;
			results = list;
			throw new NoPrevPageException();
		}

		results = list;
		endIndex = startIndex + results.size();

		--pageIndex;
		// Keeps the page number at 1 or above while the window is still showing rows.
		if(pageIndex <= 0)
			pageIndex = 1;
		return results;
	}

	@Override
	public List<Map<String, String>> get(long offset)
	{
		try{

			StringBuilder b = new StringBuilder(query);
			// The contains check is case-sensitive for only the two listed spellings; queries
			// without them are ordered by _ROWID_ and paged by LIMIT/OFFSET.
			if(query.contains("where") || query.contains("WHERE") || query.contains("order by") 
					|| query.contains("ORDER BY")) // have to do with offset
				b.append(" LIMIT ").append(displaycount).append(" OFFSET ").append(offset);
			else
				b.append(" ORDER BY _ROWID_ LIMIT ").append(displaycount).append(" OFFSET ").append(offset);

			// For example, select * from t becomes select * from t ORDER BY _ROWID_ LIMIT 10
			// OFFSET 20.
			return np.sqlQuery(b.toString());

		}catch(Exception e){
			e.printStackTrace();
			// On failure the query is retried with plain LIMIT and OFFSET and no added ordering.
			return fetchPageWithOffset(offset);
		}
	}

	private List<Map<String, String>> fetchPageWithOffset(long offset){
		try{
			String q = query+" LIMIT "+displaycount+" OFFSET "+offset;
			return np.sqlQuery(q);
		}catch(Exception e){
			// An empty list here makes next or previous treat the page as past the end.
			return new ArrayList<Map<String,String>>(0);
		}
	}

	@Override
	public long getDisplayCount(){
		return displaycount;
	}

	@Override
	public long getOffset(){
		return startIndex;
	}

	@Override
	public void setOffset(long offset) {
		// Both bounds move to the offset, so the next call to next reads from it.
		this.endIndex = offset;
		this.startIndex = offset;
	}

	@Override
	public int getTotal() {
		int total = 0;
		boolean simple = true;
		try{
			if(query.contains("where") || query.contains("WHERE") || query.contains("order by") 
					|| query.contains("ORDER BY")) // have to page through the rows
				simple = false;

			if(simple){
				// The simple path depends on the literal " * ", for example select * from t
				// becomes select count(*) from t.
				String q = query.replace(" * ", " count(*) ");
				total = np.sqlRecordCount(q);
			}else{
				// A separate instance does the paging, one query per page, so this object's
				// position is left unchanged.
				SqlPagedResult page = new SqlPagedResult(np, query, displaycount);
				try{
					for(List<Map<String,String>> r; (r = page.next()) != null && !r.isEmpty();)
						total += r.size();
				}catch(NoNextPageException e){	}
			}
		}catch(Exception e){
			// Failures are logged, and whatever was counted up to that point is returned.
			LogService.log("! error getting total for query '"+query+"' because "
					+e.getMessage(), Level.SEVERE);
		}
		return total;
	}

	@Override
	public int getCurrentPage() {
		// Reads 0 before the first next and is 1-based after it.
		return pageIndex;
	}
}
