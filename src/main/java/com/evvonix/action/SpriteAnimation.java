/*
 * Loads a binary sprite sheet from a resource and gives access to its animations by index for
 * playing, drawing and polling. The constructor reads the stream in a fixed order: an embedded
 * image, then a table of 64-bit frame rectangles, then the animations, each made of timed frames
 * whose items point back to this sheet. The decoded image is shared through the static imageCache,
 * keyed by the normalized path. updateFrame, paintFrame, getFrame and isFrameDone all take an
 * animation index and ignore or default on values outside the frames array.
 */
package com.evvonix.action;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Animation;
import unnamed.DrawableList;
import unnamed.SpriteFrame;

public final class SpriteAnimation {
   public String path;
   public Image image;
   public Animation[] frames;
   public long[] frameRects;

   public SpriteAnimation(String path) {
      this.path = path;
      // A path without ".bin" gets it appended, so "/hero/move" and "/hero/move.bin" open the same
      // resource and share one cache key.
      if (this.path.indexOf(".bin") == -1) {
         this.path = new StringBuffer(String.valueOf(this.path)).append(".bin").toString();
      }

      DataInputStream stream = null;

      try {
         stream = new DataInputStream(this.getClass().getResourceAsStream(this.path));
         // The image bytes are read even when the cache already holds the image, because the
         // stream must be advanced past them to reach the tables that follow.
         byte[] imageData = new byte[stream.readInt()];
         stream.readFully(imageData);
         // decoded images are shared by every animation loaded from the same file
         if (imageCache.containsKey(this.path)) {
            this.image = (Image)imageCache.get(this.path);
         } else {
            this.image = Image.createImage(imageData, 0, imageData.length);
            imageCache.put(this.path, this.image);
         }

         // Counts are read as signed bytes, so each table holds at most 127 entries.
         int keyCount = stream.readByte();
         this.frameRects = new long[keyCount];

         for(int key = 0; key < keyCount; ++key) {
            this.frameRects[key] = stream.readLong();
         }

         int animationCount = stream.readByte();
         this.frames = new Animation[animationCount];

         for(int anim = 0; anim < animationCount; ++anim) {
            this.frames[anim] = new Animation();
            int frameCount = stream.readByte();
            this.frames[anim].frames = new DrawableList[frameCount];

            for(int frame = 0; frame < frameCount; ++frame) {
               this.frames[anim].frames[frame] = new DrawableList();
               this.frames[anim].frames[frame].duration = stream.readShort();
               this.frames[anim].frames[frame].hitbox = stream.readLong();
               int itemCount = stream.readByte();
               this.frames[anim].frames[frame].items = new SpriteFrame[itemCount];

               for(int item = 0; item < itemCount; ++item) {
                  this.frames[anim].frames[frame].items[item] = new SpriteFrame();
                  // rectIndex selects an entry in frameRects, and each item records this sheet as
                  // its owner.
                  this.frames[anim].frames[frame].items[item].rectIndex = stream.readByte();
                  this.frames[anim].frames[frame].items[item].offsetX = stream.readShort();
                  this.frames[anim].frames[frame].items[item].offsetY = stream.readShort();
                  this.frames[anim].frames[frame].items[item].transform = stream.readByte();
                  this.frames[anim].frames[frame].items[item].sheet = this;
               }
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         try {
            if (stream != null) {
               stream.close();
            }
         } catch (Exception e) {
         }

      }

   }

   public final void updateFrame(int index, int frame) {
      if (index >= 0 && index <= this.frames.length - 1) {
         this.frames[index].play(frame);
      }

   }

   public final void paintFrame(int index, Graphics g, int x, int y) {
      if (index >= 0 && index <= this.frames.length - 1) {
         this.frames[index].draw(g, x, y);
      }

   }

   /**
    * Entries are added by the constructor and never removed within this class.
    */
   public static Hashtable imageCache = new Hashtable();

   public final Animation getFrame(int index) {
      if (index < 0 || index > this.frames.length - 1) {
         return null;
      }

      return this.frames[index];
   }

   /**
    * An index outside the frames array counts as a finished animation.
    */
   public final boolean isFrameDone(int index) {
      if (index < 0 || index > this.frames.length - 1) {
         return true;
      }

      return this.frames[index].isStopped();
   }

}
