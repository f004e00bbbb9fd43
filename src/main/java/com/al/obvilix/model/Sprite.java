/*
 * Draws one frame of a bitmap at a position and scale. Frames are stacked vertically in the
 * bitmap, each imageHeight tall. setFrame moves srcRect to the chosen band, and draw stretches
 * that band to a rectangle at x, y sized imageWidth by imageHeight times the scale factors. Run
 * setImage or setImageSized before draw, getBounds or the center methods, because those calls set
 * the frame size.
 */
package com.al.obvilix.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class Sprite {
	public Bitmap image;
	protected int x = 0;
	protected int y = 0;
	protected float scaleX = 1.0F;
	protected float scaleY = 1.0F;
	protected int layer = -1;
	protected boolean active = true;
	protected boolean visible = true;
	protected boolean removeAfterDraw = false;
	protected String name = "";
	protected int frame = 0;
	protected int frameStep = 1;
	protected Rect srcRect = new Rect(0, 0, 0, 0);
	
	/**
	 * Treats the whole bitmap as one frame, with a one-second delay and a draw size equal to the
	 * image.
	 */
	public void setImage(Bitmap bitmap) {
		this.image = bitmap;
		this.imageHeight = this.image.getHeight();
		this.imageWidth = this.image.getWidth();
		this.srcRect.top = 0;
		this.srcRect.bottom = this.imageHeight;
		this.srcRect.left = 0;
		this.srcRect.right = this.imageWidth;
		frameDelay = 1000;
		frameCount = 1;
		drawWidth = imageWidth;
		drawHeight = imageHeight;
		offsetX = 0;
		offsetY = 0;
	}
	
	/**
	 * h and w are the size of one frame; frameDelay becomes 1000/speed ms, so speed 4 gives 250,
	 * and max becomes frameCount.
	 */
	public void setImageSized(Bitmap bitmap, int h, int w, double speed,
			int max) {
		this.image = bitmap;
		this.imageHeight = h;
		this.imageWidth = w;
		this.srcRect.top = 0;
		this.srcRect.bottom = this.imageHeight;
		this.srcRect.left = 0;
		this.srcRect.right = this.imageWidth;
		this.frameDelay = ((int) (1000.0D / speed));
		this.frameCount = max;
		this.drawWidth = this.imageWidth;
		this.drawHeight = this.imageHeight;
		this.offsetX = 0;
		this.offsetY = 0;
	}
	
	protected long lastTime = 0;
	protected int tag = 0;
	protected long startTime;
	public void draw(Canvas canvas) {
		if (this.visible) {
			// Offsets and drawWidth/drawHeight are not used here; only getBounds applies them.
			Rect rect = new Rect(getX(), getY(), (int) (getX() + this.imageWidth * this.scaleX),
					(int) (getY() + this.imageHeight * this.scaleY));
			canvas.drawBitmap(this.image, this.srcRect, rect, null);
		}
		// With removeAfterDraw set, the sprite gets one draw call until setVisible(true).
		if (this.removeAfterDraw)
			this.visible = false;
	}
	
	public Rect getBounds() {
		// Position plus offset, sized by the draw size and scale; it equals the draw rectangle
		// while offsets are 0 and the draw size equals the frame size.
		Rect rect = new Rect(this.x + this.offsetX, this.y + this.offsetY, 
				 (int) (this.x + this.offsetX + this.drawWidth * this.scaleX),
				 (int) (this.y + this.offsetY + this.drawHeight * this.scaleY));
		return rect;
	}
	
	public int getX() {
		return this.x;
	}

	public int getCenterX() {
		// Halving happens in integers before scaling: width 45 at scale 2 gives 22 * 2 = 44, not
		// 45.
		return this.x + (int) (this.imageWidth / 2 * this.scaleX);
	}

	public void setCenterX(int centerX) {
		// Inverse of getCenterX, using the same truncated half-width.
		this.x = (centerX - (int) (this.imageWidth / 2 * this.scaleX));
	}
	
	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return this.y;
	}
	
	public int getCenterY() {
		return this.y + (int) (this.imageHeight / 2 * this.scaleY);
	}
	
	public void setCenterY(int centerY) {
		this.y = (centerY - (int) (this.imageHeight / 2 * this.scaleY));
	}
	public void setY(int y) {
		this.y = y;
	}

	/**
	 * Unscaled frame width; getScaledWidth applies scaleX.
	 */
	public int getWidth() {
		return this.imageWidth;
	}
	
	public int getScaledWidth() {
		return (int) (this.scaleX * this.imageWidth);
	}
	
	public boolean isVisible() {
		return this.visible;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	protected int frameDelay;
	protected int frameCount;

	public void setFrame(int frame) {
		this.frame = frame;
		// Frame 2 with imageHeight 64 selects rows 128 to 192; frame is not checked against
		// frameCount.
		this.srcRect.top = (frame * this.imageHeight);
		this.srcRect.bottom = ((frame + 1) * this.imageHeight);
	}
	
	public void setScale(float scale) {
		this.scaleX = scale;
		this.scaleY = scale;
	}

	public void setScaleXY(float scaleX, float scaleY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}
	
	protected int imageHeight;
	protected int imageWidth;
	protected int drawHeight;
	protected int drawWidth;
	protected int offsetY;
	protected int offsetX;
	
	@Override
	public String toString(){
		// Debug dump of all fields, joined by underscores.
		String result="";
		result=result.concat(name+"_");
		result=result.concat(x+"_");
		result=result.concat(y+"_");
		result=result.concat(srcRect.flattenToString()+"_");
		result=result.concat(frameDelay+"_");
		result=result.concat(frameCount+"_");
		result=result.concat(tag+"_");
		result=result.concat(lastTime+"_");
		result=result.concat(startTime+"_");
		result=result.concat(imageHeight+"_");
		result=result.concat(imageWidth+"_");
		result=result.concat(drawHeight+"_");
		result=result.concat(drawWidth+"_");
		result=result.concat(offsetY+"_");
		result=result.concat(offsetX+"_");
		result=result.concat(layer+"_");
		result=result.concat(active+"_");
		result=result.concat(visible+"_");
		result=result.concat(removeAfterDraw+"_");
		result=result.concat(Integer.toString(frame));
		return result;		
	}
}
