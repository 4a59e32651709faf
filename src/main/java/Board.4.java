import java.util.Vector;

public class Board
{
	int     count        ;
	boolean dirty        ;
	int     count2       ;
	public static void decodeStep( Unit source, Unit unit )
	{
		while( true )
		{
			switch( unit.stateFlag )
			{
				case 18:
				{
					Unit loaded = Engine.loadArrays( source, (Unit) unit.slots[0] );
					unit.slots[0] = loaded;
					return;
				}
				case 21:
				{
					unit.slots[2] = null;
					Engine.copyStyleFlags( source, unit );
					Unit value = (Unit) Dispatcher.readValue( (byte) 37, true, source );
					unit.slots[3] = value;
					int tile = Dispatcher.readInt( source );
					unit.intSlots[0] = tile;
					Dispatcher.selectTile( unit.intSlots[0], unit );
					return;
				}
				case 29:
				{
					Dispatcher.readFlagHeader( source, unit );
					short[] arrayData = (short[]) Dispatcher.readValue( (byte) 89, false, source );
					unit.slots[2] = arrayData;
					return;
				}
				case 42:
				{
					loadBoardState( source, unit );
					int flagIndex = Dispatcher.readInt( source );
					unit.shortSlots[3] = Dispatcher.readByte( source );
					if( flagIndex >= 0 )
					{
						Helper.setFlagAndRefresh( flagIndex, false, unit );
					}
					return;
				}
				case 51:
				{
					Unit frameSet = (Unit) Dispatcher.readValue( (byte) 112, true, source );
					unit.slots[4] = frameSet;
					Unit frameTarget = (Unit) Dispatcher.readValue( (byte) 37, true, source );
					unit.slots[3] = frameTarget;
					Unit frames;
					if( ( frames = (Unit) unit.slots[4] ) instanceof Unit && isKind( frames.stateFlag, (short) 91 ) )
					{
						( (Unit) unit.slots[3] ).slots[1] = (short[]) ( (Unit) unit.slots[4] ).slots[2];
						short[] arrayData = (short[]) ( (Unit) unit.slots[3] ).slots[1];
						int entryCount = ( (short[]) ( (Unit) unit.slots[3] ).slots[1] ).length >> 3;
						Unit frameData;
						// build the id-to-entry lookup table once
						if( ( (short[]) ( frameData = (Unit) unit.slots[4] ).slots[3] )[1] == 0 )
						{
							int first = arrayData[7] & 255;
							int last = arrayData[( entryCount - 1 << 3 ) + 7] & 255;
							short[] lookup = (short[]) frameData.slots[3];
							for( int id = first; id <= last; id++ )
							{
								lookup[id + 2 - first] = -1;
							}
							for( int entry = 0; entry < entryCount; entry++ )
							{
								lookup[2 + ( arrayData[( entry << 3 ) + 7] & 255 ) - first] = (short) entry;
							}
							lookup[0] = (short) first;
							lookup[1] = (short) ( last - first + 1 );
						}
					}

					unit.slots[0] = (Unit) Dispatcher.readValue( (byte) 67, true, source );
					unit.slots[2] = (Unit) Dispatcher.readValue( (byte) 67, true, source );
					if( (Unit) unit.slots[2] != null )
					{
						unit.cursor = Dispatcher.readByte(source);
						unit.mask = Dispatcher.readByte(source);
					}
					unit.slots[1] = (Unit) Dispatcher.readValue( (byte) 67, true, source );
					if( (Unit) unit.slots[1] != null )
					{
						unit.active = Dispatcher.readByte(source);
						unit.result = Dispatcher.readByte(source);
					}
					return;
				}
				case 83:
					copyHeader( source, unit );
					Dispatcher.readTriple( source, (short[]) unit.slots[2] );
					return;
				case 89:
				{
					copyHeader( source, unit );
					unit.slots[6] = null;
					Asset asset = (Asset) Dispatcher.readValue( (byte) 35, false, source );
					unit.slots[6] = asset;
					int size = Helper.sizeOf( ( (Asset) unit.slots[6] ).data );
					unit.intSlots[0] = size;
					Unit frame = (Unit) Dispatcher.readValue( (byte) 36, false, source );
					unit.slots[3] = frame;
					unit.shortSlots[0] = Dispatcher.readByte(source);
					short frameCount;
					if( ( frameCount = Engine.readVarint( source ) ) > 1 )
					{
						unit.slots[4] = new Unit[frameCount];
						( (Unit[]) unit.slots[4] )[0] = (Unit) unit.slots[3];
						for( int frameIndex = 1; frameIndex < frameCount; frameIndex++ )
						{
							( (Unit[]) unit.slots[4] )[frameIndex] = (Unit) Dispatcher.readValue( (byte) 36, false, source );
						}
						Helper.simplifyTags( unit );
					}
					unit.priority = hasPending( source ) ? ( (short) 1 ) : ( (short) 0 );
					if( unit.priority != 0 )
					{
						copyPool( unit );
					}
					Engine.readVarint( source );
					unit.phase = hasPending( source ) ? ( (short) 1 ) : ( (short) 0 );
					Helper.encodeBlock( unit );
					return;
				}
				case 96:
					Dispatcher.readFlagHeader( source, unit );
					return;
				case 101:
				{
					Unit buffer = (Unit) Dispatcher.readValue( (byte) 21, true, source );
					unit.result = buffer.result;
					unit.active = buffer.active;
					Helper.releaseBuffer( buffer, (Unit) Dispatcher.readValue( (byte) 33, false, source ), unit );
					unit.slots[2] = buffer;
					return;
				}
				case 129:
				{
					String mimeType;
					switch( Dispatcher.readInt( source ) )
					{
						case 0:
							mimeType = "audio/x-wav";
							break;
						case 1:
							mimeType = "audio/midi";
							break;
						case 2:
							mimeType = "Undefined";
							break;
						case 3:
							mimeType = "";
							break;
						case 4:
							mimeType = "audio/aac";
							break;
						case 5:
							mimeType = "audio/x-tone-seq";
							break;
						case 6:
							mimeType = "application/x-smaf";
							break;
						case 7:
							mimeType = "text/x-imelody";
							break;
						case 8:
							mimeType = "audio/mpeg";
							break;
						case 9:
							mimeType = "Undefined";
							break;
						case 10:
							mimeType = "audio/amr";
							break;
						case 11:
							mimeType = "Undefined";
							break;
						case 12:
							mimeType = "Undefined";
							break;
						default:
							mimeType = "Undefined";
							break;
					}
					unit.slots[0] = new Unit( 18 );
					( (Unit) unit.slots[0] ).slots[1] = mimeType;
					// continue decoding with the newly created child
					unit = (Unit) unit.slots[0];
					continue;
				}
				case 131:
					loadBoardState( source, unit );
					return;
				case 142:
					Dispatcher.readHeader( source, unit );
					unit.slots[4] = (Unit) Dispatcher.readValue( (byte) 67, true, source );
					unit.shortSlots[1] = hasPending( source ) ? ( (short) 1 ) : ( (short) 0 );
					unit.shortSlots[4] = Dispatcher.readByte( source );
					unit.shortSlots[5] = Engine.readVarint( source );
					return;
				case 157:
				{
					short[] table = (short[]) Dispatcher.readValue( (byte) 52, false, source );
					unit.slots[1] = table;
					Unit buffer = (Unit) Dispatcher.readValue( (byte) 21, true, source );
					unit.slots[0] = buffer;
					return;
				}
				case 160:
				{
					int dataLength = Dispatcher.readInt( source );
					short paletteCount = Engine.readVarint( source );
					short extraLength = Engine.readVarint( source );
					boolean keepData = hasPending( source );
					int headerSize = 33;
					int paletteSize = paletteCount * 3;
					if( paletteCount > 0 )
					{
						paletteSize += 12;
						headerSize = paletteSize + 33;
					}
					if( extraLength > 0 )
					{
						headerSize += extraLength + 12;
						dataLength -= extraLength + 4;
					}
					// assemble the image buffer from the header and data chunks
					byte[] imageData = new byte[headerSize + ( dataLength + 4 - 21 + 10 + 4 )];
					int offset = readBytes( source, 17, imageData, Helper.writeUtf16( "", imageData, 0 ) ) + paletteSize;
					if( extraLength > 0 )
					{
						int pos = offset;
						imageData[pos++] = (byte) 0;
						imageData[pos++] = (byte) 0;
						imageData[pos++] = (byte) ( extraLength >>> 8 );
						imageData[pos++] = (byte) extraLength;
						offset = readBytes( source, extraLength + 4, imageData, Helper.writeUtf16( "", imageData, pos ) );
					}
					Helper.writeUtf16( "", imageData, readBytes( source, dataLength - 21, imageData, Helper.writeUtf16( "", imageData, readBytes( source, 4, imageData, offset ) ) ) );
					Unit palette;
					if( ( palette = (Unit) Dispatcher.readValue( (byte) 33, false, source ) ) != null )
					{
						Dispatcher.loadImage( imageData, Engine.getData( palette ), unit );
					}
					else
					{
						Dispatcher.loadImage( imageData, null, unit );
					}
					if( !keepData )
					{
						imageData = null;
					}
					unit.slots[0] = imageData;
					return;
				}
				case 192:
					copyHeader( source, unit );
					return;
				case 212:
					Engine.copyStyleFlags( source, unit );
					return;
				case 215:
				{
					unit.intSlots[1] = Dispatcher.readInt( source );
					int wordCount;
					byte[] raw;
					Engine.readBytes( raw = new byte[( wordCount = unit.intSlots[1] ) << 2], 0, wordCount << 2, (Unit) source.slots[1] );
					int[] words = new int[wordCount];
					int wordIndex = 0;
					int pos = 0;
					int end = wordCount << 2;
					// pack each four bytes into one big-endian int
					while( pos < end )
					{
						int high = ( raw[pos + 1] & 255 ) << 16 | raw[pos] << 24 | ( raw[pos + 2] & 255 ) << 8;
						words[wordIndex] = high | raw[pos + 3] & 255;
						pos += 4;
						wordIndex++;
					}
					unit.slots[0] = words;
					return;
				}
				case 226:
				{
					int selection = Dispatcher.readInt( source );
					unit.intSlots[2] = selection;
					unit.result = hasPending( source ) ? ( (short) 1 ) : ( (short) 0 );
					unit.intSlots[1] = Dispatcher.readInt( source );
					Vector list = (Vector) unit.slots[0];
					int size = Dispatcher.readInt( source );
					list.removeAllElements();
					list.ensureCapacity( size );
					for( int entry = 0; entry < size; entry++ )
					{
						list.addElement( (Unit) Dispatcher.readValue( (byte) 0, true, source ) );
					}
					unit.active = 0;
					return;
				}
				default:
					Dispatcher.readHeader( source, unit );
					return;
			}
		}
	}
	public static void paintCells(int index, Unit unit)
	{
		short type = unit.stateFlag;
		if( type == 8 || type == 71 )
		{
			Dispatcher.clearPending( unit );
		}
		else
		{
			Dispatcher.clearPending( unit );
		}
		if( unit.intSlots[2] != index )
		{
			unit.intSlots[2] = index;
			type = unit.stateFlag;
			if( type == 8 || type == 71 )
			{
				Dispatcher.updateBounds( index, unit );
				Unit unit2 = (Unit)unit.slots[22];
				short xx = ((short) -(Helper.getSlotWidth( unit ) - ((Unit)unit.slots[12]).cursor % Helper.getSlotWidth( unit )) );
				short yy = ((short) -(cellSize( unit ) - Engine.getY( ((Unit)unit.slots[12]) ) % cellSize( unit )) );
				Engine.setPosition( xx, yy, unit2 );
			}
			else
			{
				Dispatcher.updateBounds( index, unit );
			}
		}
		type = unit.stateFlag;
		if( type == 179 )
		{
			for( int row = 0; row < ((Unit)unit.slots[5]).intSlots[0]; ++row )
			{
				for( int col = 0; col < ((Unit)unit.slots[5]).intSlots[3]; ++col )
				{
					int indexData = Helper.lookupIndex( col, row, (Unit) unit.slots[5] );
					if( isDefined( indexData, unit ) )
					{
						int indexNode = col + row * ((Unit) unit.slots[5]).intSlots[3];
						if( Dispatcher.isValidCell( col, row, index, unit ) )
						{
							Unit unitCopy = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11];
							if( Helper.isFlagEnabled( index, unitCopy ) )
							{
								Helper.setVisibleRecursive( false, ((Unit[]) unit.slots[24])[indexNode] );
								Dispatcher.writeTriple( (short[])unit.slots[31], ((Unit[]) unit.slots[8])[indexNode] );
								Helper.setVisibleRecursive( true, ((Unit[]) unit.slots[8])[indexNode] );
							}
							else
							{
								Engine.attachChild( (Unit) unit.slots[14], ((Unit[]) unit.slots[24])[indexNode] );
								Helper.setVisibleRecursive( true, ((Unit[]) unit.slots[24])[indexNode] );
								Helper.setVisibleRecursive( false, ((Unit[]) unit.slots[8])[indexNode] );
							}
						}
						else
						{
							Unit unitCopy2 = (Unit) ((Unit) Engine.getGameRoot().slots[9]).slots[11];
							indexData = Helper.lookupIndex( col, row, (Unit) unit.slots[5] );
							if( Helper.isFlagEnabled( indexData, unitCopy2 ) )
							{
								Helper.setVisibleRecursive( false, ((Unit[]) unit.slots[24])[indexNode] );
								Unit unitCopy3 = ((Unit[]) unit.slots[8])[indexNode];
								Dispatcher.writeTriple( Helper.makeShortVec3( 255, 255, 255 ), unitCopy3 );
								Helper.setVisibleRecursive( true, ((Unit[]) unit.slots[8])[indexNode] );
							}
							else
							{
								Engine.attachChild( (Unit) unit.slots[13], ((Unit[]) unit.slots[24])[indexNode] );
								Helper.setVisibleRecursive( true, ((Unit[]) unit.slots[24])[indexNode] );
								Helper.setVisibleRecursive( false, ((Unit[]) unit.slots[8])[indexNode] );
							}
						}
					}
				}
			}
		}
		else if( type != 45 && unit.shortSlots[2] == 0 )
		{
			for( int row = 0; row < ((Unit)unit.slots[5]).intSlots[0]; ++row )
			{
				for( int col = 0; col < ((Unit)unit.slots[5]).intSlots[3]; ++col )
				{
					if( Dispatcher.isValidCell( col, row, index, unit ) )
					{
						Engine.appendNode( (Unit) unit.slots[12], ((short) (col * Helper.getSlotWidth( unit ) + unit.count)), ((short) (row * cellSize( unit ) + unit.priority)), Helper.getSlotWidth( unit ), cellSize( unit ), getTable( unit ), unit );
					}
				}
			}
		}
		for( int rowCopy = 0; rowCopy < ((Unit)unit.slots[5]).intSlots[0]; ++rowCopy )
		{
			for( int colCopy = 0; colCopy < ((Unit)unit.slots[5]).intSlots[3]; ++colCopy )
			{
				if( Dispatcher.isValidCell( colCopy, rowCopy, index, unit ) )
				{
					if( !Dispatcher.isValidCell( colCopy - 1, rowCopy, index, unit ) &&
							( !isFlagAt( colCopy - 1, rowCopy, (Unit) unit.slots[5] ) || !isFlagAt( colCopy, rowCopy, (Unit) unit.slots[5] ) ) )
					{
						Dispatcher.drawCell( colCopy, rowCopy, 2, unit );
						Engine.appendNode( (Unit) unit.slots[12],
								((short) (colCopy * Helper.getSlotWidth( unit ) + unit.count - Engine.pieceKind( unit ) / 2)),
								((short) (rowCopy * cellSize( unit ) + unit.priority - Engine.pieceKind( unit ) / 2)), Engine.pieceKind( unit ),
								((short) (cellSize( unit ) + Engine.pieceKind( unit ))), Helper.makeShortVec3( 255, 255, 255 ), unit );
					}
					if( !Dispatcher.isValidCell( colCopy + 1, rowCopy, index, unit ) &&
							( !isFlagAt( colCopy + 1, rowCopy, (Unit) unit.slots[5] ) || !isFlagAt( colCopy, rowCopy, (Unit) unit.slots[5] ) ) )
					{
						Dispatcher.drawCell( colCopy, rowCopy, 3, unit );
						Engine.appendNode( (Unit) unit.slots[12], ((short) (colCopy * Helper.getSlotWidth( unit ) + unit.count +
								Helper.getSlotWidth( unit ) - Engine.pieceKind( unit ) / 2)), ((short) (rowCopy * cellSize( unit ) + unit.priority -
								Engine.pieceKind( unit ) / 2)), Engine.pieceKind( unit ), ((short) (cellSize( unit ) + Engine.pieceKind( unit ))), Helper.makeShortVec3( 255, 255, 255 ), unit );
					}
					if( !Dispatcher.isValidCell( colCopy, rowCopy - 1, index, unit ) &&
							( !isFlagAt( colCopy, rowCopy - 1, (Unit) unit.slots[5] ) || !isFlagAt( colCopy, rowCopy, (Unit) unit.slots[5] ) ) )
					{
						Dispatcher.drawCell( colCopy, rowCopy, 0, unit );
						Engine.appendNode( (Unit) unit.slots[12],
								((short) (colCopy * Helper.getSlotWidth( unit ) + unit.count - Engine.pieceKind( unit ) / 2)),
								((short) (rowCopy * cellSize( unit ) + unit.priority - Engine.pieceKind( unit ) / 2)),
								((short) (Helper.getSlotWidth( unit ) + Engine.pieceKind( unit ))), Engine.pieceKind( unit ),
								Helper.makeShortVec3( 255, 255, 255 ), unit );
					}
					if( !Dispatcher.isValidCell( colCopy, rowCopy + 1, index, unit ) &&
							( !isFlagAt( colCopy, rowCopy + 1, (Unit) unit.slots[5] ) || !isFlagAt( colCopy, rowCopy, (Unit) unit.slots[5] ) ) )
					{
						Dispatcher.drawCell( colCopy, rowCopy, 1, unit );
						Engine.appendNode( (Unit) unit.slots[12], ((short) (colCopy * Helper.getSlotWidth( unit ) + unit.count -
								Engine.pieceKind( unit ) / 2)), ((short) (rowCopy * cellSize( unit ) + unit.priority + cellSize( unit ) -
								Engine.pieceKind( unit ) / 2)), ((short) (Helper.getSlotWidth( unit ) + Engine.pieceKind( unit ))),
								Engine.pieceKind( unit ), Helper.makeShortVec3( 255, 255, 255 ), unit );
					}
					type = unit.stateFlag;
					if( type == 8 || type == 71 )
					{
						if( isFlagAt( colCopy, rowCopy, (Unit) unit.slots[5] ) )
						{
							int offsetX;
							int offsetY;
							boolean getPixel;
							if( isFlagAt( colCopy, rowCopy + 1, (Unit) unit.slots[5] ) &&
									!Dispatcher.isValidCell( colCopy, rowCopy + 1, index, unit ) )
							{
								offsetX = 0;
								offsetY = cellSize( unit );
								getPixel = true;
							}
							else if( isFlagAt( colCopy, rowCopy - 1, (Unit) unit.slots[5] ) &&
									!Dispatcher.isValidCell( colCopy, rowCopy - 1, index, unit ) )
							{
								getPixel = true;
								offsetX = 0;
								offsetY = 0;
							}
							else if( isFlagAt( colCopy - 1, rowCopy, (Unit) unit.slots[5] ) &&
									!Dispatcher.isValidCell( colCopy - 1, rowCopy, index, unit ) )
							{
								getPixel = false;
								offsetX = 0;
								offsetY = Engine.pieceKind( unit ) / 2;
							}
							else
							{
								if( !isFlagAt( colCopy + 1, rowCopy, (Unit) unit.slots[5] ) ||
										Dispatcher.isValidCell( colCopy + 1, rowCopy, index, unit ) )
								{
									continue;
								}
								getPixel = false;
								offsetX = Helper.getSlotWidth( unit );
								offsetY = Engine.pieceKind( unit ) / 2;
							}
							Engine.appendNode( (Unit) unit.slots[12], ((short) (colCopy * Helper.getSlotWidth( unit ) + unit.count +
									offsetX + ((!getPixel) ? (-4) : Engine.pieceKind( unit )) / 2)), ((short) (rowCopy *
									cellSize( unit ) + unit.priority + offsetY - ((!getPixel) ? 0 : 4) / 2)),
									((short) ((!getPixel) ? 4 : 1)), ((short) ((!getPixel) ? 1 : 4)),
									Helper.makeShortVec3( 255, 255, 255 ), unit );
							Engine.appendNode( (Unit) unit.slots[12], ((short) ((colCopy + ((!getPixel) ? 0 : 1)) *
									Helper.getSlotWidth( unit ) + unit.count + offsetX - ((!getPixel) ? 4 : Engine.pieceKind( unit )) / 2)),
									((short) ((rowCopy + ((!getPixel) ? 1 : 0)) * cellSize( unit ) + unit.priority + offsetY - 2)), ((short) ((!getPixel) ? 4 : 1)),
									((short) ((!getPixel) ? 1 : 4)), Helper.makeShortVec3( 255, 255, 255 ), unit );
							Engine.appendNode( (Unit) unit.slots[12], ((short) (colCopy * Helper.getSlotWidth( unit ) + unit.count + offsetX)),
									((short) (rowCopy * cellSize( unit ) + unit.priority + offsetY)), ((short) ((!getPixel) ? 1 : Helper.getSlotWidth( unit ))),
									((short) ((!getPixel) ? cellSize( unit ) : 1)), Helper.makeShortVec3( 255, 255, 255 ), unit );
						}
					}
				}
			}
		}
		Dispatcher.drawFrame( unit );
	}
	public static Object readSlot( int slotIndex, Unit unit )
	{
		// -1 means take the next slot and advance the cursor
		if( slotIndex == -1 )
		{
			int idx1 = unit.intSlots[1];
			unit.intSlots[1] = idx1 + 1;
			slotIndex = idx1;
		}
		Object obj2 = ((Object[]) unit.slots[3])[slotIndex];
		return obj2;
	}
	public static void clearOverlay()
	{
		Unit root = Engine.getGameRoot();
		if( root.shortSlots[2] == 0 )
		{
			Unit unit2 = (Unit) root.slots[5];
			if( unit2 != null )
			{
				Engine.scanChain( unit2, -115, -1, unit2 );
			}
			root.shortSlots[2] = 1;
		}
	}
	public static int indexOfEntry( Unit entry )
	{
		boolean found = false;
		int index = -1;
		Unit target = getTarget( entry );
		if( target != null )
		{
			short count = Helper.countChildren( target );
			for( int i = 0; i < count && !found; ++i )
			{
				if( getNodeAt( i, target ) == entry )
				{
					index = i;
					found = true;
				}
			}
		}
		return index;
	}
}
