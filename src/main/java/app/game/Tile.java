/*
 * One grid cell: its position comes from its index through the owning board, its animation phase
 * from state, where 0 means idle, and its readiness from status, where 0 means ready. The board
 * drives it through setState, accepts and reset, which a subclass can override along with draw,
 * init and update. save and load stream its fields in one fixed order.
 */
package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Tile {
	
	private int value;
	protected int index;
	protected int state;
	protected int status;
	protected int shiftX;
	protected int shiftY;
	protected Board board;
	private boolean selected;
	protected int partner;
	private int timer;
	
	public void draw(final Graphics g) {
	}
	
	public void init() {
	}
	
	public void update() {
	}
	
	public void setState(final int state) {
		this.state = state;
	}
	
	public boolean accepts(final int state) {
		return true;
	}
	
	/**
	 * Ignores the given state and always returns the tile to idle.
	 */
	public void reset(final int state) {
		this.state = 0;
	}
	
	public final boolean isSet() {
		return this.state != 0;
	}
	
	public final void resetTimer(final int duration) {
		this.timer = 0;
	}
	
	public final int getIndex() {
		return this.index;
	}
	
	public final int getState() {
		return this.state;
	}
	
	public final boolean isReady() {
		return this.status == 0;
	}
	
	public void clearStatus() {
		this.status = 0;
	}
	
	/**
	 * cellWidth >> 1 halves the cell, so a 24-pixel cell puts the centre 12 pixels in.
	 */
	public final int getCenterX() {
		return this.board.getTileX(this.index) + (Board.cellWidth >> 1);
	}
	
	public final int getCenterY() {
		return this.board.getTileY(this.index) + (Board.cellHeight >> 1);
	}
	
	public final int getX() {
		return this.board.getTileX(this.index);
	}
	
	public final int getY() {
		return this.board.getTileY(this.index);
	}
	
	public final int getValue() {
		return this.value;
	}
	
	public final void setValue(final int value) {
		this.value = value;
	}
	
	/**
	 * Both tiles need status 1, as set by Board.spawnTile, and equal values; a ready tile with
	 * status 0 never matches.
	 */
	public boolean matches(final Tile otherTile) {
		return this.status == 1 && otherTile.status == 1 && this.value == otherTile.value;
	}
	
	/**
	 * Board.load calls load after creating the tile and setting its index, reading the fields in
	 * this order, so both methods must change together.
	 */
	public void save(final DataOutputStream outputStream) throws IOException {
		outputStream.writeInt(this.value);
		outputStream.writeInt(this.index);
		outputStream.writeInt(this.state);
		outputStream.writeInt(this.status);
		outputStream.writeInt(this.shiftX);
		outputStream.writeInt(this.shiftY);
		outputStream.writeBoolean(this.selected);
		outputStream.writeInt(this.partner);
		outputStream.writeInt(this.timer);
	}
	
	public void load(final DataInputStream inputStream) throws IOException {
		this.value = inputStream.readInt();
		this.index = inputStream.readInt();
		this.state = inputStream.readInt();
		this.status = inputStream.readInt();
		this.shiftX = inputStream.readInt();
		this.shiftY = inputStream.readInt();
		this.selected = inputStream.readBoolean();
		this.partner = inputStream.readInt();
		this.timer = inputStream.readInt();
	}
}
