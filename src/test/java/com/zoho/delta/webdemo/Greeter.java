package com.zoho.delta.webdemo;

/** A class of the small web application of WebAppHotSwapJobTest, packed in its WEB-INF/lib/greeting.jar. */
public class Greeter {

	public static String text() {
		// The patched class returns another string. The tests compare both strings exactly.
		return "hello from the web application";
	}
}
