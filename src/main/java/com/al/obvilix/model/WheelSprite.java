package com.al.obvilix.model;

public class WheelSprite extends Sprite{
	public int level = 0;
	public long timer = 0;
	public int framesLeft = 0;
	
	public WheelSprite(){
		
	}
	
	public WheelSprite(int level) {
		this.level = level;
	}
	
	/**
	 * Steps through 12 frames, one every 60 ms, wrapping 11 to 0, until framesLeft runs out.
	 */
	public void update(long delta){
		if (framesLeft > 0){
			timer -= delta;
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
	
	public void setLevel(int level){
		this.level = level;
		setFrame(level * 2);
	}
	
	/**
	 * Level n sits at frame 2n. A drop spins three full turns plus the distance, so level 1 to 4
	 * takes 36 + 6 = 42 frames. Otherwise an extra target only extends a spin that still has more
	 * than 3 frames left.
	 */
	public void setTarget(int target, boolean drop){
		if (drop) {
			if (target > level)
				framesLeft = 3 * 12 + (target - level) * 2;
			else
				framesLeft = 4 * 12 - level * 2 + target * 2;
			timer = 60;
			level = target;
		} else {
			if (framesLeft > 3) {
				if (target > level)
					framesLeft += (target - level) * 2;
				else
					framesLeft += 12 - level * 2 + target * 2;
				level = target;
			}
		}
	}
	
}
