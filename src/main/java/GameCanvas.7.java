import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 游戏画面，负责处理游戏事件
 */
class GameCanvas extends FullCanvas implements Runnable {
	int phase;
	String[][] dialogLines2;
	String[] labels;
	int scrollOffset2;
	int lastX = 8;
	int mode;
	int itemCounts[];
	int menuIds[];
	int retryCount;
	Fighter enemyHero;
	Fighter menuSecond;
	int targetPage;
	boolean paused;
	int lastState;
	boolean running2;
	boolean handleMode;
	boolean inBattle;
	int actionType = 0;
	boolean atStart;
	int anchorLongInit;
	int anchorGotoInit;
	int targetX;
	int targetY;
	int stage;
	int flags;
	short[][] actionScript;
	short[][] eventData;
	int menuIndex;
	int charIndex3;
	String currentMapTitle;
	int pauseTicks;
	boolean isFlashing;
	int xFlashing;
	int yFlashing;
	int isShengBo;
	boolean hasSelection;
	int nextScreen = -1;
	String creditLines[];
	int frameCount;
	int scrollSpeed;
	int levels[];
	int mapX;
	String dataNames[];
	String itemNames[];
	short[] mapTiles;
	short[][] mapLayer;
	short[][] itemData;
	int mapY;
	int dialogIndex;
	String dialogLines[];
	int dialogCodes[];
	String[][][][] textTables;
	MapCharacter activeActor;
	MapCharacter actors[];
	int[][] actorIndices;
	int actorCount;
	int actorCount2;
	MapCharacter player;
	MapCharacter partnerActor;
	int silver;
	int armorIds[];
	int accessoryIds[];
	int[] atkArray;
	int[] bootSlots;
	int[] bootIds;
	/*
	 * 背包：[0] 物品编号，[1] 数量
	 */
	short[][] bagItems;
	TileMapRenderer camera;
	TileMapRenderer cameraTarget;
	Image backBuffer2;
	Graphics backBuffer;
	boolean firstLoad;
	String[][] dialogPages;
	boolean isFading;
	int fadeTimer;
	int fadeMax;
	boolean dirty;
	static Font font;
	Thread gameThread;
	final int boardWidth;
	final int boardHeight;
	final int screenHeight;
	int screenState;
	final int screenWidth;
	// 校验值，与 SplashCanvas.table 对应项不一致时各方法直接返回
	public static int bagKey = 19475;
	public static int actionKey = 64562;
	public static int guardKey2 = 42297;
	public static int guardKey3 = 54026;
	public static int fightGate = 13921;
	public static int battleGate = 40866;
	public static int checkKey7 = 3072;

	/**
	 * Enters a new screen state: resets phase, raises both pause flags, records the requested
	 * state and immediately redraws the current screenState into the back buffer.
	 */
	void switchMode(int state) {
		if(bagKey != SplashCanvas.table[0]) {
			return;
		}
		phase = 0;
		paused = true;
		running2 = true;
		lastState = state;
		drawState(backBuffer, screenState);
	}
	/**
	 * Advances the fade counter by 1 per call while isFading is set, otherwise by 11, clamped to
	 * fadeMax. Only a non-fading counter that has reached fadeMax switches to state 7 and drops
	 * the thread reference.
	 */
	void updateFade() {
		if(checkKey7 != SplashCanvas.table[7]) {
			return;
		}
		// Starts the game thread lazily so a fade can run before the loop exists; the thread
		// reference is cleared again when the fade completes.
		if(gameThread==null){
			startGameThread();
		}
		if(isFading) {
			fadeTimer++;
		}  else {
			fadeTimer+=11;
		}
		if(fadeTimer>fadeMax){
			fadeTimer = fadeMax;
		}
		if(!isFading && fadeTimer>=fadeMax) {
			switchMode(7);
			dirty = false;
			gameThread = null;
		}
		System.gc();
	}
	/**
	 * When the anchor already equals the target, only the sprites listed in actorIndices[1] are
	 * refreshed. Otherwise the anchor takes one step and camera, cameraTarget and the active actor
	 * are all given the new offset before actors are re-sorted by Y.
	 */
	void moveToTarget() {
		if(fightGate != SplashCanvas.table[4]) {
			return;
		}
		if(anchorLongInit == targetX && anchorGotoInit==targetY) {
			for(int i = 0; i<actorCount2; i++) {
				actors[actorIndices[1][i]].updateSprite();
			 }
		} else {
			stepCursor();
			camera.offsetX = cameraTarget.offsetX = activeActor.offsetX = anchorLongInit;
			camera.offsetY = cameraTarget.offsetY = activeActor.offsetY = anchorGotoInit;
			sortActorsByY();
		}
	}
	

	/**
	 * Per-frame driver. While firstLoad is set it only types out currentMapTitle; otherwise it
	 * runs the scripted action for the current stage and then updateGame. __step records the last
	 * phase reached so the catch can report where a frame failed.
	 */
	void runGame() {
		String pageText;
		if(battleGate != SplashCanvas.table[5]) {
			return;
		}
		int __step = 0;
		try {
		if(firstLoad) {
			// Typewriter effect: each call reveals one more character unless pauseTicks is still
			// counting down. Example: a '，' next sets a 5-tick pause, the other listed punctuation
			// marks set 7.
			if(charIndex3<currentMapTitle.length()) {
				if(pauseTicks>0) {
					pauseTicks--;
				}
				pageText = currentMapTitle.substring(0, charIndex3+1);
				if(pauseTicks==0) {
					charIndex3++;
				}
				// '1' is a placeholder meaning "no next character"; it never matches the pause
				// punctuation, so the end of the title adds no pause.
				char ch = '1';
				if(charIndex3<currentMapTitle.length()) {
					ch = currentMapTitle.charAt(charIndex3);
				}
				if(ch == '，' || ch == '。'
						|| ch == '！' || ch == '？' || ch == '—') {
					if(pauseTicks==0) {
						pauseTicks = 7;
						if(ch=='，') {
							pauseTicks = 5;
						}
					}
				}
				dialogPages = new String[1][];
				dialogPages[0] = MainMIDlet.wrapText(pageText, screenWidth-70, 0, font);
			} else if(charIndex3==currentMapTitle.length()){
				switchMode(screenState);
			}
			return;	
		}
		__step = 1;
		// Scripted walking path for actionTypes other than 3 and 8. Type 2 is driven by the
		// credits screen, so it is skipped here.
		if (inBattle
				&& actionType != 3 && actionType != 8) {
			if(actionType==2) {
				return;
			}
			if(!atStart) {
				__step = 2;
				if(anchorLongInit==targetX&&anchorGotoInit==targetY) {
					atStart = true;
				} else {
					stepCursor();
				}
			} else {
				__step = 3;
				// Waypoints are stored as tile pairs from index 8, advanced two at a time by
				// flags. A tile maps to pixel centre x*16+8, y*16+12, matching startAction's
				// placement. The action ends when the pair just reached sits 7 slots before the
				// end of the row, the trailing fields read by finishAction.
				if(activeActor.pixelX==actionScript[stage][8+flags]*16+8
						&&activeActor.pixelY==actionScript[stage][9+flags]*16+12) {
					if(9+flags+7==actionScript[stage].length) {
						finishAction();
					} else {
						flags+=2;
					}
				} else {
					activeActor.chasePoint(actionScript[stage][8+flags], actionScript[stage][9+flags] );
					activeActor.update();
					if(activeActor.kind !=0) {
						activeActor.moveStep();
					}
					activeActor.centerCamera(activeActor.pixelX, activeActor.pixelY);
				}
			}
		} else {
			__step = 4;
			activeActor.update();
			if(inBattle && actionType==3) {
				__step = 5;
				if(anchorLongInit == targetX && anchorGotoInit==targetY) {
					// handleMode is set by startAction for type 3. The first frame after the
					// camera settles re-registers a removed actor's tile and starts its animation;
					// later frames wait until sprite.stepX is set.
					if(handleMode) {
						if(activeActor.removed) {
							activeActor.setTarget(activeActor.pixelX>>4, activeActor.pixelY>>4);
						}
						activeActor.removed = false;
						activeActor.setAction(actionScript[stage][8]);
						handleMode = false;
					} else if(activeActor.sprite.stepX){
						finishAction();
					}
				} else {
					stepCursor();	
				}
			} else if(anchorLongInit == targetX && anchorGotoInit==targetY) {
				if(nextScreen == -1) {
					__step = 7;
					activeActor.centerCamera(activeActor.pixelX, activeActor.pixelY);
				}
			} else{
				__step = 6;
				stepCursor();	
				inBattle = false;
			}
		}
		__step = 8;
		updateGame();
		__step = 9;
		} catch (Exception e) {
			System.out.println("runGameErro="+__step+","+e.toString());
		}
	}
	/**
	 * Moves the camera anchor toward the target by at most 8 pixels per axis, snapping once within
	 * 8. The loop repeats only if nothing moved while both axes still differ from the target.
	 */
	void stepCursor() {
		if(guardKey2 != SplashCanvas.table[2]) {
			return;
		}
		int oldX;
		int oldY;
		int speed = 0;
		do {
			oldX = anchorLongInit;
			oldY = anchorGotoInit;
			if(targetX<anchorLongInit) {
				anchorLongInit = anchorLongInit-targetX<8?targetX:anchorLongInit-8;
			} else if(targetX>anchorLongInit) {
				anchorLongInit = targetX-anchorLongInit<8?targetX:anchorLongInit+8;
			}
			if(targetY<anchorGotoInit) {
				anchorGotoInit = anchorGotoInit-targetY<8?targetY:anchorGotoInit-8;
			} else if(targetY>anchorGotoInit) {
				anchorGotoInit = targetY-anchorGotoInit<8?targetY:anchorGotoInit+8;
			}
			activeActor.offsetX = anchorLongInit;
			activeActor.offsetY = anchorGotoInit;
		} while(oldX==anchorLongInit&&oldY==anchorGotoInit&&anchorLongInit!=targetX&&anchorGotoInit!=targetY);
	}
	/**
	 * Applies a finished script row's trailing fields from the end: length-6 event, length-5 next
	 * screen, length-4 and length-3 quest items, length-2 facing or action. stage -1 means no
	 * action is active and is ignored.
	 */
	void finishAction() {
		if(actionKey != SplashCanvas.table[1]) {
			return;
		}
		if(stage==-1) {
			return;	
		}
		int __step = 0;
		try {
		__step++;
		completeQuestItem(actionScript[stage][actionScript[stage].length-4]);
		addQuestItem((byte)actionScript[stage][actionScript[stage].length-3]);
		if(actionScript[stage][actionScript[stage].length-6]>-1) {
			triggerEvent(actionScript[stage][actionScript[stage].length-6], true);
			if(stage==78) {
				triggerEvent(8, true);
			}
		}
		if(stage==37) {
			addTip("杨文谦手机被抢");
		}  else if(stage==81) {
			mode = 1;
		}  else if(stage==90) {
			triggerEvent(10, true); triggerEvent(11, true);
			sortActorsByY();
		}  else if(stage==100) {
			if(levels[0]<2) {
				addTip("<杨文谦>掌握"+GameStrings.duoTable[0][0]);
			}
			levels[0] = 3;
			addTip("<杨文谦>掌握"+GameStrings.duoTable[0][1]);
		}

		__step++;
		activeActor.pendingMove = false;
		isFlashing = false;
		activeActor.endTurn();
		
		short man = actionScript[stage][actionScript[stage].length-2];
		if (man != -1) {
			// Values below 4 are treated as a facing direction and also stored as startDir; larger
			// values only set the action.
			activeActor.startDir = activeActor.facing = man < 4 ? man : activeActor.facing;
			activeActor.setAction(man);
		} else {
			activeActor.setAction(activeActor.facing);
		}
		
		if(actionScript[stage][6]==6) {//加入
			if(actionScript[stage][7]!=-1) {
				player.setAction(actionScript[stage][7]);
			}
		} else if(actionScript[stage][6]==7) {//离开
			if(actionScript[stage][7]!=-1) {
				player.setAction(actionScript[stage][7]);
			}
			partnerActor.removed = true;
		}
		__step++;
		inBattle = false;
		activeActor.ignoreCollision = false;
		// A pending screen change freezes the camera, because target and anchor are set to its
		// current offset. Otherwise control returns to the player and the camera pans back from
		// its current offset.
		if (actionScript[stage][actionScript[stage].length-5] != -1 && nextScreen == -1)	{
			nextScreen = actionScript[stage][actionScript[stage].length-5];
			activeActor.offsetX = targetX = anchorLongInit = camera.offsetX;
			activeActor.offsetY = targetY = anchorGotoInit = camera.offsetY;
		} else {
			player.partner = player.occupant;
			if (man == -1) {
				activeActor.endTurn();
			}
			anchorLongInit = camera.offsetX;
			anchorGotoInit = camera.offsetY;
			activeActor = player;
			activeActor.ignoreCollision = true;
			activeActor.centerCamera(activeActor.pixelX, activeActor.pixelY);
			targetX = activeActor.offsetX;
			targetY = activeActor.offsetY;
			activeActor.offsetX = anchorLongInit;
			activeActor.offsetY = anchorGotoInit;
			// Dialogue rows with index 9 equal to 1 turn the talked-to actor into kind 2 and enter
			// state 8; all other rows drop the partner reference.
			if (actionType == 1
					&& actionScript[stage][9] == 1) {
				stage = -1;
				player.partner.kind = 2;
				stage = -1;
				player.occupant = null;
				switchMode(8);
			} else {
				player.partner = null;
			}
			stage = -1;
			player.occupant = null;
		}
		} catch(Exception e) {
			System.out.println("setActionEndErro="+__step);
		}
	}
	/**
	 * eventData rows: index 1 is a toggle flag, and from index 2 on are actor type codes. With
	 * flag 0 the listed actors are always removed. With flag 1 they are shown when isSet is true
	 * and removed otherwise. Only isSet flips the flag afterwards.
	 */
	void triggerEvent(int mapEvent, boolean isSet) {
		if(battleGate != SplashCanvas.table[5]) {
			return;
		}
		int __step = 0;
		try {
		if(mapEvent == -1) {
			return;
		}
		__step = 1;
		for(int i = 0; i<actorCount;i++) {
			for(int j = 2; j<eventData[mapEvent].length;j++) {
				__step = 2;
				if(actors[i].typeCode == eventData[mapEvent][j]) {
					if(eventData[mapEvent][1]==0) {
						__step = 3;
						actors[i].removed = true;
						actors[i].clearTarget(actors[i].pixelX/16, actors[i].pixelY/16);
					} else {
						if(!isSet) {
							__step = 4;
							actors[i].removed = true;
							actors[i].clearTarget(actors[i].pixelX/16, actors[i].pixelY/16);
						} else {
							__step = 5;
							actors[i].removed = false;
							actors[i].setTarget(actors[i].pixelX/16, actors[i].pixelY/16);
						}
					}
				}
			}
		}
		
		__step = 6;
		if(isSet) {
			if(eventData[mapEvent][1] == 0) {
				eventData[mapEvent][1] = 1;
			} else {
				eventData[mapEvent][1] = 0;
			}
		}
		} catch(Exception e) {
			System.out.println("setEventErro="+__step);
			e.printStackTrace();
		}
	}
	/**
	 * Starts script row mapEvent. If the current row leaves the actor in a set pose (length-2 not
	 * -1), its turn is not ended. Index 5 is marked 1 and index 6 selects the action type.
	 */
	void startAction(int mapEvent) {
		if(checkKey7 != SplashCanvas.table[7]) {
			return;
		}
		boolean resetActor;
		int __step = 0;
		try {
		if(mapEvent == -1) {
			return;
		}
		resetActor = true;
		if(stage!=-1) {
			if(actionScript[stage][actionScript[stage].length-2] != -1) {
				resetActor = false;
			}
		}
		__step = 1;
		if(resetActor && actionScript[mapEvent][6] != 2) {
			activeActor.pendingMove = false;
			activeActor.endTurn();
		}
		__step = 2;
		activeActor.addY = activeActor.addX = 0;
		actionScript[mapEvent][5] = 1;
		inBattle = true;
		hasSelection = true;
		stage = mapEvent;
		actionType = actionScript[mapEvent][6];
		nextScreen = -1;
		anchorLongInit = camera.offsetX;
		anchorGotoInit = camera.offsetY;
		activeActor.ignoreCollision = false;
		if(actionType==0) {//走路
			__step = 3;
			for(int i = 0; i<actors.length; i++) {
				if(actors[i].typeCode==actionScript[mapEvent][7]) {
					activeActor = actors[i];
					break;
				}
			}
			atStart = false;
			flags = 0;
			__step = 3;
		} else if(actionType==1) {//对话
			__step = 4;
			if(resetActor) {
				activeActor.endTurn();
			}
			for(int i = 0; i<actors.length; i++) {
				if(actors[i].typeCode==actionScript[mapEvent][8]) {
					activeActor = actors[i];
					player.occupant = activeActor;
					activeActor.centerCamera(activeActor.pixelX, activeActor.pixelY);
					break;
				}
			}
			setDialog(actionScript[mapEvent][7]);
			__step = 5;
		} else if(actionType==2) {
			__step = 6;
			dialogLines2 = null;
			scrollSpeed = 0;
			// Credits start scrolling from offset 265. Out-of-range text indices fall back to
			// entry 3, as in setDialog.
			scrollOffset2 = 265;
			short man3 = 3;
			if(actionScript[mapEvent][7]<dataNames.length) {
				man3 = actionScript[mapEvent][7];
			}
			creditLines = MainMIDlet.wrapText(dataNames[man3], 170, 0, font);
			switchMode(7);
			__step = 7;
		} else if(actionType==3) {
			__step = 8;
			for(int i = 0; i<actors.length; i++) {
				if(actors[i].typeCode==actionScript[mapEvent][7]) {
					activeActor = actors[i];
					break;
				}
			}
			handleMode = true;
			atStart = false;
			flags = 0;
			__step = 9;
		} else if(actionType==4) {
			__step = 10;
			switchMode(7);
			player.pixelX = actionScript[mapEvent][8]*16+8;
			player.pixelY = actionScript[mapEvent][9]*16+12;
			player.setAction(actionScript[mapEvent][10]);
			
			for(int i = 0; i<actors.length; i++) {
				if(actors[i].typeCode==actionScript[mapEvent][11]) {
					activeActor = actors[i];
					activeActor.centerCamera(activeActor.pixelX, activeActor.pixelY);
					camera.offsetX = cameraTarget.offsetX = activeActor.offsetX;
					anchorLongInit = camera.offsetX;
					camera.offsetY = cameraTarget.offsetY = activeActor.offsetY;
					anchorGotoInit = camera.offsetY;
					sortActorsByY();
					break;
				}
			}
			targetPage = actionScript[mapEvent][12];
			__step = 11;
		} else if(actionType==6) {//加入
			__step = 14;
			activeActor = partnerActor;
			partnerActor.removed = false;
			partnerActor.pixelX = player.pixelX;
			partnerActor.pixelY = player.pixelY;
			atStart = false;
			flags = 0;
			// Join and leave rows are rewritten to type 0 so runGame walks the partner along the
			// waypoints like a normal walk.
			actionType = 0;
			__step = 15;
		} else if(actionType==7) {//离开
			__step = 16;
			activeActor = partnerActor;
			atStart = false;
			flags = 0;
			actionType = 0;
			__step = 17;
		} else if(actionType==8) {//声波
			isShengBo = 0;
			isFlashing = true;
			xFlashing = actionScript[mapEvent][8]*16+12;
			yFlashing = actionScript[mapEvent][9]*16;
		}
		__step = 18;
		activeActor.ignoreCollision = true;
		activeActor.centerCamera(activeActor.pixelX, activeActor.pixelY);
		targetX = activeActor.offsetX;
		targetY = activeActor.offsetY;

		} catch(Exception e) {
			System.out.println("startActionErro="+__step);
			e.printStackTrace();
		}
	}
	/**
	 * Each parsed page's first line starts with a code letter. 'A' gives 0, 'B' gives 1, and the
	 * letter is stripped from the text. The first page shows at most two lines.
	 */
	void setDialog(int man) {
		if(actionKey != SplashCanvas.table[1]) {
			return;
		}
		int __step = 0;
		try {
			dialogIndex = mapY = 0;
			
			int man3 = 3;
			if(man<dataNames.length) {
				man3 = man;
			}
			dialogPages = MainMIDlet.parseDialog(dataNames[man3], 192)[0];
			dialogCodes = new int[dialogPages.length];
			__step++;
			for(int i = 0; i<dialogCodes.length; i++) {
				dialogCodes[i] = (int)((dialogPages[i][0]).charAt(0)-'A');
				dialogPages[i][0] = dialogPages[i][0].substring(1);
			}
			__step++;
			dialogLines = new String[dialogPages[0].length>2?2:dialogPages[0].length];
			for(int i = 0; i<dialogLines.length; i++) {
				dialogLines[i] = dialogPages[0][i];
			}
			__step++;
			screenState = 9;
			} catch(Exception e) {
				System.out.println("setDialogErro="+__step+"isShengBo="+isFlashing);
			}
	}
	/**
	 * Indices above itemNames.length are silver: index minus length is added. Index equal to the
	 * length or negative does nothing. mode 1 buys at itemData[index][8], mode 2 only announces
	 * the gain. The bag keeps ids in row 0 and counts in row 1, and grows by one column for a new
	 * id.
	 */
	void addItem(int index,  int mode) {
		if(guardKey2 != SplashCanvas.table[2]) {
			return;
		}
		if(index>itemNames.length) {
			silver+=index-itemNames.length;
			if(mode==2) {
				addTip("获得银两"+(index-itemNames.length)+"两");
			}
			return;
		} else if(index==itemNames.length || index<0) {
			return;
		}
		if(mode==1) {
			if(silver<itemData[index][8]) {
				addTip("银两不足");
				return;
			}
			addTip("购得 <"+itemNames[index]+">/"+"花费银两"+itemData[index][8]+"两");
			silver-=itemData[index][8];
		} else if(mode==2) {
			addTip("获得 <"+itemNames[index]+">");
		}
		if(bagItems == null) {
			bagItems = new short[2][1];
			bagItems[0][0] = (short)index;
			bagItems[1][0] = 1;
			buildCategories();
			return;
		}
		for(int i = 0; i<bagItems[0].length; i++) {
			if(bagItems[0][i]==index) {
				bagItems[1][i]++;
				buildCategories();
				return;
			}
		}
		short[][] items2 = new short[2][bagItems[0].length+1];
		System.arraycopy(bagItems[0], 0, items2[0], 0, bagItems[0].length);
		System.arraycopy(bagItems[1], 0, items2[1], 0, bagItems[1].length);
		items2[0][bagItems[0].length] = (short)index;
		items2[1][bagItems[1].length] = 1;
		bagItems[0] = items2[0];
		bagItems[1] = items2[1];
		buildCategories();
	}
	/**
	 * mode2 is an item id; mode selects the player (0) or the partner (1) and the equipment slot.
	 * Types 0–5 equip the item and return the old slot id to the bag. Type 6 restores stats,
	 * clamped to the ratings; for subtype 2 or 5 the amounts are percentages. Selling pays one
	 * third of the price.
	 */
	void useItem(int mode2, int actionMode, int mode) {
		if(bagKey != SplashCanvas.table[0]) {
			return;
		}
		int __step = 0;
		try  {
		if(bagItems == null || mode2 < 0) {
			return;
		}
		__step++;
		int index = -1;
		for(int i = 0; i<bagItems[0].length; i++) {
			if(bagItems[0][i]==mode2) {
				index = i;
				break;
			}
		}
		if(index == -1) {
			return;
		}
		__step++;
		MapCharacter man55 = player;
		if(mode==1) {
			man55 = partnerActor;
		}
		if(actionMode==0) {//使用
			if(itemData[mode2][0]>6) {
				return;
			} else if(itemData[mode2][0]==6) {
				if(itemData[mode2][7]==2 || itemData[mode2][7]==5) {
					
					man55.attackValue += (itemData[mode2][5])*man55.attackRating/100;
					man55.defenseValue += (itemData[mode2][6])*man55.defenseRating/100;
				} else {
					man55.attackValue += (itemData[mode2][5]);
					man55.defenseValue += (itemData[mode2][6]);
				}
				
				
				if(man55.attackValue>man55.attackRating) {
					man55.attackValue = man55.attackRating;
				}
				if(man55.defenseValue>man55.defenseRating) {
					man55.defenseValue = man55.defenseRating;
				}
				Fighter man2 = enemyHero;
				if(man55.shapeIndex == 1) {
					man2 = menuSecond;
				}
				if(man2!=null) {
					if(itemData[mode2][7]==2 || itemData[mode2][7]==5) {
						
						man2.hp += itemData[mode2][5]*man2.maxHp/100;
						man2.mp += itemData[mode2][6]*man2.maxMp/100;
					} else {
						man2.hp += itemData[mode2][5];
						man2.mp += itemData[mode2][6];
					}
					
					if(man2.hp>man2.maxHp) {
						man2.hp = man2.maxHp;
					}
					if(man2.mp>man2.maxMp) {
						man2.mp = man2.maxMp;
					}
				}
			} else if(itemData[mode2][0]<6) {//装备
				
				int actor = 0;
				

				if(itemData[mode2][0]==0||itemData[mode2][0]==1) {

					
					actor = accessoryIds[mode];
					accessoryIds[mode] = mode2;
				} else if(itemData[mode2][0]==2) {
					actor = atkArray[mode];
					atkArray[mode] = mode2;
				} else if(itemData[mode2][0]==3) {
					actor = armorIds[mode];
					armorIds[mode] = mode2;
				} else if(itemData[mode2][0]==4) {
					actor = bootSlots[mode];
					bootSlots[mode] = mode2;
				} else if(itemData[mode2][0]==5) {
					actor = bootIds[mode];
					bootIds[mode] = mode2;
				}
				recalcActor(man55);
				
				addItem(actor, 0);
			}
		} else if(actionMode==1) {//出售
			if(itemData[mode2][0]>6 || itemData[mode2][8]<0) {
				addTip("任务物品，/不可出售！");
				return;
			}
			addTip("售出 <"+itemNames[mode2]+">/"+"得到银两"+itemData[mode2][8]/3+"两");
			silver+=itemData[mode2][8]/3;
		}
		__step++;
		int items2new = 0;
		for(int i = 0; i<bagItems[0].length; i++) {
			if(bagItems[0][i]==mode2) {
				bagItems[1][i]--;
			}
			// Columns whose count hits zero are dropped when the bag is rebuilt; an empty bag
			// becomes null.
			if(bagItems[1][i]!=0) {
				items2new++;
			}
		}
		__step++;
		if(items2new==0) {
			bagItems = null;
			buildCategories();
			return;
		}
		short[][] itemCounts2 = new short[2][items2new];
		for(int i = 0, j = 0; i<bagItems[0].length; i++) {
			if(bagItems[1][i]==0) {
				continue;
			}
			itemCounts2[0][j] = bagItems[0][i];
			itemCounts2[1][j] = bagItems[1][i];
			j++;
		}
		__step++;
		bagItems = itemCounts2;
		buildCategories();
		} catch(Exception e) {
			System.out.println("Erro="+__step);
		}
	}
	/**
	 * Recomputes ratings from equipment but keeps current attack, defense and animFrame, clamping
	 * the kept values to the new ratings.
	 */
	void recalcActor(MapCharacter man55) {
		if(battleGate != SplashCanvas.table[5]) {
			return;
		}
		int attackValue = man55.attackValue;
		int defenseValue = man55.defenseValue;
		int age = man55.animFrame;
		man55.computeStats(man55.faceDir);
		man55.attackValue = attackValue;
		man55.defenseValue = defenseValue;
		man55.animFrame = age;
		if(man55.attackValue>man55.attackRating) {
			man55.attackValue = man55.attackRating;
		}
		if(man55.defenseValue>man55.defenseRating) {
			man55.defenseValue = man55.defenseRating;
		}
	}
	void applyActorBonus(MapCharacter actor, int index) {
		if(guardKey3 != SplashCanvas.table[3]) {
			return;
		}
		actor.bodyHeight += itemData[index][1];
		actor.headOffset += itemData[index][2];
		actor.attackBase += itemData[index][4];
		actor.defenseBase += itemData[index][3];
	}
	void applyStatsBonus(Fighter actor, int index) {
		if(checkKey7 != SplashCanvas.table[7]) {
			return;
		}
		actor.speed += itemData[index][1];
		actor.defense += itemData[index][2];
		actor.strength += itemData[index][4];
		actor.magic += itemData[index][3];
	}
}
