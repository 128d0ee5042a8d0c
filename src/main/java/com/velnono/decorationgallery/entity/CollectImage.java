/*
 * OrmLite entity for the CollectImage table, holding a database-generated _id plus collectId,
 * collectPath and isCollect, the last stored as a string, each with a plain getter and setter. It
 * implements Serializable, so instances can be written out as Java objects.
 */
package com.velnono.decorationgallery.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 收藏图片实体类
 */
@DatabaseTable(tableName = "CollectImage")
public class CollectImage implements Serializable {

	/**
	 * OrmLite assigns this value when a row is created, so it stays 0 on new objects until then.
	 */
	@DatabaseField(generatedId = true)
	private int _id;

	@DatabaseField
	private int collectId;
	@DatabaseField
	private String collectPath;
	@DatabaseField
	private String isCollect;

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public int getCollectId() {
		return collectId;
	}

	public void setCollectId(int collectId) {
		this.collectId = collectId;
	}

	public String getCollectPath() {
		return collectPath;
	}

	public void setCollectPath(String collectPath) {
		this.collectPath = collectPath;
	}
	
	public String getIsCollect(){
		return isCollect;
	}
	
	public void setIsCollect(String isCollect){
		this.isCollect = isCollect;
	}
}
