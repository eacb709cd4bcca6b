/*
 * Holds one top-up record: who was credited, when, and by how many messages; a plain value object
 * in which recordId can only be set.
 */
package cn.alvarex.jdsmsserver.web;

/**
 * 充值记录 (sms_record 表的一行)
 */
public class Record {

	private String recordId;
	private String userId;
	private String addTime;
	private int addNumber;

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	public int getAddNumber() {
		return addNumber;
	}

	public void setAddNumber(int addNumber) {
		this.addNumber = addNumber;
	}
}
