/*
 * Runs a dice betting game's loop and draws it onto a SurfaceView surface. run() takes the
 * surfaceHolder lock on each pass, advances the countdowns, draws a frame when one is due and then
 * drains the queued input events. Every draw and input branch reads AppPreferences.screenState,
 * and the show… and init… methods change screens by rebuilding sprites and writing that value.
 * Most public methods lock on surfaceHolder too, so calls from other threads never run in the
 * middle of a frame. Redraws depend on two shared flags: any change clears frameCurrent, and
 * clearing skipIdleFrames forces drawing on every pass so timers and animations advance; the
 * activity receives integer-coded Handler messages.
 */
package com.al.obvilix.mini.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import com.obvilix.game.R;
import com.al.obvilix.settings.GameConstants;
import com.al.obvilix.settings.AppPreferences;
import com.al.obvilix.settings.InputEvent;
import com.al.obvilix.settings.SoundManager;
import com.al.obvilix.model.AnimatedSprite;
import com.al.obvilix.model.ChipSprite;
import com.al.obvilix.model.DiceResult;
import com.al.obvilix.model.Sprite;
import com.al.obvilix.model.WheelSprite;
import com.al.obvilix.model.Player;
import com.al.obvilix.model.ScreenScale;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Thread that controls the gameloop
 */
public class GameThread extends Thread {

	/**
	 * A variable that indicates if the thread is still running
	 */
	public boolean running = false;
	/**
	 * A queue holding all the player input events
	 */
	protected ArrayBlockingQueue eventQueue = new ArrayBlockingQueue(
			GameConstants.targetFps);
	/**
	 * An object lock used to synchronized access to the inputQueue
	 */
	protected Object queueLock = new Object();
	/**
	 * A SurfaceHolder from the SurfaceView that will display the game
	 */
	protected SurfaceHolder surfaceHolder;
	/**
	 * A reference to the Activity to which this thread is bound
	 */
	protected Context context;

	/**
	 * Timestamps in milliseconds of this pass and the one before. Every timer subtracts
	 * previousFrameTime from frameTime, so updateCountdowns and updateTimers must both run before
	 * run() copies frameTime into previousFrameTime at the end of the pass.
	 */
	private long frameTime, previousFrameTime;
	/**
	 * Surface size in pixels, written only by onSizeChanged. Until that call they are 0, so
	 * sprites placed earlier (the main menu built in the constructor) stay near the origin until
	 * layoutMenu places them again.
	 */
	private int viewWidth, viewHeight;

	// main menu elements
	private Bitmap background;
	/**
	 * Makes setRunning(false) call destroyResources at most once, even if it is called several
	 * times.
	 */
	private boolean released = false;
	/**
	 * While true, queueTouch drops input and run() sleeps in 100 ms steps after the current pass
	 * until it is cleared.
	 */
	public boolean paused = false;
	public int phase = 0;
	private int roundNumber = 1;
	/**
	 * drawFrame draws only while this is true. Each screen builder clears it first and sets it
	 * last, so a frame between those points shows nothing new.
	 */
	private boolean ready = false;
	/**
	 * When set, updateCountdowns leaves both countdowns alone, the main menu hides the next-play
	 * label, no time-cache message is sent after a round, and drawInstructions moves the text to
	 * the bottom edge.
	 */
	private boolean trialPlay = false;
	private Bitmap spareBitmap = null;
	private int pendingCount = 0;
	/**
	 * Buttons of the current menu. handleTouch finds them by index: 0 is the upper centred button,
	 * 1 the lower, and 2 the corner language button, which exists only on the main menu.
	 */
	private List menuButtons = null;
	/**
	 * Created from the size of the measure_workarea bitmap and given the surface size in
	 * onSizeChanged; every sprite and measured bitmap is multiplied by its scale factors.
	 */
	private ScreenScale screenScale = null;
	/**
	 * Set by onRollFinished when all three dice show the same level; settleBets reads it to pay
	 * the triple cell.
	 */
	private boolean tripleRoll = false;

	// dice elements
	private WheelSprite[] dice = null;
	/**
	 * Half-scale copies of the dice drawn along the top of the triple cell between rolls, showing
	 * the last result.
	 */
	private WheelSprite[] diceTrays = null;
	/**
	 * True for the single-player game started from the main menu. No banker's money changes then,
	 * and the local balance goes back to the activity after each settlement.
	 */
	private boolean bankerMode = false;
	private Paint textPaint = null;
	private Paint chipPaint = null;
	private Paint amountPaint = null;
	/**
	 * Players in the session, in the order they joined. A player's index picks its colour in
	 * drawPlayers and its chip frame in placeChip, so removing an entry shifts both for every
	 * later player.
	 */
	private List players = null;
	private Player localPlayer = null;
	private Player bankerPlayer = null;
	/**
	 * Net change in the local player's money this round, shown as +N or -N after settlement. Bets
	 * subtract from it, while taking chips back and winnings add to it.
	 */
	private int settleDelta = 0;
	private boolean settleChanged = false;
	/**
	 * Chips on the table this round. placeChip and handleTouchRelease add to an existing chip with
	 * the same player and face, so each player has at most one chip per cell.
	 */
	private List chips = null;
	/**
	 * True from a press on the amount button until the next release, while the drag chip follows
	 * the finger.
	 */
	private boolean betting = false;
	private int currentBet = 0;
	/**
	 * One counter per cell (0 to 6) giving the slot the next new chip gets. Counters stop rising
	 * at 8 because each cell has eight slot points.
	 */
	private int[] chipCounts = null;
	private Bitmap diceBitmap = null;
	private Bitmap chipImage = null;
	private Bitmap offsetTopImage = null;
	private Bitmap cellTripleImage = null;
	private Bitmap cellNarrowImage = null;
	private Bitmap cellNormalImage = null;
	/**
	 * The seven betting cells. Indexes 0 to 5 match die levels and index 6 is the triple cell.
	 */
	private AnimatedSprite[] diceCells = null;
	/**
	 * Stake amounts chosen with the minus and plus buttons; betIndex starts at 3, which selects
	 * 50.
	 */
	private static final int[] BET_AMOUNTS = { 5, 10, 20, 50, 100, 200, 500,
			800, 1000 };
	private int betIndex = 3;
	private Sprite dragChip = null;
	private Sprite amountButton = null;
	private Sprite plusButton = null;
	private Sprite minusButton = null;
	private Sprite rollButton = null;
	private Sprite remindButton = null;
	private Sprite reminderMessage = null;
	private Sprite resultBanner = null;
	/**
	 * Left edge of the player list, which is the view width minus the scaled width of the
	 * measure_playerspace bitmap; 0 means not yet measured.
	 */
	private int nameColumnX = 0;
	/**
	 * Milliseconds left in the settle phase. onRollFinished sets it to 4000, bets are paid when it
	 * reaches 2000, and the round resets at 0.
	 */
	private long settleCountdown = 2 * 1000;
	private boolean rerollPending = false;
	/**
	 * Milliseconds the reminder stays visible, counted down by updateTimers while the table is in
	 * the betting state.
	 */
	private long reminderTimer = 1000;
	private int spinIndex = 0;
	private Handler handler;
	private Paint namePaint = null;
	/**
	 * Whether this round's settlement has run and the trays show the result; it keeps settleBets
	 * from running twice in one round.
	 */
	private boolean resultShown = false;
	/**
	 * Whether the three instruction lines are drawn; the first touch on the table clears it.
	 */
	private boolean showInstructions = true;
	/**
	 * Milliseconds until the next free play, drawn on the main menu as hh:mm:ss and reduced by
	 * updateCountdowns on every pass.
	 */
	private long nextPlayMillis = 0;
	/**
	 * Next player id handed out by nextId; reset to 1 each time the player list is cleared by a
	 * menu.
	 */
	private int idCounter = 1;
	/**
	 * Status line the host sees under the waiting message in the lobby, set from outside with
	 * setStatusText.
	 */
	private String statusText = "";

	/**
	 * Constructor
	 */
	public GameThread(SurfaceHolder holder, Context context, Handler handler) {
		surfaceHolder = holder;
		this.context = context;
		this.handler = handler;

		// loadResources must come first, because showMainMenu uses the textPaint, screenScale and
		// players it creates.
		loadResources();
		showMainMenu();
	}

	/**
	 * Builds the paints, reference scale, background and sounds used by every screen. The null
	 * checks keep existing paints when it runs again, but the player list is always replaced.
	 */
	private void loadResources() {
		if (textPaint == null) {
			textPaint = new Paint();
			textPaint.setStyle(Style.FILL_AND_STROKE);
			textPaint.setColor(Color.BLACK);
			textPaint.setAntiAlias(true);
			textPaint.setTextAlign(Align.CENTER);
			textPaint
					.setTextSize(context.getResources().getDimension(
							R.dimen.instructionfontsize));
		}
		// fixed resolution used for measure purposes
		BitmapDrawable sample = (BitmapDrawable) context.getResources()
				.getDrawable(R.drawable.measure_workarea);
		// Only the reference bitmap's size is used; the ratio of the surface size to it becomes
		// the scale for all sprites.
		Bitmap reference = sample.getBitmap();
		screenScale = new ScreenScale(reference.getWidth(),
				reference.getHeight());
		AppPreferences.skipIdleFrames = true;

		if (namePaint == null) {
			namePaint = new Paint();
			namePaint.setStyle(Style.FILL_AND_STROKE);
			namePaint.setColor(Color.WHITE);
			namePaint.setAntiAlias(true);
			namePaint.setTextAlign(Align.LEFT);
			BitmapDrawable tmp = (BitmapDrawable) context.getResources()
					.getDrawable(R.drawable.dollars);
			// Name text starts at a quarter of the chip bitmap's width; initBetting later gives it
			// the chip label size.
			namePaint.setTextSize(tmp.getBitmap().getWidth() / 4);
		}
		players = new ArrayList();
		final Resources cres = context.getResources();
		final BitmapDrawable boardBG = (BitmapDrawable) cres
				.getDrawable(R.drawable.background);
		background = boardBG.getBitmap();

		// Sound ids matter elsewhere: 1 is looped during a roll and stopped by onRollFinished, 2
		// plays with the reminder and 3 plays when a settlement changes money.
		SoundManager.getInstance().loadSound(1,
				R.raw.rolldice);
		SoundManager.getInstance().loadSound(2,
				R.raw.remind);
		SoundManager.getInstance().loadSound(3,
				R.raw.cash_register);

	}

	private void showMainMenu() {
		// Tells the activity through code 49 before the menu is rebuilt.
		Message msg = handler.obtainMessage(49);
		handler.sendMessage(msg);
		ready = false;
		textPaint.setTextSize(context.getResources().getDimension(
				R.dimen.messagefontsize));
		textPaint.setColor(Color.WHITE);
		if (menuButtons == null) {
			menuButtons = new ArrayList();
		} else {
			menuButtons.clear();
		}
		// The buttons are added in this order because handleTouch reads them by index. Button
		// centres sit at 3/8 and 5/8 of the height, so at 800 px they fall at 300 and 500.
		final Sprite spr = new Sprite();
		BitmapDrawable sampleSheet = (BitmapDrawable) context.getResources()
				.getDrawable(R.drawable.menu_single);
		spr.setImage(sampleSheet.getBitmap());
		spr.setScaleXY(screenScale.getScaleX(), screenScale.getScaleY());
		spr.setCenterX((int) (viewWidth / 2.0F));
		spr.setCenterY((int) (viewHeight * 3.0F / 8.0F));
		menuButtons.add(spr);

		final Sprite spr2 = new Sprite();
		sampleSheet = (BitmapDrawable) context.getResources().getDrawable(
				R.drawable.menu_multi);
		spr2.setImage(sampleSheet.getBitmap());
		spr2.setScaleXY(screenScale.getScaleX(), screenScale.getScaleY());
		spr2.setCenterX((int) (viewWidth / 2.0F));
		spr2.setCenterY((int) (viewHeight * 5.0F / 8.0F));
		menuButtons.add(spr2);

		final Sprite spr3 = new Sprite();
		sampleSheet = (BitmapDrawable) context.getResources().getDrawable(
				R.drawable.menu_language);
		final Bitmap bitmap = sampleSheet.getBitmap();
		spr3.setImage(bitmap);
		spr3.setScaleXY(screenScale.getScaleX(), screenScale.getScaleY());
		// Right-aligns the language button: with a 480 px view, a 64 px bitmap and scale 1.5, x =
		// 480 - 96 = 384.
		spr3.setX((int) (viewWidth - bitmap.getWidth()
				* screenScale.getScaleX()));
		spr3.setY(0);
		menuButtons.add(spr3);
		// The next-play countdown is reloaded from preferences only for a multiplayer game that is
		// not trial play.
		if (!bankerMode && !trialPlay) {
			nextPlayMillis = AppPreferences.getInstance(context)
					.getFtTimeLeft();
		}
		AppPreferences.skipIdleFrames = true;
		AppPreferences.frameCurrent = false;
		// Every switch in this class reads screenState: 0 main menu, 1 host/join, 2 new/continue,
		// 5 lobby, 6 host lost, 10 betting, 11 rolling, 12 settling.
		AppPreferences.screenState = 0;
		ready = true;
	}

	/**
	 * Reapplies scale and centre positions after a size change. The size checks let it work with
	 * one, two or three buttons; onSizeChanged calls it only on the main menu.
	 */
	private void layoutMenu() {
		if (menuButtons.size() > 0) {
			((Sprite) menuButtons.get(0))
					.setScaleXY(screenScale.getScaleX(),
							screenScale.getScaleY());
			((Sprite) menuButtons.get(0))
					.setCenterX((int) (viewWidth / 2.0F));
			((Sprite) menuButtons.get(0))
					.setCenterY((int) (viewHeight * 3.0F / 8.0F));
		}
		if (menuButtons.size() > 1) {
			((Sprite) menuButtons.get(1))
					.setScaleXY(screenScale.getScaleX(),
							screenScale.getScaleY());
			((Sprite) menuButtons.get(1))
					.setCenterX((int) (viewWidth / 2.0F));
			((Sprite) menuButtons.get(1))
					.setCenterY((int) (viewHeight * 5.0F / 8.0F));
		}
		if (menuButtons.size() > 2) {
			((Sprite) menuButtons.get(2))
					.setScaleXY(screenScale.getScaleX(),
							screenScale.getScaleY());
			((Sprite) menuButtons.get(2))
					.setX((int) (viewWidth - ((Sprite) menuButtons
							.get(2)).image
							.getWidth() * screenScale.getScaleX()));
		}

		// Forces one redraw so the moved buttons appear even while idle frames are skipped.
		AppPreferences.frameCurrent = false;

	}

	/**
	 * Empties the button list and hides drawing until the next screen sets ready. Button bitmaps
	 * are recycled, and a collection requested, only on versions before Honeycomb.
	 */
	private void clearMenu() {
		ready = false;
		AppPreferences.skipIdleFrames = true;
		for (int i = 0; i < menuButtons.size(); i++) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				((Sprite) menuButtons.get(i)).image.recycle();
			}
			menuButtons.remove(i);
		}
		menuButtons.clear();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

			System.gc();
		}
	}

	private void showHostJoinMenu() {
		// host game and join game
		ready = false;
		AppPreferences.skipIdleFrames = true;
		AppPreferences.frameCurrent = false;
		AppPreferences.screenState = 1;
		menuButtons.clear();
		players.clear();
		idCounter = 1;
		localPlayer = null;

		final Sprite spr = new Sprite();
		BitmapDrawable sampleSheet = (BitmapDrawable) context.getResources()
				.getDrawable(R.drawable.menu_host);
		spr.setImage(sampleSheet.getBitmap());
		spr.setScaleXY(screenScale.getScaleX(), screenScale.getScaleY());
		spr.setCenterX((int) (viewWidth / 2.0F));
		spr.setCenterY((int) (viewHeight * 3.0F / 8.0F));
		menuButtons.add(spr);

		final Sprite spr2 = new Sprite();
		sampleSheet = (BitmapDrawable) context.getResources().getDrawable(
				R.drawable.menu_join);
		spr2.setImage(sampleSheet.getBitmap());
		spr2.setScaleXY(screenScale.getScaleX(), screenScale.getScaleY());
		spr2.setCenterX((int) (viewWidth / 2.0F));
		spr2.setCenterY((int) (viewHeight * 5.0F / 8.0F));
		menuButtons.add(spr2);
		// The player column is measured once, the first time a view size is known here or in
		// initBetting.
		if (nameColumnX == 0) {
			BitmapDrawable tmp = (BitmapDrawable) context.getResources()
					.getDrawable(R.drawable.measure_playerspace);
			float playerSpaceWidth = tmp.getBitmap().getWidth()
					* screenScale.getScaleX();
			nameColumnX = (int) (viewWidth - playerSpaceWidth);
		}
		ready = true;
	}

	private void resetToNewContinueMenu() {
		// clearMenu runs first so the old buttons are gone before showNewContinueMenu fills the
		// list.
		clearMenu();
		showNewContinueMenu();

	}

	private void showNewContinueMenu() {
		ready = false;
		// Like the host/join menu, this discards all players and restarts ids from 1 before the
		// new or continue choice is made.
		players.clear();
		idCounter = 1;
		localPlayer = null;
		AppPreferences.skipIdleFrames = true;
		AppPreferences.frameCurrent = false;
		AppPreferences.screenState = 2;
		menuButtons.clear();
		final Sprite spr = new Sprite();
		BitmapDrawable sampleSheet = (BitmapDrawable) context.getResources()
				.getDrawable(R.drawable.menu_new);
		spr.setImage(sampleSheet.getBitmap());
		spr.setScaleXY(screenScale.getScaleX(), screenScale.getScaleY());
		spr.setCenterX((int) (viewWidth / 2.0F));
		spr.setCenterY((int) (viewHeight * 3.0F / 8.0F));
		menuButtons.add(spr);

		final Sprite spr2 = new Sprite();
		sampleSheet = (BitmapDrawable) context.getResources().getDrawable(
				R.drawable.menu_continue);
		spr2.setImage(sampleSheet.getBitmap());
		spr2.setScaleXY(screenScale.getScaleX(), screenScale.getScaleY());
		spr2.setCenterX((int) (viewWidth / 2.0F));
		spr2.setCenterY((int) (viewHeight * 5.0F / 8.0F));
		menuButtons.add(spr2);

		textPaint.setTextSize(context.getResources().getDimension(
				R.dimen.messagefontsize));
		textPaint.setTextAlign(Paint.Align.CENTER);
		ready = true;
	}

	/**
	 * Method to provide the GameThread with info about the other players in the
	 * session, if it contains new players their info will get appended to the
	 * player list
	 * 
	 * @param playersList
	 */
	public void updatePlayers(List playersList) {
		// Merges a player list coming from outside. Entries match by btAddress: a match gets the
		// new name and score but keeps its active flag, and players without a match are appended.
		synchronized (surfaceHolder) {
			for (int i = 0; i < playersList.size(); i++) {
				final Player p = (Player) playersList.get(i);
				boolean isMatch = false;
				for (int t = 0; t < this.players.size(); t++) {
					final Player p2 = (Player) this.players.get(t);
					if (p2.btAddress.equals(p.btAddress)) {
						p2.name = p.name;
						p2.score = p.score;
						isMatch = true;
						break;
					}
				}
				if (!isMatch) {
					players.add(p);
					// A new local entry becomes localPlayer, and a new host entry becomes
					// bankerPlayer.
					if (p.local) {
						localPlayer = p;
					}
					if (p.host) {
						bankerPlayer = p;
					}
					// A redraw is forced only when a player was added; updates to name or score
					// alone do not clear frameCurrent.
					AppPreferences.frameCurrent = false;
				}

			}
		}
	}

	/**
	 * Provide an id for a player in a game instance
	 * 
	 * @return the next free id
	 */
	public int nextId() {
		// Post-increment returns the current value and then advances it, so the first call after a
		// reset gives 1, then 2.
		synchronized (surfaceHolder) {
			return idCounter++;
		}
	}

	/**
	 * Add a single player to the local player list
	 * 
	 * @param p
	 */
	public void addPlayer(Player p) {
		// Same merge as updatePlayers for a single player, but a matching entry is also marked
		// active again. This lets a player who left rejoin in place and keep their list index and
		// colour.
		synchronized (surfaceHolder) {
			boolean isMatch = false;
			for (int t = 0; t < players.size(); t++) {
				final Player p2 = (Player) this.players.get(t);
				if (p2.btAddress.equals(p.btAddress)) {
					p2.name = p.name;
					p2.score = p.score;
					if (!p2.active) {
						p2.active = true;
					}
					isMatch = true;
					break;
				}
			}
			if (!isMatch) {
				Log.d("PLAYERTAG", "addNew:" + p.btName);
				players.add(p);
				if (p.local) {
					localPlayer = p;
				}
				if (p.host) {
					bankerPlayer = p;
				}
				AppPreferences.frameCurrent = false;

				return;

			}

		}

	}
	
	/**
	 * Remove a player from the player list
	 * 
	 * @param address
	 * @return true if the player was the host
	 */
	public boolean removePlayer(String address) {
		// Marks the player with this address inactive. Losing the host switches to the host-lost
		// screen and returns true. Any other player is deleted from the list only in the lobby
		// (screenState 5); in other states the entry stays and is drawn struck through.
		synchronized (surfaceHolder) {
			for (int i = 0; i < this.players.size(); i++) {
				if (((Player) this.players.get(i)).btAddress.equals(address)) {
					((Player) players.get(i)).active = false;
					if (((Player) players.get(i)).host) {
						showHostLost();
						return true;
					} else if (AppPreferences.screenState == 5) {
						players.remove(i);
					}
					break;
				}
			}
			AppPreferences.frameCurrent = false;
			return false;
		}

	}

	/**
	 * Flag that a player has left the game
	 * 
	 * @param p
	 */
	public void clearPlayerReady(Player p) {
		// Marks every entry with the player's address inactive without removing it, so its row and
		// score stay in the list.
		synchronized (surfaceHolder) {
			for (int i = 0; i < players.size(); i++) {
				if (((Player) players.get(i)).btAddress.equals(p.btAddress)) {
					((Player) players.get(i)).active = false;
				}
			}
			AppPreferences.frameCurrent = false;
		}

	}

	public void showReminder() {
		synchronized (surfaceHolder) {
			// Shows the reminder for 1000 ms; setting skipIdleFrames to false keeps frames drawing so
			// the timer counts down.
			reminderTimer = 1000;
			// Sound 2 is the reminder chime loaded in loadResources.
			SoundManager.getInstance().playSound(2, 1.0F);
			reminderMessage.setVisible(true);
			AppPreferences.skipIdleFrames = false;
		}

	}

	/**
	 * Place a chip on the table and take its amount out of the owning
	 * player's money.
	 * 
	 * @param chip
	 */
	public void placeChip(ChipSprite chip) {
		// Puts a chip reported from elsewhere on the table and charges its owner. An existing chip
		// for the same player and face just grows by the amount. A new chip takes the next slot of
		// its cell and a frame equal to its owner's list index, or players.size() for an unknown
		// owner. Example: 50 on face 2 from the player at index 1 with chipCounts[2] = 3 gets slot
		// 3 and frame 1, and the counter becomes 4.
		synchronized (surfaceHolder) {
			// chips is null until initBetting has run once, and then the chip is ignored and no
			// score changes.
			if (chips != null) {
				boolean match = false;
				for (int i = 0; i < chips.size(); i++) {
					final ChipSprite chip2 = (ChipSprite) chips.get(i);
					if (chip2.chipFace == chip.chipFace
							&& chip2.getPid().equals(chip.getPid())) {
						chip2.amount += chip.amount;
						match = true;
						break;
					}
				}
				if (!match) {
					chip.chipPos = chipCounts[chip.chipFace];
					chip.setImageSized(chipImage,
							(int) (chipImage.getHeight() / 8.0F),
							chipImage.getWidth(), 1.0, 1);
					chip.setScale(screenScale.getScale());
					match = false;
					for (int i = 0; i < players.size(); i++) {
						if (((Player) players.get(i)).getId()
								.equals(chip.getPid())) {
							match = true;
							chip.setFrame(i);
							break;
						}
					}
					if (!match) {
						chip.setFrame(players.size());
					}
					positionChip(chip);
					this.chips.add(chip);
					if (chipCounts[chip.chipFace] < 8) {
						chipCounts[chip.chipFace]++;
					}
				}
				// The owner is charged in both cases, including when the amount only merged into
				// an existing chip.
				for (int i = 0; i < players.size(); i++) {
					Player p = (Player) players.get(i);
					if (p.getId().equals(chip.getPid())) {
						p.score -= chip.amount;
					}
				}
				AppPreferences.frameCurrent = false;
			}
		}

	}

	/**
	 * Remove a chip from the table and add its amount back to the owning
	 * player's money.
	 * 
	 * @param chip
	 */
	public void removeChip(ChipSprite chip) {
		// Takes a player's chip on one face off the table and refunds its amount. Chips of the
		// same face in higher slots move down one slot, keeping slots packed from 0 so the next
		// new chip can use chipCounts as its slot.
		synchronized (surfaceHolder) {
			int face = -1;
			int pos = -1;
			for (int i = 0; i < this.chips.size(); i++) {
				final ChipSprite chip2 = (ChipSprite) chips.get(i);
				if (chip2.chipFace == chip.chipFace
						&& chip2.getPid().equals(chip.getPid())) {
					this.chipCounts[chip2.chipFace]--;
					face = chip2.chipFace;
					pos = chip2.chipPos;
					chips.remove(i);
					break;
				}
			}
			for (int i = 0; i < chips.size(); i++) {
				if (((ChipSprite) chips.get(i)).chipFace == face) {
					if (((ChipSprite) chips.get(i)).chipPos > pos) {
						((ChipSprite) chips.get(i)).chipPos--;
					}
				}
			}
			for (int i = 0; i < players.size(); i++) {
				Player p = (Player) players.get(i);
				if (p.getId().equals(chip.getPid())) {
					p.score += chip.amount;
				}
			}
			AppPreferences.frameCurrent = false;
		}

	}

	/**
	 * Set the dice sprites to the provided values.
	 * 
	 * @param res
	 */
	public void setDiceValues(DiceResult res) {
		// Sets the dice and trays directly to a known result without animating; the dice must
		// already exist from initBetting.
		synchronized (surfaceHolder) {
			dice[0].setLevel(res.die1);
			dice[1].setLevel(res.die2);
			dice[2].setLevel(res.die3);
			diceTrays[0].setLevel(res.die1);
			diceTrays[1].setLevel(res.die2);
			diceTrays[2].setLevel(res.die3);
			AppPreferences.frameCurrent = false;
		}

	}

	/**
	 * Set the dice sprites to animate towards the provided values.
	 * 
	 * @param res
	 */
	public void animateDiceTo(DiceResult res) {
		// Starts a roll toward a result decided elsewhere. startRolling(false) sets up the roll
		// state and sound but skips the local random targets and the host broadcast, so the dice
		// end on the given values.
		synchronized (surfaceHolder) {
			if (dice != null) {
				this.dice[0].setTarget(res.die1, true);
				this.dice[1].setTarget(res.die2, true);
				this.dice[2].setTarget(res.die3, true);
				startRolling(false);
				this.dice[0].setVisible(true);
				this.dice[1].setVisible(true);
				this.dice[2].setVisible(true);
				diceTrays[0].setVisible(false);
				diceTrays[1].setVisible(false);
				diceTrays[2].setVisible(false);
			}
		}

	}

	/**
	 * Provide a reference of this objects player list
	 * 
	 * @return the player list
	 */
	public List getPlayers() {
		// Returns the live list the loop draws from, not a copy, so changes made by the caller
		// appear on the next frame.
		synchronized (surfaceHolder) {
			return this.players;
		}

	}

	/**
	 * Show the start game button for the host and set the instructions for the
	 * clients to tell them to wait for the host to start the game
	 */
	public void showStartButton() {
		// Enters the lobby. Only the host gets a start button, at 3/4 of the height, while other
		// players see the waiting text drawn in drawFrame; localPlayer must already be set.
		synchronized (surfaceHolder) {
			clearMenu();
			AppPreferences.screenState = 5;
			textPaint.setTextSize(context.getResources().getDimension(
					R.dimen.messagefontsize));
			textPaint.setTextAlign(Paint.Align.CENTER);
			this.bankerMode = false;
			ready = true;
			AppPreferences.frameCurrent = false;
			if (localPlayer.host) {
				final Sprite spr = new Sprite();
				BitmapDrawable sampleSheet = (BitmapDrawable) context
						.getResources().getDrawable(R.drawable.menu_start);
				spr.setImage(sampleSheet.getBitmap());
				spr.setScaleXY(screenScale.getScaleX(), screenScale.getScaleY());
				spr.setCenterX((int) (viewWidth / 2.0F));
				spr.setCenterY((int) (viewHeight * 3.0F / 4.0F));
				menuButtons.add(spr);
			}

		}
	}

	/**
	 * Builds the betting table and moves to the betting state. Each bitmap and sprite is built
	 * only while it is null, so returning to the table keeps what exists until releaseResources
	 * clears it. The round state is reset last because resetBetState needs the cells and dice.
	 */
	private void initBetting() {
		showInstructions = true;
		betIndex = 3;
		if (cellTripleImage == null) {
			BitmapDrawable tmp = (BitmapDrawable) context.getResources()
					.getDrawable(R.drawable.effect_celltriple);
			cellTripleImage = tmp.getBitmap();
		}
		if (cellNarrowImage == null) {
			BitmapDrawable tmp = (BitmapDrawable) context.getResources()
					.getDrawable(R.drawable.effect_cellnarrow);
			cellNarrowImage = tmp.getBitmap();
		}
		if (cellNormalImage == null) {
			BitmapDrawable tmp = (BitmapDrawable) context.getResources()
					.getDrawable(R.drawable.effect_cellnormal);
			cellNormalImage = tmp.getBitmap();
		}

		if (chipImage == null) {
			BitmapDrawable chip = (BitmapDrawable) context.getResources()
					.getDrawable(R.drawable.dollars);
			chipImage = chip.getBitmap();
		}
		// Cell layout in scaled units of the normal cell width Wn, narrow width Wr and row height
		// Hn/2, each cell bitmap being used at half its height. The top row holds cell 2 at x 0,
		// triple cell 6 at x Wn (lowered by the offset bitmap's height) and cell 3 at Wn + 2Wr.
		// The bottom row holds cells 4, 0, 5 and 1 at x 0, Wn, Wn + Wr and Wn + 2Wr. With Wn 100,
		// Wr 60 and scale 1, cell 1 starts at x 220.
		if (diceCells == null) {
			final Point[] tripleStart = makeGridPoints(
					(int) (cellTripleImage.getWidth() * screenScale
							.getScaleX()),
					(int) ((cellTripleImage.getHeight() / 2) * screenScale
							.getScaleY()), chipImage);
			// Plain cells get two columns of four slot points, while the triple cell gets four
			// columns of two.
			final Point[] singleStart = makeColumnPoints(
					(int) (cellNarrowImage.getWidth() * screenScale
							.getScaleX()),
					(int) ((cellNarrowImage.getHeight() / 2) * screenScale
							.getScaleY()));
			final Point[] singleStart2 = makeColumnPoints(
					(int) (cellNormalImage.getWidth() * screenScale
							.getScaleX()),
					(int) ((cellNormalImage.getHeight() / 2) * screenScale
							.getScaleY()));
			diceCells = new AnimatedSprite[7];
			diceCells[2] = new AnimatedSprite(2);
			diceCells[2].setImageSized(cellNormalImage,
					cellNormalImage.getHeight() / 2, cellNormalImage.getWidth(),
					1.0, 1);
			diceCells[2].setX(0);
			diceCells[2].setY(0);
			diceCells[2].setPoints(singleStart2);
			diceCells[2].setScaleXY(
					screenScale.getScaleX(), screenScale.getScaleY());

			diceCells[4] = new AnimatedSprite(4);
			diceCells[4].setImageSized(cellNormalImage,
					cellNormalImage.getHeight() / 2, cellNormalImage.getWidth(),
					1.0, 1);
			diceCells[4].setX(0);
			diceCells[4]
					.setY((int) ((cellNormalImage.getHeight() / 2) * screenScale
							.getScaleY()));
			diceCells[4].setPoints(singleStart2);
			diceCells[4].setScaleXY(
					screenScale.getScaleX(), screenScale.getScaleY());

			diceCells[0] = new AnimatedSprite(0);
			diceCells[0].setImageSized(cellNarrowImage,
					cellNarrowImage.getHeight() / 2,
					cellNarrowImage.getWidth(), 1.0, 1);
			diceCells[0]
					.setX((int) (cellNormalImage.getWidth() * screenScale
							.getScaleX()));
			diceCells[0]
					.setY((int) ((cellNormalImage.getHeight() / 2) * screenScale
							.getScaleY()));
			diceCells[0].setPoints(singleStart);
			diceCells[0].setScaleXY(
					screenScale.getScaleX(), screenScale.getScaleY());
			diceCells[5] = new AnimatedSprite(5);
			diceCells[5].setImageSized(cellNarrowImage,
					cellNarrowImage.getHeight() / 2,
					cellNarrowImage.getWidth(), 1.0, 1);
			diceCells[5].setX((int) ((cellNormalImage
					.getWidth() + cellNarrowImage.getWidth()) * screenScale
					.getScaleX()));
			diceCells[5]
					.setY((int) ((cellNormalImage.getHeight() / 2) * screenScale
							.getScaleY()));
			diceCells[5].setPoints(singleStart);
			diceCells[5].setScaleXY(
					screenScale.getScaleX(), screenScale.getScaleY());

			diceCells[1] = new AnimatedSprite(1);
			diceCells[1].setImageSized(cellNormalImage,
					cellNormalImage.getHeight() / 2, cellNormalImage.getWidth(),
					1.0, 1);
			diceCells[1].setX((int) ((cellNormalImage
					.getWidth() + cellNarrowImage.getWidth() * 2.0F) * screenScale
					.getScaleX()));
			diceCells[1]
					.setY((int) ((cellNormalImage.getHeight() / 2) * screenScale
							.getScaleY()));
			diceCells[1].setPoints(singleStart2);
			diceCells[1].setScaleXY(
					screenScale.getScaleX(), screenScale.getScaleY());

			diceCells[3] = new AnimatedSprite(3);
			diceCells[3].setImageSized(cellNormalImage,
					cellNormalImage.getHeight() / 2, cellNormalImage.getWidth(),
					1.0, 1);
			diceCells[3].setX((int) ((cellNormalImage
					.getWidth() + cellNarrowImage.getWidth() * 2.0F) * screenScale
					.getScaleX()));
			diceCells[3].setY(0);
			diceCells[3].setPoints(singleStart2);
			diceCells[3].setScaleXY(
					screenScale.getScaleX(), screenScale.getScaleY());

			BitmapDrawable offset = (BitmapDrawable) context.getResources()
					.getDrawable(R.drawable.offset_top_celltriple);
			offsetTopImage = offset.getBitmap();

			diceCells[6] = new AnimatedSprite(6);
			diceCells[6].setImageSized(cellTripleImage,
					cellTripleImage.getHeight() / 2,
					cellTripleImage.getWidth(), 1.0, 1);
			diceCells[6].setX((int) (cellNormalImage
					.getWidth() * screenScale.getScaleX()));
			diceCells[6]
					.setY((int) (offsetTopImage.getHeight() * screenScale
							.getScaleY()));
			diceCells[6].setPoints(tripleStart);
			// chipsAtEdges is set false only for the triple cell here; when it is false, positionChip
			// puts chips straight on the grid points.
			diceCells[6].chipsAtEdges = false;
			diceCells[6].setScaleXY(
					screenScale.getScaleX(), screenScale.getScaleY());
		}
		if (resultBanner == null) {
			resultBanner = new Sprite();
			BitmapDrawable tmp = (BitmapDrawable) context.getResources()
					.getDrawable(R.drawable.bg_betresult);
			resultBanner.setImage(tmp.getBitmap());
			resultBanner.setScaleXY(screenScale.getScaleX(),
					screenScale.getScaleY());
			resultBanner.setVisible(true);

			// The result banner is centred over the triple cell, halfway down the view.
			resultBanner.setCenterX(diceCells[6]
					.getCenterX());

			resultBanner.setCenterY(viewHeight / 2);
		}
		if (chipPaint == null) {
			chipPaint = new Paint();
			chipPaint.setStyle(Style.FILL);
			chipPaint.setColor(Color.BLACK);
			chipPaint.setAntiAlias(true);
			chipPaint.setTextAlign(Paint.Align.CENTER);
			// Chip labels are a quarter of the scaled chip width; for a 120 px chip at scale 1.5
			// that is 45 px. Names use the same size so the player list matches the chip labels.
			chipPaint.setTextSize(chipImage.getWidth()
					* screenScale.getScale() / 4.0F);
			namePaint.setTextSize(chipPaint.getTextSize());
		}
		if (dragChip == null) {
			dragChip = new Sprite();
			dragChip.setImageSized(chipImage,
					(int) (chipImage.getHeight() / 8.0F),
					chipImage.getWidth(), 1.0, 1);
			dragChip.setScale(screenScale.getScale());
			dragChip.setVisible(false);
			dragChip.setFrame(0);
		}
		// Betting controls exist only for non-hosts; the host gets roll and remind buttons
		// instead. Each button is positioned from the one created before it, so this order must be
		// kept: minus, amount, plus, roll, remind.
		if (minusButton == null) {
			if (!localPlayer.host) {
				minusButton = new Sprite();
				BitmapDrawable sampleSheet = (BitmapDrawable) context
						.getResources().getDrawable(R.drawable.but_minus);
				final Bitmap oneButton = sampleSheet.getBitmap();
				minusButton.setImage(oneButton);
				minusButton
						.setX((int) (viewWidth - oneButton
								.getWidth() * screenScale.getScaleX()));
				minusButton
						.setY((int) (viewHeight - oneButton
								.getHeight() * screenScale.getScaleY()));
				minusButton.setScaleXY(screenScale.getScaleX(),
						screenScale.getScaleY());
			}
		}
		if (amountButton == null) {
			if (!localPlayer.host) {
				amountButton = new Sprite();
				BitmapDrawable sampleSheet = (BitmapDrawable) context
						.getResources().getDrawable(R.drawable.but_curamount);
				final Bitmap oneButton = sampleSheet.getBitmap();
				amountButton.setImage(oneButton);
				amountButton.setScaleXY(screenScale.getScaleX(),
						screenScale.getScaleY());
				// Stacks the amount display above the minus button with a quarter-height gap: its
				// y is 1.25 scaled button heights above minus, so 75 px for a 60 px button at
				// scale 1.
				amountButton.setX(minusButton.getX());
				amountButton.setY((int) (minusButton.getY() - oneButton
						.getHeight()
						* screenScale.getScaleY()
						* 5.0F / 4.0F));
			}
		}
		if (amountPaint == null) {
			if (!localPlayer.host) {
				amountPaint = new Paint();
				amountPaint.setStyle(Style.FILL);
				amountPaint.setColor(Color.BLACK);
				amountPaint.setAntiAlias(true);
				amountPaint.setTextAlign(Paint.Align.CENTER);
				// The amount text is two thirds of the amount bitmap's unscaled height.
				amountPaint.setTextSize(amountButton.image.getHeight()
						* 2.0F / 3.0F);
			}
		}
		if (plusButton == null) {
			if (!localPlayer.host) {
				plusButton = new Sprite();
				BitmapDrawable sampleSheet = (BitmapDrawable) context
						.getResources().getDrawable(R.drawable.but_add);
				final Bitmap oneButton = sampleSheet.getBitmap();
				plusButton.setImage(oneButton);
				plusButton.setScaleXY(screenScale.getScaleX(),
						screenScale.getScaleY());
				plusButton.setX(minusButton.getX());
				plusButton.setY((int) (amountButton.getY() - oneButton
						.getHeight()
						* screenScale.getScaleY()
						* 5.0F / 4.0F));
			}
		}
		if (rollButton == null) {
			// In single-player mode the roll button goes 2.25 button heights above plus; for the
			// host it sits in the bottom-right corner. plusButton is always built before this in
			// single-player mode, because that player is not the host.
			if (localPlayer.host || bankerMode) {
				rollButton = new Sprite();
				BitmapDrawable sampleSheet = (BitmapDrawable) context
						.getResources().getDrawable(R.drawable.but_roll);
				final Bitmap oneButton = sampleSheet.getBitmap();
				rollButton.setImage(oneButton);
				rollButton.setScaleXY(screenScale.getScaleX(),
						screenScale.getScaleY());
				rollButton.setX((int) (viewWidth - oneButton
						.getWidth() * screenScale.getScaleX()));
				if (bankerMode) {
					rollButton
							.setY((int) (plusButton.getY() - oneButton
									.getHeight()
									* screenScale.getScaleY()
									* 9.0F / 4.0F));
				} else if (localPlayer.host) {
					rollButton
							.setY((int) (viewHeight - oneButton
									.getHeight() * screenScale.getScaleY()));
				}
			}
		}
		if (remindButton == null) {
			if (localPlayer.host) {
				remindButton = new Sprite();
				BitmapDrawable sampleSheet = (BitmapDrawable) context
						.getResources().getDrawable(R.drawable.but_remind);
				final Bitmap oneButton = sampleSheet.getBitmap();
				remindButton.setImage(oneButton);
				remindButton.setScaleXY(screenScale.getScaleX(),
						screenScale.getScaleY());
				remindButton
						.setX((int) (viewWidth - oneButton
								.getWidth() * screenScale.getScaleX()));
				// The remind button sits 1.5 of its own heights above the roll button, so
				// rollButton must exist first.
				remindButton
						.setY((int) (rollButton.getY() - oneButton
								.getHeight()
								* 1.5F
								* screenScale.getScaleY()));
			}
		}
		if (reminderMessage == null) {
			reminderMessage = new Sprite();
			BitmapDrawable tmp = (BitmapDrawable) context.getResources()
					.getDrawable(R.drawable.msg_remind);
			reminderMessage.setImage(tmp.getBitmap());
			reminderMessage.setScaleXY(screenScale.getScaleX(),
					screenScale.getScaleY());
			reminderMessage.setCenterX(diceCells[6]
					.getCenterX());
			reminderMessage.setCenterY(viewHeight / 2);
			reminderMessage.setVisible(false);
		}
		if (nameColumnX == 0) {
			BitmapDrawable tmp = (BitmapDrawable) context.getResources()
					.getDrawable(R.drawable.measure_playerspace);
			float playerSpaceWidth = tmp.getBitmap().getWidth()
					* screenScale.getScaleX();
			nameColumnX = (int) (viewWidth - playerSpaceWidth);
		}
		// Three dice centred on the vertical middle at 1, 2 and 3 times the scaled dicespace
		// width. The dice sheet is split into 12 frames, and a level shows frame level * 2, so
		// levels 0 to 5 use frames 0, 2 and so on up to 10.
		if (dice == null) {
			BitmapDrawable tmp = (BitmapDrawable) context.getResources()
					.getDrawable(R.drawable.measure_dicespace);
			float diceSpaceWidth = tmp.getBitmap().getWidth()
					* screenScale.getScaleX();
			BitmapDrawable dices = (BitmapDrawable) context.getResources()
					.getDrawable(R.drawable.dice);
			diceBitmap = dices.getBitmap();
			dice = new WheelSprite[3];
			dice[0] = new WheelSprite((int) (6.0 * Math
					.random()));
			dice[0].setImageSized(diceBitmap,
					diceBitmap.getHeight() / 12,
					diceBitmap.getWidth(), 1.0, 1);
			dice[0].setFrame(dice[0].level * 2);

			dice[0].setScale(screenScale.getScale());
			dice[0].setCenterX((int) diceSpaceWidth);
			dice[0].setCenterY(viewHeight / 2);

			dice[1] = new WheelSprite((int) (6.0 * Math
					.random()));
			dice[1].setImageSized(diceBitmap,
					diceBitmap.getHeight() / 12,
					diceBitmap.getWidth(), 1.0, 1);
			dice[1].setFrame(dice[1].level * 2);

			dice[1].setScale(screenScale.getScale());
			dice[1].setCenterX((int) (diceSpaceWidth * 2.0F));
			dice[1].setCenterY(viewHeight / 2);

			dice[2] = new WheelSprite((int) (6.0 * Math
					.random()));
			dice[2].setImageSized(diceBitmap,
					diceBitmap.getHeight() / 12,
					diceBitmap.getWidth(), 1.0, 1);
			dice[2].setFrame(dice[2].level * 2);
			dice[2].setScale(screenScale.getScale());
			dice[2].setCenterX((int) (diceSpaceWidth * 3.0F));
			dice[2].setCenterY(viewHeight / 2);

			// The variable now holds a third of the triple cell's scaled width, and the trays are
			// centred in each third. For a cell at x 150 with width 300, the centres are 200, 300
			// and 400.
			diceSpaceWidth = this.diceCells[6]
					.getScaledWidth() / 3.0F;
			diceTrays = new WheelSprite[3];
			diceTrays[0] = new WheelSprite();
			diceTrays[0].setImageSized(diceBitmap,
					diceBitmap.getHeight() / 12,
					diceBitmap.getWidth(), 1.0, 1);
			diceTrays[0].setLevel(dice[0].level);
			// Trays are drawn at half the dice scale so all three fit above the triple cell.
			diceTrays[0].setScale(screenScale.getScale() / 2.0F);
			diceTrays[0]
					.setCenterX((int) (diceCells[6]
							.getX() + diceSpaceWidth / 2.0F));

			diceTrays[0].setY(0);

			diceTrays[1] = new WheelSprite();
			diceTrays[1].setImageSized(diceBitmap,
					diceBitmap.getHeight() / 12,
					diceBitmap.getWidth(), 1.0, 1);
			diceTrays[1].setLevel(dice[1].level);
			diceTrays[1].setScale(screenScale.getScale() / 2.0F);
			diceTrays[1]
					.setCenterX((int) (diceCells[6]
							.getX() + diceSpaceWidth * 1.5D));
			diceTrays[1].setY(0);
			diceTrays[2] = new WheelSprite();
			diceTrays[2].setImageSized(diceBitmap,
					diceBitmap.getHeight() / 12,
					diceBitmap.getWidth(), 1.0, 1);
			diceTrays[2].setLevel(dice[2].level);
			diceTrays[2].setScale(screenScale.getScale() / 2.0F);
			diceTrays[2]
					.setCenterX((int) (diceCells[6]
							.getX() + diceSpaceWidth * 2.5D));
			diceTrays[2].setY(0);

		}

		textPaint.setTextSize(context.getResources().getDimension(
				R.dimen.messagefontsize));
		// resetBetState touches diceCells, dice and diceTrays, so it must come after the blocks
		// that create them.
		resetBetState();
		onRoundIdle();
		AppPreferences.skipIdleFrames = true;
		AppPreferences.frameCurrent = false;
		AppPreferences.screenState = 10;
		ready = true;
	}

	/**
	 * Drops the table's bitmaps and sprites so the next initBetting builds them again, and clears
	 * all players. Bitmaps are recycled only on versions before Honeycomb. The result banner, the
	 * paints and the chip list are kept.
	 */
	private void releaseResources() {
		ready = false;
		if (this.diceTrays != null) {
			for (int i = 0; i < diceTrays.length; i++) {
				diceTrays[i].image = null;
				dice[i].image = null;
			}
		}
		diceTrays = null;
		dice = null;
		if (this.diceBitmap != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				diceBitmap.recycle();
			}
			this.diceBitmap = null;
		}
		if (minusButton != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				minusButton.image.recycle();
			}
			minusButton.image = null;
			minusButton = null;
		}
		if (amountButton != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				amountButton.image.recycle();
			}
			amountButton.image = null;
			amountButton = null;
		}
		if (plusButton != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				plusButton.image.recycle();
			}
			plusButton.image = null;
			plusButton = null;
		}
		if (rollButton != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				rollButton.image.recycle();
			}
			rollButton.image = null;
			rollButton = null;
		}
		if (remindButton != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				remindButton.image.recycle();
			}
			remindButton.image = null;
			remindButton = null;
		}
		if (reminderMessage != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				reminderMessage.image.recycle();
				reminderMessage.image = null;

			}
			reminderMessage = null;
		}
		dragChip = null;
		if (chipImage != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				this.chipImage.recycle();
			}
			this.chipImage = null;
		}
		if (diceCells != null) {
			for (int i = 0; i < this.diceCells.length; i++) {
				diceCells[i].image = null;
			}
		}
		diceCells = null;
		if (cellTripleImage != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				this.cellTripleImage.recycle();
			}
			this.cellTripleImage = null;
		}
		if (cellNormalImage != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				cellNormalImage.recycle();
			}
			cellNormalImage = null;
		}
		if (cellNarrowImage != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				cellNarrowImage.recycle();
			}
			cellNarrowImage = null;
		}
		this.players.clear();
		localPlayer = null;
		bankerPlayer = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

			System.gc();
		}
	}

	/**
	 * Provide a reference to all dice values
	 * 
	 * @return the current dice values
	 */
	public DiceResult getDiceResult() {
		synchronized (surfaceHolder) {
			// Takes a snapshot of the three current levels under the frame lock; the dice must
			// exist.
			return new DiceResult(dice[0].level, dice[1].level, dice[2].level);
		}

	}

	/**
	 * Enters the rolling state and keeps frames drawing so the dice animate. With local set, each
	 * die gets a random target from 0 to 5 and the trays hide. If the local player is also the
	 * host, the levels read right after setTarget are sent in a code 13 message with arguments 40
	 * and 4. Sound 1 loops until onRollFinished stops it.
	 */
	private void startRolling(boolean local) {
		AppPreferences.screenState = 11;
		AppPreferences.adsDisabled = true;
		// Turning skipIdleFrames off makes every loop redraw while the dice move.
		AppPreferences.skipIdleFrames = false;
		resultShown = false;
		if (local) {
			for (int i = 0; i < diceTrays.length; i++) {
				diceTrays[i].setVisible(false);
				dice[i].setTarget(
						(int) (6.0 * Math
								.random()), true);
				dice[i].setVisible(true);

			}
			if (localPlayer.host) {
				Message msg = handler
						.obtainMessage(13);

				msg.obj = new DiceResult(dice[0].level, dice[1].level,
						dice[2].level);
				msg.arg1 = 40;
				msg.arg2 = 4;
				handler.sendMessage(msg);
			}
		}
		SoundManager.getInstance().playLooped(1, 1.0F);
	}

	/**
	 * Called when all dice have stopped. It starts the animation on the cell each die landed on,
	 * and also on the triple cell when all three match. Two equal dice mark the same cell twice.
	 * The countdown is set to 4000 ms so updateTimers pays out 2000 ms later and resets at 0.
	 */
	private void onRollFinished() {
		SoundManager.getInstance().stopSound(1);
		tripleRoll = false;
		if (dice[0].level == dice[1].level && dice[1].level == dice[2].level) {
			tripleRoll = true;
		}
		for (int i = 0; i < dice.length; i++) {
			diceCells[dice[i].level].running = true;
		}
		if (tripleRoll) {
			diceCells[diceCells.length - 1].running = true;
		}
		settleCountdown = 2000 * 2;
		AppPreferences.screenState = 12;
	}

	/**
	 * Pays every chip against the dice. The count of dice matching a chip's face sets the
	 * multiple: one match gives 2, two give 3, three give 4. The stake was already taken when the
	 * bet was placed, so the multiple includes it. Example: 50 on face 3 with dice 3, 3 and 5
	 * gives the player 150, and outside single-player mode the banker pays 100.
	 */
	private void settleBets() {
		for (int i = 0; i < chips.size(); i++) {
			final ChipSprite chip = (ChipSprite) chips.get(i);
			int face = -1;
			for (int t = 0; t < dice.length; t++) {
				if (dice[t].level == chip.chipFace) {
					if (face == -1) {
						face = 2;
					} else {
						face++;
					}
				}
			}
			for (int t = 0; t < players.size(); t++) {
				if (chip.getPid().equals(((Player) players.get(t)).getId())) {
					if (face > -1) {
						((Player) players.get(t)).score += chip.amount * face;
						if (((Player) players.get(t)).local) {
							settleDelta += chip.amount * face;
							settleChanged = true;
						}
						if (!bankerMode) {
							bankerPlayer.score -= chip.amount * (face - 1);
							if (bankerPlayer.local) {
								settleDelta -= chip.amount * (face - 1);
								settleChanged = true;
							}
						}
					} else if (tripleRoll
							&& chip.chipFace == 6) {
						((Player) players.get(t)).score += chip.amount
								* 30;
						if (((Player) players.get(t)).local) {
							settleDelta += chip.amount
									* 30;
							settleChanged = true;
						}
						if (!bankerMode) {
							bankerPlayer.score -= chip.amount
									* 29;
							if (bankerPlayer.local) {
								settleDelta -= chip.amount
										* 29;
								settleChanged = true;
							}
						}
					} else {
						// A losing chip's stake goes to the banker; in single-player mode it is
						// simply gone, since it was taken when placed.
						if (!bankerMode) {
							bankerPlayer.score += chip.amount;
							if (bankerPlayer.local) {
								settleDelta += chip.amount;
								settleChanged = true;
							}
						}
					}
					// Only the first player whose id matches the chip is paid.
					break;
				}
			}
		}
		if (settleChanged) {
			Rect rect = new Rect();
			SoundManager.getInstance().playSound(3, 1.0F);
			String message;
			// Gains and losses are drawn in two different colours, and the sign is written out in
			// both cases.
			if (settleDelta >= 0) {
				message = "+" + settleDelta;
				textPaint.setColor(-16750537);

			} else {
				message = "-" + Math.abs(settleDelta);
				textPaint.setColor(-6750208);
			}

			float size = context.getResources().getDimension(
					R.dimen.settleresultfontsize);
			// Shrinks the result text by 10% per step until it fits within half the view width.
			// For a view 600 px wide, text about 400 px wide goes to about 360, 324 and then 292,
			// where it stops.
			do {
				textPaint.setTextSize(size);
				textPaint.getTextBounds(message, 0, message.length(), rect);
				if (rect.width() > viewWidth * 0.5) {
					size *= 0.9;
					textPaint.setTextSize(size);
					textPaint.getTextBounds(message, 0, message.length(), rect);
				}
			} while (rect.width() > viewWidth
					* 0.5);
		}
		// In single-player mode the new local balance goes to the activity through code 21; when
		// the local player is the banker, code 25 is sent without data.
		if (bankerMode) {

			Message msg = handler.obtainMessage(21);
			msg.arg1 = this.localPlayer.score;
			handler.sendMessage(msg);
		} else if (bankerPlayer.local) {
			Message msg = handler
					.obtainMessage(25);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Sets up single-player play: one local, non-host player and bankerMode on. handleTouch calls
	 * it before initBetting, which reads localPlayer.host.
	 */
	private void createLocalPlayer() {
		if (players == null) {
			players = new ArrayList();
		} else {
			players.clear();
		}
		localPlayer = new Player(
				(String) context.getText(R.string.client),
				true, false);
		this.players.add(localPlayer);
		this.bankerMode = true;
		// notify parent activity
		Message msg = handler.obtainMessage(20);
		msg.sendToTarget();
	}

	public void setLocalBalance(int newScore) {
		// Sets the balance without the frame lock and without a redraw; the new score appears the
		// next time a frame is drawn.
		localPlayer.score = newScore;
	}

	public List getPlayerList() {
		synchronized (surfaceHolder) {
			return this.players;
		}

	}

	/**
	 * Clears the table for a new round: no chips, all slot counters at 0, every cell animation
	 * reset, and trays showing the last dice. The loop runs once per face (7), the same as the
	 * number of cells.
	 */
	private void resetBetState() {
		if (this.chips == null) {
			chips = new ArrayList();
		} else {
			chips.clear();
		}
		if (chipCounts == null) {
			chipCounts = new int[7];
		}
		for (int i = 0; i < this.chipCounts.length; i++) {
			chipCounts[i] = 0;
			diceCells[i].reset();
		}
		for (int i = 0; i < dice.length; i++) {
			diceTrays[i].setLevel(dice[i].level);
			diceTrays[i].setVisible(true);
		}

		settleChanged = false;
		settleDelta = 0;
		resultShown = false;
		AppPreferences.skipIdleFrames = true;
		AppPreferences.frameCurrent = false;
	}

	/**
	 * Called once at the end of initBetting and does nothing.
	 */
	private void onRoundIdle() {

	}

	/**
	 * Method for the surface view or parent activity to pass along the size of
	 * the resized surface
	 * 
	 * @param width
	 * @param height
	 */
	public void onSizeChanged(int width, int height) {
		synchronized (surfaceHolder) {
			viewWidth = width;
			viewHeight = height;
			screenScale.setTarget(viewWidth, viewHeight);
			// Only the main menu is laid out again for a new size; the other screens keep the
			// positions they got when they were built.
			switch (AppPreferences.screenState) {
			case 0:
				layoutMenu();
				break;
			}

			Log.v(GameConstants.gameTag, "width " + width + ",height " + height);
		}
	}

	/**
	 * Adds a player input message to a queue for use by the GameThread.
	 * 
	 * @param msg
	 *            An InputEvent describing the event
	 * 
	 * @see InputEvent
	 */
	public void queueTouch(InputEvent msg) {
		// Events arriving while paused are dropped rather than queued.
		if (!paused) {
			synchronized (queueLock) {
				try {

					// The queue holds at most targetFps events; put waits while it is full.
					eventQueue.put(msg);
				} catch (InterruptedException e) {
					Log.e(GameConstants.gameTag, e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * A method to update and redraw a frame, is called every frame
	 * 
	 * @param canvas
	 *            The canvas to which the game will be drawn
	 */
	public void onDraw(Canvas canvas) {
		if (canvas != null) {
			// Timers advance only on frames that are actually drawn, so any state whose timers
			// must run has to keep skipIdleFrames false, as startRolling and showReminder do.
			updateTimers();
			drawFrame(canvas);

		}

	}

	/**
	 * Advances the timers of the current state by the time since the last pass. The betting state
	 * counts down the reminder, the rolling state moves the dice until all three stop, and the
	 * settle state animates cells and pays out at the halfway mark.
	 */
	private void updateTimers() {
		switch (AppPreferences.screenState) {
		case 10:
			if (reminderMessage != null) {
				if (reminderMessage.isVisible()) {
					if (reminderTimer > 0) {
						reminderTimer -= (frameTime - previousFrameTime);

					} else {
						reminderMessage.setVisible(false);
						// Once the reminder is hidden, frames may be skipped again when nothing
						// changes.
						AppPreferences.skipIdleFrames = true;
					}
				}
			}
			break;
		case 11:

			int stopped = 0;
			for (int i = 0; i < dice.length; i++) {
				if (rerollPending) {
					dice[i].setTarget(
							(int) (6.0 * Math
									.random()), false);
				}
				dice[i].update(frameTime - previousFrameTime);
				if (dice[i].framesLeft == 0) {
					stopped++;
				}
			}
			rerollPending = false;
			// The roll ends only on the pass where all three dice report no frames left.
			if (stopped == 3) {
				onRollFinished();
			}
			break;
		case 12:
			for (int i = 0; i < diceCells.length; i++) {
				if (diceCells[i] != null) {
					diceCells[i].update(frameTime - previousFrameTime);
				}
			}
			settleCountdown -= frameTime - previousFrameTime;
			if (!resultShown) {
				// Since onRollFinished sets the countdown to 4000, this runs once, 2000 ms after
				// the dice stop. The trays take the final levels, the large dice hide and bets are
				// paid.
				if (settleCountdown <= 2000) {
					resultShown = true;
					for (int i = 0; i < diceTrays.length; i++) {
						dice[i].setVisible(false);
						diceTrays[i].setLevel(dice[i].level);
						diceTrays[i].setVisible(true);
					}
					settleBets();
				}
			}
			if (settleCountdown <= 0) {
				resetBetState();
				AppPreferences.screenState = 10;
				// In a multiplayer game that is not trial play, the activity is told after each
				// round whether the time cache has run out (code 51) or not (code 52).
				if (!bankerMode && !trialPlay) {
					if (AppPreferences.ftTimeCache <= 0) {
						Message msg = handler
								.obtainMessage(51);
						handler.sendMessage(msg);
					} else {
						Message msg = handler
								.obtainMessage(52);
						handler.sendMessage(msg);
					}
				}

			}
			break;
		}

	}

	/**
	 * Draws a whole frame in two layers: the first switch draws each state's base screen over the
	 * scaled background, and the second adds overlays such as labels, the drag chip and the dice.
	 */
	private void drawFrame(Canvas canvas) {
		if (ready) {

			Rect rect = new Rect();

			canvas.drawARGB(255, 100, 100, 100);
			// The background is copied unscaled from its own bounds into a rectangle at the origin
			// scaled by screenScale.
			canvas.drawBitmap(
					background,
					makeRect(0, background.getWidth(), 0,
							background.getHeight()),
					makeRect(0, (int) (background.getWidth() * screenScale
							.getScaleX()),
							0,
							(int) (background.getHeight() * screenScale
									.getScaleY())), null);
			switch (AppPreferences.screenState) {
			case 0:
			case 1:
			case 2:
				if (menuButtons != null) {
					for (int i = 0; i < menuButtons.size(); i++) {
						((Sprite) menuButtons.get(i)).draw(canvas);
					}
					AppPreferences.skipIdleFrames = true;
				}

				break;
			case 5:
				String message = (String) context
						.getText(R.string.waiting_for_host_start_game);
				textPaint.getTextBounds(message, 0, message.length(), rect);
				// Vertical offset that centres the text on the target y: bounds with top -30 and
				// bottom 8 give height 38 and an offset of (38 - 8) / 2 = 15.
				float textMod = (rect.height() - rect.bottom) / 2;

				if (!localPlayer.host) {
					// Each label is drawn twice, first in white with a 5 px stroke and then in
					// black without stroke over it, which gives black text with a white outline.
					textPaint.setColor(Color.WHITE);
					textPaint.setStrokeWidth(5);
					canvas.drawText(message, viewWidth / 2, (viewHeight / 2)
							+ textMod, textPaint);
					textPaint.setStrokeWidth(0);
					textPaint.setColor(Color.BLACK);
					canvas.drawText(message, viewWidth / 2, (viewHeight / 2)
							+ textMod, textPaint);
				} else {
					textPaint.setColor(Color.WHITE);
					textPaint.setStrokeWidth(5);
					canvas.drawText(message, viewWidth / 2, (int) (viewHeight / 4.0F)
							+ textMod, textPaint);
					textPaint.setStrokeWidth(0);
					textPaint.setColor(Color.BLACK);
					canvas.drawText(message, viewWidth / 2, (int) (viewHeight / 4.0F)
							+ textMod, textPaint);

					textPaint.getTextBounds(statusText, 0, statusText.length(),
							rect);
					textMod = (rect.height() - rect.bottom) / 2;
					textPaint.setColor(Color.WHITE);
					textPaint.setStrokeWidth(5);
					canvas.drawText(statusText, viewWidth / 2, (viewHeight / 2)
							+ textMod, textPaint);
					textPaint.setStrokeWidth(0);
					textPaint.setColor(Color.BLACK);
					canvas.drawText(statusText, viewWidth / 2, (viewHeight / 2)
							+ textMod, textPaint);
				}

				if (menuButtons != null) {
					for (int i = 0; i < menuButtons.size(); i++) {
						((Sprite) menuButtons.get(i)).draw(canvas);
					}
					AppPreferences.skipIdleFrames = true;
				}
				drawPlayers(canvas);

				break;
			case 6:
				message = (String) context.getText(R.string.host_lost);

				textPaint.getTextBounds(message, 0, message.length(), rect);
				textMod = (rect.height() - rect.bottom) / 2;

				textPaint.setColor(Color.WHITE);
				textPaint.setStrokeWidth(5);
				canvas.drawText(message, viewWidth / 2, (viewHeight / 2)
						+ textMod, textPaint);
				textPaint.setStrokeWidth(0);
				textPaint.setColor(Color.BLACK);
				canvas.drawText(message, viewWidth / 2, (viewHeight / 2)
						+ textMod, textPaint);
			case 10:
			case 11:
			case 12:
				drawDiceTable(canvas);
				break;
			}
			switch (AppPreferences.screenState) {
			case 0:
				if (!trialPlay) {
					textPaint.setTextAlign(Paint.Align.LEFT);
					textPaint
							.setTextSize(context
									.getResources()
									.getDimension(R.dimen.instructionfontsize));
					String label;
					// Formats the remaining time as hh:mm:ss. Example: 3725000 ms gives 3725 s,
					// which is 1 h, 125 s left, then 2 min and 5 s, so the label reads 01:02:05.
					// Hours are not capped at 99.
					if (AppPreferences.ftTimeCache <= 0 && nextPlayMillis > 0) {
						String nextTime = (String) context
								.getText(R.string.nextplay);
						int time = (int) (nextPlayMillis / 1000);
						int temp = time / 3600;
						nextTime = nextTime.concat(" ");
						if (temp < 10) {
							nextTime = nextTime.concat("0" + temp + ":");
						} else {
							nextTime = nextTime.concat(temp + ":");
						}
						time %= 3600;
						temp = (int) (time / 60.0F);
						if (temp < 10) {
							nextTime = nextTime.concat("0" + temp + ":");
						} else {
							nextTime = nextTime.concat(temp + ":");
						}
						time %= 60;
						temp = time;
						if (temp < 10) {
							nextTime = nextTime.concat("0" + temp);
						} else {
							nextTime = nextTime.concat(temp + "");
						}
						label = nextTime;
					} else {
						label = (String) context.getText(R.string.trialplay);
					}
					textPaint.getTextBounds(label, 0, label.length(), rect);
					float mod = (rect.height() - rect.bottom) / 2;
					textPaint.setColor(Color.WHITE);
					textPaint.setStrokeWidth(5);
					// The label is drawn left-aligned at the top-left corner of the lower menu
					// button.
					canvas.drawText(label,
							((Sprite) menuButtons.get(1))
									.getX(), ((Sprite) menuButtons
									.get(1)).getY()
									+ mod, textPaint);
					textPaint.setStrokeWidth(0);
					textPaint.setColor(Color.BLACK);
					canvas.drawText(label,
							((Sprite) menuButtons.get(1))
									.getX(), ((Sprite) menuButtons
									.get(1)).getY()
									+ mod, textPaint);
				}
				break;
			case 10:
				if (reminderMessage != null) {
					if (reminderMessage.isVisible()) {

						reminderMessage.draw(canvas);

					}
				}

				// The drag chip shows the amount being placed, centred on the chip, only while a
				// drag is in progress.
				dragChip.draw(canvas);
				if (dragChip.isVisible()) {
					String message = Integer.toString(currentBet);
					chipPaint.getTextBounds(message, 0, message.length(),
							rect);
					float textMod = (rect.height() - rect.bottom) / 2;
					canvas.drawText(message, dragChip.getCenterX(),
							textMod + dragChip.getCenterY(), chipPaint);
				}

				drawInstructions(canvas);
				break;
			case 11:
			case 12:
				for (int i = 0; i < dice.length; i++) {
					dice[i].draw(canvas);
				}
				if (resultShown && settleChanged) {
					resultBanner.draw(canvas);
					String result;
					if (settleDelta >= 0) {
						result = "+" + settleDelta;
					} else {
						result = "-" + Math.abs(settleDelta);
					}
					textPaint.getTextBounds(result, 0, result.length(), rect);
					float textMod = (rect.height() - rect.bottom) / 2;
					// The result text is centred on the right edge of cell 0, halfway down the
					// view.
					int resultX = diceCells[0].getX();
					canvas.drawText(result, resultX
							+ diceCells[0].getScaledWidth(), textMod
							+ (viewHeight / 2), textPaint);
				}
				break;
			}

		}

	}

	/**
	 * Draws the table from the bottom up: cells, trays, chips with their amount labels, then the
	 * buttons for the local role and the player list. The host draws roll and remind, while other
	 * players draw minus, amount and plus with the chosen stake.
	 */
	private void drawDiceTable(Canvas canvas) {
		Rect rect = new Rect();

		if (diceCells != null) {
			for (int i = 0; i < diceCells.length; i++) {
				if (diceCells[i] != null) {
					diceCells[i].draw(canvas);
				}
			}
			for (int i = 0; i < diceTrays.length; i++) {
				diceTrays[i].draw(canvas);
			}
			for (int i = 0; i < chips.size(); i++) {
				final ChipSprite chip = (ChipSprite) chips.get(i);
				final String message = Integer.toString(chip.amount);
				chipPaint.getTextBounds(message, 0, message.length(), rect);
				final float mod = (rect.height() - rect.bottom) / 2;
				chip.draw(canvas);
				canvas.drawText(message, chip.getCenterX(), chip.getCenterY()
						+ mod, chipPaint);
			}
			if (bankerMode) {
				rollButton.draw(canvas);

			}
			if (this.localPlayer.host) {
				remindButton.draw(canvas);
				rollButton.draw(canvas);
			} else {

				minusButton.draw(canvas);
				amountButton.draw(canvas);
				plusButton.draw(canvas);
				final String message = Integer.toString(BET_AMOUNTS[betIndex]);
				amountPaint.getTextBounds(message, 0, message.length(), rect);
				final float mod = (rect.height() - rect.bottom) / 2;
				canvas.drawText(message, amountButton.getCenterX(),
						amountButton.getCenterY() + mod, amountPaint);
			}
			drawPlayers(canvas);
		}

	}

	/**
	 * Lists each player in two lines: the name at textSize * (1 + 2k) and the score at textSize *
	 * (2 + 2k). Here k counts every player so far, active or not, so a player who left keeps their
	 * row. With a 20 px text size the third player's name is about 100 px down and the score about
	 * 120.
	 */
	private void drawPlayers(Canvas canvas) {
		Rect rect = new Rect();
		int activeCount = 0;
		for (int i = 0; i < players.size(); i++) {
			final Player p = (Player) players.get(i);
			String name;
			float textMod;
			float textMod2;
			// Active players get a black 1.5 px stroked pass first, and the unstroked pass below
			// then uses their colour from PLAYER_COLORS; inactive players get a single black,
			// bold, struck-through pass.
			if (p.active) {
				namePaint.setStrikeThruText(false);
				namePaint.setFakeBoldText(false);
				namePaint.setStrokeWidth(1.5f);
				namePaint.setColor(Color.BLACK);

				if (p.name == null) {
					name = p.btAddress;
				} else {
					name = p.name;
				}
				if (p.local) {
					name = name.concat(" ( "
							+ context.getText(R.string.me)
							+ " )");
				}
				namePaint.getTextBounds(name, 0, name.length(), rect);
				textMod = (rect.height() - rect.bottom) / 2;

				canvas.drawText(name, nameColumnX, textMod + namePaint.getTextSize() * (1.0F + activeCount * 2.0F),
						namePaint);
				final String score = Integer.toString(p.score);
				namePaint.getTextBounds(score, 0, score.length(), rect);
				textMod2 = (rect.height() - rect.bottom) / 2;
				canvas.drawText(score, nameColumnX, textMod2
						+ namePaint.getTextSize() * (2.0F + activeCount * 2.0F), namePaint);
				namePaint.setColor(Player.PLAYER_COLORS[i]);
			} else {
				namePaint.setStrikeThruText(true);
				namePaint.setFakeBoldText(true);
				namePaint.setColor(Color.BLACK);
			}
			namePaint.setStrokeWidth(0);
			if (p.name == null) {
				name = p.btAddress;
			} else {
				name = p.name;
			}
			if (p.local) {
				name = name.concat(" ( "
						+ context.getText(R.string.me) + " )");
			}
			namePaint.getTextBounds(name, 0, name.length(), rect);
			textMod = (rect.height() - rect.bottom) / 2;
			canvas.drawText(name, nameColumnX, textMod + namePaint.getTextSize()
					* (1 + activeCount * 2), namePaint);

			final String score = Integer.toString(p.score);
			namePaint.getTextBounds(score, 0, score.length(), rect);
			textMod2 = (rect.height() - rect.bottom) / 2;
			canvas.drawText(score, nameColumnX, textMod2 + namePaint.getTextSize()
					* (2 + activeCount * 2), namePaint);
			activeCount++;

		}
	}

	/**
	 * Handle drawing of printed instructions
	 * 
	 * @param c
	 */
	public void drawInstructions(Canvas c) {
		if (showInstructions) {
			textPaint.setTextAlign(Paint.Align.LEFT);
			textPaint.setTextSize(context.getResources().getDimension(
					R.dimen.instructionfontsize));
			Rect rect = new Rect();

			String instruction3 = (String) context
					.getText(R.string.instruction3);
			textPaint.getTextBounds(instruction3, 0, instruction3.length(),
					rect);
			float mod3 = (rect.height() - rect.bottom) / 2;
			textPaint.setColor(Color.WHITE);
			textPaint.setStrokeWidth(5);
			if (!trialPlay) {
				c.drawText(instruction3, textPaint.getTextSize(),
						(viewHeight / 2) - mod3 + rect.height(), textPaint);
			} else {
				c.drawText(instruction3, textPaint.getTextSize(),
						viewHeight - mod3, textPaint);
			}

			textPaint.setStrokeWidth(0);
			textPaint.setColor(Color.BLACK);
			if (!trialPlay) {
				c.drawText(instruction3, textPaint.getTextSize(),
						(viewHeight / 2) - mod3 + rect.height(), textPaint);
			} else {
				c.drawText(instruction3, textPaint.getTextSize(),
						viewHeight - mod3, textPaint);
			}

			String instruction2 = (String) context
					.getText(R.string.instruction2);
			textPaint.getTextBounds(instruction2, 0, instruction2.length(),
					rect);
			float mod2 = (rect.height() - rect.bottom) / 2;
			textPaint.setColor(Color.WHITE);
			textPaint.setStrokeWidth(5);
			if (!trialPlay) {
				c.drawText(instruction2, textPaint.getTextSize(),
						(viewHeight / 2) - mod2, textPaint);
			} else {
				c.drawText(instruction2, textPaint.getTextSize(),
						viewHeight - mod2 - rect.height(), textPaint);
			}
			textPaint.setStrokeWidth(0);
			textPaint.setColor(Color.BLACK);
			if (!trialPlay) {
				c.drawText(instruction2, textPaint.getTextSize(),
						(viewHeight / 2) - mod2, textPaint);
			} else {
				c.drawText(instruction2, textPaint.getTextSize(),
						viewHeight - mod2 - rect.height(), textPaint);
			}

			String instruction1 = (String) context
					.getText(R.string.instruction1);
			textPaint.getTextBounds(instruction1, 0, instruction1.length(),
					rect);
			float mod = (rect.height() - rect.bottom) / 2;
			textPaint.setColor(Color.WHITE);
			textPaint.setStrokeWidth(5);
			if (!trialPlay) {
				c.drawText(instruction1, textPaint.getTextSize(),
						(viewHeight / 2) - mod - rect.height(), textPaint);
			} else {
				c.drawText(instruction1, textPaint.getTextSize(),
						viewHeight - mod - rect.height() * 2,
						textPaint);
			}
			textPaint.setStrokeWidth(0);
			textPaint.setColor(Color.BLACK);
			if (!trialPlay) {
				c.drawText(instruction1, textPaint.getTextSize(),
						(viewHeight / 2) - mod - rect.height(), textPaint);
			} else {
				c.drawText(instruction1, textPaint.getTextSize(),
						viewHeight - mod - rect.height() * 2,
						textPaint);
			}
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTextSize(context.getResources().getDimension(
					R.dimen.messagefontsize));

		}

	}

	/**
	 * Method used to handle what happens when the game looses focus
	 */
	public void pauseQueue() {
		// Drops input that arrived before the pause so it is not acted on after resume.
		synchronized (queueLock) {
			eventQueue.clear();
		}
		onPause();
		paused = true;
	}

	public void onPause() {
		synchronized (surfaceHolder) {
			AppPreferences.firstRun = true;
		}
	}

	/**
	 * Method used to handle what happens when the game regains focus
	 */
	public void resumeQueue() {
		// Forces a redraw on resume, because the surface may need repainting even if nothing in
		// the game changed.
		AppPreferences.frameCurrent = false;
		paused = false;

	}

	/**
	 * Method to process all player input events in the input queue at a 
	 * designated interval
	 */
	public void processEvents() {
		// Handles every queued event on the loop thread while holding the frame lock. actionType 1
		// events go to the back-key handler and actionType 2 events go to the touch dispatcher;
		// enqueue() is called on every event taken, handled or not.
		synchronized (queueLock) {
			while (!eventQueue.isEmpty()) {
				try {
					final InputEvent msg = (InputEvent) eventQueue.take();
					if (msg.actionType == 1) {
						this.handleBackPressed(msg);
					} else if (msg.actionType == 2) {
						this.dispatchTouch(msg);
					}
					msg.enqueue();
				} catch (InterruptedException e) {
					Log.e(GameConstants.gameTag, e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Handles a touch press for the current screen by testing the menu buttons by index, or the
	 * table controls in the betting state.
	 */
	private void handleTouch(InputEvent msg) {
		switch (AppPreferences.screenState) {
		case 0:
			if (((Sprite) menuButtons.get(0)).getBounds().contains(msg.touchX,
					msg.touchY)) {
				// Order matters: createLocalPlayer sets localPlayer before initBetting reads
				// localPlayer.host, and clearMenu empties the main menu buttons in between.
				createLocalPlayer();
				clearMenu();
				initBetting();
			} else if (((Sprite) menuButtons.get(1)).getBounds().contains(
					msg.touchX, msg.touchY)) {
				Message msgBox = handler
						.obtainMessage(28);
				handler.sendMessage(msgBox);
			} else if (((Sprite) menuButtons.get(2)).getBounds().contains(
					msg.touchX, msg.touchY)) {
				Message msgBox = handler
						.obtainMessage(3);
				handler.sendMessage(msgBox);
			}
			break;

		case 1:
			if (((Sprite) menuButtons.get(0)).getBounds().contains(msg.touchX,
					msg.touchY)) {
				Message msgBox = handler
						.obtainMessage(24);
				handler.sendMessage(msgBox);
				resetToNewContinueMenu();
			} else if (((Sprite) menuButtons.get(1)).getBounds().contains(
					msg.touchX, msg.touchY)) {
				Message msgBox = handler
						.obtainMessage(11);
				handler.sendMessage(msgBox);
			}
			break;
		case 2:
			if (((Sprite) menuButtons
					.get(0)).getBounds()
					.contains(msg.touchX, msg.touchY)) {
				Message msgBox = handler
						.obtainMessage(26);
				handler.sendMessage(msgBox);
				msgBox = handler
						.obtainMessage(10);
				handler.sendMessage(msgBox);
			} else if (((Sprite) menuButtons
					.get(1))
					.getBounds().contains(msg.touchX, msg.touchY)) {
				Message msgBox = handler
						.obtainMessage(10);
				handler.sendMessage(msgBox);
			}
			break;
		// On the host-lost screen any touch releases the table, tells the activity with code 4 and
		// returns to the main menu.
		case 6: {
			releaseResources();
			Message msgBox = handler.obtainMessage(4);
			handler.sendMessage(msgBox);
			reopenMainMenu();
			break;
		}
		case 5:
			if (localPlayer.host && ((Sprite) menuButtons.get(0)).getBounds().contains(msg.touchX, msg.touchY)) {
				// Starting needs at least two players in the list, the host included.
				if (this.players.size() > 1) {
					Message msgBox2 = handler
							.obtainMessage(22);
					handler.sendMessage(msgBox2);
					startBetting();
				}
			}
			break;
		case 10:
			if (localPlayer.host) {
				if (showInstructions) {
					showInstructions = false;
				}
				if (rollButton.getBounds().contains(msg.touchX, msg.touchY)) {
					startRolling(true);

				} else if (remindButton.getBounds().contains(msg.touchX,
						msg.touchY)) {
					Message msgBox2 = handler
							.obtainMessage(29);
					handler.sendMessage(msgBox2);
				}

			} else {
				if (showInstructions) {
					// In single-player mode the first touch on the table also sends code 50 to the
					// activity.
					if (bankerMode) {
						Message msgBox = handler
								.obtainMessage(50);
						handler.sendMessage(msgBox);
						AppPreferences.frameCurrent = false;
					}
					showInstructions = false;
				}

				if (amountButton.getBounds().contains(msg.touchX, msg.touchY)) {
					// A press on the amount button starts a drag carrying the chosen stake; a
					// second press during a drag is ignored.
					if (!betting) {
						dragChip.setCenterX(msg.touchX);
						dragChip.setCenterY(msg.touchY);
						dragChip.setVisible(true);
						currentBet = BET_AMOUNTS[betIndex];
						betting = true;
						AppPreferences.frameCurrent = false;
					}
				} else if (minusButton.getBounds().contains(msg.touchX,
						msg.touchY)) {
					// The two bounds checks keep betIndex inside BET_AMOUNTS, from 0 (5) to 8
					// (1000).
					if (betIndex > 0) {
						betIndex--;
						AppPreferences.frameCurrent = false;
					}
				} else if (plusButton.getBounds()
						.contains(msg.touchX, msg.touchY)) {
					if (betIndex < BET_AMOUNTS.length - 1) {
						betIndex++;
						AppPreferences.frameCurrent = false;
					}
				} else if (bankerMode
						&& rollButton.getBounds().contains(msg.touchX, msg.touchY)) {
					startRolling(true);
				} else {
					// A tap anywhere else takes back the first of the local player's chips whose
					// slot contains it. The stake is refunded, the net change is adjusted, and a
					// code 13 message with arguments 20 and 7 carries the removed chip. Cells that
					// place chips along their edges use the left or right strip of the cell as the
					// hit area, depending on the slot.
					int posId = -1;
					int faceId = -1;
					for (int i = 0; i < chips.size(); i++) {
						if (((ChipSprite) chips.get(i)).getPid().equals(
								localPlayer.getId())) {
							Rect rect;
							if (diceCells[((ChipSprite) chips.get(i)).chipFace].chipsAtEdges) {
								if (((ChipSprite) chips.get(i)).chipPos < 4) {
									rect = makeRect(
											diceCells[((ChipSprite) chips
													.get(i)).chipFace]
													.getX()
													+ diceCells[((ChipSprite) chips
															.get(i)).chipFace].points[((ChipSprite) chips
															.get(i)).chipPos].x,
											(int) (chipImage.getWidth() * screenScale
													.getScale()),
											diceCells[((ChipSprite) chips.get(i)).chipFace]
													.getY()
													+ diceCells[((ChipSprite) chips.get(i)).chipFace].points[((ChipSprite) chips
															.get(i)).chipPos].y,
											(int) (chipImage
													.getHeight() / 8.0F * screenScale
													.getScale()));
								} else {
									rect = makeRect(
											diceCells[((ChipSprite) chips
													.get(i)).chipFace].getX()
													+ diceCells[((ChipSprite) chips
															.get(i)).chipFace]
															.getWidth() - chipImage
													.getWidth(),
											(int) (chipImage.getWidth() * screenScale
													.getScale()),
											diceCells[((ChipSprite) chips.get(i)).chipFace]
													.getY()
													+ diceCells[((ChipSprite) chips.get(i)).chipFace].points[((ChipSprite) chips
															.get(i)).chipPos].y,
											(int) (chipImage
													.getHeight() / 8.0F * screenScale
													.getScale()));
								}
							} else {

								rect = makeRect(
										diceCells[((ChipSprite) chips.get(i)).chipFace]
												.getX()
												+ diceCells[((ChipSprite) chips
														.get(i)).chipFace].points[((ChipSprite) chips
														.get(i)).chipPos].x,
										(int) (chipImage.getWidth() * screenScale
												.getScale()),
										diceCells[((ChipSprite) chips.get(i)).chipFace]
												.getY()
												+ diceCells[((ChipSprite) chips
														.get(i)).chipFace].points[((ChipSprite) chips
														.get(i)).chipPos].y,
										(int) (chipImage.getHeight() / 8.0F * screenScale
												.getScale()));

							}
							if (rect.contains(msg.touchX, msg.touchY)) {
								faceId = ((ChipSprite) chips.get(i)).chipFace;
								posId = ((ChipSprite) chips.get(i)).chipPos;
								localPlayer.score += ((ChipSprite) chips
										.get(i)).amount;
								settleDelta += ((ChipSprite) chips.get(i)).amount;
								ChipSprite chip = (ChipSprite) chips.get(i);
								chips.remove(i);
								AppPreferences.frameCurrent = false;
								if (settleDelta == 0) {
									settleChanged = false;
								}
								Message msgBox = handler
										.obtainMessage(13);
								msgBox.obj = chip;
								msgBox.arg1 = 20;
								msgBox.arg2 = 7;
								handler.sendMessage(msgBox);
								break;
							}
						}
					}
					// Closes the gap left by the removed chip: chips of that face in higher slots
					// move down one slot and are placed again, and the slot counter drops by one.
					if (faceId > -1) {
						chipCounts[faceId]--;
						for (int i = 0; i < chips.size(); i++) {
							if (((ChipSprite) chips.get(i)).chipFace == faceId) {
								if (((ChipSprite) chips.get(i)).chipPos > posId) {
									((ChipSprite) chips.get(i)).chipPos--;
									positionChip(((ChipSprite) chips.get(i)));
								}
							}
						}
					}

				}

			}
			break;
		}
	}
	
	/**
	 * Handle a touch drag player input event
	 */
	private void handleTouchDrag(InputEvent msg) {
		switch (AppPreferences.screenState) {
		case 10:
			if (betting) {
				dragChip.setCenterX(msg.touchX);
				dragChip.setCenterY(msg.touchY);
				AppPreferences.frameCurrent = false;
			}
			break;
		}
	}
	
	/**
	 * Handle a touch release player input event
	 */
	private void handleTouchRelease(InputEvent msg) {
		// Ends a drag. The chip lands in the first cell whose bounds contain the release point,
		// either topping up the local player's chip there or becoming a new chip in the next slot.
		// A release outside every cell drops the bet with no charge.
		switch (AppPreferences.screenState) {
		case 10:
			if (betting) {

				boolean chipChange = false;
				for (int i = 0; i < diceCells.length; i++) {
					if (diceCells[i].getBounds().contains(msg.touchX,
							msg.touchY)) {
						ChipSprite chip = null;
						// The cell's getState() value serves as the chip face, and the loop index
						// i selects the slot counter.
						chipChange = false;
						for (int t = 0; t < chips.size(); t++) {
							if (((ChipSprite) chips.get(t)).matches(
									localPlayer.getId(), diceCells[i].getState())) {
								((ChipSprite) chips.get(t)).addAmount(currentBet);
								chipChange = true;
								break;
							}
						}
						if (!chipChange) {
							chipChange = true;
							chip = new ChipSprite(localPlayer.getId(),
									currentBet, diceCells[i].getState(),
									chipCounts[i]);
							chip.setImageSized(chipImage,
									(int) (chipImage.getHeight() / 8.0F),
									chipImage.getWidth(), 1.0, 1);
							chip.setScale(screenScale.getScale());
							positionChip(chip);
							chips.add(chip);
							if (chipCounts[i] < 8) {
								chipCounts[i]++;
							}
						}
						// Other players in multiplayer report the bet through code 13 with
						// arguments 20 and 6. When an existing chip was topped up, a new chip with
						// slot -1 carries only the amount added.
						if (!localPlayer.host && !bankerMode) {
							if (chip == null) {
								chip = new ChipSprite(localPlayer.getId(),
										currentBet, diceCells[i].getState(), -1);
							}
							Message msgBox = handler
									.obtainMessage(13);
							msgBox.obj = chip;
							msgBox.arg1 = 20;
							msgBox.arg2 = 6;
							handler.sendMessage(msgBox);
						}
						break;
					}
				}
				if (chipChange) {
					// The stake is charged only when a chip was placed or topped up.
					localPlayer.score -= currentBet;
					settleDelta -= currentBet;
					settleChanged = true;
				}
				dragChip.setVisible(false);
				betting = false;
				AppPreferences.frameCurrent = false;
			}
			break;
		}
	}
	/**
	 * Call event handling method according to player input event type
	 */
	private void dispatchTouch(InputEvent msg) {

		// Press, drag and release arrive as action codes 3, 4 and 5; other codes are ignored.
		switch (msg.actionCode) {
		case 3:
			handleTouch(msg);
			break;
		case 4:
			handleTouchDrag(msg);
			break;
		case 5:
			handleTouchRelease(msg);
			break;
		}
	}
	/**
	 * Handle a back button press player input event
	 */
	private void handleBackPressed(InputEvent msg) {
		// Back behaves per screen. On the main menu it sends code 2. Host/join and host-lost
		// return to the main menu, new/continue returns to host/join, and the lobby also sends
		// code 4 before doing so. On the table it only sends code 1.
		if (msg.keyCode == KeyEvent.KEYCODE_BACK) {
			switch (AppPreferences.screenState) {
			case 0:
				Message msgBox = handler
						.obtainMessage(2);
				handler.sendMessage(msgBox);
				break;
			case 1:
			case 6:
				clearMenu();
				showMainMenu();
				break;
			case 2:
				resetToHostMenu();
				break;
			case 5:
				msgBox = handler.obtainMessage(4);
				handler.sendMessage(msgBox);
				resetToHostMenu();
				break;
			case 10:
				msgBox = handler.obtainMessage(1);
				handler.sendMessage(msgBox);
				break;
			}
		}

	}
	
	/**
	 * Final teardown from setRunning: the table and menu first, then each sound id, and only then
	 * the sound manager itself.
	 */
	private void destroyResources() {
		Log.d(GameConstants.gameTag, "destroyedObjectBeforeClose");
		releaseResources();
		clearMenu();
		SoundManager.getInstance().unloadSound(2);
		SoundManager.getInstance().unloadSound(1);
		SoundManager.getInstance().unloadSound(3);
		SoundManager.getInstance().clearAll();
		SoundManager.getInstance().release();
	}
	
	/**
	 * Method to make a rectangle to draw an unscaled sprite based on offset 
	 *
	 * @param x The x position of the rectangle to create.
	 * @param blockWidth The width of the rectangle.
	 * @param y The y position of the rectangle to create.
	 * @param blockHeight The height of the rectangle.
	 * 
	 * @return  The rectangle created.
	 */
	private Rect makeRect(int x, int blockWidth, int y, int blockHeight) {
		// Takes a width and height, not a right and bottom: makeRect(10, 20, 5, 8) gives Rect(10,
		// 5, 30, 13).
		return new Rect(x, y, x + blockWidth, y + blockHeight);
	}
	/**
	 * Creates and returns an array of points designed to 
	 * divide a bitmap into an array of grid blocks.
	 * 
	 * @param width The width of the bitmap to divide.
	 * @param height The height of the bitmap to divide.
	 * @param chip Is not used 
	 */
	private Point[] makeGridPoints(int width, int height, Bitmap chip) {
		// Splits the area into four columns and two rows of slot origins, filled row by row. For
		// width 200 and height 100 the x values are 0, 50, 100 and 150, and the y values are 0 and
		// 50.
		final Point[] points = new Point[8];
		float xMod = width / 4.0F;
		float yMod = height / 2.0F;
		points[0] = new Point(0, 0);
		points[1] = new Point((int) (xMod), 0);
		points[2] = new Point((int) (xMod * 2.0F), 0);
		points[3] = new Point((int) (xMod * 3.0F), 0);

		points[4] = new Point(0, (int) (yMod));
		points[5] = new Point((int) (xMod), (int) (yMod));
		points[6] = new Point((int) (xMod * 2.0F), (int) (yMod));
		points[7] = new Point((int) (xMod * 3.0F), (int) (yMod));

		return points;
	}
	/**
	 * Creates and returns an array of points designed to
	 * divide a bitmap into an array of column blocks.
	 * 
	 * @param width The width of the bitmap to divide.
	 * @param height The height of the bitmap to divide.
	 */
	private Point[] makeColumnPoints(int width, int height) {
		// Splits the area into two columns of four rows, filled column by column, so slots 0 to 3
		// are on the left and 4 to 7 on the right. The row step is truncated before it is
		// multiplied: height 90 gives 22.5, cut to 22, so the rows are at 0, 22, 44 and 66.
		final Point[] points = new Point[8];
		float xMod = width / 2.0F;
		float yMod = height / 4.0F;
		points[0] = new Point(0, 0);
		points[1] = new Point(0, (int) (yMod));
		points[2] = new Point(0, (int) (yMod) * 2);
		points[3] = new Point(0, (int) (yMod) * 3);

		points[4] = new Point((int) (xMod), 0);
		points[5] = new Point((int) (xMod), (int) (yMod));
		points[6] = new Point((int) (xMod), (int) (yMod) * 2);
		points[7] = new Point((int) (xMod), (int) (yMod) * 3);

		return points;
	}

	/**
	 * Method to Set the position of a chip based on the
	 * cell it belongs to and its position 
	 * 
	 * @param chip The chip whose position is to be measured.
	 */
	private void positionChip(ChipSprite chip) {
		// When chipsAtEdges is set, slots 0 to 3 run down the left edge and slots 4 to 7 down the
		// right edge, inset by one unscaled chip width. Otherwise the chip sits on its grid point.
		if (diceCells[chip.chipFace].chipsAtEdges) {
			if (chip.chipPos < 4) {
				chip.setX(diceCells[chip.chipFace].getX());
				chip.setY(diceCells[chip.chipFace].getY()
						+ diceCells[chip.chipFace].points[chip.chipPos].y);
			} else {
				chip.setX(diceCells[chip.chipFace].getX()
						+ diceCells[chip.chipFace].getScaledWidth() - chipImage
						.getWidth());
				chip.setY(diceCells[chip.chipFace].getY()
						+ diceCells[chip.chipFace].points[chip.chipPos].y);
			}
		} else {
			chip.setX(diceCells[chip.chipFace].getX()
					+ diceCells[chip.chipFace].points[chip.chipPos].x);
			chip.setY(diceCells[chip.chipFace].getY()
					+ diceCells[chip.chipFace].points[chip.chipPos].y);
		}
	}

	/**
	 * Drops the table and players before the main menu is built again.
	 */
	public void restartMenu() {
		synchronized (surfaceHolder) {
			releaseResources();
			showMainMenu();
		}

	}

	public void reopenMainMenu() {
		synchronized (surfaceHolder) {
			clearMenu();
			showMainMenu();
		}

	}

	public void openHostJoin() {
		synchronized (surfaceHolder) {
			showHostJoinMenu();
		}

	}

	public void startBetting() {
		synchronized (surfaceHolder) {

			initBetting();
		}

	}

	public void showHostLost() {
		synchronized (surfaceHolder) {
			// Switches to the host-lost screen; the next touch or back press leaves it.
			AppPreferences.screenState = 6;
			textPaint.setTextSize(context.getResources().getDimension(
					R.dimen.messagefontsize));
			AppPreferences.frameCurrent = false;
		}

	}

	public void returnToMainMenu() {
		synchronized (surfaceHolder) {
			clearMenu();
			showMainMenu();
		}

	}

	public void setStatusText(String newStatus) {
		synchronized (surfaceHolder) {
			statusText = newStatus;

			AppPreferences.frameCurrent = false;
		}

	}

	/**
	 * Returns to host/join, which also empties the player list and resets ids.
	 */
	public void resetToHostMenu() {
		synchronized (surfaceHolder) {
			clearMenu();
			showHostJoinMenu();
		}

	}

	/**
	 * Runs on every pass, drawn or not. While the next-play countdown is positive it shrinks and
	 * forces a redraw so the clock ticks, and the shared time cache is drained only while on the
	 * betting table.
	 */
	private void updateCountdowns() {
		if (!trialPlay) {
			if (nextPlayMillis > 0) {
				nextPlayMillis -= (frameTime - previousFrameTime);
				AppPreferences.frameCurrent = false;
			}
			switch (AppPreferences.screenState) {
			case 10:
			case 11:
			case 12:
				AppPreferences.ftTimeCache -= (frameTime - previousFrameTime);

				break;

			}
		}

	}

	/**
	 * Starts or stops the game loop; stopping releases all resources once.
	 */
	public void setRunning(boolean running) {
		// Clearing running ends the loop after its current pass.
		this.running = running;
		if (!running && !released) {
			paused = false;
			released = true;
			// under the frame's lock, so no frame runs on half-released resources
			synchronized (surfaceHolder) {
				destroyResources();
			}
		}
	}

	/**
	 * Leaving trial play loads the next-play countdown when the time cache is used up, and clears
	 * it otherwise.
	 */
	public void setTrialPlay(boolean value) {
		this.trialPlay = value;
		if (!value) {
			if (AppPreferences.ftTimeCache <= 0) {
				nextPlayMillis = AppPreferences.getInstance(context)
						.getFtTimeLeft();
				Log.d("TRIALTAG", "statcD" + nextPlayMillis);
			} else {
				nextPlayMillis = 0;
			}

		}
	}

	/**
	 * Marks the next start as a first run; nothing is written into the bundle.
	 */
	public synchronized void onSaveState(Bundle map) {
		synchronized (surfaceHolder) {
			AppPreferences.firstRun = true;
		}
	}

	public Bundle getSavedState(Bundle map) {
		synchronized (surfaceHolder) {
			// Returns the bundle unchanged.
			return map;
		}
	}

	/**
	 * Each pass holds surfaceHolder for the countdowns, the optional draw and input handling, then
	 * sleeps 16 ms without the lock so other threads can call the locked methods; this gives at
	 * most about 60 passes a second.
	 */
	@Override
	public void run() {
		Canvas c;
		while (running) {
			c = null;
			synchronized (surfaceHolder) {

				frameTime = System.currentTimeMillis();
				updateCountdowns();
				// skip drawing while the last drawn frame is still current
				if (!AppPreferences.frameCurrent || !AppPreferences.skipIdleFrames) {
					try {
						c = surfaceHolder.lockCanvas(null);

						onDraw(c);
					} finally {
						// do this in a finally so that if an exception is
						// thrown
						// during the above, we don't leave the Surface in an
						// inconsistent state
						if (c != null) {
							surfaceHolder.unlockCanvasAndPost(c);
						}
					}
					// The frame is marked current only when skipIdleFrames is true; while it is false
					// the next loop draws again.
					if (AppPreferences.skipIdleFrames) {
						AppPreferences.frameCurrent = true;
					}
				}
				previousFrameTime = frameTime;
				// Input is handled after drawing, so its changes appear on the next pass.
				processEvents();
			}
			try {
				sleep(16L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Waits here while paused; at most one more pass runs after the pause begins.
			while (paused) {
				try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
