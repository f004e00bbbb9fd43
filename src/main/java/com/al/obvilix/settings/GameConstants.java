/*
 * Shared static log tags and a target frame-rate value of 30.
 */
package com.al.obvilix.settings;

public class GameConstants {
	public static String gameTag = "MGame";
	public static String menuTag = "menuMGame";
	
	public static String destroyTag = "destroyObject";
	public static int targetFps = 30;
}
