/*
 * Keeps the hero's worn equipment and bag as pairs of parallel byte arrays: one array holds item
 * ids, with 99 marking an empty slot, and the other holds each slot's durability. Swapping,
 * sorting, adding and removing all work on these arrays by index, and durability is copied from
 * attributes[12] of the item's Goods entry whenever a slot is filled or refreshed. checkTileEvents
 * turns the hero's tile, facing and a stats[18] threshold into a dialog, a warning or a
 * loadMapState call, and reruns the load script whenever the map id has changed. saveBag and
 * loadBag write and read the arrays and both counters as one record of the "goods" record store,
 * in the same fixed order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import com.evvonix.rpg.Goods;
import com.evvonix.rpg.Hero;

/**
 * 主角背包和装备
 */
public final class Inventory extends Hero {

	/**
	 * Equipment arrays have 5 slots and bag arrays have 60; index i of an id array always pairs
	 * with index i of its durability array, so every move must touch both.
	 */
	byte[] equipIds, equipWear,itemIds,itemValues;

	/**
	 * tickCount counts updateEquipWear calls and is brought back to 0 at 4; itemCount is only
	 * persisted alongside it in this class.
	 */
	int	 tickCount, itemCount;
	
	/**
	 * Non-null only while saveBag or loadBag is running; both set it back to null afterwards.
	 */
	private RecordStore recordStore;

	public Inventory() {
		// New arrays are zero-filled, so every slot holds id 0 and reads as occupied until reset
		// writes 99 into it.
		equipIds=new byte[5];
		equipWear=new byte[5];
		itemIds=new byte[60];
		itemValues=new byte[60];
		tickCount=0;
		itemCount=0;
	}
	
	
	/**
	 * Marks every slot empty: the id becomes 99 and the durability becomes 0.
	 */
	public final void reset() {
		for (int i = 0; i < 5; i++) {
			equipIds[i] = 99;
			equipWear[i] = 0;
		}
		for (int i = 0; i < 60; i++) {
			itemIds[i] = 99;
			itemValues[i] = 0;
		}
	}

	/**
	 * 装备背包换装
	 */
	public final void swapWithEquip(int inventoryIndex, int equipIndex) {

		// Only the indices are checked. An empty slot moves like any other, so swapping an empty
		// bag slot into equipment leaves 99 in the equipment slot.
		if (inventoryIndex < 0 || equipIndex < 0 || inventoryIndex >= itemIds.length
				|| equipIndex >= equipIds.length)
			return;
		
		// The equipment pair is kept in temporaries so both of its values survive being
		// overwritten by the bag pair.
		byte tempId = equipIds[equipIndex];
		byte tempValue = equipWear[equipIndex];
		
		equipIds[equipIndex] = itemIds[inventoryIndex];
		equipWear[equipIndex] = itemValues[inventoryIndex];
		
		itemIds[inventoryIndex] = tempId;
		itemValues[inventoryIndex] = tempValue;
	}

	/**
	 * 背包物品排序
	 */
	public final void sortInventory() {
		// Exchange sort, ascending by signed byte id, with each durability moving along with its
		// id. Empty slots (99) end up after every smaller id. For example, ids [99,3,1] become
		// [3,99,1], then [1,99,3], then [1,3,99].
		for (int j = 0; j < itemIds.length - 1; j++) {
			for (int i = j + 1; i < itemIds.length; i++) {
				if (itemIds[j] > itemIds[i]) {
					byte tempId = itemIds[j];
					byte tempValue = itemValues[j];
					itemIds[j] = itemIds[i];
					itemValues[j] = itemValues[i];
					itemIds[i] = tempId;
					itemValues[i] = tempValue;
				}
			}
		}
	}

	/**
	 * 获取背包中空格
	 * 
	 * @return 第一个空格的下标，背包已满时返回背包长度
	 */
	public final int firstEmptySlot() {
		// Starts at the array length, so a full bag returns 60, which is not a valid index.
		int index = itemIds.length;
		for (int i = 0; i < itemIds.length; i++) {
			if (itemIds[i] == 99) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * 某物品在 itemCounts 中的数量加一，并把它放到背包第一个空格的位置上
	 * 
	 */
	public final void learnSkill(int itemId) {
		// itemCounts is inherited and incremented before the slot is looked up. With a full bag
		// the index is 60, so the store below throws ArrayIndexOutOfBoundsException after the
		// count has already changed.
		itemCounts[itemId]++;

		int index = firstEmptySlot();

		itemIds[index] = (byte) itemId;
		// A newly placed item starts at the full durability given by its Goods entry.
		itemValues[index] = (byte) Goods.items[itemId].attributes[12];
	}

	/**
	 * 删除背包中的物品
	 * 
	 */
	public final void removeItem(int index) {
		// Only the slot is cleared; itemCounts is left untouched.
		if (index < 0 || index >= itemIds.length)
			return;
		itemIds[index] = 99;
		itemValues[index] = 0;
	}

	/**
	 * 检查当前位置触发的事件（对话、切换地图）
	 * 
	 */
	public final void checkTileEvents() {	
		int col = getTileX();
		int row = getTileY();
		// The id is captured before the switch so the check at the end can tell whether a
		// loadMapState call moved the hero to another map.
		int mapId = RpgCanvas.map.mapId;
		
		switch (RpgCanvas.map.mapId) {

		case 1:
			// Flag 49 makes this dialog fire once: it is cleared and flag 50 is set, and until
			// then no exit on map 1 is checked.
			if (col < 8 && row < 8 && TaskManager.flags[49] != 0) {
				TaskManager.flags[49] = 0;
				TaskManager.flags[50] = 1;
				RpgCanvas.instance.showDialog("玩家：这里有两个天使雕像，前面可能会有个修道院。",
						true);
			} else {
				// Each exit needs both an edge tile and a matching facing. Here row 0 pairs with
				// direction 0, row 38 with 1, column 0 with 2, and the right edge with 3. The
				// first loadMapState argument is the target map, and each exit has a counterpart
				// on that map, e.g. map 2 row 25 leads back to map 1.
				if (col > 3 && col < 7 && row == 0 && direction == 0) {
					RpgCanvas.instance.loadMapState(2, 1, 17, 5, 25, 0);
				} else if (row > 5 && row < 9 && col == 0 && direction == 2) {
					RpgCanvas.instance.loadMapState(3, 17, 0, 21, 7, 2);
				} else if (col > 9 && col < 13 && row == 38 && direction == 1) {
					RpgCanvas.instance.loadMapState(5, 7, 0, 11, 2, 1);
				} else if (col > 5 && col < 8 && row > 23 && row < 26 && direction == 0) {
					RpgCanvas.instance.loadMapState(81, 2, 6, 6, 14, 0);
				} else if (col > 14 && col < 17 && row == 13 && direction == 0) {
					RpgCanvas.instance.loadMapState(82, 3, 6, 7, 14, 0);
				} else if (col > 4 && col < 8 && row == 14 && direction == 0) {
					RpgCanvas.instance.loadMapState(83, 2, 6, 6, 14, 0);
				} else if (col > 25 && col < 29 && row == 31 && direction == 0) {
					RpgCanvas.instance.loadMapState(84, 2, 6, 6, 14, 0);
				} else if (col > 28 && col < 31 && row == 17 && direction == 0) {
					RpgCanvas.instance.loadMapState(85, 3, 6, 7, 14, 0);
				}
			}
			break;
		case 2:
			if (col > 3 && col < 7 && row == 25 && direction == 1) {
				RpgCanvas.instance.loadMapState(1, 1, 0, 5, 2, 1);
			} else if (col > 17 && col < 20 && row == 0 && direction == 0) {
				RpgCanvas.instance.loadMapState(4, 11, 30, 15, 38, 0);
			} else if (col > 8 && col < 12 && row == 8 && direction == 0) {
				RpgCanvas.instance.loadMapState(87, 3, 6, 7, 14, 0);
			}			
			break;
		case 3:
			if (row > 5 && row < 9 && col == 21 && direction == 3) {
				RpgCanvas.instance.loadMapState(1, 0, 0, 0, 7, 3);
			} else if (col > 4  && col < 7 && row == 11 && direction == 0 && stats[18]<41) {
				RpgCanvas.instance.loadMapState(86, 4, 6, 8, 14, 0);
			}
			break;
		case 4:
			if (col > 13 && col < 17 && row == 38 && direction == 1) {
				RpgCanvas.instance.loadMapState(2, 14, 0, 18, 2, 1);
			}
			break;
		case 5:
			if (col > 9 && col < 13 && row == 0 && direction == 0) {
				RpgCanvas.instance.loadMapState(1, 7, 30, 11, 38, 0);
			} else if (col > 12 && col < 16 && row == 38  && direction == 1) {
				// When stats[18] is too low the hero is turned around (direction 1 becomes 0), so
				// the facing test fails on the next call and the warning does not repeat. The
				// return skips the script reload, since the map has not changed.
				if (RpgCanvas.player.stats[18]<10) {
					RpgCanvas.instance.showMessage("前面好像很危险",1);
					direction=0;
					return;
				}
				RpgCanvas.instance.loadMapState(6, 10, 0, 14, 2, 1);
			}else if (row > 18 && row < 21 && col == 32  && direction == 3) {
				if (RpgCanvas.player.stats[18]<53) {
					RpgCanvas.instance.showMessage("前面好像很危险",1);
					direction=2;
					return;
				}
				RpgCanvas.instance.loadMapState(19, 0, 12, 0, 20, 3);
			} 
			break;
		case 6:
			if (col > 12 && col < 16 && row == 0 && direction == 0) {
				RpgCanvas.instance.loadMapState(5, 10, 30, 14, 38, 0);
			} else if (col > 12 && col < 16 && row == 38  && direction == 1) {
				RpgCanvas.instance.loadMapState(7, 10, 0, 14, 2, 1);
			} 
			break;
		case 7:
			if (col > 12 && col < 16 && row == 0 && direction == 0) {
				RpgCanvas.instance.loadMapState(6, 10, 30, 14, 38, 0);
			}else if (row > 20 && row < 25 && col == 32  && direction == 3) {
				if (RpgCanvas.player.stats[18]<27) {
					RpgCanvas.instance.showMessage("前面好像很危险",1);
					direction=2;
					return;
				}
				RpgCanvas.instance.loadMapState(8, 0, 14, 0, 22, 3);
			} else if (col > 22 && col < 26 && row == 38  && direction == 1) {
				if (RpgCanvas.player.stats[18]<46) {
					RpgCanvas.instance.showMessage("前面好像很危险",1);
					direction=0;
					return;
				}
				RpgCanvas.instance.loadMapState(9, 20, 0, 24, 2, 1);			
			}else if (row > 14 && row < 18 && col == 0  && direction == 2) {
				if (RpgCanvas.player.stats[18]<28) {
					RpgCanvas.instance.showMessage("前面好像很危险",1);
					direction=3;
					return;
				}
				RpgCanvas.instance.loadMapState(11, 28, 8, 32, 16, 2);			
			} 
			break;
		case 8:
			if (row > 20 && row < 25 && col == 0  && direction == 2) {
				RpgCanvas.instance.loadMapState(7, 28, 15, 32, 23, 2);
			} 
			break;
		case 9:
			if (col > 22 && col < 26 && row == 0 && direction == 0) {
				RpgCanvas.instance.loadMapState(7, 20, 30, 24, 38, 0);
			} 
			break;
		case 10:
			if (col > 29 && col < 32 && row == 0 && direction == 0) {
				if (RpgCanvas.player.stats[18]<38) {
					RpgCanvas.instance.showMessage("前面好像很危险",1);
					direction=1;
					return;
				}
				RpgCanvas.instance.loadMapState(12, 26, 30, 30, 38, 0);
			}else if (row > 27 && row < 32 && col == 32  && direction == 3) {
				RpgCanvas.instance.loadMapState(11, 0, 22, 0, 30, 3);
			}
			break;
		case 11:
			if (row > 14 && row < 18 && col == 32 && direction == 3) {
				RpgCanvas.instance.loadMapState(7, 0, 8, 0, 16, 3);
			}else if (row > 27 && row < 32 && col == 0 && direction == 2) {
				if (RpgCanvas.player.stats[18]<32) {
					RpgCanvas.instance.showMessage("前面好像很危险",1);
					direction=3;
					return;
				}
				RpgCanvas.instance.loadMapState(10, 28, 22, 32, 30, 2);
			} 
			break;
		case 12:
			if (col > 28 && col < 32 && row == 38 && direction == 1) {
				RpgCanvas.instance.loadMapState(10, 26, 0, 30, 2, 1);
			}else if (col==15 && row==7  && direction == 0) {
				RpgCanvas.instance.loadMapState(14, 12, 30, 16, 38, 0);
			}else if (col > 21 && col < 25 && row == 0 && direction == 0) {
				if (RpgCanvas.player.stats[18]<42) {
					RpgCanvas.instance.showMessage("前面好像很危险",1);
					direction=1;
					return;
				}
				RpgCanvas.instance.loadMapState(13, 19, 30, 23, 38, 0);
			} 
			break;
		case 13:
			if (col > 10 && col < 13 && row == 11 && direction == 0) {
				RpgCanvas.instance.loadMapState(15, 14, 24, 18, 32, 0);
			}else if (col > 21 && col < 25 && row == 38 && direction == 1) {
				RpgCanvas.instance.loadMapState(12, 19, 0, 23, 2, 1);
			} 
			break;
		case 14:
			if (col > 14 && col < 18 && row == 38 && direction == 1) {
				RpgCanvas.instance.loadMapState(12, 11, 0, 15, 7, 1);
			}
			break;
		case 15:
			if (col > 16 && col < 20 && row == 32 && direction == 1) {
				RpgCanvas.instance.loadMapState(13, 7, 3, 11, 11, 1);
			}else if (row<3 && col == 38  && direction == 3) {
				RpgCanvas.instance.loadMapState(16, 0, 0, 0, 1, 3);
			}
			break;
		case 16:
			if (row<3 && col == 0  && direction == 2) {
				RpgCanvas.instance.loadMapState(15, 34, 0, 38, 1, 2);
			}else if (row==28 && col == 38  && direction == 3) {
				RpgCanvas.instance.loadMapState(17, 0, 20, 0, 28, 3);
			}
			break;
		case 17:
			if (row > 26 && row < 30 && col == 0  && direction == 2) {
				RpgCanvas.instance.loadMapState(16, 34, 20, 38, 28, 2);
			}else if (col > 18 && col < 22 && row == 0  && direction == 0 && stats[18]>43 && stats[18]<46) {
				RpgCanvas.instance.loadMapState(86, 0, 4, 0, 12, 3);
			}
			break;
		case 18:
			if (col > 16 && col < 20 && row == 28 && direction == 1) {
				RpgCanvas.instance.loadMapState(87, 3, 0, 7, 5, 1);
			}else if (col > 15 && col < 19 && row <=13 && direction == 0) {
				RpgCanvas.instance.loadMapState(88, 3, 6, 7, 14, 0);
			}
			break;
		case 19:
			if (row > 17 && row<21 && col==0 && direction==2) {
				RpgCanvas.instance.loadMapState(5, 28, 12, 32, 20, 2);
			}else if (row > 5 && row<9 && col==32 && direction==3) {
				RpgCanvas.instance.loadMapState(20, 0, 0, 0, 7, 3);
			}
			break;
		case 20:
			if (row > 5 && row<9 && col==0 && direction==2) {
				RpgCanvas.instance.loadMapState(19, 28, 0, 32, 7, 2);
			}
			break;
		case 81:
			if (col > 4 && col < 8 && row == 14 && direction == 1) {
				RpgCanvas.instance.loadMapState(1, 3, 17, 7, 25, 1);
			}
			break;
		case 82:
			if (col > 5 && col < 9 && row == 14 && direction == 1) {
				RpgCanvas.instance.loadMapState(1, 12, 5, 16, 13, 1);
			}
			break;
		case 83:
			if (col > 4 && col < 8 && row == 14 && direction == 1) {
				RpgCanvas.instance.loadMapState(1, 2, 6, 6, 14, 1);
			}
			break;
		case 84:
			if (col > 4 && col < 8 && row == 14 && direction == 1) {
				RpgCanvas.instance.loadMapState(1, 23, 23, 27, 31, 1);
			}
			break;
		case 85:
			if (col > 5 && col < 10 && row == 14 && direction == 1) {
				RpgCanvas.instance.loadMapState(1, 25, 9, 29, 17, 1);
			}
			break;
		case 86:
			if (col > 6 && col < 10 && row == 14 && direction == 1) {
				RpgCanvas.instance.loadMapState(3, 2, 3, 6, 11, 1);
			}else if (row > 10 && row < 14 && col==0 && direction==2 && stats[18]>43 && stats[18]<46) {
				RpgCanvas.instance.loadMapState(17, 16, 0, 20, 2, 1);
			}
			break;
		case 87:
			if (col > 5 && col < 9 && row == 14 && direction == 1) {
				RpgCanvas.instance.loadMapState(2, 6, 0, 10, 8, 1);
			}else if (col == 7 && row <= 5 && direction == 0 && stats[18]>23) {
				RpgCanvas.instance.loadMapState(18, 14, 20, 18, 28, 0);
			}
			break;
		case 88:
			if (col > 5 && col < 9 && row == 14 && direction == 1) {
				RpgCanvas.instance.loadMapState(18, 13, 4, 17, 12, 1);
			}
			break;
		default:
			break;
		}
		// a map entered by an exit gets its people and monsters as on continue, without the new-game setup
		if (RpgCanvas.map.mapId != mapId) {
			RpgCanvas.instance.scriptRunner.registers[12] = 0;
			RpgCanvas.instance.scriptRunner.loadScript("/script/load.scr");
		}
	}

	/**
	 * 背包物品总量
	 */
	static public int maxCapacity() {
		// Matches the bag length, but canCarry compares it against getItemWeight rather than
		// against a count of slots.
		return 60;
	}

	/**
	 * 临时把 itemCounts[itemId] 加上 count 后计算总量(itemId:为道具的id,	count:数量)
	 * @return 判断背包空间是否足够
	 */
	public final boolean canCarry(int itemId, int count) {
		// Adds the count for a trial, measures, and then undoes the change in both branches, so
		// itemCounts is unchanged afterwards. For example, a weight of 58 plus 3 more gives 61 >
		// 60, so the result is false.
		itemCounts[itemId] += count;
		if (getItemWeight() > maxCapacity()) {
			itemCounts[itemId] -= count;
			return false;
		} else {
			itemCounts[itemId] -= count;
			return true;
		}
	}

	/**
	 * 存档
	 * 
	 */
	public final void saveBag() {
		try {
			// Passing true creates the store if it is missing.
			recordStore = RecordStore.openRecordStore("goods", true);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bo);
			// The fixed record layout is 5+5+60+60 bytes followed by two 4-byte ints, 138 bytes in
			// all, and loadBag reads it back in the same order.
			dos.write(equipIds);
			dos.write(equipWear);
			dos.write(itemIds);
			dos.write(itemValues);
			dos.writeInt(tickCount);
			dos.writeInt(itemCount);
			byte[] data = bo.toByteArray();
			// A fresh store gets its first record added, which receives id 1; every later save
			// overwrites that record.
			if (recordStore.getNumRecords() == 0)
				recordStore.addRecord(data, 0, data.length);
			else
				recordStore.setRecord(1, data, 0, data.length);
			dos.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		recordStore = null;
	}

	/**
	 * 读档
	 * 
	 */
	public final void loadBag() {
		try {
			// Passing false makes a missing store throw. The exception is caught, so every field
			// keeps its current contents.
			recordStore = RecordStore.openRecordStore("goods", false);
			byte[] data = recordStore.getRecord(1);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
					data));
			// Must follow exactly the order in which saveBag wrote the fields.
			dis.read(equipIds);
			dis.read(equipWear);
			dis.read(itemIds);
			dis.read(itemValues);
			tickCount = dis.readInt();
			itemCount = dis.readInt();
			dis.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		recordStore = null;
	}

	/**
	 * 更新装备的耐久度
	 * 
	 */
	public final void updateEquipWear() {
		// Durability drops only on every fourth call: tickCount counts 1 to 4 and then returns to
		// 0.
		tickCount++;
		if (tickCount == 4) {
			for (int i = 0; i < equipIds.length; i++) {
				if (equipIds[i] != 99) {
					equipWear[i]--;

					// The warning shows only on the tick that lands exactly on 5. For example,
					// durability 7 reaches 5 after 8 calls.
					if (equipWear[i] == 5) {
						RpgCanvas.instance.showMessage("装备耐久过低", 1);
					} else if (equipWear[i] <= 0) {

						// equipSlots maps this array's index to the matching index in the
						// inherited equipped array. The old id is read before that entry is
						// cleared so applyItem(…, false) can be given the item.
						byte oldEquip = equipped[RpgCanvas.instance.equipSlots[i]];
						equipped[RpgCanvas.instance.equipSlots[i]] = -1;
						applyItem(oldEquip,false);

						equipIds[i] = 99;
						equipWear[i] = 0;

						// Stats are recomputed only after both the equipped entry and this slot
						// have been cleared.
						RpgCanvas.instance.refreshPlayerStats();

						RpgCanvas.instance.showMessage("装备已损坏", 1);
					}
				}
			}
			tickCount = 0;
		}
	}

	/**
	 * 刷新背包中某格的装备耐久
	 * 
	 */
	public final void refreshItemValue(int index) {
		// Restores the full Goods durability for an occupied bag slot and 0 for an empty one; an
		// out-of-range index is ignored.
		if (index < 0 || index >= itemIds.length)
			return;
		if (itemIds[index] != 99) {
			itemValues[index] = (byte) Goods.items[itemIds[index]].attributes[12];
		} else {
			itemValues[index] = 0;
		}
	}

	/**
	 * 刷新身上某件装备的耐久
	 * 
	 */
	private void refreshEquipWear(int index) {
		// The equipment counterpart of refreshItemValue, used one slot at a time by
		// refreshAllEquipWear.
		if (index < 0 || index >= equipIds.length)
			return;
		if (equipIds[index] != 99) {
			equipWear[index] = (byte) Goods.items[equipIds[index]].attributes[12];
		} else {
			equipWear[index] = 0;
		}
	}

	/**
	 * 刷新所有装备耐久
	 * 
	 */
	public final void refreshAllEquipWear() {
		for (int i = 0; i < equipIds.length; i++) {
			refreshEquipWear(i);
		}
	}
}
