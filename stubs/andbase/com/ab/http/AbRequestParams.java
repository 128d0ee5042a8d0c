// Replacement for the AndBase library's AbRequestParams, written from the app's callers: the form
// fields and files of one request, in the order they were put.
package com.ab.http;

import java.io.File;
import java.util.LinkedHashMap;

public class AbRequestParams {

	final LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
	final LinkedHashMap<String, File> files = new LinkedHashMap<String, File>();

	public void put(String key, String value) {
		fields.put(key, value);
	}

	public void put(String key, File file) {
		files.put(key, file);
	}
}
