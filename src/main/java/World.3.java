import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class World {
	private static int nextState3;
	private static int frameTime;
	private static int lastLevel;
	private static String message;
	private static int lastKey2 = -1;
	private static boolean flagA;
	private static boolean flagB;
	private static boolean[] flags;
	private static boolean dirty;
	private static Sprite2 backdrop;
	private static Sprite2 enemyFrame;
	private static Sprite2 cursorSelect;
	private static Sprite2 barCap;
	private static Sprite2 panelSprite;
	private static Sprite2 titleSprite;
	private static Sprite2[] sprites;
	private static int pendingAction = -1;
	private static Sprite[] layerAnims = new Sprite[2];
	private static Sprite[] effectAnims = new Sprite[2];
	private static int menuIndex;
	private static boolean menuOpen;
	private static int menuMode;
	public static int selectedIndex = -1;
	public static boolean[] unlockedFlags;
	public static final int PLAYER_HASH = "player".hashCode();
	private static int blockOffset;
	private static Hashtable itemIndex;
	private static Hashtable backupStates;
	private static Vector activeFlags;
	public static byte[] tileMap;
	private static Sprite attackAnim;
	private static Sprite attackEffect;
	private static boolean hintShown;
	public static boolean cutsceneActive;
	private static int[][] activeScript;
	private static boolean gameOver;
	public static MapObject activeSpriteA;
	private static MapObject targetSprite;
	public static MapObject enemyActor;
	public static boolean attackFlag;
	public static boolean hitFlag;
	public static boolean moveLocked;
	public static boolean bossActive;
	public static int bossTimer;
	public static int bossCooldown;
	private static int[] pendingTrigger;
	public static MapObject activeScreen;
	public static int idleCounter;
	private static int selectedItem;
	private static boolean gateOpen;
	public static MapObject playerActor;
	private static ActorList staticActors;
	private static ActorList extraActors;
	public static ActorList activeLayers;
	private static MapObject activeLayer;
	public static Hashtable cacheTable;
	public static int[] levelSizes;
	public static int[] cameraPos;
	public static int activeButton;
	public static byte[] resourceData;
	private static int phase;
	private static boolean switchActivated;
	private static boolean leverActivated;
	public static short[] itemCounts;
	private static int[][] regionTable;
	private static MapObject bossSprite;
	public static byte levelIndex;
	private static byte phaseCode;
	private static int phaseTimer2;
	private static Sprite2 backSprite;
	private static Sprite2 endSprite;
	private static Sprite animController;
	private static boolean[] featureFlags;
	private static REComposite comp;
	private static String levelName;
	private static boolean cheatsEnabled;
	private static long demoElapsed;
	private static long demoTimeLimitMs;
	private static long demoStartTime;
	private static boolean demoTimerActive;
	private static int activeIndex;
	static byte[][] stringData;
	public static int currentState;
	private static String pendingLevelName;
	private static boolean dialogVisible;

	// Per-frame player update: picks the nearest enemy and the interaction target,
	// then applies movement and the action key.
	private static void updatePlayer(int elapsed) {
		// Free movement and interaction only run when no sprite or screen is up, slot 0 is empty
		// and levelSizes is unset. Otherwise the tail below only sets labels and clears targets.
		if (activeSpriteA == null && activeScreen == null && playerActor.slots[0] == null && levelSizes == null) {
			if (!isAnyMenuOpen() && !cutsceneActive && playerActor.motionData[6] != 0) {
				enemyActor = null;
				if (activeLayers.count > 0) {
					MapObject nearest = null;
					int nearestDistance = Integer.MAX_VALUE;
					for (int i = 0; i < activeLayers.count; i++) {
						MapObject enemy = activeLayers.items[i];
						int distance = Math.abs(enemy.x - playerActor.x + (enemy.y - playerActor.y));
						if (distance < nearestDistance) {
							nearest = enemy;
							nearestDistance = distance;
						}
					}
					enemyActor = nearest;
					moveLocked = false;
					attackFlag = false;
					if (bossActive) {
						endBossFight(false);
					}
					if (!playerActor.isBusy()) {
						byte direction = directionTowards(playerActor.getCellX(), playerActor.getCellY(),
								enemyActor.getCellX(), enemyActor.getCellY());
						playerActor.setDirection(direction);
					}
					playerActor.refreshAnimation();
				}
				boolean hadNoTrigger = pendingTrigger == null;
				MapObject previousTarget = targetSprite;
				MapObject found = null;
				for (int i = 0; i < extraActors.count; i++) {
					MapObject candidate = extraActors.items[i];
					// Actors matching this condition are not interaction candidates.
					if ((candidate.kind != 1 || candidate.linked[0] == null
							&& (!candidate.flags[7] || candidate.motionData[6] != 0))
							&& (candidate.kind != 0 || (candidate.spriteId != 15 || !switchActivated)
									&& (candidate.spriteId != 82 || !leverActivated && candidate.variant == 5)
									&& (candidate.spriteId != 18 || gateOpen) && candidate.spriteId != 83
									&& (candidate.spriteId != 10 || itemCounts[76] <= 0 && itemCounts[1] <= 0)
									&& (candidate.spriteId != 87 && candidate.spriteId != 88 || itemCounts[1] <= 0))
							&& candidate.kind != 4 && candidate.kind != 8
							&& (candidate.kind != 9 || candidate.attributes[1] == -1 || itemCounts[26] <= 0
									|| candidate.variant == 84)
							&& (candidate.kind != 10 || candidate.attributes[1] <= 0 && itemCounts[26] <= 0)
							&& (candidate.kind != 7 || candidate.flags[1])
							&& candidate.kind != 12
							|| !(candidate.spriteId != 87 && candidate.spriteId != 88 && candidate.spriteId != 10
									&& (candidate.kind != 10 || candidate.attributes[1] <= 0))
							&& (!(playerActor.y - playerActor.height / 2 < candidate.y + candidate.height / 2
									&& (playerActor.x + playerActor.width / 2 < candidate.x - candidate.width / 2
											|| playerActor.x - playerActor.width / 2 > candidate.x + candidate.width / 2))
									|| candidate.spriteId == 87 && candidate.anim.state == 2
									|| candidate.spriteId == 88 && candidate.anim.state == 2
									|| candidate.spriteId == 10 && candidate.anim.state == 2)) {
						continue;
					}
					// only a candidate in front of the player counts
					boolean ahead;
					switch (playerActor.attributes[1]) {
					case 0:
						ahead = candidate.y < playerActor.y;
						break;
					case 2:
						ahead = candidate.x > playerActor.x;
						break;
					case 4:
						ahead = candidate.y > playerActor.y;
						break;
					case 6:
						ahead = candidate.x < playerActor.x;
						break;
					default:
						ahead = false;
						break;
					}
					// The first candidate ahead in list order wins, not the nearest one.
					if (ahead) {
						found = candidate;
						break;
					}
				}
				targetSprite = found;
				// The trigger is looked up again on every frame.
				pendingTrigger = null;
				if (targetSprite == null) {
					if (idleCounter > 0) {
						idleCounter = 0;
					}
					if ((pendingTrigger = playerActor.findTrigger(true)) == null) {
						Enumeration enumeration = activeFlags.elements();
						while (enumeration.hasMoreElements()) {
							int[][] script = (int[][]) enumeration.nextElement();
							// Row 0 of a script is its header and [0][5] is the command counter,
							// so the current command sits at counter + 1. next is null once
							// counter + 2 runs past the end.
							int[] current = script[script[0][5] + 1];
							int[] next = script[0][5] + 2 > script.length - 1 ? null : script[script[0][5] + 2];
							boolean waiting = current[0] == 7 && current[1] == 2;
							boolean waitingNext = current[0] == 7 && next != null && next[0] == 7 && next[1] == 2
									&& isCommandActive(current);
							if (!waiting && !waitingNext) {
								continue;
							}
							int[] command = waiting ? current : next;
							int[] area = (int[]) cacheTable.get(new Integer(command[2]));
							// A waiting command only fires when its area belongs to the active
							// button and the player stands inside the area's rectangle.
							if (area[0] == activeButton && isPlayerInRect(area[1], area[2], area[3], area[4])) {
								pendingTrigger = playerActor.findTrigger(false);
								break;
							}
						}
					}
					// The action is chosen only when a trigger newly appears. While the same
					// trigger persists, it is not re-chosen each frame.
					if (hadNoTrigger && pendingTrigger != null) {
						int tile = pendingTrigger[2];
						byte terrain;
						// Action 3 is used when the tile's terrain and elevation test passes or
						// the tile is 9, 19 or 21. Any other tile gives 0.
						if (!(((terrain = terrainOf(tile)) & 1) == 0 && (terrain & 0x78) != 120
								&& elevationOf(tile) == 5) && tile != 9 && tile != 19 && tile != 21) {
							pendingAction = 0;
						} else {
							pendingAction = 3;
						}
					}
				} else if (previousTarget != targetSprite) {
					updateTargetState();
				}
				// A present enemy with item 0 in stock overrides any other action. The action is
				// cleared only when nothing is left to interact with.
				if (enemyActor != null && itemCounts[0] > 0) {
					pendingAction = 6;
				} else if (pendingTrigger == null && targetSprite == null && pendingAction != -1) {
					pendingAction = -1;
				}
			} else {
				targetSprite = null;
				enemyActor = null;
			}
			if (!isAnyMenuOpen() && !cutsceneActive && !bossActive) {
				setSoftLabels(24);
			}
			playerActor.vx = 0;
			playerActor.vy = 0;
			int dx = 0;
			int dy = 0;
			if (!isAnyMenuOpen() && !attackFlag && !moveLocked) {
				// A key listed in both a horizontal and a vertical group moves diagonally on its
				// own. Of two opposing keys, the later test wins.
				if (isInputActive(64) || isInputActive(524288) || isInputActive(8192)) {
					dx = -77;
				}
				if (isInputActive(32) || isInputActive(131072) || isInputActive(2048)) {
					dx = 77;
				}
				if (isInputActive(256) || isInputActive(524288) || isInputActive(131072)) {
					dy = -77;
				}
				if (isInputActive(128) || isInputActive(8192) || isInputActive(2048)) {
					dy = 77;
				}
				// diagonal movement is scaled down by about 1/sqrt(2)
				if (dx != 0 && dy != 0) {
					dx = mulFixed(724, dx << 10) >> 10;
					dy = mulFixed(724, dy << 10) >> 10;
				}
				playerActor.vx = dx;
				playerActor.vy = dy;
				// The action key only acts while the player stands still. Priority goes to the
				// target, then a trigger (only with no enemy), then the enemy.
				if (activeSpriteA == null && (playerActor.vx == 0 && playerActor.vy == 0) && isInputPending(16)) {
					if (targetSprite != null) {
						playerActor.stop();
						processUnit(targetSprite);
					} else if (pendingTrigger != null && enemyActor == null) {
						playerActor.stop();
						trySpawnEnemy(pendingTrigger);
					} else if (enemyActor != null) {
						playerActor.stop();
						byte direction = directionTowards(playerActor.getCellX(), playerActor.getCellY(),
								enemyActor.getCellX(), enemyActor.getCellY());
						playerActor.setDirection(direction);
						hitFlag = true;
						playerActor.anim.setState(1);
						// The -1 test comes first, so itemCounts is never indexed with -1. An
						// empty or unset choice falls back to item 0.
						if (selectedItem == -1 || itemCounts[selectedItem] == 0) {
							selectedItem = 0;
						}
						if (selectedItem != -1 && itemCounts[selectedItem] > 0) {
							useSelectedItem();
							// Frames past 1 and before the last three count as mid-swing and only
							// keep the effect playing. Any other frame starts a new hit on the
							// enemy.
							if (attackAnim.getFrame() > 1 && attackAnim.getFrame() < attackAnim.getFrameCount() - 3) {
								attackEffect.play();
							} else {
								enemyActor.setAction(33);
								attackEffect.restart();
								vibrate(150);
							}
						}
					}
				} else if (playerActor.vx != 0 || playerActor.vy != 0) {
					// Moving cancels at most one thing per frame, in this order: the hit flag,
					// then the boss cooldown, then the boss fight.
					if (hitFlag) {
						hitFlag = false;
					} else if (bossCooldown >= 0) {
						bossCooldown = -1;
					} else if (bossActive) {
						endBossFight(false);
					}
				}
			}
			// A bossCooldown of -1 means inactive. Otherwise it counts elapsed time up from 0 and
			// expires past 800.
			if (bossCooldown >= 0 && (bossCooldown += elapsed) > 800) {
				bossCooldown = -1;
				playerActor.refreshAnimation();
			}
			if (bossActive) {
				updateBossTimer(elapsed);
			}
			return;
		}
		// Label set 0 is used when nothing is shown but slot 0 or levelSizes is still empty. Label
		// set 1 is used when a sprite or screen is up, or both are filled.
		if (activeSpriteA == null && activeScreen == null && (playerActor.slots[0] == null || levelSizes == null)) {
			setSoftLabels(0);
		} else {
			setSoftLabels(1);
		}
		targetSprite = null;
		enemyActor = null;
		if (bossActive && (bossSprite.motionData[6] -= elapsed) <= 0) {
			bossSprite.motionData[6] = randomRange(400, 600);
		}
	}

	public static void updateTargetState() {
		if (targetSprite.kind == 1 && !targetSprite.flags[7]) {
			pendingAction = 1;
		} else if (targetSprite.spriteId == 87
				|| targetSprite.spriteId == 88
				|| targetSprite.spriteId == 10) {
			pendingAction = 2;
		} else if (targetSprite.kind == 9 || targetSprite.kind == 10 && targetSprite.attributes[1] == 0) {
			pendingAction = 4;
		} else if (targetSprite.kind == 10 && targetSprite.attributes[1] > 0
				|| targetSprite.spriteId == 50) {
			pendingAction = 5;
		} else if (targetSprite.kind != 1 || !targetSprite.flags[7] || targetSprite.motionData[6] == 0) {
			pendingAction = 0;
		}
	}

	private static void updateBossTimer(int elapsed) {
		if (isInputPending(16) && (bossSprite.attributes[1] == 3 || bossSprite.attributes[1] == 2)) {
			// The first press sets the timer to 280 and later presses add 70. With attribute 1 at
			// 2, only the later presses count, so the fourth of them ends the fight.
			if (bossTimer == 0) {
				vibrate(100);
				bossTimer = 280;
			} else {
				bossTimer += 70;
				if (bossSprite.attributes[1] == 2) {
					if (++bossSprite.attributes[2] >= 4) {
						vibrate(250);
						bossSprite.attributes[1] = 4;
						bossSprite.motionData[6] = 0;
						loadScene(readString(570360255));
						endBossFight(false);
						removeInputFlag(16);

						activeIndex = 0;
					}
				}
			}
		} else if (bossSprite.attributes[1] == 4 && activeScreen == null) {
			endBossFight(true);
			return;
		}

		if (bossTimer != 0) {
			bossTimer -= elapsed;
			if (bossTimer < 0) {
				bossTimer = 0;
				// When the timer runs out, it is clamped to 0 and the boss is not moved this
				// frame.
				return;
			}
			// endBossFight earlier in this call may already have cleared bossSprite.
			if (bossSprite != null) {
				int scaled = mulFixed(elapsed << 10, 13);
				bossSprite.shiftX(-mulFixed(bossSprite.motionData[3], scaled));
				bossSprite.shiftY(-mulFixed(bossSprite.motionData[4], scaled));
			}
		}
	}

	public static void endBossFight(boolean victory) {
		bossActive = false;
		if (bossSprite != null) {
			removeActor(bossSprite, false);
			bossSprite = null;
		}
		activeLayer = playerActor;

		if (victory) {
			// The event table holds 8 entries per level, and a win records the first of them:
			// levelIndex 2 reads entry 16.
			recordEvent(GameData.eventTable[levelIndex << 3], 1, false);
		}
	}

	// Eight-way direction code from (x1, y1) towards (x2, y2); 0 = up, counted clockwise in steps of 45 degrees
	private static byte compassDirection(int x1, int y1, int x2, int y2) {
		if (x1 == x2) {
			return y1 < y2 ? (byte) 2 : (byte) 6;
		}
		if (y1 == y2) {
			return x1 < x2 ? (byte) 4 : (byte) 0;
		}
		if (x2 < x1) {
			return y2 < y1 ? (byte) 7 : (byte) 1;
		}
		return y2 < y1 ? (byte) 5 : (byte) 3;
	}

	/**
	 * Diagonal codes collapse to the neighbouring axis code on the side of the larger offset. A
	 * tie goes to the second choice: offsets of 3 and 3 from code 1 give 0.
	 */
	public static byte directionTowards(int x1, int y1, int x2, int y2) {
		byte dir = compassDirection(x1, y1, x2, y2);
		if (dir == 7) {
			return Math.abs(x1 - x2) < Math.abs(y1 - y2) ? (byte) 6 : (byte) 0;
		}
		if (dir == 1) {
			return Math.abs(x1 - x2) < Math.abs(y1 - y2) ? (byte) 2 : (byte) 0;
		}
		if (dir == 3) {
			return Math.abs(x1 - x2) < Math.abs(y1 - y2) ? (byte) 2 : (byte) 4;
		}
		if (dir == 5) {
			return Math.abs(x1 - x2) < Math.abs(y1 - y2) ? (byte) 6 : (byte) 4;
		}
		return dir;
	}

	/**
	 * Odd codes fold onto 2 (1, 3) or 6 (5, 7). Even codes pass through unchanged.
	 */
	public static byte toAxisDirection(byte dir) {
		switch (dir) {
		case 1:
		case 3: return 2;
		case 5:
		case 7: return 6;
		}
		return dir;
	}

	/**
	 * Maps codes 0..7 onto four groups. Any other value gives -1.
	 */
	public static int quadrantOf(int dir) {
		switch (dir) {
		case 0: return 0;
		case 1:
		case 2:
		case 3: return 1;
		case 4: return 2;
		case 5:
		case 6:
		case 7: return 3;
		default: return -1;
		}
	}

	private static void updateState(int frameDelta) {
		nextState3 = 0;
		int cmd = currentState;

		// The dialog is hidden one frame after flags[0] was handled, since that branch sets
		// flags[1].
		if (flags[1]) {
			dialogVisible = false;
			flags[1] = false;
		}

		if (flags[0] && activeIndex != 0) {
			if (cmd == 104) {
				nextState3 = 101;

				message = null;
				flags[0] = false;
				flags[1] = true;

				// This script is built once, and its counter fields and arguments are reset every
				// time it is queued again.
				if (activeScript == null) {
					activeScript = new int[7][];
					activeScript[0] = new int[] { -10, 0, 0, -1, 0, 0, -1, 0,
							0 };
					activeScript[1] = new int[] { 21, 0 };
					activeScript[2] = new int[] { 15, 21 };
					activeScript[3] = new int[] { 0, 0 };
					activeScript[4] = new int[] { 2, 1, PLAYER_HASH, 0, 0, 0, 0,
							0 };
					activeScript[5] = new int[] { 12, 1, 0 };
					activeScript[6] = new int[] { 21, 1 };
				}

				activeScript[0][5] = 0;
				activeScript[0][6] = -1;
				activeScript[0][7] = 0;
				activeScript[3][1] = 14;
				activeScript[4][3] = 14;
				activeScript[4][4] = 7;
				activeScript[4][5] = 8;
				activeFlags.addElement(activeScript);
				gameOver = true;
			} else {
				nextState3 = lastLevel;
				// flagA is only set when returning to state 30 or 18.
				if (nextState3 == 30 || nextState3 == 18)
					flagA = true;

				message = null;
				flags[0] = false;
				flags[1] = true;
			}
		}

		switch (cmd) {
		default:
			break;
		case 100:
			runStateMachine(101);
			break;

		case 101:
			// Pressing input 512 while 1024 is not pending sets every listed item to 100.
			if (cheatsEnabled && !isInputPending(1024) && isInputPending(512)) {
				for (int i = 0; i < GameData.itemIds.length; i++) {
					itemCounts[GameData.itemIds[i]] = 100;
				}
			}

			// flagB records state 101 on the stack and leaves for state 31 without updating the
			// world.
			if (flagB) {
				runInState(101);
				nextState3 = 31;
			} else {
				tickPhase();
				frameTime = frameDelta;
				updateWorld(frameDelta);
			}
			break;

		case 102:
			updateMenu(frameDelta);
			break;

		case 104:
			tickPhase();
			break;

		case 106:
			updateWorld(frameDelta);
			break;

		case 109:
			updateWorld(frameDelta);
			tickPhase();

			if (activeSpriteA != null)
				activeSpriteA.update(frameDelta);
			if (activeScreen != null) {
				activeScreen.update(frameDelta);
			}
			if (animController != null)
				animController.update(frameDelta);

			// Phase code steps: wait for phase 0, wait 1000, play the animation, wait for its end,
			// then wait 1000 and load. Input is accepted during the whole of step 3, even before
			// the load, then phase 3 is awaited and the code parks at -1.
			switch (phaseCode) {
			case 0:
				if (phase == 0) {
					phaseTimer2 = 1000;
					phaseCode = 1;
				}
				break;
			case 1:
				phaseTimer2 -= frameDelta;
				if (phaseTimer2 <= 0) {
					activate(104, 0);

					animController = new Sprite(104, 0);
					animController.configure(0, false);
					phaseCode = 2;
				}
				break;
			case 2:
				if (animController.isFinished()) {
					phaseCode = 3;
					phaseTimer2 = 1000;

				}
				break;
			case 3:
				if (phaseTimer2 > 0) {
					phaseTimer2 -= frameDelta;
					if (phaseTimer2 <= 0) {
						endSprite = new Sprite2(
								loadResource(587137515));

						phaseTimer2 = 0;

						loadScene(readString(570360274));
						setSoftLabels(1);
					}
				}
				if (isInputPending(16) || isInputPending(4194304)) {
					phaseCode = 4;
					setSoftLabels(0);
					activeScreen = null;
					activeSpriteA = null;

					startPhaseB(false);

					clearSaveData();
				}
				break;

			case 4:
				if (phase == 3) {
					handleCommand(18);
					nextState3 = 18;

					backSprite = null;
					animController = null;
					endSprite = null;
					phaseCode = -1;
					releaseGameState();
				}
				break;
			}

			break;
		}

		if (demoTimerActive) {
			switch (currentState) {
			case 100:
				return;
			case 101:
				// The first frame in state 101 stores the start time in demoElapsed. After that,
				// demoStartTime holds the time since then, and the level switch needs
				// featureFlags[2].
				if (demoElapsed == 0) {
					demoElapsed = System.currentTimeMillis();
					demoStartTime = 0;
					return;
				}
				demoStartTime = System.currentTimeMillis() - demoElapsed;
				if (demoStartTime >= demoTimeLimitMs && featureFlags[2]) {
					pendingLevelName = levelName;
					handleCommand(35);
					nextState3 = 35;
				}
				break;
			}
		}
	}

	/**
	 * currentState is swapped only for pushStackEntry, so the entry records the given state while
	 * callers still see the previous one.
	 */
	private static void runInState(int state) {
		int previous = currentState;
		currentState = state;
		pushStackEntry();
		currentState = previous;
	}
}
