/*
 * Loads animated sprites from packed .dat resources and draws them piece by piece. loadSprite
 * opens the file through ResourceLoader, and loadSpriteData reads three blocks: images (each a
 * .frg frame table followed by image bytes), sequences of drawing pieces, and named sprites
 * listing sequence indexes. Sprites go into static tables, and frame tables and images are cached
 * by .frg name across files until unloadAll clears them. getSprite returns the registered instance
 * or a copy with its own animation position.
 */
package quickgame.client;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import quickgame.client.util.ResourceLoader;

public final class Sprite {
   /**
    * Names of .dat files already read into the shared tables; only key presence is checked.
    */
   static Hashtable loadedSprites = new Hashtable();
   static Hashtable sprites = new Hashtable();
   /**
    * Images and frame tables keyed by .frg name, so .dat files that use the same sheet reuse one
    * copy.
    */
   static Hashtable imageCache = new Hashtable();
   static Hashtable frameCache = new Hashtable();
   Image[] images;
   /**
    * Per image, 4 bytes per frame: height, width, then the frame's left and top inside the image,
    * as read by draw.
    */
   byte[][] frameData;
   /**
    * One sequence per animation step; each piece holds an image index, a 16-bit byte offset into
    * frameData split over two bytes, and signed x and y offsets.
    */
   byte[][][] sequences;
   public byte animIndex;
   public byte animCount;
   public int anchorX;
   public int anchorY;

   Sprite() {
   }

   Sprite(String name, byte frameCount) {
      this.animCount = frameCount;
      this.sequences = new byte[frameCount][][];
   }

   /**
    * Shares the image, frame and sequence arrays but starts with animIndex and anchors at 0, so
    * several copies can animate one loaded sprite independently.
    */
   public static final Sprite copy(Sprite s) {
      if (s == null) {
         return null;
      } else {
         Sprite result = new Sprite();
         result.images = s.images;
         result.frameData = s.frameData;
         result.sequences = s.sequences;
         result.animCount = s.animCount;
         return result;
      }
   }

   public static final Sprite getSprite(String name, boolean copy) {
      Sprite res = (Sprite)sprites.get(name);
      if(res == null) {      
         System.out.println("sprite: " + name + " is null");
      }
      return copy ? copy(res) : res;
   }

   public static final void initLoader() {
      ResourceLoader.loadResources("s");
   }

   public static final void resetLoader() {
      ResourceLoader.clearResources();
   }

   /**
    * Already loaded names are served from the registry without rereading. With a caller table the
    * sprites go only into that table and nothing is cached or marked loaded; any failure prints
    * and returns null.
    */
   public static final Sprite loadSprite(String name, Hashtable table, boolean copy) {
      try {
         if(loadedSprites.containsKey(name)) {
            System.out.println(name + " is in memory!not to load!" );
            return getSprite(name,copy);                  
         }
         if(!ResourceLoader.hasResources()){
         	initLoader();
         }
         DataInputStream in = ResourceLoader.getStream(name + ".dat" );
         loadSpriteData(in, table);
         if(table == null){
            loadedSprites.put(name,"" );         
         }
         System.out.println("load sprite " + name +" succeful" );      
         return getSprite(name,copy);        
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * Nulls the arrays of registered sprites before clearing; copies made by copy keep their own
    * references to those arrays.
    */
   public static final void unloadAll() {
      resetLoader();
      loadedSprites.clear();
      imageCache.clear();
      frameCache.clear();

      for(Enumeration i = sprites.elements(); i.hasMoreElements();
             ) {
         Sprite s = (Sprite)i.nextElement();
         s.frameData = null;
         s.images = null;
         s.sequences = null;
      }

      sprites.clear();
      System.gc();
   }

   public final void nextFrame() {
      ++this.animIndex;
      // Wraps at animCount, giving 0, 1, 2, 0 for three steps; advanceFrame does not wrap, so draw
      // needs animIndex below animCount.
      this.animIndex = this.animIndex == this.animCount?0:this.animIndex;
   }

   public final void advanceFrame() {
      ++this.animIndex;
   }

   public final void draw(int x, int y, Graphics g) {
      byte[][] seq = this.sequences[this.animIndex];

      for(int i = 0; i < seq.length; ++i) {
         byte image = seq[i][0];
         // Rebuilds the little-endian offset: bytes 12 and 0 give 12, where frame 3's four bytes
         // start.
         int frame = seq[i][1] & 255 | (seq[i][2] & 255) << 8;
         int piecex = seq[i][3] + x;
         int piecey = seq[i][4] + y;
         byte[] frameBytes = this.frameData[image];
         int frameHeight = toUnsigned(frameBytes[frame++]);
         int frameWidth = toUnsigned(frameBytes[frame++]);
         int anchorX = toUnsigned(frameBytes[frame++]);
         int anchorY = toUnsigned(frameBytes[frame]);
         // Clipping to the frame box and shifting the whole sheet by the frame's left and top
         // shows only that frame at the piece position; the clip stays set afterwards.
         g.setClip(piecex, piecey, frameWidth, frameHeight);
         g.drawImage(this.images[image], piecex - anchorX, piecey - anchorY,Graphics.LEFT | Graphics.TOP);
      }

   }

   static final int toUnsigned(int val) {
      if(val < 0) {
         // Maps a signed byte to 0..255, so -1 becomes 255.
         val = 256 + val;
      }

      return val;
   }

   static final void loadSpriteData(DataInputStream in, Hashtable table) {
      try {
         byte imageCount = in.readByte();
         Image[] images = new Image[imageCount];
         byte[][] frames = new byte[imageCount][];

         for(int n = 0; n < imageCount; ++n) {
            // Each entry names its own slot, so images may appear in any order.
            byte imageIndex = in.readByte();
            String frgName = in.readUTF();
            if(frameCache.containsKey(frgName) ) {
               frames[imageIndex] = (byte[])frameCache.get(frgName);
               images[imageIndex] = (Image)imageCache.get(frgName);
            } else {
               DataInputStream frgStream = ResourceLoader.getStream(frgName + ".frg" );
               frames[imageIndex] = readFrameBytes(frgStream);
               // Everything after the frame table is taken as image bytes, sized by available().
               byte[] imageBytes = new byte[frgStream.available()];
               frgStream.read(imageBytes);
               frgStream.close();
               images[imageIndex] = Image.createImage(imageBytes, 0, imageBytes.length);
               if(table == null) {
                  frameCache.put(frgName, frames[imageIndex]);
                  if(images[imageIndex] != null ) {
                     imageCache.put(frgName, images[imageIndex]);
                  }
               }
            }
         }

         int sequenceCount = toUnsigned(in.readByte());
         byte[][][] sequences = new byte[sequenceCount][][];

         for(int n = 0; n < sequenceCount; ++n) {
            int sequenceIndex = toUnsigned(in.readByte());
            int pieceCount = toUnsigned(in.readByte());
            byte[][] pieces = new byte[pieceCount][5];

            for(int p = 0; p < pieceCount; ++p) {
               pieces[p][0] = in.readByte();
               // Frame number times 4 is the byte offset of that frame's entry in frameData; frame
               // 3 becomes 12.
               short offset = (short)(in.readByte() * 4);
               pieces[p][1] = (byte)(offset & 255);
               pieces[p][2] = (byte)(offset >> 8 & 255);
               pieces[p][3] = in.readByte();
               pieces[p][4] = in.readByte();
            }

            sequences[sequenceIndex] = pieces;
         }

         byte spriteCount = in.readByte();

         for(int n = 0; n < spriteCount; ++n) {
            String spriteName = in.readUTF();
            byte frameCount = in.readByte();
            Sprite sprite = new Sprite(spriteName,frameCount );

            for(int f = 0; f < frameCount; ++f) {
               int sequenceIndex = toUnsigned(in.readByte());
               sprite.sequences[f] = sequences[sequenceIndex];
            }

            sprite.images = images;
            sprite.frameData = frames;
            if(table == null) {
               sprites.put(spriteName, sprite);
            } else {
               table.put(spriteName, sprite);
            }
         }

      } catch (Exception ex) {
         // Errors are printed and swallowed, so sprites read before a failure stay registered.
         ex.printStackTrace();
      }
   }

   static final byte[] readFrameBytes(DataInputStream in) throws Exception {
      byte frameCount = in.readByte();
      int bytesIndex = 0;
      // Each entry is 5 bytes in the file and 4 in memory; 3 frames give a 12-byte array.
      byte[] frameBytes = new byte[frameCount * 4];

      for(int i = 0; i < frameCount; ++i) {
         bytesIndex = i * 4;
         // leading byte of each entry is skipped
         in.readByte();

         for(int j = bytesIndex; j < bytesIndex + 4; ++j) {
            frameBytes[j] = in.readByte();
         }
      }

      return frameBytes;
   }
}
