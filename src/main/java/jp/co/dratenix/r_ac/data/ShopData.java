/*
 * Serializable bean holding one shop's name, address lines, coordinates, phone, mail, postal code
 * and home page link, all as strings except the int shopid. Being Serializable lets a whole
 * instance be put into an Intent extra in one piece. Every field starts null or 0 until its setter
 * runs.
 */
package jp.co.dratenix.r_ac.data;

import java.io.Serializable;

/**
 * 店舗情報
 */
public class ShopData implements Serializable {

	/**
	 * Fixed serial version; instances serialized under a different value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String name;
	private int shopid;
	private String address;
	private String address2;
	/**
	 * Coordinates are kept as strings, so any parsing or formatting is left to the code that reads
	 * them.
	 */
	private String lat;
	private String lon;
	private String tel;
	private String mail;
	private String zip;
	private String url;
	private String urlName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setShopid(int shopid) {
		this.shopid = shopid;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress2() {
		return address2;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrlName() {
		return urlName;
	}

	public void setUrlName(String urlName) {
		this.urlName = urlName;
	}
}
