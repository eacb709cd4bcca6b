/*
 * Holds one page of list results plus the paging numbers a page view needs; callers fill the list
 * through getData, because there is no setter for it.
 */
package cn.alvarex.jdsmsserver.web;

import java.util.ArrayList;

/**
 * 分页结果: 短信列表用 pageSize, 用户/充值列表用 pageSize4User
 */
public class Page<T> {

	private ArrayList<T> data = new ArrayList<T>();
	/**
	 * Pages count from 1; both page sizes default to 10 rows.
	 */
	private int pageIndex = 1;
	private int pageSize = 10;
	private int pageSize4User = 10;
	/**
	 * totalNum and pageNum are only stored; nothing here derives one from the other.
	 */
	private long totalNum;
	private int pageNum;

	public ArrayList<T> getData() {
		return data;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getPageSize4User() {
		return pageSize4User;
	}

	public long getTotalNum() {
		return totalNum;
	}

	public void setTotalNum(long totalNum) {
		this.totalNum = totalNum;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}
}
