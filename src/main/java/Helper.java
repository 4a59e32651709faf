/*
 * Static helpers that drive the generic Unit nodes of the program by their kind code (stateFlag).
 * Set-up runs in two passes: initializeNode builds a node's children and acquires the resource
 * bundles it needs into slots such as slots[1], slots[4] and slots[6], and processState later
 * copies entries out of those bundles into the node's working slots, so on the same node
 * processState comes second. Other groups of methods serialize nodes into a save store
 * (writeNode), split and wrap text (simplifyTags, layoutText), route keys and events, run the
 * puzzle session state machine in step, and manage sound through MIDP Player objects kept in a
 * shared cache guarded by Dispatcher.acquireLock and Engine.releaseLock. Shared game state is
 * reached through Engine.getGameRoot(), mostly its slots[9] subtree, and through Engine.boardNode.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class Helper
{
	Dispatcher controller;
	int mode;
	int index;
	int count;
	boolean active;
	int offset;
	int step;
	int timer;
	int target;
	boolean visible;
	int selection;
	int cursor;
	boolean locked;
	int level;
	int score;
	boolean paused;
	int delay;
	int frame;
	boolean finished;
	int startTime;
	int elapsed;
	int[] values;
	private Dispatcher context;
	SpriteData owner;
	int frameCount;
	int colCount;
	boolean dirty;
	ScrollBar display;
	int leftPane;
	int lines;
	int textCount;
	int rightPane;
	int visibleLen;
	boolean hasDiff;
	int selected;
	int pauseCount;
	int x;
	int baseScore;
	int y;
	int angle;
	boolean dirty2;
	int ammo;
	boolean looping;
	int[] counters;
	int columnIndex;
	int count2, limit;

	public Helper()
	{
	}

	/**
	 * Reads text entry id from one fixed resource bundle. The bundle is acquired, entry id is read
	 * from its table (slots[0]), and the bundle is released with Engine.freeTree before the text
	 * is returned, so every call goes through acquireResource again. Callers that edit the result,
	 * such as rebuildText and renderLine, first wrap it in new ByteText.
	 */
	public static ByteText loadEntry( int id )
	{
		final Unit bundle = Dispatcher.acquireResource(5079195);
		final ByteText text = (ByteText) Board.readSlot( id, (Unit) bundle.slots[0] );
		Engine.freeTree( bundle );
		return text;
	}

	/**
	 * Scans only the first count entries of items, skipping null ones, and returns the first whose
	 * key in slots[1] matches name under Board.sameKey. A count of 0 or no match gives null; a
	 * count larger than the array throws ArrayIndexOutOfBoundsException.
	 */
	public static Unit findMatch( Unit[] items, int count, ByteText name )
	{
		for ( int i = 0; i < count; i++ )
		{
			Unit item;
			if ( ( item = items[ i ] ) != null && Board.sameKey( name, (ByteText) item.slots[1] ) )
			{
				return item;
			}
		}
		return null;
	}

	/**
	 * Offers a code to the global handler at slots[6] of the game root's slots[9] unit.
	 * handleAction uses it as the fallback for codes it did not take itself, and its result is
	 * what makes those codes count as handled.
	 */
	public static boolean handleGlobalCode( int index )
	{
		return Engine.handleCode( index, (Unit) ( (Unit) Engine.getGameRoot().slots[9] ).slots[6] );
	}

	/**
	 * Reads entry index of the table in source.slots[6] and hangs it under items[i] with
	 * Engine.attachChild. The overload assignSlot(int, Unit, Unit) further down is a different
	 * operation that copies into an owner's slot views.
	 */
	public static void assignSlot( Unit[] items, int i, int index, Unit source )
	{
		Engine.attachChild( (Unit) Board.readSlot( index, (Unit) source.slots[6] ), items[i] );
	}

	/**
	 * slots[1] of a drawing unit holds the lcdui Graphics; the clip set here limits every later
	 * draw through that Graphics until it is set again. setColor below works on the same object.
	 */
	public static void setClipRect( int x, int y, int width, int height, Unit item )
	{
		( (Graphics) item.slots[1] ).setClip( x, y, width, height );
	}

	/**
	 * Reads intSlots[0] of the unit at slots[9].slots[14]. initNodeState compares this value with
	 * 29, 30 and 36 to decide whether a screen gets a plane mode at all.
	 */
	public static int getCellSize( Unit item )
	{
		return ( (Unit) ( (Unit) item.slots[9] ).slots[14] ).intSlots[0];
	}

	/**
	 * Looks index up by id in the model at item.slots[10] with Board.findById and reports whether
	 * that entry's active flag is non-zero. rebuildText and updateSubmenu use it to decide whether
	 * the extra entry 100 + index is shown.
	 */
	public static boolean isFlagEnabled( int index, Unit item )
	{
		return Board.findById( index, (Unit) item.slots[10] ).active != 0;
	}

	/**
	 * Selects entry index of a list through selectItem with s2 false and s3 true; value becomes
	 * s1, so only a true value also replaces the focus chain with the selected entry. layoutRows
	 * calls it with false.
	 */
	public static void setFlagAndRefresh( int index, boolean value, Unit item )
	{
		selectItem( index, value, false, true, item );
	}

	// The table at slot 0 holds entries of three ints each.
	private static int getTripletValue( Unit item, int index )
	{
		// Entry index starts at int index * 3; for index 2 that is int 6. layoutText uses this
		// first int of a line triple when it checks whether a break lies past the start of the
		// current line.
		return ( (int[]) item.slots[0] )[ index * 3 ];
	}

	/**
	 * Child 1 of slots[2] is the row list; Engine.toNodeIndex turns index into the position of its
	 * row there. lookupChild does the same walk with Engine.mapIndex.
	 */
	public static Unit getChildNode( int index, Unit item )
	{
		final Unit node = Board.getNodeAt( 1, (Unit) item.slots[2] );
		return Board.getNodeAt( Engine.toNodeIndex( index ), node );
	}

	// Walks up the parent chain to the node of type 142.
	public static short findAncestorValue( Unit item )
	{
		for ( ; item.stateFlag != 142; item = (Unit) item.slots[0] )
		{
		}
		// The ancestor's shortSlots[5] is the kind that rebuildText tests against the ranges 56 to
		// 61, 62 to 70 and 71 to 78, and that handleAction sends as an event for code 100.
		return item.shortSlots[5];
	}

	public static void releasePlayer( Unit item )
	{
		// releaseLock sits outside the try, so it runs even when the removal or deallocate throws.
		// If removeChild throws, deallocate is skipped and the error is dropped.
		Dispatcher.acquireLock();
		try
		{
			// Player.deallocate moves a prefetched player back to REALIZED; startPlayback
			// prefetches REALIZED players before they start, so an evicted sound is prefetched
			// again the next time startPlayback runs for it.
			Dispatcher.removeChild( item, (Unit) Dispatcher.getPlayerRoot().slots[0] );
			( (Player) item.slots[2] ).deallocate();
		}
		catch ( Throwable throwable )
		{
		}
		Engine.releaseLock();
	}

	/**
	 * Every cell of row that holds 100 in the int[][] table at slots[5] goes back to 1; other
	 * values stay. For example a row starting 100, 3, 100 becomes 1, 3, 1. The loop reads columns
	 * 0 to 11 only, so a row must have at least 12 entries.
	 */
	public static void resetMarkedCells( int row, Unit item )
	{
		for ( int i = 0; i < 12; i++ )
		{
			if ( ( (int[][]) item.slots[5] )[ row ][ i ] == 100 )
			{
				( (int[][]) item.slots[5] )[ row ][ i ] = 1;
			}
		}
	}

	// Resolves the slots of a node by its type; some types go on with a linked node.
	public static void processState( Unit item )
	{
		// The loop turns the last step of several cases into a jump: a case that ends with item =
		// ... and continue processes a linked node in this same call, while other linked nodes are
		// processed by recursive calls. A case that returns ends the chain.
		while ( true )
		{
			switch ( item.stateFlag )
			{
			case 105:
			case 185:
			{
				return;
			}
			// Kind 72: entry 0 of the bundle in slots[6] goes into slots[9] and intSlots[1] of
			// that bundle unit is set to 3, the same step kinds 175, 196, 88, 223, 133 and 99
			// take. Then the kind 186 child that initializeNode put in slots[11] is processed, and
			// the walk goes on with the kind 230 child in slots[10].
			case 72:
			{
				item.slots[9] = ( Unit )

				Board.readSlot( 0, (Unit) item.slots[6] );
				( (Unit) item.slots[6] ).intSlots[1] = 3;
				processState( (Unit) item.slots[11] );
				item = (Unit) item.slots[10];
				continue;

			}
			// Kind 141 (and 189 below): primeEngine sets slots[14] and slots[15], and the walk
			// goes on with the node it has just placed in slots[15], entry -1 of slots[6].
			case 141:
			{
				primeEngine( item );
				item = (Unit) item.slots[15];
				continue;

			}
			case 45:
			{
				Engine.initTables( item );
				return;
			}
			// Kind 124 processes its children in the order slots[16], slots[17], slots[14],
			// slots[15] and continues with slots[18]; initializeNode 124 made them as kinds 179, a
			// node built from the current group, 146, 202 and 228.
			case 124:
			{
				Dispatcher.initLayers( item );
				processState( (Unit) item.slots[16] );
				processState( (Unit) item.slots[17] );
				processState( (Unit) item.slots[14] );
				processState( (Unit) item.slots[15] );
				item = (Unit) item.slots[18];
				continue;
			}
			case 3:
			case 171:
			case 181:
			{
				Engine.setup( item );
				return;
			}
			// Kind 201 reads its sprite bundle, the resource initializeNode chose by intSlots[0]
			// and stored in slots[1]; entries 1, 2 and 3 of its table fill slots[2], slots[10] and
			// slots[8]. slots[10] must be filled before the widths below are taken from it.
			case 201:
			{
				item.slots[2] = ( Unit )

				Board.readSlot( 1, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				item.slots[10] = ( Unit )

				Board.readSlot( 2, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				item.slots[8] = ( Unit )

				Board.readSlot( 3, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				// Both values are a percentage of the width of slot 10, multiplied before dividing so
				// nothing is lost early. For example, 50 with a width of 240 gives 120. The result is
				// truncated, then narrowed to short.
				item.limit = (short) ( ( (Integer) Board.readSlot( 4, (Unit) ( (Unit) item.slots[1] ).slots[0] ) ).intValue() * Engine.getWidth( (Unit) item.slots[10] ) / 100 );
				item.result = (short) ( ( (Integer) Board.readSlot( 5, (Unit) ( (Unit) item.slots[1] ).slots[0] ) ).intValue() * Engine.getWidth( (Unit) item.slots[10] ) / 100 );
				// The kind 193 child that initializeNode put in slots[5] is processed by case 193
				// here, between the widths and the ranked entries.
				processState( (Unit) item.slots[5] );
				// Entry 7 is the number n of ranked entries, and entries 8 to 7 + n follow it. For
				// n = 3, entries 8, 9 and 10 fill the new array with ranks 1, 2 and 3.
				item.intSlots[1] = ( (Integer) Board.readSlot( 7, (Unit) ( (Unit) item.slots[1] ).slots[0] ) ).intValue();
				item.slots[14] = new Unit[item.intSlots[ 1 ]];
				for ( int i = 0; i < item.intSlots[ 1 ]; i++ )
				{
					( (Unit[]) item.slots[14] )[ i ] = ( Unit )

					Board.readSlot( 8 + i, (Unit) ( (Unit) item.slots[1] ).slots[0] );
					// Entries are ranked from 1 in table order; Engine.rankOf turns the rank back
					// into the 0-based key of the entry's record in the limit table.
					( (Unit[]) item.slots[14] )[ i ].rank = (short) ( i + 1 );
				}
				// slots[7] holds a style resource only when initializeNode saw a style below 6
				// other than -1 in intSlots[5]; otherwise it stays null and refreshCurrent is
				// skipped.
				if ( (Unit) item.slots[7] != null )
				{
					Board.refreshCurrent( item );
				}
				// slots[6] is the bundle initializeNode acquires for every kind 201 node; entries
				// 2 and 3 of it fill slots[12] and slots[13].
				if ( (Unit) item.slots[6] != null )
				{
					item.slots[12] = ( Unit )

					Board.readSlot( 2, (Unit) ( (Unit) item.slots[6] ).slots[0] );
					item.slots[13] = ( Unit )

					Board.readSlot( 3, (Unit) ( (Unit) item.slots[6] ).slots[0] );
				}
				// The walk goes on with the kind 30 child in slots[4], handled by case 30.
				item = (Unit) item.slots[4];
				continue;

			}
			// Kind 202: entries 0, 1 and 2 of the bundle in slots[1] fill slots[2], slots[3] and
			// slots[4]; nothing else is linked, so the walk ends.
			case 202:
			{
				item.slots[2] = ( Unit )

				Board.readSlot( 0, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				item.slots[3] = ( Unit )

				Board.readSlot( 1, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				item.slots[4] = ( Unit )

				Board.readSlot( 2, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				return;
			}
			case 33:
			case 61:
			{
				Dispatcher.initLayers( item );
				return;
			}
			// Kind 164: layers first, then entries 0 and 3 of the table under slots[5] fill
			// slots[9] and slots[14]; rebuildText reads the selection of slots[14] for this kind.
			case 164:
			{
				Dispatcher.initLayers( item );
				item.slots[9] = ( Unit )

				Board.readSlot( 0, (Unit) ( (Unit) item.slots[5] ).slots[0] );
				item.slots[14] = ( Unit )

				Board.readSlot( 3, (Unit) ( (Unit) item.slots[5] ).slots[0] );
				return;
			}
			case 151:
			case 213:
			case 14:
			{
				prepareSlots( item );
				return;
			}
			// Kind 175 reads everything from the bundle in slots[6] into the arrays initializeNode
			// 175 allocated: entries 4 to 6 into slots[11], 7 to 9 into slots[13], 11 to 14 into
			// slots[12], 24 to 27 into slots[15], and entry 10 into slots[14]. The array sizes, 3,
			// 3, 4 and 4, match the loop bounds.
			case 175:
			{
				item.slots[9] = ( Unit )

				Board.readSlot( 0, (Unit) item.slots[6] );
				( (Unit) item.slots[6] ).intSlots[1] = 3;
				processState( (Unit) item.slots[10] );
				for ( int i = 0; i < 3; i++ )
				{
					( (Unit[]) item.slots[11] )[ i ] = ( Unit )

					Board.readSlot( 4 + i, (Unit) item.slots[6] );
					// Only the first of the three entries takes the style of entry 3, and only if
					// its slots[2] is a kind 142 node, as applyIfSelect checks.
					if ( i == 0 )
					{
						applyIfSelect( (Unit) Board.readSlot( 3, (Unit) item.slots[6] ), (Unit) ( (Unit[]) item.slots[11] )[ 0 ].slots[2] );
					}
					// Each entry is sized from the node in its own slots[2], taking that node's
					// result and active values as the two size arguments.
					Engine.setSize( ( (Unit) ( (Unit[]) item.slots[11] )[ i ].slots[2] ).result, ( (Unit) ( (Unit[]) item.slots[11] )[ i ].slots[2] ).active, ( (Unit[]) item.slots[11] )[ i ] );
					( (Unit[]) item.slots[13] )[ i ] = ( Unit )

					Board.readSlot( 7 + i, (Unit) item.slots[6] );
				}
				for ( int i = 0; i < 4; i++ )
				{
					( (Unit[]) item.slots[12] )[ i ] = ( Unit )

					Board.readSlot( 11 + i, (Unit) item.slots[6] );
				}
				item.slots[14] = ( Unit )

				Board.readSlot( 10, (Unit) item.slots[6] );
				for ( int i = 0; i < 4; i++ )
				{
					( (Unit[]) item.slots[15] )[ i ] = ( Unit )

					Board.readSlot( 24 + i, (Unit) item.slots[6] );
				}
				return;
			}
			// Kind 30: entries 0, 2, 3 and 4 fill slots[2], [5], [3] and [4]; entries 5 to 12 fill
			// the eight-entry array in slots[7]; entry 13 goes to slots[6] and entry 1 to
			// slots[8]. For i = 3 the loop reads entry 8.
			case 30:
			{
				item.slots[2] = ( Unit )

				Board.readSlot( 0, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				item.slots[5] = ( Unit )

				Board.readSlot( 2, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				item.slots[3] = ( Unit )

				Board.readSlot( 3, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				item.slots[4] = ( Unit )

				Board.readSlot( 4, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				for ( int i = 0; i < 8; i++ )
				{
					( (Unit[]) item.slots[7] )[ i ] = ( Unit )

					Board.readSlot( 5 + i, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				}
				item.slots[6] = ( Unit )

				Board.readSlot( 13, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				item.slots[8] = ( Unit )

				Board.readSlot( 1, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				return;
			}
			// Kind 123 reads from the three resources initializeNode 123 acquired: entry 2 of
			// slots[1]; entries 3 to 10 of slots[4], in a fixed order across slots 19, 8, 9, 17,
			// 18, 6, 7 and 15; and entries 2 and 3 of slots[5].
			case 123:
			{
				item.slots[3] = ( Unit )

				Board.readSlot( 2, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				item.slots[19] = ( Unit )

				Board.readSlot( 3, (Unit) ( (Unit) item.slots[4] ).slots[0] );
				item.slots[8] = ( Unit )

				Board.readSlot( 4, (Unit) ( (Unit) item.slots[4] ).slots[0] );
				item.slots[9] = ( Unit )

				Board.readSlot( 5, (Unit) ( (Unit) item.slots[4] ).slots[0] );
				item.slots[17] = ( Unit )

				Board.readSlot( 6, (Unit) ( (Unit) item.slots[4] ).slots[0] );
				item.slots[18] = ( Unit )

				Board.readSlot( 7, (Unit) ( (Unit) item.slots[4] ).slots[0] );
				item.slots[6] = ( Unit )

				Board.readSlot( 8, (Unit) ( (Unit) item.slots[4] ).slots[0] );
				item.slots[7] = ( Unit )

				Board.readSlot( 9, (Unit) ( (Unit) item.slots[4] ).slots[0] );
				item.slots[15] = ( Unit )

				Board.readSlot( 10, (Unit) ( (Unit) item.slots[4] ).slots[0] );
				item.slots[11] = ( Unit )

				Board.readSlot( 2, (Unit) ( (Unit) item.slots[5] ).slots[0] );
				item.slots[12] = ( Unit )

				Board.readSlot( 3, (Unit) ( (Unit) item.slots[5] ).slots[0] );
				return;
			}
			// Kind 179: Engine.initTables first, then entries of the bundle in slots[1] into fixed
			// slots, with entries 6 to 9 going into the four-entry array slots[23]. Entry 4 is
			// taken as a short[] rather than a Unit. The last two reads use slots[17], the second
			// bundle initializeNode 179 acquired, for its entries 19 and 18.
			case 179:
			{
				Engine.initTables( item );
				for ( int i = 0; i < 4; i++ )
				{
					( (Unit[]) item.slots[23] )[ i ] = ( Unit )

					Board.readSlot( 6 + i, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				}
				item.slots[22] = ( Unit )

				Board.readSlot( 19, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				item.slots[13] = ( Unit )

				Board.readSlot( 10, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				item.slots[14] = ( Unit )

				Board.readSlot( 11, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				item.slots[31] = (short[]) Board.readSlot( 4, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				item.slots[29] = ( Unit )

				Board.readSlot( 12, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				item.slots[25] = ( Unit )

				Board.readSlot( 13, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				item.slots[26] = ( Unit )

				Board.readSlot( 14, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				item.slots[18] = ( Unit )

				Board.readSlot( 15, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				item.slots[28] = ( Unit )

				Board.readSlot( 16, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				item.slots[20] = ( Unit )

				Board.readSlot( 18, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				item.slots[16] = ( Unit )

				Board.readSlot( 19, (Unit) ( (Unit) item.slots[17] ).slots[0] );
				item.slots[15] = ( Unit )

				Board.readSlot( 18, (Unit) ( (Unit) item.slots[17] ).slots[0] );
				return;
			}
			// Kind 43: after the layers, entries 3 and 4 of slots[6] fill slots[17] and slots[16],
			// and slots[16] must be set before a new kind 15 node is built on its child 2. The
			// walk then continues with that node, so case 15 completes it.
			case 43:
			{
				Dispatcher.initLayers( item );
				item.slots[17] = ( Unit )

				Board.readSlot( 3, (Unit) item.slots[6] );
				item.slots[16] = ( Unit )

				Board.readSlot( 4, (Unit) item.slots[6] );
				item.slots[15] = new Unit( Board.getNodeAt( 2, (Unit) item.slots[16] ), 15 );
				item = (Unit) item.slots[15];
				continue;
			}
			// Kind 143 reads six groups of three entries: entry 3i goes to slots[4][i] and entries
			// 3i + 1 and 3i + 2 to slots[3][2i] and [2i + 1]. For i = 2 that is entry 6 into
			// slots[4][2] and entries 7 and 8 into slots[3][4] and [5]. The arrays of 6 and 12
			// come from initializeNode 143.
			case 143:
			{
				for ( int i = 0; i < 6; i++ )
				{
					( (Unit[]) item.slots[4] )[ i ] = ( Unit )

					Board.readSlot( i * 3, (Unit) ( (Unit) item.slots[1] ).slots[0] );
					for ( int j = 0; j < 2; j++ )
					{
						( (Unit[]) item.slots[3] )[ 2 * i + j ] = ( Unit )

						Board.readSlot( 3 * i + j + 1, (Unit) ( (Unit) item.slots[1] ).slots[0] );
					}
				}
				return;
			}
			// Kinds 84, 146 and 228 only take entry 0 of their bundle into slots[2], the display
			// part setVisibleRecursive passes kind 84 on to.
			case 84:
			case 146:
			case 228:
			{
				item.slots[2] = ( Unit )

				Board.readSlot( 0, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				return;
			}
			// Kinds 8 and 71 first take entries 3 to 6 of the bundle in slots[19]. The kind 83
			// rectangle initializeNode put in slots[21] then goes through Dispatcher.removeChild
			// together with the node's table and is hidden.
			case 8:
			case 71:
			{
				Engine.initTables( item );
				item.slots[13] = ( Unit )

				Board.readSlot( 3, (Unit) ( (Unit) item.slots[19] ).slots[0] );
				item.slots[14] = ( Unit )

				Board.readSlot( 4, (Unit) ( (Unit) item.slots[19] ).slots[0] );
				item.slots[15] = ( Unit )

				Board.readSlot( 5, (Unit) ( (Unit) item.slots[19] ).slots[0] );
				item.slots[22] = ( Unit )

				Board.readSlot( 6, (Unit) ( (Unit) item.slots[19] ).slots[0] );
				final Unit child = (Unit) item.slots[21];
				Dispatcher.removeChild( Board.getTable( item ), child );
				setVisibleRecursive( false, (Unit) item.slots[21] );
				item.slots[23] = ( Unit )

				Board.readSlot( 1, (Unit) ( (Unit) item.slots[19] ).slots[0] );
				// The twelve kind 123 children in slots[16], then slots[18] (kind 74) and
				// slots[17] (kind 193) are processed recursively, all made by initializeNode for
				// kinds 8 and 71.
				for ( int i = 0; i < 12; i++ )
				{
					processState( ( (Unit[]) item.slots[16] )[ i ] );
				}
				processState( (Unit) item.slots[18] );
				processState( (Unit) item.slots[17] );
				// Entries 0 to 3 of the bundle in slots[20] fill the four-entry array slots[25].
				for ( int i = 0; i < 4; i++ )
				{
					( (Unit[]) item.slots[25] )[ i ] = ( Unit )

					Board.readSlot( i, (Unit) ( (Unit) item.slots[20] ).slots[0] );
				}
				return;
			}
			// Kinds 88, 223 and 133 only take entry 0 of slots[6] into slots[9] and set that
			// bundle's intSlots[1] to 3.
			case 88:
			case 223:
			case 133:
			{
				item.slots[9] = ( Unit )

				Board.readSlot( 0, (Unit) item.slots[6] );
				( (Unit) item.slots[6] ).intSlots[1] = 3;
				return;
			}
			// Kind 208: after prepareSlots, entry 9 of slots[6] goes to slots[18]. slots[16] is
			// the style resource initializeNode 208 acquired from intSlots[5]; its entry 0 becomes
			// slots[17] and is hung under slots[18].
			case 208:
			{
				prepareSlots( item );
				item.slots[18] = ( Unit )

				Board.readSlot( 9, (Unit) item.slots[6] );
				final Unit source = (Unit) ( (Unit) item.slots[16] ).slots[0];
				item.slots[17] = ( Unit )

				Board.readSlot( 0, source );
				Dispatcher.insertChild( (Unit) item.slots[18], (Unit) item.slots[17] );
				// Orientation 2 is chosen when slots[18] is less tall (result) than slots[17], and
				// 8 otherwise, including equal heights.
				if ( ( (Unit) item.slots[18] ).result < ( (Unit) item.slots[17] ).result )
				{
					Board.setOrientation( (Unit) item.slots[17], 2 );
				}
				else
				{
					Board.setOrientation( (Unit) item.slots[17], 8 );
				}
				final Unit moved = (Unit) item.slots[17];
				// slots[17] keeps its x (cursor) and moves 9 down from its current y; then it is
				// shown and, if it is a kind 142 node, takes the style of entry 2 of the style
				// resource.
				Engine.setPosition( ( (Unit) item.slots[17] ).cursor, (short) ( Engine.getY( (Unit) item.slots[17] ) + 9 ), moved );
				setVisibleRecursive( true, (Unit) item.slots[17] );
				applyIfSelect( (Unit) Board.readSlot( 2, source ), (Unit) ( (Unit) item.slots[17] ).slots[2] );
				return;
			}
			// Kinds 1 and 186: entry 0 of the bundle goes into slots[2], slots[4] refers to the
			// same node, and slots[3] is that node's child 1.
			case 1:
			case 186:
			{
				item.slots[2] = ( Unit )

				Board.readSlot( 0, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				item.slots[4] = (Unit) item.slots[2];
				item.slots[3] = Board.getNodeAt( 1, (Unit) item.slots[4] );
				return;
			}
			// Kind 104 processes its kind 202 child in slots[14] and continues with the kind 71
			// node in slots[15], which then takes the kind 8 and 71 case.
			case 104:
			{
				Dispatcher.initLayers( item );
				processState( (Unit) item.slots[14] );
				item = (Unit) item.slots[15];
				continue;
			}
			// Kind 31 continues with the kind 8 node initializeNode put in slots[14].
			case 31:
			{
				Dispatcher.initLayers( item );
				item = (Unit) item.slots[14];
				continue;
			}
			case 193:
			{
				item.slots[3] = ( Unit )

				Board.readSlot( 0, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				return;
			}
			// Kind 196 is kind 72 without the slots[11] child: it continues with the kind 230 node
			// in slots[10].
			case 196:
			{
				item.slots[9] = ( Unit )

				Board.readSlot( 0, (Unit) item.slots[6] );
				( (Unit) item.slots[6] ).intSlots[1] = 3;
				item = (Unit) item.slots[10];
				continue;
			}
			// Kind 230: entries 0 and 2 of its bundle fill slots[2] and slots[6], then the walk
			// continues with its kind 193 child in slots[3].
			case 230:
			{
				item.slots[2] = ( Unit )

				Board.readSlot( 0, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				item.slots[6] = ( Unit )

				Board.readSlot( 2, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				item = (Unit) item.slots[3];
				continue;
			}
			case 189:
			{
				primeEngine( item );
				item = (Unit) item.slots[15];
				continue;
			}
			// Kind 74 reads nine groups of four entries: entry 4i goes to slots[4][i] and entries
			// 4i + 2 and 4i + 3 to slots[3][2i] and [2i + 1]; entry 4i + 1 is not read. For i = 1
			// that is entry 4, then entries 6 and 7 into slots[3][2] and [3].
			case 74:
			{
				for ( int i = 0; i < 9; i++ )
				{
					( (Unit[]) item.slots[4] )[ i ] = ( Unit )

					Board.readSlot( 0 + ( ( i << 2 ) ), (Unit) ( (Unit) item.slots[1] ).slots[0] );
					for ( int j = 0; j < 2; j++ )
					{
						( (Unit[]) item.slots[3] )[ ( i << 1 ) + j ] = ( Unit )

						Board.readSlot( ( i << 2 ) + 2 + j, (Unit) ( (Unit) item.slots[1] ).slots[0] );
					}
				}
				return;
			}
			// Kind 15, made by primeEngine and by case 43: slots[0] becomes child 0 of the node in
			// its slots[2].
			case 15:
			{
				item.slots[0] = Board.getNodeAt( 0, (Unit) item.slots[2] );
				return;
			}
			// Kind 99 takes entry 0 like kind 88, then entries 3 and 4 of the same bundle into
			// slots[10] and slots[11].
			case 99:
			{
				item.slots[9] = ( Unit )

				Board.readSlot( 0, (Unit) item.slots[6] );
				( (Unit) item.slots[6] ).intSlots[1] = 3;
				item.slots[10] = ( Unit )

				Board.readSlot( 3, (Unit) item.slots[6] );
				item.slots[11] = ( Unit )

				Board.readSlot( 4, (Unit) item.slots[6] );
				return;
			}
			case 116:
			{
				Board.initSlots( item );
				return;
			}
			// Any other kind goes through primeEngine, which fills slots[14] and slots[15] and
			// processes the kind 15 node it creates.
			default:
			{
				primeEngine( item );
				return;
			}
			}
		}
	}

	/**
	 * Replaces a one-byte marker in s with entry id + 67 of the text bundle: the marker text is
	 * built from byte -77, Dispatcher.indexOfBytes finds it, and Board.insertText is given that
	 * index, the loaded entry and the marker's length, which is 1. For id 4 the inserted text is
	 * entry 71. rebuildText kind 4 passes the model index as id.
	 */
	public static void replaceEntryToken( ByteText s, int id )
	{
		final ByteText prefix = new ByteText( textFromByte( ( byte ) -77 ) );
		Board.insertText( Dispatcher.indexOfBytes( prefix, s ), loadEntry( id + 67 ), stringLength( prefix.bytes ), s );
	}

    /**
     * Event handler of the puzzle session: unit.intSlots[0] is its state and i the event. State 0
     * starts a session, 2 builds the puzzle model, 3 to 7 react to events once the model exists,
     * and state 7 on event 7 releases the state node and returns to 0. unit.slots[1] is the cursor
     * whose two ints are cleared to -1 in several states, and unit.slots[0] is the board whose
     * data table feeds state 2.
     */
    public static void step(int i, Unit unit) {
        Unit other;
        switch(unit.intSlots[0]) {
            case 0:
                if(i == 0) {
                    Unit cursor = (Unit) unit.slots[1];
                    // resetMode on a cursor that is not kind 112 turns an unset mode (-1) into 2
                    // and clears intSlots[1] before the refresh.
                    Helper.resetMode(cursor);
                    Dispatcher.refresh();
                    // A zero sum selects row 0 and moves to state 2. A nonzero sum moves to state 1
                    // instead.
                    if(Engine.sumArray((int[]) ((Unit) unit.slots[1]).slots[2]) == 0) {
                        Board.selectRow(0, (Unit) unit.slots[1]);
                        Dispatcher.setState(2, unit);
                    } else {
                        unit.intSlots[0] = 1;
                    }
                } else {
                    Dispatcher.setState(2, unit);
                }
            break;
            // State 1 hands the event on as the next state; Dispatcher.setState receives i itself.
            case 1:
                Dispatcher.setState(i, unit);
            break;
            // State 2 reads the board's data table (slots[0].slots[0] of unit.slots[0]) with pos
            // and its successors as read pointers, so each section must be read in exactly this
            // sequence: two coordinates, three header ints, the groups, the cell grid, then the
            // symbols.
            case 2: {
                // Mode 0 gives a kind 163 companion node and mode 1 a kind 172; any other mode
                // leaves v null when it is passed to Engine.initNode. writeNode writes kinds 163
                // and 172 in the same layout.
                int mode = Dispatcher.getMode(unit);
                Unit v = null;
                if(mode == 0) {
                    v = new Unit(163);
                } else if(mode == 1) {
                    v = new Unit(172);
                }
                Unit render = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11];
                Unit board = (Unit) unit.slots[0];
                Unit model = new Unit(137);
                int size = 2;
                int coords[] = new int[size];
                for(int j = 0; j < coords.length; j++) {
                    coords[j] = -1;
                }
                coords[0] = (Integer) Board.readSlot(0, (Unit) ((Unit) board.slots[0]).slots[0]);
                coords[1] = (Integer) Board.readSlot(1, (Unit) ((Unit) board.slots[0]).slots[0]);
                model.slots[1] = coords;
                model.intSlots[0] = (Integer) Board.readSlot(2, (Unit) ((Unit) board.slots[0]).slots[0]);
                // Header: entry 2 goes to model.intSlots[0], entry 3 is the group count, entry 4
                // goes to model.intSlots[2], and groups start at entry 5.
                int groupCount = (Integer) Board.readSlot(3, (Unit) ((Unit) board.slots[0]).slots[0]);
                int pos = 5;
                model.intSlots[2] = (Integer) Board.readSlot(4, (Unit) ((Unit) board.slots[0]).slots[0]);
                // Each group is four ints, values for Engine.setValue, Board.setValue and
                // Dispatcher.setValueByType, then an entry count n followed by n entries of three
                // ints. For one group with n = 2, the group reads entries 5 to 8 and its entries
                // take 9 to 14, leaving pos at 15.
                for(int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
                    Unit group = new Unit(211);
                    for(int field = 0; field < 4; field++) {
                        int s = (Integer) Board.readSlot(pos++, (Unit) ((Unit) board.slots[0]).slots[0]);
                        switch(field) {
                            case 0:
                                Engine.setValue(s, group);
                            break;
                            case 1:
                                Board.setValue(s, group);
                            break;
                            case 2:
                                Dispatcher.setValueByType(s, group);
                            break;
                            case 3:
                                if(s != 0) {
                                    // each entry takes three slots: value, flag, extra value
                                    for(int entryIndex = 0; entryIndex < s; entryIndex++) {
                                        int entryStart = pos;
                                        Unit entry = new Unit(210);
                                        Dispatcher.setValue(((Integer) Board.readSlot(pos, (Unit) ((Unit) board.slots[0]).slots[0])).intValue(), entry);
                                        int flag = ((Integer) Board.readSlot(pos + 1, (Unit) ((Unit) board.slots[0]).slots[0])).intValue();
                                        // Only a flag of exactly 1 makes the entry active; 0, 2 or
                                        // -1 all give 0.
                                        entry.active = flag != 1 ? (short) 0 : (short) 1;
                                        int entryValue = (Integer) Board.readSlot(entryStart + 2, (Unit) ((Unit) board.slots[0]).slots[0]);
                                        entry.intSlots[1] = entryValue;
                                        ((Vector) group.slots[2]).addElement(entry);
                                        pos += 3;
                                    }
                                }
                            break;
                        }
                    }
                    ((Vector) model.slots[3]).addElement(group);
                }
                // After the groups come the grid's column count, its row count and a unit whose
                // slots[0] int array holds the cell data.
                int dataStart = pos;
                int cols = ((Integer) Board.readSlot(dataStart++, (Unit) ((Unit) board.slots[0]).slots[0])).intValue();
                int rows = ((Integer) Board.readSlot(dataStart++, (Unit) ((Unit) board.slots[0]).slots[0])).intValue();
                Unit cellData = (Unit) Board.readSlot(dataStart++, (Unit) ((Unit) board.slots[0]).slots[0]);
                // The multiplication binds tighter than the shift, so this is (cols * rows) * 2:
                // two ints per cell. A 4 by 3 grid copies 24 ints; the -1 prefill is fully
                // overwritten by the copy, and cellData must hold at least that many ints.
                int cellCount = cols * rows << 1;
                int[] array = new int[cellCount];
                int idx = 0;
                for(idx = 0; idx < array.length; idx++) {
                    array[idx] = -1;
                }
                for(idx = 0; idx < cellCount; idx++) {
                    array[idx] = ((int[]) cellData.slots[0])[idx];
                }
                Unit cellGrid = new Unit(array, rows, cols);
                model.slots[0] = cellGrid;
                int symbolPos = dataStart;
                // The symbol section starts with the symbol count; each symbol then reads an id
                // (made into a kind 190 unit), its line variants, its pieces and two attribute
                // sets, and symbolPos is moved past all of them at the end of the loop.
                int symbols = ((Integer) Board.readSlot(symbolPos++, (Unit) ((Unit) board.slots[0]).slots[0])).intValue();
                for(int symbolIndex = 0; symbolIndex < symbols; symbolIndex++) {
                    Unit symbolUnit = new Unit(((Integer) Board.readSlot(symbolPos++, (Unit) ((Unit) board.slots[0]).slots[0])).intValue(), 190);
                    ((Vector) model.slots[2]).addElement(symbolUnit);
                    int symbolStart = symbolPos;
                    // A symbol whose count is 2 has two variants of 5 lines; any other symbol has
                    // one variant of 6 lines. Either way 10 or 6 ints are read before the pieces.
                    int variantCount = Helper.getCount(symbolUnit) == 2 ? 2 : 1;
                    for(int j = 0; j < variantCount; j++) {
                        int lineCount = Helper.getCount(symbolUnit) == 2 ? 5 : 6;
                        int symbolOffset = symbolStart;
                        boolean mirrored = variantCount == 1;
                        int[] symbolLines = new int[7];
                        for(int k = 0; k < symbolLines.length; k++) {
                            symbolLines[k] = -1;
                        }
                        int row = -1;
                        int ky = -1;
                        // The two counters walk the file line (row) and the slot (ky) together.
                        // With one variant the six lines land in slots 0, 2, 3, 4, 5 and 6,
                        // leaving slot 1 at -1; with two variants the five lines land in slots 0,
                        // 1, 2, 3 and 6, leaving slots 4 and 5 at -1.
                        while(++row < lineCount && ++ky < 7) {
                            int rowValue = (Integer) Board.readSlot(symbolOffset + row, (Unit) ((Unit) board.slots[0]).slots[0]);
                            // skip the line slot that this variant leaves unset
                            if(mirrored) {
                                if(ky == 1) {
                                    ky = 2;
                                }
                            } else if(ky == 4) {
                                ky = 6;
                            }
                            symbolLines[ky] = rowValue;
                        }
                        ((int[][]) symbolUnit.slots[2])[j] = symbolLines;
                        symbolStart += lineCount;
                    }
                    // Each piece is five ints: a value for setValueByType at symbolStart, then
                    // four values into the piece's slots[2]. The piece is stored in the symbol's
                    // slots[0] array and also wrapped with its symbol in a kind 97 node in
                    // model.slots[4].
                    for(int pieceIndex = 0; pieceIndex < Helper.getCount(symbolUnit); pieceIndex++) {
                        Unit piece = new Unit(107);
                        Unit boardData = (Unit) ((Unit) board.slots[0]).slots[0];
                        int dataOffset = symbolStart + 1;
                        Dispatcher.setValueByType(((Integer) Board.readSlot(symbolStart, boardData)).intValue(), piece);
                        for(int k = 0; k < 4; k++) {
                            int ptr = dataOffset + k;
                            int value = (Integer) Board.readSlot(ptr, (Unit) ((Unit) board.slots[0]).slots[0]);
                            ((int[]) piece.slots[2])[k] = value;
                        }
                        ((Unit[]) symbolUnit.slots[0])[pieceIndex] = piece;
                        Unit symbolPiece = new Unit(symbolUnit, piece, 97);
                        ((Vector) model.slots[4]).addElement(symbolPiece);
                        symbolStart += 5;
                    }
                    // Two attribute sets of eight ints follow the pieces. A symbol with two pieces
                    // thus spans 1 + 10 + 10 + 16 = 37 ints; one with a single piece spans 1 + 6 +
                    // 5 + 16 = 28.
                    for(int attrSet = 0; attrSet < 2; attrSet++) {
                        int symbolOffset = symbolStart;
                        int[] attributes = new int[8];
                        for(int attrIndex = 0; attrIndex < attributes.length; attrIndex++) {
                            attributes[attrIndex] = -1;
                        }
                        for(int attrIndex = 0; attrIndex < 8; attrIndex++) {
                            int ptr = symbolOffset + attrIndex;
                            int value = (Integer) Board.readSlot(ptr, (Unit) ((Unit) board.slots[0]).slots[0]);
                            attributes[attrIndex] = value;
                        }
                        ((int[][]) symbolUnit.slots[1])[attrSet] = attributes;
                        symbolStart += 8;
                    }
                    symbolPos = symbolStart;
                }
                for(int n = 0; n < ((Vector) model.slots[3]).size(); n++) {
                    Unit group = (Unit) ((Vector) model.slots[3]).elementAt(n);
                    Unit point = Helper.createPair(6, 9);
                    group.slots[0] = point;
                }
                for(int n = 0; n < ((Vector) model.slots[3]).size(); n++) {
                    Unit group = (Unit) ((Vector) model.slots[3]).elementAt(n);
                    Unit point = Helper.createPair(
                            Engine.resolveSlot(group),
                            Helper.readValue(group)
                    );
                    group.slots[1] = point;
                }
                if(board.intSlots[0] == 0) {
                    Vector vector = (Vector) model.slots[3];
                    int count = vector.size();
                    for(int k = 0; k < count; k++) {
                        Unit symbol = (Unit) vector.elementAt(k);
                        if(Engine.getLevel(symbol) == 1) {
                            Dispatcher.setValueByType(1, symbol);
                        } else if(Engine.getLevel(symbol) == 3) {
                            Dispatcher.setValueByType(3, symbol);
                        }
                    }
                } else if(board.intSlots[0] == 1) {
                    Vector vector = (Vector) model.slots[3];
                    int count = vector.size();
                    for(int x = 0; x < count; x++) {
                        Unit symbol = (Unit) vector.elementAt(x);
                        Vector symbolSet = (Vector) symbol.slots[2];
                        int symbolSetSize = symbolSet.size();
                        for(int y = 0; y < symbolSetSize; y++) {
                            ((Unit) symbolSet.elementAt(y)).result = 1;
                        }
                        if(Engine.getLevel(symbol) == 1) {
                            Dispatcher.setValueByType(3, symbol);
                        } else if(Engine.getLevel(symbol) == 2) {
                            Dispatcher.setValueByType(1, symbol);
                        }
                    }
                } else {
                    // shuffle the slot values between random pairs
                    Vector vector = (Vector) model.slots[3];
                    for(int k = 0; k < vector.size(); k++) {
                        int slotValue = Engine.resolveSlot((Unit) vector.elementAt(k));
                        // The random partner may be the entry itself. slotValue is read before the
                        // target is overwritten, so the two values really trade places.
                        int swapIndex = Helper.nextRandom() % vector.size();
                        Unit target = (Unit) vector.elementAt(k);
                        Dispatcher.setValueByType(Engine.resolveSlot((Unit) vector.elementAt(swapIndex)), target);
                        Dispatcher.setValueByType(slotValue, (Unit) vector.elementAt(swapIndex));
                    }
                }
                int level;
                if(board.intSlots[0] == 2 || board.intSlots[0] == 3 || board.intSlots[0] == 4) {
                    level = -1;
                    int count = ((Vector) model.slots[3]).size();
                    int candidate = Helper.nextRandom() % count;
                    while(level == -1) {
                        candidate = (candidate + 1) % count;
                        int slot = Engine.resolveSlot((Unit) ((Vector) model.slots[3]).elementAt(candidate));
                        if(slot != 6) {
                            level = Engine.getLevel((Unit) ((Vector) model.slots[3]).elementAt(candidate));
                        }
                    }
                    model.intSlots[1] = level;
                    Board.currentState(model);
                } else {
                    model.intSlots[1] = ((Unit) model.slots[0]).intSlots[1];
                    Board.currentState(model);
                }
                Unit activeState = Board.currentState(model);
                activeState.active = (short) 1;
                for(int n = 0; n < ((Vector) model.slots[2]).size(); n++) {
                    Unit symbolUnit = (Unit) ((Vector) model.slots[2]).elementAt(n);
                    if(Helper.getCount(symbolUnit) == 2) {
                        Unit[] childArray = Helper.getChildArray(symbolUnit);
                        for(int k = 0; k < 2; k++) {
                            Helper.findChildByType(Engine.resolveSlot(childArray[k]), symbolUnit).intSlots[0] = k;
                            Helper.findChildByType(Engine.resolveSlot(childArray[k]), symbolUnit).intSlots[3] = k;
                        }
                    }
                }
                Engine.initNode(model, v, render);
                Unit item = Dispatcher.getItem(3, (Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[5]).slots[0]);
                if(item.result != 0) {
                    Dispatcher.applyItem(item, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                    Dispatcher.executeOpcode(24, 0, 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                } else {
                    Dispatcher.executeOpcode(17, 0, 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                }
                if(Engine.getIndexValue(render) == 6) {
                    unit.intSlots[0] = 3;
                } else {
                    if(Engine.getIndexValue(render) == 0) {
                        unit.intSlots[0] = 5;
                    } else if(Engine.getIndexValue(render) == 7) {
                        unit.intSlots[0] = 7;
                    } else {
                        unit.intSlots[0] = 4;
                    }
                }
            }
            break;
            case 3:
                unit.intSlots[0] = 4;
                Dispatcher.executeOpcode(16, 0, 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
            break;
            case 4:
                if(i == 7) {
                    other = (Unit) unit.slots[1];
                    other.intSlots[0] = -1;
                    other.intSlots[1] = -1;
                }
                if(i == 8) {
                    unit.intSlots[0] = 6;
                    return;
                }
                if(i == 10) {
                    unit.intSlots[0] = 5;
                    Dispatcher.executeOpcode(1, 0, 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                    return;
                } else if(i == 11) {
                    unit.intSlots[0] = 7;
                    Dispatcher.executeOpcode(20, 0, 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                    return;
                } else if(i != 9 && i != 10) {
                    Dispatcher.resetLayout(unit);
                }
            break;
            case 5:
                if(i == 11) {
                    unit.intSlots[0] = 7;
                    Dispatcher.executeOpcode(20, 0, 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                }
            break;
            case 6:
                int[] intSlots = (int[]) ((Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12]).slots[1]).slots[2];
                int value = Engine.sumArray(intSlots);
                if(value > 0) {
                    unit.intSlots[0] = 1;
                    Dispatcher.executeOpcode(0, 0, 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                    Engine.releaseNode((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                    Dispatcher.refresh();
                    Helper.releaseCurrent(unit);
                } else {
                    Dispatcher.refresh();
                    Dispatcher.resetLayout(unit);
                    other = (Unit) unit.slots[1];
                    other.intSlots[0] = -1;
                    other.intSlots[1] = -1;
                }
            break;
            case 7:
                if(i == 7) {
                    Dispatcher.executeOpcode(2, 0, 0, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                    Engine.releaseNode((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                    Dispatcher.refresh();
                    Helper.releaseCurrent(unit);
                    other = (Unit) unit.slots[1];
                    other.intSlots[0] = -1;
                    other.intSlots[1] = -1;
                    unit.intSlots[0] = 0;
                }
            break;
        }
    }

    public static void setColor(int red, int green, int blue, Unit model) {
        ((Graphics) model.slots[1]).setColor(red, green, blue);
    }

    /**
     * Builds a unit's children and sprites according to its stateFlag, then recurses into
     * initializeNode for each child made with a parent argument, so that child is set up the same
     * way. Children made with acquireResource or with a bare type code are not recursed into. A flag
     * with no case falls to the default branch.
     */
    public static void initializeNode(Unit unit) {

        // initialise Unit
        switch (unit.stateFlag) {
            case 186, 1: {
                Unit new_unit;
                new_unit = Dispatcher.acquireResource(491535);
                unit.slots[1] = new_unit;
            }
            break;
            case 8, 71: {
                Dispatcher.allocateBuffers(unit);
                Unit new_unit;
                new_unit = Dispatcher.acquireResource(327690);
                unit.slots[19] = new_unit;
                unit.slots[16] = new Unit[12];
                for (int i = 0; i < ((Unit[]) unit.slots[16]).length; i++) {
                    ((Unit[]) unit.slots[16])[i] = null;
                }
                for (int j = 0; j < 12; j++) {
                    ((Unit[]) unit.slots[16])[j] = new Unit((Unit) unit.slots[3], 123);
                    initializeNode(((Unit[]) unit.slots[16])[j]);
                }
                new_unit = new Unit((Unit) unit.slots[3], 74);
                unit.slots[18] = new_unit;
                initializeNode((Unit) unit.slots[18]);
                new_unit = new Unit((Unit) unit.slots[3], 193);
                unit.slots[17] = new_unit;
                initializeNode((Unit) unit.slots[17]);
                unit.slots[24] = new Unit[((Unit) unit.slots[5]).intSlots[3] * ((Unit) unit.slots[5]).intSlots[0]];
                for (int k = 0; k < ((Unit[]) unit.slots[24]).length; k++) {
                    ((Unit[]) unit.slots[24])[k] = null;
                }
                new_unit = new Unit(83);
                unit.slots[21] = new_unit;
                new_unit = Dispatcher.acquireResource(524304);
                unit.slots[20] = new_unit;
                unit.slots[25] = new Unit[4];
                for (int i = 0; i < ((Unit[]) unit.slots[25]).length; i++) {
                    ((Unit[]) unit.slots[25])[i] = null;
                }
            }
            break;
            case 31: {
                Dispatcher.initLayers(unit);
                Unit new_unit;
                new_unit = new Unit(unit, Board.findRoot((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]), 8);
                unit.slots[14] = new_unit;
                initializeNode((Unit) unit.slots[14]);
            }
            break;
            case 84: {
                Unit new_unit;
                new_unit = Dispatcher.acquireResource(360459);
                unit.slots[1] = new_unit;
            }
            break;
            case 123: {
                Unit new_unit;
                new_unit = Dispatcher.acquireResource(5144733);
                unit.slots[1] = new_unit;
                new_unit = Dispatcher.acquireResource(2588751);
                unit.slots[4] = new_unit;
                new_unit = Dispatcher.acquireResource(524304);
                unit.slots[5] = new_unit;
                new_unit = new Unit(188);
                unit.slots[2] = new_unit;
                new_unit = new Unit(212);
                unit.slots[13] = new_unit;
                new_unit = new Unit(212);
                unit.slots[14] = new_unit;
            }
            break;
            case 124: {
                Dispatcher.initLayers(unit);
                Unit new_unit;
                new_unit = new Unit(unit, 146);
                unit.slots[14] = new_unit;
                initializeNode((Unit) unit.slots[14]);
                new_unit = new Unit(unit, 202);
                unit.slots[15] = new_unit;
                initializeNode((Unit) unit.slots[15]);
                new_unit = new Unit(unit, 228);
                unit.slots[18] = new_unit;
                initializeNode((Unit) unit.slots[18]);
                new_unit = new Unit(unit, Board.findRoot((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]), 179);
                unit.slots[16] = new_unit;
                initializeNode((Unit) unit.slots[16]);
                Unit lookedUp = Dispatcher.currentGroup((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                int firstParam = Engine.resolveSlot(lookedUp);
                int secondParam = Board.getValue(lookedUp);
                new_unit = new Unit(unit, firstParam, secondParam);
                unit.slots[17] = new_unit;
                initializeNode((Unit) unit.slots[17]);
            }
            break;
            case 156: {
                Unit new_unit;
                new_unit = new Unit(83);
                unit.slots[5] = new_unit;
            }
            break;
            case 72: {
                Engine.initSlot(unit);
                Unit new_unit;
                new_unit = new Unit(unit, 186);
                unit.slots[11] = new_unit;
                initializeNode((Unit) unit.slots[11]);
                new_unit = new Unit(unit, 230);
                unit.slots[10] = new_unit;
                initializeNode((Unit) unit.slots[10]);
            }
            break;
            case 175: {
                Engine.initSlot(unit);
                Unit new_unit;
                new_unit = new Unit(unit, 186);
                unit.slots[10] = new_unit;
                initializeNode((Unit) unit.slots[10]);
                unit.slots[13] = new Unit[3];
                for (int i = 0; i < ((Unit[]) unit.slots[13]).length; i++) {
                    ((Unit[]) unit.slots[13])[i] = null;
                }
                unit.slots[11] = new Unit[3];
                for (int i = 0; i < ((Unit[]) unit.slots[11]).length; i++) {
                    ((Unit[]) unit.slots[11])[i] = null;
                }
                unit.slots[12] = new Unit[4];
                for (int i = 0; i < ((Unit[]) unit.slots[12]).length; i++) {
                    ((Unit[]) unit.slots[12])[i] = null;
                }
                unit.slots[15] = new Unit[4];
                for (int i = 0; i < ((Unit[]) unit.slots[15]).length; i++) {
                    ((Unit[]) unit.slots[15])[i] = null;
                }
            }
            break;
            case 105: {
                return;
            }
            case 61, 43, 33: {
                Dispatcher.initLayers(unit);
                return;
            }
            case 104: {
                Dispatcher.initLayers(unit);
                Unit new_unit;
                new_unit = new Unit(unit, 202);
                unit.slots[14] = new_unit;
                initializeNode((Unit) unit.slots[14]);
                new_unit = new Unit(unit, Board.findRoot((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]), 71);
                unit.slots[15] = new_unit;
                initializeNode((Unit) unit.slots[15]);
            }
            break;
            case 189, 141: {
                Engine.initSlot(unit);
                Unit new_unit;
                new_unit = new Unit(unit, 230);
                unit.slots[15] = new_unit;
                initializeNode((Unit) unit.slots[15]);
            }
            break;
            case 185: {
                Engine.initSlot(unit);
                initializeNode((Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12]).slots[0]);
            }
            break;
            case 164: {
                Dispatcher.initLayers(unit);
            }
            break;
            case 99, 88, 223, 133: {
                Engine.initSlot(unit);
            }
            break;
            case 180: {
                Unit new_unit;
                new_unit = Dispatcher.acquireResource(0);
                unit.slots[0] = new_unit;
            }
            break;
            case 202: {
                Unit new_unit;
                new_unit = Dispatcher.acquireResource(196614);
                unit.slots[1] = new_unit;
            }
            break;
            case 230: {
                Unit new_unit;
                new_unit = Dispatcher.acquireResource(229383);
                unit.slots[1] = new_unit;
                new_unit = new Unit((Unit) unit.slots[0], 193);
                unit.slots[3] = new_unit;
                initializeNode((Unit) unit.slots[3]);
            }
            break;
            case 193: {
                Unit new_unit;
                new_unit = Dispatcher.acquireResource(262152);
                unit.slots[1] = new_unit;
                unit.slots[4] = new Unit[4];
                for (int i = 0; i < ((Unit[]) unit.slots[4]).length; i++) {
                    ((Unit[]) unit.slots[4])[i] = null;
                }
                unit.slots[5] = new Unit[4];
                for (int i = 0; i < ((Unit[]) unit.slots[5]).length; i++) {
                    ((Unit[]) unit.slots[5])[i] = null;
                }
                new_unit = new Unit(188);
                unit.slots[2] = new_unit;
            }
            break;
            case 30: {
                Unit new_unit;
                new_unit = Dispatcher.acquireResource(1343529);
                unit.slots[1] = new_unit;
                unit.slots[7] = new Unit[8];
                for (int i = 0; i < ((Unit[]) unit.slots[7]).length; i++) {
                    ((Unit[]) unit.slots[7])[i] = null;
                }
            }
            break;
            case 178: {
                Unit new_unit;
                new_unit = Dispatcher.acquireResource(32769);
                unit.slots[4] = new_unit;
            }
            break;
            case 146: {
                Unit new_unit;
                new_unit = Dispatcher.acquireResource(163845);
                unit.slots[1] = new_unit;
                unit.slots[3] = new boolean[4];
                for (int i = 0; i < ((boolean[]) unit.slots[3]).length; i++) {
                    ((boolean[]) unit.slots[3])[i] = false;
                }
            }
            break;
            case 45: {
                Dispatcher.allocateBuffers(unit);
            }
            break;
            case 196: {
                Engine.initSlot(unit);
                Unit new_unit;
                new_unit = new Unit(unit, 230);
                unit.slots[10] = new_unit;
                initializeNode((Unit) unit.slots[10]);
            }
            break;
            case 208: {
                Engine.initSlot(unit);
                Unit new_unit;
                new_unit = Dispatcher.acquireResource(Dispatcher.getStyleCode(unit.intSlots[5]));
                unit.slots[16] = new_unit;
            }
            break;
            case 201: {
                int spriteId = 172;
                switch (unit.intSlots[0]) {
                    case 0 -> spriteId = 819225;
                    case 1 -> spriteId = 884763;
                    case 2 -> spriteId = 950301;
                    case 3 -> spriteId = 1015839;
                    case 4 -> spriteId = 1081377;
                    case 5 -> spriteId = 1146915;
                    case 6 -> spriteId = 1212453;
                    case 7 -> spriteId = 1277991;
                }
                Unit new_unit;
                new_unit = Dispatcher.acquireResource(spriteId);
                unit.slots[1] = new_unit;
                if (unit.intSlots[5] < 6 && unit.intSlots[5] != -1) {
                    new_unit = Dispatcher.acquireResource(Dispatcher.getStyleCode(unit.intSlots[5]));
                    unit.slots[7] = new_unit;
                }
                new_unit = Dispatcher.acquireResource(524304);
                unit.slots[6] = new_unit;
                new_unit = new Unit((Unit) unit.slots[3], 30);
                unit.slots[4] = new_unit;
                initializeNode((Unit) unit.slots[4]);
                new_unit = new Unit((Unit) unit.slots[3], 193);
                unit.slots[5] = new_unit;
                initializeNode((Unit) unit.slots[5]);
            }
            break;
            case 165: {
                int spriteId = 3014748;
                switch (unit.intSlots[0]) {
                    case 0 -> spriteId = 2883672;
                    case 1 -> spriteId = 2949210;
                    case 2 ->
                            spriteId = (unit.intSlots[1] == 2) ? 3145824 : (unit.intSlots[1] == 1 ? 3080286 : 3014748);
                    case 3 ->
                            spriteId = (unit.intSlots[1] == 2) ? 3342438 : (unit.intSlots[1] == 1 ? 3276900 : 3211362);
                    case 4 ->
                            spriteId = (unit.intSlots[1] == 2) ? 3539052 : (unit.intSlots[1] == 1 ? 3473514 : 3407976);
                    case 5 ->
                            spriteId = (unit.intSlots[1] == 2) ? 3735666 : (unit.intSlots[1] == 1 ? 3670128 : 3604590);
                    case 6 ->
                            spriteId = (unit.intSlots[1] == 2) ? 3932280 : (unit.intSlots[1] == 1 ? 3866742 : 3801204);
                    case 7 ->
                            spriteId = (unit.intSlots[1] == 2) ? 4128894 : (unit.intSlots[1] == 1 ? 4063356 : 3997818);
                    case 8 ->
                            spriteId = (unit.intSlots[1] == 2) ? 4325508 : (unit.intSlots[1] == 1 ? 4259970 : 4194432);
                    case 9 ->
                            spriteId = (unit.intSlots[1] == 2) ? 4522122 : (unit.intSlots[1] == 1 ? 4456584 : 4391046);
                    case 10 ->
                            spriteId = (unit.intSlots[1] == 2) ? 4718736 : (unit.intSlots[1] == 1 ? 4653198 : 4587660);
                    case 11 ->
                            spriteId = (unit.intSlots[1] == 2) ? 4915350 : (unit.intSlots[1] == 1 ? 4849812 : 4784274);
                }
                Unit new_unit;
                new_unit = Dispatcher.acquireResource(spriteId);
                unit.slots[0] = new_unit;
            }
            break;
            case 228: {
                Unit new_unit;
                new_unit = Dispatcher.acquireResource(425997);
                unit.slots[1] = new_unit;
                unit.slots[7] = new int[3];
                for (int i = 0; i < 3; i++) {
                    ((int[]) unit.slots[7])[i] = 1;
                }
                unit.slots[6] = new int[3];
                for (int i = 0; i < 3; i++) {
                    ((int[]) unit.slots[6])[i] = 0;
                }
            }
            break;
            case 143: {
                Unit new_unit;
                new_unit = Dispatcher.acquireResource(786456);
                unit.slots[1] = new_unit;
                unit.slots[4] = new Unit[6];
                for (int i = 0; i < ((Unit[]) unit.slots[4]).length; i++) {
                    ((Unit[]) unit.slots[4])[i] = null;
                }
                unit.slots[3] = new Unit[12];
                for (int i = 0; i < ((Unit[]) unit.slots[3]).length; i++) {
                    ((Unit[]) unit.slots[3])[i] = null;
                }
            }
            break;
            case 74: {
                Unit new_unit;
                new_unit = Dispatcher.acquireResource(1376298);
                unit.slots[1] = new_unit;
                unit.slots[4] = new Unit[9];
                for (int i = 0; i < ((Unit[]) unit.slots[4]).length; i++) {
                    ((Unit[]) unit.slots[4])[i] = null;
                }
                unit.slots[3] = new Unit[18];
                for (int i = 0; i < ((Unit[]) unit.slots[3]).length; i++) {
                    ((Unit[]) unit.slots[3])[i] = null;
                }
            }
            break;
            case 179: {
                Dispatcher.allocateBuffers(unit);
                Unit new_unit;
                new_unit = Dispatcher.acquireResource(5144733);
                unit.slots[17] = new_unit;
                int cellCount = ((Unit) unit.slots[5]).intSlots[3] * ((Unit) unit.slots[5]).intSlots[0];
                unit.slots[8] = new Unit[cellCount];
                for (int i = 0; i < ((Unit[]) unit.slots[8]).length; i++) {
                    ((Unit[]) unit.slots[8])[i] = null;
                }
                unit.slots[30] = new Unit[12];
                for (int i = 0; i < ((Unit[]) unit.slots[30]).length; i++) {
                    ((Unit[]) unit.slots[30])[i] = null;
                }
                unit.slots[27] = new Unit[12];
                for (int i = 0; i < ((Unit[]) unit.slots[27]).length; i++) {
                    ((Unit[]) unit.slots[27])[i] = null;
                }
                unit.slots[24] = new Unit[cellCount];
                for (int i = 0; i < ((Unit[]) unit.slots[24]).length; i++) {
                    ((Unit[]) unit.slots[24])[i] = null;
                }
                unit.slots[19] = new Unit[cellCount];
                for (int i = 0; i < ((Unit[]) unit.slots[19]).length; i++) {
                    ((Unit[]) unit.slots[19])[i] = null;
                }
                unit.slots[23] = new Unit[4];
                for (int i = 0; i < ((Unit[]) unit.slots[23]).length; i++) {
                    ((Unit[]) unit.slots[23])[i] = null;
                }
            }
            break;
            default: {
                Engine.initSlot(unit);
            }
            break;
        }
    }

    public static short getAdjustedIndex(Unit unit) {
        return (unit.stateFlag == 71 || unit.stateFlag == 8)
                ? (short) (unit.cursor + 15) : unit.cursor;
    }

        // Writes the node u (and chained nodes) into h, depending on the node's kind.
        public static void writeNode(Unit h, Unit u) {
            while (true) {
                switch (u.stateFlag) {
                    case 37:
                        Dispatcher.appendByte((byte) u.intSlots[0], h);
                        return;
                    case 39: {
                        seekTo(0, u);
                        int flag;
                        if (u.result != 0) {
                            flag = 1;
                        } else {
                            flag = 0;
                        }
                        Board.writeInt(flag, h);
                        Dispatcher.appendBytes((byte[]) u.slots[0], getLength(u), h);
                        u.active = 0;
                        return;
                    }
                    case 48: {
                        int count;
                        Dispatcher.appendByte((byte) (count = getCount((Unit) u.slots[1])), h);
                        for (int i = 0; i < count; i++) {
                            Unit next;
                            writeNode(h,
                                    next = Engine.nextQueued((Unit) u.slots[1]));
                            Dispatcher.pushQueue(next, (Unit) u.slots[1]);
                        }
                        return;
                    }
                    case 87:
                        Dispatcher.appendByte((byte) u.intSlots[1], h);
                        Dispatcher.appendByte((byte) u.intSlots[0], h);
                        return;
                    case 97:
                        u = (Unit) u.slots[1];
                        continue;
                    case 107:
                        Dispatcher.appendByte((byte) u.intSlots[7], h);
                        Dispatcher.appendByte((byte) u.intSlots[5], h);
                        Dispatcher.appendByte((byte) u.intSlots[4], h);
                        Dispatcher.appendByte((byte) u.intSlots[1], h);
                        Dispatcher.appendByte((byte) u.intSlots[2], h);
                        Dispatcher.appendByte((byte) u.intSlots[6], h);
                        Dispatcher.appendByte((byte) u.intSlots[0], h);
                        Dispatcher.appendByte((byte) u.intSlots[3], h);
                        for (int i = 0; i < 3; i++) {
                            Dispatcher.appendByte((byte) ((int[]) u.slots[0])[i], h);
                        }
                        return;
                    case 112: {
                        writeNode(h, (Unit) u.slots[10]);
                        Dispatcher.appendByte((byte) u.intSlots[1], h);
                        Dispatcher.appendByte((byte) u.active, h);
                        Dispatcher.appendByte((byte) u.cursor, h);
                        Dispatcher.appendByte((byte) u.result, h);
                        writeNode(h, (Unit) u.slots[3]);
                        boolean[] flags = (boolean[]) u.slots[1];
                        for (int i = 0; i < 6; i++) {
                            Engine.setFlag(flags[i], h);
                        }
                        boolean[] flags2 = (boolean[]) u.slots[2];
                        for (int i = 0; i < 9; i++) {
                            Engine.setFlag(flags2[i], h);
                        }
                        boolean[] flags3 = (boolean[]) u.slots[0];
                        for (int i = 0; i < 12; i++) {
                            Engine.setFlag(flags3[i], h);
                        }
                        writeNode(h, (Unit) u.slots[4]);
                        writeNode(h, (Unit) u.slots[5]);
                        writeNode(h, (Unit) u.slots[9]);
                        writeNode(h, (Unit) u.slots[8]);
                        if ((Unit) u.slots[11] != null) {
                            u = (Unit) u.slots[11];
                            continue;
                        }
                        return;
                    }
                    case 137:
                        Dispatcher.appendByte((byte) u.intSlots[1], h);
                        for (int i = 0; i < ((Vector) u.slots[3]).size(); i++) {
                            writeNode(h, (Unit)
                                    ((Vector) u.slots[3]).elementAt(i));
                        }
                        for (int i = 0; i < ((Vector) u.slots[4]).size(); i++) {
                            writeNode(h, (Unit)
                                    ((Vector) u.slots[4]).elementAt(i));
                        }
                        return;
                    case 144:
                        for (int i = 0; i < ((Vector) u.slots[0]).size(); i++) {
                            writeNode(h, (Unit)
                                    ((Vector) u.slots[0]).elementAt(i));
                        }
                        return;
                    case 150:
                        Board.writeInt(u.intSlots[1], h);
                        Dispatcher.appendByte((byte) u.intSlots[0], h);
                        for (int i = 0; i < u.intSlots[0]; i++) {
                            Board.writeInt(((int[]) u.slots[0])[i], h);
                        }
                        return;
                    case 163:
                        Board.writeInt(u.intSlots[0], h);
                        Dispatcher.appendByte((byte) u.intSlots[2], h);
                        Dispatcher.appendByte((byte) u.intSlots[3], h);
                        return;
                    case 167:
                        for (int i = 0; i < 7; i++) {
                            Dispatcher.appendByte((byte) ((int[]) u.slots[0])[i], h);
                        }
                        Dispatcher.appendByte((byte) u.intSlots[0], h);
                        return;
                    case 169:
                        Board.writeInt(u.intSlots[0], h);
                        return;
                    case 172:
                        Board.writeInt(u.intSlots[0], h);
                        Dispatcher.appendByte((byte) u.intSlots[2], h);
                        Dispatcher.appendByte((byte) u.intSlots[3], h);
                        return;
                    case 174: {
                        Unit settings = (Unit)
                                ((Unit) Engine.getGameRoot().slots[9]).slots[9];
                        short activeFlag = settings.active;
                        short value = Engine.resolveValue((Unit) settings.slots[0]);
                        boolean flagged = Engine.isFlagged2(Dispatcher.getCachedTable());
                        Engine.setFlag(activeFlag != 0, h);
                        Engine.writeShort(value, h);
                        Dispatcher.appendByte((byte) 0, h);
                        Engine.setFlag(false, h);
                        Engine.writeShort((short) 0, h);
                        Engine.writeShort((short) 0, h);
                        Engine.setFlag(flagged, h);
                        Board.writeInt(1, h);
                        Board.writeInt(1, h);
                        Engine.setFlag(u.active != 0, h);
                        writeNode(h, (Unit) u.slots[0]);
                        int[] first = (int[]) u.slots[2];
                        for (int i = 0; i < 12; i++) {
                            Dispatcher.appendByte((byte) first[i], h);
                        }
                        int[] second = (int[]) u.slots[1];
                        for (int i = 0; i < 12; i++) {
                            Dispatcher.appendByte((byte) second[i], h);
                        }
                        Dispatcher.setToggle(true, h);
                        return;
                    }
                    case 176:
                        Board.writeInt(u.intSlots[1], h);
                        Dispatcher.appendByte((byte) u.intSlots[0], h);
                        Engine.setFlag(u.active != 0, h);
                        return;
                    case 199:
                        Dispatcher.appendByte((byte) u.intSlots[0], h);
                        for (int i = 0; i < 12; i++) {
                            Dispatcher.appendByte((byte) ((int[]) u.slots[0])[i], h);
                        }
                        return;
                    case 206:
                        for (int i = 0; i < 3; i++) {
                            Dispatcher.appendByte((byte) ((int[]) u.slots[0])[i], h);
                        }
                        return;
                    case 210:
                        Dispatcher.appendByte((byte) u.intSlots[0], h);
                        Engine.setFlag(u.result != 0, h);
                        return;
                    case 216:
                        for (int i = 0; i < 4; i++) {
                            Dispatcher.appendByte((byte) ((int[]) u.slots[0])[i], h);
                        }
                        return;
                    case 225:
                        Board.adjustCounter(u);
                        Dispatcher.appendByte((byte) u.active, h);
                        Board.writeInt(((Unit) u.slots[2]).intSlots[0], h);
                        for (int i = 0; i < 8; i++) {
                            Board.writeInt(((int[]) u.slots[4])[i], h);
                        }
                        Dispatcher.setToggle(true, h);
                        return;
                    default:
                        writeNode(h, (Unit) u.slots[0]);
                        for (int i = 0; i < ((Vector) u.slots[2]).size(); i++) {
                            writeNode(h, (Unit)
                                    ((Vector) u.slots[2]).elementAt(i));
                        }
                        Dispatcher.appendByte((byte) u.intSlots[1], h);
                        Engine.setFlag(u.active != 0, h);
                        return;
                }
            }
        }

        public static void rebuildText(Unit h) {
            switch (h.stateFlag) {
                case 43: {
                    int slotIndex = ((Unit) h.slots[17]).intSlots[2];
                    unloadLayer((Unit) h.slots[12]);
                    if (((Unit) h.slots[10]).active == 0) {
                        // Phase 7 uses template 9 as it is. Any other phase uses template 8 with
                        // slotIndex filled in. When slots[10].active is non-zero, nothing is appended
                        // and clearState is not called, but the layer has already been unloaded.
                        if ((byte) getChild(slotIndex, (Unit) h.slots[17]).phase != 7) {
                            ByteText name = new ByteText(
                                    (ByteText) Board.readSlot(8, (Unit) h.slots[6]));
                            while (Board.replaceIcon(name, slotIndex)) {
                                ;
                            }
                            Dispatcher.appendIfNotEnd(name, (Unit) h.slots[12]);
                        } else {
                            Dispatcher.appendIfNotEnd(new ByteText((ByteText) Board.readSlot(9, (Unit) h.slots[6])),
                                    (Unit) h.slots[12]);
                        }

                        clearState(h);
                    }
                    return;
                }

                case 164: {
                    unloadLayer((Unit) h.slots[12]);
                    int slotIndex = ((Unit) h.slots[14]).intSlots[2];
                    short kind = findAncestorValue(
                            getChild(slotIndex, (Unit) h.slots[14]));
                    if (kind >= 56
                            && kind <= 61) {

                        int entry = 10;
                        if (!((boolean[])
                                ((Unit)
                                        ((Unit)
                                                Engine.getGameRoot().slots[9]).slots[11]).slots[
                                        1])[slotIndex]) {
                            entry = 9;
                        }
                        ByteText name = new ByteText((ByteText) Board.readSlot(entry, (Unit) h.slots[6]));
                        while (Board.replaceIcon(name, slotIndex)) {
                            ;
                        }
                        Dispatcher.appendIfNotEnd(name, (Unit) h.slots[12]);
                        return;
                    }
                    if (kind >= 62
                            && kind <= 70) {

                        int offsetIndex = slotIndex - 6;
                        int entry = 12;
                        if (!((boolean[])
                                ((Unit)
                                        ((Unit)
                                                Engine.getGameRoot().slots[9]).slots[11]).slots[
                                        2])[offsetIndex]) {
                            entry = 11;
                        }
                        ByteText name = new ByteText((ByteText) Board.readSlot(entry, (Unit) h.slots[6]));
                        while (Engine.replaceKeyword(name, offsetIndex)) {
                            ;
                        }
                        Dispatcher.appendIfNotEnd(name, (Unit) h.slots[12]);
                        return;
                    }
                    if (kind >= 71
                            && kind <= 78) {

                        int offsetIndex = slotIndex - 6 - 9;
                        int entry = 14;
                        if (!((boolean[])
                                ((Unit)
                                        ((Unit)
                                                Engine.getGameRoot().slots[9]).slots[11]).slots[
                                        0])[offsetIndex]) {
                            entry = 13;
                        }
                        ByteText name = new ByteText((ByteText)
                                Board.readSlot(entry, (Unit) h.slots[6]));
                        while (Board.replaceToken(name, offsetIndex)) {
                        }
                        Dispatcher.appendIfNotEnd(name, (Unit) h.slots[12]);
                    }
                    return;
                }

                case 4: {
                    int varIndex;
                    // varIndex is assigned before currentGroup is evaluated, since Java evaluates
                    // arguments left to right. A non-zero result picks entry 13; otherwise entry
                    // 12 is used.
                    if (Board.findById(varIndex = Engine.getIndex((Unit) h.slots[2]),
                            Dispatcher.currentGroup((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11])).result != 0) {
                        ByteText indexedNameExt = new ByteText(Board.newEntryAt(13));
                        replaceEntryToken(indexedNameExt, varIndex);
                        Dispatcher.appendIfNotEnd(indexedNameExt, (Unit) h.slots[3]);
                        return;
                    }
                    ByteText eName = new ByteText(Board.newEntryAt(12));
                    replaceEntryToken(eName, varIndex);
                    Dispatcher.appendIfNotEnd(eName, (Unit) h.slots[3]);
                    return;
                }

                default: {
                    unloadLayer((Unit) h.slots[12]);
                    if (((Unit) h.slots[14]).shortSlots[2] == 0) {
                        ByteText indexedName = new ByteText((ByteText) Board.readSlot(17, (Unit) h.slots[6]));
                        int varIndex = ((Unit) h.slots[14]).intSlots[2];
                        while (Board.replaceToken(indexedName, varIndex)) {
                            ;
                        }
                        Unit locals = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11];
                        if (isFlagEnabled(((Unit) h.slots[14]).intSlots[2], locals)) {
                            Engine.appendBytes(Engine.textFromString(" ").bytes, indexedName);
                            Engine.appendBytes(loadEntry(100 + ((Unit) h.slots[14]).intSlots[2]).bytes, indexedName);
                        }
                        Dispatcher.appendIfNotEnd(indexedName, (Unit) h.slots[12]);
                        return;
                    }
                    Unit cRef;
                    if ((cRef = (Unit) h.slots[14]).shortSlots[2] != 0
                            && ((Unit[]) cRef.slots[16])[cRef.intSlots[2]].intSlots[2] == 1) {
                        int suffixIdx;
                        if ((suffixIdx = Dispatcher.lastIndex((Unit) h.slots[14])) != -1) {
                            ByteText eName = new ByteText((ByteText) Board.readSlot(15, (Unit) h.slots[6]));
                            while (Board.replaceIcon(eName, suffixIdx)) {
                                ;
                            }
                            Dispatcher.appendIfNotEnd(eName, (Unit) h.slots[12]);
                            return;
                        }
                        ByteText indexedNameExt = new ByteText((ByteText) Board.readSlot(18, (Unit) h.slots[6]));
                        int varIndex = ((Unit) h.slots[14]).intSlots[2];
                        while (Board.replaceToken(indexedNameExt, varIndex)) {
                            ;
                        }
                        Dispatcher.appendIfNotEnd(indexedNameExt, (Unit) h.slots[12]);
                        return;
                    }
                    Unit cRef2;
                    if ((cRef2 = (Unit) h.slots[14]).shortSlots[2] != 0
                            && ((Unit[]) cRef2.slots[16])[cRef2.intSlots[2]].intSlots[2] == 2) {
                        int cVarIdx;
                        if ((cVarIdx = Board.readLastIndex((Unit) h.slots[14])) != -1) {
                            ByteText eName = new ByteText((ByteText) Board.readSlot(16, (Unit) h.slots[6]));
                            while (Engine.replaceKeyword(eName, cVarIdx)) {
                                ;
                            }
                            Dispatcher.appendIfNotEnd(eName, (Unit) h.slots[12]);
                            return;
                        }
                        ByteText indexedGlobal = new ByteText((ByteText) Board.readSlot(19, (Unit) h.slots[6]));
                        int varIndex = ((Unit) h.slots[14]).intSlots[2];
                        while (Board.replaceToken(indexedGlobal, varIndex)) {
                            ;
                        }
                        Dispatcher.appendIfNotEnd(indexedGlobal, (Unit) h.slots[12]);
                    }
                    return;
                }
            }
        }

        public static short computeWidth(Unit h) {
            Unit rt = Dispatcher.getGameRootFromNode(h);
            short scrW = Engine.sumWidths(rt);
            return (short) (Engine.getWidth(rt) + scrW - Engine.sumWidths(selectMatching(h)));
        }

        public static void buildEntryRows(int idx, Unit h) {
            Board.releaseEntries(h);
            if ((byte) getChild(idx, (Unit) h.slots[17]).phase == 7) {
                idx = 7;
            }
            int hasType;
            if (findChildByType(idx, (Unit)
                    ((Unit) ((Unit)
                            Engine.getGameRoot().slots[9]).slots[11]).slots[10]) == null) {
                hasType = 0;
            } else {
                hasType = 1;
            }
            // intSlots[5] is only written here; otherwise it keeps whatever value releaseEntries
            // left.
            if (hasType != 0 || idx == 7) {
                h.intSlots[5] = getCount(Board.getNodeAt(idx, (Unit)
                        ((Unit) ((Unit)
                                Engine.getGameRoot().slots[9]).slots[11]).slots[4]));
            }
            boolean highlight = false;
            short y = 0;
            Unit container = Board.getNodeAt(0, (Unit) h.slots[16]);
            Unit padType = (Unit) Board.readSlot(5, (Unit) ((Unit) h.slots[5]).slots[0]);
            int numChildren;
            if (h.intSlots[5] == 0) {
                numChildren = 1;
            } else {
                numChildren = h.intSlots[5];
            }

            Unit child;
            (child = (Unit) h.slots[16]).intSlots[0] = numChildren;
            Unit[] resized = new Unit[child.intSlots[0]];
            int keepCount;
            if (child.intSlots[0] < child.intSlots[1]) {
                keepCount = child.intSlots[0];
            } else {
                keepCount = child.intSlots[1];
            }
            for (int i = 0; i < keepCount; i++) {
                resized[i] = ((Unit[]) child.slots[4])[i];
            }
            child.slots[4] = resized;
            ((Unit) h.slots[16]).intSlots[1] = numChildren;

            h.slots[14] = new Unit[numChildren];
            for (int i = 0; i < ((Unit[]) h.slots[14]).length; i++) {
                ((Unit[]) h.slots[14])[i] = null;
            }

            h.slots[18] = new Unit[numChildren];
            for (int j = 0; j < ((Unit[]) h.slots[18]).length; j++) {
                ((Unit[]) h.slots[18])[j] = null;
            }

            for (int k = 0; k < numChildren; k++) {
                ByteText contText;
                if (h.intSlots[5] == 0) {
                    int entry;
                    if (idx == 7) {
                        entry = 14;
                    } else {
                        entry = 13;
                    }
                    ByteText text = new ByteText(
                            (ByteText) Board.readSlot(entry,
                                    (Unit) ((Unit) h.slots[5]).slots[0]));
                    contText = text;
                    while (Board.replaceIcon(text, idx)) {
                        ;
                    }
                } else {
                    Unit sysUnit = (Unit) ((Unit) ((Unit)
                            Engine.getGameRoot().slots[9]).slots[11]).slots[4];
                    ByteText text = new ByteText(
                            loadDefaultText(((int[]) Board.getNodeAt(idx, sysUnit).slots[0])[h.intSlots[5] - k - 1]));
                    contText = text;
                    Engine.stripLabelPrefix(text, idx);
                    // Index 7 has no type child, so replaceIcons is skipped for it.
                    if (idx != 7) {
                        Dispatcher.replaceIcons(text, findChildByType(idx, (Unit)
                                ((Unit) Engine.getGameRoot().slots[9]).slots[11]));
                    }
                }
                Unit label = new Unit(89);

                Unit[] nodeStage;
                (nodeStage = new Unit[2])[0] = (Unit) Board.readSlot(10,
                        (Unit) ((Unit) h.slots[5]).slots[0]);
                nodeStage[1] = (Unit) Board.readSlot(11,
                        (Unit) ((Unit) h.slots[5]).slots[0]);

                if ((Unit[]) label.slots[4] != null) {
                    label.slots[4] = null;
                }
                label.slots[3] = nodeStage[0];
                Unit[] stageCopy = new Unit[2];
                for (int ii = 0; ii < 2; ii++) {
                    stageCopy[ii] = nodeStage[ii];
                }
                label.slots[4] = stageCopy;
                layoutText(label);
                if (Engine.isActive(label)) {
                    Engine.getGameRoot().shortSlots[1] = 1;
                }
                Engine.setSize(buildRecord(Engine.getWidth(padType), padType.result)[0],
                        buildRecord(Engine.getWidth(padType), padType.result)[1], label);
                if (1 != label.phase) {
                    label.phase = 1;
                    if (label.phase != 0) {
                        layoutText(label);
                    }
                    if (Engine.isActive(label)) {
                        Engine.getGameRoot().shortSlots[1] = 1;
                    }
                }
                Engine.assignText(contText, label);

                Dispatcher.storeChild(k, label, (Unit) h.slots[16]);
                ((Unit[]) h.slots[18])[k] = label;
                Unit item = new Unit(label.shortSlots[2], highlight);
                ((Unit[]) h.slots[14])[k] = item;
                initializeNode(item);
                Engine.execute(item);
                Engine.setPosition((short) 0, y, item);
                Dispatcher.insertChild(container, item);
                Dispatcher.insertChild(container, label);
                Engine.setPosition((short) 7, y, label);

                boolean padMode;
                if (!highlight) {
                    padMode = true;
                } else {
                    padMode = false;
                }
                highlight = padMode;
                y += item.result;
            }
            Unit itemClass = (Unit) h.slots[16];
            Engine.updateScrollArrows(itemClass);
            Dispatcher.updateScrollers(itemClass);
            Board.layoutLabels((Unit) h.slots[15]);
        }

        /**
         * Sets up a list screen (kinds 3 and 171): the common screen set-up (channel and sprite id,
         * see Dispatcher.initNode), then the six values in intSlots[5] to [10], in the order given.
         * The soft-key pair that Dispatcher.setSoftKeys restores sits in [5], [6] (right) and [8],
         * [9] (left); Engine.execute reads [7] and [10] as entries of the screen's model.
         */
        public static void buildNode(int channel, int spriteId, int a, int b, int c, int d, int e, int f, Unit node) {
            Dispatcher.initNode(channel, spriteId, node);
            node.intSlots[5] = a;
            node.intSlots[6] = b;
            node.intSlots[7] = c;
            node.intSlots[8] = d;
            node.intSlots[9] = e;
            node.intSlots[10] = f;
        }

        public static void buildNode(int level, Unit toNode) {
            if (((int[]) toNode.slots[0])[level] > 0) {
                toNode.intSlots[0] = level;
                return;
            }
            toNode.intSlots[0] = 6;
        }

    public static void layoutText(Unit self) {
        if (self.phase == 0) {
            self.shortSlots[2] = 1;
            ByteText byteText = (ByteText) self.slots[6];
            int max = self.intSlots[0];
            if (byteText != null && (Unit) self.slots[3] != null) {
                Unit data = (Unit) self.slots[3];
                if (self.limit == 0) {
                    // drop trailing spaces and separators
                    while (max > 0 && (byteText.bytes[max - 1] == 32 || byteText.bytes[max - 1] == 29)) {
                        --max;
                    }
                    self.intSlots[0] = max;
                }

                short[] widths = new short[1];
                if ((byte[]) self.slots[2] != null) {
                    short total;
                    if ((Unit[]) self.slots[4] != null && max != 0) {
                        int count = 0;
                        int end = max - 1;
                        int first = findIndex((short) 0, self);
                        Unit unit = ((Unit[]) self.slots[4])[((byte[]) self.slots[2])[first]];
                        int index;
                        short nextStart = ((short[]) self.slots[9])[index = first + 1];

                        for (int i = 0; i <= end; i++) {
                            if (i >= nextStart) {
                                unit = ((Unit[]) self.slots[4])[((byte[]) self.slots[2])[index]];
                                nextStart = ((short[]) self.slots[9])[++index];
                            }

                            byte b = byteText.bytes[i];
                            boolean isFirst = i == 0;
                            boolean isLast = i == end;
                            count += Dispatcher.charWidth(b, isFirst, isLast, unit);
                        }

                        total = (short) count;
                    } else {
                        total = 0;
                    }

                    widths[0] = total;
                } else {
                    widths[0] = (short) measureRun(byteText, max, data);
                }

                self.slots[8] = widths;
            } else if (byteText == null) {
                self.intSlots[0] = 0;
            }
            return;
        }

        // wrap the text into lines no wider than the current width
        short width = Engine.getWidth(self);
        Unit data = (Unit) self.slots[3];
        if ((byte[]) self.slots[2] != null && (Unit[]) self.slots[4] == null) {
            return;
        }

        if (width != 0 && data != null) {
            Unit lineCursor = new Unit(192, 192, 215);
            ByteText byteText = (ByteText) self.slots[6];
            short lineCount = 1;
            int state = 4;
            short breakAt = -1;
            int run = 0;
            int breakWidth = 0;
            boolean forced = false;
            short back = 0;
            ensureCapacity(lineCursor, 2);
            Engine.setEntry(lineCursor, 0, 0);
            short pos = 0;
            byte next = byteText.bytes[0];
            Unit nextStyle = Dispatcher.styleAt((short) 0, self);
            int nextFlags = Engine.charClass(next);
            if (next == 0) {
                Board.setEntry(lineCursor, 0, 0);
                Engine.setEntry(lineCursor, 1, 1);
                lineCount = 2;
            }
            while (next != 0) {
                byte current = next;
                int flags = nextFlags;
                byte following;
                next = following = byteText.bytes[pos + 1];
                nextFlags = Engine.charClass(following);
                Unit style = nextStyle;
                nextStyle = Dispatcher.styleAt((short) (pos + 1), self);
                boolean fits = true;
                int withCurrent;
                if ((withCurrent = run + Dispatcher.charWidth(current, run == 0, true, style)) > width) {
                    fits = false;
                } else if (withCurrent == width) {
                    fits = (nextFlags & 8) != 0;
                }
                run += Dispatcher.charWidth(current, run == 0, false, style);
                boolean breakFound = false;
                if (current == 13 && following == 10) {
                    forced = true;
                } else {
                    if ((flags & 0x10) != 0) {
                        short skip = (short) ((forced ? 1 : 0) + 1);
                        if (state == 1 && breakAt == pos - skip) {
                            back += skip;
                        } else {
                            back = skip;
                        }
                        state = 0;
                        breakFound = true;
                    } else if (state > 0 && (flags & 8) != 0) {
                        if (current != -83 || fits) {
                            int skip = 1;
                            if (current == -83) {
                                skip = 0;
                            }
                            if (state == 1 && breakAt == pos - 1) {
                                back += skip;
                            } else {
                                back = (short) skip;
                            }
                            state = 1;
                            breakFound = true;
                        }
                    } else if (state >= 3 && (flags & 0x20) != 0) {
                        state = 3;
                        back = 1;
                        breakFound = true;
                    }

                    if (fits) {
                        if (state >= 2 && (flags & 4) != 0 && (nextFlags & 2) != 0) {
                            state = 2;
                            back = 0;
                            breakFound = true;
                        }

                        if (state != 0 && following == 0) {
                            state = 0;
                            if (!breakFound) {
                                back = 0;
                            }

                            breakFound = true;
                        }
                    } else if (state == 4) {
                        breakAt = (short) (pos - 1);
                        breakWidth = run - Dispatcher.charWidth(current, run == 0, false, style);
                    }

                    if (breakFound) {
                        breakAt = pos;
                        breakWidth = run;
                    }

                    if (state == 0 || !fits) {
                        pos = breakAt;
                        byte last = byteText.bytes[breakAt];
                        Unit lastStyle = Dispatcher.styleAt(breakAt, self);

                        while (pos - back < breakAt) {
                            breakWidth = breakWidth - Dispatcher.charWidth(last, breakWidth == 0, false, lastStyle);
                            if (--breakAt >= 0) {
                                last = byteText.bytes[breakAt];
                                lastStyle = Dispatcher.styleAt(breakAt, self);
                            }
                        }

                        if (breakAt > getTripletValue(lineCursor, lineCount - 1)) {
                            int trimmed = breakWidth - Dispatcher.charWidth(last, breakWidth == 0, false, lastStyle);
                            breakWidth = trimmed + Dispatcher.charWidth(last, trimmed == 0, true, lastStyle);
                        }

                        ensureCapacity(lineCursor, lineCount + 1);
                        ((int[]) lineCursor.slots[0])[(lineCount - 1) * 3 + 2] = breakWidth;
                        Board.setEntry(lineCursor, lineCount - 1, breakAt);
                        Engine.setEntry(lineCursor, lineCount, pos + 1);
                        lineCount++;
                        next = byteText.bytes[pos + 1];
                        nextStyle = Dispatcher.styleAt((short) (pos + 1), self);
                        nextFlags = Engine.charClass(next);
                        breakAt = -1;
                        run = 0;
                        forced = false;
                        state = 4;
                        back = 0;
                    }
                }

                pos++;
            }

            ensureCapacity(lineCursor, lineCount + 1);
            Engine.setEntry(lineCursor, lineCount, pos);
            Board.setEntry(lineCursor, lineCount, -1);
            int lastLine;
            int[] lines = new int[(lastLine = lineCount - 1) + 1];

            // low half holds the line start, high half the second field of the line record
            for (int i = 0; i <= lastLine; i++) {
                lines[i] = (short) getTripletValue(lineCursor, i) | lines[i] & ~0xffff;
                lines[i] = ((int[]) lineCursor.slots[0])[i * 3 + 1] << 16 | lines[i] & 0xffff;
            }

            short[] lineWidths = new short[lastLine];

            for (int i = 0; i < lastLine; i++) {
                lineWidths[i] = (short) ((int[]) lineCursor.slots[0])[i * 3 + 2];
            }

            self.slots[7] = lines;
            self.slots[8] = lineWidths;
            self.shortSlots[3] = width;
            self.shortSlots[2] = (short) lastLine;
            Engine.setSize(width, (short) (lastLine * getStatusCode(self) - lineSpacing(self)), self);
        }
    }

    public static int measureRun(ByteText source, int byteCount, Unit layout) {
        return Dispatcher.measureText(source, 0, byteCount, true, true, layout);
    }

    public static void applyCommand(Unit self) {
        short kind = self.stateFlag;
        if (kind != 146) {
            if (kind != 202) {
                if (kind != 224) {
                    boolean idle = !(self.intSlots[0] != 0 && self.intSlots[0] != 1 || self.intSlots[1] > 0);
                    self.active = (short) (idle ? 1 : 0);
                    return;
                }

                Board.reset((Unit) self.slots[0]);
                Unit script;
                rewind(script = (Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]).slots[11]);
                // run the script until its end marker
                while (Dispatcher.getCell(script.intSlots[1], script) != -124) {
                    int position;
                    script.intSlots[1] = position = script.intSlots[1] + 1;
                    int op = Dispatcher.getCell(position, script);
                    if (op == -125) {
                        int keyPosition;
                        script.intSlots[1] = keyPosition = script.intSlots[1] + 1;
                        int key = Dispatcher.getCell(keyPosition, script);
                        int valuePosition;
                        script.intSlots[1] = valuePosition = script.intSlots[1] + 1;
                        int value = Dispatcher.getCell(valuePosition, script);
                        Unit target;
                        if ((target = (Unit) self.slots[0]).stateFlag != 124) {
                            Dispatcher.setProperty(key, value, target);
                            continue;
                        }
                        Dispatcher.setProperty(key, value, target);
                        if (key == 0) {
                            Dispatcher.applyValue(value, (Unit) target.slots[14]);
                        } else if (key == 13) {
                            Dispatcher.applyValue(value, (Unit) target.slots[18]);
                        }
                        continue;
                    }
                    if (op == -126) {
                        Unit panel = (Unit) self.slots[1];
                        clearLayout(panel);
                        Engine.setActive(false, panel);
                        Unit messagePanel = (Unit) self.slots[1];
                        int textPosition;
                        script.intSlots[1] = textPosition = script.intSlots[1] + 1;
                        Dispatcher.showMessage(loadEntry(Dispatcher.getCell(textPosition, script)), messagePanel);
                    }
                }

                return;
            }

            int selected = Dispatcher.selectedIndex((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
            self.intSlots[0] = selected;
            Unit field = (Unit) self.slots[4];
            ByteText text = new ByteText(self.intSlots[0], (byte) 0);
            Engine.appendBytes(Engine.textFromString(":").bytes, text);
            Engine.appendBytes(new ByteText(0, (byte) 0).bytes, text);
            Engine.appendBytes(new ByteText(0, (byte) 0).bytes, text);
            Board.setText(new ByteText(text), field);
            return;
        }

        Unit button = (Unit) Board.readSlot(3, (Unit) ((Unit) self.slots[1]).slots[0]);
        Unit player;
        boolean pairedKind = Board.currentState((Unit) (player = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]).slots[10]) != null
                && Dispatcher.getKind(Board.currentState((Unit) player.slots[10])) == 2;
        boolean showPaired = pairedKind && !((boolean[]) self.slots[3])[1];
        Unit playerAgain;
        boolean otherKind = Board.currentState((Unit) (playerAgain = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]).slots[10]) != null
                && Dispatcher.getKind(Board.currentState((Unit) playerAgain.slots[10])) != 2;
        boolean showOther = otherKind && !((boolean[]) self.slots[3])[1];
        boolean enableSecond = !((boolean[]) self.slots[3])[2];
        boolean enableThird = !((boolean[]) self.slots[3])[3];
        boolean enableFirst = !((boolean[]) self.slots[3])[0];
        if (showPaired) {
            Dispatcher.setFrame((short) 12, button);
        } else if (showOther) {
            Dispatcher.setFrame((short) 9, button);
        }

        setButtonPair(3, 4, showOther || showPaired, self);
        setButtonPair(7, 8, enableThird, self);
        setButtonPair(5, 6, enableSecond, self);
        setButtonPair(1, 2, enableFirst, self);
    }

    public static boolean hasPendingSegment(Unit self) {
        if (((Unit) self.slots[3]).intSlots[0] != 2) {
            return true;
        }
        return false;
    }

    public static ByteText buildHintText(Unit self) {
        ByteText byteText = null;
        int level = Engine.getIndexValue((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
        switch (self.intSlots[5]) {
            case 0: {
                int textId;
                if ((Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]).slots[11] != null) {
                    if (((Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]).slots[11]).stateFlag == 172) {
                        textId = 180;
                    } else {
                        textId = 158;
                    }
                } else if (level == 6) {
                    textId = 125;
                } else {
                    textId = level + 120;
                }

                byteText = loadEntry(textId);
                break;
            }
            case 1: {
                int affordable = -1;
                Unit inventory = (Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12]).slots[1];
                int[] counts;
                int tier;
                // firstFilledSlotKind results 0 to 3 map to tiers 1 to 4, and any other result maps to
                // -1.
                switch (firstFilledSlotKind(counts = (int[]) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[15]).slots[1])) {
                    case 0:
                        tier = 1;
                        break;
                    case 1:
                        tier = 2;
                        break;
                    case 2:
                        tier = 3;
                        break;
                    case 3:
                        tier = 4;
                        break;
                    default:
                        tier = -1;
                        break;
                }

                int candidate = tier;
                if (Engine.sumArray((int[]) inventory.slots[2]) - ((int[]) inventory.slots[2])[inventory.intSlots[0]] + bonusFor(level) >= Dispatcher.costOf(tier)) {
                    affordable = tier;
                }

                byteText = loadEntry(127);
                if ((Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]).slots[11] != null) {
                    int textId;
                    if (((Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]).slots[11]).stateFlag == 172) {
                        textId = 181;
                    } else {
                        textId = 159;
                    }

                    byteText = loadEntry(textId);
                    break;
                }

                if (affordable != -1) {
                    ByteText message = new ByteText(loadEntry(126));
                    byteText = message;
                    ByteText itemName = Helper.loadDefaultText(affordable + 17 - 1);
                    Engine.replacePlaceholder(message, new ByteText(textFromByte((byte) -78)), itemName);
                    break;
                }

                int slotKind = firstFilledSlotKind(counts);
                int slot = 0;
                boolean allFilled;
                while (true) {
                    if (slot >= 12) {
                        allFilled = true;
                        break;
                    }
                    if (slotKind == Dispatcher.slotKind(slot)) {
                        int currentLevel = Engine.getIndexValue((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                        if (((int[]) inventory.slots[2])[slot] == 0 && slot != inventory.intSlots[0]
                                || slot == inventory.intSlots[0] && bonusFor(currentLevel) == 0) {
                            allFilled = false;
                            break;
                        }
                    }
                    slot++;
                }

                if (!allFilled && candidate != -1) {
                    int cost = Dispatcher.costOf(candidate);
                    ByteText message = new ByteText(loadEntry(129));
                    ByteText prefix = new ByteText(textFromByte((byte) -72));
                    ByteText amount = new ByteText(Engine.textFromString(""));
                    byte[] digits = new byte[16];
                    int start;
                    // writeDecimal returns the index where the digits start in the 16-byte buffer.
                    // The bytes from there to the end are appended.
                    Dispatcher.copyBytesInto(digits, start = Dispatcher.writeDecimal(digits, cost), 16 - start, amount);
                    Engine.replacePlaceholder(message, prefix, amount);
                    byteText = message;
                }
                break;
            }
            default:
                break;
        }

        return byteText;
    }

    public static void renderLine(Unit self) {
        if (self.intSlots[2] >= 0 && self.intSlots[2] < 12) {
            ByteText byteText = new ByteText(loadEntry(Dispatcher.textId(self.intSlots[2], false)));
            short maxWidth = Engine.getWidth(Dispatcher.frameOf((Unit) self.slots[26]));
            Unit font = (Unit) ((Unit) self.slots[26]).slots[3];
            // Shortening starts when the text is wider than maxWidth, but the trim loop stops only
            // once the text is narrower than maxWidth or only the ellipsis is left.
            if (Dispatcher.measure(byteText, font) > maxWidth) {
                Dispatcher.trimTrailingSpaces(byteText);
                if (byteText.bytes[0] != 0) {
                    // cut characters before the ellipsis until the text fits
                    Engine.appendBytes(Engine.textFromString("...").bytes, byteText);
                    for (int measured = Dispatcher.measure(byteText, font); measured >= maxWidth && stringLength(byteText.bytes) > 3; measured = Dispatcher.measure(byteText, font)) {
                        Dispatcher.removeBytes(stringLength(byteText.bytes) - 4, 1, byteText);
                    }
                    while (stringLength(byteText.bytes) > 3 && byteText.bytes[stringLength(byteText.bytes) - 4] == 32) {
                        Dispatcher.removeBytes(stringLength(byteText.bytes) - 4, 1, byteText);
                    }
                } else {
                    // If trimTrailingSpaces leaves nothing, the text becomes a single space instead of
                    // an ellipsis.
                    Engine.appendBytes(Engine.textFromString(" ").bytes, byteText);
                }
            }
            Board.setText(byteText, (Unit) self.slots[26]);
            setVisible(true, (Unit) self.slots[25]);
            Unit player = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11];
            if (hasEntry(self.intSlots[2], player)) {
                Unit items = (Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]).slots[10];
                int category;
                if ((category = Engine.resolveSlot(Board.findById(self.intSlots[2], items))) != -1 && category != 6) {
                    short[] image = (short[]) Board.readSlot(category + 20, (Unit) ((Unit) self.slots[1]).slots[0]);
                    setVisible(true, (Unit) self.slots[18]);
                    Dispatcher.setImage(image, (Unit) self.slots[18]);
                    Unit icon = (Unit) self.slots[21];
                    Engine.attachChild(Dispatcher.iconFor(category, 0, (Unit) self.slots[4]), icon);
                    setVisible(true, (Unit) self.slots[21]);
                    Unit iconView = (Unit) self.slots[21];
                    Engine.setPosition((short) ((Engine.getWidth((Unit) self.slots[28]) - Engine.getWidth((Unit) self.slots[21])) / 2), (short) 0, iconView);
                    Unit owner = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11];
                    setVisible(Board.isUnlocked(self.intSlots[2], owner), (Unit) self.slots[20]);
                    return;
                }

                setVisible(false, (Unit) self.slots[21]);
                setVisible(false, (Unit) self.slots[18]);
                setVisible(false, (Unit) self.slots[20]);
                return;
            }

            if (!Dispatcher.isPinned(self)) {
                setVisible(false, (Unit) self.slots[25]);
            }

            setVisible(false, (Unit) self.slots[21]);
            setVisible(false, (Unit) self.slots[18]);
            setVisible(false, (Unit) self.slots[20]);
        }
    }

    public static void decodeImage(Unit source, Unit layout, Unit target) {
        Dispatcher.loadImage((byte[]) source.slots[0], Engine.dataOf(layout), target);
        target.slots[0] = null;
    }

    public static void resetContexts(Unit panel, int size, Unit context) {
        Unit part0 = Board.getNodeAt(0, panel);
        Unit part1 = Board.getNodeAt(1, panel);
        Unit part2 = Board.getNodeAt(2, panel);
        Unit part3 = Board.getNodeAt(3, panel);
        Unit part4 = Board.getNodeAt(4, panel);
        Unit part5 = Board.getNodeAt(5, panel);
        if (size > 0) {
            Engine.setSize((short) size, buildRecord(Engine.getWidth(panel), panel.result)[1], panel);
            Engine.setSize((short) (size - buildRecord(Engine.getWidth(part1), part1.result)[0]), buildRecord(Engine.getWidth(part0), part0.result)[1], part0);
            Engine.setPosition(buildRecord(Engine.getWidth(part0), part0.result)[0], buildRecord(part1.cursor, Engine.getY(part1))[1], part1);
            Engine.setSize((short) (size - buildRecord(Engine.getWidth(part3), part3.result)[0]), buildRecord(Engine.getWidth(part2), part2.result)[1], part2);
            Engine.setPosition(buildRecord(Engine.getWidth(part2), part2.result)[0], buildRecord(part3.cursor, Engine.getY(part3))[1], part3);
            Engine.setSize((short) (size - buildRecord(Engine.getWidth(part5), part5.result)[0]), buildRecord(Engine.getWidth(part4), part4.result)[1], part4);
            Engine.setPosition(buildRecord(Engine.getWidth(part4), part4.result)[0], buildRecord(part5.cursor, Engine.getY(part5))[1], part5);
        }

        if (context != null) {
            part0.slots[3] = context;
            Dispatcher.selectTile(part0.intSlots[0], part0);
            part1.slots[3] = context;
            Dispatcher.selectTile(part1.intSlots[0], part1);
            part2.slots[3] = context;
            Dispatcher.selectTile(part2.intSlots[0], part2);
            part3.slots[3] = context;
            Dispatcher.selectTile(part3.intSlots[0], part3);
            part4.slots[3] = context;
            Dispatcher.selectTile(part4.intSlots[0], part4);
            part5.slots[3] = context;
            Dispatcher.selectTile(part5.intSlots[0], part5);
        }
    }

    public static void setTableEntry(int index, int value, Unit unit) {
        unit.intSlots[1] = 0;
        short[] table = (short[]) unit.slots[8];
        table[index] = (short) value;
    }

    /*
     * Applies the visual state for the given item index to a container node.
     * Updates flags, repositions the side nodes, and refreshes visibility based on selection.
     */
    public static void applyTrackState(int index, Unit unit) {
        Unit row = Board.getNodeAt(Engine.toOffset(index), (Unit) unit.slots[2]);
        int flag = 120;
        if (unit.intSlots[0] == index && ((int[]) unit.slots[7])[index] == 1) {
            flag = 128;
        }
        int iconSlot = 3;
        int frameSlot = 5;
        if (((int[]) unit.slots[7])[index] == 1) {
            if (unit.intSlots[0] == index) {
                iconSlot = 1;
                frameSlot = 5;
            } else {
                iconSlot = 2;
                frameSlot = 6;
            }
            setVisibleRecursive(unit.intSlots[0] == index, row);
        } else {
            setVisibleRecursive(false, row);
        }
        Unit icon = (Unit) Board.readSlot(iconSlot, (Unit) ((Unit) unit.slots[1]).slots[0]);
        Unit label;
        Engine.copyInto((Unit) Board.readSlot(frameSlot, (Unit) ((Unit) unit.slots[1]).slots[0]), label = Board.getNodeAt(6, row));
        if (unit.intSlots[0] == index) {
            int offset = getStatusCode(label) * 2 + 1 + 1;
            Unit upper = Board.getNodeAt(3, (Unit) unit.slots[2]);
            Engine.setPosition(upper.cursor, (short) (Engine.getY(row) + offset), upper);
            setVisibleRecursive(false, Board.getNodeAt(5, (Unit) unit.slots[2]));
            Unit lower = Board.getNodeAt(7, (Unit) unit.slots[2]);
            Engine.setPosition(lower.cursor, (short) (Engine.getY(row) + offset), lower);
        }
        setFlagAt(row, flag, icon);
    }

    /*
     * Runs Engine.findBestLine for the given node. For states 8 and 71 it runs only while the
     * third short slot is zero.
     */
    public static boolean tryFindBestLine(int index, boolean flag, Unit unit) {
        short state;
        if ((state = unit.stateFlag) != 8 && state != 71) {
            return Engine.findBestLine(index, flag, unit);
        }
        boolean applied;
        if (unit.shortSlots[2] != 0) {
            applied = false;
        } else {
            applied = Engine.findBestLine(index, flag, unit);
        }
        return applied;
    }

    /*
     * Prefetches the player of a sound resource into the shared media cache if needed
     * and starts it, retrying up to 20 times if starting fails.
     */
    @SuppressWarnings("unused")
	private static void startPlayback(Unit unit) {
        while (unit.stateFlag == 93) {
            unit = (Unit) unit.slots[0];
        }
        Unit media = (Unit) unit.slots[0];
        // Caching happens only while the player is REALIZED, and media without a player (state 0)
        // gets one realized first.
        if (getPlayerState(media) == Player.REALIZED || ((Player) media.slots[2]) == null && createAndRealizePlayer(media)) {
            Unit cachedBuffer = Dispatcher.getCachedBuffer();
            int useFreeSlot = 1;
            int done = 0;
            while (done == 0) {
                // Every acquireLock here is balanced by an Engine.releaseLock on the path
                // that leaves its block, including the break out of the found block and the break
                // to prefetched.
                Dispatcher.acquireLock();
                prefetched: {
                    try {
                        if (((Player) media.slots[2]).getState() != Player.PREFETCHED) {
                            Unit cache = (Unit) cachedBuffer.slots[0];
                            String type = (String) media.slots[1];
                            int allowFree = useFreeSlot;
                            int oldestStamp = Integer.MAX_VALUE;
                            int oldestSlot = -1;
                            int typeFull = 0;
                            Unit[] entries = (Unit[]) cache.slots[0];
                            int oldestSameStamp = Integer.MAX_VALUE;
                            int oldestSameSlot = -1;
                            short sameCount = 0;
                            Dispatcher.acquireLock();
                            int slotIndex = 0;
                            while (true) {
                                int slot;
                                // Picks a free cache slot, or else the least recently used one to evict
                                found: {
                                    if (slotIndex < Engine.cacheCapacity) {
                                        if (entries[slotIndex] == null) {
                                            if (allowFree != 0 && typeFull == 0) {
                                                Engine.releaseLock();
                                                slot = slotIndex;
                                                break found;
                                            }
                                        } else if (((String) entries[slotIndex].slots[1]) == type) {
                                            sameCount++;
                                        }
                                        if (type.equals("audio/midi")) {
                                            if (sameCount == 2) {
                                                typeFull = 1;
                                            }
                                        } else if (type.equals("audio/x-wav")) {
                                            if (sameCount == 16) {
                                                typeFull = 1;
                                            }
                                        } else if (type.equals("audio/amr") && sameCount == 16) {
                                            typeFull = 1;
                                        }
                                        if (entries[slotIndex] != null && ((String) entries[slotIndex].slots[1]) == type && ((int[]) cache.slots[1])[slotIndex] < oldestSameStamp) {
                                            oldestSameStamp = ((int[]) cache.slots[1])[slotIndex];
                                            oldestSameSlot = slotIndex;
                                        }
                                        if (((int[]) cache.slots[1])[slotIndex] < oldestStamp && typeFull == 0 && entries[slotIndex] != null) {
                                            oldestStamp = ((int[]) cache.slots[1])[slotIndex];
                                            oldestSlot = slotIndex;
                                        }
                                        slotIndex++;
                                        continue;
                                    }
                                    if (typeFull != 0) {
                                        oldestSlot = oldestSameSlot;
                                    }
                                    if (oldestSlot != -1) {
                                        Unit evicted = entries[oldestSlot];
                                        int bank = 0;
                                        // Only bank 0 is checked: an entry that is the current
                                        // head of that bank goes through releasePlayer, and any
                                        // other entry goes through closeStore.
                                        while (true) {
                                            if (bank > 0) {
                                                Engine.closeStore(evicted);
                                                break;
                                            }
                                            if (((Unit) Engine.getNext(((Unit[]) Dispatcher.getCachedBuffer().slots[1])[bank]).slots[0]) == evicted) {
                                                releasePlayer(evicted);
                                                break;
                                            }
                                            bank++;
                                        }
                                    }
                                    Engine.releaseLock();
                                    slot = oldestSlot;
                                }
                                if (slot == -1) {
                                    break;
                                }
                                ((Player) media.slots[2]).prefetch();
                                Unit target = (Unit) cachedBuffer.slots[0];
                                Dispatcher.acquireLock();
                                ((Unit[]) target.slots[0])[slot] = media;
                                int[] stamps = (int[]) target.slots[1];
                                int stamp = target.intSlots[0];
                                target.intSlots[0] = stamp + 1;
                                stamps[slot] = stamp;
                                Engine.releaseLock();
                                break prefetched;
                            }
                        }
                        done = 1;
                    } catch (Throwable unused) {
                        useFreeSlot = 0;
                    }
                }
                Engine.releaseLock();
            }
        }
        Dispatcher.acquireLock();
        try {
            if (getPlayerState(media) == Player.PREFETCHED && unit.result == 0 && !Dispatcher.updateHeld(Dispatcher.getCachedBuffer())) {
                Engine.applyVolume(unit);
                if (unit.cursor != 0) {
                    unit.cursor = 0;
                }
                ((Player) media.slots[2]).start();
            }
        } catch (Throwable unused) {
            // intSlots[0] is never reset here, so a node gets at most 20 retries in total. Each
            // retry recurses while this call's lock is still held, and the lock is released as the
            // calls unwind.
            if (unit.intSlots[0] < 20) {
                unit.intSlots[0] = unit.intSlots[0] + 1;
                startPlayback(unit);
            }
        }
        Engine.releaseLock();
    }

    /*
     * Maps two sets of coordinates to identifiers and compares them.
     * Returns true if both resolve to the same target index.
     */
    public static boolean sameRegion(int x1, int y1, int x2, int y2, Unit grid) {
        if (lookupIndex(x1, y1, grid) == lookupIndex(x2, y2, grid)) {
            return true;
        }
        return false;
    }

    /*
     * Processes input events such as layout updates, enabling, selection and movement.
     * Updates visuals and triggers callbacks based on event type and key.
     */
    public static boolean handleEvent(Unit source, int event, int key, Unit unit) {
        if (event == -114) {
            Dispatcher.updateLayout(unit);
            return true;
        }
        if (event == -128) {
            if (((Unit) unit.slots[5]) != null) {
                boolean enabled = key != 0;
                Board.setFlags(enabled, false, true, (Unit) unit.slots[5]);
                Board.setFlags(enabled, false, true, (Unit) unit.slots[6]);
            }
            return false;
        }
        if (event == -125) {
            boolean inFirst = ((Unit) unit.slots[5]) != null && Engine.containsNode(source, (Unit) unit.slots[5]);
            boolean inSecond = ((Unit) unit.slots[6]) != null && Engine.containsNode(source, (Unit) unit.slots[6]);
            if ((key == 0 || 3 == key) && (inFirst || inSecond)) {
                Engine.scanChain(unit, -111, 1, unit);
            }
        } else if (event == -121 || event == -120 || event == -119) {
            int step = 0;
            if (unit.shortSlots[1] != 0) {
                if (key == 1) {
                    step = -1;
                } else if (key == 2) {
                    step = 1;
                }
            } else if (key == 3) {
                step = -1;
            } else if (key == 4) {
                step = 1;
            }
            if (step != 0) {
                if (unit.intSlots[1] <= 0) {
                    return true;
                }
                if (((Unit) unit.slots[5]) != null) {
                    Unit target = step == 1 ? (Unit) unit.slots[5] : (Unit) unit.slots[6];
                    Board.setActive(-121 != event, target);
                } else if (-121 == event) {
                    Engine.scanChain(unit, -111, 1, unit);
                }
                if (event == -119) {
                    Board.moveSelection(step, unit);
                }
                return true;
            }
            // Looks for an item whose key matches and selects it
            boolean handled = false;
            if (unit.stateFlag != 131) {
                boolean isEnabled = Board.hasPrimaryFlag(unit);
                int item = 0;
                while (item < unit.intSlots[1]) {
                    Unit entry = ((Unit[]) unit.slots[4])[item];
                    if (entry.shortSlots[1] == 0 && isEnabled || key != ((byte) entry.shortSlots[4])) {
                        item++;
                        continue;
                    }
                    selectItem(item, true, true, true, unit);
                    Board.setActive(event != -121, entry);
                    handled = true;
                    break;
                }
            }
            if (handled) {
                return true;
            }
        }
        return false;
    }

    /*
     * Passes a key to the node, or to its sub-nodes, depending on the node type.
     * Returns true when the key was handled.
     */
    public static boolean routeKey(int key, Unit unit) {
		
        switch (unit.stateFlag) {
            case 31:
			case 33:
			case 43:
			case 61:
			case 104:
            case 164:
                return Engine.hasMatch(key, unit);
            case 72:
            case 196: {
                return ((Unit) unit.slots[10]).active != 0 && routeKey(key, (Unit) unit.slots[10]);
            }
            case 78:
                if (((Unit) unit.slots[5]).intSlots[0] == 0) {
                    switch (key) {
                        case 3:
                            Board.dispatchEvent(33, unit);
                            return true;
                        case 4:
                            Board.dispatchEvent(34, unit);
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            case 124: {
                boolean handled = false;
                if (((Unit) unit.slots[19]).intSlots[1] == 3) {
                    boolean first = ((Unit) unit.slots[10]).active != 0 && routeKey(key, (Unit) unit.slots[10]);
                    handled = first;
                    if (!first) {
                        handled = routeKey(key, (Unit) unit.slots[19]);
                    }
                    if (!handled) {
                        handled = routeKey(key, (Unit) unit.slots[11]);
                    }
                }
                if (handled || Engine.hasMatch(key, unit)) {
                    return true;
                }
                return false;
            }
            case 141:
            case 189:
                if (routeKey(key, (Unit) unit.slots[15])) {
                    return true;
                }
                return false;
            case 230:
                if (unit.active != 0) {
                    return (key == 1 || key == 2 || key == 5 || key == 6) ? Board.handleEvent((Unit) unit.slots[2], -120, key, (Unit) unit.slots[4]) : true;
                }
                return false;
        }
        return false;
    }
    /*
     * Maps a mode and a flag to a state index, or 0 when no mapping applies.
     */
    public static int mapStateIndex(int mode, boolean flag) {
        if (mode == 0) {
            return flag ? 2 : 1;
        } else if (mode == 1) {
            return flag ? 4 : 3;
        } else if (mode != 2 || flag) {
            return 0;
        } else {
            return 5;
        }
    }
    /*
     * Counts how many child nodes exist in the given branch unit.
     */
    public static short countChildren(Unit unit) {
        Unit child = (Unit) unit.slots[3];
        short count = 0;
        while (child != null) {
            child = (Unit) child.slots[0];
            count = (short) (count + 1);
        }
        return count;
    }
    /*
     * Stores the flag for the given index, toggles its mark and writes "?" or a blank
     * into its label, shortening the text with "..." when it is too wide.
     */
    public static void setCheckMark(int index, boolean checked, Unit unit) {
        ((boolean[]) unit.slots[3])[index] = checked;
        Engine.restyleRow(index, unit.intSlots[0], unit);
        Unit list = Board.getNodeAt(1, (Unit) unit.slots[2]);
        Unit row = Board.getNodeAt(Engine.mapIndex(index), list);
        int shift = 0;
        if (index == 0) {
            shift = -1;
        } else if (index == 2) {
            shift = -1;
        }
        Unit label = Board.getNodeAt(shift + 3, row);
        Unit mark = Board.getNodeAt(shift + 3 + 1, row);
        setVisibleRecursive(!((boolean[]) unit.slots[3])[index], mark);
        ByteText text = new ByteText((byte) 0);
        if (((boolean[]) unit.slots[3])[index]) {
            Dispatcher.copyInto(Engine.textFromString("?"), text);
        } else {
            Dispatcher.copyInto(Engine.textFromString(" "), text);
        }
        short maxWidth = buildRecord(Engine.getWidth(label), label.result)[0];
        ByteText shown = new ByteText(text);
        Unit target = Board.getParent(label);
        int indexOfEntry = Board.indexOfEntry(label);
        Dispatcher.insertChild(null, label);
        Engine.assignText(new ByteText(shown), label);
        int width = ((short[]) label.slots[8])[0];
        if (width > maxWidth) {
            Dispatcher.trimTrailingSpaces(shown);
            if (shown.bytes[0] == 0) {
                Engine.appendBytes(Engine.textFromString(" ").bytes, shown);
            } else {
                Engine.appendBytes(Engine.textFromString("...").bytes, shown);
                Engine.assignText(new ByteText(shown), label);
                short measured = ((short[]) label.slots[8])[0];
                // One character ahead of the ellipsis is removed per pass. The loop uses >=, so the
                // final width ends strictly below maxWidth, or the ellipsis is left alone.
                while (measured >= maxWidth && stringLength(shown.bytes) > 3) {
                    Dispatcher.removeBytes(stringLength(shown.bytes) - 4, 1, shown);
                    Engine.assignText(new ByteText(shown), label);
                    measured = ((short[]) label.slots[8])[0];
                }
                for (int last = stringLength(shown.bytes) - 2; shown.bytes[last] == 32; last = stringLength(shown.bytes) - 2) {
                    Dispatcher.removeBytes(stringLength(shown.bytes) - 2, 1, shown);
                }
            }
        }
        Engine.assignText(new ByteText(shown), label);
        Dispatcher.insertChild(target, label);
        if (indexOfEntry != -1 && indexOfEntry != countChildren(target) - 1) {
            moveBefore(label, Board.getNodeAt(indexOfEntry, target), target);
        }
    }
    /*
     * Retrieves the state of the player associated with the given node,
     * or returns 0 if no player exists.
     */
    private static int getPlayerState(Unit unit) {
        Dispatcher.acquireLock();
        int state = 0;
        if (((Player) unit.slots[2]) != null) {
            state = ((Player) unit.slots[2]).getState();
        }
        Engine.releaseLock();
        return state;
    }
    /*
     * Links the action pair that fits the node type and the current game state.
     */
    public static void assignActions(Unit unit) {
        switch (unit.stateFlag) {
            case 4:
                Dispatcher.setSoftKeys(7, 16, 1, 11, unit);
                break;
            case 31:
                Dispatcher.setSoftKeys(10, 80, 1, -60, unit);
                break;
            case 57:
                if (isComplete(unit)) {
                    Dispatcher.setSoftKeys(6, 37, 1, 11, unit);
                    break;
                } else {
                    Dispatcher.setSoftKeys(4, 0, 8, -14, unit);
                    break;
                }
            case 76:
                // The order of these tests matters. Phase 3 wins first, then phase 5 when enabled,
                // then phase 2, then any enabled node, then phase 5 when disabled. For example,
                // phase 5 gives 9 when enabled and 30 when disabled.
                Unit next = Engine.findNext((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
                if (Dispatcher.getPhase(next) == 3) {
                    Dispatcher.setSoftKeys(7, 31, 8, -14, unit);
                    return;
                } else if (Dispatcher.getPhase(next) == 5 && Dispatcher.isEnabled(next)) {
                    Dispatcher.setSoftKeys(7, 9, 8, -14, unit);
                    return;
                } else if (Dispatcher.getPhase(next) == 2) {
                    Dispatcher.setSoftKeys(7, 26, 1, 11, unit);
                    return;
                } else if (Dispatcher.isEnabled(next)) {
                    Dispatcher.setSoftKeys(7, 29, 8, -14, unit);
                    return;
                } else if (Dispatcher.getPhase(next) == 5) {
                    Dispatcher.setSoftKeys(7, 30, 8, -14, unit);
                    return;
                } else {
                    Dispatcher.setSoftKeys(7, 11, 8, -14, unit);
                    return;
                }
            case 78:
                if (((Unit) unit.slots[0]).active == 0) {
                    Dispatcher.setSoftKeys(0, 14, 8, -14, unit);
                    break;
                }
                break;
            case 104:
                if (((Unit) unit.slots[10]).active != 0) {
                    if (!hasPendingSegment((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11])) {
                        Dispatcher.setSoftKeys(7, 85, 8, -14, unit);
                        break;
                    } else {
                        Dispatcher.setSoftKeys(7, 85, 1, -13, unit);
                        break;
                    }
                } else if (hasPendingSegment((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11])) {
                    Dispatcher.setSoftKeys(10, 86, 1, -13, unit);
                    break;
                } else {
                    Dispatcher.setSoftKeys(10, 86, 8, -14, unit);
                    break;
                }
            case 117:
                if (unit.active != 0) {
                    Dispatcher.setSoftKeys(4, 0, 8, -14, unit);
                    return;
                } else if (Dispatcher.isEnabled(Engine.findNext((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]))) {
                    Dispatcher.setSoftKeys(7, 27, 8, -14, unit);
                    return;
                } else {
                    Dispatcher.setSoftKeys(7, 32, 8, -14, unit);
                    return;
                }
            case 124:
                return;
            case 139:
                if (Dispatcher.isEnabled(Engine.findNext((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]))) {
                    Dispatcher.setSoftKeys(7, 27, 8, -14, unit);
                    return;
                } else {
                    Dispatcher.setSoftKeys(7, 11, 8, -14, unit);
                    return;
                }
            case 164:
                Dispatcher.setSoftKeys(7, 56, 1, -60, unit);
                break;
            case 217:
                Dispatcher.setSoftKeys(7, 26, 1, 11, unit);
                break;
            default:
                Dispatcher.setSoftKeys(4, 0, 1, -60, unit);
                break;
        }
    }
    /*
     * Initializes nodes and state data depending on type and layout configuration.
     * Sets visibility, activation, and populates related subcomponents.
     */
    public static void initNodeState(Unit unit) {
        switch (unit.stateFlag) {
            case 4:
            case 36:
            case 76:
            case 78:
			case 117:
            case 139:
            case 217:
                Dispatcher.setSoftKeys(4, 0, 8, -14, unit);
                Board.enqueue(unit);
                // intSlots[1] is set to 1 after the node is queued with Board.enqueue.
                unit.intSlots[1] = 1;
                return;
            case 31:
                Dispatcher.setSoftKeys(4, 0, 4, 0, unit);
                return;
            case 33:
            case 43:
            case 61:
            case 164:
                Dispatcher.setSoftKeys(4, 0, 4, 0, unit);
                return;
            case 57:
                setVisibleRecursive(true, (Unit) unit.slots[6]);
                Dispatcher.setSoftKeys(4, 0, 8, -14, unit);
                Board.enqueue(unit);
                unit.intSlots[1] = 1;
                initNodeState((Unit) unit.slots[6]);
                Board.disable((Unit) unit.slots[5]);
                return;
            case 104: {
                boolean sizeIs29 = getCellSize(Engine.getGameRoot()) == 29;
                boolean sizeIs30 = getCellSize(Engine.getGameRoot()) == 30;
                boolean sizeIs36 = getCellSize(Engine.getGameRoot()) == 36;
                if (sizeIs29 || sizeIs30 || sizeIs36) {
                    Dispatcher.setSoftKeys(4, 0, 4, 0, unit);
                    unit.intSlots[2] = 2;
                    int planeMode = 3;
                    if (sizeIs29) {
                        planeMode = 0;
                    } else if (sizeIs30) {
                        planeMode = 1;
                    } else if (sizeIs36) {
                        planeMode = 2;
                    }
                    Dispatcher.setPlaneMode(planeMode, (Unit) unit.slots[11]);
                }
                return;
            }
            case 124: {
                boolean sizeIs29 = getCellSize(Engine.getGameRoot()) == 29;
                boolean sizeIs30 = getCellSize(Engine.getGameRoot()) == 30;
                boolean sizeIs36 = getCellSize(Engine.getGameRoot()) == 36;
                if (sizeIs29 || sizeIs30 || sizeIs36) {
                    Dispatcher.setSoftKeys(4, 0, 4, 0, unit);
                    unit.intSlots[2] = 2;
                    int planeMode = 3;
                    if (sizeIs29) {
                        planeMode = 0;
                    } else if (sizeIs30) {
                        planeMode = 1;
                    } else if (sizeIs36) {
                        planeMode = 2;
                    }
                    Dispatcher.setPlaneMode(planeMode, (Unit) unit.slots[11]);
                    Engine.traverseTree((Unit) unit.slots[11]);
                }
                return;
            }
            case 146:
                // Runs only on the first call; setting intSlots[0] to 2 makes later calls skip it.
                if (unit.intSlots[0] == 0) {
                    applyCommand(unit);
                    unit.intSlots[0] = 2;
                    refreshVisibility(unit);
                }
                return;
            case 179:
                setVisibleRecursive(false, (Unit) unit.slots[11]);
                setVisibleRecursive(true, (Unit) unit.slots[29]);
                setVisibleRecursive(false, (Unit) unit.slots[25]);
                Board.updateStep(unit);
                return;
            default:
                return;
        }
    }

        public static void computeSlideOffsets(short[] data, Unit list, boolean wantLast, Unit limit) {
                int ofsX = 0;
                int ofsY = 0;

                int tmpPosX = 0;
                int tmpPosY = 0;

                Unit p;
                for (p = Board.getParent(list); p != null && p != limit; p = Board.getParent(p)) {
                        tmpPosX += p.cursor - p.limit;
                        tmpPosY += Engine.getY(p) - p.shortSlots[0];
                }

                // the limit was not found among the targets
                if (p != null) {
                        tmpPosX += list.cursor - limit.limit;
                        tmpPosY += Engine.getY(list) - limit.shortSlots[0];

                        boolean horizontal_overflow = (Engine.getWidth(list) > limit.count);
                        boolean vertical_overflow = (list.result > limit.result);

                        if (horizontal_overflow) {
                                ofsX = wantLast ? (tmpPosX + (Engine.getWidth(list) - limit.count)) : tmpPosX;
                        } else {
                                if (tmpPosX < 0) {
                                        ofsX = tmpPosX;
                                }
                                if (tmpPosX + (Engine.getWidth(list) - limit.count) > 0) {
                                        ofsX = tmpPosX + (Engine.getWidth(list) - limit.count);
                                }
                        }

                        if (vertical_overflow) {
                                ofsY = wantLast ? tmpPosY + (list.result - limit.result) : (tmpPosY);
                        } else {
                                if (tmpPosY < 0) {
                                        ofsY = tmpPosY;
                                }
                                if (tmpPosY + (list.result - limit.result) > 0) {
                                        ofsY = tmpPosY + (list.result - limit.result);
                                }
                        }

                } else {
                        data[0] = 0;
                        data[1] = 0;
                        return;
                }

                data[0] = (short) ofsX;
                data[1] = (short) ofsY;
        }

        public static int firstFilledSlotKind(int[] flags) {
                int res = 4;
                for (int i = 0; i < 12; i++) {
                        if (flags[i] != 0) {
                                res = Dispatcher.classifyCode(i - 1);
                                break;
                        }
                }

                return res;
        }

        public static int mapCodeToIndex(int key) {

                int ext = 0;
                switch (key) {
                    case 0:
                        ext = 0;
                        break;
                    case 1:
                        ext = 1;
                        break;
                    case 2:
                    case 3:
                    case 4:
                        ext = 2;
                        break;
                    case 5:
                        ext = 3;
                        break;
                    case 6:
                        ext = 4;
                        break;
                }

                return ext;
        }

        public static void refreshStatus(Unit node) {
                if (node.stateFlag == 61
                        || node.stateFlag == 33
                        || node.stateFlag == 104
                        || node.stateFlag == 124
                        || node.stateFlag == 31
                        || node.stateFlag == 43
                        || node.stateFlag == 164) {
                        Unit iconBox = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11];
                        if (iconBox != null && Engine.getIndexValue(iconBox) != 6) {
                                Dispatcher.executeOpcode(25, 0, 0, iconBox);
                        }
                } else {
                        if (node.stateFlag == 231) {
                                Engine.handleCode(-62, (Unit) ((Unit) node.slots[9]).slots[6]);
                        }
                }

        }

        public static short getStatusCode(Unit root) {
                Unit child = (Unit) root.slots[3];
                return (short) Board.getHeaderByte(child);
        }

        public static void finishTransition(Unit list) {
                if (list.stateFlag == 139) {
                        Dispatcher.emitBranch(Engine.findNext((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]));
                        Engine.restorePosition(4, list);
                } else {
                        if (list.stateFlag != 4) {
                                Unit tmp = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11];
                                // Opcode 28 is issued only when the next item's phase is 6. It
                                // must come before emitBranch for the same item.
                                if (Dispatcher.getPhase(Engine.findNext(tmp)) == 6) {
                                        Dispatcher.executeOpcode(28, Engine.resolveSlot(Engine.findNext(tmp)), 0, tmp);
                                }
                                Dispatcher.emitBranch(Engine.findNext(tmp));
                                setVisibleRecursive(true, (Unit) list.slots[1]);
                                Engine.restorePosition(4, list);
                        } else {
                                Unit header = (Unit) list.slots[3];
                                unloadLayer(header);
                                Board.setMode(0x01, (Unit) (list.slots[2]));
                                Dispatcher.applyAction(5, (Unit) (list.slots[2]));
                                Engine.restorePosition(4, list);
                        }
                }
        }

        public static void advanceState(int offset, Unit node) {
                switch (node.stateFlag) {
                    case 61:
                    case 33:
                    case 104:
                    case 31:
                    case 43:
                    case 164:
                        break;
                    case 124:
                        advanceState(offset, (Unit) (node.slots[19]));
                        node = (Unit) (node.slots[15]);
                        Engine.traverseTree(node);
                        return;
                    default:
                        if (offset == 2) {
                                Engine.setEnabled(true, (Unit) (node.slots[1]));
                                if (node.stateFlag == 78) {
                                        Unit tmp2 = (Unit) (node.slots[2]);
                                        if (tmp2.intSlots[5] != 6) {
                                                setVisibleRecursive(false, (Unit) (tmp2.slots[11]));
                                        }
                                        Board.setMode(0x04, (Unit) (node.slots[2]));
                                }
                        }
                        node.intSlots[1] = 2;
                        Board.reset((Unit) ((Unit) node.slots[2]).slots[5]);
                }
        }

        public static void applyFlag(int search, int slot, Unit limit) {
                Dispatcher.addUniqueValue(slot, Board.findById(search, limit));
        }

        public static ByteText loadRecordValue(int column, Unit cursor) {

                if (column == 7) {
                        Engine.tallyItems(
                                Engine.resolveSlot((Unit) cursor.slots[1]),
                                ((int[][]) ((Unit) cursor.slots[0]).slots[1]) [((Unit) cursor.slots[1]).intSlots[0]][column]);
                }

                ByteText buf = new ByteText(loadDefaultText(((int[][]) ((Unit) cursor.slots[0]).slots[1]) [((Unit) cursor.slots[1]).intSlots[0]][column]));

                return Dispatcher.replaceIcons(buf, cursor);
        }

        public static Unit findChildByType(int search, Unit context) {
                while (context.stateFlag != 137)
                        if (context.stateFlag != 112) {
                                Unit result = null;
                                for (int j = 0; j < context.intSlots[0]; j++) {
                                        if (Engine.resolveSlot(((Unit[]) (context.slots[0])) [j]) == search) {
                                                result = ((Unit[]) (context.slots[0])) [j];
                                        }
                                }

                                return result;
                        } else
                                context = (Unit) context.slots[10];

                Unit result = null;
                for (int j = 0; j < ((Vector) context.slots[4]).size(); j++) {
                        if (Engine.resolveSlot((Unit) ((Vector) context.slots[4]).elementAt(j)) == search) {
                                result = (Unit) ((Vector) context.slots[4]).elementAt(j);
                                break;
                        }
                }

                return result;
        }

        public static void playEffect(int r, Unit node) {
                if (node.active != 0) {
                        Unit b = (Unit) (node.slots[0]);
                        Unit m = (Unit) (node.slots[1]);

                        int slot;

                        switch (r) {
                            case 0:
                                slot = 0;
                                break;
                            case 1:
                                slot = 1;
                                break;
                            case 2:
                                slot = 2;
                                break;
                            default:
                                slot = -1;
                                break;
                        }

                        reparentNode((Unit) (Board.readSlot(slot, (Unit) ((Unit) m.slots[0]).slots[0])), b);
                        setLooping(false, (Unit) (node.slots[0]));
                        startPlayback((Unit) (node.slots[0]));
                }
        }

        private static Unit getCurrentChild(Unit cursor) {
                return Board.findById(cursor.intSlots[2], cursor);
        }

        // Finds the entry whose scaled start (hdr[8 + n] << hdr[4]) covers k, trying the cached
        // entry hdr[7] and its successor first; retries with hdr[6] when k lies before the first entry.
        public static int searchOffsetIndex(int k, short[] hdr) {

                while (true) {
                        if (hdr[7] != -1) {
                                int pos = hdr[7];
                                int ptr = pos + 1;
                                int nextPos = ptr < hdr[0] ? ptr : 0;

                                if (((hdr[8 + pos] << hdr[4]) <= k)
                                        && (nextPos == 0 || ((hdr[8 + nextPos] << hdr[4]) > k))) {
                                        return pos;
                                }

                                int afterNextPos = (nextPos + 1) < hdr[0] ? (nextPos + 1) : 0;
                                if (((hdr[8 + nextPos] << hdr[4]) <= k)
                                        && (afterNextPos == 0 || ((hdr[8 + afterNextPos] << hdr[4]) > k))) {
                                        hdr[7] = (short) nextPos;
                                        return nextPos;
                                }
                        }

                        int l = 0;
                        int midPtr = hdr[0] >> 1;
                        int endPtr = hdr[0] - 1;

                        while (endPtr != l) {
                                int t = (hdr[8 + midPtr] << hdr[4]);

                                if (t < k) {
                                        l = midPtr;
                                        int delta = (endPtr - midPtr) >> 1;
                                        midPtr = midPtr + (delta > 0 ? delta : 1);
                                } else if (t > k) {
                                        endPtr = midPtr - 1;
                                        int delta = (endPtr - l) >> 1;
                                        midPtr = endPtr - delta;
                                } else {
                                        hdr[7] = (short) midPtr;
                                        return midPtr;
                                }
                        }

                        if (l != 0 || (hdr[8] << hdr[4]) <= k) {
                                hdr[7] = (short) l;
                                return l;
                        }

                        hdr[7] = -1;
                        if (hdr[6] == 0 || hdr[6] == k) {
                                return -1;
                        }

                        k = hdr[6];
                }
        }

        public static void seekTo(int pos, Unit node) {
                if (node.stateFlag == 39) {
                        node.intSlots[1] = pos;
                } else {

                        int block;
                        int offset;

                        int dataSize = computeSize(node);

                        int blockSize = node.intSlots[3];
                        // A position at or past the end is clamped to the end of data. With
                        // dataSize 100 and blockSize 32, pos 40 gives block 1 at offset 8, and pos
                        // 150 gives block 3 at offset 4.
                        if (pos >= dataSize) {
                                block = (dataSize - 1) / blockSize;
                                offset = dataSize - block * blockSize;
                        } else {
                                block = pos / blockSize;
                                offset = pos % blockSize;
                        }

                        // reopen the block unless the target lies ahead in the one already open
                        if (!(block == node.intSlots[0] && offset >= node.intSlots[2])) {
                                node.intSlots[0] = block;
                                Board.closeStream(node);
                                Engine.openResource(node.intSlots[0], node);
                        } else {
                                offset -= node.intSlots[2];
                        }

                        int skipped = 0;
                        int lastSkip = -1;

                        try {
                                while ((skipped < offset) && (lastSkip != 0)) {
                                        lastSkip = (int) ((InputStream) node.slots[2]).skip(offset - skipped);
                                        skipped += lastSkip;
                                }
                        } catch (Exception e) {
                                e.printStackTrace();
                        }

                        node.intSlots[2] = node.intSlots[2] + skipped;
                }
        }

        public static short getSlotWidth(Unit list) {
                return (short) (list.stateFlag == 179 ? 6 : 12);
        }

        public static short getSlotHeight(Unit list) {
                return (short) (list.stateFlag == 179 ? 0 : 82);
        }

        public static void setChannelType(int val, Unit list) {
                setVisibleRecursive(true, (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[8]);
                Unit channel = (Unit) (list.slots[2]);
                if ((Unit) (channel.slots[11]) != null) {
                        Dispatcher.insertChild(null, (Unit) (channel.slots[11]));
                        channel.slots[11] = null;
                }
                if (val < 6 && val != -1) {
                        if (channel.intSlots[5] != val) {
                                Engine.freeTree((Unit) (channel.slots[7]));
                                channel.slots[7] = Dispatcher.acquireResource(Dispatcher.getStyleCode(val));
                        } else {
                                Board.refreshCurrent(channel);
                        }
                }

                channel.intSlots[5] = val;
                list.active = 1;
                Board.enqueue(list);
        }

        // wraps a single byte as zero-terminated text
        public static ByteText textFromByte(byte value) {
                byte[] bytes = new byte[2];
                bytes[0] = value;
                bytes[1] = 0;
                return new ByteText(bytes);
        }

        public static void drawIconSet(Unit page, boolean flagA, boolean flagB, boolean flagC, boolean flagD) {

                Unit sprite = Dispatcher.acquireResource(5144733);
                Unit icons = (Unit) (sprite.slots[0]);

                Unit icon0 = (Unit) (Board.readSlot(0, icons));
                Unit icon4 = (Unit) (Board.readSlot(4, icons));
                Unit icon5 = (Unit) (Board.readSlot(5, icons));
                Unit icon3 = (Unit) (Board.readSlot(3, icons));

                if (flagA) {
                        Engine.setParent(icon0, page);
                } else {
                        if (flagC) {
                                Engine.setParent(icon5, page);
                        } else {
                                Engine.setParent(icon4, page);
                        }
                }

                if (flagB) {
                        Engine.setParent(icon0, page);
                }

                if (flagD) {
                        Engine.setParent(icon3, page);
                }

                Engine.setPosition((short) 2, Engine.getY(page), page);
                Engine.freeTree(sprite);
        }

        public static void layoutCentered(int dir, Unit child, Unit parent) {
                int sign = 1;
                int factor = 1;

                if (dir == 2) {
                        sign = -1;
                        factor = 3;
                }

                int ofsY = ((Unit) parent.slots[2]).result - 36;
                int ofsY2 = -12 + ((Unit) parent.slots[2]).result - child.result;

                ofsY = ofsY > ofsY2 ? ofsY : ofsY2;

                if (parent.intSlots[2] == 0) {
                        Engine.setPosition(
                                (short) ((factor * Engine.getWidth((Unit) parent.slots[2]) / 2 - Engine.getWidth(child)) / 2 + (sign * 41) / 2),
                                (short) (ofsY),
                                child);
                } else {
                        Engine.setPosition(
                                (short) (((Engine.getWidth((Unit) parent.slots[2]) - (sign * Engine.getWidth((Unit) parent.slots[19]) / 2) - Engine.getWidth(child)) / 2)),
                                (short) (ofsY),
                                child);
                }
        }

        public static void updateVolumeLabel(Unit page) {
                final boolean soundOn = ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[9]).active != 0;
                final Unit volume = (Unit) (Board.readSlot(5, (Unit) page.slots[6]));
                // While the sound is on the label sends -49 (turn it off), otherwise -48 (turn it on).
                Engine.setEventId((short) (soundOn ? -49 : -48), volume);
                Helper.rebuildText(page);
        }

        public static Unit[] getChildArray(Unit list) {
                return (Unit[]) list.slots[0];
        }

        public static void resetBuffers(Unit list) {
                switch (list.stateFlag) {
                    case 147:
                        for (int i = 0; i < ((int[]) list.slots[0]).length; i++) {
                                ((int[]) list.slots[0]) [i] = 0;
                        }
                        list.intSlots[0] = 0;
                        break;
                    case 216:
                        for (int i = 0; i < ((int[]) list.slots[0]).length; i++) {
                                ((int[]) list.slots[0]) [i] = -1;
                        }
                        break;
                    default:
                        for (int i = 0; i < (list.intSlots[1]); i++) {
                                ((int[]) list.slots[0]) [i] = 1000;
                        }

                        for (int i = 0; i < (list.intSlots[1]); i++) {
                                ((int[]) list.slots[1]) [i] = 1000;
                        }
                        break;
                }
        }

        public static void setSlot(int slot, int v, Unit obj) {
                ((int[]) (obj.slots[6])) [slot] = v;
        }

        public static void selectItem(int newSelection, boolean s1, boolean s2, boolean s3, Unit node) {
                int prev_selection = node.intSlots[2];
                node.intSlots[2] = newSelection;
                if ((prev_selection >= 0) && (prev_selection != newSelection)
                        && (prev_selection < node.intSlots[1])) {
                        Board.setFlags(false, false, true, ((Unit[]) (node.slots[4])) [prev_selection]);
                }

                Unit e = ((Unit[]) (node.slots[4])) [newSelection];
                Engine.scrollTo(e, false, (Unit) (node.slots[7]));
                Board.setFlags(true, s2, s3, e);
                Dispatcher.updateScrollers(node);
                if (s1) {
                        Board.replaceChain(e, Engine.getGameRoot());
                }

                node.intSlots[3] = node.intSlots[2];
        }

        public static void setMaxLength(int newMax, Unit sp) {
                sp.intSlots[7] = newMax;
        }

        public static void dispatchCommand(Unit node) {
                switch (node.stateFlag) {
                    case 217:
                        assignActions(node);
                        Board.disable((Unit) node.slots[0]);
                        node = (Unit) (node.slots[6]);
                        Board.relayout(
                                Board.newEntryAt(16),
                                Board.newEntryAt(17),
                                Board.newEntryAt(18),
                                Board.newEntryAt(19),
                                node);
                        break;
                    case 139:
                        assignActions(node);
                        Board.emitLocal(node);
                        break;
                    case 117:
                        assignActions(node);
                        Board.handleTurn(node);
                        break;
                    case 76:
                        assignActions(node);
                        Board.handleMode(node);
                        break;
                    default:
                        assignActions(node);
                        break;
                }

        }

        public static void updateSubmenu(Unit node) {
                ByteText txt = loadEntry(100 + (((Unit) (node.slots[6]))).intSlots[2]);
                Unit inDevice = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11];
                if (!isFlagEnabled((((Unit) (node.slots[6]))).intSlots[2], inDevice)) {
                        txt = Board.newEntryAt(9);
                }
                Dispatcher.appendIfNotEnd(txt, (Unit) (node.slots[3]));
        }

        public static void handleKeyEvent(int down, Unit node) {
                while ((Unit) (node.slots[10]) != null) {
                        if (down == 14) {
                                Dispatcher.updateItems(node);
                        } else {
                                if (down == 16) {
                                        Vector itemMenu = (Vector) ((Unit) (node.slots[10])).slots[3];
                                        for (int i = 0; i < itemMenu.size(); i++) {
                                                ((Unit) itemMenu.elementAt(i)).active = 1;
                                        }
                                }
                        }

                        node = (Unit) (node.slots[3]);
                        if (node.stateFlag != 112) {
                                Dispatcher.resetCounter(down, node);
                                break;
                        }

                }
        }

        public static void resetSelection(Unit node) {
                if (node.intSlots[0] == 1) {
                        Unit cursor = (Unit) (node.slots[1]);
                        cursor.intSlots[0] = -1;
                        cursor.intSlots[1] = -1;
                }

                Unit entry = Dispatcher.getItem(2, (Unit) (((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[5]).slots[0]));
                writeNode(entry, (Unit) node.slots[1]);
                Dispatcher.setToggle(true, entry);
        }

        public static void layoutRows(Unit sp, int event) {
                Unit list = Board.getNodeAt(0, sp);
                short w = Engine.getWidth(sp);
                int h = sp.result;
                sp.slots[7] = list;
                int count = sp.intSlots[1];
                Unit sample = getChild(0, sp);
                short childHeight = (sample.result);
                if (count * childHeight > h) {
                        h = h / childHeight * childHeight;
                }

                Engine.setSize(w, (short) h, list);
                int total_offset_y = 0;
                for (int i = 0; i < count; i++) {
                        Unit item = getChild(i, sp);
                        Engine.setPosition((short) 0, (short) total_offset_y, item);
                        Dispatcher.insertChild(list, item);
                        total_offset_y += childHeight;
                }

                Dispatcher.updateLayout(sp);
                setFlagAndRefresh(event, false, sp);
        }

        public static void setLooping(boolean value, Unit node) {
                while (node.stateFlag == 93) {
                        node = (Unit) (node.slots[0]);
                }

                // acquireLock is paired with releaseLock at the end. The player call's
                // exception is swallowed so the pair always completes.
                Dispatcher.acquireLock();

                node.active = (short) (value ? 1 : 0);

                if ((Unit) (node.slots[0]) != null) {
                        if ((Player) ((Unit) (node.slots[0])).slots[2] != null) {
                                try {
                                        ((Player) ((Unit) (node.slots[0])).slots[2]).setLoopCount(value ? -1 : 1);
                                } catch (Exception e) {
                                }
                        }
                }
                Engine.releaseLock();

        }

        public static void updateMenuFocus(Unit list) {
                boolean showFirst = true;
                boolean showSecond = true;

                if (list.intSlots[0] != 0) {
                        if (list.intSlots[0] == 2 || (list.intSlots[0] == 1 && Dispatcher.countFreeSlots(list) == 1)) {
                                showFirst = true;
                                showSecond = false;
                        }
                } else {
                        showFirst = false;
                        showSecond = true;
                }

                if (Dispatcher.countFreeSlots(list) == 2) {
                        showFirst = false;
                        showSecond = false;
                }

                Unit group = Board.getNodeAt(0x08, (Unit) (list.slots[2]));
                Unit first = Board.getNodeAt(0, group);
                Unit second = Board.getNodeAt(1, group);

                setVisibleRecursive(showFirst, first);
                setVisibleRecursive(showSecond, second);
        }

        public static boolean isStereoMode(int outFlags) {
                switch (outFlags & 0x70000) {
                    case 0x10000:
                    case 0x30000:
                        return true;
                    default:
                        return false;
                }
        }

        private static void setButtonPair(int firstSlot, int secondSlot, boolean enabled, Unit node) {

                Engine.setActive(enabled, (Unit) (Board.readSlot(firstSlot, (Unit) (((Unit) (node.slots[1])).slots[0]))));

                Unit b = (Unit) (Board.readSlot(secondSlot, (Unit) (((Unit) (node.slots[1])).slots[0])));
                setVisibleRecursive(enabled, b);
                Engine.setActive(enabled, b);
        }

        public static void initSprite(int channel, int status, int type, int x, int y, int size, int width, int data, Unit node) {
                Dispatcher.initNode(channel, status, node);
                node.shortSlots[1] = 1;
                node.intSlots[4] = 2;
                node.intSlots[10] = type;
                node.intSlots[7] = (x);
                node.intSlots[9] = (y);
                node.intSlots[6] = (width);
                node.intSlots[8] = (size);
                node.intSlots[5] = data;
                node.shortSlots[1] = (short) (channel != 4 && channel != 0x14 ? 1 : 0);
        }

        public static short[] buildRecord(short x, short y) {
                short[] point = new short[2];
                point[0] = x;
                point[1] = y;
                return point;
        }

        private static void ensureCapacity(Unit node, int newSize) {
                int lastSize = getLength(node);
                int incSize = node.intSlots[0];
                int k = lastSize > newSize * 3 ? lastSize : newSize * 3;

                int length;
                int capacity;

                if ((length = getLength(node)) < (capacity = k)) {
                        if (capacity - length < incSize) {
                                capacity = length + incSize;
                        }

                        int[] grown = new int[capacity];
                        int i = 0;
                        while (i < node.intSlots[1]) {
                                grown[i] = ((int[]) (node.slots[0])) [i];
                                i++;
                        }
                        node.slots[0] = grown;
                }
                node.intSlots[1] = k;
        }

        public static void updateFocusCells(boolean active, Unit level) {
                if (Board.getParent((Unit) (level.slots[11])) != (Unit) (level.slots[19])
                        || Board.getParent((Unit) (level.slots[12])) != (Unit) (level.slots[19])) {
                        return;
                }

                Unit ss = (Unit) (level.slots[12]);
                setVisibleRecursive(
                        active && level.intSlots[2] == 0x01,
                        ss);
                Unit at = ((Unit) (level.slots[11]));
                setVisibleRecursive(
                        active && level.intSlots[2] == 0x02,
                        at);
        }

        public static ByteText readAppProperty(ByteText name) {
                Unit holder = new Unit(52);
                String key = Engine.readString(name, 0, stringLength(name.bytes));
                ByteText target = (ByteText) holder.slots[0];

                String prop_val = null;

                try {
                        prop_val = ((MIDlet) Engine.primaryClue).getAppProperty(key);
                } catch (Exception e) {
                }

                if (prop_val == null) {
                        prop_val = "NULL";
                }

                Dispatcher.copyInto(Engine.textFromString(prop_val), target);
                return (ByteText) holder.slots[0];
        }

        public static boolean createAndRealizePlayer(Unit cursor) {
                Dispatcher.acquireLock();
                try {
                        InputStream input = new ByteArrayInputStream(Engine.dataOf((Unit) (cursor.slots[0])));

                        cursor.slots[2] = Manager.createPlayer(input, (String) cursor.slots[1]);
                        ((Player) (cursor.slots[2])).realize();
                } catch (Throwable e) {

                    if ((Player) (cursor.slots[2]) != null) {
                            ((Player) (cursor.slots[2])).close();
                    }
                    cursor.slots[2] = null;
                }
                Engine.releaseLock();
                return (Player) (cursor.slots[2]) != null;
        }

    private static Unit createPair(int first, int second) {
        Unit node = new Unit(87);
        Dispatcher.setFirst(first, node);
        Board.setValue(second, node);
        return node;
    }

    public static void postToggleCode(Unit node) {
        short flag = ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[15]).active;
        Unit target = (Unit) Board.readSlot(7, (Unit) node.slots[6]);
        int code = -57;
        if (flag != 0) {
            code = -58;
        }
        Board.handleCode((short) code, target);
        Dispatcher.close(node);
    }

    public static void resetTree(Unit node) {
        for (int index = 0; index < ((Vector) node.slots[0]).size(); index++) {
            Unit child;
            if ((child = (Unit) ((Vector) node.slots[0]).elementAt(index)) != null) {
                if (child instanceof Unit && Board.isReachable(child.stateFlag, (short) 96)) {
                    rewind(child);
                } else if (child instanceof Unit && Board.isReachable(child.stateFlag, (short) 226)) {
                    resetTree(child);
                }
            }
        }
    }

    public static boolean containsKind(int kind, Unit node) {
        for (int index = 0; index < ((Vector) ((Unit) node.slots[10]).slots[3]).size(); index++) {
            if (Dispatcher.getKind((Unit) ((Vector) ((Unit) node.slots[10]).slots[3]).elementAt(index)) == kind) {
                return true;
            }
        }
        return false;
    }

    public static ByteText loadText(int index) {
        Unit source = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[12];
        Unit bundle = Dispatcher.acquireResource(Board.combine(Dispatcher.getHandle(source), getSecondaryId(source)));
        ByteText text = (ByteText) Board.readSlot(index, (Unit) bundle.slots[0]);
        Engine.freeTree(bundle);
        return text;
    }

    public static boolean handleAction(int code, Unit node) {
        boolean handled = false;
        if (code == -60) {
            if (((Unit) node.slots[10]).active != 0) {
                if (node.stateFlag != 141) {
                    Dispatcher.cancel(node);
                } else {
                    Dispatcher.cancelSpecial(node);
                }
            }
        } else if (code == 39) {
            if (node.stateFlag != 141) {
                Dispatcher.cancel(node);
            } else {
                Dispatcher.cancelSpecial(node);
            }
            handled = true;
        } else if (code == 100) {
            handled = Board.dispatchEvent(findAncestorValue((Unit) node.slots[8]), node);
        }
        // Unhandled codes still return true when handleGlobalCode accepts them.
        if (!handled && !handleGlobalCode(code)) {
            return false;
        }
        return true;
    }

    /** Reads a big-endian 16-bit value. */
    public static short readShort(Unit stream) {
        return (short) (Dispatcher.readByte(stream) << 8 | Dispatcher.readByte(stream) & 0xff);
    }

    private static void prepareSlots(Unit node) {
        Board.initSlots(node);
        Unit first = (Unit) Board.readSlot(-1, (Unit) node.slots[6]);
        node.slots[13] = first;
        Unit second = (Unit) Board.readSlot(15, (Unit) ((Unit) node.slots[11]).slots[0]);
        node.slots[14] = second;
    }

    /** Length of a zero-terminated byte string. */
    public static int stringLength(byte[] bytes) {
        int length;
        for (length = 0; bytes[length] != 0; length++) {}
        return length;
    }

    public static void updateVisibility(Unit node) {
        if (node.intSlots[2] == 0) {
            Dispatcher.setSource(null, (Unit) node.slots[19]);
            setVisible(true, (Unit) node.slots[16]);
            setVisible(true, (Unit) node.slots[10]);
            Board.setActive(false, node);
            Engine.runInstruction((Unit) node.slots[10]);
            Engine.runInstruction((Unit) node.slots[16]);
            return;
        }
        setVisible(true, (Unit) node.slots[19]);
    }

    public static boolean isComplete(Unit node) {
        short type;
        for (; (type = node.stateFlag) != 36 && type != 4 && type != 57 && type != 76 && type != 78 && type != 139 && type != 217
                && type != 117; node = (Unit) node.slots[14]) {
            if (type != 31) {
                return true;
            }
        }
        Unit counter = (Unit) node.slots[2];
        if (counter.cursor == counter.active) {
            return true;
        }
        return false;
    }

    public static void rewind(Unit node) {
        short type;
        if ((type = node.stateFlag) != 96 && type != 29) {
            if (type != 169 && type != 163 && type != 172) {
                if ((Unit) node.slots[13] != null) {
                    resetNode((Unit) node.slots[13]);
                }
                return;
            }
            if (Dispatcher.getCell(node.intSlots[1], node) == -124) {
                node.intSlots[1] = node.intSlots[0];
            }
            return;
        }
        node.result = 0;
    }

    /** Maps control and special characters to printable ones or to 0. */
    public static byte sanitizeChar(byte ch, boolean showSoftHyphen) {
        int code;
        if ((code = ch & 0xff) != 10 && code != 13 && code != 31 && code != 29 && code != 255) {
            if (code != 160 && code != 30) {
                if (code == 173) {
                    if (showSoftHyphen) {
                        ch = 45;
                    } else {
                        ch = 0;
                    }
                }
            } else {
                ch = 32;
            }
        } else {
            ch = 0;
        }
        return ch;
    }

    public static void submit(Unit node) {
        Unit target = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11];
        Dispatcher.executeOpcode(22, Engine.getIndex((Unit) node.slots[2]), 0, target);
        Board.reset((Unit) node.slots[0]);
        Board.closeMenu(node);
    }

    private static void primeEngine(Unit atom) {
        Engine.initSlot(atom);
        Unit targetRect = (Unit) Board.readSlot(-1, (Unit) atom.slots[6]);
        atom.slots[15] = targetRect;
        Unit secondRect = new Unit(Board.getNodeAt(2, (Unit) atom.slots[13]), 15);
        atom.slots[14] = secondRect;
        processState((Unit) atom.slots[14]);
    }

    public static void buildText(Unit node) {
        ByteText text = new ByteText(Board.newEntryAt(11));
        int selection = Engine.mapIndex(Dispatcher.getSelection((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]));
        while (Board.replaceIcon(text, selection)) {}
        Board.setText(text, (Unit) node.slots[3]);
    }

    /** Appends an item to a linked list whose tail is in slot 2 and head in slot 3. */
    public static void append(Unit item, Unit list) {
        Unit tail = (Unit) list.slots[2];
        item.slots[0] = null;
        if (tail != null) {
            tail.slots[0] = item;
        } else {
            list.slots[3] = item;
        }
        list.slots[2] = item;
        if (Engine.isActive(item)) {
            Engine.getGameRoot().shortSlots[1] = 1;
        }
    }

    private static void disableEntry() {
        Engine.setEnabled(false, Dispatcher.getItem(3, (Unit) ((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[5]).slots[0]));
    }

    public static Unit findByCode(int code, Unit node) {
        Unit found = null;
        for (int index = 0; index < ((Vector) node.slots[2]).size(); index++) {
            if (Engine.getCode((Unit) ((Vector) node.slots[2]).elementAt(index)) == code) {
                found = (Unit) ((Vector) node.slots[2]).elementAt(index);
                break;
            }
        }
        return found;
    }

    public static byte getTypeByte(Unit node) {
        short type;
        for (; (type = node.stateFlag) != 91; node = (Unit) node.slots[4]) {
            if (type != 51) {
                byte result;
                if ((byte[]) node.slots[2] != null) {
                    result = 0;
                } else {
                    result = getTypeByte((Unit) node.slots[3]);
                }
                return result;
            }
        }
        return ((byte[]) node.slots[0])[2];
    }

    public static void unregister(Unit node) {
        Unit registry;
        int index;
        if ((index = ((Vector) (registry = (Unit) Engine.getGameRoot().slots[6]).slots[0]).indexOf(node)) >= 0) {
            ((Vector) registry.slots[0]).setElementAt(null, index);
            registry.active = 1;
        }
    }

    public static Unit nextNode(Unit node) {
        Unit pool = (Unit) node.slots[1];
        int full;
        if (pool.intSlots[0] == ((Unit[]) pool.slots[0]).length) {
            full = 1;
        } else {
            full = 0;
        }
        Unit result;
        if (full == 0) {
            result = new Unit(216);
        } else {
            resetBuffers(result = Engine.createNode((Unit) node.slots[1]));
        }
        return result;
    }

    public static boolean canUse(int key, Unit node) {
        int allowed = 0;
        if (isComplete(node) && Dispatcher.isReady(node)) {
            if (!Engine.hasCode(key, (Unit) node.slots[10]) && !Engine.hasCode(key, (Unit) node.slots[11])) {
                allowed = 0;
            } else {
                allowed = 1;
            }
        }
        if (allowed != 0) {
            return true;
        }
        return false;
    }

    /** Moves an item in front of another one in the same linked list. */
    public static void moveBefore(Unit item, Unit next, Unit list) {
        if ((Unit) list.slots[2] != (Unit) list.slots[3] && item != next) {
            Engine.unlinkNode(item, list);
            Unit previous = Board.findPrevious(next, list);
            item.slots[0] = next;
            if (previous != null) {
                previous.slots[0] = item;
                return;
            }
            list.slots[3] = item;
        }
    }

    public static int getEndValue(int key, int side, Unit node) {
        Unit range = Helper.find(key, (Unit) node.slots[10]);
        if (side == 1) {
            return readValue((Unit) range.slots[1]);
        }
        return readValue((Unit) range.slots[0]);
    }

    public static int computeSize(Unit node) {
        short type;
        if ((type = node.stateFlag) != 39) {
            if (type != 82) {
                int size = 8;
                for (int index = 0; index < node.intSlots[0]; index++) {
                    size += computeSize(((Unit[]) node.slots[0])[index]);
                }
                return size;
            }
            return node.intSlots[1];
        }
        return 4 + getLength(node);
    }

    /** Linear congruential generator on the shared random state. */
    public static int nextRandom() {
        int seed = Engine.randomState.intSlots[0];
        int[] state = Engine.randomState.intSlots;
        long next = seed * 214013L + 2531011L;
        int result = (int) (next >> 32) & 0x7fffffff;
        state[0] = (int) next;
        return result;
    }

    public static void releaseCurrent(Unit node) {
        Unit owner;
        if (Dispatcher.getHandle(node) != -1 && (Unit) (owner = findOwner(Engine.getGameRoot())).slots[0] != null) {
            Engine.release((Unit) owner.slots[0]);
            owner.slots[0] = null;
        }
    }

    public static int countMissing(Unit node) {
        int missing = 3;
        for (int index = 0; index < 3; index++) {
            Unit current = Engine.getCurrent((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11]);
            if (Dispatcher.hasItem(((int[]) node.slots[7])[index], current)) {
                missing--;
            }
        }
        return missing;
    }

    public static void initQuad(int kind, int[] values, int flags, Unit node) {
        node.intSlots[1] = kind;
        node.slots[0] = new int[4];
        node.intSlots[0] = 4;
        node.intSlots[2] = flags;
        for (int index = 0; index < 4; index++) {
            ((int[]) node.slots[0])[index] = values[index];
        }
    }

    public static void resetMode(Unit node) {
        if (node.stateFlag == 112) {
            node.intSlots[1] = 6;
            return;
        }
        int mode;
        if (node.intSlots[0] == -1) {
            mode = 2;
        } else {
            mode = node.intSlots[0];
        }
        node.intSlots[0] = mode;
        node.intSlots[1] = -1;
    }

    public static Unit selectMatching(Unit node) {
        Unit[] candidates = (Unit[]) node.slots[4];
        for (int index = 0; index < node.intSlots[1]; index++) {
            if (Engine.isActive(candidates[index])) {
                Unit filter = (Unit) node.slots[7];
                if (Engine.matches(Board.getParent(candidates[index]), filter)) {
                    return candidates[index];
                }
            }
        }
        return candidates[0];
    }

    public static void assignSlot(int slot, Unit source, Unit owner) {
        Unit target = (Unit) owner.slots[13];
        if (slot == 2) {
            target = (Unit) owner.slots[14];
        }
        if (source != null) {
            Engine.copyInto(source, target);
            Dispatcher.setSource((Unit) owner.slots[2], target);
            setVisible(true, target);
            bindSlot(slot, target, owner);
            return;
        }
        setVisible(false, target);
    }

    public static boolean isPlaying(Unit node) {
        Unit sound;
        if ((sound = (Unit) node.slots[0]) != null && (Player) sound.slots[2] != null) {
            Dispatcher.acquireLock();
            boolean playing;
            // A media player that is playing is in state STARTED.
            if (sound != null && getPlayerState(sound) == Player.STARTED) {
                playing = true;
            } else {
                playing = false;
            }
            Engine.releaseLock();
            return playing;
        }
        return false;
    }

    public static short absoluteOffset(Unit node) {
        Unit parent;
        if ((parent = (Unit) node.slots[1]) == null) {
            return node.mask;
        }
        return (short) (node.mask + absoluteOffset(parent) - parent.shortSlots[0]);
    }

    public static boolean isLinked(Unit node) {
        if (node.stateFlag == 162) {
            if ((byte) node.active != 6 && (byte) node.active != 0) {
                return true;
            }
            return false;
        }
        if ((Unit) node.slots[1] != null) {
            return true;
        }
        return false;
    }

    /** Unpacks one frame of 8- or 16-bit values from packed short data. */
    public static void readFrame(int frame, int[] out, int offset, short[] data) {
        short headerLength = data[0];
        short bytesPerValue = data[2];
        short count = data[1];
        int start = 8 + headerLength;
        int position = Engine.frameIndex(frame, data) * bytesPerValue * count;
        if (bytesPerValue > 1) {
            position = (position >> 1) + start;
        }
        for (int index = 0; index < count; index++) {
            short value;
            if (bytesPerValue == 2) {
                value = data[position];
            } else {
                value = (byte) (data[start + (position >> 1)] >> ((~position & 1) << 3));
            }
            position++;
            out[index + offset] = value;
        }
    }

    public static int readValue(Unit node) {
        short type;
        if ((type = node.stateFlag) != 211) {
            if (type != 87) {
                return ((int[]) node.slots[0])[2];
            }
            return node.intSlots[1];
        }
        return node.intSlots[2];
    }

    public static int getLength(Unit node) {
        if (node.stateFlag == 39) {
            return node.intSlots[0];
        }
        int length;
        if ((int[]) node.slots[0] == null) {
            length = 0;
        } else {
            length = ((int[]) node.slots[0]).length;
        }
        return length;
    }

    public static void attachIfGroup(Unit item, Unit group) {
        if (group.stateFlag != 101) {
            return;
        }
        attach((Unit) group.slots[2], item, group);
    }

    public static int getCount(Unit node) {
        short type;
        if ((type = node.stateFlag) != 190) {
            if (type != 102) {
                return node.intSlots[0];
            }
            return node.intSlots[0];
        }
        return node.intSlots[0];
    }

    public static Unit findOwner(Unit node) {
        for (; node.stateFlag == 231; node = (Unit) ((Unit) node.slots[9]).slots[14]) {}
        return (Unit) node.slots[5];
    }

    public static void markPath(Unit from, Unit to, int balance) {
        if (from == to) {
            return;
        }
        int nextBalance = balance;
        Unit marked = null;
        if (balance <= 0) {
            Board.setMarked(false, from);
            from = Board.getParent(from);
            nextBalance = balance + 1;
            if (from == to) {
                Board.setMarked(true, to);
            }
        }
        if (balance >= 0) {
            marked = to;
            to = Board.getParent(to);
            nextBalance--;
        }
        markPath(from, to, nextBalance);
        if (marked != null) {
            Board.setMarked(true, marked);
        }
    }

    public static void addProgress(int amount, Unit node) {
        node.intSlots[6] = node.intSlots[6] + amount;
        if (node.intSlots[6] > node.intSlots[5]) {
            unregister(node);
            Board.dispatchEvent(-75, node);
        }
    }

    public static boolean hasValue(int value, Unit node) {
        if (Engine.getValue((Unit) Board.currentState((Unit) node.slots[10]).slots[1]) == value) {
            return true;
        }
        return false;
    }

    public static void clearAndUpdate(Unit node) {
        Board.clear((Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[9]);
        Engine.traverseTree(node);
    }

    public static boolean hasEndValue(int value, Unit node) {
        if (readValue((Unit) Board.currentState((Unit) node.slots[10]).slots[1]) == value) {
            return true;
        }
        return false;
    }

    /** Grows the buffer in steps of 16 bytes and copies the zero-terminated content. */
    public static void ensureCapacity(int length, ByteText text) {
        if (length + 1 > text.bytes.length) {
            byte[] old = text.bytes;
            text.bytes = new byte[(length + 1 >> 4) + 1 << 4];
            byte[] grown = text.bytes;
            int index = 0;
            while (true) {
                byte ch;
                grown[index] = ch = old[index];
                if (ch == 0) {
                    return;
                }
                index++;
            }
        }
    }

    public static ByteText loadDefaultText(int index) {
        Unit bundle = Dispatcher.acquireResource(5111964);
        ByteText text = (ByteText) Board.readSlot(index, (Unit) bundle.slots[0]);
        Engine.freeTree(bundle);
        return text;
    }

    /** Returns the cell stored at the given position, or -1 when it is empty. */
    public static int lookupIndex(int x, int y, Unit grid) {
        int cell;
        if ((cell = ((int[]) grid.slots[4])[grid.intSlots[2] * (y * grid.intSlots[3] + x)]) == 0) {
            return -1;
        }
        return cell - 1;
    }

    public static void startClue(clue target) {
        long now = System.currentTimeMillis();
        if (target.startTime == -1L) {
            target.startTime = now;
        }
        if (!target.solved && !target.failed && !target.skipped && !target.hidden) {
            Engine.queueSoundEvent((short) 5, (short) 0, (short) 0, target);
        }
    }


    /** Resets the record fields of a kind 112 game state: no stored level, no query results. */
    public static void resetGameState(Unit state) {
        // resetMode puts the level mark of a kind 112 state back to 6, the "none" value.
        resetMode(state);
        state.intSlots[0] = -1;
        state.intSlots[2] = -1;
        state.intSlots[3] = -1;
    }

    /** Rebuilds the rows of column idx and lays them out again, as a -111 selection does. */
    public static void applyColumn(int idx, Unit h) {
        buildEntryRows(idx, h);
        Dispatcher.updateLayout((Unit) h.slots[16]);
    }

    /** Gives target the style of source, but only when target is a selectable (kind 142) node. */
    public static void applyIfSelect(Unit source, Unit target) {
        if (source != null && target != null && Board.isReachable(target.stateFlag, (short) 142)) {
            Dispatcher.copyStyle(source, target);
        }
    }

    /** Hangs the group's content under item; an item that sizes itself takes the group's extent. */
    public static void attach(Unit content, Unit item, Unit group) {
        Engine.attachChild(content, item);
        if (content == null && item.limit == 0 && item.shortSlots[0] == 0) {
            Engine.setSize(group.result, group.active, item);
        }
    }

    /** The value a value node holds when no current value overrides it. */
    public static short baseValue(Unit node) {
        return (short) node.intSlots[0];
    }

    /** Puts the target view of a slot under its owner unless it is already there. */
    public static void bindSlot(int slot, Unit target, Unit owner) {
        if (Board.getParent(target) != owner) {
            Dispatcher.insertChild(owner, target);
        }
    }

    /**
     * What the item of a level is worth when it is traded in. Level 6 (and any level outside 0 to
     * 5) holds no item and is worth nothing.
     */
    public static int bonusFor(int level) {
        if (level < 0 || level >= 6) {
            return 0;
        }
        return Dispatcher.costOf(level + 1);
    }

    /** The y of the bottom edge of a node. */
    public static short bottomOf(Unit node) {
        return (short) (node.mask + node.result);
    }

    /**
     * The fallback of createByCode. Code 4 for a session mode without a screen of its own gives
     * the default list item, as code -11 does. Every other code is left to handleCode's own
     * switch and gives null.
     */
    public static Unit buildMenuItem(int widgetId, Unit panel) {
        if (widgetId == 4) {
            return new Unit(8, 2326599, 20);
        }
        return null;
    }

    /** Empties the text of a panel before a new message is shown in it. */
    public static void clearLayout(Unit panel) {
        Board.setText(new ByteText((byte) 0), panel);
    }

    /** Drops the pending item (slots[11]) of the game state once its statement has run. */
    public static void clearState(Unit node) {
        Unit state = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11];
        if (state != null) {
            state.slots[11] = null;
        }
    }

    /**
     * Links two neighbouring cells of different regions. The region graph gets an edge of weight
     * 1 both ways. The crossing is kept per region pair: the first one in slots[0] (row) and
     * slots[1] (column), the last one in slots[2] and slots[3]; the constructor then averages
     * them, so the crossing ends up in the middle of the shared border.
     */
    public static void connect(int x1, int y1, int x2, int y2, Unit grid) {
        int from = lookupIndex(x1, y1, grid);
        int to = lookupIndex(x2, y2, grid);
        ((int[][]) grid.slots[5])[from][to] = 1;
        ((int[][]) grid.slots[5])[to][from] = 1;
        markCrossing(from, to, x1, y1, grid);
        markCrossing(to, from, x2, y2, grid);
    }

    private static void markCrossing(int from, int to, int x, int y, Unit grid) {
        if (((byte[][]) grid.slots[0])[from][to] == -1) {
            ((byte[][]) grid.slots[0])[from][to] = (byte) y;
            ((byte[][]) grid.slots[1])[from][to] = (byte) x;
            return;
        }
        ((byte[][]) grid.slots[2])[from][to] = (byte) y;
        ((byte[][]) grid.slots[3])[from][to] = (byte) x;
    }

    /** Ends a finished step: the step's view is switched off and the unit goes idle. */
    public static void deactivate(Unit unit) {
        unit.active = 0;
        unit.intSlots[1] = 0;
        if ((Unit) unit.slots[2] != null) {
            Engine.setActive(false, (Unit) unit.slots[2]);
        }
    }

    /**
     * Shows content on one side of a cell: side 1 is the first view, side 2 the second. A null
     * content hides that side.
     */
    public static void dispatchToSide(int side, Unit content, Unit cell) {
        Unit view = Board.getNodeAt(side - 1, cell);
        if (view == null) {
            return;
        }
        if (content == null) {
            setVisible(false, view);
            return;
        }
        Engine.attachChild(content, view);
        setVisible(true, view);
    }

    /**
     * Loads every resource still waiting in the loader queue, so what is built next finds them
     * ready. The unit is marked for redraw afterwards.
     */
    public static void drainQueue(Unit unit) {
        Vector queue = (Vector) Engine.boardNode.slots[6];
        while (!queue.isEmpty()) {
            Unit pending = (Unit) queue.elementAt(0);
            queue.removeElementAt(0);
            Dispatcher.load(pending);
        }
        Dispatcher.invalidate(unit);
    }

    /**
     * Draws one straight leg of a route between the centres of two cells as a two-pixel bar. The
     * bars are kept in slots[19], counted by intSlots[5], and hang under slots[12] like the route
     * arrows.
     */
    public static void drawConnector(byte col1, byte row1, byte col2, byte row2, Unit board) {
        if (col1 < 0 || row1 < 0 || col2 < 0 || row2 < 0) {
            return;
        }
        int cellWidth = getSlotWidth(board);
        int cellHeight = Board.rowHeight(board);
        int left = col1 < col2 ? col1 : col2;
        int top = row1 < row2 ? row1 : row2;
        int columns = col1 < col2 ? col2 - col1 : col1 - col2;
        int rows = row1 < row2 ? row2 - row1 : row1 - row2;
        if (board.slots[19] == null) {
            Unit grid = (Unit) board.slots[5];
            board.slots[19] = new Unit[grid.intSlots[3] * grid.intSlots[0]];
            board.intSlots[5] = 0;
        }
        Unit[] bars = (Unit[]) board.slots[19];
        if (board.intSlots[5] == bars.length) {
            Unit[] grown = new Unit[bars.length * 2 + 1];
            System.arraycopy(bars, 0, grown, 0, bars.length);
            board.slots[19] = bars = grown;
        }
        Unit bar = new Unit(83);
        Dispatcher.copyStyle((Unit) board.slots[12], bar);
        // The bar runs from centre to centre and is two pixels thick, one on each side of the line.
        Engine.setPosition((short) (left * cellWidth + cellWidth / 2 - 1 + board.count),
                (short) (top * cellHeight + cellHeight / 2 - 1 + board.priority), bar);
        Engine.setSize((short) (columns * cellWidth + 2), (short) (rows * cellHeight + 2), bar);
        Dispatcher.setColor(rgb(0, 0, 0), bar);
        Dispatcher.insertChild((Unit) board.slots[12], bar);
        bars[board.intSlots[5]++] = bar;
    }

    /**
     * Sizes the background of a marker node (its child at index) to width, full height. A centred
     * background sits in the middle of the node, otherwise at its left. Dimmed backgrounds are
     * disabled.
     */
    public static void layoutBackground(Unit node, int width, int index, boolean dimmed, boolean centered) {
        Unit background = Board.getNodeAt(index, node);
        if (background == null) {
            return;
        }
        Engine.setSize((short) width, node.result, background);
        short x = 0;
        if (centered) {
            x = (short) ((Engine.getWidth(node) - width) / 2);
        }
        Engine.setPosition(x, (short) 0, background);
        Engine.setEnabled(!dimmed, background);
    }

    /** The first group of a model (slots[3]) whose code is code, or null. */
    public static Unit find(int code, Unit model) {
        Vector groups = (Vector) model.slots[3];
        for (int index = 0; index < groups.size(); index++) {
            if (Engine.codeOf((Unit) groups.elementAt(index)) == code) {
                return (Unit) groups.elementAt(index);
            }
        }
        return null;
    }

    /**
     * Index of the styled run that holds position pos: the last run whose start (slots[9]) is at
     * or before pos. Position 0 gives run 0.
     */
    public static int findIndex(short pos, Unit text) {
        short[] starts = (short[]) text.slots[9];
        int run = 0;
        while (run + 1 < starts.length && starts[run + 1] >= 0 && starts[run + 1] <= pos) {
            run++;
        }
        return run;
    }

    /**
     * Stage 0 ends the turn: the turn marker (slots[19]) is taken off the board. Any other stage
     * keeps it shown.
     */
    public static void finishTurn(Unit unit) {
        Unit marker = (Unit) unit.slots[19];
        if (unit.intSlots[2] == 0) {
            Dispatcher.insertChild(null, marker);
            return;
        }
        setVisibleRecursive(true, marker);
    }

    /** Item index of a list (slots[4]); the list holds intSlots[1] items. */
    public static Unit getChild(int index, Unit list) {
        return ((Unit[]) list.slots[4])[index];
    }

    /** The gap byte of the font a text view uses (slots[4]). */
    public static byte getFirstByte(Unit view) {
        return getTypeByte((Unit) view.slots[4]);
    }

    /**
     * The secondary id of the session, which picks its text bundle together with the handle: the
     * second int of its pair (kind 199 in slots[1]), -1 until chosen.
     */
    public static int getSecondaryId(Unit session) {
        return ((Unit) session.slots[1]).intSlots[1];
    }

    /**
     * Offers a key to node. When node declines and bubbling is on, the key goes up the chain of
     * targets until one takes it.
     */
    public static boolean handleKey(int key, boolean bubble, Unit node) {
        for (Unit current = node; current != null; current = Board.getParent(current)) {
            if (Board.dispatchEvent(key, current)) {
                return true;
            }
            if (!bubble) {
                break;
            }
        }
        return false;
    }

    /** Whether the state's model holds an entry for id. */
    public static boolean hasEntry(int id, Unit state) {
        return Board.findById(id, (Unit) state.slots[10]) != null;
    }

    /** Whether level i (0 to 7) is reached; the flags are the state's slots[0]. */
    public static boolean hasLevel(int level, Unit state) {
        return ((boolean[]) state.slots[0])[level];
    }

    /** The first of the three parts (slots[8], -1 when unset) is set. */
    public static boolean hasPartOne(Unit state) {
        return ((int[]) ((Unit) state.slots[8]).slots[0])[0] != -1;
    }

    /** A resource whose load is still waiting in the loader queue. */
    public static boolean hasPayload(Unit node) {
        return ((Vector) Engine.boardNode.slots[6]).contains(node);
    }

    /** Whether the model of the state has an entry of the given type. */
    public static boolean hasSlotOfType(int type, Unit state) {
        return findChildByType(type, state) != null;
    }

    /** A step between two cells of the same region crosses no border, so nothing is linked. */
    public static boolean isBlocked(int x1, int y1, int x2, int y2, Unit grid) {
        return lookupIndex(x1, y1, grid) == lookupIndex(x2, y2, grid);
    }

    /** A resource marked as queued or loading (state 1) by acquire. */
    public static boolean isQueued(Unit resource) {
        return resource.active == 1;
    }

    /**
     * A game state (kind 112) is ready when none of its entries is left incomplete. Step units
     * are ready when their parts are satisfiable.
     */
    public static boolean isReady(Unit unit) {
        if (unit.stateFlag == 112) {
            return !Engine.checkEntries(0, unit);
        }
        return Board.isReady(unit);
    }

    /** A node is on screen when its chain of targets reaches the game root. */
    public static boolean isVisible(Unit node) {
        return Engine.containsNode(node, Engine.getGameRoot());
    }

    /** Spacing after each line of a text view, from its font header. */
    public static short lineSpacing(Unit text) {
        return getFirstByte((Unit) text.slots[3]);
    }

    /**
     * Makes chunk start the one a resource file's entries are read from: intSlots[0] is the chunk
     * index Engine.readBytes moves on from when the open chunk is used up. The stream itself is
     * left where the header ended, since the entries are read from it as they are decoded.
     */
    public static void setChunkIndex(int start, Unit file) {
        file.intSlots[0] = start;
    }

    /*
     * The engine MIDlet's event queue. flush hands the events queued by the canvas to the engine
     * once per frame; initTimestamp forgets the start time so the next frame records it again.
     */
    public static void flush(clue game) {
        long[] pending;
        int count;
        synchronized (game.events) {
            count = game.eventCount;
            pending = new long[count];
            System.arraycopy(game.events, 0, pending, 0, count);
            game.eventCount = 0;
        }
        for (int index = 0; index < count; index++) {
            long event = pending[index];
            Engine.trigger((short) (event >> 48), (short) (event >> 32), (short) (event >> 16), game);
        }
    }

    public static void initTimestamp(clue game) {
        game.startTime = -1L;
    }

    // ---- visibility ----

    /**
     * Shows or hides one display node through its visible flag in active. The game root is marked
     * for repaint when the node is drawn before or after the change, as setPosition does.
     */
    public static void setVisible(boolean show, Unit node) {
        short flag = (short) (show ? 1 : 0);
        if (node.active == flag) {
            return;
        }
        Dispatcher.invalidate(node);
        node.active = flag;
        Dispatcher.invalidate(node);
    }

    /**
     * Shows or hides a widget. Wrapper kinds pass the call on to their display parts, following the
     * same slots traverseTree walks; any other node is shown or hidden itself.
     */
    public static void setVisibleRecursive(boolean show, Unit node) {
        while (node != null) {
            switch (node.stateFlag) {
                case 230:
                    setVisibleRecursive(show, (Unit) node.slots[3]);
                    node = (Unit) node.slots[2];
                    break;
                case 202:
                case 193:
                case 84:
                    node = (Unit) node.slots[2];
                    break;
                case 123:
                    setVisibleRecursive(show, (Unit) node.slots[2]);
                    setVisibleRecursive(show, (Unit) node.slots[10]);
                    setVisibleRecursive(show, (Unit) node.slots[16]);
                    return;
                default:
                    setVisible(show, node);
                    return;
            }
        }
    }

    /** Shows or hides entry index of a list. */
    public static void setChildVisible(int index, boolean show, Unit list) {
        setVisible(show, getChild(index, list));
    }

    /**
     * Kind 146 is a direction pad: its neighbour entries 1, 3, 5 and 7 (the ones keys 1 to 4 reach)
     * are shown only while they are enabled (shortSlots[1]).
     */
    public static void refreshVisibility(Unit node) {
        Unit entries = (Unit) ((Unit) node.slots[1]).slots[0];
        for (int slot = 1; slot < 9; slot += 2) {
            Unit neighbor = (Unit) Board.readSlot(slot, entries);
            if (neighbor != null) {
                setVisibleRecursive(neighbor.shortSlots[1] != 0, neighbor);
            }
        }
    }

    /**
     * Records whether the panel's two buttons are centred under slot 19. Kept in shortSlots[2]; the
     * root repaints when the panel is drawn.
     */
    public static void setCentered(boolean centered, Unit panel) {
        short flag = (short) (centered ? 1 : 0);
        if (panel.shortSlots[2] != flag) {
            panel.shortSlots[2] = flag;
            Dispatcher.invalidate(panel);
        }
    }

    /** Opens a screen node: the counterpart of Dispatcher.close. */
    public static void open(Unit unit) {
        if (unit.shortSlots.length > 1) {
            unit.shortSlots[1] = 1;
        }
        setVisibleRecursive(true, unit);
        Board.enqueue(unit);
    }

    // ---- text ----

    /** Wraps zero-terminated bytes as a text. */
    public static ByteText wrap(byte[] bytes) {
        return new ByteText(bytes);
    }

    /**
     * Writes the low byte of each character of text into buffer from offset and returns the offset
     * just past it. Used to put chunk headers into an image buffer.
     */
    public static int writeLowBytes(String text, byte[] buffer, int offset) {
        int length = text.length();
        for (int i = 0; i < length; i++) {
            buffer[offset + i] = (byte) text.charAt(i);
        }
        return offset + length;
    }

    /**
     * Splits a text of kind 89 that has several styles (slots[4]) into style runs. A byte 31 (unit
     * separator) followed by a style index switches the style; both bytes are taken out of the text.
     * slots[2] gets the style of each run and slots[9] the start of each run, with one extra start
     * at the end. A text with one style only, or no text, keeps slots[2] null.
     */
    public static void simplifyTags(Unit unit) {
        ByteText text = (ByteText) unit.slots[6];
        Unit[] styles = (Unit[]) unit.slots[4];
        if (text == null || styles == null || styles.length < 2) {
            unit.slots[2] = null;
            unit.slots[9] = null;
            return;
        }
        int length = stringLength(text.bytes);
        byte[] runStyles = new byte[length + 1];
        short[] runStarts = new short[length + 2];
        // Run 0 starts at 0 with style 0.
        int runs = 1;
        int out = 0;
        for (int in = 0; in < length; in++) {
            byte b = text.bytes[in];
            if (b == 31 && in + 1 < length) {
                int next = text.bytes[++in] & 0xff;
                // A digit names the style by its character, any other byte by its value.
                if (next >= 48 && next <= 57) {
                    next -= 48;
                }
                if (next >= styles.length) {
                    next = 0;
                }
                byte style = (byte) next;
                // A switch at the start of the current run replaces that run's style.
                if (runStarts[runs - 1] == out) {
                    runStyles[runs - 1] = style;
                } else if (runStyles[runs - 1] != style) {
                    runStyles[runs] = style;
                    runStarts[runs] = (short) out;
                    runs++;
                }
                continue;
            }
            text.bytes[out++] = b;
        }
        text.bytes[out] = 0;
        unit.intSlots[0] = out;
        runStarts[runs] = (short) out;
        byte[] styleTable = new byte[runs];
        short[] startTable = new short[runs + 1];
        System.arraycopy(runStyles, 0, styleTable, 0, runs);
        System.arraycopy(runStarts, 0, startTable, 0, runs + 1);
        unit.slots[2] = styleTable;
        unit.slots[9] = startTable;
    }

    /**
     * Lays a text node out again after its text changed. Other kinds are refreshed through their
     * first child until a text is reached.
     */
    public static void refreshRoot(Unit target) {
        while (target.stateFlag == 138) {
            target = Board.getNodeAt(0, (Unit) target.slots[0]);
        }
        if (target.stateFlag == 89) {
            layoutText(target);
        }
        Dispatcher.invalidate(target);
    }

    // ---- values and geometry ----

    /** An r, g, b colour triple as the fill nodes keep it. */
    public static short[] makeShortVec3(int r, int g, int b) {
        return new short[] {(short) r, (short) g, (short) b};
    }

    /** Packs r, g, b into 0xRRGGBB. */
    public static int rgb(int r, int g, int b) {
        return (r & 0xff) << 16 | (g & 0xff) << 8 | b & 0xff;
    }

    /** Row idx of a kind-84 button group: the row under the group's second child. */
    public static Unit lookupChild(int idx, Unit group) {
        Unit list = Board.getNodeAt(1, (Unit) group.slots[2]);
        return Board.getNodeAt(Engine.mapIndex(idx), list);
    }

    /**
     * The cell type, the second int of a cell (stride intSlots[2], row width intSlots[3]). Cells
     * outside the board read as 0.
     */
    public static int tileAt(int x, int y, Unit grid) {
        if (y < 0 || y >= grid.intSlots[0] || x < 0 || x >= grid.intSlots[3]) {
            return 0;
        }
        return ((int[]) grid.slots[4])[grid.intSlots[2] * (y * grid.intSlots[3] + x) + 1];
    }

    /**
     * Registers key code key in group group of the game root. The table (one int per key code, 0
     * meaning no group) is kept in root.slots[7] and made on first use.
     */
    public static void registerKeyGroup(int key, int group, Unit root) {
        int[] table = (int[]) root.slots[7];
        if (table == null || table.length <= key) {
            int[] grown = new int[key + 1 > 32 ? key + 1 : 32];
            if (table != null) {
                System.arraycopy(table, 0, grown, 0, table.length);
            }
            table = grown;
            root.slots[7] = table;
        }
        table[key] = group;
    }

    // ---- matching ----

    /** The held item (slots[11] of the player) accepts action code. */
    public static boolean matchesCode(int code, Unit player) {
        Unit held = (Unit) player.slots[11];
        if (held == null) {
            return false;
        }
        return Engine.codeOf(held) == code;
    }

    // ---- per-kind steps ----

    /**
     * Shows icon frame icon on row index of a panel: the row's icon node takes that tile.
     */
    public static void setItemIcon(int index, int icon, Unit panel) {
        Unit row = Board.getNodeAt(Engine.toOffset(index), (Unit) panel.slots[2]);
        Unit iconNode = Board.getNodeAt(0, row);
        Dispatcher.selectTile(icon, iconNode);
        Dispatcher.invalidate(iconNode);
    }

    /** Puts icon on a row and gives the row's label the flag as its frame. */
    public static void setFlagAt(Unit row, int flag, Unit icon) {
        Engine.setParent(icon, Board.getNodeAt(0, row));
        Unit label = Board.getNodeAt(6, row);
        if (label.shortSlots[0] != flag) {
            label.shortSlots[0] = (short) flag;
            Dispatcher.invalidate(label);
        }
    }

    /**
     * Sets up a root unit (kinds 47 and 231) before its children are built: the update queue
     * (kind 144, a Vector in slots[0]) goes into slots[6], and the repaint flag (shortSlots[1]) is
     * raised so the first frame is drawn. The focus chain (slots[4], see Board.replaceChain) starts
     * at the root itself, as when the last screen closes.
     */
    public static void setupAll(Unit root) {
        // The root is the board's first slot (Engine.getGameRoot) before its children are made,
        // since they register with it and mark it for repaint.
        Engine.boardNode.slots[0] = root;
        root.slots[6] = new Unit(144);
        root.slots[4] = root;
        root.shortSlots[1] = 1;
    }

    /** Frees what a screen still holds once its own parts are gone. */
    public static void releaseResources(Unit node) {
        unregister(node);
        if ((Unit) node.slots[10] != null) {
            Board.releaseState((Unit) node.slots[10]);
            node.slots[10] = null;
        }
        if ((Unit) node.slots[6] != null) {
            Engine.freeTree((Unit) node.slots[6]);
            node.slots[6] = null;
        }
        if ((Unit) node.slots[2] != null) {
            Dispatcher.insertChild(null, (Unit) node.slots[2]);
            node.slots[2] = null;
        }
    }

    /** Screens with item lists (31, 33, 43, 164) drop both lists, then the common resources. */
    public static void releaseLists(Unit node) {
        if ((Unit) node.slots[11] != null) {
            Board.releaseState((Unit) node.slots[11]);
            node.slots[11] = null;
        }
        if ((Unit) node.slots[12] != null) {
            Board.releaseState((Unit) node.slots[12]);
            node.slots[12] = null;
        }
        releaseResources(node);
    }

    /**
     * Puts media on a sound channel, or clears the channel when media is null. Wrapper nodes (kind
     * 93) are followed to the node that holds the media, as startPlayback does.
     */
    public static void reparentNode(Unit media, Unit channel) {
        // A sound object (kind 129) is played through the media it was read into (kind 18).
        if (media != null && media.stateFlag == 129) {
            media = (Unit) media.slots[0];
        }
        while (channel.stateFlag == 93) {
            channel = (Unit) channel.slots[0];
        }
        // Same lock pairing as setLooping, so the player thread never sees a half-made change.
        Dispatcher.acquireLock();
        channel.slots[0] = media;
        Engine.releaseLock();
    }

    /** Resets a node to its first frame: counters at 0 and the node rewound. */
    public static void resetNode(Unit node) {
        node.cursor = 0;
        node.result = 0;
        if (node.intSlots.length > 0) {
            node.intSlots[0] = 0;
        }
        Dispatcher.invalidate(node);
    }

    /** Re-applies the panel's mode to its display parts (kinds 92 and 202). */
    public static void resetPanel(Unit node) {
        Unit panel = (Unit) node.slots[2];
        if (panel == null) {
            return;
        }
        setVisibleRecursive(true, panel);
        Engine.traverseTree(panel);
    }

    /** Shows the slot row of the node in slots[13] at its current slot (kind 92). */
    public static void refreshSlot(Unit node) {
        Unit rows = (Unit) node.slots[13];
        if (rows == null) {
            return;
        }
        for (int i = 0; i < rows.intSlots[1]; i++) {
            setVisibleRecursive(i == node.intSlots[5], getChild(i, rows));
        }
    }

    /**
     * Refreshes the profile panel: its sprite is chosen again from the session's kind code, which
     * names the resource of its screen, both the file and the cache slot (resource N is
     * combine(N, N)). Engine.execute's kind 185 would pair the kind code with getStatusCode, but
     * it throws before, in Dispatcher.attachBuffers, which reads index 12 of its 10-slot unit.
     */
    public static void refreshPanel(Unit profile) {
        Unit target = resolveTarget(Engine.getGameRoot());
        // The first refresh finds no sprite yet, so there is nothing to let go.
        if ((Unit) target.slots[0] != null) {
            Engine.freeTree((Unit) target.slots[0]);
        }
        int screen = Dispatcher.getKindCode(profile);
        Unit sprite = Dispatcher.acquireResource(Board.combine(screen, screen));
        target.slots[0] = sprite;
        Dispatcher.refresh();
    }

    /**
     * Opens the first screen once the profile sprite has loaded (refreshPanel only asks for it;
     * the loader fills it in on a later frame): the first object of its table, a screen (kind 12),
     * takes the other objects of the kinds that draw that no parent holds as its children, hangs
     * under the root and becomes the top of the root's screen stack (slots[5]), where the stack
     * events -115 to -118 and the keys find it. An item's content (kind 142, slots[4]) hangs under
     * its item. The focus goes to the screen's first list or pane (kind 131 and those built on it)
     * or else its first child, as replaceChain finds it. A screen that was opened keeps its
     * children, so it is opened once.
     */
    public static void openScreen(Unit root) {
        Unit target = resolveTarget(root);
        if ((Unit) root.slots[5] != null || !Engine.isSatisfiable(target)) {
            return;
        }
        Object[] table = (Object[]) ((Unit) ((Unit) target.slots[0]).slots[0]).slots[3];
        // An empty resource has no screen to open: nothing shows.
        if (table.length == 0) {
            return;
        }
        Unit screen = (Unit) table[0];
        if ((Unit) screen.slots[3] != null) {
            return;
        }
        Unit focus = null;
        for (int i = 1; i < table.length; i++) {
            if (table[i] instanceof Unit && ((Unit) table[i]).stateFlag == 142 && (Unit) ((Unit) table[i]).slots[4] != null) {
                Dispatcher.insertChild((Unit) table[i], (Unit) ((Unit) table[i]).slots[4]);
            }
            // Only the kinds that draw (those under kind 192) are hung: images, fonts, sounds and
            // the like are what the others refer to.
            if (table[i] instanceof Unit && Board.isReachable(((Unit) table[i]).stateFlag, (short) 192)
                    && !Dispatcher.isAttached((Unit) table[i])) {
                Dispatcher.insertChild(screen, (Unit) table[i]);
                if (focus == null && Board.isReachable(((Unit) table[i]).stateFlag, (short) 131)) {
                    focus = (Unit) table[i];
                }
            }
        }
        Dispatcher.insertChild(root, screen);
        root.slots[5] = screen;
        Board.replaceChain(focus != null ? focus : (Unit) screen.slots[3], root);
        if (focus != null) {
            // Its arrows were set while it was read, before it hung where it shows.
            Engine.updateScrollArrows(focus);
        }
        Dispatcher.refresh();
    }

    /** The unit that shows the profile sprite: the header unit under root.slots[9]. */
    public static Unit resolveTarget(Unit root) {
        return (Unit) ((Unit) root.slots[9]).slots[8];
    }

    /** Stores a size mode in the profile and refreshes its panel. */
    public static void setSize(int size, Unit profile) {
        if (profile.intSlots[0] != size) {
            profile.intSlots[0] = size;
            Dispatcher.refresh();
        }
    }

    /** Clears the layer: every child it holds is detached. */
    public static void unloadLayer(Unit layer) {
        Unit child;
        while ((child = (Unit) layer.slots[3]) != null) {
            Dispatcher.insertChild(null, child);
            if ((Unit) layer.slots[3] == child) {
                // insertChild did not unlink it, so it is taken off the list here.
                Engine.unlinkNode(child, layer);
            }
        }
        Dispatcher.invalidate(layer);
    }

    /** Kind 179: shows the row of its current slot and hides the others. */
    public static void refresh(Unit unit) {
        Unit[] rows = (Unit[]) unit.slots[16];
        if (rows == null) {
            return;
        }
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null) {
                setVisibleRecursive(i == unit.intSlots[2], rows[i]);
            }
        }
    }

    /** Screens update their item list in slots[11] and then themselves. */
    public static void update(Unit unit) {
        if ((Unit) unit.slots[11] != null) {
            Engine.update((Unit) unit.slots[11]);
        }
        Engine.update(unit);
    }

    /** Gives bound the size of source. */
    public static void updateBounds(Unit source, Unit bound) {
        if (bound == null) {
            return;
        }
        Engine.setSize(Engine.getWidth(source), source.result, bound);
    }

    /** Moves the option's marker to the entry in intSlots[4]. */
    public static void updateSelection(Unit unit) {
        Unit option = (Unit) unit.slots[2];
        Unit list = (Unit) unit.slots[1];
        Unit entry = getChild(option.intSlots[4], list);
        Unit marker = (Unit) unit.slots[3];
        Engine.setPosition(marker.cursor, Engine.getY(entry), marker);
    }

    /** Row bounds of a slot: the slot's frame goes back to the grid origin. */
    public static void resetCellBounds(int slot, Unit board) {
        Unit cell = ((Unit[]) board.slots[16])[slot];
        Engine.setPosition(board.count, board.priority, cell);
    }

    /** The state unit moves to the translated text of the node's current entry. */
    public static void translate(Unit node) {
        ByteText text = new ByteText(loadEntry(44));
        Board.showDefaultText(text, 6, (Unit) node.slots[0]);
        Dispatcher.setSoftKeys(11, 93, 12, 94, node);
    }

    /**
     * Saves the game: the settings (kind 174), the frame (kind 225) and the session's pair go into
     * entries 0, 1 and 2 of the first store, which fit them (51, 37 and 13 bytes) and are marked
     * changed, then the two record stores (kind 86) of the store holder (kind 63) are written.
     */
    public static void saveGame(Unit root) {
        Unit data = (Unit) root.slots[9];
        Unit stores = (Unit) data.slots[5];
        // An entry is written from its start: a save (writeNode of kind 39) seeks it to 0.
        writeNode(Dispatcher.getItem(0, (Unit) stores.slots[0]), (Unit) data.slots[15]);
        writeNode(Dispatcher.getItem(1, (Unit) stores.slots[0]), (Unit) data.slots[16]);
        resetSelection((Unit) data.slots[12]);
        Engine.openOrSaveStore(1, (Unit) stores.slots[0]);
        Engine.openOrSaveStore(1, (Unit) stores.slots[1]);
    }

    /** Merges source into target: target adds the source's value and the source is emptied. */
    public static void merge(Unit source, Unit target, Unit board) {
        target.intSlots[0] += source.intSlots[0];
        source.intSlots[0] = 0;
        source.intSlots[5] = 0;
        Board.enqueue(board);
    }

    /**
     * The focus chain in dst.slots[4] changed from the chain at oldHead to the one at newHead; delta
     * is the new length minus the old. The nodes that only the old chain holds lose the focus and
     * those that only the new one holds gain it: each is sent -128 with 0 or 1, which a list takes
     * to show or hide its arrows (handleEvent). Both chains end at the root.
     */
    public static void transfer(Unit oldHead, Unit newHead, int delta) {
        for (; delta > 0; delta--, newHead = Board.getParent(newHead)) {
            Board.handleEvent(newHead, -128, 1, newHead);
        }
        for (; delta < 0; delta++, oldHead = Board.getParent(oldHead)) {
            Board.handleEvent(oldHead, -128, 0, oldHead);
        }
        for (; oldHead != newHead; oldHead = Board.getParent(oldHead), newHead = Board.getParent(newHead)) {
            Board.handleEvent(oldHead, -128, 0, oldHead);
            Board.handleEvent(newHead, -128, 1, newHead);
        }
        Dispatcher.refresh();
    }

    /**
     * Tints a node: every colour rectangle (kind 83) in it, the node itself or any node below it,
     * takes the colour 0xRRGGBB.
     */
    public static void setTint(int color, Unit node) {
        if (node.stateFlag == 83) {
            Dispatcher.setColor(color, node);
            return;
        }
        int count = countChildren(node);
        for (int i = 0; i < count; i++) {
            setTint(color, Board.getNodeAt(i, node));
        }
    }
}
