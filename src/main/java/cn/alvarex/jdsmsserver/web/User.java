/*
 * Holds one user account row: credentials, description, remaining count, permission and billing
 * flags, plus a lazily created address book.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.util.UserAddrBook;

/**
 * 用户 (sms_user 表的一行): flag 1 已分配权限, sendlimit 1 按条计费 0 不限
 */
public class User {

	private String userId;
	private String password;
	private String userDesc;
	private int surplusNumber;
	private int flag;
	private int sendlimit;
	private UserAddrBook addrBook;

	public UserAddrBook getAddrBook() {
		// Created once per User object and then reused; only its contents are reloaded.
		if (addrBook == null) {
			addrBook = new UserAddrBook();
		}
		// 每次都重新装载: 个人通讯录从文件读取, 公共通讯录按文件时间取缓存
		addrBook.init(null, userId);
		// Returns the same instance every time, so a caller holding an earlier reference also sees
		// the reloaded contents.
		return addrBook;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserDesc() {
		return userDesc;
	}

	public void setUserDesc(String userDesc) {
		this.userDesc = userDesc;
	}

	public int getSurplusNumber() {
		return surplusNumber;
	}

	public void setSurplusNumber(int surplusNumber) {
		this.surplusNumber = surplusNumber;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getSendlimit() {
		return sendlimit;
	}

	public void setSendlimit(int sendlimit) {
		this.sendlimit = sendlimit;
	}
}
