/*
 * Maps a category or tag row of the Brand table for ORMLite; it is Serializable because JsonBrand,
 * itself Serializable, holds a list of these.
 */
package com.velnono.decorationgallery.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 分类实体类：顶级分类（typeId "0"）及其标签（typeId 为所属分类的 id）
 */
@DatabaseTable(tableName = "Brand")
public class Brand implements Serializable {

	/**
	 * Local row key assigned by ORMLite on insert, separate from id.
	 */
	@DatabaseField(generatedId = true)
	private int _id;

	/**
	 * The server's id of the brand or tag.
	 */
	@DatabaseField
	private int id;
	@DatabaseField
	private String name;
	/**
	 * Stored under the explicit column name typeId; only a setter exists, so nothing here reads it
	 * back.
	 */
	@DatabaseField(columnName = "typeId")
	private String typeId;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}
}
