package com.al.obvilix.model;

public class WheelSprite extends Sprite{
	public int level = 0;
	public long timer = 0;
	public int framesLeft = 0;
	
	public WheelSprite(){
		
	}
	
	public WheelSprite(int l) {
		level = l;
	}
	
	/**
	 * Steps through 12 frames, one every 60 ms, wrapping 11 to 0, until framesLeft runs out.
	 */
	public void update(long D){
		if (framesLeft > 0){
			timer -= D;
			if (timer <= 0 && framesLeft > 0){
				if (frame < 11)
					setFrame(frame + 1);
				else
					setFrame(0);
				timer += 60;
				framesLeft--;
			}
		}
	}
	
	public void setLevel(int l){
		level = l;
		setFrame(l * 2);
	}
	
	/**
	 * Level t sits at frame 2t. A drop spins three full turns plus the distance, so level 1 to 4
	 * takes 36 + 6 = 42 frames. Otherwise an extra target only extends a spin that still has more
	 * than 3 frames left.
	 */
	public void setTarget(int t, boolean drop){
		if (drop) {
			if (t > level)
				framesLeft = 3 * 12 + (t - level) * 2;
			else
				framesLeft = 4 * 12 - level * 2 + t * 2;
			timer = 60;
			level = t;
		} else {
			if (framesLeft > 3) {
				if (t > level)
					framesLeft += (t - level) * 2;
				else
					framesLeft += 12 - level * 2 + t * 2;
				level = t;
			}
		}
	}
	
}
