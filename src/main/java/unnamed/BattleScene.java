/*
 * Runs a turn-based battle on an 11 by 13 field of 32-pixel tiles, centred inside the current map,
 * with the hero at column 0, row 6 and enemies spawned to its right. The static state drives a
 * small state machine: -1 lets every unit run its own update, 0 shows the command menu for
 * activeUnit, 1 moves a tile cursor to pick a move or attack target, and 2 shows the end panel
 * until a confirm key resumes the outer scene. The constructor builds the hero from player stats
 * and spawns enemies into the static units Vector, which render, update, the lookups and the
 * summon code all share. performAction handles a chosen skill id, and checkDefeat turns hero death
 * or zero enemiesLeft into a revive, the shop menu with argument 4, or the victory panel, each of
 * which sets state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.evvonix.action.SpriteAnimation;
import com.evvonix.rpg.Goods;
import com.evvonix.rpg.Magic;
import com.evvonix.rpg.Monster;

/**
 * Most fields are static so that static helpers and code outside the instance (BattleUnit,
 * RpgCanvas) can reach the current battle through instance, state, units, activeUnit and heroUnit.
 */
public final class BattleScene {
   public boolean visible;
   public static BattleScene instance;
   /**
    * Battle phase: -1 units act, 0 command menu, 1 tile cursor, 2 end panel. The constructor
    * starts it at -1.
    */
   public static int state;
   int height;
   int width;
   /**
    * Cursor position in tile units. update clamps it to rows 0..12 and columns 0..10, matching the
    * 416 by 352 pixel field.
    */
   static int cursorY = 0;
   static int cursorX = 0;
   /**
    * Drawing offset of the field on screen, always the negated camera offset computed by
    * centerCamera; render also feeds it into the map offset.
    */
   static int pixelOffsetY = 0;
   static int pixelOffsetX = 0;

   Image selectImage;
   Image movePointImage;

   // 菜单用的 SpriteAnimation（fightmenu）
   SpriteAnimation menuAnim;

   /**
    * Target marker drawn at the cursor while choosing a non-move target; render advances its frame
    * each time it draws it.
    */
   SpriteAnimation attackAnim;

   // 当前菜单索引
   int menuIndex = 0;

   // 菜单项数
   int menuCount = 6;

   // 菜单项文本
   String[] menuLabels = new String[]{"系统", "攻击", "移动", "补给", "装备", "魔法"};

   /**
    * All live units: the hero, summons and enemies. sortUnitsByY reorders it on every render, so
    * index order means ascending posY, not spawn order.
    */
   static Vector units = new Vector();
   public static BattleUnit activeUnit;
   public static BattleUnit heroUnit;
   int mapX;
   int mapY;
   /**
    * Counts the hero and each summon only; enemy spawning increments enemiesLeft instead.
    */
   static int totalUnits = 0;
   /**
    * Incremented once per spawned enemy; checkDefeat shows victory once it is zero or below while
    * the hero still has hp.
    */
   static int enemiesLeft = 0;
   int goldReward;
   int xpReward;
   /**
    * Item counts per Goods entry. The reward screens add up to loot[i] of item i, limited by
    * canCarry.
    */
   byte[] loot = new byte[Goods.items.length];
   /**
    * Snapshot of learnedMagic taken by the constructor, compared after a level-up to list newly
    * learned magic.
    */
   public byte[] beforeLearnedSkills;
   /**
    * Cleared for five specific enemy ids, which are also the ids that use fixed formations or are
    * excluded from random spawns.
    */
   public boolean movable;

   /**
    * Skill id held between picking a ranged skill and confirming its target in state 1 with
    * menuIndex 5.
    */
   int pendingSkillId;
   /**
    * Widest end-panel line plus a 20-pixel margin, used together with panelX, panelY and
    * panelHeight by render in state 2.
    */
   int maxWidth = 0;
   int panelHeight;
   String[] endLines;
   int panelX;
   int panelY;
   /**
    * Passed to resumeScene when the end panel closes; showDefeat clears it, while victory and
    * escape set it.
    */
   boolean musicActive = true;
   /**
    * Free tile found for a summon, with -1 meaning none found yet. performAction resets it to -1
    * after each summon attempt, so every attempt searches afresh.
    */
   int endPositionX = -1;
   int endPositionY;
   /**
    * Scratch array that exists only during sortUnitsByY.
    */
   BattleUnit[] sortedUnitsByY;
   /**
    * Six spawn buckets indexed by Monster.aggroRange, so every aggroRange used here must fall in
    * 0..5. They are dropped after spawning.
    */
   Vector[] groups = new Vector[6];

   /**
    * Builds the hero unit from player stats, snapshots learned magic, spawns enemies for
    * enemyType, then publishes itself as instance and sets movable.
    */
   public BattleScene(int enemyType) {
      this.movable = true;
      totalUnits = 0;
      enemiesLeft = 0;
      // Copied, not referenced, so later changes to learnedMagic can be detected against it.
      this.beforeLearnedSkills = new byte[RpgCanvas.player.learnedMagic.length];
      System.arraycopy(RpgCanvas.player.learnedMagic, 0, this.beforeLearnedSkills, 0, this.beforeLearnedSkills.length);
      // Centres the 352 by 416 field in the map. For a 480-pixel-wide map, (480 - 352) >> 1 = 64.
      this.mapX = RpgCanvas.map.pixelWidth - 352 >> 1;
      this.mapY = RpgCanvas.map.pixelHeight - 416 >> 1;

      // 加载菜单相关贴图与动画（fightmenu）
      this.selectImage = Collision.loadImage("/fight/select.png");
      this.movePointImage = Collision.loadImage("/fight/mpoint.png");
      this.attackAnim = new SpriteAnimation("/fight/attpoint.bin");

      this.menuAnim = new SpriteAnimation("/fight/fightmenu.bin");

      new SpriteAnimation("/hero/move.bin");
      // Starts in the acting phase, so the menu appears only once some other code sets state 0.
      state = -1;
      this.height = RpgCanvas.instance.screenHeight;
      this.width = RpgCanvas.instance.screenWidth;
      pixelOffsetX = 0;
      // Initial vertical camera offset: with a screen height of 320, 416 - 288 = 128, and -128 >>
      // 1 = -64, which shifts the field up by 64 pixels.
      pixelOffsetY = -(416 - (this.height - 32)) >> 1;
      // posX 16 and posY 208 are the centre of tile (0, 6), because every tile lookup divides
      // pixels by 32 with >> 5.
      heroUnit = new BattleUnit(0);
      heroUnit.hp = RpgCanvas.player.stats[2];
      heroUnit.isAlly = true;
      heroUnit.maxHp = RpgCanvas.player.stats[3];
      // In debug mode the hero's attack is ten times the player's stat; restoreHero repeats this,
      // but resetHeroStats does not.
      heroUnit.attackPower = RpgCanvas.player.stats[15] * (RpgCanvas.debugMode ? 10 : 1);
      heroUnit.direction = 3;
      heroUnit.sprite = new SpriteAnimation("/hero/move.bin");
      heroUnit.altSprite = new SpriteAnimation("/fight/heroat.bin");
      heroUnit.defense = RpgCanvas.player.stats[10];
      heroUnit.posX = 16;
      heroUnit.posY = 208;
      heroUnit.barOffset = 40;
      heroUnit.chargeTime = 3;
      units.addElement(heroUnit);
      ++totalUnits;
      // Enemy spawning reads heroUnit's position, so the hero must be created and placed first.
      this.spawnEnemies(enemyType);
      instance = this;
      // Only the five fixed ids turn movement off; every other enemyType sets movable to true.
      switch(enemyType) {
         case 7:
         case 10:
         case 13:
         case 14:
         case 19:
            this.movable = false;
            return;
         default:
            this.movable = true;
      }
   }

   /**
    * Draws a 2-pixel grid over the whole screen, keeps the music in step with the music setting,
    * sorts the units for draw order, then draws either the end panel (state 2) or the units plus
    * the phase overlay.
    */
   public final void render(Graphics graphics) {
      graphics.setClip(0, 0, this.width, this.height);
      // Light grey colour used for the background grid lines.
      graphics.setColor(11184810);

      int i;
      for(i = 0; i < this.width; i += 2) {
         graphics.drawLine(i, 0, i, this.height);
      }

      for(i = 0; i < this.height; i += 2) {
         graphics.drawLine(0, i, this.width, i);
      }

      // In state 2 the end screens manage the music themselves, so this per-frame start or stop is
      // skipped.
      if (RpgCanvas.instance.music != null && state != 2) {
         if (RpgCanvas.instance.musicOn) {
            RpgCanvas.instance.music.start();
         } else {
            RpgCanvas.instance.music.stop();
         }
      }

      // Sorting first makes units with larger posY draw last, so they overlap the units above
      // them.
      this.sortUnitsByY();
      // Moves the map with the camera: when pixelOffsetX grows more negative, the map offset grows
      // by the same amount.
      RpgCanvas.map.offsetX = this.mapX - pixelOffsetX;
      RpgCanvas.map.offsetY = this.mapY - pixelOffsetY;
      // End panel: each line is centred horizontally at its baseline (HCENTER|BASELINE = 65), with
      // fontHeight pixels between lines starting 20 below the panel top.
      if (state == 2) {
         RpgCanvas.instance.drawPanel(graphics, this.panelX, this.panelY, this.maxWidth, this.panelHeight);
         graphics.setClip(0, 0, this.width, this.height);
         graphics.setColor(16777215);

         for(i = 0; i < this.endLines.length; ++i) {
            graphics.drawString(this.endLines[i], this.width >> 1, this.panelY + 20 + RpgCanvas.fontHeight * i, 65);
         }

      } else {
         // Units draw themselves; this loop relies on the order set by sortUnitsByY.
         for(i = 0; i < units.size(); ++i) {
            BattleUnit unit;
            (unit = (BattleUnit)units.elementAt(i)).render(graphics);
         }

         // Baseline y for the bottom text strip, which is fontHeight + 10 pixels tall.
         int textY = this.height - RpgCanvas.fontHeight - 10;
         String text;
         if (state == 0) {
            // Menu phase: a selection frame is drawn at the cursor tile, converted from tiles to
            // screen pixels as offset + tile * 32.
            graphics.drawImage(this.selectImage, pixelOffsetX + cursorX * 32, pixelOffsetY + cursorY * 32, 0);

            // 使用 menuAnim 绘制菜单帧（居中）
            this.menuAnim.paintFrame(this.menuIndex, graphics, this.width >> 1, this.height >> 1);

            // 绘制底部文字面板
            RpgCanvas.instance.drawPanel(graphics, 0, textY, this.width, RpgCanvas.fontHeight + 10);
            Collision.drawText(graphics, this.menuLabels[this.menuIndex], this.width >> 1, textY + 5, 17);

            // An extra small panel appears above the strip while flagA is positive; the same flag
            // enables the shop key in update.
            if (RpgCanvas.instance.flagA > 0) {
               text = "获得装备";
               RpgCanvas.instance.drawPanel(graphics, 0, textY - RpgCanvas.fontHeight - 10, 60, RpgCanvas.fontHeight + 10);
               Collision.drawText(graphics, text, 30, textY - RpgCanvas.fontHeight - 5, 17);
            }
         } else if (state == 1) {
            // menuIndex 2 is the move command, which gets the move marker; the attack and magic
            // commands get the animated target marker.
            if (this.menuIndex == 2) {
               graphics.drawImage(this.movePointImage, pixelOffsetX + cursorX * 32, pixelOffsetY + cursorY * 32, 0);
               RpgCanvas.instance.drawPanel(graphics, 0, textY, this.width, RpgCanvas.fontHeight + 10);
               text = "请选择移动地点";
               Collision.drawText(graphics, text, this.width >> 1, textY + 5, 17);
            } else {
               this.attackAnim.paintFrame(0, graphics, pixelOffsetX + cursorX * 32, pixelOffsetY + cursorY * 32);
               this.attackAnim.updateFrame(0, -1);
               RpgCanvas.instance.drawPanel(graphics, 0, textY, this.width, RpgCanvas.fontHeight + 10);
               text = "请选择攻击目标";
               Collision.drawText(graphics, text, this.width >> 1, textY + 5, 17);
            }

            // The target phase also shows a second small panel in the top-right corner above the
            // strip.
            text = "战斗菜单";
            RpgCanvas.instance.drawPanel(graphics, this.width - 60, textY - RpgCanvas.fontHeight - 10, 60, RpgCanvas.fontHeight + 10);
            Collision.drawText(graphics, text, this.width - 30, textY - RpgCanvas.fontHeight - 5, 17);
         } else if (RpgCanvas.instance.choiceMode) {
            RpgCanvas.instance.drawChoiceBox(graphics);
         }

      }
   }

   /**
    * Handles input for the current phase. State 2 waits for a confirm key, state 0 cycles and
    * confirms the menu, state 1 moves the cursor and validates the target, and state -1 either
    * feeds the choice box or updates every unit.
    */
   public final void update() {
      if (state == 2) {
         // Closing the end panel releases the player, nulls it, runs a GC and resumes the outer
         // scene with musicActive.
         if (RpgCanvas.wasKeyPressed(32768) || RpgCanvas.wasKeyPressed(64)) {
            if (RpgCanvas.instance.music != null) {
               RpgCanvas.instance.music.stop();
               RpgCanvas.instance.music.close();
            }

            RpgCanvas.instance.music = null;
            System.gc();
            RpgCanvas.instance.resumeScene(this.musicActive);
         }

      } else {
         // While screenOverBattle is set, another screen owns input and the menu ignores keys.
         if (state == 0) {
            if (!RpgCanvas.instance.screenOverBattle) {
               // 更新菜单动画帧
               this.menuAnim.updateFrame(this.menuIndex, 1);

               // 按键：上、左切到前一项，下、右切到后一项
               if (RpgCanvas.wasKeyPressed(2048) || RpgCanvas.wasKeyPressed(8)) {
                  // Adding menuCount before the modulo keeps the index non-negative: from 0, (0 -
                  // 1 + 6) % 6 = 5 wraps to the last item.
                  this.menuIndex = (this.menuIndex - 1 + this.menuCount) % this.menuCount;
                  return;
               }

               if (RpgCanvas.wasKeyPressed(4096) || RpgCanvas.wasKeyPressed(512)) {
                  this.menuIndex = (this.menuIndex + 1) % this.menuCount;
                  return;
               }

               if (RpgCanvas.wasKeyPressed(8192) || RpgCanvas.wasKeyPressed(32)) {
                  this.menuIndex = (this.menuIndex - 1 + this.menuCount) % this.menuCount;
                  return;
               }

               if (RpgCanvas.wasKeyPressed(16384) || RpgCanvas.wasKeyPressed(128)) {
                  this.menuIndex = (this.menuIndex + 1) % this.menuCount;
                  return;
               }

               // Confirm acts on the menuLabels entry at menuIndex. Some commands are silently
               // ignored for unit types that may not use them.
               if (RpgCanvas.wasKeyPressed(32768) || RpgCanvas.wasKeyPressed(64)) {
                  // Stored on the unit, presumably so the menu can reopen on the same item for
                  // that unit.
                  activeUnit.lastMenuIndex = this.menuIndex;
                  switch(this.menuIndex) {
                     case 0:
                        // The system menu, supply and equipment are available only to units of
                        // type 0, the type the hero is built with.
                        if (activeUnit.type != 0) {
                           return;
                        }

                        if (RpgCanvas.instance.music != null) {
                           RpgCanvas.instance.music.stop();
                        }

                        RpgCanvas.instance.openMainMenu(true);
                        return;
                     case 1:
                        // Types 5 and 7 are the two summons created in performAction that cannot
                        // use a plain attack.
                        if (activeUnit.type == 5 || activeUnit.type == 7) {
                           return;
                        }

                        this.startTargeting();
                        return;
                     case 2:
                        this.startTargeting();
                        return;
                     case 3:
                        if (activeUnit.type != 0) {
                           return;
                        }

                        RpgCanvas.instance.initItemScreen(17);
                        return;
                     case 4:
                        if (activeUnit.type != 0) {
                           return;
                        }

                        RpgCanvas.instance.initEquipScreen();
                        return;
                     case 5:
                        // Magic: type 0 opens the skill screen, type 5 casts magic 9 at once with
                        // no target, type 7 aims skill 10 with range 4, and types 4 and 6 do
                        // nothing.
                        if (activeUnit.type != 4 && activeUnit.type != 6) {
                           if (activeUnit.type == 0) {
                              RpgCanvas.instance.initSkillScreen(17);
                              return;
                           }

                           if (activeUnit.type == 5) {
                              // Type 5 casts without target selection, so the phase goes straight
                              // back to -1.
                              activeUnit.castMagic(9, 0, 0);
                              state = -1;
                              return;
                           }

                           if (activeUnit.type == 7) {
                              this.pendingSkillId = 10;
                              activeUnit.range = 4;
                              this.startTargeting();
                           }
                        }

                        return;
                     default:
                        return;
                  }
               }

               // A separate key opens the shop screen while flagA is positive; screenOverBattle is
               // set first so that this menu stops reading keys.
               if (RpgCanvas.wasKeyPressed(262144) && RpgCanvas.instance.flagA > 0) {
                  RpgCanvas.instance.screenOverBattle = true;
                  RpgCanvas.instance.initShopScreen(-1, 0);
                  return;
               }
            }
         } else {
            if (state == 1) {
               switch(this.menuIndex) {
                  case 1:
                  case 2:
                  case 5:
                     // For attack, move and magic, this key cancels: the cursor snaps back to the
                     // acting unit and the menu returns, with the camera re-centred.
                     if (RpgCanvas.wasKeyPressed(524288)) {
                        cursorX = activeUnit.posX >> 5;
                        cursorY = activeUnit.posY >> 5;
                        this.centerCamera();
                        state = 0;
                     }
                     break;
                  default:
               }

               // Only one direction is applied per frame, and each axis is clamped to the field:
               // rows 0..12, columns 0..10.
               if (RpgCanvas.wasKeyPressed(2048) || RpgCanvas.wasKeyPressed(8)) {
                  --cursorY;
                  if (cursorY < 0) {
                     cursorY = 0;
                  }
               } else if (RpgCanvas.wasKeyPressed(4096) || RpgCanvas.wasKeyPressed(512)) {
                  ++cursorY;
                  if (cursorY > 12) {
                     cursorY = 12;
                  }
               } else if (RpgCanvas.wasKeyPressed(8192) || RpgCanvas.wasKeyPressed(32)) {
                  --cursorX;
                  if (cursorX < 0) {
                     cursorX = 0;
                  }
               } else if (RpgCanvas.wasKeyPressed(16384) || RpgCanvas.wasKeyPressed(128)) {
                  ++cursorX;
                  if (cursorX > 10) {
                     cursorX = 10;
                  }
               } else if (RpgCanvas.wasKeyPressed(32768) || RpgCanvas.wasKeyPressed(64)) {
                  // Confirm checks the target for the command chosen in the menu. On any rejection
                  // a message is shown and state stays 1, so the player can move the cursor again.
                  switch(this.menuIndex) {
                     case 1: {
                        int distance;
                        // Melee needs a Manhattan distance of exactly 1. From (3,4), the tile
                        // (4,4) gives 1 and is accepted, while (4,5) gives 2 and is rejected.
                        if ((distance = Math.abs(cursorX - (activeUnit.posX >> 5)) + Math.abs(cursorY - (activeUnit.posY >> 5))) != 1) {
                           RpgCanvas.instance.showMessage("超过攻击距离!", 1);
                           break;
                        }

                        BattleUnit target;
                        // An empty adjacent tile is neither rejected nor acted on; the cursor
                        // phase simply continues.
                        if (null != (target = unitAt(cursorX, cursorY))) {
                           // Returns here, unlike the other rejections, so centerCamera is skipped
                           // for this frame.
                           if (target.isAlly) {
                              RpgCanvas.instance.showMessage("你选择的是队友!", 1);
                              return;
                           }

                           // Sets the target, turns to face it and starts the attack; state -1
                           // then lets the units' own updates play it out.
                           activeUnit.target = target;
                           activeUnit.faceTarget(activeUnit.target);
                           activeUnit.advance();
                           state = -1;
                        }
                        break;
                     }
                     case 2:
                        // A tile is blocked if a unit stands on it or has reserved it
                        // (reservedX/reservedY), so two units cannot choose the same destination.
                        if (null != unitAt(cursorX, cursorY) || null != unitAtOrigin(cursorX, cursorY)) {
                           RpgCanvas.instance.showMessage("该位置已被占据!", 1);
                           break;
                        }

                        // The start and goal tiles plus the occupancy grid must be in place before
                        // PathFinder.findPath, which reads them from the unit.
                        activeUnit.startGridX = activeUnit.posX >> 5;
                        activeUnit.startGridY = activeUnit.posY >> 5;
                        activeUnit.goalX = cursorX;
                        activeUnit.goalY = cursorY;
                        activeUnit.buildOccupancy();
                        int[] path;
                        if ((path = PathFinder.findPath(activeUnit)) != null && path.length != 0) {
                           // The path length in steps is compared with moveBudget. A null or empty
                           // path falls through to the unreachable message.
                           if (path.length > activeUnit.moveBudget) {
                              RpgCanvas.instance.showMessage("超过移动力!", 1);
                              break;
                           }

                           activeUnit.followPath(path);
                           state = -1;
                           break;
                        }

                        RpgCanvas.instance.showMessage("无法到达目标!", 1);
                        break;
                     case 5: {
                        BattleUnit target = unitAt(cursorX, cursorY);
                        // A target is rejected only when both the column and the row differ, so
                        // only tiles in the same row or column pass.
                        if (activeUnit.posX >> 5 != cursorX && activeUnit.posY >> 5 != cursorY) {
                           RpgCanvas.instance.showMessage("不在一条线上", 1);
                           break;
                        }

                        // Each axis is checked against range; because the tiles share a row or
                        // column, this bounds the straight-line distance. With range 4 at (2,6),
                        // (6,6) passes and (7,6) fails.
                        if (Math.abs((activeUnit.posX >> 5) - cursorX) <= activeUnit.range && Math.abs((activeUnit.posY >> 5) - cursorY) <= activeUnit.range) {
                           if (target == null) {
                              RpgCanvas.instance.showMessage("目标没有对象", 1);
                              break;
                           }

                           if (target == activeUnit) {
                              RpgCanvas.instance.showMessage("不能攻击自己", 1);
                              break;
                           }

                           activeUnit.target = target;
                           // Facing codes: 3 toward larger x, 2 toward smaller x, 1 toward larger
                           // y, 0 toward smaller y. Horizontal offsets take priority.
                           if (cursorX > activeUnit.posX >> 5) {
                              activeUnit.direction = 3;
                           } else if (cursorX < activeUnit.posX >> 5) {
                              activeUnit.direction = 2;
                           } else if (cursorY > activeUnit.posY >> 5) {
                              activeUnit.direction = 1;
                           } else if (cursorY < activeUnit.posY >> 5) {
                              activeUnit.direction = 0;
                           }

                           // Uses the skill id stored earlier by performAction or by the type 7
                           // menu branch.
                           activeUnit.castMagic(this.pendingSkillId, cursorX, cursorY);
                           state = -1;
                           break;
                        }

                        RpgCanvas.instance.showMessage("超过攻击范围", 1);
                        break;
                     }
                     default:
                        break;
                  }
               }

               // Runs after every cursor move or confirm, so the camera follows the cursor.
               this.centerCamera();
               return;
            }

            // While a choice box is open, units are frozen and only the box receives input.
            if (RpgCanvas.instance.choiceMode) {
               RpgCanvas.instance.updateChoiceBox();
            } else {
               for(int i = 0; i < units.size(); ++i) {
                  BattleUnit unit;
                  (unit = (BattleUnit)units.elementAt(i)).update();
               }

            }
         }
      }
   }

   /**
    * Scrolls the view so the cursor tile sits at the screen centre, clamped so the field never
    * leaves the screen horizontally. Vertically, up to 32 pixels above the field may show, and the
    * bottom 32 pixels of the screen are left for the text strip.
    */
   public final void centerCamera() {
      // Pixel centre of the cursor tile minus half the screen. With width 240 and cursorX 5: 5*32
      // + 16 - 120 = 56.
      int offsetX = cursorX * 32 + 16 - (this.width >> 1);
      int offsetY = cursorY * 32 + 16 - (this.height >> 1);
      if (offsetX < 0) {
         offsetX = 0;
      }

      if (offsetY < -32) {
         offsetY = -32;
      }

      // The right clamp keeps the 352-pixel-wide field covering the screen. With width 240 the
      // offset stops at 112.
      if (offsetX > 352 - this.width) {
         offsetX = 352 - this.width;
      }

      // The bottom clamp reserves 32 pixels of screen height for the text strip under the field.
      if (offsetY > 416 - (this.height - 32)) {
         offsetY = 416 - (this.height - 32);
      }

      // Stored negated because drawing adds pixelOffset to field coordinates.
      pixelOffsetX = -offsetX;
      pixelOffsetY = -offsetY;
   }

   /**
    * Places the cursor on the unit's current target if it is still alive, otherwise on the unit
    * itself, then enters the cursor phase.
    */
   private void startTargeting() {
      if (activeUnit.target != null && activeUnit.target.hp > 0) {
         cursorX = activeUnit.target.posX >> 5;
         cursorY = activeUnit.target.posY >> 5;
      } else {
         cursorX = activeUnit.posX >> 5;
         cursorY = activeUnit.posY >> 5;
      }

      this.centerCamera();
      state = 1;
   }

   /**
    * Finds the first unit whose centre lies in the given tile, converting pixels to tiles with >>
    * 5, or returns null.
    */
   public static BattleUnit unitAt(int gridX, int gridY) {
      for(int i = 0; i < units.size(); ++i) {
         BattleUnit unit;
         if ((unit = (BattleUnit)units.elementAt(i)).posX >> 5 == gridX && unit.posY >> 5 == gridY) {
            return unit;
         }
      }

      return null;
   }

   /**
    * Finds the first unit that has reserved the given tile as a destination, or returns null.
    */
   private static BattleUnit unitAtOrigin(int gridX, int gridY) {
      for(int i = 0; i < units.size(); ++i) {
         BattleUnit unit;
         if ((unit = (BattleUnit)units.elementAt(i)).reservedX == gridX && unit.reservedY == gridY) {
            return unit;
         }
      }

      return null;
   }

   /**
    * Resolves the end of a round. If the hero is down, one unit of item 9 is spent to revive it;
    * without one, the shop menu opens with argument 4. If the hero is up, victory is shown once no
    * enemies are left.
    */
   public final void checkDefeat() {
      if (heroUnit.hp <= 0) {
         if (RpgCanvas.player.itemCounts[9] > 0) {
            --RpgCanvas.player.itemCounts[9];
            restoreHero();
            RpgCanvas.instance.showMessage("使用复活卷轴", 1);
            return;
         }

         // The defeat path hands over to RpgCanvas here; showDefeat is a separate public entry
         // point.
         RpgCanvas.instance.openShopMenu(4);
      } else {
         if (enemiesLeft <= 0) {
            this.showVictory();
         }

      }
   }

   /**
    * Re-syncs the hero from the player's current stats, including current hp from stats[2] and no
    * debug multiplier, and reopens the command menu.
    */
   public static void resetHeroStats() {
      heroUnit.attackPower = RpgCanvas.player.stats[15];
      heroUnit.defense = RpgCanvas.player.stats[10];
      heroUnit.hp = RpgCanvas.player.stats[2];
      heroUnit.maxHp = RpgCanvas.player.stats[3];
      state = 0;
   }

   /**
    * Handles a skill chosen by the hero (only activeUnit.type 0). Ids 2 and 3 cast at once. Ids 4
    * to 7 summon an allied unit onto a free nearby tile if the ally limit allows. Any other id
    * enters target selection with range 4.
    */
   public final void performAction(int skillId) {
      if (activeUnit.type == 0) {
         // Ids 2 and 3 are cast immediately with -1 coordinates, and the unit's range is then set
         // to 8.
         if (skillId != 2 && skillId != 3) {
            if (skillId == 4) {
               // Skill 4 allows up to one other ally already present; skills 5, 6 and 7 require
               // none. countAliveAllies counts every ally of a type other than 0 that is still in
               // the list.
               if (countAliveAllies() < 2) {
                  tryFindTile(activeUnit);
                  // Each summon deducts from stats[4] (10, 30, 50 or 70) and then clamps it at 0,
                  // so an overdraw leaves 0 rather than a negative value.
                  RpgCanvas.player.stats[4] -= 10;
                  BattleUnit summon;
                  (summon = new BattleUnit(4)).hp = RpgCanvas.player.stats[3];
                  // Integer percentages truncate: with defense stat 25, 25 * 60 / 100 = 15.
                  summon.defense = RpgCanvas.player.stats[10] * 60 / 100;
                  summon.isAlly = true;
                  summon.maxHp = summon.hp;
                  summon.attackPower = RpgCanvas.player.stats[15];
                  summon.direction = 3;
                  summon.sprite = new SpriteAnimation("/monster/gutou.bin");
                  // The tile found by tryFindTile is converted back to the pixel centre: tile 2
                  // gives 16 + 64 = 80.
                  summon.posX = 16 + (endPositionX << 5);
                  summon.posY = 16 + (endPositionY << 5);
                  summon.barOffset = 40;
                  summon.range = 0;
                  summon.chargeTime = 5;
                  units.addElement(summon);
                  ++totalUnits;
                  state = -1;
                  activeUnit.resetState(activeUnit.direction);
                  if (RpgCanvas.player.stats[4] < 0) {
                     RpgCanvas.player.stats[4] = 0;
                  }
               } else {
                  // When the ally limit is reached, no cost is paid and control returns to the
                  // menu at the hero's tile.
                  cursorX = activeUnit.posX >> 5;
                  cursorY = activeUnit.posY >> 5;
                  this.centerCamera();
                  state = 0;
               }
            } else if (skillId == 5) {
               if (countAliveAllies() == 0) {
                  tryFindTile(activeUnit);
                  RpgCanvas.player.stats[4] -= 30;
                  BattleUnit summon;
                  (summon = new BattleUnit(5)).hp = RpgCanvas.player.stats[3];
                  summon.isAlly = true;
                  summon.maxHp = summon.hp;
                  summon.attackPower = 0;
                  summon.defense = RpgCanvas.player.stats[10] * 30 / 100;
                  summon.direction = 3;
                  summon.range = 4;
                  summon.sprite = new SpriteAnimation("/monster/magic.bin");
                  summon.posX = 16 + (endPositionX << 5);
                  summon.posY = 16 + (endPositionY << 5);
                  summon.barOffset = 40;
                  summon.chargeTime = 4;
                  units.addElement(summon);
                  ++totalUnits;
                  state = -1;
                  activeUnit.resetState(activeUnit.direction);
                  if (RpgCanvas.player.stats[4] < 0) {
                     RpgCanvas.player.stats[4] = 0;
                  }
               } else {
                  cursorX = activeUnit.posX >> 5;
                  cursorY = activeUnit.posY >> 5;
                  this.centerCamera();
                  state = 0;
               }
            } else if (skillId == 6) {
               if (countAliveAllies() == 0) {
                  tryFindTile(activeUnit);
                  RpgCanvas.player.stats[4] -= 50;
                  BattleUnit summon;
                  (summon = new BattleUnit(6)).hp = RpgCanvas.player.stats[3] * 60 / 100;
                  summon.isAlly = true;
                  summon.maxHp = summon.hp;
                  summon.attackPower = RpgCanvas.player.stats[15] * 3 / 2;
                  summon.defense = 0;
                  summon.range = 0;
                  summon.direction = 3;
                  summon.sprite = new SpriteAnimation("/monster/orc.bin");
                  summon.posX = 16 + (endPositionX << 5);
                  summon.posY = 16 + (endPositionY << 5);
                  summon.barOffset = 40;
                  summon.chargeTime = 3;
                  units.addElement(summon);
                  ++totalUnits;
                  state = -1;
                  activeUnit.resetState(activeUnit.direction);
                  if (RpgCanvas.player.stats[4] < 0) {
                     RpgCanvas.player.stats[4] = 0;
                  }
               } else {
                  cursorX = activeUnit.posX >> 5;
                  cursorY = activeUnit.posY >> 5;
                  this.centerCamera();
                  state = 0;
               }
            } else if (skillId == 7) {
               if (countAliveAllies() == 0) {
                  tryFindTile(activeUnit);
                  RpgCanvas.player.stats[4] -= 70;
                  BattleUnit summon;
                  (summon = new BattleUnit(7)).hp = RpgCanvas.player.stats[3] * 150 / 100;
                  summon.isAlly = true;
                  summon.maxHp = summon.hp;
                  summon.attackPower = RpgCanvas.player.stats[15] * 8 / 10;
                  summon.defense = 0;
                  summon.range = 3;
                  summon.direction = 3;
                  summon.sprite = new SpriteAnimation("/monster/horse.bin");
                  summon.posX = 16 + (endPositionX << 5);
                  summon.posY = 16 + (endPositionY << 5);
                  summon.barOffset = 40;
                  summon.chargeTime = 4;
                  units.addElement(summon);
                  ++totalUnits;
                  state = -1;
                  activeUnit.resetState(activeUnit.direction);
                  if (RpgCanvas.player.stats[4] < 0) {
                     RpgCanvas.player.stats[4] = 0;
                  }
               } else {
                  cursorX = activeUnit.posX >> 5;
                  cursorY = activeUnit.posY >> 5;
                  this.centerCamera();
                  state = 0;
               }
            } else {
               this.pendingSkillId = skillId;
               activeUnit.range = 4;
               this.startTargeting();
            }

            // Clears the summon tile so the next tryFindTile searches again instead of reusing
            // this tile.
            endPositionX = -1;
         } else {
            state = -1;
            activeUnit.castMagic(skillId, -1, -1);
            activeUnit.range = 8;
         }
      }
   }

   /**
    * Ends the battle as a loss: clears units, zeroes the player's current hp, releases the music,
    * and lays out a one-line centred panel in state 2.
    */
   public final void showDefeat() {
      units.removeAllElements();
      RpgCanvas.player.stats[2] = 0;
      if (RpgCanvas.instance.music != null) {
         RpgCanvas.instance.music.stop();
         RpgCanvas.instance.music.close();
      }

      RpgCanvas.instance.music = null;
      // The outer scene is later resumed with music off.
      this.musicActive = false;
      this.endLines = new String[]{"失败"};

      for(int i = 0; i < this.endLines.length; ++i) {
         int lineWidth;
         if ((lineWidth = RpgCanvas.font.stringWidth(this.endLines[i])) > this.maxWidth) {
            this.maxWidth = lineWidth;
         }
      }

      // The panel is 20 pixels wider than its widest line. With width 240 and a 40-pixel line: 60
      // wide, panelX = (240 - 60) >> 1 = 90.
      this.maxWidth += 20;
      this.panelX = this.width - this.maxWidth >> 1;
      this.panelHeight = this.endLines.length * RpgCanvas.fontHeight + 20;
      this.panelY = this.height - this.panelHeight >> 1;
      state = 2;
   }

   /**
    * Ends the battle as a win: clears units, starts the victory music, then applies and lists the
    * rewards (experience, gold, loot, newly learned magic and the level-up notice) before sizing
    * the panel.
    */
   private void showVictory() {
      units.removeAllElements();
      this.musicActive = true;
      if (RpgCanvas.instance.music != null) {
         RpgCanvas.instance.music.stop();
         RpgCanvas.instance.music.close();
      }

      RpgCanvas.instance.music = null;
      // The current player is closed before the new one replaces it, so only one player is held at
      // a time.
      RpgCanvas.instance.music = new MusicPlayer("vec", 1);
      RpgCanvas.instance.music.start();
      Vector lines;
      (lines = new Vector()).addElement("胜利!");
      boolean leveledUp = false;
      if (this.xpReward != 0) {
         lines.addElement("经验:" + this.xpReward);
         // gainExp reports whether a level-up happened, which decides if learned magic is compared
         // and the level-up line added.
         leveledUp = RpgCanvas.player.gainExp(this.xpReward);
      }

      if (this.goldReward != 0) {
         lines.addElement("金钱:" + this.goldReward);
         // Gold is credited directly to stats[17].
         RpgCanvas.player.stats[17] += this.goldReward;
      }

      int i;
      for(i = 0; i < this.loot.length; ++i) {
         if (this.loot[i] != 0) {
            int count;
            // Adds one item at a time while canCarry allows. The line shows the amount actually
            // added: loot 3 with room for 2 shows X2.
            for(count = 0; count < this.loot[i] && RpgCanvas.player.canCarry(i, 1); ++count) {
               ++RpgCanvas.player.itemCounts[i];
            }

            lines.addElement(Goods.items[i].name + "X" + count);
         }
      }

      if (leveledUp) {
         // Any index whose learnedMagic value differs from the constructor snapshot counts as
         // newly learned.
         for(i = 0; i < this.beforeLearnedSkills.length; ++i) {
            if (this.beforeLearnedSkills[i] != RpgCanvas.player.learnedMagic[i]) {
               lines.addElement("学会" + Magic.names[i]);
            }
         }

         lines.addElement("升级了!");
      }

      // The Vector is copied into a fixed array that render iterates.
      this.endLines = new String[lines.size()];
      lines.copyInto(this.endLines);

      for(i = 0; i < this.endLines.length; ++i) {
         int lineWidth;
         if ((lineWidth = RpgCanvas.font.stringWidth(this.endLines[i])) > this.maxWidth) {
            this.maxWidth = lineWidth;
         }
      }

      this.maxWidth += 20;
      this.panelX = this.width - this.maxWidth >> 1;
      this.panelHeight = this.endLines.length * RpgCanvas.fontHeight + 20;
      this.panelY = this.height - this.panelHeight >> 1;
      state = 2;
   }

   // 依次按几组偏移表为召唤物寻找空位，结果写入 endPositionX/endPositionY
   private boolean tryFindTile(BattleUnit unit) {
      // Returns at once when a tile is already recorded. Otherwise it tries the five offset table
      // pairs in order, moving on only while endPositionX is still -1, and returns whether a tile
      // was found.
      if (endPositionX == -1) {
         this.checkOffsets(unit, BattleUnit.adjacentDx, BattleUnit.adjacentDy);
         if (endPositionX == -1) {
            this.checkOffsets(unit, BattleUnit.diagonalDx, BattleUnit.diagonalDy);
            if (endPositionX == -1) {
               this.checkOffsets(unit, BattleUnit.twoStepDx, BattleUnit.twoStepDy);
               if (endPositionX == -1) {
                  this.checkOffsets(unit, BattleUnit.ringDx, BattleUnit.ringDy);
                  if (endPositionX == -1) {
                     this.checkOffsets(unit, BattleUnit.threeStepDx, BattleUnit.threeStepDy);
                     return endPositionX == -1 ? false : true;
                  } else {
                     return true;
                  }
               } else {
                  return true;
               }
            } else {
               return true;
            }
         } else {
            return true;
         }
      } else {
         return true;
      }
   }

   /**
    * Writes the first free in-field tile, in table order, around the unit into
    * endPositionX/endPositionY. If none qualifies, both are left unchanged.
    */
   private void checkOffsets(BattleUnit unit, int[] dx, int[] dy) {
      int gridX = unit.posX >> 5;
      int gridY = unit.posY >> 5;

      for(int i = 0; i < dx.length; ++i) {
         int tileX = gridX + dx[i];
         int tileY = gridY + dy[i];
         // Skips tiles outside the 11 by 13 field.
         if (tileX < 0 || tileY < 0 || tileX >= 11 || tileY >= 13) {
            continue;
         }

         // 查找是否有单位占据或正移向该格
         int index;
         BattleUnit other;
         // Stops at the first unit that stands on or has reserved the tile. Reaching units.size()
         // means no unit claims it.
         for(index = 0; index < units.size() && ((other = (BattleUnit)units.elementAt(index)).posX >> 5 != tileX || other.posY >> 5 != tileY) && (other.reservedX != tileX || other.reservedY != tileY); ++index) {
         }

         if (index >= units.size()) {
            endPositionX = tileX;
            endPositionY = tileY;
            return;
         }
      }

   }

   /**
    * Counts allies other than type 0 by list membership only; hp is not checked.
    */
   private static int countAliveAllies() {
      int count = 0;

      for(int i = 0; i < units.size(); ++i) {
         BattleUnit unit;
         if ((unit = (BattleUnit)units.elementAt(i)).isAlly && unit.type != 0) {
            ++count;
         }
      }

      return count;
   }

   // 按 posY 排序单位，使靠下的单位后绘制
   private void sortUnitsByY() {
      // Holding the Vector's lock makes the copy, clear and refill one step for other threads
      // using units' synchronized methods.
      synchronized(units) {
         if (units.size() != 0) {
            int size = units.size();
            this.sortedUnitsByY = new BattleUnit[size];
            units.copyInto(this.sortedUnitsByY);
            this.quickSort(0, size - 1);
            // The array is sorted by descending posY, and refilling from the end gives ascending
            // posY, so lower units draw later.
            units.removeAllElements();
            for(int i = this.sortedUnitsByY.length - 1; i >= 0; --i) {
               units.addElement(this.sortedUnitsByY[i]);
            }

            this.sortedUnitsByY = null;
         }
      }
   }

   // 按 posY 降序快速排序
   private void quickSort(int low, int high) {
      // In-place Hoare-style quicksort on sortedUnitsByY, ordering by descending posY around the
      // first element's posY as pivot.
      int left = low;
      int right = high;
      int pivot = this.sortedUnitsByY[left].posY;
      // left skips entries above the pivot and right skips entries below it; the out-of-place pair
      // is swapped and both indices step past it.
      while(left < right) {
         for(; this.sortedUnitsByY[left].posY > pivot; ++left) {
         }

         while(this.sortedUnitsByY[right].posY < pivot) {
            --right;
         }

         if (left <= right) {
            BattleUnit swap = this.sortedUnitsByY[left];
            this.sortedUnitsByY[left] = this.sortedUnitsByY[right];
            this.sortedUnitsByY[right] = swap;
            ++left;
            --right;
         }
      }

      // Recurses only on parts with more than one element, which also ends the recursion for a
      // single element.
      if (right > low) {
         this.quickSort(low, right);
      }

      if (left < high) {
         this.quickSort(left, high);
      }

   }

   /**
    * Places the enemies for an encounter. Ids below 2 and id 15 give three copies in one column,
    * three ids use fixed formations, and all others give a random mix grouped into columns by
    * aggroRange.
    */
   private void spawnEnemies(int enemyType) {
      // Checks for the three ids with fixed formations first; their ids are also excluded from the
      // random mix below.
      if (enemyType >= 2 && enemyType != 15) {
         if (enemyType == 7) {
            spawnFormation(new int[]{6, 6, 0, 6, 6, 1, 5, 7, -1, 5, 7, 0, 5, 7, 1, 7, 8, 0});
            return;
         }

         if (enemyType == 14) {
            spawnFormation(new int[]{15, 6, 0, 12, 6, 1, 15, 6, -1, 12, 7, -1, 12, 7, 0, 14, 8, 0});
            return;
         }

         if (enemyType == 19) {
            spawnFormation(new int[]{16, 6, -2, 17, 6, -1, 18, 6, 0, 17, 6, 1, 16, 6, 2, 19, 8, 0});
            return;
         }

         // Fresh buckets per spawn; the field is nulled at the end, so this is done before any
         // bucket is filled.
         for(int i = 0; i < 6; ++i) {
            this.groups[i] = new Vector();
         }

         int total = Collision.randomInt(1, 6);
         // At least half, rounded up, are the encounter's own id. For total 5 that is 3 of it and
         // 2 others.
         int sameCount = (total + 1) / 2;

         for(int i = 0; i < sameCount; ++i) {
            this.groups[Monster.aggroRange[enemyType]].addElement(new Integer(enemyType));
         }

         int otherCount = total - sameCount;
         if (otherCount != 0) {
            int added = 0;

            while(added < otherCount) {
               int monsterId;
               // Other enemies are one or two ids below enemyType, clamped to 0..19; the
               // fixed-formation ids are rejected and drawn again.
               if ((monsterId = enemyType - Collision.randomInt(1, 2)) > 19) {
                  monsterId = 19;
               }

               if (monsterId < 0) {
                  monsterId = 0;
               }

               if (monsterId != 7 && monsterId != 10 && monsterId != 13 && monsterId != 14 && monsterId != 19) {
                  this.groups[Monster.aggroRange[monsterId]].addElement(new Integer(monsterId));
                  ++added;
               }
            }
         }

         // 每组占一列，组内纵向居中排列
         int column = total;

         // Each non-empty bucket gets its own column, starting at column total + 1 relative to the
         // hero, in aggroRange order.
         for(int group = 0; group < 6; ++group) {
            int size;
            if ((size = this.groups[group].size()) > 0) {
               ++column;
               // Centres the bucket vertically on the hero's row: size 3 gives rows -1, 0, 1; size
               // 2 gives rows -1, 0.
               int row = -size / 2;

               for(int i = 0; i < size; ++i) {
                  int monsterId = (Integer)this.groups[group].elementAt(i);
                  BattleUnit enemy = new BattleUnit(monsterId);
                  ++enemiesLeft;
                  // A unit's range is its aggroRange, and any range above 0 marks it as ranged,
                  // matching its bucket.
                  enemy.range = Monster.aggroRange[monsterId];
                  if (enemy.range > 0) {
                     enemy.isRanged = true;
                  }

                  enemy.hp = Monster.hp[monsterId];
                  enemy.maxHp = Monster.hp[monsterId];
                  enemy.attackPower = Monster.attackPower[monsterId];
                  enemy.defense = Monster.defense[monsterId];
                  // Offsets are in tiles from the hero's pixel centre, so each enemy is also
                  // centred in its tile.
                  enemy.posX = heroUnit.posX + column * 32;
                  enemy.posY = heroUnit.posY + row++ * 32;
                  enemy.label = Monster.names[monsterId];
                  enemy.direction = 2;
                  enemy.sprite = new SpriteAnimation("/monster/" + Monster.sprites[monsterId]);
                  units.addElement(enemy);
               }
            }
         }

         // Releases the buckets once the units exist; groups is null after any spawn that reaches
         // this point.
         this.groups = null;
         System.gc();
      } else {
         Collision.randomInt(1, 3);

         // Three copies stand three tiles right of the hero (96 pixels), one per row around it.
         for(int i = 0; i < 3; ++i) {
            BattleUnit enemy = new BattleUnit(enemyType);
            ++enemiesLeft;
            enemy.range = Monster.aggroRange[enemyType];
            enemy.hp = Monster.hp[enemyType];
            enemy.maxHp = Monster.hp[enemyType];
            enemy.attackPower = Monster.attackPower[enemyType];
            enemy.defense = Monster.defense[enemyType];
            enemy.posX = heroUnit.posX + 96;
            enemy.label = Monster.names[enemyType];
            if (i == 0) {
               enemy.posY = heroUnit.posY;
            } else {
               // Integer division makes i = 1 give +1 row and i = 2 give -3 / 2 = -1 row, so the
               // copies occupy rows 5, 6 and 7.
               enemy.posY = heroUnit.posY + (i % 2 == 0 ? -1 : 1) * (i + 1) / 2 * 32;
            }

            enemy.direction = 2;
            enemy.sprite = new SpriteAnimation("/monster/" + Monster.sprites[enemyType]);
            units.addElement(enemy);
         }
      }
   }

   // 按 {怪物编号, 列偏移, 行偏移} 三元组布置固定阵型
   private static void spawnFormation(int[] formation) {
      // Each triple is a monster id, a column offset and a row offset from the hero's tile. For
      // example {6, 6, 0} puts monster 6 six tiles right, on the hero's row.
      for(int i = 0; i < formation.length / 3; ++i) {
         int monsterId = formation[i * 3];
         BattleUnit enemy = new BattleUnit(monsterId);
         ++enemiesLeft;
         enemy.range = Monster.aggroRange[monsterId];
         if (enemy.range > 0) {
            enemy.isRanged = true;
         }

         enemy.hp = Monster.hp[monsterId];
         enemy.maxHp = Monster.hp[monsterId];
         enemy.attackPower = Monster.attackPower[monsterId];
         enemy.defense = Monster.defense[monsterId];
         // Tile offsets are multiplied by 32 and added to the hero's pixel position.
         enemy.posX = heroUnit.posX + formation[i * 3 + 1] * 32;
         enemy.posY = heroUnit.posY + formation[i * 3 + 2] * 32;
         enemy.label = Monster.names[monsterId];
         enemy.direction = 2;
         enemy.sprite = new SpriteAnimation("/monster/" + Monster.sprites[monsterId]);
         units.addElement(enemy);
      }
   }

   /**
    * Same reward sequence and panel layout as showVictory, differing only in the first line.
    * xpReward, goldReward and loot are still credited.
    */
   public final void showEscape() {
      units.removeAllElements();
      this.musicActive = true;
      if (RpgCanvas.instance.music != null) {
         RpgCanvas.instance.music.stop();
         RpgCanvas.instance.music.close();
      }

      RpgCanvas.instance.music = null;
      // Starts the same track as the victory screen after releasing the previous player.
      RpgCanvas.instance.music = new MusicPlayer("vec", 1);
      RpgCanvas.instance.music.start();
      Vector lines;
      (lines = new Vector()).addElement("脱离战斗!");
      boolean leveledUp = false;
      if (this.xpReward != 0) {
         lines.addElement("经验:" + this.xpReward);
         leveledUp = RpgCanvas.player.gainExp(this.xpReward);
      }

      if (this.goldReward != 0) {
         lines.addElement("金钱:" + this.goldReward);
         RpgCanvas.player.stats[17] += this.goldReward;
      }

      int i;
      for(i = 0; i < this.loot.length; ++i) {
         if (this.loot[i] != 0) {
            int count;
            for(count = 0; count < this.loot[i] && RpgCanvas.player.canCarry(i, 1); ++count) {
               ++RpgCanvas.player.itemCounts[i];
            }

            lines.addElement(Goods.items[i].name + "X" + count);
         }
      }

      if (leveledUp) {
         for(i = 0; i < this.beforeLearnedSkills.length; ++i) {
            if (this.beforeLearnedSkills[i] != RpgCanvas.player.learnedMagic[i]) {
               lines.addElement("学会" + Magic.names[i]);
            }
         }

         lines.addElement("升级了!");
      }

      this.endLines = new String[lines.size()];
      lines.copyInto(this.endLines);

      for(i = 0; i < this.endLines.length; ++i) {
         int lineWidth;
         if ((lineWidth = RpgCanvas.font.stringWidth(this.endLines[i])) > this.maxWidth) {
            this.maxWidth = lineWidth;
         }
      }

      this.maxWidth += 20;
      this.panelX = this.width - this.maxWidth >> 1;
      this.panelHeight = this.endLines.length * RpgCanvas.fontHeight + 20;
      this.panelY = this.height - this.panelHeight >> 1;
      state = 2;
   }

   /**
    * Fully heals the hero to max hp (stats[3]), reapplies attack with the debug multiplier, and
    * refills the summon cost pool.
    */
   public static void restoreHero() {
      heroUnit.hp = RpgCanvas.player.stats[3];
      heroUnit.maxHp = RpgCanvas.player.stats[3];
      // Same formula as the constructor, so a revive restores the debug multiplier that
      // resetHeroStats drops.
      heroUnit.attackPower = RpgCanvas.player.stats[15] * (RpgCanvas.debugMode ? 10 : 1);
      heroUnit.defense = RpgCanvas.player.stats[10];
      heroUnit.barOffset = 40;
      heroUnit.chargeTime = 3;
      // stats[4] is the pool the summon skills deduct from; it is refilled from stats[5].
      RpgCanvas.player.stats[4] = RpgCanvas.player.stats[5];
   }
}
