/*
 * Carries an image list answer, with a status, message, time and ImagePath list;
 * ImageDetailsActivity receives it as a Serializable extra, edits the images' collect flags in
 * place and broadcasts it again.
 */
package com.velnono.decorationgallery.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 效果图列表的服务器返回
 */
public class JsonImage implements Serializable {

	private String status;
	/**
	 * For getImagesByJson, the total number of matching images.
	 */
	private String message;
	private String time;
	private List<ImagePath> data;

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public List<ImagePath> getData() {
		return data;
	}

	public void setData(List<ImagePath> data) {
		this.data = data;
	}
}
