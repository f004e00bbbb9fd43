/*
 * A two-frame sprite that flips frames on a countdown while running; state, points and
 * chipsAtEdges are only stored.
 */
package com.al.obvilix.model;

import android.graphics.Point;

public class AnimatedSprite extends Sprite{
	private int state = -1;
	public Point[] points;
	public boolean chipsAtEdges = true;
	private int timer = 0;
	public boolean running = false;
	
	public AnimatedSprite(int state) {
		this.state = state;
	}
	
	public int getState(){
		return state;
	}
	
	public void setPoints(Point[] pts){
		points = pts;
	}
	
	// Toggles between frame 0 and 1 every 500 ms while running
	public void update(long delta){
		if (running){
			timer -= delta;
			if (timer <= 0){
				// Adding 500 keeps the cadence, and because timer starts at 0, the first running
				// update flips at once.
				timer += 500;
				if (frame == 1)
					setFrame(0);
				else
					setFrame(1);
			}
		}
	}
	
	public void reset(){
		timer = 0;
		running = false;
		setFrame(0);
	}
}
