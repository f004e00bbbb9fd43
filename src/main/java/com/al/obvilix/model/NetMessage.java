/*
 * Carries one game message between Bluetooth peers as a JSON object with keys oN, oA, mT and mCMD
 * plus payload fields. The sender builds it from values and sends toBytes. The receiver rebuilds
 * it from the device and the received bytes, where msgType picks the payload: 20 gives a
 * ChipSprite, 30 a Player, 31 a JSONArray, and 40 a DiceResult for commands 3 and 4 only. toJson
 * writes payload fields by the payload's runtime class, not by msgType.
 */
package com.al.obvilix.model;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetMessage {
	public String deviceName = "";
	public String deviceAddress = "";
	public String ownerName = "";
	public String ownerAddress = "";
	public int msgType = 0;
	public int command = -1;
	/**
	 * Null when msgType or command matches no case, or for a value-built message with no payload.
	 */
	public Object payload;
	/**
	 * Set true only once the header and any payload for the type parsed without error.
	 */
	private boolean valid = false;

	public NetMessage(String ownerName, String ownerAddress, int msgType,int command, Object payload) {
		this.ownerName = ownerName;
		this.ownerAddress = ownerAddress;
		this.msgType = msgType;
		this.command = command;
		this.payload = payload;
	}

	/**
	 * Applies numBytes to the decoded characters. valid stays false on empty input or bad JSON.
	 */
	public NetMessage(BluetoothDevice device, int numBytes, byte[] buffer) {
		this.deviceName = device.getName();
		this.deviceAddress = device.getAddress();
		try {
			String s = new String(buffer, "UTF-8");
			s = s.substring(0, numBytes);
			if (s.length() > 0) {
				JSONObject json = new JSONObject(s);
				this.ownerName = ((String) json.get("oN"));
				this.ownerAddress = ((String) json.get("oA"));
				this.msgType = ((Integer) json.get("mT")).intValue();
				this.command = ((Integer) json.get("mCMD")).intValue();

				switch (this.msgType) {
				case 20: // chip
					// Chip and player payloads share the pid key; msgType decides which one is
					// meant.
					this.payload = (new ChipSprite((String) json.get("pid"),((Integer) json.get("amt")).intValue(),((Integer) json.get("cface")).intValue(),((Integer) json.get("cCPos")).intValue()));
					break;
				case 30: // player
					this.payload = (new Player((String) json.get("pname"),(String) json.get("pid"),
												(String) json.get("pbtname"),(String) json.get("pbtAdd"),
												((Boolean) json.get("pishost")).booleanValue(),((Integer) json.get("pscore")).intValue()));
					break;
				case 31: // JSON array
					// Type 31 nests the array as a string under jarr, so it is parsed a second
					// time here.
					this.payload = (new JSONArray((String) json.get("jarr")));
					break;
				case 40: // dice faces
					switch (this.command) {
					case 3:
					case 4:
						this.payload = (new DiceResult(
								((Integer) json.get("d1f")).intValue(),
								((Integer) json.get("d2f")).intValue(),((Integer) json.get("d3f")).intValue()));
						break;
					}
					break;
				}

				// A message sent with no owner is attributed to the device it arrived from.
				if (this.ownerName.equals("") && this.ownerAddress.equals("")) {
					this.ownerName = this.deviceName;
					this.ownerAddress = this.deviceAddress;
				}
				this.valid = true;
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("BTMessage", e.getMessage());
			this.valid = false;
		} catch (JSONException e) {
			Log.e("BTMessage", e.getMessage());
			this.valid = false;
		}
	}
	
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("oN", this.ownerName);
			json.put("oA", this.ownerAddress);
			json.put("mT", this.msgType);
			json.put("mCMD", this.command);

			// Player fields omit local and active, and a payload of any other class adds nothing
			// beyond the four header keys.
			if (this.payload instanceof Player) {
				Player p = (Player) this.payload;
				json.put("pid", p.getId());
				json.put("pname", p.name);
				json.put("pbtname", p.btName);
				json.put("pbtAdd", p.btAddress);
				json.put("pishost", p.host);
				json.put("pscore", p.score);
			} else if (this.payload instanceof ChipSprite) {
				ChipSprite s = (ChipSprite) this.payload;
				json.put("pid", s.getPid());
				json.put("amt", s.amount);
				json.put("cface", s.chipFace);
				json.put("cCPos", s.chipPos);
			} else if (this.payload instanceof DiceResult) {
				DiceResult d = (DiceResult) this.payload;
				json.put("d1f", d.die1);
				json.put("d2f", d.die2);
				json.put("d3f", d.die3);
			} else if (this.payload instanceof JSONArray) {
				json.put("jarr", ((JSONArray) this.payload).toString());
			}
		} catch (JSONException e) {
			Log.e("BTMessage", e.getMessage()); 
		}
		return json;
	}
	
	@Override
	public String toString() {
		return toJson().toString();
	}
	
	/**
	 * Returns an empty array if UTF-8 encoding fails.
	 */
	public byte[] toBytes() {
		byte[] result = new byte[0];
		try {
			result = toJson().toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e("BTMessage", e.getMessage());
		}
		return result;
	}
	
		
}
