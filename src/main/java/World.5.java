import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class World {
  private static String currentText;
  private static boolean[] flagTable;
  private static boolean busyFlag;
  private static Sprite2 baseLayer;
  private static Sprite2[] layerList;
  private static Sprite[] spriteSlots = new Sprite[2];
  private static boolean redrawFlag;
  private static String captionText;
  public static int currentIndex = -1;
  public static boolean[] eventFlags;
  private static Hashtable recordTable;
  private static Hashtable backupStates;				// イベントステートのバックアップ
  private static int[][][] mapLayers;					// 現在のブロックのイベント
  private static Vector activeFlags;
  private static int[] blockData;
  private static Hashtable activeSprites;				// ID別スプライト
  private static int[] cameraShift;
  private static Vector pendingNotices;					// テキストお知らせ待ちリスト
  private static String activeTitle;					// 表示中のテキストお知らせ
  private static int noticeY;							// テキストお知らせ表示Y座標
  private static int noticeTargetY;						// テキストお知らせ目標Y座標
  private static int noticeWidth;						// テキスト幅
  private static int noticeX;							// 横スライド位置(<<10)
  private static int noticeMinX;						// 横スライド限界位置(<<10)
  private static int noticeTimer;						// テキストお知らせ待機時間
  private static int noticeState;						// お知らせ表示状態
  private static Vector iconQueue;						// アイコンお知らせ待ちリスト
  private static Vector pendingEvents;					// 処理済みイベントリスト

  private static String dialogText;						// アイコンお知らせテキスト

  private static Sprite iconView;
  private static Sprite2 menuLayer;

  private static int iconY;								// アイコンお知らせ表示Y座標
  private static int iconTargetY;						// アイコンお知らせ目標Y座標
  private static int iconTimer;							// アイコンお知らせ待機時間
  private static int iconState;							// アイコンお知らせ状態
  private static int barTop;
  public static int[] cameraPos;
  private static int blockId;
  public static byte[] tileMap;
  public static short[] itemCounts;
  private static boolean[] blockedFlags;

  private static Sprite iconSprite;
  private static int selectedRow;
  private static int listScroll;
  private static int visibleRows;

  private static int dropTimer;							// 選択項目の横スクロール量(<<10)
  private static boolean showMenuList;
  private static char[][] textColumns;
  private static int marqueeOffset;						// スクロールオフセット
  private static int marqueeDir;
  private static int marqueeRow;
  private static long elapsedTicks;
  public static int screenHeight;
  public static int screenWidth;
  static byte[][] stringTable;
  private static byte lastKey;
  public static TextRenderer textRenderer;
  private static Vector entries;

	// ***********************************************************************
	// ** 一覧表示まわり
	// ***********************************************************************

	// リスト
	private static void drawList(Graphics g, int y) {
		
		// リスト出力
		if(entries.size() > 0) {
			
			// スクロールボタン出力
			if(listScroll > 0 ) 
				menuLayer.draw(g, screenWidth/2, 63);
			if(listScroll+visibleRows < entries.size())
				menuLayer.drawTransformed(g, screenWidth/2, 189, 3);
			
			y += 10;
			
			// テキストのクリッピング領域指定
			pushClip(g);
			// The clip spans 63 to 191, between the two scroll arrows drawn at 63 and 189.
			g.setClip(0, 63, screenWidth, 128);
			
			// リスト出力
			int i;
			
			int w163 = textRenderer.stringWidth("...");
			
			for(i=0;i<visibleRows;i++) {
				
				// インデックス計算
				int idx = listScroll+i;
				if(idx >= entries.size()) break;
				
				// 横スクロール量
				int	rect = 0; 
				
				// ストライプを出す
				if( (idx%2) == 0 ) {
					// Stripes follow the entry index, so they move with the items when the list
					// scrolls.
					g.setColor(0x615239);
					g.fillRect(0, y+1, screenWidth+6, textRenderer.getHeight());
				}
				
				drawCursor:
				{
					// 選択フレームを出す
					if(idx == selectedRow) {
						fillColorRect(g,0xAA000000, 0, y+1, 
								Math.min(screenWidth, screenWidth+6), textRenderer.getHeight());
						// dropTimer is in 1/1024 px units. For example, 5120 shifts the selected
						// name 5 px left.
						rect = (dropTimer>>10);
					}
				}
				
				// Entry layout: [1] name string id; [2]==1 selects icon frame 0 and suppresses the
				// counter row; [3] item index or -1; [4] required count; [5] extra string id or
				// -1.
				int[] q = (int[])entries.elementAt(idx);
				boolean b0 = (q[2]==1);
				
				drawIcon:
				{
					// アイコン出す
					if( (b0) ){
						iconSprite.setFrame( 0 );
					}
					else {
						iconSprite.setFrame( 2 );
					}
					iconSprite.draw(g, 4, y+1+10);
				}
				
				// 項目名
				{
					// 表示するもの決定
					String str = readString( ((int[])entries.elementAt(idx))[1] );
					
					if(str != null) {
						int w;		// テキスト幅
						
						// テキスト幅チェック
						w = textRenderer.stringWidth( str );
						
						// Unselected names wider than 158 px are clipped w163 short so "..." fits
						// after them. The selected name is not shortened.
						int dw = (idx!=selectedRow
								&& w>158)
									? -w163 : 0;
						
						// クリッピング領域変更
						if(rect!=0||dw!=0) {
							pushClip(g);
							g.clipRect(10, 0, 168+dw, screenHeight);
						}
						
						// テキスト出力
						textRenderer.drawString(g, str, 
											10-rect, y,
											Graphics.TOP|Graphics.LEFT);
						
						
						// テキスト出した後の処理
						if(rect!=0||dw!=0) { 	// 元に戻す
							popClip(g);
							
							// 省略記号を出す
							if(dw!=0) 
								textRenderer.drawString(g, "...", 
														10+168+dw,y, 
														Graphics.TOP|Graphics.LEFT);
						}
					}
				}
				
				// An entry with a counter row is two text lines tall, but it still counts as one
				// of visibleRows.
				int idx0 = ((int[])entries.elementAt(idx))[3];	// アイテム番号取得
				
				if(idx0 != -1 && !b0) {
					
					int need = ((int[])entries.elementAt(idx))[4];
					int num = itemCounts[ idx0 ];

					// The result reads like "3/10 name", with " (extra)" appended when [5] is not
					// -1.
					String str = num
							+"/"+need
							+" "+readString(GameData.templateData[idx0*6]);
					int p = ((int[])entries.elementAt(idx))[5];
					if(p != -1) {
						str += " ("+readString(p)+")";
					}
					// 数値出力
					y += textRenderer.getHeight();

					int w = textRenderer.stringWidth( str );
					
					if(w <= screenWidth)
						textRenderer.drawString(g, str,
												screenWidth>>1, y, 
												Graphics.TOP | Graphics.HCENTER);
					else {
						if(idx == selectedRow) {
							pushClip(g);
							g.setClip(0, y, screenWidth, textRenderer.getHeight());
							
							// スクロールオフセットを計算
							if(marqueeRow != selectedRow) {
								marqueeOffset = 0; 
								marqueeDir = 0;
								elapsedTicks = System.currentTimeMillis();
							}
							else if(marqueeDir==0){
								if(System.currentTimeMillis()-elapsedTicks>=1000)
									marqueeDir = (marqueeOffset==0)?1:-1;
							}
							else {
								if( (marqueeOffset += (marqueeDir*2)) <= 0 ) {
									marqueeOffset = 0;
									marqueeDir = 0;
									elapsedTicks = System.currentTimeMillis();
								}
								else if( (marqueeOffset+screenWidth) >= textRenderer.stringWidth( str ) ) {
									marqueeOffset = textRenderer.stringWidth( str )-screenWidth;
									marqueeDir = 0;
									elapsedTicks = System.currentTimeMillis();
								}
							}

							// テキスト出力
							textRenderer.drawString(g, str, 0-marqueeOffset, y,
													Graphics.TOP|Graphics.LEFT);
						}
						else {
							// 選択されていない行は省略記号付きで出力
							pushClip(g);
							g.setClip(0, y, screenWidth-w163, textRenderer.getHeight());
							textRenderer.drawString(g, str, 0, y, Graphics.TOP|Graphics.LEFT);
							g.setClip(0, y, screenWidth, textRenderer.getHeight());
							textRenderer.drawString(g, "...", screenWidth-w163, y, Graphics.TOP|Graphics.LEFT);
						}
						
						// This records the selection the offset belongs to. A different value at
						// the check above resets the scroll.
						marqueeRow = selectedRow;
						
						// Closes the pushClip from either branch above.
						popClip(g);
					}
				}
				
				y += textRenderer.getHeight() +5;
			}
			// テキストのクリッピング領域指定
			popClip(g);
		}
		
		else { // リストが空の場合
			
			// テキスト出力
			String str = readString( 570360162 );
			textRenderer.drawString(g, str, screenWidth>>1, screenHeight>>1, 
					Graphics.HCENTER|Graphics.BASELINE);
		}
		
	}

	// リスト
	private static void drawAltList(Graphics g, int y) {
		
		// テキスト表示モードかチェック
		if(!showMenuList) {
			
			// スクロールボタン出力
			if(listScroll>0) 
				menuLayer.draw(g, screenWidth/2, 63);
			if(listScroll+visibleRows<textColumns[1].length)
				menuLayer.drawTransformed(g, screenWidth/2, 189, 3);
			
			int h2 = Math.min(visibleRows, textColumns[1].length) *textRenderer.getHeight();
			// textColumns[0] holds the characters, [1] each line's start offset and [2] each
			// line's length. The line count is [1].length.
			char[] text = textColumns[0];
			char[] offsets = textColumns[1];
			char[] lengths = textColumns[2];
			// y is fixed here; the argument is ignored in this mode.
			y = 59+14;
			int end = Math.min(textColumns[1].length, listScroll+visibleRows);
			
			// 表示範囲の行を出力
			for(int i=listScroll;i<end;i++) {
				textRenderer.drawChars(g, text, offsets[i], lengths[i], 8, y, 8,
										73, 168, h2, Graphics.TOP|Graphics.LEFT);
				y += textRenderer.getHeight();
			}
			return;
		}
		
		// スクロールボタン出力
		if(listScroll>0) 
			menuLayer.draw(g, screenWidth/2, 63);
		if(listScroll+visibleRows<GameData.menuItems.length)
			menuLayer.drawTransformed(g, screenWidth/2, 189, 3);
		
		y += 10;
		
		// リスト出力
		for(int i=0;i<visibleRows;i++) {
			int idx = listScroll+i;
			if(idx >= GameData.menuItems.length) break;
			if(idx == selectedRow)
				fillColorRect(g,0xAA000000, 8, y+1, screenWidth-16, textRenderer.getHeight());
			textRenderer.drawString(g, 
					 readString(GameData.menuItems[idx][0]),
							screenWidth>>1 , y, 0x11);
			y += textRenderer.getHeight();
		}
	}
	
	// リスト
	private static void drawNameList(Graphics g, int y) {
		
		// スクロールボタン出力
		if(listScroll>0) 
			menuLayer.draw(g, screenWidth/2, 63);
		if(listScroll+visibleRows<GameData.templateIndex.length)
			menuLayer.drawTransformed(g, screenWidth/2, 189, 3);
		
		// リスト出力
		
		y += 10;
		
		String str = "???";
		
		int w163 = textRenderer.stringWidth("...");
		
		for(int i=0;i<visibleRows;i++) {
			int idx = i+listScroll;
			if(idx >= GameData.templateIndex.length) break;
			
			int rect = 0;
			
			// ストライプ出す
			if( (i%2) == 0 ) {
				g.setColor(0x615239);
				g.fillRect(0, y+1, screenWidth, textRenderer.getHeight());
			}
			
			// 選択項目
			if(idx == selectedRow) {
				fillColorRect(g,0xAA000000, 0, y+1, 
										screenWidth, textRenderer.getHeight());
				rect = (dropTimer>>10);
			}
			
			int idx0;
			
			// 名前取得
			if(blockedFlags[idx]) {
				
				// templateData holds 6 ints per template, and the first is the name string id.
				idx0 = GameData.templateIndex[idx];
				str = readString(GameData.templateData[idx0*6]);
			}
			else {
				str = "???";
			}
			
			// dw is the clip width: 168, or 168 minus the "..." width for an unselected name that
			// overflows.
			int dw = (idx!=selectedRow&&
									textRenderer.stringWidth(str)
									> 168) ? 168-w163 : 168;
			
			// クリッピング領域変更
			pushClip(g);
			g.clipRect(2, 0,	dw, screenHeight);
			
			// テキスト出力
			textRenderer.drawString(g, str, 2-rect, y, 20);

			// クリッピング領域元に戻す
			popClip(g);
			
			if(idx!=selectedRow&&
					textRenderer.stringWidth(str) 
 					> dw)
				textRenderer.drawString(g, "...", dw+2, y, 20);
			
			y += textRenderer.getHeight();
		}
	}

	
	// ***********************************************************************
	// ** スプライト管理
	// ***********************************************************************
	
	// 指定IDでスプライトを登録
	private static void registerSprite(MapObject o, int id) {
		// Keys are boxed ids. A kind 1 object keeps its own id in motionData[4] until it is
		// unregistered.
		activeSprites.put(new Integer(id), o);
		
		// 種類1ならIDを保持する
		if(o.kind == 1)
			o.motionData[4] = id;
	}

	// 指定IDのスプライトを削除
	private static void unregisterSprite(int id) {
		// The object is looked up before removal. The id must be registered, because o.kind is
		// read unconditionally.
		MapObject o = getSprite(id);
		
		activeSprites.remove(new Integer(id));
		
		// 種類1なら保持していたIDを消す
		if(o.kind == 1)
			o.motionData[4] = -1;
	}
	
	// 指定IDのスプライトを取得
	private static MapObject getSprite(int id) {
		return (MapObject)activeSprites.get(new Integer(id));
	}

	// X座標取得
	public static int getScrollX() {
		return (-cameraPos[0] 
										+ cameraShift[0]);
	}

	// Y座標取得
	public static int getScrollY() {
		// barTop pushes the map below the top bar.
		return (-cameraPos[1] 
										+ barTop
										+ cameraShift[1]);
	}
	
	// ***********************************************************************
	// ** マップ読み込み
	// ***********************************************************************
	
	// マップを読み込み
	private static void loadBlock(int block) {
		
		Vector mapHeaders = new Vector();
		
		{ // すでにある処理済みイベントリストのクリーンアップ処理
			// Repeatable events (header[4]==1) and events whose position header[5] has not reached
			// the last command are kept. The i-- compensates for the removal so no element is
			// skipped.
			Vector pendingEvents2 = new Vector();
			int i;
			
			if(pendingEvents == null) pendingEvents = new Vector();
			
			// 整理開始
			for(i=0;i<pendingEvents.size();i++) {
				
				int[][] event = (int[][])pendingEvents.elementAt(i);
				
				// 繰り返し可能なものか、まだ最後まで進んでいないものは残す
				if( event[0][4]==1 ||
						event[0][5]<event.length-1
						) { 
					pendingEvents2.addElement(event);
				}
				else {
					pendingEvents.removeElement(event);
					i--;
				}
			}
			
			// 下の処理で追記される
			mapHeaders = pendingEvents2;
		}
		
		// Any read error ends parsing. Events already read are still placed on the field below.
		try {
			
			{ // ブロック内のイベントリスト読み込み
				
				if(backupStates==null)backupStates = new Hashtable();
				blockId = block;
				
				int blockOffset = GameData.blockOffsets[block];
				DataInputStream dis
						= new DataInputStream(new ByteArrayInputStream(loadResource(blockOffset)));
				
				// Event, parameter and command counts are signed bytes, so each is at most 127.
				int i;
				
				// イベント数取得
				byte events = dis.readByte();
				
				// イベント数だけ読み込み
				for(i=0;i<events;i++) {
					
					Vector headerPartVec= new Vector();			// イベントヘッダ部分
					
					// [ ヘッダデータ部準備 ]
					
					int id = dis.readShort();		// イベントID (+ 10000*ブロック(マップMob用))
					int idx = dis.readInt();
					boolean b = dis.readBoolean();
					boolean boardQuest = dis.readBoolean();
					int mapCode = dis.readInt();
					boolean b3 = dis.readBoolean();
					int moveType = dis.readByte();						// モード
					
					// Map Mob ids get block*10000 so equal local ids in different blocks stay
					// distinct. For example, id 12 in block 3 becomes 30012.
					if(boardQuest)
						id += block*10000;													// (マップMob専用)
					
					// バックアップテーブルにも保管
					if(idx!=-1)backupStates.put(new Integer(idx),new Integer(id));	// ステート
					
					// Header layout: [0] id, [1] b, [2] map Mob flag, [3] mapCode, [4] repeatable
					// flag, [5] position starting at 0, [6] -1, [7] 0, [8] mode, [9..] parameters.
					headerPartVec.addElement(new Integer(id));
					headerPartVec.addElement(new Integer(b?1:0));
					headerPartVec.addElement(new Integer(boardQuest?1:0));
					headerPartVec.addElement(new Integer(mapCode));
					headerPartVec.addElement(new Integer(b3?1:0));
					headerPartVec.addElement(new Integer(0));
					headerPartVec.addElement(new Integer(-1));
					headerPartVec.addElement(new Integer(0));
					headerPartVec.addElement(new Integer(moveType));
					
					int params,j;
					
					params = dis.readByte();
					for(j=0;j<params;j++)
						headerPartVec.addElement(new Integer(dis.readShort()));	// パラメータ部分
					
					// [ イベント部準備 ]
					
					int cmdNum = dis.readByte();												// コマンド部分
					
					// Row 0 is the header, and rows 1 to cmdNum are the commands.
					int[][] eventData = new int[cmdNum+1][];					// コマンドのパラメータ部分を全部読み込んでeventDataに入れます
					eventData[0] = toIntArray(headerPartVec);	// ヘッダーデータの設定
					
					// コマンドを読み込み
					for(j=0;j<cmdNum;j++)
						eventData[j+1] = readCommand(dis);
					
					boolean flg = true;
					
					// マップMobは重複を避け、記録があれば処理済みに入れる
					if(boardQuest) {
						int k;
						
						for(k=0;k<mapHeaders.size();k++) {
							
							int[][] headers2 = (int[][])mapHeaders.elementAt(k);
							// A map Mob already kept from the previous list is not added twice. A
							// recorded id also places the fresh copy in the processed list.
							if(id == headers2[0][0]) {
								flg = false;
								break;
							}
						}
						
						if(hasRecord(id))
							pendingEvents.addElement(eventData);			// 処理済み
					}
					
					if(flg) mapHeaders.addElement(eventData);				// 未処理
				}
				
				// 読み込み完了
				dis.close();
			}
		}
		catch(Exception e) {
		}
		
		// フィールド上のイベントをセットします
		mapLayers = new int[mapHeaders.size()][][];
		
		for(int i=0;i<mapHeaders.size();i++) {
			
			mapLayers[i] = (int[][])mapHeaders.elementAt(i);
			
			boolean b = mapLayers[i][0][1]==1;
			boolean boardQuest = mapLayers[i][0][2]==1;
			
			if(b) {
				
				// Events are added to activeFlags only when lastKey is set, and map Mobs only once
				// per id.
				if(lastKey != -1) {
					
					boolean b2 = true;

					if(boardQuest) {
						int id = mapLayers[i][0][0];
						int j;
						
						for(j=0;j<activeFlags.size();j++) {
							int[][] ct = (int[][])activeFlags.elementAt(j);
							if(id == ct[0][0]) {
								b2 = false;
								break;
							}
						}
					}
					
					if(b2) {
						activeFlags.addElement(mapLayers[i]);
					}
				}
			}
		}
		
		// イベントデータが見つからなくなったバックアップステートを破棄します
		{
			Enumeration enumeration = backupStates.keys();
			
			while(enumeration.hasMoreElements()) {
				Integer key = (Integer)enumeration.nextElement();
				if(findTemplate(((Integer)backupStates.get(key)).intValue(),false)==null)
					backupStates.remove(key);
			}
		}
		
		// マップMobのIDに10000*block を追加します
		{
			for(int i=0;i<mapLayers.length;i++) {
				int[] headerData = mapLayers[i][0];
				int j;
				
				// Parameters from index 9 are event ids. Those referring to map Mobs get the same
				// block*10000 offset.
				for(j=9;j<headerData.length;j++) {
					if(findTemplate(headerData[j],true)[0][2] == 1) {
						headerData[j] += block*10000;
					}
				}
			}
		}
	}
	
	// イベント起動済を保存確認
	private static boolean hasRecord(int id) {
		
		int i;
		for(i=0;i<pendingEvents.size();i++) {
			
			if(id == ((int[][])pendingEvents.elementAt(i))[0][0])
				return true;
		}
		
		return false;
	}
	
	// 指定IDのイベントデータ読み込み
	private static int[][] loadRecord(int id, int block) {
		
		try {
			
			int blockOffsets = GameData.blockOffsets[block];
			
			DataInputStream dis = 
					new DataInputStream(new ByteArrayInputStream(loadResource(blockOffsets)));
			
			int k = dis.readByte();
			int i;
			for(i=0;i<k;i++) {
				
				Vector ci2 = new Vector();
				
				int id2 = dis.readShort();		// イベントID
				int idx = dis.readInt();
				boolean b = dis.readBoolean();
				boolean boardQuest = dis.readBoolean();
				int mapCode = dis.readInt();
				boolean b3 = dis.readBoolean();
				int mode = dis.readByte();						// モード
				
				if(boardQuest)
					id2 += block*10000;													// 10000をかけてマップMobの識別番号とします
				
				// Only the requested event's backup state is stored.
				if(idx!=-1){ if(id2 == id)backupStates.put(new Integer(idx),new Integer(id2));}
				
				ci2.addElement(new Integer(id2));
				ci2.addElement(new Integer(b?1:0));
				ci2.addElement(new Integer(boardQuest?1:0));
				ci2.addElement(new Integer(mapCode));
				ci2.addElement(new Integer(b3?1:0));
				ci2.addElement(new Integer(0));
				ci2.addElement(new Integer(-1));
				ci2.addElement(new Integer(0));
				ci2.addElement(new Integer(mode));
				
				int p2,j;
				
				// パラメータ取得
				p2 = dis.readByte();
				
				for(j=0;j<p2;j++) {
					ci2.addElement(new Integer(dis.readShort()));
				}
				
				// イベントデータの準備
				int k2 = dis.readByte();
				
				int[][] ci3 = new int[k2+1][];
				ci3[0] = toIntArray(ci2);
				
				// Unlike loadBlock, every parameter of a map Mob event is offset here.
				if(boardQuest && p2>0) {
					int idx0;
					for(idx0=9; idx0<ci3[0].length; idx0++)
						ci3[0][idx0] += block*10000;
				}
					
				// コマンドの読み込み
				for(j=0;j<k2;j++) {
					ci3[j+1] = readCommand(dis);
				}
				
				// 該当する者が見つかったらロード終了
				if(id2 == id) {
					dis.close();
					return ci3;
				}
			}
			
			// 読み込み完了
			dis.close();
		}
		catch(Exception e) {
		}
		
		return null;
	}
	
	// コマンドを1件読み込み
	private static int[] readCommand(DataInputStream dis) throws IOException {
		
		int cmdId = dis.readByte();
		// recordSizes gives the parameter count for each command, and each parameter is a 4-byte
		// int.
		int paramCount = GameData.recordSizes[cmdId] + 1;
		int[] ci = new int[paramCount];
		
		// コマンド+パラメータのint配列を作ります
		ci[0] = cmdId;
		
		// 今来たコマンドに属するパラメータの数だけ読み込み
		for(int i=1;i<ci.length;i++)
			ci[i] = dis.readInt();
		
		return ci;
	}
	
	// ***********************************************************************
	// ** 通知関連
	// ***********************************************************************
	
	// 通知表示更新
	private static void updateNotices(int delta) {
		
		{
			// Notice states: 0 idle, 1 slide in, 2 pause before the horizontal scroll, 3
			// horizontal scroll, 4 hold, 5 slide out. Nothing runs while pendingNotices is null.
			if(pendingNotices != null)
				switch(noticeState) {
					
					// 表示してないときの処理
				case 0:
					// 次のテキストがあれば起動
					if( pendingNotices.size() > 0 ) {
						
						// テキスト取得
						activeTitle = (String)pendingNotices.elementAt(0);
						
						// 表示位置指定
						noticeY = 41;
						noticeTargetY = 0;
						// Slide positions are in 1/1024 px units, and the unary minus applies
						// before the shift. For a 300 px title on a 240 px screen, noticeMinX =
						// -(300-240+4)<<10 = -65536, which is 64 px of travel: the overflow plus 4
						// px.
						noticeX = 0;
						
						// 幅の確認
						if( (noticeWidth=textRenderer.stringWidth(activeTitle)) <= screenWidth) {
							
							// 横に動く必要なし
							noticeMinX = noticeX;
							noticeTimer = 60;
						}
						else {
							
							// 幅の差だけ動かさないといけない
							noticeMinX = - (	noticeWidth
									- screenWidth + 4
									) << 10;
							noticeTimer = 15;
						}
						
						// 先頭のテキスト消す
						pendingNotices.removeElementAt(0);
						
						noticeState = 1;
					}
					break;
					
					// スライドイン中
					
				case 1:
				// States 1 and 5 share one easing. Each frame noticeY moves half the remaining
				// distance, with integer division, and snaps once within 2. From 41 to 0 it goes
				// 41, 21, 11, 6, 3, 2, 1 and then snaps to 0.
				case 5:
					// スライドアウト中
					
					if(noticeY != noticeTargetY
							&& Math.abs((noticeY += (noticeTargetY-noticeY)/2)
									-noticeTargetY) < 2 )
					{
						noticeY = noticeTargetY;
						
						// A title that fits already sits at noticeMinX, so it skips the pause and
						// scroll and holds for its 60 frames.
						if(noticeState == 1) {
							if(noticeX <=noticeMinX) {
								
								// 待機状態へ
								noticeState = 4;
							}
							else {
								
								// スライド前の待機状態へ
								noticeState = 2;
							}
						}
						else {
							// 表示状態をリセット
							activeTitle = null;
							noticeState = 0;
						}
					}
					break;
					
					// 待機中
				case 2:
				case 4: 
					if( --noticeTimer <= 0) {
						if(noticeState == 2) {
							
							// スライド状態へ
							noticeState = 3;
						}
						else {
							// スライドアウトへ
							noticeTargetY = 41;
							
							noticeState = 5;
						}
					}
					else {
						// While a notice waits, a queued notice cuts any remaining wait above 15
						// frames down to 15.
						if(noticeTimer > 15) {
							if(pendingNotices.size()>0)
								noticeTimer = 15;
						}
					}
					break;
					
					// スライド状態
				case 3:
					// noticeX is in 1/1024 px units, so 20<<8 equals 5<<10: the text slides 5 px
					// left per frame until it reaches noticeMinX.
					if( (noticeX -= 20 << 8) <= noticeMinX) {
						noticeX = noticeMinX;
						noticeTimer = 15;
						noticeState = 4;
						
					}
					break;
				}
		}
		
		
		// Each iconQueue element is an Object[] of {String text, Boolean}. The icon notice uses
		// only states 0, 1, 2 and 5.
		if(iconQueue != null) { // アイコンお知らせ
			switch(iconState) {
				
			case 0:
				
				// 次のテキストがあれば起動
				if( iconQueue.size() > 0 ) {
					
					// テキスト取得
					Object[] obj = (Object[])iconQueue.elementAt(0);
					
					// テキストとアイコン設定
					dialogText = (String)obj[0];
					boolean b = (Boolean)obj[1];
					
					if(b)
						iconView.setFrame(0);
					else
						iconView.setFrame(2);
					
					// 表示位置指定
					iconY = -textRenderer.stringWidth(dialogText);
					// iconY starts the text's width away from the target and eases to 10.
					// Slide-out eases it back to that distance.
					iconTargetY = 10;
					iconTimer = 60;
					
					// 先頭のテキスト消す
					iconQueue.removeElementAt(0);
					
					// スライドイン状態へ
					iconState = 1;
				}
				break;
				
			case 1:
				// 完全に定位置に到達するまでには時間が必要
			case 5:
				// スライドアウト中
				
				if(iconY != iconTargetY
						&& Math.abs((iconY += (iconTargetY-iconY)/2)
								-iconTargetY) < 2 )
				{
					iconY = iconTargetY;
					
					if(iconState == 1) {
						// 待機状態へ
						iconState = 2;
					}
					else {
						// 表示状態をリセット
						dialogText = null;
						iconState = 0;
					}
				}
				
				break;
				
			case 2:
				// アイコンお知らせ待機処理
				
				if( --iconTimer <= 0)
				{
					if(iconState == 2) {
						
						// スライドアウトへ
						iconTargetY = -textRenderer.stringWidth(dialogText);
						
						iconState = 5;
					}
				}
				break;
			}
			
			// The icon animates only while an icon notice is on screen.
			if(iconState!=0)
				iconView.update(delta);
		}
		
	}
	
	// テキスト通知
	private static void addNotice(String text) {
		
		// とりあえずキューに入れる
		pendingNotices.addElement(text);
		
		// 待機時間を短くする(ただしやりすぎない)
		if(noticeState == 4 && noticeTimer > 15)
			noticeTimer = 15;
	}
	
}
