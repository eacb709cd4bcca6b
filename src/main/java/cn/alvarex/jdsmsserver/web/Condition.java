/*
 * Query filter filled by reflection from request parameters. It has only getters, so values arrive
 * through direct field writes. Fields missing from the request keep their defaults: pageIndex 1,
 * other ints 0, strings null.
 */
package cn.alvarex.jdsmsserver.web;

/**
 * 短信记录查询条件, 由 condition.xxx 参数绑定 (type 3 接收, 1 发送成功, 其它 发送失败; order 0 最新在前)
 */
public class Condition {

	private int type;
	private String sendDate;
	private String endDate;
	private String telephone;
	private String sendContent;
	private String keyWord;
	private int order;
	private int pageIndex = 1;

	public int getType() {
		return type;
	}

	public String getSendDate() {
		return sendDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public String getTelephone() {
		return telephone;
	}

	public String getSendContent() {
		return sendContent;
	}

	public String getKeyWord() {
		return keyWord;
	}

	public int getOrder() {
		return order;
	}

	public int getPageIndex() {
		return pageIndex;
	}
}
