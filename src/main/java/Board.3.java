import java.util.Vector;

/**
 * Static helpers that step a node's position and release a node's children and resources according
 * to its stateFlag.
 */
public class Board
{
	int state;
	boolean flag;


	/**
	 * Reports whether the position in intSlots[4] can move within a range of intSlots[1] entries.
	 * Direction 0 asks whether it can move forward and direction 1 whether it can move back. Any
	 * other direction gives false. With intSlots[1] = 5, positions 0 to 3 can move forward and 1
	 * to 4 can move back.
	 */
	public static boolean canSeek(int direction, UIControl node) {
		switch(direction) {
			case 0:
				// Forward stops one short of the end. For example, intSlots[1] = 5 and intSlots[4]
				// = 4 gives 4 < 4, which is false.
				if(node.intSlots[4] < node.intSlots[1] - 1) {
					return true;
				}
				break;
			case 1:
				if(node.intSlots[4] > 0) {
					return true;
				}
		}
		return false;
	}

	/**
	 * Tears down a node according to its stateFlag. Several flags share one branch, and any flag
	 * not listed falls through to finalizeNode. Child nodes held in slots are released
	 * recursively. Each slot is nulled once it is handled, so the node no longer refers to a child
	 * that is already detached or released.
	 */
	public static void releaseState(UIControl node) {
		switch(node.stateFlag) {
			case 1:
			case 186:
			{
				Helper.removeFromList(node);
				node.intSlots[1] = 0;
				node.slots[3] = null;
				// slots[2] is detached and cleared before slots[1] is freed. The same order is
				// used in every case that frees slots[1].
				if((UIControl)node.slots[2] != null) {
					Dispatcher.insertChild(null, (UIControl)node.slots[2]);
					node.slots[2] = null;
				}
				Engine.freeTree((UIControl)node.slots[1]);
				return;
			}
			case 3:
			case 171:
			case 181:
			{
				node.slots[13] = null;
				cleanup(node);
				return;
			}
			case 8:
			case 71:
			{
				int i;
				for(i = 0; i < 4; ++i) {
					// slots[25] must hold an array of at least 4 entries. slots[16] below is
					// walked as 12 entries and must also be non-null.
					Dispatcher.insertChild(null, ((UIControl[])node.slots[25])[i]);
				}
				node.slots[25] = null;
				Engine.freeTree((UIControl)node.slots[20]);
				node.slots[13] = null;
				node.slots[14] = null;
				if((UIControl)node.slots[21] != null) {
					Dispatcher.insertChild(null, (UIControl)node.slots[21]);
					node.slots[21] = null;
				}
				node.slots[15] = null;
				// Unlike slots[21] and slots[23], slots[22] is passed on without a null check.
				Dispatcher.insertChild(null, (UIControl)node.slots[22]);
				node.slots[22] = null;
				if((UIControl)node.slots[23] != null) {
					Dispatcher.insertChild(null, (UIControl)node.slots[23]);
					node.slots[23] = null;
				}

				for(i = 0; i < 12; ++i) {
					if(((UIControl[])node.slots[16])[i] != null) {
						releaseState(((UIControl[])node.slots[16])[i]);
						((UIControl[])node.slots[16])[i] = null;
					}
				}

				node.slots[16] = null;
				if((UIControl)node.slots[18] != null) {
					releaseState((UIControl)node.slots[18]);
					node.slots[18] = null;
				}

				// The loop bound is the product of intSlots[3] and intSlots[0] on slots[5], which
				// is still set here. For example, 3 and 4 give 12 entries, so slots[24] needs at
				// least that many when it is non-null.
				for(i = 0; i < ((UIControl)node.slots[5]).intSlots[3] * ((UIControl)node.slots[5]).intSlots[0]; ++i) {
					// The null check on slots[24] is repeated on every pass, so a missing array
					// just skips each entry.
					if((UIControl[])node.slots[24] != null && ((UIControl[])node.slots[24])[i] != null) {
						// Each grid entry here goes through attachChild(null) and then
						// insertChild(null). Case 179 and case 123 call these in the opposite
						// order.
						Engine.attachChild(null, ((UIControl[])node.slots[24])[i]);
						Dispatcher.insertChild(null, ((UIControl[])node.slots[24])[i]);
						((UIControl[])node.slots[24])[i] = null;
					}
				}

				node.slots[24] = null;
				if((UIControl)node.slots[17] != null) {
					releaseState((UIControl)node.slots[17]);
					node.slots[17] = null;
				}

				if((UIControl)node.slots[11] != null) {
					Dispatcher.insertChild(null, (UIControl)node.slots[11]);
				}

				Engine.freeTree((UIControl)node.slots[19]);
				Helper.releaseResources(node);
				return;
			}
			case 14:
			case 151:
			case 213:
			{
				// releaseState reads stateFlag on its argument, so slots[14] must be non-null for
				// these flags. Cases 104 and 124 have the same requirement for the slots they pass
				// in.
				releaseState((UIControl)node.slots[14]);
				node.slots[14] = null;
				node.slots[13] = null;
				cleanup(node);
				return;
			}
			case 15:
			{
				Dispatcher.insertChild(null, node);
				node.slots[0] = null;
				node.slots[2] = null;
				node.slots[1] = null;
				return;
			}
			case 20:
			{
				finalizeNode(node);
				return;
			}
			case 30:
			{
				node.slots[5] = null;
				node.slots[4] = null;
				node.slots[3] = null;
				node.slots[6] = null;
				node.slots[7] = null;
				UIControl refreshUI;
				if((refreshUI = (UIControl)node.slots[8]) != null) {
					Engine.playPause(refreshUI);
					Helper.removeFromList(refreshUI);
				}

				node.slots[8] = null;
				if((UIControl)node.slots[2] != null) {
					Dispatcher.insertChild(null, (UIControl)node.slots[2]);
					node.slots[2] = null;
				}

				Engine.freeTree((UIControl)node.slots[1]);
				return;
			}
			case 31:
			{
				if((UIControl)node.slots[14] != null) {
					releaseState((UIControl)node.slots[14]);
					node.slots[14] = null;
				}

				Helper.refreshLists(node);
				return;
			}
			case 33:
			{
				Helper.refreshLists(node);
				return;
			}
			case 43:
			{
				clearSlots2(node);
				node.slots[15] = null;
				Helper.refreshLists(node);
				return;
			}
			case 45:
			{
				Helper.releaseResources(node);
				return;
			}
			case 61:
			{
				releaseResources(node);
				return;
			}
			case 72:
			{
				releaseState((UIControl)node.slots[11]);
				node.slots[11] = null;
				releaseState((UIControl)node.slots[10]);
				node.slots[10] = null;
				Dispatcher.releaseResources2(node);
				// The shared root child is flushed after this node's resources are released. Cases
				// 175 and 196 follow the same order, while case 133 flushes first.
				flush((UIControl)((UIControl)Engine.getGameRoot().slots[9]).slots[9]);
				return;
			}
			case 74:
			{
				node.slots[4] = null;
				node.slots[3] = null;
				if((UIControl)node.slots[2] != null) {
					Dispatcher.insertChild(null, (UIControl)node.slots[2]);
					node.slots[2] = null;
				}

				Engine.freeTree((UIControl)node.slots[1]);
				return;
			}
			case 84:
			{
				Helper.removeFromList(node);
				node.slots[3] = null;
				if((UIControl)node.slots[2] != null) {
					Dispatcher.insertChild(null, (UIControl)node.slots[2]);
					node.slots[2] = null;
				}

				Engine.freeTree((UIControl)node.slots[1]);
				return;
			}
			case 88:
			case 99:
			case 223:
			{
				Dispatcher.releaseResources2(node);
				return;
			}
			case 104:
			{
				releaseState((UIControl)node.slots[14]);
				node.slots[14] = null;
				releaseState((UIControl)node.slots[15]);
				node.slots[15] = null;
				releaseResources(node);
				return;
			}
			case 105:
			{
				if((UIControl)node.slots[2] != null) {
					Dispatcher.insertChild(null, (UIControl)node.slots[2]);
					node.slots[2] = null;
				}

				return;
			}
			case 116:
			{
				cleanup(node);
				return;
			}
			case 118:
			{
				// Only the first intSlots[6] entries are cleared, so the array must hold at least
				// that many. The count is then reset to 0.
				if((UIControl[])node.slots[15] != null) {
					for(int i = 0; i < node.intSlots[6]; ++i) {
						((UIControl[])node.slots[15])[i] = null;
					}
				}

				node.slots[15] = null;
				node.intSlots[6] = 0;
				node.slots[16] = null;
				finalizeNode(node);
				return;
			}
			case 123:
			{
				if((UIControl)node.slots[19] != null) {
					Dispatcher.insertChild(null, (UIControl)node.slots[19]);
					node.slots[19] = null;
				}

				if((UIControl)node.slots[13] != null) {
					Dispatcher.insertChild(null, (UIControl)node.slots[13]);
					Engine.attachChild(null, (UIControl)node.slots[13]);
					node.slots[13] = null;
				}

				if((UIControl)node.slots[14] != null) {
					Dispatcher.insertChild(null, (UIControl)node.slots[14]);
					Engine.attachChild(null, (UIControl)node.slots[14]);
					node.slots[14] = null;
				}

				if((UIControl)node.slots[16] != null) {
					Dispatcher.insertChild(null, (UIControl)node.slots[16]);
					node.slots[16] = null;
				}

				if((UIControl)node.slots[2] != null) {
					Dispatcher.insertChild(null, (UIControl)node.slots[2]);
					node.slots[2] = null;
				}

				Engine.freeTree((UIControl)node.slots[1]);
				Engine.freeTree((UIControl)node.slots[4]);
				Engine.freeTree((UIControl)node.slots[5]);
				return;
			}
			case 124:
			{
				if((UIControl)node.slots[19] != null) {
					Dispatcher.clearSlots((UIControl)node.slots[19]);
					node.slots[19] = null;
				}

				releaseState((UIControl)node.slots[14]);
				node.slots[14] = null;
				releaseState((UIControl)node.slots[15]);
				node.slots[15] = null;
				releaseState((UIControl)node.slots[18]);
				node.slots[18] = null;
				releaseState((UIControl)node.slots[16]);
				node.slots[16] = null;
				// The active value of slots[17] is copied into shortSlots[2] before slots[17] is
				// released and cleared, because it cannot be read from that slot afterwards.
				node.shortSlots[2] = ((UIControl)node.slots[17]).active;
				releaseState((UIControl)node.slots[17]);
				node.slots[17] = null;
				// The root child is looked up before playPause and flush run, and that same
				// reference is what gets flushed.
				UIControl rootChild = (UIControl)((UIControl)Engine.getGameRoot().slots[9]).slots[9];
				Engine.playPause(Dispatcher.getCachedTable());
				flush(rootChild);
				releaseResources(node);
				Engine.refresh(9, (UIControl)((UIControl)Engine.getGameRoot().slots[9]).slots[12]);
				return;
			}
			case 133:
			{
				flush((UIControl)((UIControl)Engine.getGameRoot().slots[9]).slots[9]);
				Dispatcher.releaseResources2(node);
				return;
			}
			case 141:
			{
				releaseState((UIControl)node.slots[15]);
				node.slots[15] = null;
				finalizeNode(node);
				return;
			}
			case 143:
			{
				node.slots[4] = null;
				node.slots[3] = null;
				if((UIControl)node.slots[2] != null) {
					Dispatcher.insertChild(null, (UIControl)node.slots[2]);
					node.slots[2] = null;
				}

				Engine.freeTree((UIControl)node.slots[1]);
				return;
			}
			case 146:
			{
				node.slots[3] = null;
				if((UIControl)node.slots[2] != null) {
					Dispatcher.insertChild(null, (UIControl)node.slots[2]);
					node.slots[2] = null;
				}

				Engine.freeTree((UIControl)node.slots[1]);
				return;
			}
			case 156:
			{
				Dispatcher.insertChild(null, (UIControl)node.slots[5]);
				node.slots[5] = null;
				Engine.freeTree((UIControl)node.slots[4]);
				node.slots[4] = null;
				return;
			}
			case 162:
			{
				// A node with a payload is taken out of the Vector in Engine.boardNode.slots[6]
				// and keeps slots[3]. Otherwise only slots[3] is cleared. Both paths reset active
				// to 0.
				if(Helper.hasPayload(node)) {
					((Vector)Engine.boardNode.slots[6]).removeElement(node);
					node.active = 0;
					return;
				}

				node.slots[3] = null;
				node.active = 0;
				return;
			}
			case 164:
			{
				Helper.refreshLists(node);
				return;
			}
			case 165:
			{
				Engine.freeTree((UIControl)node.slots[0]);
				node.slots[0] = null;
				return;
			}
			case 175:
			{
				Helper.removeFromList(node);
				releaseState((UIControl)node.slots[10]);
				node.slots[10] = null;

				int i;
				for(i = 0; i < 3; ++i) {
					((UIControl[])node.slots[13])[i] = null;
					((UIControl[])node.slots[11])[i] = null;
				}

				node.slots[13] = null;
				node.slots[11] = null;

				for(i = 0; i < 4; ++i) {
					((UIControl[])node.slots[12])[i] = null;
				}

				node.slots[12] = null;

				for(i = 0; i < 4; ++i) {
					node.slots[15] = null;
				}

				UIControl child;
				if((child = (UIControl)node.slots[14]) != null) {
					Engine.playPause(child);
					Helper.removeFromList(child);
				}

				Dispatcher.releaseResources2(node);
				flush((UIControl)((UIControl)Engine.getGameRoot().slots[9]).slots[9]);
				return;
			}
			case 179:
			{
				if((UIControl)node.slots[21] != null) {
					Dispatcher.insertChild(null, (UIControl)node.slots[21]);
					node.slots[21] = null;
				}

				if((UIControl)node.slots[29] != null) {
					Dispatcher.insertChild(null, (UIControl)node.slots[29]);
					node.slots[29] = null;
				}

				if((UIControl)node.slots[22] != null) {
					Dispatcher.insertChild(null, (UIControl)node.slots[22]);
					node.slots[22] = null;
				}

				for(int i = 0; i < ((UIControl)node.slots[5]).intSlots[3] * ((UIControl)node.slots[5]).intSlots[0]; ++i) {
					if((UIControl[])node.slots[8] != null && ((UIControl[])node.slots[8])[i] != null) {
						Dispatcher.insertChild(null, ((UIControl[])node.slots[8])[i]);
						((UIControl[])node.slots[8])[i] = null;
					}

					if((UIControl[])node.slots[24] != null && ((UIControl[])node.slots[24])[i] != null) {
						Dispatcher.insertChild(null, ((UIControl[])node.slots[24])[i]);
						Engine.attachChild(null, ((UIControl[])node.slots[24])[i]);
						((UIControl[])node.slots[24])[i] = null;
					}
				}

				if((UIControl[])node.slots[19] != null) {
					for(int i = 0; i < ((UIControl)node.slots[5]).intSlots[3] * ((UIControl)node.slots[5]).intSlots[0]; ++i) {
						if(((UIControl[])node.slots[19])[i] != null) {
							Dispatcher.insertChild(null, ((UIControl[])node.slots[19])[i]);
							((UIControl[])node.slots[19])[i] = null;
						}

						// This reset runs only inside the loop. It happens only when slots[19]
						// held an array and the grid product is above zero.
						node.intSlots[5] = 0;
					}
				}

				if((UIControl[])node.slots[23] != null) {
					for(int i = 0; i < 4; ++i) {
						if(((UIControl[])node.slots[23])[i] != null) {
							Dispatcher.insertChild(null, ((UIControl[])node.slots[23])[i]);
							((UIControl[])node.slots[23])[i] = null;
						}
					}

					node.slots[23] = null;
				}

				for(int i = 0; i < 12; ++i) {
					if((UIControl[])node.slots[27] != null && ((UIControl[])node.slots[27])[i] != null) {
						Dispatcher.insertChild(null, ((UIControl[])node.slots[27])[i]);
						((UIControl[])node.slots[27])[i] = null;
					}

					if((UIControl[])node.slots[30] != null && ((UIControl[])node.slots[30])[i] != null) {
						Dispatcher.insertChild(null, ((UIControl[])node.slots[30])[i]);
						((UIControl[])node.slots[30])[i] = null;
					}
				}

				node.slots[8] = null;
				node.slots[24] = null;
				node.slots[19] = null;
				node.slots[27] = null;
				node.slots[30] = null;
				if((UIControl)node.slots[11] != null) {
					Dispatcher.insertChild(null, (UIControl)node.slots[11]);
				}

				Engine.freeTree((UIControl)node.slots[17]);
				Helper.releaseResources(node);
				return;
			}
			case 185:
			{
				Dispatcher.releaseResources2(node);
				UIControl holder;
				// holder is slots[12] of the game root's slots[9]. Its slots[0] is released first
				// and then cleared.
				releaseState((UIControl)(holder = (UIControl)((UIControl)Engine.getGameRoot().slots[9]).slots[12]).slots[0]);
				if((UIControl)holder.slots[0] != null) {
					holder.slots[0] = null;
				}

				return;
			}
			case 189:
			{
				if((UIControl)node.slots[15] != null) {
					releaseState((UIControl)node.slots[15]);
					node.slots[15] = null;
				}

				finalizeNode(node);
				return;
			}
			case 193:
			{
				for(int i = 0; i < 4; ++i) {
					if(((UIControl[])node.slots[4])[i] != null) {
						Dispatcher.insertChild(null, ((UIControl[])node.slots[4])[i]);
						((UIControl[])node.slots[4])[i] = null;
					}

					if(((UIControl[])node.slots[5])[i] != null) {
						Dispatcher.insertChild(null, ((UIControl[])node.slots[5])[i]);
						((UIControl[])node.slots[5])[i] = null;
					}
				}

				node.slots[4] = null;
				node.slots[5] = null;
				if((UIControl)node.slots[2] != null) {
					Dispatcher.insertChild(null, (UIControl)node.slots[2]);
					node.slots[2] = null;
				}

				Engine.freeTree((UIControl)node.slots[1]);
				return;
			}
			case 196:
			{
				releaseState((UIControl)node.slots[10]);
				node.slots[10] = null;
				Dispatcher.releaseResources2(node);
				flush((UIControl)((UIControl)Engine.getGameRoot().slots[9]).slots[9]);
				return;
			}
			case 201:
			{
				if((UIControl)node.slots[9] != null) {
					Dispatcher.insertChild(null, (UIControl)node.slots[9]);
					node.slots[9] = null;
				}

				if((UIControl)node.slots[12] != null) {
					Dispatcher.insertChild(null, (UIControl)node.slots[12]);
					node.slots[12] = null;
				}

				if((UIControl)node.slots[13] != null) {
					Dispatcher.insertChild(null, (UIControl)node.slots[13]);
					node.slots[13] = null;
				}

				Helper.removeFromList(node);
				releaseState((UIControl)node.slots[5]);
				node.slots[5] = null;
				releaseState((UIControl)node.slots[4]);
				node.slots[4] = null;
				if((UIControl)node.slots[11] != null) {
					Dispatcher.insertChild(null, (UIControl)node.slots[11]);
					node.slots[11] = null;
				}

				if((UIControl)node.slots[7] != null) {
					Engine.freeTree((UIControl)node.slots[7]);
				}

				node.slots[14] = null;
				if((UIControl)node.slots[2] != null) {
					Dispatcher.insertChild(null, (UIControl)node.slots[2]);
					node.slots[2] = null;
				}

				Engine.freeTree((UIControl)node.slots[6]);
				Engine.freeTree((UIControl)node.slots[1]);
				return;
			}
			case 202:
			{
				node.slots[3] = null;
				node.slots[4] = null;
				if((UIControl)node.slots[2] != null) {
					Dispatcher.insertChild(null, (UIControl)node.slots[2]);
					node.slots[2] = null;
				}

				Engine.freeTree((UIControl)node.slots[1]);
				return;
			}
			case 208:
			{
				if((UIControl)node.slots[17] != null) {
					Dispatcher.insertChild(null, (UIControl)node.slots[17]);
				}

				Engine.freeTree((UIControl)node.slots[16]);
				releaseState((UIControl)node.slots[14]);
				node.slots[14] = null;
				node.slots[13] = null;
				cleanup(node);
				return;
			}
			case 228:
			{
				node.slots[3] = null;
				node.slots[4] = null;
				node.slots[5] = null;
				node.slots[7] = null;
				node.slots[6] = null;
				if((UIControl)node.slots[2] != null) {
					Dispatcher.insertChild(null, (UIControl)node.slots[2]);
					node.slots[2] = null;
				}

				Engine.freeTree((UIControl)node.slots[1]);
				return;
			}
			case 230:
			{
				if((UIControl)node.slots[3] != null) {
					releaseState((UIControl)node.slots[3]);
					node.slots[3] = null;
				}

				((UIControl)readSlot(10, (UIControl)((UIControl)node.slots[1]).slots[0])).slots[0] = null;
				if((UIControl)node.slots[2] != null) {
					Dispatcher.insertChild(null, (UIControl)node.slots[2]);
					node.slots[2] = null;
				}

				Engine.freeTree((UIControl)node.slots[1]);
				return;
			}
			default:
				finalizeNode(node);
		}

	}

	/**
	 * Lowers intSlots[1] by amount but never below 0. For example, 3 minus 5 gives 0 and 3 minus 2
	 * gives 1. A negative amount raises the value.
	 */
	public static void decrementClamped(int amount, UIControl obj) {
		int next;
		if(obj.intSlots[1] - amount < 0) {
			next = 0;
		} else {
			next = obj.intSlots[1] - amount;
		}

		obj.intSlots[1] = next;
	}

}
