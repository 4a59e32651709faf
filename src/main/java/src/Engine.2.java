import java.util.Vector;
import javax.microedition.media.Player;

/**
 * Static helpers for node layout, text rendering, resource loading, media
 * playback and the product store. All methods here are static.
 */
public final class Engine {
	public static clue firstClue;
	public static Object sharedObject;
	public static Context context;
	public static clue secondClue;
	/** Whether to request a garbage collection before loading a resource. */
	public static boolean forceGc;
	public static int[] primaryTable;
	public static Node rootNode;
	/** Holds the queue of deferred resource loads in slot 6. */
	public static Node loader;
	public static int[] secondaryTable;
	public static int[] codes;
	public static boolean enabled = true;
	public static int[] values;

	/**
	 * Draws {@code count} characters of {@code text} starting at {@code start}
	 * (all remaining characters when negative), together with the block's
	 * background and its two attached child nodes.
	 */
	private static void renderText(Node target, ByteString text, short x, short y, short layer, int start, int count,
			Node block) {
		if ((Node) block.slots[0] != null) {
			Node background = (Node) block.slots[0];
			setBounds(x, y, layer,
					(short) (((byte[]) ((Node) block.slots[4]).slots[0])[1] - Helper.fontDescent((Node) block.slots[4])),
					background);
			drawNode(target, (Node) block.slots[0]);
		}
		Node font = (Node) block.slots[4];
		Node glyphs = (Node) block.slots[3];
		short penX = x;
		int remaining = count;
		// A count of 0 draws no characters, but the background and both child nodes are still
		// drawn.
		if (count != 0) {
			if (count < 0) {
				remaining = Helper.length(text.bytes) - start;
			}
			int pos = start;
			boolean first = true;
			// Fonts whose first metric byte is above 3 use the kerned path. It reads one character
			// ahead because the kerning pair needs both neighbours before the pen can advance.
			if (((byte[]) font.slots[0])[0] > 3) {
				// Kerned font: the pen advances by the pair table between neighbouring characters.
				int next = start + 1;
				byte raw = text.bytes[start];
				boolean last;
				if (remaining == 1) {
					last = true;
				} else {
					last = false;
				}
				// Characters are mapped with a flag set only for the final character of the run,
				// so the last one can map differently.
				byte current = Helper.mapChar(raw, last);
				for (; remaining > 1; remaining--) {
					byte previous = current;
					int index = next;
					next++;
					byte rawNext = text.bytes[index];
					boolean lastNext;
					if (remaining == 2) {
						lastNext = true;
					} else {
						lastNext = false;
					}
					byte mapped;
					current = mapped = Helper.mapChar(rawNext, lastNext);
					int glyph;
					// A mapped value of 0, or glyph index 255, is skipped and leaves the pen where
					// it is. The kerning pair is only applied after a drawn glyph.
					if (previous != 0 && (glyph = Core.glyphIndex(previous, font)) != 255) {
						// first stays true until a glyph has actually been drawn, not just until
						// the first character.
						penX = Ops.drawGlyph(glyphs, target, glyph, penX, y, first);
						first = false;
						int pair;
						if ((pair = Core.kerningIndex((short) previous, (short) mapped, font)) != -1) {
							penX += ((int[][]) font.slots[1])[pair][1];
						}
					}
				}
				int glyph;
				// The loop stops one short, so the final character is drawn here without any
				// kerning after it.
				if (current != 0 && (glyph = Core.glyphIndex(current, font)) != 255) {
					Ops.drawGlyph(glyphs, target, glyph, penX, y, first);
				}
			} else {
				do {
					int index = pos;
					pos++;
					byte raw = text.bytes[index];
					boolean last;
					if (remaining == 1) {
						last = true;
					} else {
						last = false;
					}
					byte mapped;
					int glyph;
					if ((mapped = Helper.mapChar(raw, last)) != 0 && (glyph = Core.glyphIndex(mapped, font)) != 255) {
						penX = Ops.drawGlyph(glyphs, target, glyph, penX, y, first);
						first = false;
					}
				} while (--remaining != 0);
			}
		}
		if ((Node) block.slots[2] != null) {
			// Each child gets its y offset and height from the block's own x/y and state/height
			// bytes, read as signed bytes.
			setBounds(x, (short) (y + (byte) block.x), layer, (byte) block.y, (Node) block.slots[2]);
			drawNode(target, (Node) block.slots[2]);
		}
		if ((Node) block.slots[1] != null) {
			setBounds(x, (short) (y + (byte) block.state), layer, (byte) block.height, (Node) block.slots[1]);
			drawNode(target, (Node) block.slots[1]);
		}
	}

	/**
	 * Replaces the panel in slot 19 with a new one built from the given variant.
	 */
	private static void buildPanel(int variant, Node panel) {
		int fresh;
		// This records whether slot 19 was empty before disposal. Only a replaced panel is
		// activated again, not the first one built.
		if ((Node) panel.slots[19] == null) {
			fresh = 1;
		} else {
			fresh = 0;
		}
		if ((Node) panel.slots[19] != null) {
			Core.dispose((Node) panel.slots[19]);
			panel.slots[19] = null;
		}
		// Variants other than those listed leave slot 19 empty.
		switch (variant) {
			case 1:
				{
					Node created = new Node(panel, (Node) panel.slots[10], (Node) panel.slots[17], (Node) panel.slots[12],
							(Node) panel.slots[18], (Node) panel.slots[11], (Node) panel.slots[15], 217);
					panel.slots[19] = created;
					break;
				}
			case 2:
				{
					Node created = new Node(panel, (Node) panel.slots[10], (Node) panel.slots[17], (Node) panel.slots[12],
							(Node) panel.slots[18], (Node) panel.slots[11], (Node) panel.slots[15], 76);
					panel.slots[19] = created;
					break;
				}
			case 4:
				{
					Node created = new Node(panel, (Node) panel.slots[10], (Node) panel.slots[17], (Node) panel.slots[12],
							(Node) panel.slots[15], (Node) panel.slots[14], (Node) panel.slots[11], 78);
					panel.slots[19] = created;
					break;
				}
			case 5:
				{
					Node created = new Node(panel, (Node) panel.slots[10], (Node) panel.slots[17], (Node) panel.slots[12],
							(Node) panel.slots[11], 117);
					panel.slots[19] = created;
					break;
				}
			case 9:
				{
					Node created = new Node(panel, (Node) panel.slots[10], (Node) panel.slots[17], (Node) panel.slots[12],
							(Node) panel.slots[11], 4);
					panel.slots[19] = created;
					break;
				}
			case 10:
				{
					Node created = new Node(panel, (Node) panel.slots[10], (Node) panel.slots[17], (Node) panel.slots[12],
							(Node) panel.slots[11], 139);
					panel.slots[19] = created;
					break;
				}
			case 11:
				{
					Node created = new Node(panel, (Node) panel.slots[10], (Node) panel.slots[17], (Node) panel.slots[12],
							(Node) panel.slots[16], (Node) panel.slots[15], (Node) panel.slots[11], 57);
					panel.slots[19] = created;
					break;
				}
			default:
				break;
		}
		Ops.init((Node) panel.slots[19]);
		Helper.relayout(panel);
		if (fresh == 0) {
			activate((Node) panel.slots[19]);
		}
	}

	/**
	 * Shows the parts of the panel that belong to its current mode and centres
	 * the two buttons when both are attached to the panel.
	 */
	public static void applyPanelMode(Node panel) {
		// Mode 0 leaves the panel unchanged. Mode 2 shows slots 18 and 9, and mode 1 shows slots
		// 17 and 8.
		if (panel.ints[2] != 0) {
			invalidate((Node) panel.slots[19]);
			boolean second;
			if (panel.ints[2] == 2) {
				second = true;
			} else {
				second = false;
			}
			Helper.setVisible(second, (Node) panel.slots[18]);
			Helper.setVisible(second, (Node) panel.slots[9]);
			boolean first;
			if (panel.ints[2] == 1) {
				first = true;
			} else {
				first = false;
			}
			Helper.setVisible(first, (Node) panel.slots[17]);
			Helper.setVisible(first, (Node) panel.slots[8]);
			// The text of slot 16 is copied into slot 15 before slot 16 is hidden.
			setText(new ByteString(Core.getText((Node) panel.slots[16])), (Node) panel.slots[15]);
			Helper.setVisible(false, (Node) panel.slots[16]);
			Helper.setVisible(false, (Node) panel.slots[10]);
			// The buttons are reparented only when neither is detached. Centring below needs both
			// under slot 19.
			if (!isDetached((Node) panel.slots[11]) && !isDetached((Node) panel.slots[12])) {
				Core.attach((Node) panel.slots[19], (Node) panel.slots[11]);
				Core.attach((Node) panel.slots[19], (Node) panel.slots[12]);
			}
			if (Ops.getParent((Node) panel.slots[11]) == (Node) panel.slots[19]
					&& Ops.getParent((Node) panel.slots[12]) == (Node) panel.slots[19]) {
				Helper.setCentered(true, panel);
				Node leftButton = (Node) panel.slots[11];
				// Each button is centred across the panel and on the row of slot 17. For example,
				// a panel 100 wide and a button 40 wide give x = 30.
				setPosition((short) ((((Node) panel.slots[19]).width - ((Node) panel.slots[11]).width) / 2),
						(short) (((Node) panel.slots[17]).y
								+ (((Node) panel.slots[17]).height - ((Node) panel.slots[11]).height) / 2),
						leftButton);
				Node rightButton = (Node) panel.slots[12];
				setPosition((short) ((((Node) panel.slots[19]).width - ((Node) panel.slots[12]).width) / 2),
						(short) (((Node) panel.slots[17]).y
								+ (((Node) panel.slots[17]).height - ((Node) panel.slots[12]).height) / 2),
						rightButton);
			}
		}
	}

	public static void invalidateChildren(Node group) {
		// Only the first ints[0] entries of the node array in slot 6 are visited.
		for (int index = 0; index < group.ints[0]; index++) {
			invalidate(((Node[]) group.slots[6])[index]);
		}
	}

	/**
	 * Returns a counted handle to the resource with the given id, creating and
	 * loading it together with its dependencies when it is not cached yet.
	 */
	public static Node acquire(int id, short priority, int mode, Node cache) {
		int[] dependencies = new int[15];
		int dependencyCount = Core.getDependencies(id, dependencies);
		Node cached;
		Node handle = cached = findCached(id, cache);
		int found;
		if (cached != null && isValid(cached)) {
			found = 1;
		} else {
			found = 0;
		}
		int reused = found;
		Node resource;
		if (found == 0) {
			Node owner = (Node) cache.slots[0];
			Node created = new Node(162);
			created.slots[0] = owner;
			// Bits 15 to 29 of the id go to height and bits 0 to 14 pick the cache slot. For
			// example, id 0x18005 gives height 3 and slot 5.
			created.height = (short) ((id & 0x3fff8000) >>> 15);
			resource = created;
			created.ints[5] = dependencyCount;
			created.slots[2] = new Node[created.ints[5]];
		} else {
			resource = (Node) cached.slots[0];
		}
		// Each dependency is acquired recursively, so its own count rises too. A fresh resource
		// records the dependency's underlying resource at the same index.
		for (int index = 0; index < dependencyCount; index++) {
			Node dependency = acquire(dependencies[index], priority, mode, cache);
			if (reused == 0) {
				((Node[]) resource.slots[2])[index] = (Node) dependency.slots[0];
			}
		}
		if (!isReady(resource) && !Helper.isQueued(resource)) {
			int deferred;
			// With cache state 0 the load is queued on the loader for later. Otherwise it runs
			// now. The resource is marked state 1 in both cases, so a repeated acquire sees it as
			// queued or loading.
			if (cache.state == 0) {
				deferred = 1;
			} else {
				deferred = 0;
			}
			Node pending = resource;
			int defer = deferred;
			if (forceGc) {
				Runtime.getRuntime().gc();
			}
			if (defer != 0) {
				Vector queue = (Vector) loader.slots[6];
				pending.state = 1;
				queue.addElement(pending);
			} else {
				pending.state = 1;
				Core.load(pending);
			}
		}
		if (reused == 0) {
			Node target = resource;
			int slot = id & 0x7fff;
			Node entry;
			if ((entry = ((Node[]) cache.slots[1])[slot]) == null) {
				Node fresh = new Node(205);
				entry = fresh;
				((Node[]) cache.slots[1])[slot] = fresh;
			}
			entry.slots[0] = target;
			entry.ints[0] = id;
			handle = entry;
		}
		// Every call adds one reference, whether the handle is new or reused, so each acquire
		// needs its own release.
		handle.ints[1] = handle.ints[1] + 1;
		return handle;
	}

	public static void release(Node node) {
		// Kind 112 nodes are disposed directly. Other nodes are signalled to the owner of slot 8.
		if (node.kind == 112) {
			Core.dispose(node);
			return;
		}
		Ops.signal(Helper.getOwner((Node) node.slots[8]), node);
	}

	/**
	 * Checks the entries of slot 10 for the condition selected by {@code query}
	 * and records the matching type, index or slot values in the node's ints.
	 */
	public static boolean checkEntries(int query, Node state) {
		// All three results start at -1, so callers can tell when nothing was recorded.
		state.ints[3] = -1;
		state.ints[0] = -1;
		state.ints[2] = -1;
		for (int index = 0; index < ((Vector) ((Node) state.slots[10]).slots[3]).size(); index++) {
			Node entry;
			int type;
			// Type 6 entries are skipped for queries 0 and 1 but still checked by queries 2 to 4.
			if ((type = getType(entry = (Node) ((Vector) ((Node) state.slots[10]).slots[3]).elementAt(index))) != 6) {
				if (query == 0) {
					int complete;
					if (Core.getState(Helper.getEntry(type, (Node) state.slots[10])) == 2) {
						complete = 1;
					} else {
						complete = 0;
					}
					if (complete == 0) {
						return true;
					}
				} else if (query == 1 && getStatus(Helper.getEntry(type, (Node) state.slots[10])) == 2) {
					state.ints[2] = type;
					return true;
				}
			}
			if (query == 2) {
				Vector members = (Vector) Ops.getGroup(getIndex(entry), (Node) state.slots[10]).slots[2];
				int member = 0;
				while (true) {
					int allDone;
					if (member < members.size()) {
						Node item;
						// Query 2 reports true as soon as one member has height 0 and a non-zero
						// state.
						if ((item = (Node) members.elementAt(member)).height != 0 || item.state == 0) {
							member++;
							continue;
						}
						allDone = 0;
					} else {
						allDone = 1;
					}
					if (allDone == 0) {
						return true;
					}
					break;
				}
			} else if (query == 3) {
				int primary = Helper.getPrimarySlot(getIndex(entry), 0, state);
				int secondary = getSecondarySlot(getIndex(entry), 0, state);
				// Values 9 and 6 count as the defaults for the primary and secondary slot, and -1
				// as unset. Anything else makes query 3 true.
				if (primary != 9 && primary != -1 || secondary != 6 && secondary != -1) {
					return true;
				}
			} else if (query == 4) {
				int primary = Helper.getPrimarySlot(getIndex(entry), 0, state);
				int secondary = getSecondarySlot(getIndex(entry), 0, state);
				// Query 4 reports a slot whose value under variant 0 differs from variant 1. It
				// records the value and the entry index.
				if (primary != 9 && primary != -1 && primary != Helper.getPrimarySlot(getIndex(entry), 1, state)) {
					state.ints[3] = primary;
					int entryIndex = getIndex(entry);
					state.ints[0] = entryIndex;
					return true;
				}
				if (secondary != 6 && secondary != -1 && secondary != getSecondarySlot(getIndex(entry), 1, state)) {
					state.ints[2] = secondary;
					int entryIndex = getIndex(entry);
					state.ints[0] = entryIndex;
					return true;
				}
			}
		}
		return false;
	}

	public static void selectCurrent(int value, Node owner) {
		// ints[2] picks the current element of the node array in slot 16.
		Ops.select(value, ((Node[]) owner.slots[16])[owner.ints[2]]);
	}

	/**
	 * Walks up from a node of kind 231 to its parent and rebuilds the store
	 * screen; any other kind just clears its counters.
	 */
	public static void resetStore(Node node) {
		while (true) {
			short kind;
			// Kind 231 nodes climb through slot 9 until a kind 85 node or another kind is reached.
			if ((kind = node.kind) != 231) {
				if (kind != 85) {
					for (int index = 0; index < ((int[]) node.slots[4]).length; index++) {
						((int[]) node.slots[4])[index] = 0;
					}
					((Node) node.slots[2]).ints[0] = 0;
					return;
				}
				Ops.clear((Node) ((Node) node.slots[5]).slots[0]);
				if ((Node) node.slots[11] != null) {
					Core.dispose((Node) node.slots[11]);
					node.slots[11] = null;
				}
				Node header = new Node(112);
				node.slots[11] = header;
				if ((Node) node.slots[12] != null) {
					Core.dispose((Node) node.slots[12]);
					node.slots[12] = null;
				}
				// The list and header must exist before the frame, which is built from slots 12
				// and 11.
				Node list = new Node(5);
				node.slots[12] = list;
				node.slots[16] = null;
				Node frame = new Node((Node) node.slots[12], (Node) node.slots[11], 225);
				node.slots[16] = frame;
				node.slots[15] = null;
				Node footer = new Node(174);
				node.slots[15] = footer;
				Node items;
				Core.dispose((Node) (items = (Node) node.slots[12]).slots[1]);
				items.slots[1] = null;
				Node table = new Node((int[]) ((Node) ((Node) getRoot().slots[9]).slots[15]).slots[1],
						(int[]) ((Node) ((Node) getRoot().slots[9]).slots[15]).slots[2]);
				items.slots[1] = table;
				return;
			}
			node = (Node) node.slots[9];
		}
	}

	public static void onClosed(Node source, Node screen) {
		short kind;
		if ((kind = screen.kind) != 189) {
			if (kind != 141) {
				if (kind != 118) {
					Ops.hide(source);
					return;
				}
				Ops.hide(source);
				if ((Node) screen.slots[16] != null) {
					Node dialog = Core.findScreen(65538);
					Node button = (Node) Ops.getItem(22, (Node) dialog.slots[0]);
					if (((Node) screen.slots[16]).ints[1] <= 1) {
						Helper.setVisible(false, button);
					} else {
						Helper.setVisible(true, button);
					}
					refreshScreen(dialog);
				}
				return;
			}
			Ops.hide(source);
			if (((Node) screen.slots[13]).ints[2] == 0) {
				Node first = Helper.getChild(0, (Node) screen.slots[13]);
				Node dialog;
				Node button;
				setPosition((button = (Node) Ops.getItem(22, (Node) (dialog = Core.findScreen(65538)).slots[0])).x,
						(short) (Helper.getBottom(first) + 12), button);
				refreshScreen(dialog);
				alignBelow(first, button);
			}
			return;
		}
		if (source instanceof Node && Ops.isKind(((Node) source).kind, (short) 142)) {
			Node marker = Ops.getChildAt(0, Ops.getChildAt(0, (Node) screen.slots[13]));
			Node list = (Node) screen.slots[13];
			int index;
			if (((Node) screen.slots[13]).ints[2] > 0) {
				index = 1;
			} else {
				index = 0;
			}
			setPosition(Helper.getChild(index, list).x, marker.y, marker);
			Helper.setVisible(source.flags[1] != 0, source);
		}
	}

	public static short getValue(Node node) {
		// A set flag 1 selects the current value, otherwise the base value.
		if (node.flags[1] != 0) {
			return Ops.currentValue(node);
		}
		return Helper.baseValue(node);
	}

	public static boolean handleKey(int key, Node node) {
		short kind;
		if ((kind = node.kind) != 8 && kind != 71) {
			return Helper.handleKey(key, true, node);
		}
		return Helper.handleKey(key, true, node);
	}

	/**
	 * Walks up to the nearest media node and restarts, rewinds or stops its
	 * player once playback reaches the end.
	 */
	public static void updatePlayback(Node node) {
		while (true) {
			short kind;
			// The walk climbs through slot 0 until it reaches kind 93, 226, 140 or 203. Kind 93
			// also keeps climbing.
			if ((kind = node.kind) != 93) {
				if (kind != 226) {
					if (kind != 140) {
						if (kind != 203) {
							node = (Node) node.slots[0];
							continue;
						}
						resetAt(0, node);
						return;
					}
					Node track;
					if ((track = (Node) node.slots[0]) != null) {
						if ((Player) track.slots[2] == null) {
							return;
						}
						Core.sync();
						// Let the last few milliseconds of the clip play out.
						if (((Player) track.slots[2]).getMediaTime() > ((Player) track.slots[2]).getDuration() - 240L) {
							try {
								Thread.sleep(240L);
							} catch (Exception ignored) {}
						}
						if (Core.checkPlayer((byte) 0, track)) {
							if (!Helper.isPlaying(node) && !isLooping(node)) {
								repaint();
								return;
							}
							if (Core.checkPlayer((byte) 1, track)) {
								Core.sync();
								node.x = 0;
								Node owner = (Node) node.slots[0];
								Core.sync();
								stopPlayback(owner);
								Helper.reset(owner);
								repaint();
								restart(node);
								Helper.setActive(node.state != 0, node);
								repaint();
							} else {
								Helper.rewind(track);
								node.x = 0;
							}
						} else {
							Core.sync();
							// Player errors while stopping are ignored. The node is still
							// repainted and rewound to media time 0.
							stopped: {
								try {
									if (!Helper.isPlaying(node)) {
										repaint();
										break stopped;
									}
									((Player) ((Node) node.slots[0]).slots[2]).stop();
									node.x = 1;
								} catch (Throwable ignored) {}
								repaint();
							}
							try {
								node.x = 0;
								((Player) track.slots[2]).setMediaTime(0L);
							} catch (Throwable ignored) {}
						}
						repaint();
					}
					return;
				}
				node.ints[2] = 0;
				node.height = 1;
				return;
			}
			node = (Node) node.slots[0];
		}
	}

	/**
	 * Sets the store mode, loading the configured product list and the owned
	 * items on first use, and falls back to mode 0 when none of the owned items
	 * is a listed product.
	 */
	public static void setPurchaseMode(int mode, Node store) {
		store.ints[4] = mode;
		// When the store is disabled, only the mode is stored.
		if (isStoreEnabled(store)) {
			// The product list is parsed only once, while slot 2 is empty. Without any products
			// the count stays 0.
			if ((ByteString[]) store.slots[2] == null) {
				ByteString products = new ByteString(Helper.lookup(text("MG_PRODUCTS")));
				int count = 0;
				if (hasContent(products)) {
					ByteString separator = new ByteString(text(","));
					Node tokens = new Node(products, separator);
					ByteString[] parts = Ops.split(tokens, count = Core.count(tokens));
					store.slots[2] = parts;
				}
				if (store.ints[4] == 2) {
					ByteString[] copy = new ByteString[count];
					int kept = 0;
					for (int index = 0; index < count; index++) {
						copy[index] = null;
						copy[kept++] = ((ByteString[]) store.slots[2])[index];
					}
					store.slots[2] = null;
					store.slots[2] = copy;
					count = kept;
				}
				// ints 2 and 5 both start as the product count.
				store.ints[2] = count;
				store.ints[5] = count;
			}
			if ((ByteString[]) store.slots[3] == null) {
				ByteString owned = (ByteString) Ops.getItem(0, (Node) ((Node) store.slots[4]).slots[0]);
				ByteString separator = new ByteString(text(","));
				Node tokens = new Node(owned, separator);
				int ownedCount = Core.count(tokens);
				store.ints[3] = ownedCount;
				ByteString[] parts = Ops.split(tokens, store.ints[3]);
				store.slots[3] = parts;
			}
			int matched;
			search: {
				if (store.ints[2] > 0) {
					for (int ownedIndex = 0; ownedIndex < store.ints[3]; ownedIndex++) {
						ByteString item = ((ByteString[]) store.slots[3])[ownedIndex];
						for (int productIndex = 0; productIndex < store.ints[2]; productIndex++) {
							if (Ops.matches(((ByteString[]) store.slots[2])[productIndex], item)) {
								matched = 1;
								break search;
							}
						}
					}
				}
				matched = 0;
			}
			// Without any owned item matching a listed product, the mode falls back to 0. With no
			// products it always falls back.
			if (matched == 0) {
				store.ints[4] = 0;
			}
		}
	}

	/** Appends the zero-terminated {@code suffix} to the text of {@code target}. */
	public static ByteString append(byte[] suffix, ByteString target) {
		// Appending a text to itself returns it unchanged.
		if (target.bytes == suffix) {
			return target;
		}
		int length;
		int suffixLength;
		Helper.ensureCapacity((length = Helper.length(target.bytes)) + (suffixLength = Helper.length(suffix)), target);
		// The extra byte copies the suffix's terminator as well. Capacity is ensured first so the
		// combined length fits.
		Ops.copy(target.bytes, suffix, length, 0, suffixLength + 1);
		return target;
	}
}
