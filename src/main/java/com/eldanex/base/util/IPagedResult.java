package com.eldanex.base.util;

import java.util.List;

/**
 * 
 * Define paging over a result set. Across pages the order of results should be consistent
 * (i.e. no additional data should be fetched between a previous / next / get calls)
 *
 */
public interface IPagedResult {	
	/**
	 * Throws NoNextPageException once the last page has been returned.
	 */
	public List next() throws NoNextPageException ;
	
	/**
	 * Throws NoPrevPageException when already on the first page.
	 */
	public List previous() throws NoPrevPageException;
	
	/**
	 * Seek to the page containing the offset row.
	 * @param offset
	 * @return
	 */
	public List get(long offset);
	
	public int getTotal();
	
	public long getDisplayCount();
	
	public long getOffset();
	
	public void setOffset(long offset);
	
	public int getCurrentPage();
}
