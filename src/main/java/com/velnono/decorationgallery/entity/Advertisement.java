/*
 * Maps one banner row of the Advertisement table for ORMLite, holding its display name, image path
 * and target url, each read and written through plain getters and setters.
 */
package com.velnono.decorationgallery.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 广告（轮播图）实体类
 */
@DatabaseTable(tableName = "Advertisement")
public class Advertisement {

	/**
	 * Local key that ORMLite assigns on insert; no accessor exposes it.
	 */
	@DatabaseField(generatedId = true)
	private int _id;

	@DatabaseField
	private String name;
	@DatabaseField
	private String img_path;
	/**
	 * The promotion page that the banner item opens.
	 */
	@DatabaseField
	private String url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImg_path() {
		return img_path;
	}

	public void setImg_path(String img_path) {
		this.img_path = img_path;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
