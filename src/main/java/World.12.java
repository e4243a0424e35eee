import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class World {

	private static String		statusText;

	private static boolean[]	optionFlags;

	private static Sprite		primarySprite;

	private static Sprite		secondarySprite;

	private static int			viewWidth;

	private static int			viewX;

	private static int			viewY;

	private static int			cursorX;

	private static int			cursorY;

	private static int			frameCounter;

	private static Vector		pendingItems;

	private static Hashtable	lookupTable;

	public static boolean		enabled;

	public static int			selectedIndex;

	public static Controller	controller;

	private static Entity		currentEntity;

	private static Entity		targetEntity;

	public static byte[]		sharedBuffer;

	private static byte			currentMode;

	private static short[][]	shortTable;

	private static short[]		shortValues;

	private static int[][]		intTable;

	private static Random		random;

	private static Cell[][]		cells;

	private static Entity[]		activeEntities;

	private static int[]		bitMasks;

	private static int[]		stateSizes;

	private static int			lastLength;

	private static boolean		localisationTest;

	private static boolean		discardCache;

	private static int			loadIndex;

	private static boolean		loadingPaused;

	private static int			currentArchive;

	private static int			streamOffset;

	private static int[]		entryIds;

	private static int[]		entryOffsets;

	private static DataInputStream	archiveStream;

	private static byte[]		entryBytes;

	private static byte[]		copyBuffer;

	private static Hashtable	byteCache;

	private static String[]		archiveNames;

	private static int[]		archiveIds;

	private static int[]		aliasTable;

	private static int			currentArchiveIndex;

	private static short[]		groupSizes;

	private static Sprite[]		sprites;

	private static byte[]		spriteFlags;

	private static short[]		spriteSlots;

	private static boolean[]	loadedSets;

	private static short[]		entryCounts;

	static byte[][]				stringTable;

	static short[][][]			animationFrames;

	static int[][][]			animationTimings;

	private static short[]		countTable;

	private static short[][]	patchData;

	static short[][][]			clipData;

	static int[][][]			clipTimings;

	private static byte[]		groupCounts;

	private static boolean[][]	collisionMaps;

	private static byte[][][]	groupMasks;

	private static Object[]		menuLabels;

	private static int[]		menuItemIds;

	private static int			menuSelection;


	// Quicksort of entities[low..high]; end bounds the forward scan.
	private static final void sortEntities( Entity[] entities, int low, int high, int end ) {
		while ( true ) {
			int left = low;
			int right = high + 1;
			Entity pivot = entities[low];
			while ( true ) {
				// The end bound stops the scan when the pivot is the largest element; the backward
				// scan stops at the pivot itself.
				if ( ++left < end && entities[left].compareTo( pivot ) < 0 ) {
					continue;
				}
				do {
					right--;
				} while ( entities[right].compareTo( pivot ) > 0 );
				if ( left < right ) {
					Entity swap = entities[left];
					entities[left] = entities[right];
					entities[right] = swap;
				}
				if ( left > right ) {
					Entity swap = entities[low];
					entities[low] = entities[right];
					entities[right] = swap;
					if ( low < right ) {
						sortEntities( entities, low, right, end );
					}
					// The right part is handled by looping instead of recursing.
					if ( left < high ) {
						low = left;
						break;
					}
					return;
				}
			}
		}
	}


	private static boolean isActive( Entity entity ) {
		for ( int i = 0; i < activeEntities.length; i++ ) {
			Entity current = activeEntities[i];
			// the list ends at the first empty slot
			if ( current == null ) {
				return false;
			}
			if ( current == entity ) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Needs bitMasks to have at least values.length entries.
	 */
	private static int toBitMask( boolean[] values ) {
		int length = values.length;
		int mask = 0;
		for ( int i = 0; i < length; i++ ) {
			int bit = bitMasks[i];
			if ( values[i] ) {
				mask |= bit;
			}
		}
		return mask;
	}


	/**
	 * Returns 2^bits - 1, e.g. 3 gives 7; 0 gives 0, and 32 shifts the bit out so the result is -1
	 * with every bit set.
	 */
	private static int lowBitsMask( int bits ) {
		int count = bits;
		int mask = 1;
		for ( int i = 0; i < count; i++ ) {
			mask <<= 1;
		}
		return mask - 1;
	}


	private static Object[] handleMenu( int id, int action, Object[] args, Object[] state ) {
		switch ( action ) {
			case 0: {
				int size = 2 + stateSizes[0];
				Object[] menuState = new Object[size];
				System.arraycopy( args, 0, menuState, 0, 2 );
				menuState[5] = args[2];
				int[] params = ( int[] ) menuState[1];
				String[] labels;
				String[] titles;
				if ( params[2] < 0 ) {
					labels = ( String[] ) invokeHandler( 0, 0, menuState );
					titles = ( String[] ) invokeHandler( 0, 1, menuState );
				} else {
					labels = null;
					titles = null;
				}
				menuState[3] = labels;
				menuState[4] = titles;
				int visibleMask = params[1];
				String title = titles == null ? null : titles[0];
				String subtitle = titles == null ? null : titles[1];
				openMenu( 1 );
				// An int mask covers only the first 32 labels.
				int limit = Math.min( labels.length, 32 );
				// count the labels whose bit is set in the visibility mask
				int visibleCount = 0;
				for ( int i = 0; i < limit; i++ ) {
					int bit = bitMasks[i];
					if ( ( visibleMask & bit ) == bit ) {
						visibleCount++;
					}
				}
				Object[] items = new Object[visibleCount];
				int[] itemIds = new int[visibleCount];
				int next = 0;
				for ( int i = 0; i < limit; i++ ) {
					int bit = bitMasks[i];
					if ( ( visibleMask & bit ) == bit ) {
						items[next] = labels[i];
						itemIds[next++] = i;
					}
				}
				menuLabels = items;
				menuItemIds = itemIds;
				menuSelection = 0;
				setMenuTitles( title, subtitle );
				layoutMenu();
				int selected;
				// Falls to menuItemIds.length when the stored id params[3] is not among the
				// visible items.
				for ( selected = 0; selected < menuItemIds.length && params[3] != menuItemIds[selected]; selected++ ) {
				}
				selectMenuItem( selected );
				state = menuState;
				break;
			}
			case 1: {
				state[2] = args[0];
				int[] bounds = ( int[] ) state[2];
				setMenuBounds( bounds[0], bounds[1], bounds[2], bounds[3], bounds[4] );
				break;
			}
			case 2:
				paintMenu( ( Graphics ) args[0] );
				break;
			case 3:
				( ( int[] ) state[1] )[3] = menuItemIds[menuSelection];
				break;
			default:
				break;
		}
		return state;
	}


	private static void selectByName( String name ) {
		currentArchiveIndex = 0;

		if ( !"multi".equals( name ) ) {
			for ( int i = 0; i < archiveNames.length; i++ ) {
				if ( archiveNames[i].equals( name ) ) {
					currentArchiveIndex = i;
					break;
				}
			}
		}

		else {
			// "multi" maps to -1; an unknown name falls back to archive 0.
			currentArchiveIndex = -1;
		}


		// Cached data may hold entries of the previous archive under 0xFF ids, so the whole cache
		// is dropped.
		byteCache.clear();
	}


	private static byte[] loadResource( int uid ) {
		if ( ( uid & 0x1F000000 ) == 0x6000000 ) {
			uid = aliasTable[uid & 0x7FFF];
		}
		byte[] data = null;
		Integer key = new Integer( uid );

		Object cached = byteCache.get( key );
		if ( cached instanceof byte[] )
			data = ( byte[] ) cached;

		if ( data == null ) {
			DataInputStream stream = openResource( uid );
			if ( stream != null ) {
				try {
					// A filled entryBytes means the archive entry was already read whole;
					// lastLength >= 0 means a cached array of known size.
					if ( entryBytes != null ) {
						data = entryBytes;
						stream.close();
					}

					else if ( lastLength >= 0 ) {

						data = readBytes( stream, lastLength );
					}

					else {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						int bytesRead;
						while ( ( bytesRead = stream.read( copyBuffer ) ) != -1 ) {
							out.write( copyBuffer, 0, bytesRead );
						}
						data = out.toByteArray();
						out.close();
						stream.close();
					}
					if ( data != null )
						byteCache.put( key, data );
				} catch ( IOException e ) {
				}
			}
		}

		if ( discardCache ) {
			byteCache.remove( key );
		}
		return data;
	}


	public static DataInputStream openResource( int uid ) {
		DataInputStream result = null;
		try {
			if ( ( uid & 0x1F000000 ) == 0x6000000 ) {
				uid = aliasTable[uid & 0x7FFF];
			}
			// Reset before any lookup: loadResource reads entryBytes and lastLength right after
			// this call to choose how to drain the stream.
			lastLength = -1;
			entryBytes = null;

			Integer key = new Integer( uid );
			byte[] data = null;

			// Ids of type 0x1000000 never read from the cache; the discardCache removal below
			// still applies.
			if ( ( uid & 0x1F000000 ) != 0x1000000 ) {
				data = ( byte[] ) byteCache.get( key );
			}
			if ( discardCache ) {
				byteCache.remove( key );
			}

			if ( data != null ) {
				lastLength = data.length;
				result = new DataInputStream( new ByteArrayInputStream( data ) );
			}

			else if ( ( uid & 0x20000000 ) != 0 ) {
				// Bits 16 to 23 name the archive and the low 15 bits the entry; archive 0xFF means
				// the archive of the current name.
				int comp = ( uid >>> 16 ) & 0xFF;
				int cmd = uid & 0x7FFF;

				if ( comp == 0xFF )
					comp = archiveIds[currentArchiveIndex] & 0x7FFF;

				if ( comp != currentArchive ) {

					openArchive( comp );
				}

				int index = 0;
				for ( ; index < entryIds.length; index++ ) {

					if ( ( entryIds[index] & 0x7FFF ) == cmd )
						break;
				}

				int entryOffset = entryOffsets[index];
				int entryLength = entryOffsets[index + 1] - entryOffset;

				// the archive stream only reads forward, so reopen it to go back
				if ( entryOffset < streamOffset )
					openArchive( comp );

				int skip = ( entryOffset - streamOffset );
				if ( skip > 0 )
					archiveStream.skip( skip );

				// A zero-length entry becomes one zero byte, which readString turns into an empty
				// string.
				if ( entryLength == 0 ) {
					entryBytes = new byte[1];
				}

				else {

					entryBytes = readBytes( archiveStream, entryLength );
				}

				result = new DataInputStream( new ByteArrayInputStream( entryBytes ) );
				// Tracks the bytes consumed so the next read can skip forward or must reopen.
				streamOffset += skip + entryLength;
			}

			else {
				String path = new StringBuffer().append( "/" ).append( Integer.toHexString( uid & 0x7FFF ) ).toString();
				InputStream stream = path.getClass().getResourceAsStream( path );
				if ( stream == null )
					return null;

				result = new DataInputStream( stream );
			}
		} catch ( IOException e ) {
			result = null;
		}
		return result;
	}


	public static void closeStream( DataInputStream in )
			throws IOException {
		in.close();
	}


	// Reads the header of an archive: its entry ids and the offsets of their data.
	private static void openArchive( int uid ) {
		try {
			if ( archiveStream != null ) {
				archiveStream.close();
			}
			currentArchive = uid & 0x7FFF;
			archiveStream = openResource( currentArchive );
			int header = archiveStream.readUnsignedShort();
			boolean sequentialIds = ( header & 0x8000 ) != 0;
			boolean wideOffsets = ( header & 0x4000 ) != 0;
			int count = archiveStream.readUnsignedShort();
			entryIds = new int[count];
			entryOffsets = new int[count + 1];
			// Header is two shorts (flags, count), then count offsets of two bytes each and a
			// closing four-byte end offset, so count 3 starts at 4 + 6 + 4 = 14; wide offsets and
			// per-entry ids each add two bytes per entry.
			streamOffset = 4 + ( count << 1 ) + 4;
			if ( wideOffsets ) {
				streamOffset += count << 1;
			}
			int firstId = 0;
			if ( sequentialIds ) {
				firstId = archiveStream.readUnsignedShort();
				streamOffset += 2;
			}
			for ( int i = 0; i < count; i++ ) {
				if ( sequentialIds ) {
					entryIds[i] = firstId + i;
				} else {
					entryIds[i] = archiveStream.readUnsignedShort();
					streamOffset += 2;
				}
				// Entry ids carry the archive number in bits 16 and up plus the 0x20000000 marker,
				// the same form openResource decodes.
				entryIds[i] |= currentArchive << 16 | 0x20000000;
				entryOffsets[i] = wideOffsets ? archiveStream.readInt() : archiveStream.readUnsignedShort();
			}
			// The extra offset marks the end of the last entry, so each length is the next offset
			// minus this one.
			entryOffsets[count] = archiveStream.readInt();
		} catch ( IOException e ) {
		}
	}


	public static String readString( int uid ) {
		// With localisationTest on, entries of the current archive show their id instead of their
		// text.
		if ( localisationTest && ( uid & 0x20000000 ) != 0 && ( ( uid >> 16 ) & 0xFF ) == 0xFF )
			return String.valueOf( uid );

		if ( uid == 0 || uid == 0x7FFF ) {
			return null;
		}
		try {
			Integer key = new Integer( uid );
			Object cached = byteCache.get( key );
			if ( cached instanceof String )
				return ( String ) cached;

			byte[] data = ( byte[] ) cached;
			if ( data == null )
				data = loadResource( uid );


			// Strings replace the bytes in byteCache; loadResource accepts only byte[] entries, so
			// a cached String is read again from the archive there.
			String result = ( data.length == 1 && data[0] == 0 ) ? "" : new String( data, "UTF-8" );

			if ( discardCache ) {
				byteCache.remove( key );
			}

			else {
				byteCache.put( key, result );
			}
			return result;
		} catch ( Exception e ) {
			return null;
		}
	}


	private static int[] resolveIds( int uid ) {
		if ( ( uid & 0x1F000000 ) == 0x5000000 ) {
			try {
				DataInputStream in = openResource( uid );
				int[] result = readIntArray2( in );
				in.close();
				return ( result );
			} catch ( Exception e ) {
			}
		}

		if ( ( uid & 0x1F000000 ) == 0x8000000 ) {

			// The returned array is entryIds itself and is replaced by the next openArchive.
			openArchive( uid );

			return entryIds;
		}

		int[] result = new int[] { uid };
		return result;
	}


	private static byte[][] loadAll( int[] ids ) {
		byte[][] result = new byte[ids.length][];
		loadIndex = 0;
		while ( loadIndex < ids.length ) {
			// Polls every 100 ms while loading is paused; loadIndex stays readable as progress.
			while ( loadingPaused ) {
				long delay = 100L;
				try {
					Thread.sleep( delay );
				} catch ( InterruptedException e ) {
				}
			}
			result[loadIndex] = loadResource( ids[loadIndex] );
			// Yields every fifth resource so other threads run during long loads.
			if ( loadIndex % 5 == 0 ) {
				Thread.yield();
			}
			loadIndex++;
		}
		return result;
	}


	private static void preload( int[] ids ) {
		// 0xFF7FFF covers the archive number (bits 16 to 23) and the entry number (low 15 bits) of
		// an archive id.
		sortByMask( ids, 0, ids.length - 1, 16744447 );
		loadAll( ids );
	}


	private static void evict( int uid ) {
		byteCache.remove( new Integer( uid ) );
	}


	public static boolean hasLoadedSets() {
		if ( loadedSets != null ) {
			return true;
		}
		return false;
	}


	public static boolean isGroupLoaded( int set, int group ) {
		if ( loadedSets[set] ) {
			return collisionMaps[set][0];
		}
		return false;
	}


	public static void loadGroup( int set, int group ) {
		loadSet( set );
		if ( !collisionMaps[set][0] ) {
			collisionMaps[set][0] = true;
			// bit set of the resources still to load: size, count, then the bits
			byte[] pending = new byte[34];
			writeShort( pending, 0, ( short ) 236 );
			int[] ids = null;
			// Pass 0 gathers the missing resources and preloads them together; pass 1 hands each
			// layer its data.
			for ( int pass = 0; pass < 2; pass++ ) {
				for ( int index = 0; index < 403; index++ ) {
					if ( testBit( groupMasks[set][0], index ) ) {
						short slot = spriteSlots[index];
						Sprite sprite = getSprite( index, true );
						byte layer = spriteFlags[index];
						// Each layer of a sprite owns bit layer + 24 of loadedLayers; layers
						// already loaded are skipped.
						if ( ( sprite.loadedLayers & 1 << layer + 24 ) == 0 ) {
							if ( pass == 0 ) {
								if ( sprite.imageData == null ) {
									int added = 0;
									int byteIndex = 4 + slot / 8;
									byte bits = pending[byteIndex];
									// Only a newly set bit raises the count, so slots shared by
									// several sprites are loaded once.
									if ( !testBit( pending, slot ) ) {
										pending[byteIndex] = ( byte ) ( bits | 1 << slot % 8 );
										added = 1;
									}
									writeShort( pending, 2, ( short ) ( readCount( pending ) + added ) );
								} else {
									sprite.setLayer( null, layer );
								}
							} else {
								sprite.setLayer( loadResource( resourceIdFor( slot ) ), layer );
							}
						}
					}
				}
				if ( pass == 0 ) {
					ids = new int[readCount( pending )];
					int next = 0;
					for ( int slot = 0; slot < 236; slot++ ) {
						if ( testBit( pending, slot ) ) {
							ids[next++] = resourceIdFor( slot );
						}
					}
					preload( ids );
				} else {
					for ( int i = 0; i < ids.length; i++ ) {
						// Ids with bit 0x40000000 stay cached after the layers take their data;
						// all others are evicted.
						if ( ( ids[i] & 0x40000000 ) == 0 ) {
							evict( ids[i] );
						}
					}
				}
			}
		}
	}


	private static void unloadGroup( int set, int group ) {
		if ( loadedSets[set] ) {
			boolean unloaded;
			if ( collisionMaps[set][0] ) {
				collisionMaps[set][0] = false;
				for ( int index = 0; index < 403; index++ ) {
					Sprite sprite = getSprite( index, false );
					if ( sprite != null ) {
						// keep the sprite while any other loaded group still uses it
						boolean inUse = false;
						for ( int other = 0; other < 133 && !inUse; other++ ) {
							if ( loadedSets[other] ) {
								for ( int g = 0; g < groupCounts[other]; g++ ) {
									if ( collisionMaps[other][g] && testBit( groupMasks[other][g], index ) ) {
										inUse = true;
										break;
									}
								}
							}
						}
						if ( !inUse ) {
							byte layer = spriteFlags[index];
							sprite.loadedLayers &= ~( 1 << layer + 24 );
							if ( !sprite.hasLoadedLayers() ) {
								sprite.imageData = null;
							}
							if ( !sprite.hasLoadedLayers() ) {
								setSprite( index, null );
							}
						}
					}
				}
				unloaded = true;
			} else {
				unloaded = false;
			}
			if ( unloaded ) {
				boolean anyLoaded = false;
				for ( int g = 0; g < groupCounts[set]; g++ ) {
					if ( collisionMaps[set][g] ) {
						anyLoaded = true;
						break;
					}
				}
				// Once no group of the set is loaded, the set's tables are released and loadSet
				// reads them again next time.
				if ( !anyLoaded && loadedSets[set] ) {
					loadedSets[set] = false;
					stringTable[set] = null;
					animationFrames[set] = null;
					animationTimings[set] = null;
					patchData[set] = null;
					clipData[set] = null;
					clipTimings[set] = null;
					collisionMaps[set] = null;
					groupMasks[set] = null;
				}
				return;
			}
		}
	}


	// Width in the high half, height in the low half; swapped when flag 4 is set.
	static int getSpriteSize( int index ) {
		Sprite sprite = getSprite( index, false );
		int width;
		int height;
		if ( ( spriteFlags[index] & 4 ) == 0 ) {
			width = sprite.getWidth();
			height = sprite.getHeight();
		} else {
			width = sprite.getHeight();
			height = sprite.getWidth();
		}
		// A 20 x 10 sprite gives 0x0014000A.
		return width << 16 | height;
	}


	private static void loadSet( int set ) {
		try {
			if ( !loadedSets[set] ) {
				loadedSets[set] = true;
				DataInputStream stream = openResource( set + 50332181 );
				// The set file is evicted at once so its bytes do not stay in the cache.
				evict( set + 50332181 );
				short animationCount = stream.readShort();
				entryCounts[set] = animationCount;
				stringTable[set] = new byte[animationCount];
				animationFrames[set] = new short[animationCount][];
				animationTimings[set] = new int[animationCount][];
				for ( int i = 0; i < animationCount; i++ ) {
					byte frameCount = stream.readByte();
					stringTable[set][i] = frameCount;
					animationFrames[set][i] = new short[frameCount];
					animationTimings[set][i] = new int[frameCount];
					for ( int j = 0; j < frameCount; j++ ) {
						animationFrames[set][i][j] = stream.readShort();
						// Two shorts packed into one int: the first in the high half, the second
						// unsigned in the low half.
						animationTimings[set][i][j] = stream.readShort() << 16 | 0xffff & stream.readShort();
					}
				}
				short clipCount = stream.readShort();
				countTable[set] = clipCount;
				patchData[set] = new short[clipCount];
				clipData[set] = new short[clipCount][];
				clipTimings[set] = new int[clipCount][];
				for ( int i = 0; i < clipCount; i++ ) {
					byte frameCount = stream.readByte();
					patchData[set][i] = ( short ) frameCount;
					clipData[set][i] = new short[frameCount];
					clipTimings[set][i] = new int[frameCount];
					for ( int j = 0; j < frameCount; j++ ) {
						clipData[set][i][j] = stream.readShort();
						// Stored clip timings are ten times the value read.
						clipTimings[set][i][j] = 10 * stream.readShort();
					}
				}
				byte groupCount = stream.readByte();
				groupCounts[set] = groupCount;
				collisionMaps[set] = new boolean[groupCount];
				groupMasks[set] = new byte[groupCount][];
				for ( int i = 0; i < groupCount; i++ ) {
					byte[][] masks = groupMasks[set];
					int bitCount = stream.readUnsignedShort();
					// Bytes 0-1 hold the bit count, then readFully fills a two-byte field and the
					// mask bits from offset 2; 10 bits read 2 + 2 = 4 bytes into offsets 2 to 5.
					byte[] mask = new byte[bitCount + 4];
					writeShort( mask, 0, ( short ) bitCount );
					stream.readFully( mask, 2, 2 + ( bitCount + 7 ) / 8 );
					masks[i] = mask;
				}
				stream.close();
			}
			return;
		} catch ( Exception e ) {
			return;
		}
	}


	private static void setSprite( int index, Sprite sprite ) {
		sprites[spriteSlots[index]] = sprite;
	}


	static Sprite getSprite( int index, boolean create ) {
		Sprite sprite = sprites[spriteSlots[index]];
		if ( create && sprite == null ) {
			sprite = new Sprite();
			setSprite( index, sprite );
		}
		return sprite;
	}


	static byte getSpriteFlags( int index ) {
		return spriteFlags[index];
	}


	// Finds the group the slot falls into and builds its archive resource id.
	private static int resourceIdFor( int slot ) {
		int group = 0;
		// Walks the group sizes until the slot fits; with sizes 100 and 136, slot 120 falls in
		// group 1, and the slot itself, not the remainder, is added.
		for ( int rest = slot; rest >= groupSizes[group]; rest -= groupSizes[group], group++ ) {
		}
		return 571015834 + ( group << 16 ) + slot;
	}


	public static int mixBits( int value, int key ) {

		return ( key ^ ( value & 4 | ( value << ( key >> 2 ) ) & 2 | ( value >> ( key >> 2 ) ) & 1 ) );
	}
}
