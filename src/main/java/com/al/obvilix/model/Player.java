/*
 * A game participant with display name, Bluetooth identity, host flag and score, converted to and
 * from JSON with the same keys NetMessage uses for player payloads. local and active are never
 * serialized, so they keep their defaults on any Player rebuilt from JSON.
 */
package com.al.obvilix.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Player {
	public static final int[] PLAYER_COLORS = {0xFF16663F,0xFF624E42,0xFF861D5C,0xFFEBBA40,0xFFF194BD,0xFF84807F,0xFF8F1913,0xFFF39347};

	private String id;

	public boolean local = false;
	public boolean host = false;
	public boolean active = true;
	public String name = "";
	public int score = 0;
	public String btName = "";
	public String btAddress = "";

	public Player(JSONObject json) {
		// A missing key stops reading; fields set before it are kept, and id stays null if pid was
		// not reached.
		try {
			btAddress = (String) json.get("pbtAdd");
			btName = (String) json.get("pbtname");
			name = (String) json.get("pname");
			id = (String) json.get("pid");
			host = ((Boolean) json.get("pishost")).booleanValue();
			score = ((Integer) json.get("pscore")).intValue();
		} catch (JSONException e) {
			Log.e("PlayerTAG", e.getMessage());
		}
	}

	public Player(String name, boolean local, boolean host) {
		this.name = name;
		// A random value below 100000 in hex, e.g. 0.5 gives 50000, which is c350, so the id is
		// "Bob_c350".
		this.id = (name + "_" + Integer.toHexString((int) (Math.random() * 100000)));
		this.host = host;
		this.local = local;
	}

	public Player(String name, String btName, String btAddress,
			boolean local, boolean host) {
		this(name, local, host);
		this.btName = btName;
		this.btAddress = btAddress;
		// Overrides the random id, so Bluetooth players are identified by their address.
		this.id = this.btAddress;
	}

	/**
	 * Rebuilds a player from wire fields; local stays false and active stays true.
	 */
	public Player(String name, String pid, String btName, String btAddress,
			boolean host, int score) {
		this.name = name;
		this.id =pid;
		this.btName = btName;
		this.btAddress = btAddress;
		this.host = host;
		this.score = score;
	}

	public String getId() {
		return this.id;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("pbtAdd", this.btAddress);
			json.put("pbtname", this.btName);
			json.put("pname", this.name);
			json.put("pid", this.id);
			json.put("pishost", this.host);
			json.put("pscore", this.score);
		} catch (JSONException e) {
			Log.e("PlayerTAG", e.getMessage());
		}
		return json;
	}
}
