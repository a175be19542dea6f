/*
 * Serializable wrapper that lets a whole clinic list travel as one Intent extra, which
 * MyClinicDeleteActivity reads under "clinic_list". The list may be null, and readers must check
 * for that.
 */
package jp.co.dratenix.r_ac.data;

import java.io.Serializable;
import java.util.List;

/**
 * 画面間で受け渡すクリニック一覧
 */
public class ClinicSerializeData implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<ClinicData> clinicDataList;

	public List<ClinicData> getClinicDataList() {
		return clinicDataList;
	}

	public void setClinicDataList(List<ClinicData> clinicDataList) {
		this.clinicDataList = clinicDataList;
	}
}
