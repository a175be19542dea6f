/*
 * Mutable bean for one visit-history row: shop name, treatment and date strings, plus sepFlg,
 * which marks the row as a date separator rather than a treatment entry; nothing is validated or
 * defaulted.
 */
package jp.co.dratenix.r_ac.data;

/**
 * 受診履歴(区切り行は sepFlg)
 */
public class ScheduleData {

	private String shopName;
	private String treatment;
	private String date;
	private boolean sepFlg;

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getTreatment() {
		return treatment;
	}

	public void setTreatment(String treatment) {
		this.treatment = treatment;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public boolean isSepFlg() {
		return sepFlg;
	}

	public void setSepFlg(boolean sepFlg) {
		this.sepFlg = sepFlg;
	}
}
