/*
 * Keeps a raw list of ScoreEntry records keyed by Bluetooth address, loaded from and saved to a
 * JSON array string. merge copies current Player scores in, updating the entry with the same
 * address or appending a new one.
 */
package com.al.obvilix.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreBoard {
	public List scores = new ArrayList();
	
	/**
	 * Appends to existing entries without clearing them. An empty string is skipped, and on bad
	 * JSON the entries read before the error remain.
	 */
	public void load(String data){
		if (data.length() != 0){
			try {
				JSONArray jsonData = new JSONArray(data);
				for (int i = 0; i < jsonData.length(); i++) {
					JSONObject jsonScore = jsonData.getJSONObject(i);
					ScoreEntry se = new ScoreEntry(jsonScore);
					scores.add(se);
				}
			} catch (JSONException e) {
				Log.e("MScore", e.getMessage());  
			}
		}
	}
	
	/**
	 * Returns the first matching entry's score, or 0 when the address is absent.
	 */
	public int getScore(String address){
		int score = 0;
		for (int i=0; i < scores.size(); i++){
			if (((ScoreEntry)scores.get(i)).getAddress().equals(address)){
				score = ((ScoreEntry)scores.get(i)).score;
				break;
			}
		}
		return score;
	}
	
	public void merge(List players){
		for (int j=0; j < players.size(); j++){
			Player p = (Player) players.get(j);
			boolean duplicated = false;
			for (int i=0; i < scores.size(); i++){
				if (p.btAddress.equals(((ScoreEntry)scores.get(i)).getAddress())){
					((ScoreEntry)scores.get(i)).score = p.score;
					duplicated = true;
					break;
				}
			}
			if (!duplicated){
				// New entries take the player's Bluetooth name.
				ScoreEntry se = new ScoreEntry(p.btName, p.btAddress);
				se.score = p.score;
				scores.add(se);
			}
		}
	}
	
	public void clear(){
		scores.clear();
	}
	
	public JSONArray toJsonArray() {
		JSONArray retVal = new JSONArray();
		for (int i=0; i<scores.size(); i++) {
			ScoreEntry se = (ScoreEntry) scores.get(i);
			retVal.put(se.toJson());
		}
		return retVal;
	}
	
	public String toJsonString() {
		return toJsonArray().toString();
	}
}
