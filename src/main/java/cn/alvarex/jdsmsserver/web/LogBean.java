/*
 * Bean describing one log file in the console listing: display name, file name, creation date as
 * text, and size in whole KB.
 */
package cn.alvarex.jdsmsserver.web;

/**
 * infos 目录下的一个文件 (logsize 单位 KB)
 */
public class LogBean {

	private String name;
	private String logname;
	private String createdate;
	private int logsize;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLogname(String logname) {
		this.logname = logname;
	}

	public String getCreatedate() {
		return createdate;
	}

	public void setCreatedate(String createdate) {
		this.createdate = createdate;
	}

	public int getLogsize() {
		return logsize;
	}

	public void setLogsize(int logsize) {
		this.logsize = logsize;
	}
}
