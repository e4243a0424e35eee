import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class World
{
    private static int      stopCode;
    private static int      viewportTiles;
    private static int      spareValue;
    private static String   spareText;
    private static boolean[] spareFlags;
    private static Panel    firstPanel;
    private static Panel    secondPanel;
    private static Panel    thirdPanel;
    private static Panel    fourthPanel;
    private static Panel    fifthPanel;
    private static Panel[]  panels;
    private static IconView[] frontIcons = new IconView[2];
    private static IconView[] backIcons = new IconView[2];
    private static int      spareCounter;
    private static boolean  nightMode;
    private static String   overrideLabel;
    private static int      activeWindowIndex;
    public static int       selectedIndex = -1;
    public static boolean[] stateFlags;
    public static final int PLAYER_ID = "player".hashCode();
    private static int      shirtKey;
    private static int      umbrellaKey;
    private static int      armorKey;
    private static Hashtable itemCount;
    private static Vector   eventList;
    private static Vector   pendingEvents;
    // command currently being run by runScript
    private static int[]    currentCommand;
    private static IconView firstIcon;
    private static IconView secondIcon;
    private static boolean  widescreen;
    // current node of the path search
    private static Music    last;
    private static boolean  optionFlag;
    private static int[][]  activeScript;
    private static boolean  scriptActive;
    public static MapObject dialogSource;
    private static MapObject spriteB;
    private static boolean  redrawNeeded;
    private static boolean  gameOver;
    private static Hashtable activeSprites;
    private static int[]    spareInts;
    public static MapObject activeWindow;
    public static MapObject playerSpr;
    private static MapObject playerTarget;
    private static MapObject activeObject;
    public static Hashtable cachedEntities;
    private static String   dialogText;
    private static IconView iconView;
    private static int      iconY;
    public static int[]     valueTable;
    public static int       activeButton;
    private static int      mapWidth;
    public static int       mapHeight;
    private static byte     currentLevel;
    public static short[]   itemCounts;
    public static int       screenHeight;
    public static int       screenWidth;
    public static int       inputState;
    private static IconView[][] iconGrid;
    static byte[][]         stringData;
    public static TextRenderer textRenderer;

    /**
     * Runs one frame of every pending script. A script is an int[][] whose row 0 is a header: [3]
     * is the owning sprite id or -1, [4] is 1 for a looping script, [5] is the index of the
     * current command minus one, [6] is -1 while running, 0 while waiting, or a positive frame
     * countdown, [7] is 1 once the current command has been run. Entries from [9] on are template
     * ids started when the script ends.
     */
    private static void doScriptStep() {
        int[][] scr;
        int[]   lbl0;
        int[]   lbl1;
        int[]   lbl2;
        int i;
        redrawNeeded     = false;
        gameOver         = false;
        final Enumeration enumeration = pendingEvents.elements();
        // A nonzero stopCode halts the whole pass, including any script that is partway through a
        // run of commands.
        while (enumeration.hasMoreElements() && stopCode==0) {
            scr   = (int[][]) enumeration.nextElement();
            lbl0  = scr[0];
            // previous is null only while the script is on its first command.
            int[] previous = lbl0[5]>0?scr[lbl0[5]]:null;
            lbl1 = scr[lbl0[5]+1];
            lbl2 = lbl0[5]+2<scr.length?scr[lbl0[5]+2]:null;
            if (lbl0[6]==-1) {
                // Runs consecutive commands in this same frame until one leaves [6] other than -1
                // (a waiting command) or the end is reached. A waiting command is handled by the
                // switch below on later frames, and is passed over once it sets [6] back to -1.
                while (lbl0[6]==-1 && stopCode==0) {
                    if (lbl0[7]==1) {
                        previous          = lbl1;
                        lbl1              = lbl2;
                        lbl0[5]           += 1;
                        lbl2 = lbl0[5]+2<scr.length?scr[lbl0[5]+2]:null;
                        lbl0[7]           = 0;
                    }
                    // lbl1 becomes null only after stepping past the last command, so previous
                    // then holds the last command and is never null here.
                    if (lbl1==null) {
                        if (lbl0[3]!=-1) {
                            final MapObject spr = (MapObject) activeSprites
                                .get(new Integer(lbl0[3]));
                            if (spr==activeObject || spr==null) {
                                removeSoftButtons();
                            }
                        }
                        if (previous[0]==6) {
                            playerTarget = playerSpr;
                        }
                        if (pendingEvents.contains(scr) && lbl0[4]!=1) {
                            pendingEvents.removeElement(scr);
                        }
                        i = lbl0.length-8;
                        // A looping script restarts at its first command and stays in
                        // pendingEvents; any other script detaches from its owner's slot 0.
                        if ( lbl0[4] == 1 ) {
                            lbl0[5] = 0;
                            lbl0[6] = -1;
                        } else {
                            if (lbl0[3]!=-1) {
                                final MapObject spr =
                                    (MapObject) activeSprites.get(new Integer(lbl0[3]));
                                if (spr!=null) {
                                    spr.scripts[0] = null;
                                }
                            }
                        }
                        // Each trailing id starts a new script from its template: attached to its
                        // owner sprite when it has one, otherwise queued here from the start.
                        for (int j=9; j < lbl0.length; j++) {
                            if (i > 0) {
                                final int[][] events = findTemplate(lbl0[j],true);
                                if (events[0][3]!=-1) {
                                    ((MapObject)activeSprites.get(new Integer(events[0][3]))).scripts[0] = events;
                                } else {
                                    events[0][5] = 0;
                                    events[0][6] = -1;
                                    pendingEvents.addElement(events);
                                }
                            }
                        }
                        if (scr==activeScript) {
                            scriptActive = false;
                            setMusicTrack(currentLevel, activeButton);
                        }
                        break;
                    } else {
                        if (lbl0[7]==0) {
                            currentCommand = lbl1;
                            runScript(scr,lbl1);
                            currentCommand = null;
                            lbl0[7] = 1;
                        }
                    }
                }
            } else {
                // count down a waiting state; reaching zero releases it
                if (lbl0[6] > 0) {
                    lbl0[6]--;
                    if (lbl0[6] == 0) {
                        lbl0[6] = -1;
                    }
                }
                switch (lbl1[0]) {
                    case 7:
                        i = -1;
                        boolean pass = true;
                        // Checks the whole run of consecutive condition commands (type 7) after
                        // the current one; every one must pass before the script moves on.
                        for (int j=lbl0[5]; j<(scr.length-1) && scr[j+1][0]==7; j++) {
                            final int[] item = scr[j+1];
                            final int textId = item[5];
                            if (checkCondition(item)) {
                                if (item[1]!=1 && item[1]!=2) {
                                    final MapObject spr = getSprite(lbl0[3]);
                                    if (spr!=null) {
                                        spr.flags[2] = false;
                                    }
                                } else if (item[1]==1 && item[3]==1) {
                                    inputState = 0;
                                    // Pushes the player back by one and a half look-ahead steps,
                                    // which undoes the step that checkCondition kind 1 tested
                                    // ahead, and then stops the player.
                                    playerSpr.addX(-(3*mulFixed(viewportTiles<<10, playerSpr.velX))/2);
                                    playerSpr.addY(-(3*mulFixed(viewportTiles<<10, playerSpr.velY))/2);
                                    playerSpr.stop();
                                }
                                i = j;
                                continue;
                            }
                            if ( lbl0[3] != -1 && activeObject != null) {
                                removeSoftButtons();
                            }
                            // Only one speech bubble at a time: a failed condition adds no text
                            // while a dialog is open.
                            if (dialogSource==null && textId!=-1) {
                                if (lbl0[3]!=-1) {
                                    final MapObject spr = getSprite(lbl0[3]);
                                    // The first failure for a sprite shows a bubble only when
                                    // item[6] is 1; after that flags[2] is set and later failures
                                    // always show it, until a condition of a kind other than 1 or
                                    // 2 passes and clears it.
                                    if ((spr.flags[2] || item[6]==1) && textId!=-1) {
                                        showSpeechBubble(
                                            readString(textId),
                                             item[7]==-1?lbl0[3]:item[7], true);
                                    }
                                    if (!spr.flags[2]) {
                                        spr.flags[2] = true;
                                    }
                                } else {
                                    showSpeechBubble(readString(textId),
                                        item[7]==-1?PLAYER_ID:item[7], true);
                                }
                            }
                            pass = false;
                            break;
                        }
                        if (pass) {
                            // Pointing [5] at the last passed condition makes the next advance
                            // skip the whole block. A failure leaves [6] at 0 so the block is
                            // rechecked next frame.
                            lbl0[5] = i;
                            lbl0[6] = -1;
                        } else {
                            lbl0[6] = 0;
                        }
                        break;
                    case 3:
                        if (lbl1[1]==1 || lbl1[1]==2) {
                            if (lbl0[6]==-1 || isKeyHeld(16777216)) {
                                lbl0[6] = -1;
                            }
                        } else if (lbl1[1]==0 && lbl0[6]==-1) {
                        }
                        break;

                    case 6:
                        advanceDialog(scr);
                        // Tells the end of the method that the dialog was already advanced this
                        // frame, so it is not advanced twice.
                        redrawNeeded = true;
                        break;

                    case 14:
                        // Pages the window on key 16777216 once it has finished moving.
                        // attributes[1] is the first shown line and attributes[2] the lines per
                        // page. The script is released only after the last page.
                        if (activeWindow==null || activeWindow.isAtTarget() && isKeyPressed(16777216)) {
                            if (activeWindow!=null && activeWindow.attributes[1]+activeWindow.attributes[2]<activeWindow.textLines[0][2].length) {
                                activeWindow.attributes[1] += activeWindow.attributes[2];
                            } else {
                                activeWindow = null;
                                setSoftLabels(0);
                                widescreen = false;
                                scr[0][6] = -1;
                            }
                        }
                        // Marks the key as used by a script window this frame, so the generic
                        // close at the end of the method does not act on the same press.
                        gameOver = true;
                        break;

                    case 24:
                        if (!nightMode) {
                            lbl0[6] = -1;
                        }
                        break;

                    default:
                        break;
                }
            }
        }
        if (dialogSource!=null && !redrawNeeded) {
            advanceDialog(null);
        }
        // Either key closes a window no script is waiting on. A press while it is still moving
        // snaps it to its target (motionData[2..3]) instead.
        if (activeWindow!=null && !gameOver && (isKeyPressed(4194304) || isKeyPressed(16))) {
            if (activeWindow.isAtTarget()) {
                setSoftLabels(0);
                activeWindow = null;
                widescreen = false;
            } else {
                activeWindow.motionData[0] = activeWindow.motionData[2];
                activeWindow.motionData[1] = activeWindow.motionData[3];
            }
        }
    }

    /**
     * A null title does nothing. The window is centred in 10-bit fixed point: a 240 pixel wide
     * screen gives x = 120<<10 = 122880.
     */
    public static void loadScene(final String title) {
        if (title==null) {
            return;
        }
        inputState = 0;
        playerSpr.stop();
        widescreen = true;
        activeWindow = createLayer(title,screenWidth>>1<<10,screenHeight>>1<<10,3,2,-1);
        setSoftLabels(1);
    }

    public static void showSpeechBubble(String text, final int vector, final boolean action) {
        inputState = 0;
        playerSpr.stop();
        int i;
        // Prefixes "(name)" and a line break when the speaker's talker slot names a string. Slot
        // -1 means no name.
        if ((spriteB=(MapObject)activeSprites.get(new Integer(vector)))!=null && (i=GameData.talkerSlots[spriteB.attributes[7]])!=-1) {
            text = '('+readString(i)+')'+"\n"+text;
        }
        dialogSource = createLayer(text,screenWidth>>2<<10,screenHeight<<10,33,1,vector);
        redrawNeeded  = true;
        if (action && !containsLayer(spriteB)) {
            playerTarget = spriteB;
        }
        setSoftLabels(1);
    }

    /**
     * Best-first search over tiles with a step cost of 1024 and a Manhattan distance term scaled
     * by 1024. Two steps taken with 3 tiles left gives 2048 + 3072 = 5120. Returns flattened x,y
     * pairs from the first step to the goal, or null when nothing is found within 100 expansions
     * or on any exception. Equal start and end give just {startX,startY}.
     */
    public static int[] findPath(final int startX, final int startY, final int endX, final int endY) {
        if (startX==endX&&startY==endY) {
            return new int[] {startX,startY};
        }
        try {
            last = new Music(null,startX,startY,0,0);
            final Hashtable openMap = new Hashtable();
            // Tile keys are cast to short, so they stay distinct only while mapWidth*mapHeight is
            // at most 32768.
            openMap.put(new Short((short)(startX*mapHeight+startY)),last);
            final Vector openList = new Vector();
            for (int i=0; i < 100; i++) {
                if (last==null) {
                    return null;
                }
                last.state = 2;
                for (int x=-1; x<=1; x++) {
                    for (int y=-1; y<=1; y++) {
                        // Skips the four diagonals, so moves are horizontal or vertical.
                        if (Math.abs(x)+Math.abs(y)!=2) {
                            final int currentX = last.x+x;
                            final int currentY = last.y+y;
                            // The goal is accepted as soon as it is adjacent, before isSolid is
                            // asked, so the goal tile itself need not pass isSolid.
                            if (currentX==endX && currentY==endY) {
                                return buildPath(startX,startY,currentX,currentY);
                            }
                            final Music tile;
                            if (currentX>=0 && currentX<mapWidth && currentY>=0 && currentY<mapHeight
                                    && ((tile = (Music)openMap.get(new Short((short)(currentX*mapHeight+currentY))))==null
                                    || tile.state!=2)) {
                                // Only tiles for which isSolid returns true are entered.
                                if (isSolid(currentX,currentY)) {
                                    final int cost = last.cost+(Math.abs(y)+Math.abs(x)==2?361:1024);
                                    final int cartesian = Math.abs(currentX-endX)+Math.abs(currentY-endY);
                                    final int priority = cost+(cartesian<<10);
                                    if (tile==null || tile.state!=1) {
                                        final Music adjacent = new Music(last,currentX,currentY,cost,priority);
                                        openMap.put(new Short((short)(currentX*mapHeight+currentY)),adjacent);
                                        boolean added = false;
                                        for (int j=0; j<openList.size(); j++) {
                                            final Music loop = (Music)openList.elementAt(j);
                                            // Keeps openList sorted by ascending priority. An
                                            // equal priority goes after the existing entries.
                                            if (adjacent.priority<loop.priority) {
                                                openList.insertElementAt(adjacent,j);
                                                added = true;
                                                break;
                                            }
                                        }
                                        if (!added) {
                                            openList.addElement(adjacent);
                                        }
                                    } else if (cost<tile.cost) {
                                        tile.parent = last;
                                        tile.cost = cost;
                                        tile.priority = priority;
                                    }
                                } else if (currentX==endX && currentY==endY) {
                                    return buildPath(startX,startY,currentX,currentY);
                                }
                            }
                        }
                    }
                }
                if (openList.size()==0) {
                    last = null;
                } else {
                    last = (Music)openList.elementAt(0);
                    openList.removeElementAt(0);
                }
            }
        } catch (Exception e) {}
        last = null;
        return null;
    }

    /**
     * Walks parents back from last (the node beside the goal), leaving out the start. Start (0,0),
     * goal (2,0) through (1,0) gives {1,0,2,0}.
     */
    private static int[] buildPath(final int startX, final int startY, final int endX, final int endY) {
        final Vector auxStorage = new Vector();
        auxStorage.addElement(new int[] {endX,endY});
        for (Music tmp = last; tmp!=null&&(tmp.x!=startX||tmp.y!=startY); tmp=tmp.parent) {
            auxStorage.addElement(new int[] {tmp.x,tmp.y});
        }
        last = null;
        final int[] path = new int[auxStorage.size()<<1];
        for (int i=auxStorage.size()-1, j=0; i>=0; i--) {
            final int[] pathPoint = (int[])auxStorage.elementAt(i);
            path[j]   = (short)pathPoint[0];
            path[j+1] = (short)pathPoint[1];
            j+=2;
        }
        return path;
    }

    /**
     * Also resets activeWindowIndex and overrideLabel, so every new window starts from its first
     * entry with its own label.
     */
    private static MapObject createLayer(final String text, final int posX, final int posY,
            final int x1, final int y1, final int x4) {
        final MapObject sprite = MapObject.createAtPixel(2,posX, posY );
        sprite.motionData[4] = x1;
        sprite.attributes[5] = (byte) y1;
        sprite.motionData[5] = x4;
        sprite.setLabel(text, 0);
        sprite.flags[1] = true;
        activeWindowIndex = 0;
        overrideLabel = null;
        return sprite;
    }

    private static void drawHud(final Graphics g) {
        final int fontHeight = textRenderer.getLineHeight();
        fillColorRect(g,0xaa000000,iconY-10,100-fontHeight,35,fontHeight+3);
        if (!iconView.isHidden()) {
            iconView.draw(g,iconY-5,100);
        }
        textRenderer.drawString(g,dialogText,iconY,100,68);
    }

    /**
     * text[0] holds the characters, text[1] the line offsets, text[2] the line lengths and
     * text[3][0] the widest line. A width or height of -1 is sized to fit, with at most maxLines
     * lines plus 10 pixels.
     */
    public static void drawTextBox(final Graphics g, int x, int y, int width, int height,
        final char[][] text, final int maxLines, int lineStart, final int anchor,
                                   final boolean fill, final int delay) {
        final int lcharsUsed = text[1].length;
        if (width==-1) {
            width = text[3][0]+10;
        }
        if (height==-1) {
            height = Math.min(lcharsUsed, maxLines)*textRenderer.getLineHeight()+10;
        }
        if ((anchor&Graphics.RIGHT)>0) {
            x -= width;
        } else if ((anchor&Graphics.HCENTER)>0) {
            x -= width/2;
        }
        if ((anchor&Graphics.BOTTOM)>0) {
            y -= height;
        } else if ((anchor&Graphics.VCENTER)>0) {
            y -= height/2;
        }
        // Only x is kept on screen, with a 3 pixel margin. y is not clamped.
        if (x<0) {
            x = 3;
        } else if (x+width>screenWidth) {
            x = screenWidth-3-width;
        }
        g.setColor(0x000000);
        g.fillRect(x,y,width,height);
        // Drawing the grey box 2 pixels inside the black one leaves a 2 pixel black border.
        g.setColor(0x666666);
        g.fillRect(x+2,y+2,width-4,height-4);
        if (fill) {
            final char []textLines  = text[0];
            final char []lineOffset = text[1];
            final char []lineLength = text[2];
            y += 5;
            for (int lines = 0; lines < maxLines && lineStart < lcharsUsed; lineStart++,lines++) {
                textRenderer.drawChars(g,textLines,
                        lineOffset[lineStart],lineLength[lineStart],x+5,y,
                        x,y,width,height,20);
                y  += textRenderer.getLineHeight();
            }
        }
    }

	/**
	 * data[1] selects the test: 0 item count, 3 sprite motion, 1 and 2 zones, 4 option and level,
	 * 5 cached collection totals. Any other kind passes.
	 */
	public static boolean checkCondition(int[] data) {
		if (data[1]==0) {
			int id = data[2];
			int amount = data[3];
			boolean useLEQ = data[4]==1;
			int count = 0;
			// Ids 75, 28 and 132 stand for totals over groups of item slots rather than a single
			// slot.
			if (id == 75) {
				for (int i = 0; i < itemCounts.length; i++) {
					if (i >= 64 && i <= 72) {
						count += itemCounts[i];
					}
				}
			} else if (id == 28) {
				for (int i = 0; i < itemCounts.length; i++) {
					switch (i) {
						case 31:
						case 32:
						case 33:
						case 40:
						case 41:
						case 42:
						case 55:
						case 56:
						case 57:
							count += itemCounts[i];
							break;
						default:
							break;
					}
				}
			} else if (id == 132) {
				for (int i = 0; i < itemCounts.length; i++) {
					if ((i >= 34 && i <= 39) || (i >= 43 && i <= 54) || (i >= 78 && i <= 128)) {
						count += itemCounts[i];
					}
				}
			} else {
				count = itemCounts[id];
			}
			// data[4]==1 tests count < amount (strictly less). Otherwise it tests count >= amount.
			if(useLEQ) {
				if (count<amount) {
					return true;
				}
				return false;
			}
			if (count>=amount) {
				return true;
			}
			return false;
		} else if (data[1]==3) {
			if (data[2]==PLAYER_ID) {
				if (playerSpr.motionData[6]==0) {
					return true;
				}
				return false;
			}
			MapObject sp = getSprite(data[2]);
			// A missing sprite passes. Only a kind-1 sprite with motionData[6] above zero fails.
			if (sp!=null && sp.kind==1 && sp.motionData[6]>0) {
				return false;
			}
			return true;
		} else if (data[1]==1) {
			int[] zone = (int[])cachedEntities.get(new Integer(data[2]));
			if (zone==null) {
				return false;
			}
			// The zone applies only when zone[0] matches activeButton. The player is moved one
			// look-ahead step for the test and always put back.
			if (activeButton==zone[0]) {
				int x = playerSpr.x;
				int y = playerSpr.y;
				playerSpr.x+=mulFixed(playerSpr.velX, viewportTiles<<10);
				playerSpr.y+=mulFixed(playerSpr.velY, viewportTiles<<10);
				boolean over = isTileInView(zone[1],zone[2],zone[3],zone[4]);
				playerSpr.x = x;
				playerSpr.y = y;
				return over;
			}
			return false;
		} else if (data[1]==2) {
			int[] zone = (int[])cachedEntities.get(new Integer(data[2]));
			if (zone==null) {
				return false;
			}
			if (activeButton==zone[0]) {
				return zone==null ? true:false;
			}
			return false;
		} else if (data[1]==4) {
			int value = data[2];
			if (value==0 && !optionFlag) {
				return true;
			}
			if (value==1 && optionFlag) {
				return true;
			}
			if (value==2 && currentLevel==0) {
				return true;
			}
			if (value==3 && currentLevel==1) {
				return true;
			}
			if (value==4 && currentLevel==2) {
				return true;
			}
			return false;
		} else if (data[1]==5) {
			Integer key = new Integer(data[2]);
			Integer count = getItemCount(data[2]);
			// The three special keys are recounted on every call and the result is stored in
			// itemCount. Other keys use whatever getItemCount returns, and null fails.
			if (key.intValue()==shirtKey) {
				int p = 0;
				if (itemCounts[31]>0) {
					p++;
				}
				if (itemCounts[32]>0) {
					p++;
				}
				if (itemCounts[33]>0) {
					p++;
				}
				if (itemCounts[40]>0) {
					p++;
				}
				if (itemCounts[41]>0) {
					p++;
				}
				if (itemCounts[42]>0) {
					p++;
				}
				if (itemCounts[55]>0) {
					p++;
				}
				if (itemCounts[56]>0) {
					p++;
				}
				if (itemCounts[57]>0) {
					p++;
				}
				Integer counted = new Integer(p);
				itemCount.put(key,counted);
				count = counted;
			} else if (key.intValue()==umbrellaKey) {
				int p = 0;
				// Counts slots 2, 3 and 4 of each 10-entry record, leaving out the last record.
				for (int j = 0; j < GameData.itemGroups.length/10-1; j++) {
					if (itemCounts[GameData.itemGroups[j*10+4]]>0) {
						p++;
					}
					if (itemCounts[GameData.itemGroups[j*10+3]]>0) {
						p++;
					}
					if (itemCounts[GameData.itemGroups[j*10+2]]>0) {
						p++;
					}
				}
				Integer counted = new Integer(p);
				itemCount.put(key,counted);
				count = counted;
			} else if (key.intValue()==armorKey) {
				int p = 0;
				for (int j = 0; j < GameData.itemRecords.length/8; j++) {
					if (itemCounts[GameData.itemRecords[j<<3]]>0) {
						p++;
					}
				}
				Integer counted = new Integer(p);
				itemCount.put(key,counted);
				count = counted;
			}
			Integer lookup=new Integer(data[3]);
			if (count!=null) {
				if (count.intValue()==lookup.intValue()) {
					return true;
				}
				return false;
			}
			return false;
		}

		return true;
	}

	/**
	 * Called with the script when it runs a text command, or with null from the end of
	 * doScriptStep. Only a script gets its wait released.
	 */
	private static void advanceDialog(final int[][] textScriptEventData) {
        if (dialogSource.isAtTarget()) {
            if (isKeyPressed(16) || isKeyPressed(4194304)) {
                if (dialogSource.attributes[1]+dialogSource.attributes[2]<dialogSource.textLines[0][2].length) {
                    dialogSource.attributes[1] += dialogSource.attributes[2];
                    return;
                }
                dialogSource = null;
                spriteB       = null;
                setSoftLabels(0);
                if (textScriptEventData != null) {
                    textScriptEventData[0][6] = -1;
                }
                if (textScriptEventData != null) {
                    // A script owned by a sprite keeps the current focus when its text closes.
                    if (textScriptEventData[0][3]!=-1) {
                        return;
                    }
                    final int[][] d = textScriptEventData;
                    final int nextLine = textScriptEventData[0][5]+1;
                    // the next command is another text line: keep the current focus
                    if (nextLine<d.length-1 && d[nextLine+1][0]==6) {
                        return;
                    }
                }
                playerTarget = playerSpr;
            }
        } else if (isKeyPressed(4194304) || isKeyPressed(16)) {
            dialogSource.motionData[0] = dialogSource.motionData[2];
            dialogSource.motionData[1] = dialogSource.motionData[3];
        }
    }
}
