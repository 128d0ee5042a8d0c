/*
 * Holds one shared, mutable static boolean flag, NO_NET, that starts out false.
 */
package com.velnono.decorationgallery.util;

/**
 * 判断是否有网
 */
public class CommonUtils {
	public static boolean NO_NET = false;
	
	
}
