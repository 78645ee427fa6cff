import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class BattleScene extends BaseScreen
{
	public static BattleScene instance;

	// temporary data

	public static int[] scratchA = new int[3];
	public static int[] scratchB = new int[3];
	public static int[] scratchC = new int[3];
	public static int[] scratchD = new int[4];

	public int flags;
	public int stateTimer;
	public int frameCount;
	public int levelNumber;
	public int score;
	public int highScore;
	public int lives;
	public int shakeOffset;
	public int screenWidth;
	public int screenHeight;
	public int cameraX;
	public int cameraY;
	public int scrollX;
	public int scrollY;
	public int cameraX2;
	public int cameraY2;
	public int gameMode;
	public int menuIndex;
	public static boolean soundEnabled;
	public static SceneState sharedState = new SceneState();
	public int bonusPoints;
	public int comboCount;
	public int killCount;
	public Actor player;
	public Vector spiritActors = new Vector<>();
	public Vector fgActors = new Vector<>();
	public short[] tileMap;
	public DataInputStream levelStream;
	public static int[] slotValues = new int[5];
	public static int[] slotTargets = new int[5];
	public static int[] slotTimers = new int[5];
	public short tileCols;
	public short tileRows;
	public short tileCount;
	public short[] tileIds;
	public int tileIndex;
	public boolean[] tileVisible;
	public int gridX;
	public int gridY;
	public byte[] gridData;
	public boolean hasPending;
	public short[][][] layers;
	public static int[] layerOffsets = new int[5];
	public static int[] layerSpeeds = new int[4];
	public static String[] labels;
	public String[][] aTextAll;
	public static int languageIndex;
	public boolean active;
	public static final int[][] bannerStyles = {{2000, 0, 1020, 194, 16777215}, {2000, 0, 1016, 194, 16777215},
			{2000, 16777215, 1019, 194, 16777215}};
	public static final int[][] alertStyles = {{2000, 0, 1020, 223, 16777215}};
	public int fadeLevel;
	public int fadeTarget;
	public int fadeStep;
	public static long lastFrameTime = 0L;
	public static long lastUpdateTime = 0L;
	public static boolean frameSkipped;
	public int[][] paths;
	public int pathIndex;
	public boolean pathLooping;
	public int pathStep;
	public boolean pathDone;
	public SceneState savedState;
	public byte[][] spriteData;
	public int[] spriteIds;
	public int spriteCount;
	public int[] counters;
	public int[] options;
	public int[] stats;
	public int[][] grid;
	public static int globalCounter;
	public int targetX;
	public int targetY;

	// action script: arguments and types, indexed by the current action

	public Object[] actionArgs;
	public int[] actionTypes;
	public int actionIndex;
	public boolean actionPending;

	public int originX;
	public int originY;

	// called by actions to establish positions

	public int anchorX;
	public int anchorY;

	public Actor ship;
	public int fieldWidth;
	public short[] starX;
	public short[] starY;
	public int backdropY;
	public int[][] floaters;
	public int scrollSpeed;

	// wave data

	public int[] waveX;
	public int[] waveSpeed;
	public short[] waveDelay;
	public int[] waveScrollSpeed;
	public boolean[] waveMarked;
	public Vector waveActors;
	public int waveIndex;
	public int passedWave;
	public int waveTimer;
	public int bombTimer;

	// boss data

	public int[] bossParams;
	public Actor boss;
	public int bossSpeed;
	public int bossVelocity;
	public int bossAccel;
	public int bossShield;
	public boolean bossDefeated;
	public int bossFight;

	public int shipOffsetX;
	public int shipOffsetY;
	public static final int[][] presets;
	public static int[] currentPreset;

	public final void executeAction(int aIndex)
	{
		if (aIndex < actionTypes.length && aIndex >= 0)
		{
			switch (actionTypes[aIndex])
			{
				case 0:
					setupWaves(actionArgs[aIndex]);
					return;
				case 1:
					loadBoss2(actionArgs[aIndex]);
					return;
				case 2:
					loadTowers(actionArgs[aIndex]);
					return;
				case 3:
					loadBonus(actionArgs[aIndex]);
					return;
				case 4:
					initBoss(actionArgs[aIndex]);
					return;
				case 5:
					postEvent(0, new Object[]{actionArgs[aIndex], new Integer(0)});
					requestNextAction();
					return;
				case 6:
					loadScroll(actionArgs[aIndex]);
					return;
				case 7:
					movePlayerTo(actionArgs[aIndex]);
					return;
				case 8:
					BaseScreen.copyVector(scratchA, player.position);
					scratchA[0] += ((int[]) actionArgs[aIndex])[0];
					scratchA[1] += ((int[]) actionArgs[aIndex])[1];
					spawnEffect(3, scratchA, BaseScreen.direction(0, 1), 0, 0, -1, 0, -1, 4);
					// a delayed key 28 moves the script on
					scheduleKey(((int[]) actionArgs[aIndex])[2], -1, 28, 0, 0);
					return;
				case 9:
					loadLevel(actionArgs[aIndex]);
					return;
				case 10:
					initScene(actionArgs[aIndex]);
					return;
				case 11:
					// While the player has flag 8 this action returns without advancing the
					// script.
					if (player.hasFlag(8))
					{
						return;
					}
					showMessage(textOf(196), 12);
					save(aIndex);
					requestNextAction();
					return;
				case 12:
					loadEvent(actionArgs[aIndex]);
					return;
				case 13:
					switch (((int[]) actionArgs[aIndex])[0])
					{
						case 0:
							setMusic(42);
							resetScroll();
							setupBackground();
							break;
						default:
							break;
					}
					resetInput();
					requestNextAction();
					break;
				default:
					break;
			}
			return;
		}
	}

	public final void finishAction(int aIndex)
	{
		if (aIndex < actionTypes.length && aIndex >= 0)
		{
			switch (actionTypes[aIndex])
			{
				case 0:
					releaseWaves();
					return;
				case 1:
					releaseBoss2();
					return;
				case 2:
					releaseTowers();
					return;
				case 3:
					releaseBonus();
					return;
				case 4:
					releaseBoss();
					return;
				case 6:
					releaseScroll();
					return;
				case 7:
					return;
				case 9:
					releaseContent();
					break;
				default:
					break;
			}
			return;
		}
	}

	/**
	 * Per-tick update of the running action, chosen by its type; indexes outside actionTypes are
	 * ignored.
	 */
	public final void rollbackAction(int tick, int aIndex)
	{
		if (aIndex < actionTypes.length && aIndex >= 0)
		{
			switch (actionTypes[aIndex])
			{
				case 0:
					tickWaves(tick);
					return;
				case 1:
					updateBoss2(tick);
					return;
				case 2:
					updateTowers(tick);
					return;
				case 3:
					updateBonus(tick);
					return;
				case 4:
					updateBoss(tick);
					return;
				case 6:
					updateScroll(tick);
					return;
				case 7:
					waitPlayerIdle(tick);
					return;
				case 8:
					updateDrift(tick);
					steerPlayer(180224);
					return;
				case 9:
					flushPendingAt(tick);
					break;
				default:
					break;
			}
			return;
		}
	}

	public final void paintAction(Graphics gl, int aIndex)
	{
		if (aIndex < actionTypes.length && aIndex >= 0)
		{
			switch (actionTypes[aIndex])
			{
				case 0:
					drawWaveEnemies(gl);
					return;
				case 1:
					drawBoss2(gl);
					return;
				case 2:
					drawTowers(gl);
					return;
				case 3:
					return;
				case 4:
					drawBoss(gl);
					return;
				case 6:
					drawScroll(gl);
					break;
				default:
					break;
			}
			return;
		}
	}

	/**
	 * Applies an action's end result without playing it: the waves and boss variants set up, take
	 * the final scroll speed and release at once, and shiftPlayer moves the player instantly.
	 */
	public final void disposeAction(int aIndex)
	{
		if (aIndex < actionTypes.length && aIndex >= 0)
		{
			switch (actionTypes[aIndex])
			{
				case 0:
					startWaves(actionArgs[aIndex]);
					return;
				case 1:
					skipBoss2(actionArgs[aIndex]);
					return;
				case 7:
					shiftPlayer(actionArgs[aIndex]);
					return;
				case 10:
					initSceneAgain(actionArgs[aIndex]);
					return;
				case 12:
					skipEvent(actionArgs[aIndex]);
					break;
				default:
					break;
			}
			return;
		}
	}

	public final int currentActionType()
	{
		if (actionIndex < 0 || actionIndex >= actionTypes.length)
		{
			return -1;
		}
		return actionTypes[actionIndex];
	}

	/**
	 * Finishes the current action before moving on. The start index must be -1 so the first call
	 * finishes nothing; past the last entry the scene is marked finished instead.
	 */
	public final void advanceAction()
	{
		if (actionIndex >= 0)
		{
			finishAction(actionIndex);
		}
		actionIndex++;
		actionPending = false;
		if (actionIndex < actionArgs.length)
		{
			executeAction(actionIndex);
			return;
		}
		setFinished(true);
	}

	/**
	 * Unlike currentActionType this has no range check, so actionIndex must already point at an
	 * entry.
	 */
	public final int activeActionType()
	{
		return actionTypes[actionIndex];
	}

	public final void requestNextAction()
	{
		actionPending = true;
	}

	public final boolean handleKeyEvent(int key, int state, int code)
	{
		if (null == actionTypes)
		{
			return false;
		}
		if (28 == key)
		{
			requestNextAction();
			return true;
		}
		if (38 == key)
		{
			runActionLoop();
			return true;
		}
		return false;
	}

	/**
	 * Input is read only while the player is not moving; key 2 gives -1 and wins over key 5. With
	 * fixed point 65536 = 1.0, 180224 is a 2.75 step.
	 */
	public final void steerPlayer(int dVX)
	{
		// maneuver the ship

		if (0 == player.moveMode && isInputEnabled())
		{
			int dir = 0;
			if (isKeyDown(2))
			{
				dir = -1;
			}
			else if (isKeyDown(5))
			{
				dir = 1;
			}
			if (0 != dir)
			{
				BaseScreen.playSound(20);
				player.moveMode = 2;
				player.moveTo(player.position[0] + dVX * dir, player.position[1], player.position[0], player.position[1]);
			}
		}
	}

	/**
	 * Only the bottom edge and, below the top of the screen, the left edge are tested; an image
	 * above or to the right of the screen counts as on-screen, so new floaters above the top are
	 * not recycled at once.
	 */
	public final boolean isImageOffScreen(int x, int y, int image)
	{
		if (y - BaseScreen.imageHeight(image) / 2 <= 320 && (x + BaseScreen.imageWidth(image) / 2 >= 0 || y <= 0))
		{
			return false;
		}
		return true;
	}

	public final boolean isActorOffScreen(Actor actor, int margin)
	{
		int x = xOf(actor.position) - (cameraX - cameraX2);
		int y = yOf(actor.position) - (cameraY - cameraY2);
		if (y - margin <= 320 && (x + margin >= 0 || y <= 0))
		{
			return false;
		}
		return true;
	}

	public final Object readMoveData(DataInputStream stream) throws IOException
	{
		int[] values = new int[2];
		for (int n = 0; n < values.length; n++)
		{
			values[n] = stream.readInt();
		}
		return values;
	}

	/**
	 * Script positions are absolute; only the change from the last anchor is applied, turned into
	 * world units, so the anchor must be updated together with the move.
	 */
	public final void movePlayerTo(Object data)
	{
		int[] values = (int[]) data;
		int dx = values[0] - anchorX;
		int dy = values[1] - anchorY;
		anchorX = values[0];
		anchorY = values[1];
		player.moveMode = 2;
		player.setTarget(player.position[0] + worldX(dx, dy), player.position[1] + worldY(dx, dy));
	}

	public final void shiftPlayer(Object data)
	{
		int[] values = (int[]) data;
		int dx = values[0] - anchorX;
		int dy = values[1] - anchorY;
		anchorX = values[0];
		anchorY = values[1];
		player.position[0] = player.position[0] + worldX(dx, dy);
		player.position[1] = player.position[1] + worldY(dx, dy);
	}

	public final void waitPlayerIdle(int tick)
	{
		if (0 == player.moveMode)
		{
			requestNextAction();
		}
	}

	public final Object readLevelIndex(DataInputStream stream) throws IOException
	{
		return new Integer(stream.readInt());
	}

	public final void loadLevel(Object args)
	{
		int levelIndex = (Integer) args;
		resetActors();
		resetLevel();
		try
		{
			DataInputStream stream = BaseScreen.openResource("/Levels.bin", levelIndex);
			loadTileData(stream);
			readSequences(stream);
			stream.close();
		}
		catch (Exception ex)
		{
		}
		setStage((byte) 1);
		setLevelReady(false);
		setupCheckpoint(0, true);
	}

	public final void releaseContent()
	{
		unloadTileData();
		releaseCaches();
		resetEffects();
		clearActors();
	}

	public final void flushPendingAt(int tick)
	{
		flushPending();
	}

	public final void runActionLoop()
	{
		clearKeys();
		requestNextAction();
		// Actions whose start calls requestNextAction (types 5, 11 and 13, and initScene) chain
		// here in one call; the loop stops at the first action that waits, or after the last one,
		// because advanceAction always clears actionPending.
		while (actionPending)
		{
			advanceAction();
		}
	}

	public final Object readSceneData(DataInputStream stream) throws IOException
	{
		int[] values = new int[3];
		for (int n = 0; n < 3; n++)
		{
			values[n] = stream.readInt();
		}
		return values;
	}

	public final void initScene(Object data)
	{
		int[] values = (int[]) data;
		anchorX = values[1];
		anchorY = values[2];
		ship = spawnActor(13, false, 0, originX, originY, 0);
		ship.layer = 1;
		// Offsets are taken from the 240 by 320 screen centre, so an anchor of (120, 160) puts the
		// actor on the ship's origin.
		shipOffsetX = worldX(anchorX - 120, anchorY - 160);
		shipOffsetY = worldY(anchorX - 120, anchorY - 160);
		spawnActor(values[0], false, 0, originX + shipOffsetX, originY + shipOffsetY, 0);
		player.setDirection(BaseScreen.direction(0, -1));
		player.setAnimation(0);
		setLevelReady(true);
		setupCheckpoint(0, false);
		requestNextAction();
	}

	public final void initSceneAgain(Object data)
	{
		initScene(data);
	}

	public final void setupBackground()
	{
		fieldWidth = screenX(worldX(240, 320), 0, 0);
		if (!hasPending)
		{
			initStarfield();
		}
		else
		{
			initAltBackground();
		}
		clearKeys();
		flags |= 0x200001;
	}

	public final void startScene()
	{
		currentPreset = presets[1];
		resetHud();
		setupBackground();
		// A positive options[8] shows the intro instead of starting the first action.
		if (options[8] > 0)
		{
			showIntro();
			return;
		}
		advanceAction();
	}

	public final void releaseBackground()
	{
		if (!hasPending)
		{
			releaseStarfield();
		}
		else
		{
			releaseAltBackground();
		}
		releaseHud();
		releaseEffects();
	}

	public final void updateBackground(int tick)
	{
		if (!hasPending)
		{
			updateStarfield(tick);
		}
		else
		{
			updateAltBackground(tick);
		}
		updateHud(tick);
	}

	public final void paintFrame(Graphics gl)
	{
		if (null == player)
		{
			return;
		}
		if (0 == getMode())
		{
			return;
		}
		drawBottomBar(gl);
		paintCurrent(gl);
	}

	public final void paintPhase(Graphics gl, byte phase)
	{
		if (0 != phase && 1 != phase)
		{
			return;
		}
		if (!hasPending)
		{
			paintTracks(gl, phase);
			return;
		}
		renderStage(gl, phase);
	}

	public final void drawProgressGauge(Graphics gl)
	{
		// The gauge top runs from 285 at zero energy to 314 at full; maxEnergy must be nonzero.
		drawBarSegment(gl, 223, 299, gl.getClipX(), gl.getClipY() + 285 + player.energy * 29 / player.type.maxEnergy(),
				gl.getClipWidth(), gl.getClipHeight(), 1004, 1005);
	}

	public final void initStarfield()
	{
		scrollSpeed = 65536;
		backdropY = 0;
		createStars();
		floaters = createFloaters(6, 972);
	}

	public final void releaseStarfield()
	{
		clearStars();
		floaters = (int[][]) null;
	}

	public final void updateStarfield(int tick)
	{
		moveFloaters(tick, floaters, BaseScreen.fixMul(scrollSpeed, 163840), 972);
		backdropY += BaseScreen.fixMul(scrollSpeed, BaseScreen.fixRatio(0, tick, 1600));
		if (isImageOffScreen(0, screenY(0, backdropY, 0), 985))
		{
			// Once off screen the backdrop restarts with its centre half an image above the top.
			backdropY = worldY(0, -BaseScreen.imageHeight(985) / 2);
		}
	}

	public final void paintTracks(Graphics gl, byte phase)
	{
		int offset = 0;
		if (isShaking())
		{
			offset = screenY(0, shakeOffset, 0);
			// The same offset is removed after drawing; painting in between relies on the shifted
			// origin.
			gl.translate(offset, offset);
		}
		if (0 == phase)
		{
			drawStars(gl);
		}
		else if (1 == phase)
		{
			setGameClip(gl);
			BaseScreen.drawImage(gl, 985, screenX(0, backdropY, 0), screenY(0, backdropY, 0));
			drawFloaters(gl, floaters, 972);
			setScreenClip(gl);
		}
		if (isShaking())
		{
			gl.translate(-offset, -offset);
		}
	}

	public final void createStars()
	{
		starX = new short[400];
		starY = new short[400];
		for (int n = 0; n < 400; n++)
		{
			starX[n] = (short) BaseScreen.random(240);
			starY[n] = (short) BaseScreen.random(320);
		}
	}

	public final void clearStars()
	{
		starX = null;
		starY = null;
	}

	/**
	 * Only band starts get a colour; for 400 stars these are 0, 57, 114, 171, 228, 285 and 342,
	 * and the stars between keep the last colour set, since drawStars visits them in order.
	 */
	public final void setStarColor(Graphics gl, int star, int count)
	{
		if (0 == star)
		{
			gl.setColor(11114751);
			return;
		}
		if (1 * count / 7 == star)
		{
			gl.setColor(9601264);
			return;
		}
		if (2 * count / 7 == star)
		{
			gl.setColor(16777215);
			return;
		}
		if (3 * count / 7 == star)
		{
			gl.setColor(3613585);
			return;
		}
		if (4 * count / 7 == star)
		{
			gl.setColor(4600996);
			return;
		}
		if (5 * count / 7 == star)
		{
			gl.setColor(1048685);
			return;
		}
		if (6 * count / 7 == star)
		{
			gl.setColor(13155327);
		}
	}

	public final void drawStars(Graphics gl)
	{
		gl.setColor(0);
		gl.fillRect(gl.getClipX(), gl.getClipY(), gl.getClipWidth(), gl.getClipHeight());
		for (int n = 0; n < 400; n++)
		{
			setStarColor(gl, n, 400);
			int x = gl.getClipX() + 0 + starX[n];
			int y = gl.getClipY() + 0 + starY[n];
			gl.drawLine(x, y, x, y);
		}
	}

	public final int[][] createFloaters(int count, int image)
	{
		int[][] items = new int[count][3];
		for (int n = 0; n < count; n++)
		{
			placeFloater(n, items, image, true);
		}
		return items;
	}

	public final void moveFloaters(int tick, int[][] items, int speed, int image)
	{
		int step = BaseScreen.fixMul(speed, BaseScreen.fixRatio(0, tick, 1000));
		for (int n = 0; n < items.length; n++)
		{
			items[n][1] += step;
			if (isImageOffScreen(xOf(items[n]), yOf(items[n]), image))
			{
				respawnFloater(n, items, image);
			}
		}
	}

	public final void drawFloaters(Graphics gl, int[][] items, int image)
	{
		for (int n = 0; n < items.length; n++)
		{
			BaseScreen.drawImage(gl, image, xOf(items[n]), yOf(items[n]));
		}
	}

	public final void respawnFloater(int slot, int[][] items, int image)
	{
		placeFloater(slot, items, image, false);
	}

	/**
	 * Initial floaters are spread evenly down the field; a respawn goes one image height above the
	 * topmost floater, or above 0 when none is higher.
	 */
	public final void placeFloater(int slot, int[][] items, int image, boolean initial)
	{
		int start = 0;
		if (initial)
		{
			start = slot * worldY(0, 320) / (items.length + 1);
		}
		else
		{
			// above the topmost item
			for (int n = 0; n < items.length; n++)
			{
				start = Math.min(start, items[n][1]);
			}
		}
		int low = fieldWidth / 4;
		int high = fieldWidth * 3 / 4;
		int previous = 0 == slot ? 0 : BaseScreen.fromFixed(items[slot - 1][0] * 16);
		// Each x is 1/4 to 3/4 of fieldWidth past the previous slot's, wrapped; with fieldWidth
		// 240 that is 60 to 179 pixels, which keeps neighbours apart.
		int offset = BaseScreen.random(high - low) + low;
		items[slot][0] = BaseScreen.fixRatio(0, (previous + offset) % fieldWidth, 16);
		items[slot][1] = start - worldY(0, BaseScreen.imageHeight(image));
		int x = xOf(items[slot]);
		int y = yOf(items[slot]);
		// A respawn still showing its bottom edge is moved up until it sits fully above the top of
		// the screen.
		if (!initial && y + BaseScreen.imageHeight(image) / 2 > 0)
		{
			items[slot][1] -= worldY(x, y) - worldY(x, -BaseScreen.imageHeight(image) / 2);
		}
	}

	public final Object readWaves(DataInputStream stream) throws IOException
	{
		short count;
		// Per wave: int x, int speed, short delay, int scroll speed, boolean marker. The count is
		// a signed short, so it must not be negative.
		int[] xs = new int[count = stream.readShort()];
		int[] speeds = new int[count];
		short[] delays = new short[count];
		int[] scrollSpeeds = new int[count];
		boolean[] marked = new boolean[count];
		for (int n = 0; n < count; n++)
		{
			xs[n] = stream.readInt();
			speeds[n] = stream.readInt();
			delays[n] = stream.readShort();
			scrollSpeeds[n] = stream.readInt();
			marked[n] = stream.readBoolean();
		}
		return new Object[]{xs, speeds, delays, scrollSpeeds, marked};
	}

	public final void setupWaves(Object data)
	{
		Object[] parts = (Object[]) data;
		waveX = (int[]) parts[0];
		waveSpeed = (int[]) parts[1];
		waveDelay = (short[]) parts[2];
		waveScrollSpeed = (int[]) parts[3];
		waveMarked = (boolean[]) parts[4];
		waveActors = new Vector<>();
		// -1 so the first spawn uses wave 0; the timer starts from wave 0's delay, or 0 when there
		// are no waves.
		waveIndex = -1;
		if (waveDelay.length > 0)
		{
			waveTimer = waveDelay[0];
		}
		else
		{
			waveTimer = 0;
		}
		bombTimer = 2000;
	}

	public final void startWaves(Object data)
	{
		// Needs at least one wave, for the final scroll speed.
		setupWaves(data);
		scrollSpeed = waveScrollSpeed[waveScrollSpeed.length - 1];
		releaseWaves();
	}

	public final void releaseWaves()
	{
		for (int n = 0; n < waveActors.size(); n++)
		{
			removeActor((Actor) waveActors.elementAt(n));
		}
		waveActors = null;
		waveX = null;
		waveSpeed = null;
		waveDelay = null;
		waveScrollSpeed = null;
	}

	public final void tickWaves(int tick)
	{
		updateWaves(tick, false);
	}

	/**
	 * With autoHit every wave is destroyed on contact and no new wave, steering or bomb happens,
	 * so the waves clear out while the boss shield is full.
	 */
	public final void updateWaves(int tick, boolean autoHit)
	{
		passedWave = -1;
		for (int n = 0; n < this.waveActors.size(); n++)
		{
			if (updateWaveActor(tick, n, autoHit))
			{
				removeActor((Actor) this.waveActors.elementAt(n));
				// Steps back after removal so the element shifted into this slot is not skipped.
				this.waveActors.removeElementAt(n--);
			}
		}
		lockOnWave();
		waveTimer -= tick;
		if (waveTimer <= 0 && !autoHit)
		{
			spawnNextWave();
		}
		if (!autoHit)
		{
			steerPlayer(180224);
		}
		bombTimer = Math.max(0, bombTimer - tick);
		if (0 == bombTimer && !autoHit)
		{
			BaseScreen.copyVector(scratchA, player.position);
			scratchA[0] += BaseScreen.random(262144) - 131072;
			// Every 2000 ms a projectile starts 5.0 units ahead of the player, within 2.0 to
			// either side.
			scratchA[1] += 327680;
			spawnProjectile(6, scratchA, BaseScreen.direction(0, -1), BaseScreen.distance(player.position, scratchA), 0,
					player.faction, -1, 0, -1, 4, 2);
			bombTimer = 2000;
		}
		// Only a plain wave action (type 0) finishes itself here; during the boss action (type 1)
		// the same waves run but the boss code decides when to advance.
		if (0 == this.waveActors.size() && waveX.length == waveIndex && 0 == activeActionType() && 0 == player.moveMode)
		{
			requestNextAction();
		}
	}

	public final boolean updateWaveActor(int tick, int slot, boolean autoHit)
	{
		int step = BaseScreen.fixRatio(0, tick, 1000);
		Actor wave = (Actor) waveActors.elementAt(slot);
		if (passedWave < 0 && wave.position[1] < player.position[1])
		{
			passedWave = wave.tag;
		}
		wave.position[1] += BaseScreen.fixMul(waveSpeed[wave.tag], step);
		int hitX = 0;
		int hitY = 0;
		if (autoHit || !wave.hasFlag(8) && player.collides(wave.position[0], wave.position[1], wave.type.radius))
		{
			wave.damage(-1, true);
			if (!autoHit)
			{
				shakeScreen(1000, 39321);
				player.damage(-13, false);
				BaseScreen.playSound(player.type.hitSound());
				Actor spark = spawnActorAt(7, false, 0, player.position);
				// Shares the player's position array, so the spark follows the player.
				spark.position = player.position;
			}
		}
		if (isActorOffScreen(wave, 16))
		{
			return true;
		}
		return false;
	}

	public final void drawWaveEnemies(Graphics gl)
	{
		for (int n = 0; n < waveActors.size(); n++)
		{
			Actor wave = (Actor) waveActors.elementAt(n);
			// Same selection as lockOnWave, the first marked, unflagged wave above the player;
			// keep both in step so the marker shows the wave being aimed at.
			if (wave.position[1] < player.position[1] && waveMarked[wave.tag] && !wave.hasFlag(8))
			{
				setScreenClip(gl);
				BaseScreen.drawImage(gl, 999, xOf(wave.position), yOf(wave.position));
				setGameClip(gl);
				break;
			}
		}
		drawProgressGauge(gl);
	}

	public final void spawnNextWave()
	{
		// Clamped at the wave count: after the last wave the timer is not reloaded, so later calls
		// return here on every tick.
		waveIndex = Math.min(waveX.length, waveIndex + 1);
		if (waveX.length == waveIndex)
		{
			return;
		}
		int x = worldX(anchorX, anchorY) + waveX[waveIndex];
		// Starts 8 screen pixels above the top edge so the wave scrolls in.
		int y = worldY(screenX(x, 0, 0), -8);
		Actor wave = spawnActor(BaseScreen.random(2) > 0 ? 41 : 42, false, 0, x, y, 0);
		// The tag is the wave's index into waveSpeed and waveMarked.
		wave.tag = waveIndex;
		waveActors.addElement(wave);
		scrollSpeed = waveScrollSpeed[waveIndex];
		if (waveIndex + 1 < waveX.length)
		{
			waveTimer = waveDelay[waveIndex + 1];
		}
	}

	public final void lockOnWave()
	{
		if (!isKeyDown(8))
		{
			return;
		}
		for (int n = 0; n < waveActors.size(); n++)
		{
			Actor wave = (Actor) waveActors.elementAt(n);
			if (wave.position[1] < player.position[1] && waveMarked[wave.tag] && !wave.hasFlag(8))
			{
				player.aimAt(wave.position, 0);
				return;
			}
		}
	}

	public final Object readBoss2(DataInputStream stream) throws IOException
	{
		int[] params = new int[3];
		for (int n = 0; n < params.length; n++)
		{
			params[n] = stream.readInt();
		}
		Object waves = readWaves(stream);
		return new Object[]{params, waves};
	}

	public final void loadBoss2(Object data)
	{
		bossParams = (int[]) ((Object[]) data)[0];
		setupWaves(((Object[]) data)[1]);
		boss = spawnActor(11, false, 0, player.position[0], player.position[1] + bossParams[2], 0);
		player.shieldTime = 2000;
		bossSpeed = 65536;
		bossVelocity = 0;
		bossAccel = 0;
		bossShield = 0;
		bossDefeated = false;
		bossFight = 0;
	}

	public final void skipBoss2(Object data)
	{
		loadBoss2(data);
		scrollSpeed = waveScrollSpeed[waveScrollSpeed.length - 1];
		releaseBoss2();
	}

	public final void releaseBoss2()
	{
		releaseWaves();
		removeActor(boss);
		boss = null;
	}

	public final void updateBoss2(int tick)
	{
		if (bossDefeated)
		{
			updateBossOutro(tick);
			return;
		}
		int step = BaseScreen.fixRatio(0, tick, 1000);
		if (bossShield < 65536)
		{
			// charged while fire is held, drains otherwise
			if (isKeyDown(8))
			{
				// The charge per tick does not scale with tick length, only with the upgrade
				// level; the drain below does, at about 6553/65536, roughly 0.1 per second.
				int gain = BaseScreen.fixMul(2162, instance.upgradeLevel(6));
				bossShield = Math.min(65536, bossShield + gain);
				if (65536 == bossShield)
				{
					// A full shield launches the boss speed at 3.0 with -1.0 per second
					// deceleration; once the speed falls below 1.0 the next action is requested.
					bossVelocity = 196608;
					bossAccel = -65536;
					player.setState(10);
					showMessage(textOf(197), 12);
				}
			}
			else
			{
				bossShield = Math.max(0, bossShield - BaseScreen.fixMul(step, 6553));
			}
		}
		bossVelocity += BaseScreen.fixMul(bossAccel, step);
		bossSpeed += BaseScreen.fixMul(bossVelocity, step);
		// The boss closes on the player at the gap between bossParams[0] and the current speed;
		// reaching the player counts as defeat.
		int gap = bossParams[0] - bossSpeed;
		scrollSpeed = BaseScreen.fixMul(bossParams[1], bossSpeed);
		boss.position[1] -= BaseScreen.fixMul(step, gap);
		boss.position[0] = player.position[0];
		updateWaves(tick, bossShield == 65536);
		if (boss.position[1] <= player.position[1])
		{
			bossDefeated = true;
			removeActor(boss);
			boss = null;
			return;
		}
		if (65536 == bossShield)
		{
			if (bossVelocity < 0)
			{
				player.setState(1);
			}
			if (bossSpeed < 65536)
			{
				requestNextAction();
			}
		}
		if (player.shieldTime > 0)
		{
			if (BaseScreen.distance(player.position, boss.position) < 1310720)
			{
				BaseScreen.playSound(0);
				boss.tag = 1;
				return;
			}
		}
		else
		{
			boss.tag = 0;
		}
	}

	public final void drawBoss2(Graphics gl)
	{
		if (bossDefeated)
		{
			drawBossOutro(gl);
			return;
		}
		if (bossShield >= 65536)
		{
			return;
		}
		drawWaveEnemies(gl);
		drawBarSegment(gl, 221, 251, gl.getClipX(), gl.getClipY() + 279 - 55 * bossShield / 65536, gl.getClipWidth(),
				gl.getClipHeight(), 1011, 1012);
		BaseScreen.drawImage(gl, 1013, 221, 277 - 53 * bossShield / 65536);
		BaseScreen.drawImage(gl, isFirePressed() ? 56 : 55, 222, 212);
		int remaining = boss.position[1] - player.position[1];
		// bossParams[2] is both the starting distance and the divisor, so it must be nonzero; at
		// half the distance covered the bar is 48 of 96 pixels wide.
		drawBarSegment(gl, 90, 17, 42, 0, (bossParams[2] - remaining) * 96 / bossParams[2], gl.getClipHeight(), 442, 441);
		BaseScreen.drawText(gl, textOf(200), 0, 89, 27, 3, 16777215);
		if (isFirePressed() && BaseScreen.distance(player.position, boss.position) < 1310720)
		{
			if (0 == boss.tag)
			{
				return;
			}
			BaseScreen.drawText(gl, textOf(195), 2, 123, 159, 3, 16711680);
		}
	}
}
