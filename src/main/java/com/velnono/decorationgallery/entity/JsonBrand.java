/*
 * Carries a category list answer: a message string and the Brand list, with only the list
 * settable.
 */
package com.velnono.decorationgallery.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 分类列表的服务器返回
 */
public class JsonBrand implements Serializable {

	private String message;
	private List<Brand> data;

	public String getMessage() {
		return message;
	}

	public List<Brand> getData() {
		return data;
	}

	public void setData(List<Brand> data) {
		this.data = data;
	}
}
