/*
 * Holder for one reservation: its ID, date and time as text, treatment, and cancel state.
 * cancelRiyuFlg, cancelRiyu and roomCode have getters but no setters, so every instance keeps
 * their initial values.
 */
package jp.co.dratenix.r_ac.data;

/**
 * 予約情報
 */
public class ReserveData {

	private int reserveId;
	private String reserveDate;
	private String reserveTime;
	private String treatment;
	/**
	 * Primitive flag that defaults to false until setCancelFlg is called.
	 */
	private boolean cancelFlg;
	/**
	 * A boxed Boolean that starts at false, so getCancelRiyuFlg returns false rather than null.
	 */
	private Boolean cancelRiyuFlg = false;
	/**
	 * Starts empty, so the getter returns "" and never null.
	 */
	private String cancelRiyu = "";
	/**
	 * Starts empty like cancelRiyu, so readers get "" and never null.
	 */
	private String roomCode = "";

	public int getReserveId() {
		return reserveId;
	}

	public void setReserveId(int reserveId) {
		this.reserveId = reserveId;
	}

	public String getReserveDate() {
		return reserveDate;
	}

	public void setReserveDate(String reserveDate) {
		this.reserveDate = reserveDate;
	}

	public String getReserveTime() {
		return reserveTime;
	}

	public void setReserveTime(String reserveTime) {
		this.reserveTime = reserveTime;
	}

	public String getTreatment() {
		return treatment;
	}

	public void setTreatment(String treatment) {
		this.treatment = treatment;
	}

	public boolean isCancelFlg() {
		return cancelFlg;
	}

	public void setCancelFlg(boolean cancelFlg) {
		this.cancelFlg = cancelFlg;
	}

	public Boolean getCancelRiyuFlg() {
		return cancelRiyuFlg;
	}

	public String getCancelRiyu() {
		return cancelRiyu;
	}

	public String getRoomCode() {
		return roomCode;
	}
}
