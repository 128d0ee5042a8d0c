/*
 * Maps one photo set row of the PhotosListing table for ORMLite, keeping every field but the key
 * as a String, including the count pic_num and the ids mid, img_id and uid. The getters and
 * setters are plain; num has only a setter, so it is written into the row but never read back
 * through this class.
 */
package com.velnono.decorationgallery.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 灵感图集实体类
 */
@DatabaseTable(tableName = "PhotosListing")
public class PhotosListing {

	/**
	 * The server's id when parsed from an answer; the cache row's own key once stored, which is why
	 * a cached row keeps the server's id in mid.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String mid;
	/**
	 * The InspirationListFragment list (its num) that cached the row.
	 */
	@DatabaseField
	private String num;
	@DatabaseField
	private String name;
	@DatabaseField
	private String time;
	@DatabaseField
	private String username;
	@DatabaseField
	private String desc;
	/**
	 * A String column, so any arithmetic on the picture count needs parsing first.
	 */
	@DatabaseField
	private String pic_num;
	@DatabaseField
	private String img_path;
	@DatabaseField
	private String img_id;
	@DatabaseField
	private String uid;

	public int getId() {
		return id;
	}

	/**
	 * ORMLite fills a generatedId field with the database's key when the row is created.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getPic_num() {
		return pic_num;
	}

	public void setPic_num(String pic_num) {
		this.pic_num = pic_num;
	}

	public String getImg_path() {
		return img_path;
	}

	public void setImg_path(String img_path) {
		this.img_path = img_path;
	}

	public String getImg_id() {
		return img_id;
	}

	public void setImg_id(String img_id) {
		this.img_id = img_id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
