/*
 * Holder for one menu entry. clinic_id and idx can only be set, while param, title and type can
 * also be read back.
 */
package jp.co.dratenix.r_ac.data;

/**
 * その他メニュー項目
 */
public class MenuData {

	private int clinic_id;
	private int idx;
	private String param;
	private String title;
	/**
	 * Plain int copied in and out with no range check in this class.
	 */
	private int type;

	public void setClinic_id(int clinic_id) {
		this.clinic_id = clinic_id;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
