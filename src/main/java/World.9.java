import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class World {
	private static int loadCount,slotCount,lastLevel;private static String message;

	private static int lastKey2=-1;private static boolean flagA,flagB;

	private static boolean[]flags;

	private static boolean dirty2;

	private static Sprite2 activeMenu;

	private static Sprite2 backSprite;

	private static Sprite2 backdrop;

	private static Sprite2 enemyFrameD;

	private static Sprite2 cursorSelect;

	private static Sprite2 barCap;

	private static Sprite2[]frameList;

	private static int pendingAction =-1,fadeStep,fadeSpeed;

	private static boolean soundEnabled;

	public static int selectedIndex =-1;

	public static boolean[]unlockedFlags;

	public static final int playerHash="player".hashCode();

	private static int blockSize;

	private static Hashtable itemIndex;

	private static Hashtable backupStates;

	private static int[][][]mapLayers;

	private static Vector pendingEvents;

	private static Vector activeFlags;

	private static int[]activeScript2;

	private static int[]blockIndex;

	private static Sprite altCursorSprite;

	private static boolean dirtyFlag2,hasDialog;

	public static boolean cutsceneActive;

	private static boolean hardMode,alarmOn;

	private static int[]spriteFlags;

	private static MapObject companionActor;public static MapObject enemyActor,cursorActor;
	 private static boolean dashFlag;

	public static MapObject playerActor;

	public static ActorList activeActors;

	private static ActorList activeLayers;
	private static MapObject activeLayer,activeUnit;

	private static Hashtable actorGroups;

	public static Hashtable animationMap,cacheTable;

	private static Vector entries;

	public static int[]levelSizes;

	public static boolean fastForward;

	private static int[]goalCounts;

	private static int barTop;
	public static int viewHeight;private static int blockId;
	public static int activeButton;

	private static int phase,phaseTimer;

	private static boolean isAlerted;

	private static int bonusScore;

	private static int boostMeter,endX;

	private static boolean pendingSound;

	private static byte difficulty;
	private static boolean[]spriteVisible;

	private static boolean isSaved,hintShown;

	private static byte lastInput;

	public static short[]itemCounts;
	private static byte[]saveBytes;

	private static boolean[]blockedFlags;

	private static String[]labels;

	private static boolean[]seenFlags;

	private static short[][]frameTable;

	private static short[]attackPower,defense,speed,heights;

	private static char[][]textColumns;

	public static byte alphaLevel;

	private static byte[]saveData;
	private static boolean[]featureFlags;

	private static boolean demoNoticeDone,inRecordWrite,hasRecord2;private static GameCanvas canvas;
	public static GameMIDletSTRANDED2 midlet;
	public static Display display;
	public static int screenWidth;private static int defaultSlot;private static int activeSlot;
	// bit flags start at byte offset 4
	private static boolean testBit(byte[]p4,int p5){
  		// Bits are LSB-first within each byte. p5=10 tests byte 5 with mask 4.
  		if((p4[4+(p5/8)]&(1<<(p5%8)))!=0)return true;
  		return false;
  	}
	// big-endian unsigned 16-bit value stored at bytes 2..3
private static int readUnsignedShort2(byte[]buffer){
  		// The short cast and &65535 keep the value unsigned, so bytes 0x12,0x34 give 4660 and
  		// 0xFF,0xFF give 65535 rather than -1.
  		int r0_1=buffer[2];
        r0_1=r0_1<<8&65280;
  		int r1_1=buffer[3];
        r0_1=r0_1|(r1_1&255);
  		r0_1=(short)r0_1;
  		return r0_1&65535;
  	}
public static GameCanvas initCanvas(){
		GameCanvas r0=canvas=new GameCanvas();
  		display=Display.getDisplay(midlet);
  		String r1=midlet.getProperty("Glu-Canvas-Variance","0");
  		// A non-numeric property value throws NumberFormatException out of this method.
  		topOffset=Integer.parseInt(r1);
  		int r2=canvas.getWidth();
  		resize(r2,canvas.getHeight());
  		return r0;
	}private static int topOffset;
	private static int eventCounter;private static boolean altLabel;private static Stack undoStack;static byte[][]stringTable;
/**
 * Parses slot 1 in a fixed field order that must match the writer byte for byte. Any exception
 * drops the rest silently, yet the camera and phase reset below still run.
 */
private static void loadLevel2(int p8){
		loadSlot(1);
  		try{
	  		DataInputStream r1=new DataInputStream(new ByteArrayInputStream(saveData));
	  		int r6=r1.readByte();
	  		int r7=r1.readByte();
	  		blockId=r6;
	  		itemCounts=readShortArray2(r1);
	  		attackPower=readShortArray2(r1);
	  		defense=readShortArray2(r1);
	  		speed=readShortArray2(r1);
	  		heights=readShortArray2(r1);
	  		seenFlags=readBooleanArray(r1);
	  		int r2=r1.readByte();
	  		frameTable=new short[r2][];
	  		int r0=0;
	  		while(r0<frameTable.length){
	  			frameTable[r0]=readShortArray2(r1);
	  			r0++;
	  		}
	  		saveBytes=readByteArray(r1);
	  		blockedFlags=readBooleanArray(r1);
	  		cutsceneActive=false;
	  		spriteVisible=readBooleanArray(r1);
	  		isAlerted=r1.readBoolean();
	  		phase=r1.readInt();
	  		bonusScore=r1.readInt();
	  		hardMode=r1.readBoolean();
	  		if(hardMode){
	  			r2=98;
	  		}else{
	  			r2=0;
	  		}
	  		boostMeter=r2;
	  		pendingSound=r1.readBoolean();
	  		endX=r1.readInt();
	  		isSaved=r1.readBoolean();
	  		hintShown=r1.readBoolean();
	  		alarmOn=r1.readBoolean();
	  		dashFlag=r1.readBoolean();
	  		spriteFlags=readIntArray(r1);
	  		difficulty=r1.readByte();
	  		fastForward=r1.readBoolean();
	  		goalCounts=readIntArray(r1);
	  		lastInput=r1.readByte();
	  		byte r2_1=r1.readByte();
	  		int r4=0;
	  		while(r4<r2_1){
	  			int r5=r1.readInt();
	  			int r6_1=r1.readInt();
	  			Integer r0_1=new Integer(r5);
	  			Integer r1_1=new Integer(r6_1);
	  			itemIndex.put(r0_1,r1_1);
	  			r4++;
	  		}
	  		byte r2_2=r1.readByte();
	  		int r4_1=0;
	  		while(r4_1<r2_2){
	  			int r5_1=r1.readInt();
	  			int[]r6_2=readIntArray(r1);
	  			Integer r0_3=new Integer(r5_1);
	  			cacheTable.put(r0_3,r6_2);
	  			r4_1++;
	  		}
	  		// These byte pairs are read only to keep the stream aligned, and the values are
	  		// discarded.
	  		byte r2_3=r1.readByte();
	  		int r4_2=0;
	  		while(r4_2<r2_3){
	  			r1.readByte();
	  			r1.readByte();
	  			r4_2++;
	  		}
	  		byte r2_4=r1.readByte();
	  		int r4_3=0;
	  		while(r4_3<r2_4){
	  			byte r3=r1.readByte();
	  			byte r2_5=r1.readByte();
	  			Vector r0_6=new Vector();
	  			int r5_2=0;
	  			while(r5_2<r2_5){
	  				int[]r6_5=readIntArray(r1);
	  				r0_6.addElement(r6_5);
	  				// Only groups equal to activeButton touch live actors. Sprite 86 also
	  				// collapses the actor's size and anchor to zero.
	  				if(r3==activeButton){
	  					MapObject r1_2=findActor(activeLayers,r6_5[0],r6_5[1],r6_5[2]);
	  					if(r1_2!=null){
	  						r1_2.resetSprite(r6_5[3]);
	  						if(r6_5[3]==86){
	  							r1_2.width=0;
	  							r1_2.height=0;
	  							r1_2.anchorX=0;
	  							r1_2.anchorY=0;
	  						}
	  					}
	  				}
	  				r5_2++;
	  			}
	  			Integer r1_5=new Integer(r3);
	  			animationMap.put(r1_5,r0_6);
	  			r4_3++;
	  		}
	  		// Skips one byte so the following count lines up.
	  		r1.readByte();
	  		int r2_6=r1.readByte();
	  		entries=new Vector();
	  		int r0_9=0;
	  		while(r0_9<r2_6){
	  			int[]r1_7=readIntArray(r1);
	  			Vector r2_7=entries;
	  			int[] r3_2;
	  			// An empty saved array is stored as null but still appended, so indexes in entries
	  			// stay aligned with the saved order.
	  			if(r1_7.length==0){
	  				r3_2=null;
	  			}else{
	  				r3_2=r1_7;
	  			}
	  			r2_7.addElement(r3_2);
	  			r0_9++;
	  		}
	  		pendingEvents=new Vector();
	  		activeFlags=new Vector();
	  		loadBlock(blockId);
	  		byte r2_8=r1.readByte();
	  		int r4_4=0;
	  		while(r4_4<r2_8){
	  			int[]r5_3=readIntArray(r1);
	  			int r0_10=r5_3[0];
	  			int[][]r3_3=findTemplate(r0_10,true);
	  			// findTemplate returns the stored array itself, so this overwrites row 0 of the
	  			// shared template with the saved state.
	  			r3_3[0]=r5_3;
	  			activeFlags.addElement(r3_3);
	  			r4_4++;
	  		}
	  		byte r2_9=r1.readByte();
	  		int r4_5=0;
	  		while(r4_5<r2_9){
	  			int[]r5_4=readIntArray(r1);
	  			int r0_12=r5_4[0];
	  			int[][]r3_5=findTemplate(r0_12,true);
	  			r3_5[0]=r5_4;
	  			// Events that already have a record are not queued again.
	  			if(!hasRecord(r5_4[0]))pendingEvents.addElement(r3_5);
	  			r4_5++;
	  		}
	  		byte r2_10=r1.readByte();
	  		int r4_6=0;
	  		while(r4_6<r2_10){
	  			MapObject r5_5=MapObject.deserialize(r1,true);
	  			// Objects whose motionData[4] equals blockSize are read and dropped.
	  			if(r5_5.motionData[4]!=blockSize){
	  				registerSprite(r5_5,r5_5.motionData[4]);
	  				addToGroup(r5_5,r5_5.attributes[0]);
	  				// The player is recognised by motionData[4] equal to the hash of "player".
	  				if(r5_5.motionData[4]==playerHash){
	  					playerActor=r5_5;
	  					r5_5.motionData[5]=300;
	  					MapObject r0_18=playerActor;
	  					r0_18.refreshAnimation();
	  				}
	  			}
	  			r4_6++;
	  		}
	  		byte r2_11=r1.readByte();
	  		int r4_7=0;
	  		while(r4_7<r2_11){
	  			byte r5_6=r1.readByte();
	  			byte r2_12=r1.readByte();
	  			int r3_7=0;
	  			while(r3_7<r2_12){
	  				int[]r6_10=readIntArray(r1);
	  				MapObject r0_25=MapObject.createAtPixel(4,r6_10[2],r6_10[3]);
	  				r0_25.motionData[0]=r6_10[1];
	  				r0_25.resetSprite(r6_10[0]);
	  				addToGroup(r0_25,r5_6);
	  				r3_7++;
	  			}
	  			r4_7++;
	  		}
	  		loadLevel(r7);
	  		r1.close();
	  		saveData=null;
  		}catch(Exception r0_29){
  		}
  		// Runs even when parsing failed, so the camera follows playerActor from the previous
  		// state.
  		activeLayer=playerActor;
  		updateCamera(true);
  		startPhaseA(false);
  	}private static void addToGroup(MapObject p4,int p5){
		byte r0_1;
  		// Group ids are stored in a byte, so only -128..127 round-trip and compare correctly in
  		// moveToGroup.
  		if(activeButton==p5)addActor(p4,true);
  		Vector r2_1;
  		Integer r0=new Integer(p5);
  		if(actorGroups.containsKey(r0)){
	  		Integer r0_2=new Integer(p5);
	  		r2_1=(Vector)actorGroups.get(r0_2);
  		}else{
	  		r2_1=new Vector();
	  		Integer r0_3=new Integer(p5);
	  		actorGroups.put(r0_3,r2_1);
  		}
  		r2_1.addElement(p4);
  		r0_1=(byte)p5;
  		p4.attributes[0]=r0_1;
  	}
private static void moveToGroup(MapObject p6,int p7){
		Vector r1,r3;
  		int r0;
  		int r2=p6.attributes[0];
  		// Same group is a no-op. Otherwise at most one of remove or add runs, because the old and
  		// new groups differ.
  		if(r2==p7)return;else{
		    r0=p6.attributes[0];
		  	if(r0==activeButton)removeActor(p6,true);else if(p7==activeButton)addActor(p6,true);
  		}
		Integer r0_1=new Integer(p6.attributes[0]);
		r1=(Vector)actorGroups.get(r0_1);
		if(r1!=null)r1.removeElement(p6);
		Integer r0_2=new Integer(p7);
		r3=(Vector)actorGroups.get(r0_2);
		if(r3==null){
		  	r3=new Vector();
			Integer r0_3=new Integer(p7);
			actorGroups.put(r0_3,r3);
		}
		r3.addElement(p6);
		p6.attributes[0]=(byte)p7;
  	}private static void positionPlayer(int p1,int p2,int p3,int p4,int p5,int p6,int p7,int p8,boolean p9){
		eventCounter=0;
		loadLevel(p5);
		moveToGroup(playerActor,p5);
		// When all four bounds are -1 the player is placed by cell. Otherwise it is positioned in
		// 24-pixel tiles in 10-bit fixed point, where cell 3 is 73728.
		if(p1==-1&&p2==-1&&p3==-1&&p4==-1){

			MapObject ma=playerActor;
			int x=p6;
			int y=p7;
			ma.setCellX(x);
			ma=playerActor;
			ma.setCellY(y);
		}else{
			int r0_1=playerActor.posX;
			int r2_1=playerActor.posY;
			playerActor.setPosX(p7*24<<10);
			playerActor.setPosY(p6*24<<10);
			// Facing 0 or 4 keeps the X offset relative to column p2 and centres Y. Other facings
			// keep the Y offset relative to row p1 and centre X. 12288 is half a tile.
			if(p8!=0&&p8!=4){
				playerActor.shiftY(r2_1-(p1*24<<10));
				playerActor.shiftX(12288);
			}else{
				playerActor.shiftX(r0_1-(p2*24<<10));
				playerActor.shiftY(12288);
			}
			// The clamp runs from the target rectangle's near edge minus the anchor plus one pixel
			// (1024) to its far edge plus the anchor minus one pixel.
			int r0_9=(p7*24<<10)-playerActor.anchorX;
			r0_9+=1024;
			int r1_7=(p7+(p4-p2)+1)*24<<10;
			r1_7=(r1_7+playerActor.anchorX)-1024;
			int r2_9=(p6*24<<10)-playerActor.anchorY;
			r2_9+=1024;
			int r3_5=(p6+(p3-p1)+1)*24<<10;
			r3_5=(r3_5+playerActor.anchorY)-1024;
			playerActor.setPosX(Math.max(playerActor.posX,r0_9));
			playerActor.setPosX(Math.min(playerActor.posX,r1_7));
			playerActor.setPosY(Math.max(playerActor.posY,r2_9));
			playerActor.setPosY(Math.min(playerActor.posY,r3_5));
		}
		if(p9){
			playerActor.stop();
			playerActor.setFacing(p8);
		}else playerActor.refreshAnimation();
			updateCamera(true);
			collectActiveLayers(activeActors);
			if(p9)startPhaseA(false);
			// levelFlags has five entries per level, and entry 1 enables the one-time bubble
			// below.
			boolean r0_22=GameData.levelFlags[(p5*5)+1]==1;
			if(hardMode&&pendingSound&&r0_22){
				String r0=readString(570360188);
				showSpeechBubble(r0,playerHash,true);
				// Clearing pendingSound keeps the bubble from showing twice.
				pendingSound=false;
			}
	}private static void releaseInteraction(){
  		if(activeUnit!=null){
	  		if(activeUnit.kind==1&&GameData.actorTable[activeUnit.attributes[7]][1]==0)activeUnit.sprite.playSound(GameData.actorTable[activeUnit.attributes[7]][10],true);
	  		activeFlags.removeElement(activeUnit.scripts[0]);
  		}
  		activeUnit=null;
  		activeLayer=playerActor;
  		hasDialog=false;
  		setSoftLabels(0);
  	}public static int[][]findTemplate(int p4,boolean p5){
	  		int r0=0;
	  		while(r0<mapLayers.length){
		  		// The first pass matches the exact id in row[0][0]. The second accepts id +
		  		// 10000*k for k from 0 to blockId, but only if row[0][2] is 1. For p4=42 and
		  		// blockId 2 it accepts 42, 10042 and 20042.
		  		if(mapLayers[r0]!=null&&mapLayers[r0][0][0]==p4)return mapLayers[r0];
		  		r0++;
	  		}
	  		r0=0;
	  		while(r0<mapLayers.length){
		  		if(mapLayers[r0]!=null){
			  		int r1=0;
			  		while(r1<=blockId){
						if(mapLayers[r0][0][0]==(((10000*r1)+p4))&&mapLayers[r0][0][2]==1)return mapLayers[r0];
				  		r1++;
			  		}
		  		}
		  		r0++;
	  		}
	  		// Ids above 10000 carry their block in the ten-thousands, so 20042 loads from block 2.
	  		if(p5&&p4>10000)return loadRecord(p4,p4/10000);
	  		return null;
  	}private static int[]toIntArray(Vector p5){
	  		int[]r0_1=new int[p5.size()];
	  		int r1_0=0;
	  		while(r1_0<r0_1.length){
		  		Object r2_0=p5.elementAt(r1_0);
		  		r0_1[r1_0]=((Integer)r2_0).intValue();
		  		r1_0++;
	  		}
	  		return r0_1;
  	}public static int indexOfByte(byte[]p4,int p5){
	  		// -1 is never searched. p5 is compared against signed bytes, so 128..255 never match.
	  		if(p5!=(-1)){
		   		int r0=0;
		   		while(r0<p4.length){
			   		if(p5==p4[r0])return r0;
			   		r0++;
		   		}
		   		return -1;
	  		}
	  		return -1;
	  	}
public static boolean rectOverlaps(int p5,int p6,int p7,int p8,int p9,int p10,int p11,int p12){
		// Edges are inclusive, so rectangles that only touch count as overlapping.
		if(p9+p11<p5||p9>p5+p7|| p10+p12<p6||p10
                >p6+p8)return false;
		return true;
	}
	  	public static boolean pointInRect(int x,int y,int rx,int ry,int rw,int rh){
		if(x>=rx&&x<=rx+rw&&y>=ry&&y
                <=ry+rh)return true;
		return false;
	}private static void startPhaseB(boolean p1){
		// Passing true skips the timed phase and jumps straight to its end state.
		if(p1){
			phase=3;return;
		}phaseTimer=0;
		phase=2;
  	}private static void startPhaseA(boolean p1){
		if(p1){
			phase=0;return;
		}phaseTimer=0;
		phase=1;
  	}private static void tickPhase(){
			// Phases 1 and 2 are timed. After six ticks, 1 ends in 0 and 2 ends in 3, releasing
			// activeScript2 by setting its index 6 to -1.
			if(phase==1||phase==2){
				if(phaseTimer>5){
					 int r0=phase;
					 if(activeScript2!=null){
						 activeScript2[6]=(-1);
						 activeScript2=null;
					}if(r0==1)isAlerted=false;
					 if(phase==1)phase=0;else if(phase==2)phase=3;return;
				}phaseTimer++;
		}}private static void paintWorld(Graphics p3){
			pushClip(p3);
			p3.setClip(0,barTop,screenWidth,viewHeight);
			// Only phase 3 paints, filling the view with bonusScore as the colour. The clip is
			// restored afterwards.
			if(phase==3)fillScreen(p3,bonusScore);
			popClip(p3);
	  }private static void fillColorRect(Graphics g,int color,int x,int y,int w,int h){
	  	// Only the width is clamped, so x plus width can still exceed the screen.
	  	if(w>screenWidth)w=screenWidth;
	  	int r0_1=color&0xFF000000;
	  	int r1_0=color&0xFFFFFF;
	  	// Partial alpha is forced opaque, so 0x80FF0000 becomes 0xFFFF0000. Alpha 0 and 0xFF pass
	  	// unchanged.
	  	if(r0_1!=(-16777216)&&r0_1!=0)r0_1=r1_0|0xFF000000;else r0_1=color;
	  	g.setColor(r0_1);
	  	g.fillRect(x,y,w,h);
  	}public static int fromFixed(int p2){
  		return p2;
  	}
public static int toFixed(int p2){
  		return p2;
  	}
	// fixed point with 10 fractional bits
public static int mulFixed(int p5,int p6){
		// Uses a 64-bit product so two values near 2^20 don't overflow before the shift. For
		// 1.5*2.0: 1536*2048>>10 = 3072.
		long r0=p5;
  		long r4=p6;
  		r0*=r4;
  		r0>>=10;
  		return (int)r0;
  	}
private static int divFixed(int p5,int p6){
  		// A zero divisor throws ArithmeticException.
  		long r0=((long)p5)<<10;
  		r0/=(long)p6;
  		return (int)r0;
  	}public static int scaleFixed(int p5,int p6,int p7){
		int r1=mulFixed(p5,p7);
		int r2=mulFixed(p7,p7);
		// Returns p5*p7 + 0.5*p6*p7^2, where 512 is 0.5. With p5=1024, p6=2048 and p7=2048 this
		// gives 2048 + 4096 = 6144, which is 6.0.
		return r1+mulFixed(mulFixed(512,p6),r2);
  	}private static void spawnAtTile(MapObject p11){
  		int r0=0;
  		// triggerTable rows are 10 shorts. Column 0 is the variant, column 8 is 0 for normal or 1
  		// for hard, and column 1 is the unit type, with -1 meaning none. Only the first matching
  		// row spawns, one cell left of p11.
  		while(r0<(GameData.triggerTable.length/10)){
	  		short r3=GameData.triggerTable[r0*10];
	  		short r2=GameData.triggerTable[(r0*10)+8];
	  		int r3_0=p11.variant;
	  		if(r3==r3_0)if((r2==0&&!hardMode)||(r2==1&&hardMode)){
		  		short r3_1=GameData.triggerTable[(r0*10)+1];
		  		if(r3_1!=(-1)){
			  		int r4=activeButton;
			  		int r5=p11.getCellY();
			  		int r6=p11.getCellX();
			  		MapObject r1=createUnit(r3_1,r4,r5,r6-1);
			  		boolean[]r2_0=r1.flags;
			  		r2_0[0]=true;
			  		r1.variant=r0;
			  		addActor(r1,false);
					return;
		 }
  		}r0++;}
  	}private static boolean saveSlot(int p7){
	  		try{
		  		// Slots 1 and 2 are stored as a 16-bit length plus bytes, with null stored as
		  		// length 0. Other slots write nothing but still return true.
		  		if(p7==0)saveState();else if(p7==1||p7==2){
			  		ByteArrayOutputStream r2=new ByteArrayOutputStream();
			  		DataOutputStream r0=new DataOutputStream(r2);
			  		if(saveData==null)r0.writeShort(0);else{
				  		int r3=saveData.length;
				  		// loadSlot reads this length as signed, so data of 32768 bytes or more
				  		// fails to load back.
				  		r0.writeShort(r3);
				  		r0.write(saveData);
			  		}byte[]r2_1=r2.toByteArray();
			  		writeRecordStore(p7,1,r2_1);
		  		}
		  		return true;
	  		}catch(Exception r0_1){
		  		return false;
	  		}
  		}private static void loadSlot(int p7){
  		try{
  			DataInputStream r1;
  			// Slot 0 holds four booleans in a fixed order. If it can't be read, the store is
  			// deleted and altLabel falls back to false.
  			if(hasRecordStore(p7))if(p7==0){
		  		byte r2=0;
		  		if(hasRecordStore(0))try{
			  		byte[]r3=readRecordStore(0,1);
			  		ByteArrayInputStream r4=new ByteArrayInputStream(r3);
			  		r1=new DataInputStream(r4);
			  		altLabel=r1.readBoolean();
			  		demoNoticeDone=r1.readBoolean();
			  		inRecordWrite=r1.readBoolean();
			  		hasRecord2=r1.readBoolean();
			  		r2=1;
		  		}catch(IOException r0_0){
			  		try{
			  		RecordStore.deleteRecordStore(recordStoreName(0));
			  		}catch(Exception r0_2){
			  		}
		  	}if(r2==0)altLabel=false;
		  	boolean[]r1_1=featureFlags;
		  	// With featureFlags[2] set, activeSlot comes from the first byte of store 3 when it
		  	// exists.
		  	if(r1_1[2]){
			  	if(hasRecordStore(3))activeSlot=readRecordStore(3,1)[0];else activeSlot=defaultSlot;return;
		  	}return;
  		}else if(p7==1||p7==2){
	  		byte[]r2_1=readRecordStore(p7,1);
	  		ByteArrayInputStream r3_1=new ByteArrayInputStream(r2_1);
	  		r1=new DataInputStream(r3_1);
	  		// If slot 1 or 2 is missing or unreadable, saveData is left as it was, because every
	  		// exception is swallowed.
	  		int r2_2=r1.readShort();
	  		r2_1=new byte[r2_2];
	  		saveData=r2_1;
	  		byte[]r3_2=saveData;
	  		r1.readFully(r3_2);
	  		r1.close();
	  		r3_1.close();
  	}}catch(Exception r0_7){
  		}
  		}private static void clearSaveData(){
  		try{
	   		// An empty array, not null, marks "no save", which hasSaveData reads as false.
	   		byte[]r1=new byte[0];
	   		saveData=r1;
	   		saveSlot(1);
  		}catch(Exception r0){
	   		r0.printStackTrace();
  		}
  		}private static boolean hasSaveData(){
	   		boolean r0=false;
	   		try{
		   		// A missing record leaves saveData null, so .length throws and the method returns
		   		// false. saveData is cleared afterwards either way.
		   		loadSlot(1);
		   		byte[]r1=saveData;
		   		int r1_0=r1.length;
		   		r0=r1_0>0;
		   		saveData=null;
	   		}catch(Exception r0_2){
	   		}
	   		return r0;
  	}public static void writeBooleanArray(boolean[]p6,DataOutputStream p7)throws IOException{
	  		// Counts are 16-bit, and null is written the same as empty. The readers always return
	  		// arrays, never null.
	  		if(p6==null)p7.writeShort(0);else{
		   		int r0=p6.length;
		   		p7.writeShort(r0);
		   		int r1=0;
		   		while(r1<p6.length){
			   		boolean r0_1=p6[r1];
			   		p7.writeBoolean(r0_1);
			   		r1++;
		   		}
	  		}
  	}public static void writeByteArray(byte[]p5,DataOutputStream p6)throws IOException{
	  		if(p5==null)p6.writeShort(0);else{
		   		int r0=p5.length;
		   		p6.writeShort(r0);
		   		p6.write(p5);
	  		}
  	}private static void writeShortArray(short[]p5,DataOutputStream p6)throws IOException{
	  		int r0=0;
	  		if(p5==null)p6.writeShort(0);else{
		   		int r1=p5.length;
		   		p6.writeShort(r1);
		   		while(r0<p5.length){
			   		int r1_0=p5[r0];
			   		p6.writeShort(r1_0);
			   		r0++;
		   		}
	  		}
  	}public static void writeIntArray(int[]p5,DataOutputStream p6)throws IOException{
	  		int r0=0;
	  		if(p5==null)p6.writeShort(0);else{
		   		int r1=p5.length;
		   		p6.writeShort(r1);
		   		while(r0<p5.length){
			   		int r1_0=p5[r0];
			   		p6.writeInt(r1_0);
			   		r0++;
		   		}
	  		}
  	}public static byte[]readByteArray(DataInputStream p6)throws IOException{
	  		return readBytes(p6,p6.readShort());
  	}private static short[]readShortArray2(DataInputStream p5)throws IOException{
	  		int r0=p5.readShort();
	  		short[]r0_1=new short[r0];
	  		int r1=0;
	  		while(r1<r0_1.length){
		   		int r2=p5.readShort();
		   		r0_1[r1]=(short)r2;
		   		r1++;
	  		}
	  		return r0_1;
  	}public static int[]readIntArray(DataInputStream p2)throws IOException{
	  		short r0=p2.readShort();
	  		int[]r0_1=new int[r0];
	  		int r1=0;
	  		while(r1<r0){
		   		r0_1[r1]=p2.readInt();
		   		r1++;
	  		}
	  		return r0_1;
  	}public static int[][]readIntArray2D(DataInputStream p5)throws IOException{
	  		int r0=p5.readShort();
	  		int[][]r0_1=new int[r0][];
	  		int r1=0;
	  		while(r1<r0_1.length){
		   		short r2=p5.readShort();
		   		// Zero-length rows come back as null, matching how writeIntArray2D writes null
		   		// rows.
		   		if(r2>0){
			   		int[]r3=new int[r2];
			   		r0_1[r1]=r3;
			   		int r3_0=0;
			   		while(r3_0<r2){
				   		int r4=p5.readInt();
				   		r0_1[r1][r3_0]=r4;
				   		r3_0++;
			   		}
		   		}
		   		r1++;
	  		}
	  		return r0_1;
  	}public static boolean[]readBooleanArray(DataInputStream p5)throws IOException{
	  		int r0=p5.readShort();
	  		boolean[]r0_1=new boolean[r0];
	  		int r1=0;
	  		while(r1<r0_1.length){
		   		boolean r2=p5.readBoolean();
		   		r0_1[r1]=r2;
		   		r1++;
	  		}
	  		return r0_1;
  	}public static void writeIntArray2D(int[][]p6,DataOutputStream p7)throws IOException{
	  		if(p6==null)p7.writeShort(0);else{int r0=p6.length;
		   		p7.writeShort(r0);
		   		int r0_1=0;
		   		while(r0_1<p6.length){
			   		if(p6[r0_1]==null)p7.writeShort(0);else writeIntArray(p6[r0_1],p7);
			   		r0_1++;
		   		}
	  		}
  		}private static void saveEvent(int p3){
	  		// inRecordWrite stays true only while the sound call runs.
	  		inRecordWrite=true;
	  		int r0=-1;
	  		if(p3!=r0)if(p3==184549749)playSound(p3,true);else if(p3==184549749)playSound(p3,true);else if(p3==184549749)playSound(p3,true);else if(p3==184549817)playSound(p3,true);else if(p3==184549749)playSound(p3,true);else if(p3==184549749)playSound(p3,true);
	  		inRecordWrite=false;
  	}public static void flushSaveIfDirty(){
	  		if(demoNoticeDone)playSound(0,false);
  	}
}
