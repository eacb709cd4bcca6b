/*
 * Mutable bean for one row of the temporary message table: a no-argument constructor plus one
 * getter and setter per column, so a row mapper can fill it field by field. Every field starts at
 * 0 or null until it is set, and nothing is validated. Setters keep the reference they are given.
 */
package cn.alvarex;

/**
 * One row of the temporary message table (smsserver_tmpmsg).
 */
public class TmpMsg {

	private int id;

	private String pdustring;

	private int memindex;

	private String memlocation;

	private int ml;

	private String CCID;

	public TmpMsg() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPdustring() {
		return pdustring;
	}

	public void setPdustring(String pdustring) {
		this.pdustring = pdustring;
	}

	public int getMemindex() {
		return memindex;
	}

	public void setMemindex(int memindex) {
		this.memindex = memindex;
	}

	public String getMemlocation() {
		return memlocation;
	}

	public void setMemlocation(String memlocation) {
		this.memlocation = memlocation;
	}

	public int getMl() {
		return ml;
	}

	public void setMl(int ml) {
		this.ml = ml;
	}

	public String getCCID() {
		return CCID;
	}

	public void setCCID(String CCID) {
		this.CCID = CCID;
	}
}
