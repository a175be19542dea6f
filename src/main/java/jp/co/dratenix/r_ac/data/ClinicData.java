/*
 * Serializable value object for one clinic, passed between screens inside ClinicSerializeData.
 * MyClinicDeleteActivity reads its id and name. nameKana, nameIdx, nameIdxKana, url and imgName
 * have setters but no getters, so code outside this class can only write them.
 */
package jp.co.dratenix.r_ac.data;

import java.io.Serializable;

/**
 * クリニック情報
 */
public class ClinicData implements Serializable {

	/**
	 * Fixed version ID, so serialized copies stay readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private int branchId;
	private String name;
	private String nameKana;
	private int nameIdx;
	private String nameIdxKana;
	private String url;
	private int badge;
	private String imgName;
	/**
	 * Kept as the array passed in, and the getter returns that same array, so changes made through
	 * either side show up in this object.
	 */
	private byte[] iconImgDataByte;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getBranchId() {
		return branchId;
	}

	public void setBranchId(int branchId) {
		this.branchId = branchId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNameKana(String nameKana) {
		this.nameKana = nameKana;
	}

	public void setNameIdx(int nameIdx) {
		this.nameIdx = nameIdx;
	}

	public void setNameIdxKana(String nameIdxKana) {
		this.nameIdxKana = nameIdxKana;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getBadge() {
		return badge;
	}

	public void setBadge(int badge) {
		this.badge = badge;
	}

	public void setImgName(String imgName) {
		this.imgName = imgName;
	}

	public byte[] getIconImgDataByte() {
		return iconImgDataByte;
	}

	public void setIconImgDataByte(byte[] iconImgDataByte) {
		this.iconImgDataByte = iconImgDataByte;
	}
}
