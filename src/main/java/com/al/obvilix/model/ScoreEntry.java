/*
 * One stored score per Bluetooth device, serialized with keys btadd, btname and score, the format
 * ScoreBoard.load reads back.
 */
package com.al.obvilix.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoreEntry {
	private String btAddress = null;
	private String btName = null;
	public int score;

	public ScoreEntry(String name, String address) {
		this.btAddress = address;
		this.btName = name;
	}

	public ScoreEntry(JSONObject json) {
		// A missing key stops reading, leaving the later fields null or 0.
		try {
			this.btAddress = ((String) json.get("btadd"));
			this.btName = ((String) json.get("btname"));
			this.score = ((Integer) json.get("score")).intValue();
		} catch (JSONException e) {
			Log.e("PSTAG", e.getMessage());
		}
	}

	/**
	 * The address is the key ScoreBoard matches entries on.
	 */
	public String getAddress() {
		return this.btAddress;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("btadd", this.btAddress);
			json.put("btname", this.btName);
			json.put("score", this.score);
		} catch (JSONException e) {
			Log.e("PSTAG", e.getMessage());
		}
		return json;
	}
}
