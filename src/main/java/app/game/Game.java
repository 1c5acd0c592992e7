/*
 * Adapts a GameScreen board to the AdElement interface: setBounds stores the area, init copies it
 * onto the board and resets it, and each update, draw and input call is forwarded to the board.
 * setBusy stores the group and current score as settings before telling the board it is being
 * left, and saveChecksum stores a hash of the salt, the stored score and the nickname.
 */
package app.game;

import app.ads.view.AdElement;
import app.ads.view.Globals;
import app.design.DesignNode;
import app.game2.GameScreen;

import javax.microedition.lcdui.Graphics;

public final class Game implements AdElement {

	private Board board;
	private static String hashSalt;
	public static int group;
	private int offsetX, offsetY;
	private int width, height;
	
	static {
		Game.hashSalt = "HASH_SALT";
		Game.group = 0x92;
	}
	
	public Game() {
		this.board = new GameScreen();
	}
	
	/**
	 * Uses the area from setBounds, so that must run first; the parameters are not read.
	 */
	public final void init(final int boardWidth, final int boardHeight, final DesignNode designNode, final boolean fullScreen) {
		this.board.originX = this.offsetX;
		this.board.originY = this.offsetY;
		this.board.height = this.height;
		this.board.width = this.width;
		this.board.resetGame();
		this.board.refresh();
	}
	
	public final void setBounds(final int offsetX, final int offsetY, final int width, final int height) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.width = width;
		this.height = height;
	}
	
	public final void setBusy(final boolean busy) {
		Globals.setString("hs.group", "" + Game.group, true);
		Globals.setString("hs.score", "" + this.board.score, true);
		this.board.onLeave();
	}
	
	/**
	 * Hashes one string built from the salt, the stored hs.score read as an int with 0 as default,
	 * and the nickname.
	 */
	public static void saveChecksum() {
		Globals.setString("hs.hash", "" + hashString(Game.hashSalt + Globals.getInt("hs.score", 0) + Globals.getString("hs.nickname")), true);
	}
	
	@Override
	public final void update() {
		this.board.updateTiles();
	}
	
	@Override
	public final void moveBy(final int offsetX, final int offsetY) {
		// Only the local offsets move; the board keeps the origin copied in init.
		this.offsetX += offsetX;
		this.offsetY += offsetY;
	}
	
	@Override
	public final void draw(final Graphics g) {
		g.setColor(222, 37, 163);
		g.fillRect(this.offsetX, this.offsetY, this.width, this.height);
		this.board.draw(g);
	}
	
	@Override
	public final void onShow() {
	}
	
	@Override
	public final void handleKeyPress(final int keyCode, final int gameAction) {
		this.board.handleKey(keyCode, gameAction);
	}
	
	@Override
	public final void handleKeyRelease(final int keyCode, final int gameAction) {
		this.board.handleKeyRelease(keyCode, gameAction);
	}
	
	@Override
	public final void handlePointerDrag(final int x, final int y) {
		this.board.handlePointerDrag(x, y);
	}
	
	@Override
	public final void handlePointerDown(final int x, final int y) {
		this.board.handlePointerDown(x, y);
	}
	
	@Override
	public final void handlePointerUp(final int x, final int y) {
		this.board.handlePointerUp(x, y);
	}
	
	@Override
	public final void onHide() {
	}
	
	// sdbm-style string hash, masked to a non-negative value
	private static long hashString(final String s) {
		// The arithmetic wraps in int, and the mask clears the sign bit, so -1 becomes 2147483647.
		int hash = 0;
		for (int i = 0; i < s.length(); ++i) {
			hash = s.charAt(i) + (hash << 6) + (hash << 16) - hash;
		}
		return hash & 0x7fffffff;
	}
}
