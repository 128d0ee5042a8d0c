/*
 * Maps one effect image row of the ImagePath table; it is Serializable so lists of it can travel
 * inside a JsonImage Intent extra, and ImageDetailsActivity reads its id, path and collect flag.
 */
package com.velnono.decorationgallery.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 效果图实体类
 */
@DatabaseTable(tableName = "ImagePath")
public class ImagePath implements Serializable {

	/**
	 * Local row key from ORMLite, distinct from the server's id.
	 */
	@DatabaseField(generatedId = true)
	private int _id;

	/**
	 * The server's id of the image.
	 */
	@DatabaseField
	private int id;
	@DatabaseField
	private String path;
	/**
	 * "1" when the user has collected the image, else "0".
	 */
	@DatabaseField
	private String collect;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getCollect() {
		return collect;
	}

	public void setCollect(String collect) {
		this.collect = collect;
	}
}
