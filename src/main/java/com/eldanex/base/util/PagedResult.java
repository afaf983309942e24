/*
 * A SqlPagedResult whose methods only call the superclass while typing rows as Map<String,
 * String>.
 */
package com.eldanex.base.util;

import com.eldanex.base.impl.SqlPagedResult;
import com.eldanex.base.service.IDatabaseService;

import java.util.List;
import java.util.Map;

public class PagedResult extends SqlPagedResult {
	/**
	 * 
	 * @param ds
	 * @param client
	 * @param displayCount
	 */
	public PagedResult(IDatabaseService ds, String client, long displayCount) {
		super(ds, client, displayCount);
	}

	/**
	 * Only next() is synchronized here, so concurrent next calls on one instance run one at a
	 * time. The other methods add no locking of their own.
	 */
	public synchronized List<Map<String, String>> next() throws NoNextPageException {
		return super.next();
	}
	
	public List<Map<String, String>> previous() throws NoPrevPageException {
		return super.previous();
	}
	
	public List<Map<String, String>> get(long offset) {
		return super.get(offset);
	}
	
	public int getTotal() {
		return super.getTotal();
	}
	
	public long getDisplayCount() {
		return super.getDisplayCount();
	}
	
	public long getOffset() {
		return super.getOffset();
	}
	
	public void setOffset(long offset){
		super.setOffset(offset);
	}
	
	public int getCurrentPage() {
		return super.getCurrentPage();
	}
}
