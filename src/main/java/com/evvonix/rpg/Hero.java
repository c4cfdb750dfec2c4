/*
 * Models the player character: stats, equipment, inventory and learned magic, plus key-driven and
 * path-driven movement on the map. newGame or load allocate the arrays, and refreshStats rebuilds
 * stats and derivedStats from the per-level values in "/hero/basevalue.bin", applies equipped
 * items, refills the pools and unlocks magic by level. update runs each tick and, in state 0,
 * steps in the held direction, or in state 1 follows the move queue toward goalX/goalY; it then
 * lets the map scroll after the hero. save and load keep stats, item counts and equipment in one
 * record and magic in another.
 */
package com.evvonix.rpg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

import com.evvonix.action.SpriteAnimation;
import unnamed.Collision;
import unnamed.MovingEntity;
import unnamed.RpgCanvas;

public class Hero extends MovingEntity {
   /**
    * Seven equipment slots; -1 marks an empty slot, which applyEquipment skips and applyItem
    * rejects as out of range.
    */
   public byte[] equipped = new byte[]{-1, -1, -1, -1, -1, -1, -1};
   public byte[] learnedMagic;
   public SpriteAnimation animation;
   /**
    * stats holds current values including item effects, while derivedStats holds the level-based
    * values without items and serves as the base for percentage bonuses in applyItem.
    */
   public int[] stats = new int[statNames.length];
   public int[] derivedStats = new int[statNames.length];
   /**
    * Read from the resource file; deriveStats and clampStats use entries 4 to 17 as base and
    * per-unit growth pairs.
    */
   private short[] baseStats;
   /**
    * Maps item attribute pair i to the stat it changes: the amount is attributes[2i], the mode is
    * attributes[2i+1], and the target is stats[statIndexes[i]], so pair 3 reads attributes 6 and 7
    * and changes stat 5.
    */
   private final byte[] statIndexes = new byte[]{2, 3, 4, 5, 6, 7, 8, 9, 13};
   public static final String[] statNames = new String[]{
         "等级", "经验", "生命", "生命上限", "魔法", "魔法上限",
         "力量", "体力", "体力上限", "敏捷", "防御", "内力防御",
         "智力", "幸运", "负重", "攻击", "内力攻击", "金钱", "事件"
   };
   public byte[] itemCounts;

   /**
    * Linear search by exact match; returns -1 when no name matches.
    */
   public static final int findStatIndex(String name) {
      int index;
      for(index = 0; index < statNames.length && !name.equals(statNames[index]); ++index) {
         ;
      }

      return index < statNames.length ? index : -1;
   }

   /**
    * The map scroll is subtracted to get screen coordinates, and the hero is painted only in
    * states 0 and 1, using its direction as the animation index.
    */
   public final void draw(Graphics g) {
      int screenX = this.x - RpgCanvas.map.offsetX;
      int screenY = this.y - RpgCanvas.map.offsetY;
      switch(this.state) {
      case 0:
      case 1:
         this.animation.paintFrame(this.direction, g, screenX, screenY);
      default:
      }
   }

   public final void update() {
      int keyDirection = -1;
      // Each direction accepts either of two key codes; when several are held, the first matching
      // test wins.
      if (RpgCanvas.isKeyDown(2048) || RpgCanvas.isKeyDown(8)) {
         keyDirection = 0;
      } else if (RpgCanvas.isKeyDown(4096) || RpgCanvas.isKeyDown(512)) {
         keyDirection = 1;
      } else if (RpgCanvas.isKeyDown(8192) || RpgCanvas.isKeyDown(32)) {
         keyDirection = 2;
      } else if (RpgCanvas.isKeyDown(16384) || RpgCanvas.isKeyDown(128)) {
         keyDirection = 3;
      }

      if (RpgCanvas.wasKeyPressed(262144)) {
         RpgCanvas.instance.setNextScene(1);
      }

      switch(this.state) {
      case 0:
         this.hitbox = this.animation.getFrame(this.direction);
         // Free walking needs script register 10 to equal 1; tile events are checked on both
         // paths.
         if (keyDirection > -1 && keyDirection < 4) {
            if (RpgCanvas.instance.scriptRunner.registers[10] == 1) {
               this.direction = keyDirection;
               this.animation.updateFrame(keyDirection, -1);
               this.step(true);
               this.checkTileEvents();
               break;
            }
         }

         this.checkTileEvents();
         break;
      case 1:
         this.hitbox = this.animation.getFrame(this.direction);
         // On reaching the goal tile the hero returns to state 0 and releases the script runner,
         // but the queue handling below still runs in this same tick.
         if (this.getTileX() == this.goalX && this.getTileY() == this.goalY) {
            this.setState(0);
            RpgCanvas.instance.scriptRunner.waiting = false;
         }

         // Once the queue is used up, planMoves builds the next batch; otherwise one queued
         // direction is taken and stepped per tick.
         if (this.moveProgress >= this.moveQueue.length) {
            this.planMoves();
         } else {
            this.direction = this.moveQueue[this.moveProgress++];
            this.animation.updateFrame(this.direction, -1);
            this.step(false);
         }
      default:
      }

      RpgCanvas.map.followHero();
   }

   /**
    * Does nothing here; Hero is not final, so a subclass can override it.
    */
   public void checkTileEvents() {
   }

   public Hero() {
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/hero/basevalue.bin"));

      try {
         // The file holds a short count followed by that many shorts; on failure the trace is
         // printed and baseStats may stay null or only partly filled.
         this.baseStats = new short[stream.readShort()];

         for(int i = 0; i < this.baseStats.length; ++i) {
            this.baseStats[i] = stream.readShort();
         }

         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
         return;
      }
   }

   /**
    * Starting at waypoint 1, planMoves fills the queue, and state 1 makes update follow it.
    */
   public final void onPathFound() {
      this.waypointIndex = 1;
      this.planMoves();
      this.setState(1);
   }

   /**
    * State 0 sets speed 4 and loads the walking sheet only once; every state, 0 included by
    * falling through, is then stored.
    */
   public final void setState(int state) {
      switch(state) {
      case 0:
         this.speed = 4;
         if (this.animation == null) {
            this.animation = new SpriteAnimation("/hero/move.bin");
         }
      default:
         this.state = state;
      }
   }

   /**
    * The item counts are sized to the goods table, the level is set to 1 in both arrays, and gold
    * (index 17) and experience (index 1) come from the canvas before refreshStats fills the
    * derived values and refills the pools.
    */
   public final void newGame() {
      this.itemCounts = new byte[Goods.items.length];
      System.out.println("1");
      this.equipped = new byte[]{-1, -1, -1, -1, -1, -1, -1};
      this.stats[0] = 1;
      this.derivedStats[0] = 1;
      this.stats[17] = RpgCanvas.instance.startGold;
      this.stats[1] = RpgCanvas.instance.startExp;
      this.learnedMagic = new byte[Magic.names.length];
      this.refreshStats();
      this.setState(0);
   }

   /**
    * Only sets flags and never clears them, so spells stay learned after they are unlocked.
    */
   private void unlockMagic(int level) {
      for(int i = 0; i < Magic.levels.length; ++i) {
         if (Magic.levels[i] <= level) {
            this.learnedMagic[i] = 1;
         }
      }

   }

   /**
    * Level-based values are computed first because the later lines depend on them: indexes 15 and
    * 14 come from index 6, and 10 comes from 9. Example: level 3, baseStats[4]=10, baseStats[5]=2
    * gives values[6]=16.
    */
   private final void deriveStats(int[] values) {
      values[6] = this.baseStats[4] + this.baseStats[5] * values[0];
      values[8] = this.baseStats[6] + this.baseStats[7] * values[0];
      values[9] = this.baseStats[8] + this.baseStats[9] * values[0];
      values[13] = this.baseStats[10] + this.baseStats[11] * values[0];
      values[15] = this.baseStats[12] + this.baseStats[13] * values[6];
      values[14] = this.baseStats[14] + this.baseStats[15] * values[6];
      values[10] = this.baseStats[16] + this.baseStats[17] * values[9];
   }

   /**
    * derivedStats must be built before the items are applied, because percentage bonuses read it.
    * clampStats recomputes indexes 15, 14 and 10, dropping any bonus added earlier, which is why
    * applyEquipment runs once more after it.
    */
   public final void refreshStats() {
      this.deriveStats(this.stats);
      this.deriveStats(this.derivedStats);

      for(int i = 0; i < this.equipped.length; ++i) {
         this.applyItem(this.equipped[i], true);
      }

      this.clampStats(true, this.stats);
      this.clampStats(true, this.derivedStats);
      this.applyEquipment();
      this.unlockMagic(this.stats[0]);
   }

   /**
    * Rebuilds only derivedStats for the current level and refills its pools; stats is left
    * unchanged.
    */
   public final void syncLevel() {
      this.derivedStats[0] = this.stats[0];
      this.deriveStats(this.derivedStats);
      this.clampStats(true, this.derivedStats);
   }

   /**
    * Indexes 15, 14 and 10 are recomputed first so they follow any change to 6 and 9. The pairs
    * 2/3, 4/5 and 7/8 are current/maximum: refill sets each current value to its maximum, and in
    * either case the current value is capped.
    */
   private final void clampStats(boolean refill, int[] values) {
      values[15] = this.baseStats[12] + this.baseStats[13] * values[6];
      values[14] = this.baseStats[14] + this.baseStats[15] * values[6];
      values[10] = this.baseStats[16] + this.baseStats[17] * values[9];
      if (refill) {
         values[2] = values[3];
         values[4] = values[5];
         values[7] = values[8];
      }

      if (values[2] > values[3]) {
         values[2] = values[3];
      }

      if (values[4] > values[5]) {
         values[4] = values[5];
      }

      if (values[7] > values[8]) {
         values[7] = values[8];
      }

   }

   /**
    * Example: 25 pieces of a type 0 item weigh (25+9)/10 = 3 units, while 25 pieces of any other
    * type weigh 25.
    */
   public final int getItemWeight() {
      int weight = 0;

      for(int i = 0; i < this.itemCounts.length; ++i) {
         if (this.itemCounts[i] > 0) {
            int type;
            // items of type 0 and 1 weigh one unit per ten pieces
            if ((type = Goods.items[i].type) == 0 || type == 1) {
               weight += (this.itemCounts[i] + 9) / 10;
            } else {
               weight += this.itemCounts[i];
            }
         }
      }

      return weight;
   }

   /**
    * Returns false for an index outside the goods table (including an empty slot's -1) or when the
    * level is below attributes[20]; otherwise it adds or removes the item's effects and returns
    * true.
    */
   public final boolean applyItem(int itemIndex, boolean add) {
      if (itemIndex >= 0 && itemIndex < Goods.items.length) {
         Goods item = Goods.items[itemIndex];
         if (this.stats[0] < item.attributes[20]) {
            return false;
         } else {
            for(int i = 0; i < this.statIndexes.length; ++i) {
               if (i > 8) {
                  int amount = item.attributes[12 + i];
                  if (add) {
                     this.stats[this.statIndexes[i]] += amount;
                  } else {
                     this.stats[this.statIndexes[i]] -= amount;
                  }
               } else {
                  // Example: mode 1, amount 10 on stat 6 with derivedStats[6]=50 gives 50*10/100 =
                  // 5. Percentages on stats 2 and 4 are taken from their maxima, stats[3] and
                  // stats[5], and integer division truncates.
                  int amount = item.attributes[i << 1];
                  int mode;
                  // mode 0 is a flat bonus, mode 1 a percentage
                  if ((mode = item.attributes[(i << 1) + 1]) == 0) {
                     if (add) {
                        this.stats[this.statIndexes[i]] += amount;
                     } else {
                        this.stats[this.statIndexes[i]] -= amount;
                     }
                  } else if (mode == 1) {
                     if (add) {
                        int delta;
                        if (this.statIndexes[i] == 2) {
                           delta = this.stats[3] * amount / 100;
                        } else if (this.statIndexes[i] == 4) {
                           delta = this.stats[5] * amount / 100;
                        } else {
                           delta = this.derivedStats[this.statIndexes[i]] * amount / 100;
                        }

                        this.stats[this.statIndexes[i]] += delta;
                     } else {
                        int delta;
                        if (this.statIndexes[i] == 2) {
                           delta = this.stats[3] * amount / 100;
                        } else if (this.statIndexes[i] == 4) {
                           delta = this.stats[5] * amount / 100;
                        } else {
                           delta = this.derivedStats[this.statIndexes[i]] * amount / 100;
                        }

                        this.stats[this.statIndexes[i]] -= delta;
                     }
                  }
               }
            }

            // Refill is false, so current values are only cut down to any lowered maximum.
            this.clampStats(false, this.stats);
            this.applyEquipment();
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Layout: each stat as an int in index order, then itemCounts and equipped as raw bytes; load
    * reads them back in the same order.
    */
   public final void save() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      for(int i = 0; i < this.stats.length; ++i) {
         out.writeInt(this.stats[i]);
      }

      out.write(this.itemCounts);
      out.write(this.equipped);
      Collision.accessRecord(false, bytes.toByteArray(), "hero");
      Collision.accessRecord(false, this.learnedMagic, "magic");
      Monster.saveData();
   }

   public final void load() throws Exception {
      // newGame runs first so itemCounts and equipped already have the sizes that the raw reads
      // fill. A missing hero record throws, and a missing magic record keeps newGame's empty
      // array. Stats are taken as saved without refreshStats.
      this.newGame();
      byte[] data;
      if ((data = Collision.accessRecord(true, null, "hero")) == null) {
         throw new Exception();
      } else {
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(bytes);

         for(int i = 0; i < this.stats.length; ++i) {
            this.stats[i] = in.readInt();
         }

         in.read(this.itemCounts);
         in.read(this.equipped);
         byte[] magicData;
         if ((magicData = Collision.accessRecord(true, null, "magic")) != null) {
            this.learnedMagic = magicData;
         }

         Monster.loadData();
      }
   }

   /**
    * Stores the start and goal tiles and queues the hero on the shared worker.
    */
   public final void startMove(int targetX, int targetY) {
      this.startX = this.getTileX();
      this.startY = this.getTileY();
      this.goalX = targetX;
      this.goalY = targetY;
      RpgCanvas.worker.enqueue(this);
   }

   /**
    * The level is capped at 60. Example: level 1, experience 0 and a gain of 250 with thresholds
    * of 100 and 120 give level 3 and experience 30. At level 60 it returns false without adding
    * experience.
    */
   public final boolean gainExp(int amount) {
      if (this.stats[0] >= 60) {
         return false;
      } else {
         this.stats[1] += amount;
         int needed = RpgCanvas.instance.maxForLevel(this.stats[0] + 1);

         boolean leveledUp;
         for(leveledUp = false; this.stats[0] < 60 && this.stats[1] >= needed; needed = RpgCanvas.instance.maxForLevel(this.stats[0] + 1)) {
            ++this.stats[0];
            this.stats[1] -= needed;
            leveledUp = true;
         }

         if (leveledUp) {
            this.refreshStats();
            RpgCanvas.boostStats();
         }

         return leveledUp;
      }
   }

   /**
    * Adds on top of the current stats, so calling it twice without clampStats in between counts
    * the bonuses twice.
    */
   public final void applyEquipment() {
      int attackBonus = 0;
      int defenseBonus = 0;

      byte itemIndex;
      for(int i = 0; i < this.equipped.length; ++i) {
         if ((itemIndex = this.equipped[i]) != -1) {
            attackBonus += Goods.items[itemIndex].attributes[21];
            defenseBonus += Goods.items[itemIndex].attributes[22];
         }
      }

      this.stats[15] += attackBonus;
      this.stats[10] += defenseBonus;
   }
}
