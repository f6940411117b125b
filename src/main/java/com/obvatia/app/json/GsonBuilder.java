package com.obvatia.app.json;

import com.google.gson.Gson;

/**
 * The Gson the app talks to the server with. Dates are written and read as "yyyy-MM-dd HH:mm:ss"
 * (the server uses the same format).
 */
public class GsonBuilder {

	public static Gson create() {
		return new com.google.gson.GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
	}
}
