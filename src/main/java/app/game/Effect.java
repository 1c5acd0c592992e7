/*
 * Timed animation that splits its duration into equal frames: Board.addEffect calls start,
 * Board.draw bumps frameIndex once per interval and drops the effect when isExpired holds, and a
 * subclass paints it in draw.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public class Effect {

	private long startTime;
	long lastFrameTime;
	private int duration;
	private int frames;
	int interval;
	int frameIndex;
	private int posX;
	private int posY;
	boolean blocking;

	public Effect() {
		this.frames = 1;
	}

	public final void setDuration(final int duration) {
		this.duration = duration;
	}

	public final void setFrames(final int frames) {
		this.frames = frames;
	}

	public final int getFrameIndex() {
		return this.frameIndex;
	}

	public final void setPosX(final int posX) {
		this.posX = posX;
	}

	public final void setPosY(final int posY) {
		this.posY = posY;
	}

	public final int getPosX() {
		return this.posX;
	}

	public final int getPosY() {
		return this.posY;
	}

	public final void step(final int dx, final int dy) {
		this.posX += dx;
		this.posY += dy;
	}

	public final void markBlocking(final boolean blocking) {
		this.blocking = blocking;
	}

	public final void start() {
		this.lastFrameTime = (this.startTime = System.currentTimeMillis());
		// Integer division: 500 ms over 4 frames gives 125 ms per frame; frames of 0 throws
		// ArithmeticException.
		this.interval = this.duration / this.frames;
		this.frameIndex = 0;
	}

	/**
	 * Expires only once the last frame is reached and the duration has passed, so a lagging frame
	 * count keeps it alive longer.
	 */
	public boolean isExpired() {
		if (this.frameIndex < this.frames - 1) {
			return false;
		}
		return System.currentTimeMillis() > this.startTime + this.duration;
	}

	public void draw(final Graphics g) {
	}
}
