/*
 * Plain holder pairing a family member's display name with their user ID.
 */
package jp.co.dratenix.r_ac.data;

/**
 * 家族情報
 */
public class FamilyData {

	private String name;
	private int user_id;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}
}
