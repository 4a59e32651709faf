import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public class Helper
{
	Controller controller;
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
	private Context context;

	public Helper()
	{
	}

	public static ByteText loadEntry( int id )
	{
		// The sprite is used for this single read only and is handed to freeTree before the entry
		// is returned.
		final Unit arr = Dispatcher.getSprite(5079195);
		final ByteText soft = (ByteText) Board.readSlot( id, (Unit) arr.slots[0] );
		Engine.freeTree( arr );
		return soft;
	}

	public static Unit findMatch( Unit[] items, int count, ByteText name )
	{
		// Only the first count entries are scanned, and count must not exceed items.length. Null
		// entries are skipped, the first match wins, and null means no match.
		for ( int i = 0; i < count; i++ )
		{
			Unit item2;
			if ( ( item2 = items[ i ] ) != null && Board.sameKey( name, (ByteText) item2.slots[1] ) )
			{
				return item2;
			}
		}
		return null;
	}

	public static boolean isPressed( int index )
	{
		return Engine.testFlag( index, (Unit) ( (Unit) Engine.getGameRoot().slots[9] ).slots[6] );
	}

	public static void assignSlot( Unit[] items, int i, int index, Unit source )
	{
		Engine.attachChild( (Unit) Board.readSlot( index, (Unit) source.slots[6] ), items[i] );
	}

	public static void setClipRect( int x, int y, int width, int height, Unit item )
	{
		( (Graphics) item.slots[1] ).setClip( x, y, width, height );
	}

	public static int getCellSize( Unit item )
	{
		return ( (Unit) ( (Unit) item.slots[9] ).slots[14] ).intSlots[0];
	}

	public static boolean isFlagEnabled( int index, Unit item )
	{
		return Board.findById( index, (Unit) item.slots[10] ).active != 0;
	}

	public static void setFlagAndRefresh( int index, boolean value, Unit item )
	{
		selectItem( index, value, false, true, item );
	}

	// The table at slot 0 holds entries of three ints each.
	private static int getTripletValue( Unit item, int index )
	{
		// Index 2 reads element 6, the first int of the third entry.
		return ( (int[]) item.slots[0] )[ index * 3 ];
	}

	public static Unit getChildNode( int index, Unit item )
	{
		final Unit node = Board.getNodeAt( 1, (Unit) item.slots[2] );
		return Board.getNodeAt( Engine.toNodeIndex( index ), node );
	}

	// Walks up the parent chain to the node of type 142.
	public static short findAncestorValue( Unit item )
	{
		// The node passed in is checked first, then each parent through slot 0; a node of type 142
		// must be on that chain, because the loop has no other stop.
		for ( ; item.stateFlag != 142; item = (Unit) item.slots[0] )
		{
		}
		return item.shortSlots[5];
	}

	public static void releasePlayer( Unit item )
	{
		// endUpdate sits outside the try, so it runs even when the removal or deallocate throws.
		// If removeChild throws, deallocate is skipped and the error is dropped.
		Dispatcher.beginUpdate();
		try
		{
			Dispatcher.removeChild( item, (Unit) Dispatcher.getPlayerRoot().slots[0] );
			( (Player) item.slots[2] ).deallocate();
		}
		catch ( Throwable throwable )
		{
		}
		Engine.endUpdate();
	}

	public static void resetMarkedCells( int row, Unit item )
	{
		// Only the first twelve cells of the row are checked, so the row must hold at least
		// twelve. Cells equal to 100 become 1, and all others are left as they are.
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
		// Cases that end in continue move on to a linked node inside this loop instead of
		// recursing. Only side branches recurse, so long chains keep the stack shallow. Each
		// linked node must be non-null.
		while ( true )
		{
			switch ( item.stateFlag )
			{
			// These types have nothing to resolve.
			case 105:
			case 185:
			{
				return;
			}
			case 72:
			{
				item.slots[9] = ( Unit )

				Board.readSlot( 0, (Unit) item.slots[6] );
				( (Unit) item.slots[6] ).intSlots[1] = 3;
				// Slot 11 is fully resolved before the walk moves on to slot 10.
				processState( (Unit) item.slots[11] );
				item = (Unit) item.slots[10];
				continue;

			}
			case 141:
			{
				linkSuccessors( item );
				item = (Unit) item.slots[15];
				continue;

			}
			case 45:
			{
				Engine.initTables( item );
				return;
			}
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
			case 201:
			{
				item.slots[2] = ( Unit )

				Board.readSlot( 1, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				item.slots[10] = ( Unit )

				Board.readSlot( 2, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				item.slots[8] = ( Unit )

				Board.readSlot( 3, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				// Both values are a percentage of the X of slot 10, multiplied before dividing so
				// nothing is lost early. For example, 50 with an X of 240 gives 120. The result is
				// truncated, then narrowed to short.
				item.scaledValue = (short) ( ( (Integer) Board.readSlot( 4, (Unit) ( (Unit) item.slots[1] ).slots[0] ) ).intValue() * Engine.getX( (Unit) item.slots[10] ) / 100 );
				item.result = (short) ( ( (Integer) Board.readSlot( 5, (Unit) ( (Unit) item.slots[1] ).slots[0] ) ).intValue() * Engine.getX( (Unit) item.slots[10] ) / 100 );
				processState( (Unit) item.slots[5] );
				// The count in entry 7 sizes the array, and its entries follow from entry 8. A
				// count of 3 reads entries 8, 9 and 10. A count of 0 leaves an empty array.
				item.intSlots[1] = ( (Integer) Board.readSlot( 7, (Unit) ( (Unit) item.slots[1] ).slots[0] ) ).intValue();
				item.slots[14] = new Unit[item.intSlots[ 1 ]];
				for ( int i = 0; i < item.intSlots[ 1 ]; i++ )
				{
					( (Unit[]) item.slots[14] )[ i ] = ( Unit )

					Board.readSlot( 8 + i, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				}
				// Slots 7 and 6 are optional; when they are null, their step is skipped.
				if ( (Unit) item.slots[7] != null )
				{
					Board.refreshCurrent( item );
				}
				if ( (Unit) item.slots[6] != null )
				{
					item.slots[12] = ( Unit )

					Board.readSlot( 2, (Unit) ( (Unit) item.slots[6] ).slots[0] );
					item.slots[13] = ( Unit )

					Board.readSlot( 3, (Unit) ( (Unit) item.slots[6] ).slots[0] );
				}
				item = (Unit) item.slots[4];
				continue;

			}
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
				initSuccessorPair( item );
				return;
			}
			case 175:
			{
				item.slots[9] = ( Unit )

				Board.readSlot( 0, (Unit) item.slots[6] );
				( (Unit) item.slots[6] ).intSlots[1] = 3;
				processState( (Unit) item.slots[10] );
				// The arrays at slots 11 and 13 must already hold three entries, and those at
				// slots 12 and 15 must hold four. applyIfSelect runs only for the first entry, and
				// before its setSize.
				for ( int i = 0; i < 3; i++ )
				{
					( (Unit[]) item.slots[11] )[ i ] = ( Unit )

					Board.readSlot( 4 + i, (Unit) item.slots[6] );
					if ( i == 0 )
					{
						applyIfSelect( (Unit) Board.readSlot( 3, (Unit) item.slots[6] ), (Unit) ( (Unit[]) item.slots[11] )[ 0 ].slots[2] );
					}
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
				// Slot 7 must already hold an array of at least eight entries, filled from entries
				// 5 to 12.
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
			case 43:
			{
				Dispatcher.initLayers( item );
				item.slots[17] = ( Unit )

				Board.readSlot( 3, (Unit) item.slots[6] );
				item.slots[16] = ( Unit )

				Board.readSlot( 4, (Unit) item.slots[6] );
				// The new Unit wrapping node 2 of slot 16 is stored in slot 15 and then resolved
				// by the next pass of the loop.
				item.slots[15] = new Unit( Board.getNodeAt( 2, (Unit) item.slots[16] ), 15 );
				item = (Unit) item.slots[15];
				continue;
			}
			case 143:
			{
				// Entries come in groups of three: entry 3i goes to slot 4, and entries 3i+1 and
				// 3i+2 go to slot 3. For i = 2 that is entries 6, then 7 and 8.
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
			case 84:
			case 146:
			case 228:
			{
				item.slots[2] = ( Unit )

				Board.readSlot( 0, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				return;
			}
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
				// The child is taken off the table before it is hidden. All twelve entries of slot
				// 16 are then resolved one by one.
				final Unit child = (Unit) item.slots[21];
				Dispatcher.removeChild( Board.getTable( item ), child );
				setVisibleRecursive( false, (Unit) item.slots[21] );
				item.slots[23] = ( Unit )

				Board.readSlot( 1, (Unit) ( (Unit) item.slots[19] ).slots[0] );
				for ( int i = 0; i < 12; i++ )
				{
					processState( (Unit) ( (Unit[]) item.slots[16] )[ i ] );
				}
				processState( (Unit) item.slots[18] );
				processState( (Unit) item.slots[17] );
				for ( int i = 0; i < 4; i++ )
				{
					( (Unit[]) item.slots[25] )[ i ] = ( Unit )

					Board.readSlot( i, (Unit) ( (Unit) item.slots[20] ).slots[0] );
				}
				return;
			}
			case 88:
			case 223:
			case 133:
			{
				item.slots[9] = ( Unit )

				Board.readSlot( 0, (Unit) item.slots[6] );
				( (Unit) item.slots[6] ).intSlots[1] = 3;
				return;
			}
			case 208:
			{
				initSuccessorPair( item );
				item.slots[18] = ( Unit )

				Board.readSlot( 9, (Unit) item.slots[6] );
				final Unit source = (Unit) ( (Unit) item.slots[16] ).slots[0];
				item.slots[17] = ( Unit )

				Board.readSlot( 0, source );
				Dispatcher.insertChild( (Unit) item.slots[18], (Unit) item.slots[17] );
				// A tie takes orientation 8. The comparison runs after insertChild, so it sees the
				// values after insertion.
				if ( ( (Unit) item.slots[18] ).result < ( (Unit) item.slots[17] ).result )
				{
					Board.setOrientation( (Unit) item.slots[17], 2 );
				}
				else
				{
					Board.setOrientation( (Unit) item.slots[17], 8 );
				}
				final Unit moved = (Unit) item.slots[17];
				// The Y shift of 9 is applied after the orientation is set.
				Engine.setPosition( ( (Unit) item.slots[17] ).cursor, (short) ( Engine.getY( (Unit) item.slots[17] ) + 9 ), moved );
				setVisibleRecursive( true, (Unit) item.slots[17] );
				applyIfSelect( (Unit) Board.readSlot( 2, source ), (Unit) ( (Unit) item.slots[17] ).slots[2] );
				return;
			}
			case 1:
			case 186:
			{
				item.slots[2] = ( Unit )

				Board.readSlot( 0, (Unit) ( (Unit) item.slots[1] ).slots[0] );
				// Slots 4 and 2 hold the same object, and node 1 is read through it.
				item.slots[4] = (Unit) item.slots[2];
				item.slots[3] = Board.getNodeAt( 1, (Unit) item.slots[4] );
				return;
			}
			case 104:
			{
				Dispatcher.initLayers( item );
				processState( (Unit) item.slots[14] );
				item = (Unit) item.slots[15];
				continue;
			}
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
			case 196:
			{
				item.slots[9] = ( Unit )

				Board.readSlot( 0, (Unit) item.slots[6] );
				( (Unit) item.slots[6] ).intSlots[1] = 3;
				item = (Unit) item.slots[10];
				continue;
			}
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
				linkSuccessors( item );
				item = (Unit) item.slots[15];
				continue;
			}
			case 74:
			{
				// Entries come in groups of four: entry 4i goes to slot 4, and entries 4i+2 and
				// 4i+3 go to slot 3. Entry 4i+1 is never read. For i = 1 that is entries 4, then 6
				// and 7.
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
			case 15:
			{
				item.slots[0] = Board.getNodeAt( 0, (Unit) item.slots[2] );
				return;
			}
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
				Board.initSlots2( item );
				return;
			}
			default:
			{
				// Unlisted types only link their successors. Types 141 and 189 do the same but
				// then go on with slot 15.
				linkSuccessors( item );
				return;
			}
			}
		}
	}

	public static void storeEntry( ByteText s, int id )
	{
		// The prefix is a single byte; its position in s and its length are passed along with the
		// entry for id + 67.
		final ByteText prefix = new ByteText( byteToBuffer( ( byte ) -77 ) );
		Board.drawRange( Dispatcher.indexOfBytes( prefix, s ), loadEntry( id + 67 ), stringLength( prefix.bytes ), s );
	}

}
