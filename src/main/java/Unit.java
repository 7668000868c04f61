/*
 * Holds one map unit's grid position, stats, skills, sprites and status effects, plus static
 * tables that all units share: an id lookup, a per-cell grid whose cells hold chains of units
 * linked by nextUnit, and the map's blocked cells. initMap must run before units are registered,
 * and setWorld must run before movement, stat getters or painting reach the shared GameScreen.
 * Each tick, updateAll advances every unit according to its state byte: stepping across a tile,
 * idling or wandering from queued commands, or playing hit and recovery animations. updateTurns
 * builds each unit's energyCharge toward 1001 from its initiative. paint draws a cell's whole
 * chain. Stats combine base values with skill flags and, for side 0, three equipment slots fetched
 * from the world.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The state byte drives updateAll: 0 idle, 10 stepping, 30 then 40 after startHit, 50 after
 * applyDamage, 70 after startRecover, and 60 once updateCombat or updateTurns finds hp at zero;
 * updateTurns sets 20 when a charge completes.
 */
public abstract class Unit {
  
  /**
   * Status effect lifetime in milliseconds. updateCombat replaces it with the effect's duration,
   * updateTurns takes off 1000 once per wall-clock second, and the effect is cleared once it
   * reaches 0 or below.
   */
  private long lifeTimer = 20000;
  /**
   * Pixels moved per tick. updateMove ends a step at tileWidth and moves up or left units in the
   * grid only when progress equals tileWidth exactly, so tileWidth is expected to be a multiple of
   * this value.
   */
  int moveSpeed = GameScreen.config[4];
  
  /**
   * Maps Integer id to Unit. Created by initMap, filled by register and set to null by releaseAll.
   */
  static Hashtable units = null;
  private static GameScreen world = null;
  /**
   * Taken from the map's cells. canMove accepts a cell only when its value here is 0 or more.
   */
  private static byte[][] blockedGrid;
  private static int mapWidth;
  private static int mapHeight;
  
  /**
   * Indexed [row][col]. Each cell holds the head of a chain of units on that tile, and the rest of
   * the chain follows nextUnit.
   */
  static Unit[][] grid = null;
  private static GameMap map = null;
  
  String name;
  int id;
  /**
   * gridX is the column and gridY the row; save and loadState store each as one byte.
   */
  int gridX;
  /**
   * Wander anchor: updateAll keeps random moves within 5 cells of startX and startY.
   */
  int startX;
  int gridY;
  int startY;
  /**
   * Pixels covered in the current step. It is reset to 0 once it reaches tileWidth.
   */
  int progress;
  byte state;
  /**
   * 0 up, 1 down, 2 left, 3 right, matching the camera moves in move. setAnimation also stores
   * larger values as animation indexes, and paint restores previousDirection when such an
   * animation ends.
   */
  int direction;
  private int previousDirection;
  /**
   * Side 0 units use equipment, labels and the battle sprite layout. The interact key in move
   * targets only side 1 units, and idle side 1 units with looping set wander.
   */
  byte side;
  Unit nextUnit = null;
  /**
   * Queue of Byte commands: 0 to 3 start a step in that direction, and -1 is followed by a wait
   * length in ticks.
   */
  CommandQueue commandQueue = null;
  int pixelX;
  int pixelY;
  /**
   * Offsets grow when the camera cannot scroll further, so the unit leaves screen centre only near
   * map edges; the camera scrolls again only once the offset has returned to 0 on that side.
   */
  int offsetX;
  int offsetY;
  /**
   * In the map layout built by initSprites, slots 0 to 2 are walking animations for up, down and
   * left, and slots 3 to 5 are the idle animations that setDirection prefers. loadSprites replaces
   * this with 7 battle slots for side 0 and 5 for other sides.
   */
  Animation[] sprites = null;
  Animation currentSprite = null;
  /**
   * kind -1 skips sprite setup in the constructors, -2 marks a unit that canMove and the interact
   * search step over, and 30 has its own image building and drawing path.
   */
  byte kind;
  byte iconId;
  /**
   * buildImages renders frames only while this is true and paused is false.
   */
  boolean looping = true;
  byte rank;
  byte level;
  short baseHp;
  short hp;
  short baseEnergy;
  short energy;
  short baseAttack;
  short baseDefense;
  short baseSpeed;
  short baseRange;
  private short bonusHp;
  private short bonusDefense;
  short baseInitiative;
  private short bonusAttack;
  short baseExtra;
  /**
   * Ten skill ids packed toward the front, with 0 marking an empty slot; addSkill fills the first
   * 0 and removeSkill shifts later entries left.
   */
  byte skillSlots[];
  /**
   * Eight group flags set by addSkill at indexes 1 to 7; remainingPower and the id-specific
   * bonuses in getMaxHp and getDefense read them.
   */
  byte skillFlags[];
  byte formation;
  
  /**
   * effect is a short overlay from showEffect that lasts 2000 ms; effectSprite is the status
   * animation drawn while specialType is set.
   */
  private Animation effect = null;
  private Animation effectSprite = null;
  /**
   * Shared by both overlays: showEffect and updateCombat set it, and updateTurns moves it forward
   * each time it takes a second off lifeTimer.
   */
  private long effectTimestamp;
  /**
   * 0 means no status. Types 1 to 4 load built-in ef100 to ef103 animations, and other types use
   * the attack's own animation.
   */
  byte specialType;
  
  boolean visible = true;
  int screenX;
  int screenY;
  /**
   * Turn charge. updateTurns adds pendingPower until the value reaches 1001 or more, then clamps
   * it to 1001.
   */
  short energyCharge;
  private short bonusTimer;
  String hpText;
  String energyText;
  static boolean paused = false;
                                     
  /**
   * Passed to Animation.loadAll. lastVariant records the value last loaded, so reloadSprites and
   * buildImages can tell when cached sprites are stale.
   */
  byte variant =0;
  private byte lastVariant = 0;
  /**
   * Hit points lost each time a specialType 1 unit completes a charge; updateCombat replaces it
   * with the attack's damage when that is nonzero.
   */
  private short specialCost = 10;
  private Graphics graphics = null;
  Unit target = null;
  private static int counter = 0;    
  short hpBarWidth;
  short energyBarWidth;
  /**
   * Initiative cached for the charge cycle. It is read from getInitiative only while it is 0, and
   * reset to 0 after a specialType 1 cost is paid.
   */
  private short pendingPower = 0;
  /**
   * Idle ticks left before the next queued command is popped.
   */
  private int waitTicks;
  /**
   * True while an idle animation slot is showing. It makes updateAll advance the sprite on the 260
   * ms timer.
   */
  boolean idleFlag;
  /**
   * When set, the unit runs its queued commands without canMove checks, and it turns to
   * pendingDirection once the queue is empty.
   */
  boolean pendingTurn;
  int pendingDirection;
  static Random random = new Random();
  /**
   * lastAnimTime paces advanceSprite at 260 ms and lastIdleTime paces advanceAnim at 90 ms.
   */
  private long lastAnimTime;
  private long lastIdleTime;
  /**
   * When true, paint keeps an animation set by setAnimation after its last frame instead of
   * restoring the previous direction.
   */
  private boolean keepSprite = false;
  StatusEffect attackInfo;
  /**
   * showingText draws the world's cursor animation at textX and textY; textVisible and failVisible
   * float a number or the failure label upward from the unit.
   */
  private boolean showingText;
  private int textOffset;
  private String textValue;
  boolean textVisible;
  boolean failVisible;
  private Image textIcon = null;
  private int textX;
  private int textY;


  
  /**
   * The subclass's load runs before sprites are set up, so it must set kind. direction and side
   * get defaults first, which load may overwrite.
   */
  protected Unit(DataInputStream dis, byte index, boolean preload) throws IOException {
    commandQueue = new CommandQueue();
    direction = 1;
    side = 0;
    load(dis);
    if(kind != -1)
    initSprites(preload);
  }
  
  /**
   * startX and startY copy the spawn cell, so wandering is anchored to where the unit was created.
   */
  protected Unit(int id, String name, byte kind, byte x, byte y, byte direction, byte side, boolean preload)
  {
    commandQueue = new CommandQueue();
    this.id = id;
    this.name = name;
    this.kind = kind;
    gridX = x;
    gridY = y;
    this.direction = direction;
    this.side = side;
    startX = x;
    startY = y;
    if(this.kind != -1)
    initSprites(preload);
  }

  /**
   * Reads the subclass's fields from the stream. The constructor checks kind right after this
   * returns.
   */
  abstract void load(DataInputStream dataInputStream)throws IOException;

  /**
   * The overlay set here is drawn by paint for 2000 ms from this timestamp and then dropped.
   */
  final void showEffect(Animation spr){
    effect = spr;
    effectTimestamp=GameScreen.now();
  }

  /**
   * Builds the map sprite layout only when preload is set and no sprite is chosen yet. File
   * animations _0 to _2 go to slots 3 to 5 and _4 to _6 go to slots 0 to 2; kind -2 gets an empty
   * array.
   */
  private void initSprites(boolean preload) {
    if (preload && currentSprite == null) {
      sprites = new Animation[8];
      if(kind != -2){
      Animation.loadAll("r" + kind, null, true, variant);
      sprites[3] = Animation.get("r" + kind + "_" + 0, true);
      sprites[4] = Animation.get("r" + kind + "_" + 1, true);
      sprites[5] = Animation.get("r" + kind + "_" + 2, true);
      sprites[0] = Animation.get("r" + kind + "_" + 4, true);
      sprites[1] = Animation.get("r" + kind + "_" + 5, true);
      sprites[2] = Animation.get("r" + kind + "_" + 6, true);      
      }
    }
    refreshSprite();
  }
  
  /**
   * Rebuilds the map sprite layout for the current variant. When the variant changed, the cached
   * animation and image for the kind are removed first so loadAll reads them again. lastVariant is
   * updated only after refreshSprite, so buildImages still sees the change and does not reuse
   * stale frame images.
   */
  final void reloadSprites() {
    sprites = null;
    sprites = new Animation[8];
    if(kind != -2){
      
       if(lastVariant != variant){
     Animation.animations.remove("r" + kind);
     Animation.images.remove("r" + kind);
      
    }
      Animation.loadAll("r" + kind, null, true, variant);    
      sprites[3] = Animation.get("r" + kind + "_" + 0, true);
      sprites[4] = Animation.get("r" + kind + "_" + 1, true);
      sprites[5] = Animation.get("r" + kind + "_" + 2, true);
      sprites[0] = Animation.get("r" + kind + "_" + 4, true);
      sprites[1] = Animation.get("r" + kind + "_" + 5, true);
      sprites[2] = Animation.get("r" + kind + "_" + 6, true);
    }
    refreshSprite();
    lastVariant = variant;
  }
  
  /**
   * Switches to battle sprites. Side 0 loads r animations _8 to _14 with its variant into 7 slots;
   * other sides load m animations _0 to _4 with variant 0 into 5 slots. Frame images are then
   * built.
   */
  final void loadSprites(){
    if(side == 0){
      Animation.loadAll("r" + kind, null, false, variant);
      sprites = new Animation[7];
      for(int i = 0; i < sprites.length; ++i)
        sprites[i] = Animation.get("r" + kind + "_" + (i + 8), true);
    } else {
      Animation.loadAll("m" + kind, null, false, (byte)0);
      sprites = new Animation[5];
    for(int i = 0; i < sprites.length; ++i)
        sprites[i] = Animation.get("m" + kind + "_" + i, true);      
    }
      buildImages();
  }

  
  /**
   * Applies a growth table while level is 50 or less; s[0] is not read. For s = {0,2,1,3,4}:
   * baseHp +8, baseEnergy +18, baseAttack +6, baseDefense +1, baseSpeed +9, baseRange +3. hp and
   * energy are then refilled to their new maxima.
   */
  final void applyBonus(byte s[]) {
    if (level <= 50) {
      bonusHp += s[1];
      bonusDefense += s[2];
      bonusAttack += s[3];
      baseInitiative += s[4];
      baseHp += s[2] << 3;
      hp = getMaxHp();
      baseEnergy += s[3] * 6;
      energy = getMaxEnergy();
      baseAttack += s[1] * 3;
      baseDefense += s[2];
      baseSpeed += s[3] * 3;
      baseRange += s[3];      
    }
  }

  /**
   * Equals 3·level² + 12·level. Level 10 gives (30 + 7)·10 + 50 = 420.
   */
  final int expForLevel() {
    return (3 * level + 7) * level + 5 * level;
  }
  
  /**
   * Level minus 2 for each set flag at indexes 1, 2, 6 and 7, and minus 3 for each at 3, 4 and 5,
   * never below 0. Level 10 with flags 1 and 3 set gives 10 − 2 − 3 = 5.
   */
  final int remainingPower() {
  int flag1=0, flag2=0, flag3=0, flag4=0;
  flag1 += skillFlags[1];
  flag2 += skillFlags[7];
  flag1 += flag2;
  flag1 += skillFlags[2];
  flag1 += skillFlags[6];
  flag3 +=  skillFlags[3];
  flag4 +=  skillFlags[4];
  flag4 += skillFlags[5];
  flag3+=  flag4;

  if(level - (flag1<<1) - (flag3*3) >0){
    return level - (flag1<<1) - (flag3*3);
  } else 
  return 0;
  }

  /**
   * Pre-renders each frame's parts into one Image per frame and caches the array in
   * Animation.frameImages under "r" + kind + "_" + slot. Each part row is {sheet, offset low byte,
   * offset high byte, dx, dy, transform}; the sheet data at that offset holds height, width and
   * two encoded source offsets. Kind 30 only builds slot 0, under the key r30_0.
   */
  private void buildImages() {
    if(kind != 30){
    for (int i = 0; i < sprites.length; ++i){
      if (sprites[i] != null){
        // Cached frames are reused only while the variant matches the one last loaded; otherwise
        // frames are rendered again if the sprite has no images yet.
        if (Animation.frameImages.containsKey("r" + kind +"_"+ i) && lastVariant == variant)
          sprites[i].img = (Image[]) Animation.frameImages.get("r" + kind +"_"+ i);
         else if(sprites[i].img == null){
          sprites[i].img = new Image[sprites[i].frame.length];
          // When paused or not looping, the array stays full of nulls but is still cached below.
          if (!paused && looping) {
          for (int j = 0; j < sprites[i].frame.length; ++j) {
            byte frm[][] = sprites[i].frame[j];
            int len = frm.length;
            byte minX = 0, minY = 0;
            int maxX = 0, maxY = 0;
            // bounding box of all parts of this frame
            for (int k = 0; k < len; ++k) {
              byte sheet = frm[k][0];
              // Little-endian 16-bit offset, so bytes 0x34 and 0x12 give 0x1234.
              int offset = (frm[k][1] & 0xff) | ((frm[k][2] & 0xff) << 8);
              // The first size byte is the height, along y, and the second the width, along x.
              byte h = sprites[i].data[sheet][offset++];
              byte w = sprites[i].data[sheet][offset];
              byte dx = frm[k][3];
              byte dy = frm[k][4];
              // Transforms -4 and -6 turn the part sideways, so its bounding box uses the swapped
              // size.
              if((frm[k][5]==-4) || (frm[k][5]==-6)){
                byte temp = h;
                h = w;
                w = temp;
              }
              // The first part sets the box, and the comparisons below then widen it for every
              // part.
              if (k == 0) {
                minX = dx;
                maxX = dx + w;
                minY = dy;
                maxY = dy + h;
              }
              if (dx <= minX)
                minX = dx;
                if(dx+w >= maxX)
              maxX = dx + w;
              if (dy <= minY)
                minY = dy;
              if(dy+h >= maxY  )
                maxY = dy + h;     
                
            }
            // The image is twice the larger horizontal extent, putting the frame origin at its
            // horizontal centre. For example, minX -10 and maxX 30 give a 60-pixel image with
            // the origin at 30. The origin row is the bottom edge, maxY - minY.
            if((minX+maxX>0)){
            sprites[i].img[j] = GraphicsUtil.createImage(maxX<<1,maxY - minY);
            }
            else{
              // Here the left extent dominates. For example, minX -30 and maxX 10 give a
              // 60-pixel-wide image with the origin at column 30.
              sprites[i].img[j] = GraphicsUtil.createImage( (0 - minX) << 1, maxY - minY);
            }  
            // render the parts on a magenta background that is made transparent afterwards
            graphics = sprites[i].img[j].getGraphics();
            graphics.setColor(0xff00ff);
          graphics.fillRect(0, 0, sprites[i].img[j].getWidth(), sprites[i].img[j].getHeight());
          int centerX = sprites[i].img[j].getWidth() >> 1;
          // Part offsets are measured from the bottom-centre origin, so dy is normally negative.
          int centerY = maxY - minY;
          // A part that fails to draw is logged and skipped; the frame keeps what was drawn and is
          // still made transparent.
          try{
          for (int k = 0; k < len; ++k) {
            byte sheet = frm[k][0];
            int offset = (frm[k][1] & 0xff) | ((frm[k][2] & 0xff) << 8);
            byte h = sprites[i].data[sheet][offset++];
            byte w = sprites[i].data[sheet][offset++];
            int ox = Animation.decodeOffset(sprites[i].data[sheet][offset++]);
            int oy = Animation.decodeOffset(sprites[i].data[sheet][offset]);
            int x = frm[k][3] + centerX;
            int y = frm[k][4] + centerY;
            GraphicsUtil.drawRegion(sprites[i].image[sheet], ox, oy, w, h, frm[k][5], false, x, y, graphics);
          }
          }catch(Exception e){
            e.printStackTrace();
          }
          // Pixels in the magenta fill colour, 0xffff00ff with full alpha, become transparent.
          sprites[i].img[j] = GraphicsUtil.applyTransparency(sprites[i].img[j], 0xffff00ff);
                  
          }
          Animation.frameImages.put("r" + kind + "_" + i, sprites[i].img);
          }
        }
      
    }
  }
  }else if( sprites[0] != null &&  !Animation.frameImages.containsKey("r30_0")){
    if (sprites[0].img == null) {
      sprites[0].img = new Image[sprites[0].frame.length];
        for (int j = 0; j < sprites[0].frame.length; ++j) {
          byte frm[][] = sprites[0].frame[j];
          int len = frm.length;
          byte minX = 0;
          int maxX = 0;
          byte minY = 0;
          int maxY = 0;
          for (int k = 0; k < len; ++k) {
            byte sheet = frm[k][0];
            int offset = (frm[k][1] & 0xff) | ((frm[k][2] & 0xff) << 8);
            byte h = sprites[0].data[sheet][offset++];
            byte w = sprites[0].data[sheet][offset];
            byte dx = frm[k][3];
            byte dy = frm[k][4];
            if(frm[k][5]==-4||frm[k][5]==-6){
              byte temp = h;
              h = w;
              w = temp;
            }
            if (k == 0) {
              minX = dx;
              maxX = dx + w;
              minY = dy;
              maxY = dy + h;
            }
            if (dx <= minX){
              minX = dx;
            }

            if((dx+w)>=maxX){
              maxX = dx+w;
            }
            
            if (dy <= minY){
              minY = dy;
            }
            if((dy+h)>=maxY){
              maxY = dy+h;
            }
          }

          if((minX + maxX)>0){
            sprites[0].img[j] = GraphicsUtil.createImage((maxX << 1),(maxY - minY));
          }
          else{
            sprites[0].img[j] = GraphicsUtil.createImage((0-minX << 1),(maxY - minY));
          }
          
            graphics = sprites[0].img[j].getGraphics();
            graphics.setColor(0xff00ff);
            graphics.fillRect(0, 0, sprites[0].img[j].getWidth(), sprites[0].img[j].getHeight());
            int centerX = sprites[0].img[j].getWidth() >> 1;
            int centerY = maxY - minY;
            try{
            for (int k = 0; k < len; ++k) {
              byte sheet = frm[k][0];
              int offset = (frm[k][1] & 0xff) | ((frm[k][2] & 0xff) << 8);
              byte h = sprites[0].data[sheet][offset++];
              byte w = sprites[0].data[sheet][offset++];
              int ox = Animation.decodeOffset(sprites[0].data[sheet][offset++]);
              int oy = Animation.decodeOffset(sprites[0].data[sheet][offset]);
              int x = frm[k][3] + centerX;
              int y = frm[k][4] + centerY;
              GraphicsUtil.drawRegion(sprites[0].image[sheet], ox, oy, w, h, frm[k][5], false, x, y, graphics);
            }            
            }catch(Exception e){
              e.printStackTrace();
            }
            sprites[0].img[j] = GraphicsUtil.applyTransparency(sprites[0].img[j], 0xffff00ff);
          }
          // The array is cached only when slot 0 had no images, since this put sits inside that
          // check.
          Animation.frameImages.put("r30_0", sprites[0].img);
        }
           
  }
  }
  
  /**
   * Builds frame images, selects the walking sprite for the current direction (right uses the left
   * sprite mirrored), then lets setDirection switch to an idle slot. The final reset in mode 1
   * applies to whichever slot setDirection chose. The step bookkeeping below is reset even when no
   * sprites exist.
   */
  private void refreshSprite() {
    if (sprites != null && kind != -2) {
      buildImages();
      if (direction == 3) {
        currentSprite = sprites[2];
        currentSprite.flip = true;
      } else {
        currentSprite = sprites[direction];
        currentSprite.flip = false;
      }
      setDirection(direction);
      currentSprite.reset((byte) 1);
      
      }    
    if (currentSprite != null)
      updatePixelPos();
    state = 0;
    // pixelX and pixelY are set to one tile's size on every refresh.
    pixelX = GameMap.tileWidth;
    pixelY = GameMap.tileHeight;
    nextUnit = null;
  }

  /**
   * Puts the id into the first empty slot and sets the flag for its group of four ids; skill 20,
   * for example, sets flag 1. Ids of 0 or below are ignored, nothing happens when all slots are
   * full, and a repeated id takes a second slot.
   */
  final void addSkill(byte skillId) {    
    if (skillId <= 0)
      return;
    for (int i = 0; i < skillSlots.length; ++i)
      if (skillSlots[i] == 0) {
        skillSlots[i] = skillId;
        if (skillId == 2 || skillId == 9 || skillId == 20 || skillId == 27) {
          skillFlags[1] = 1;
        } else if (skillId == 4 || skillId == 14 || skillId == 22 || skillId == 29) {
          skillFlags[2] = 1;
        } else if (skillId == 6 || skillId == 16 || skillId == 24 || skillId == 31) {
          skillFlags[3] = 1;
        } else if (skillId == 8 || skillId == 18 || skillId == 26 || skillId == 33) {
          skillFlags[4] = 1;
        } else if (skillId == 7 || skillId == 17 || skillId == 25 || skillId == 32) {
          skillFlags[5] = 1;
        } else if (skillId == 5 || skillId == 15 || skillId == 23 || skillId == 30) {
          skillFlags[6] = 1;
        } else if (skillId == 3 || skillId == 10 || skillId == 21 || skillId == 28) {
          skillFlags[7] = 1;
        }
        return;          
      }      
  }

  /**
   * Removes only the first matching slot and shifts later entries left, so {5,9,3,0,…} without 9
   * becomes {5,3,0,…}. Flags set by addSkill are left as they are.
   */
  final void removeSkill(byte skillId) {
    for (int i = 0; i < skillSlots.length; ++i)
      if (skillSlots[i] == skillId) {
        for (int j = i; j < skillSlots.length - 1; ++j)
          skillSlots[j] = skillSlots[j + 1];
        skillSlots[skillSlots.length - 1] = 0;
        return;
      }
  }

  final Image loadIcon() {
    return GraphicsUtil.loadImage("/r" + iconId + ".png");
  }

  /**
   * Puts the world pixel position at the top-left of the current cell, dropping any part-way step.
   */
  final void updatePixelPos() {
    screenX = gridX * GameMap.tileWidth;
    screenY = gridY * GameMap.tileHeight;
  }

  /**
   * Walks to the tail of the chain, so units are kept in the order they arrived on the cell.
   */
  private void appendUnit(Unit unit) {
    if (nextUnit != null) {
      nextUnit.appendUnit(unit);
      return;
    }
    nextUnit = unit;
  }

  /**
   * Returns the chain starting at from with to taken out, so the caller stores the result as the
   * new head. For A→B→C, removing B sets A.next to C and returns A. While GameScreen is frozen it
   * returns null, which the callers store as the cell's head.
   */
  private Unit removeFromChain(Unit from, Unit to) {
    if(GameScreen.isFrozen()) {
      return null;
    }
    if (from != to) {
      from.nextUnit = removeFromChain(from.nextUnit, to);       
      return from;
    }
    return to.nextUnit;
  }

  final void resetState() {
    energyCharge = 0;
    state = 0;
  }

  /**
   * Keys are bit values: 1 up, 2 down, 4 left, 8 right, 16 interact. A side 0 unit facing
   * elsewhere only turns on the first press; other sides step at once. After a step starts, the
   * camera scrolls by moveSpeed if it can and the offset on that side is back at 0; otherwise the
   * unit's offset absorbs the move.
   */
  final void move(int key) {
    if (key == 1) {
      if (side != 0 && canMove(0)
          || this.direction == 0 && canMove(0))
      {
        startMove(0);      
          int y = world.cameraY - moveSpeed;
          if (map.canScrollY(y) && offsetY <= 0) {
          map.scrollTo(world.cameraX, y);
        }
         else {
            offsetY -= moveSpeed;
        }
        
      } else {
        setDirection(0);              
      }
    } else if (key == 2) {
      if (side != 0 && canMove(1)
          || this.direction == 1 && canMove(1))
      {
        startMove(1);
        int y = world.cameraY + moveSpeed;
        if (map.canScrollY(y) && offsetY >= 0) {
          map.scrollTo(world.cameraX, y);
        } else {
          offsetY += moveSpeed;
        }
      } else {

        setDirection(1);
      }
    } else if (key == 4) {
      if (side != 0 && canMove(2)
          || this.direction == 2 && canMove(2))
      {
        startMove(2);
          int x = world.cameraX - moveSpeed;
          if (map.canScrollX(x) && offsetX <= 0) {
          map.scrollTo(x, world.cameraY);
        } else {
          offsetX -= moveSpeed;
        }
      
      } else {
       
      setDirection(2);
      }
    } else if (key == 8) {
      if (side != 0 && canMove(3)
          || this.direction == 3 && canMove(3))
      {
        startMove(3);
          int x = world.cameraX + moveSpeed;
          if (map.canScrollX(x) && offsetX >= 0) { 
            map.scrollTo(x, world.cameraY);
        } else {
          offsetX += moveSpeed;
        }
      } else {
    
        setDirection(3);
      }
    } else if (key == 16) {
      // Interact looks at the adjacent cell in the facing direction, staying inside the map edges.
      int col = gridX;
      int row = gridY;
      Unit unit = null;
      switch (this.direction) {
        case 0:
          if (--row >= 0) {
            unit = grid[row][col];
          }
          break;

        case 1:
          row++;
          if (row == map.rows) {
            break;
          }
          unit = grid[row][col];
          break;

        case 2:
          if (--col >= 0) {
            unit = grid[row][col];
          }
          break;

        case 3:
          col++;
          if (col == map.columns) {
            break;
          }
          unit = grid[row][col];
          break;
      }
      // An empty cell and a found target both block further input of type 1; a cell holding only
      // non-target units blocks nothing.
      if (unit == null) {
        Input.block((byte) 1);
      } else {
        Unit targetUnit = null;
        for (; unit != null && targetUnit == null; unit = unit.nextUnit)
        {
          // Takes the first unit in the chain that is on side 1 and is not kind -2.
          targetUnit = unit.side != 1 || unit.kind == -2 ? null : unit;
        }

        if (targetUnit != null) {
          target = targetUnit;
          ((Npc) this.target).face(this.direction);
          Input.block((byte) 1);
        }
      }
      world.hud.refresh();
    }
  }

  /**
   * Applies the same camera-or-offset step as move for the current direction, without starting a
   * step or checking the grid. It does nothing while GameScreen is frozen.
   */
  final void undoMove() {
    if(GameScreen.isFrozen()) {
      return;
    }    
    if (direction == 0) {
      int y = world.cameraY - moveSpeed;
      if (map.canScrollY(y) && offsetY <= 0) {
        map.scrollTo(world.cameraX, y);
      } else {
        offsetY -= moveSpeed;
      }
    } else if (direction == 1) {
      int y = world.cameraY + moveSpeed;
      if (map.canScrollY(y) && offsetY >= 0) {
        map.scrollTo(world.cameraX, y);
      } else {
        offsetY += moveSpeed;
      }
    } else if (direction == 2) {
      int x = world.cameraX - moveSpeed;
      if (map.canScrollX(x) && offsetX <= 0) {
        map.scrollTo(x, world.cameraY);
      } else {
        offsetX -= moveSpeed;
      }
    } else if (direction == 3) {
      int x = world.cameraX + moveSpeed;
      if (map.canScrollX(x) && offsetX >= 0) {
        map.scrollTo(x, world.cameraY);
      } else {
        offsetX += moveSpeed;
      }
    }
  }


  /**
   * Only side 0 units get labels. Bars are 55 pixels at full value: hp 30 of 120 gives
   * 55·30·1000/120/1000 = 13.
   */
  final void updateLabels() {
    if (side == 0) {
      short maxHp = getMaxHp();
      short maxEnergy = getMaxEnergy();
      hpText = new StringBuffer(String.valueOf(hp)).append("/").append(maxHp).toString();
      energyText = new StringBuffer(String.valueOf(energy)).append("/").append(maxEnergy).toString();
      hpBarWidth = (short)(55 * hp * 1000 / maxHp / 1000);
      energyBarWidth = (short)(55 * energy * 1000 / maxEnergy / 1000);     
    }
  }

  /**
   * Returns 0 while GameScreen is frozen. Unit id 1 gains 1/20 of baseHp for each unit of
   * skillFlags[6], worked out before equipment, so baseHp 400 adds 20. Side 0 units add the hp of
   * equipment slots 0 to 2.
   */
  final short getMaxHp() {
    if(GameScreen.isFrozen()) {
      return 0;
    }      
    byte bonusDivisor = 20;
    short tempHp = baseHp;
    short bonus = 0;
    if (id == 1) {
      bonus = (short)((tempHp / bonusDivisor) * skillFlags[6]);
    }        
    Equipment armor0;
    Equipment armor1;
    Equipment armor2;
    
    if(side == 0){
      armor0 = world.getEquipment(id, 0);
      armor1 = world.getEquipment(id, 1);
      armor2 = world.getEquipment(id, 2);    
    if(armor0 != null)
    tempHp += armor0.getHp();
    if(armor1 != null)
    tempHp += armor1.getHp();
    if(armor2 != null)
    tempHp += armor2.getHp();
    }

    return (short)(tempHp + bonus);
  }
  
  /**
   * baseEnergy plus the energy of equipment slots 0 to 2, with equipment counted only for side 0.
   */
  final short getMaxEnergy() {
    short tempEnergy = baseEnergy;
    Equipment armor0;
    Equipment armor1;
    Equipment armor2;
    if(side == 0){
    armor0 = world.getEquipment(id, 0);
    armor1 = world.getEquipment(id, 1);
    armor2 = world.getEquipment(id, 2);
    if(armor0 !=null)
    tempEnergy += armor0.getEnergy();
    if(armor1 !=null)
    tempEnergy += armor1.getEnergy();
    if(armor2 !=null)
    tempEnergy += armor2.getEnergy();
    }
    return tempEnergy;
  }
  
  /**
   * baseAttack plus equipment attack, with equipment counted only for side 0; unlike getMaxHp
   * there is no frozen check.
   */
  final short getAttack() {
    short tempAtk = baseAttack;
    Equipment armor0;
    Equipment armor1;
    Equipment armor2;    
    if(side == 0){
    armor0 = world.getEquipment(id, 0);
    armor1 = world.getEquipment(id, 1);
    armor2 = world.getEquipment(id, 2);   
    if(armor0 !=null)
    tempAtk += armor0.getAttack();
    if(armor1 !=null)
    tempAtk += armor1.getAttack();
    if(armor2 !=null)
    tempAtk += armor2.getAttack();
    }
    return tempAtk;
  }

  /**
   * baseSpeed plus equipment speed, with equipment counted only for side 0.
   */
  final short getSpeed() {
    short tempSpd = baseSpeed;    
    Equipment armor0;
    Equipment armor1;
    Equipment armor2;
    if(side == 0){
    armor0 = world.getEquipment(id, 0);
    armor1 = world.getEquipment(id, 1);
    armor2 = world.getEquipment(id, 2);    
    if(armor0 !=null)
    tempSpd += armor0.getSpeed();
    if(armor1 !=null)
    tempSpd += armor1.getSpeed();
    if(armor2 !=null)
    tempSpd += armor2.getSpeed();
    }    
    return tempSpd;
  }
  
  /**
   * Unit id 0 gains baseDefense/20 for each unit of skillFlags[6], and id 3 the same for
   * skillFlags[2]. Integer division makes baseDefense 45 give 2 per unit. Side 0 units also add
   * equipment defense.
   */
  final short getDefense() {
    short tempDef = baseDefense;
    short bonus = 0;
    byte bonusDivisor = 20;

    if(id == 0){
      bonus = (short)((tempDef / bonusDivisor) * skillFlags[6]);
    }else if(id == 3){
      bonus = (short)((tempDef / bonusDivisor) * skillFlags[2]);
    }
    
    Equipment armor0;
    Equipment armor1;
    Equipment armor2;    
    if(side == 0){
    armor0 = world.getEquipment(id, 0);
    armor1 = world.getEquipment(id, 1);
    armor2 = world.getEquipment(id, 2);    
    if(armor0 !=null)
    tempDef += armor0.getDefense();
    if(armor1 !=null)
    tempDef += armor1.getDefense();
    if(armor2 !=null)
    tempDef += armor2.getDefense();
    }    
    return (short)(tempDef+bonus);
  }
  
  /**
   * bonusAttack plus each equipped item's extraAttack, with equipment counted only for side 0.
   */
  final short getExtraAp() {
    short att = bonusAttack;
    Equipment armor0;
    Equipment armor1;
    Equipment armor2;
    if(side == 0){
    armor0 = world.getEquipment(id, 0);
    armor1 = world.getEquipment(id, 1);
    armor2 = world.getEquipment(id, 2);
    if(armor0 != null)
    att += armor0.extraAttack;
    if(armor1 != null)
    att += armor1.extraAttack;
    if(armor2 != null)
    att += armor2.extraAttack;
    }
    return att;    
  }
  
  /**
   * bonusHp plus each equipped item's extraHp, with equipment counted only for side 0.
   */
  final short getBonusHp() {
    short hp1 = bonusHp;    
    Equipment armor0;
    Equipment armor1;
    Equipment armor2;
    if(side == 0){
    armor0 = world.getEquipment(id, 0);
    armor1 = world.getEquipment(id, 1);
    armor2 = world.getEquipment(id, 2);
    if(armor0 !=null)
    hp1 += armor0.extraHp;
    if(armor1 !=null)
    hp1 += armor1.extraHp;
    if(armor2 !=null)
    hp1 += armor2.extraHp;
    }    
    return hp1;
  }
  
  /**
   * bonusDefense plus each equipped item's extraDefense, with equipment counted only for side 0.
   */
  final short getBonusDefense(){
    short def = bonusDefense;
    Equipment armor0;
    Equipment armor1;
    Equipment armor2;
    if(side == 0){
    armor0 = world.getEquipment(id, 0);
    armor1 = world.getEquipment(id, 1);
    armor2 = world.getEquipment(id, 2);     
      if(armor0 !=null)
      def += armor0.extraDefense;
      if(armor1 !=null)
      def += armor1.extraDefense;
      if(armor2 !=null)
      def += armor2.extraDefense;
    }
    return def;
  }
  
  /**
   * baseInitiative plus equipment initiative. updateTurns caches this value in pendingPower as the
   * unit's charge per turn.
   */
  final short getInitiative() {
    short ini = baseInitiative;
    Equipment armor0;
    Equipment armor1;
    Equipment armor2;    
    if(side == 0){
    armor0 = world.getEquipment(id, 0);
    armor1 = world.getEquipment(id, 1);
    armor2 = world.getEquipment(id, 2);
    if(armor0 !=null)
    ini +=armor0.getInitiative();
    if(armor1 !=null)
    ini +=armor1.getInitiative();
    if(armor2 !=null)
    ini +=armor2.getInitiative();
    }    
    return ini;
  }
  
  /**
   * True when the neighbouring cell is inside the map, not blocked, and either empty or headed by
   * a kind -2 unit; only the chain's head is examined. A dir outside 0 to 3 tests the current
   * cell, and the answer is false while GameScreen is frozen.
   */
  private boolean canMove(int dir) {
    if(GameScreen.isFrozen()) {
      return false;
    }
    int col = gridX;
    int row = gridY;
    if (dir == 0) {
      if (--row < 0) {
        return false;
      }
    } else if (dir == 1) {
      row++;
      if (row >= mapHeight) {
        return false;
      }
    } else if (dir == 2) {
      if (--col < 0) {
        return false;
      }
    } else if (dir == 3) {
      col++;
      if (col >= mapWidth) {
        return false;
      }
    }
    Unit unit = grid[row][col];
    return blockedGrid[row][col] >= 0 && (unit == null || unit.kind == -2);
  }

  /**
   * State 70 plays slot 0 once; updateAll then returns the unit to state 0.
   */
  final void startRecover() {
    currentSprite = sprites[0];
    state = 70;
  }
  
  /**
   * Ignored while a step is already running. setDirection runs first to record the new direction,
   * and its idle sprite is then replaced by the walking sprite, mirrored for right.
   */
  final void startMove(int direction) {
    if (state == 10)
    {
      return;
    }
    state = 10;
    if (direction != this.direction) {
      setDirection(direction);
    }
    if (this.direction == 3) {
      currentSprite = sprites[2];
      currentSprite.flip = true;
    } else {
      currentSprite = sprites[this.direction];
      currentSprite.flip = false;
    }
    idleFlag = false;
  }

  /**
   * Returns the actual change. Results are clamped to the maximum and floored at 1, so hp 90 of
   * 100 healed by 30 returns 10, and hp 50 given -200 ends at 1 and returns -49. Nothing changes
   * while GameScreen is halted or the unit is in state 60.
   */
  final int healHp(int amount) {
    if(GameScreen.isHalted()) {
      return 0;
    }    
    if (state == 60) {
      return 0;
    }
    int previous = hp;
    hp += amount;
    short maxHp = getMaxHp();    
    if (hp > maxHp) {
      hp = maxHp;
    }
    if (hp <= 0) {
      hp = 1;
    }
    return hp - previous;
  }

  /**
   * Like healHp but with no lower bound, so a negative amount can push energy below 0.
   */
  final int restoreEnergy(int amount) {
    if(GameScreen.isFrozen()) {
      return 0;
    }
    if (state == 60) {
      return 0;
    }
    int previous = energy;
    energy += amount;
    short maxEnergy = getMaxEnergy();
    if (energy > maxEnergy) {
      energy = maxEnergy;
    }
    return energy - previous;
  }

  /**
   * Each tick moves moveSpeed pixels. Down and right steps move the unit in the grid on the first
   * tick, while up and left steps wait until progress equals tileWidth; vertical steps also use
   * tileWidth. With tileWidth 16 and speed 4, a step takes 4 ticks. A Player sets
   * world.playerMoved when the step ends.
   */
  private void updateMove() {
    progress += moveSpeed;
    if (direction == 0) {
      screenY -= moveSpeed;
      if (progress == GameMap.tileWidth) {
        moveTo(this, gridX, gridY - 1);
      }
    } else if (direction == 1) {
      screenY += moveSpeed;
      if (progress == moveSpeed) {
        moveTo(this, gridX, gridY + 1);
      }
    } else if (direction == 2) {
      screenX -= moveSpeed;
      if (progress == GameMap.tileWidth) {
        moveTo(this, gridX - 1, gridY);
      }
    } else if (direction == 3) {
      screenX += moveSpeed;
      if (progress == moveSpeed) {
        moveTo(this, gridX + 1, gridY);
      }
    }
    advanceAnim();
    // advanceAnim does not wrap frameIndex, so walking wraps it here.
    if (currentSprite.frameIndex >= currentSprite.frameCount) {
      currentSprite.frameIndex = 0;
    }
    if (progress >= GameMap.tileWidth) {
      if(this instanceof Player){
        world.playerMoved = true;
      }
      state = 0;
      progress = 0;
    }
  }


  /**
   * Increments frameIndex directly every 90 ms. Callers detect the end when frameIndex equals
   * frameCount.
   */
  private void advanceAnim() {
    long now = GameScreen.now();
    if (now - lastIdleTime >= 90) {
      lastIdleTime = now;
      currentSprite.frameIndex++;
    }
  }

  /**
   * Uses the sprite's own nextFrame every 260 ms for idle and waiting loops.
   */
  private void advanceSprite() {
    long now = GameScreen.now();
    if (now - lastAnimTime >= 260) {
      lastAnimTime = now;
      currentSprite.nextFrame();           
    }
  }

  /**
   * Prefers slot direction+3, restarted in mode 0, and falls back to slot direction in mode 1.
   * Facing right reuses the left slots mirrored. With paused set only slot 0 is shown.
   */
  final void setDirection(int direction) {
    if (paused) {
      currentSprite = sprites[0];
      return;
    }
    this.direction = direction;
    // With no sprite chosen yet, only the direction is stored.
    if (currentSprite != null) {
      if (this.direction == 3) {
        if (sprites[this.direction + 2] != null) {
          currentSprite = sprites[this.direction + 2];
          currentSprite.flip = true;
          currentSprite.reset((byte) 0);
        } else {
          currentSprite = sprites[2];
          currentSprite.flip = true;
          currentSprite.reset((byte) 1);
        }
      } else {
        if (sprites[this.direction + 3] != null) {
          currentSprite = sprites[this.direction + 3];
          currentSprite.flip = false;
          currentSprite.reset((byte) 0);
        } else {
          currentSprite = sprites[this.direction];
          currentSprite.flip = false;
          currentSprite.reset((byte) 1);
        }

      }
    }
  }
  
  
  /**
   * Plays animation r<kind>_<direction>, where direction may be beyond 3. previousDirection is
   * saved so paint can restore it after the last frame unless keepSprite is set. Cached frame
   * images are reused; otherwise an empty image array is attached without rendering.
   */
  final void setAnimation(int direction, boolean keepSprite) {
    if(GameScreen.isHalted()){
      return;
    }
    this.keepSprite = keepSprite;
    if (paused) {
      currentSprite = sprites[0];
      return;
    }

    previousDirection = this.direction;
    this.direction = direction;
    if (currentSprite != null) {
      currentSprite = Animation.get("r" + kind + "_" + (this.direction), true);
      if(currentSprite != null){
      if(Animation.frameImages.containsKey("r" + kind +"_"+ this.direction))
      currentSprite.img = (Image[]) Animation.frameImages.get("r" + kind +"_"+ this.direction);
      else if(currentSprite.img == null){
        currentSprite.img = new Image[currentSprite.frame.length];          
      }
     }      
     currentSprite.reset((byte) 0);

      
    }
  }
   
  
  /**
   * Side 0 uses slot 1 for type 5 and slot 2 for type 2, side 2 uses slot 4 for type 5, and all
   * other cases use slot 3. State 30 lets updateAll switch to state 40 when the animation ends.
   */
  final void startHit(byte type) {
    if (side == 0 && type == 5) {
      currentSprite = sprites[1];
    } else if (side == 0 && type == 2) {
      currentSprite = sprites[2];
    } else if (side == 2 && type == 5) {
      currentSprite = sprites[4];
    } else {
      currentSprite = sprites[3];
    }
    currentSprite.reset((byte) 0);
    state = 30;
  }

  /**
   * The value floats up from the unit in paint, 5 pixels per frame.
   */
  final void showText(int value, boolean isDamage) {
    textOffset = 0;
    textValue = new StringBuffer().append(value).toString();
    if (isDamage) {
      textIcon = world.damageImage;
    } else {
      textIcon = world.healImage;
    }
    textVisible = true;
  }
  
  /**
   * hit false shows the failure label instead of damage text. A side 0 unit hit for nonzero
   * damage gains bonusTimer of half the damage, at least 20: 30 gives 20, 100 gives 50.
   */
  final void applyDamage(int damage, StatusEffect info, boolean hit) {
    // Side 0 plays slot 4 and other sides slot 1; state 50 makes updateAll call updateCombat when
    // the animation ends.
    if (side == 0) {
      currentSprite = sprites[4];
    } else {
      currentSprite = sprites[1];
    }
    
    currentSprite.reset((byte) 0);
    state = 50;
    if (hit) {
      if (damage != 0) { 
        textOffset = 0;
        textValue = new StringBuffer().append(damage).toString();
        textIcon = world.damageImage;
        textVisible = true;
      if (side == 0){
          bonusTimer += (damage >> 1) < 20 ? 20 : (damage >> 1);
      }
      }
      // info must be non-null when hit is true. Its status is stored here and applied later by
      // updateCombat.
      if (info.type != 0) {
        attackInfo = info;
      }
    } else {
      if (side == 0) {
        currentSprite = sprites[6];
      } else {
        currentSprite = sprites[2];
      }        
      failVisible = true;
      textOffset = 0;
      currentSprite.reset((byte) 0);       
    }
  }

  /**
   * Runs when a hit animation finishes. At hp 0 or below the unit enters state 60 with its downed
   * sprite. Otherwise it returns to state 0 with a sprite that shows any active status. A stored
   * attack status is applied afterwards, unless the unit is in state 60.
   */
  final void updateCombat() {
    if(GameScreen.isHalted()) {
      return;
    }
    if (hp <= 0) {
      if (specialType != 0) {
        clearEffect();        
      }
        hp = 0;
        energyCharge = 0;
        bonusTimer = 0;
        updateLabels();
        state = 60;
        if (side == 0) {
          currentSprite = sprites[6];
        } else {
          currentSprite = sprites[0];
        }
        currentSprite.reset((byte) 0);      

    } else {
      if(side == 0 && (specialType == 3||specialType == 4)){
        currentSprite = sprites[0];
      }else if(side == 0 && (specialType == 2||specialType == 1)){
        currentSprite = sprites[5];
      }else if(side == 0 && specialType != 0){
        currentSprite = sprites[2];
      }else
        currentSprite = sprites[0];
        currentSprite.reset((byte) 0);
        state = 0;      
    }
    if (attackInfo != null && attackInfo.type != 0 && state != 60) {
        byte effectType = attackInfo.type;
        // Only a unit without an active status takes the new one, and type 60 is never applied.
        if (specialType == 0 && effectType != 60) {
          specialType = effectType;

          // The effect animation is loaded into this local table and taken out of it; the table is
          // cleared once the sprite is held.
          Hashtable hashtable = new Hashtable();
          if (specialType == 1) {
            Animation.loadAll("ef100", hashtable, false, (byte) 0);
            effectSprite = (Animation) hashtable.get("ef100_0");
            if(side == 0) {
            currentSprite = sprites[5];
            currentSprite.reset((byte) 0);
            }
            if(attackInfo.damage != 0)
              specialCost = attackInfo.damage;
          } else if (specialType == 2) {
            Animation.loadAll("ef101", hashtable, false, (byte) 0);
            effectSprite = (Animation) hashtable.get("ef101_0");
            if(side == 0) {
            currentSprite = sprites[5];
            currentSprite.reset((byte) 0);
            }
          } else if (specialType == 3) {
            Animation.loadAll("ef102", hashtable, false, (byte) 0);
            effectSprite = (Animation) hashtable.get("ef102_0");
            if(side == 0) {
            currentSprite = sprites[0];
            currentSprite.reset((byte) 0);
            }
          } else if (specialType == 4) {
            Animation.loadAll("ef103", hashtable, false, (byte) 0);
            effectSprite = (Animation) hashtable.get("ef103_0");
            if(side == 0) {
            currentSprite = sprites[0];
            currentSprite.reset((byte) 0);
            }
          } else {
              attackInfo.loadAnimation();
              effectSprite = attackInfo.animation;
          }
          hashtable.clear();
          // Status timing starts now and lasts the attack's duration in milliseconds.
          effectTimestamp = GameScreen.now();
          lifeTimer = attackInfo.duration;
        }
      }
    
  }

  /**
   * Returns to slot 0 in state 0, except while GameScreen is frozen.
   */
  final void resetToIdle() {
    if(GameScreen.isFrozen()) {
      return;
    }

    currentSprite = sprites[0];
    currentSprite.reset((byte) 0);
    state = 0;

  }

  /**
   * Drops the status and its animation. Only side 0 units switch back to slot 0.
   */
  final void clearEffect() {
    specialType = 0;
    effectSprite = null;
    if (attackInfo != null) {
      attackInfo.animation = null;
      attackInfo = null;
    }
    if (side == 0) {
      currentSprite = sprites[0];
      currentSprite.reset((byte) 0);
    }
  }

  /**
   * Restarts the current sprite in mode 1, then switches to the idle slot for the facing
   * direction, mirrored for right. idleFlag is set only when such a slot exists, or when paused.
   */
  final void resetIdleAnim() {
    if (paused) {
      currentSprite = sprites[0];
      idleFlag = true;
      state = 0;
      return;
    }
    int i = direction;
    if (currentSprite != null) {
      currentSprite.reset((byte) 1);
      if (i == 3) {
        if (sprites[i + 2] != null) {
          currentSprite = sprites[i + 2];
          currentSprite.flip = true;
          idleFlag = true;
        } else {
          currentSprite = sprites[2];
          currentSprite.flip = true;
        }
      } else if (sprites[i + 3] != null) {
        currentSprite = sprites[i + 3];
        currentSprite.flip = false;
        idleFlag = true;  
      } else {
        currentSprite = sprites[i];
        currentSprite.flip = false;
      }
    }
  }

  /**
   * The offset is relative to the camera, so the stored screen position is camera plus x.
   */
  final void setOffsetX(int x) {
    screenX = world.cameraX + x;
  }

  final void setOffsetY(int y) {
    screenY = world.cameraY + y;
  }

  
  /**
   * The field order must match loadState exactly. Fields written with writeByte keep only their
   * low 8 bits, so ids, levels and grid coordinates are expected to fit in one byte.
   */
  final void save(DataOutputStream dos)
      throws IOException
  {
    dos.writeByte(id);
    dos.writeByte(kind);
    dos.writeUTF(name);
    dos.writeByte(level);
    dos.writeByte(rank);
    dos.writeShort(baseHp);
    dos.writeShort(hp);
    dos.writeShort(baseEnergy);
    dos.writeShort(energy);
    dos.writeShort(baseAttack);
    dos.writeShort(baseDefense);
    dos.writeShort(baseSpeed);
    dos.writeShort(baseRange);
    dos.writeShort(bonusHp);
    dos.writeShort(bonusDefense);
    dos.writeShort(baseInitiative);
    dos.writeShort(bonusAttack);
    dos.writeShort(baseExtra);
    dos.writeByte(variant);
    dos.writeByte(gridX);
    dos.writeByte(gridY);
    dos.writeByte(direction);
    dos.writeByte(iconId);
    for (int i = 0; i < skillSlots.length; i++) 
      dos.writeByte(skillSlots[i]);
    for (int i = 0; i < skillFlags.length; i++)
      dos.writeByte(skillFlags[i]);
  }
  
  /**
   * Reads fields in save's order and re-anchors wandering at the loaded cell. It always reads 10
   * skill slots and 8 flags, so save must have written arrays of those lengths.
   */
  final void loadState(DataInputStream dis) throws IOException {
    id = dis.readByte();
    kind = dis.readByte();
    name = dis.readUTF();    
    level = dis.readByte();
    rank = dis.readByte();
    baseHp = dis.readShort();
    hp = dis.readShort();
    baseEnergy = dis.readShort();
    energy = dis.readShort();
    baseAttack = dis.readShort();
    baseDefense = dis.readShort();
    baseSpeed = dis.readShort();
    baseRange = dis.readShort();
    bonusHp = dis.readShort();
    bonusDefense = dis.readShort();
    baseInitiative = dis.readShort();
    bonusAttack = dis.readShort();
    baseExtra = dis.readShort();
    variant = dis.readByte();
    gridX = dis.readByte();
    gridY = dis.readByte();
    direction = dis.readByte();
    iconId = dis.readByte();
    startX = gridX;
    startY = gridY;
    skillSlots = new byte[10];
    for (int i = 0; i < skillSlots.length; i++)
      skillSlots[i] = dis.readByte();
    skillFlags = new byte[8];
    for (int i = 0; i < skillFlags.length; i++) 
      skillFlags[i] = dis.readByte();
  }

  /**
   * The world's cursor animation is drawn at this absolute position until it reaches its last
   * frame.
   */
  final void setTextOffset(int x, int y) {
    textX = x;
    textY = y;
    showingText = true;
  }

  /**
   * Draws this unit and every unit chained after it on the same cell. Positions are world pixels
   * minus the camera, and sprites are anchored one tile down.
   */
  final void paint(Graphics graphics) {

      Unit p = this;
 
     for(;;){
    
     int screenX = p.screenX - world.cameraX;
     int screenY = p.screenY - world.cameraY;


    // An animation started by setAnimation ends on its last frame; the previous direction and its
    // sprite are then restored and the unit returns to state 0.
    if (p.direction > 3 && !p.keepSprite && p.currentSprite.frameIndex == p.currentSprite.frameCount - 1) {
      p.state = 0;
      p.direction = p.previousDirection;
      p.setDirection(p.direction);
    }
    
    if(p.kind == 30)
    p.currentSprite.drawFixed(screenX + GameMap.drawOffsetX, screenY + GameMap.tileWidth, graphics);
    else
    p.currentSprite.draw(screenX + GameMap.drawOffsetX, screenY + GameMap.tileWidth, graphics);
    if (p.showingText) {
      world.cursorAnim.draw(p.textX, p.textY, graphics);
      if (world.cursorAnim.frameIndex == world.cursorAnim.frameCount - 1) {        
        p.showingText = false;
      }
    }
    if (p.effectSprite != null) {
        p.effectSprite.draw(screenX + GameMap.tileWidth, (screenY - GameMap.tileHeight) - GameMap.tileHeight, graphics);
        if (p.lifeTimer <= 0) {
          p.clearEffect();          
        } else {
          long now = GameScreen.now();
          // The status animation advances only on paints where the elapsed milliseconds are a
          // multiple of 10.
          if (((now - p.effectTimestamp) % 10) == 0) {
            p.effectSprite.nextFrame();
          }
        }
    }
    
    if (p.textVisible && !world.hideNumbers) {
      graphics.setClip(0, 0, world.screenWidth, world.screenHeight);
      if (p.textIcon != null) {
 
        // The number rises 5 pixels per paint and hides once the offset passes two tiles; with
        // tileHeight 16 it shows for 7 paints.
        world.drawNumber(p.textValue, p.textIcon, screenX, screenY - p.textOffset, 12, 16);
      } else {
    
        GraphicsUtil.drawOutlinedString(p.textValue, screenX, screenY - p.textOffset, 0xffffff, 0xff0000, 20, graphics);
      }
      p.textOffset += 5;
      if (p.textOffset > GameMap.tileHeight << 1)
      {        
        p.textVisible = false;
        p.textIcon = null;
      }
    }
    if(p.failVisible){
      graphics.setClip(0, 0, world.screenWidth, world.screenHeight);
      if(world.failImage != null){
        graphics.drawImage(world.failImage, screenX, screenY - p.textOffset, 20);
      }else{
        // Fallback label drawn when no failure image is loaded; it shares textOffset with the
        // number text.
        GraphicsUtil.drawOutlinedString("\u5931\u6548", screenX, screenY - p.textOffset, 0xffffff, 0 , 20, graphics);
      }
      p.textOffset += 5;
      if (p.textOffset > GameMap.tileHeight << 1)
        p.failVisible = false;
      
    }
  

    if (p.effect != null) {
      // The subtraction binds before the shift, so with tileWidth 16 the overlay is drawn 2 pixels
      // left, and with tileHeight 16 it sits 44 pixels above the unit.
      p.effect.draw(screenX - (20 - GameMap.tileWidth >> 1), screenY - (GameMap.tileHeight << 1) + 8 - 20, graphics);
      if ((GameScreen.now() - p.effectTimestamp) < 2000) {
        if (((GameScreen.now() - p.effectTimestamp) % 2) == 0) {
          p.effect.nextFrame();         
        }
      } else {
        p.effect = null;
      }
    }
    // Stops at the chain's tail; each chained unit is painted with its own position.
    if (p.nextUnit == null)
      break;
    p=p.nextUnit;
     }
  }
  
  /**
   * Needed before move, the stat getters, paint and updateTurns, which all read the shared world.
   */
  static void setWorld(GameScreen screen) {
    world = screen;
  }

  /**
   * Drops every unit's sprite references and the shared tables; initMap must run again before
   * units are registered.
   */
  static void releaseAll() {
    Enumeration enumeration = units.elements();
    while (enumeration.hasMoreElements()) {
      Unit unit = (Unit) enumeration.nextElement();      
      unit.currentSprite = null;
      if(unit.sprites != null){
        for(int i = 0; i < unit.sprites.length; i++)
          unit.sprites[i] = null;
        unit.sprites = null;
      } 
    }
    blockedGrid = null;
    units = null;
    grid = null;
    System.gc();
  }
  
  /**
   * The grid is sized rows by columns and indexed [row][col], matching the map's cells.
   */
  static void initMap(GameMap newMap) {
    map = newMap;
    mapWidth = newMap.columns;
    mapHeight = map.rows;
    blockedGrid = map.cells;
    units = new Hashtable();
    grid = new Unit[mapHeight][mapWidth];
  }

  /**
   * A unit is appended to the chain when its cell is already occupied. A second unit with the same
   * id replaces the first in units, but both stay in the grid.
   */
  static void register(Unit unit) {
    units.put(new Integer(unit.id), unit);
    int col = unit.gridX;
    int row = unit.gridY;
    if (grid[row][col] != null)
      grid[row][col].appendUnit(unit);
    else
      grid[row][col] = unit;
  }

  static Unit findById(int id) {
    return (Unit) units.get(new Integer(id));
  }

  /**
   * Takes column then row and returns the head of that cell's chain, or null.
   */
  static Unit getAt(int x, int y) {
    return grid[y][x];
  }


  /**
   * Removes the unit from the id table and splices it out of its cell's chain, storing the new
   * head.
   */
  static void unregister(Unit unit) {
    units.remove(new Integer(unit.id));
    int col = unit.gridX;
    int row = unit.gridY;
    Unit head = grid[row][col];
    grid[row][col] = head.removeFromChain(head, unit);
  }

  
  static void removeById(int id) {
    Unit unit;
    if ((unit = findById(id)) != null) {
      unregister(unit);
    }
  }

  /**
   * nextUnit is cleared after the splice so that units behind it in the old chain are not carried
   * to the new cell.
   */
  static void moveTo(Unit unit, int col, int row) {
    if (unit.gridX == col && unit.gridY == row) {
      return;
    }
    int oldCol = unit.gridX;
    int oldRow = unit.gridY;
    Unit head = grid[oldRow][oldCol];
    grid[oldRow][oldCol] = head.removeFromChain(head, unit);
    unit.nextUnit = null;
    if (grid[row][col] != null)
      grid[row][col].appendUnit(unit);
    else
      grid[row][col] = unit;
    unit.gridX = col;
    unit.gridY = row;
  }

  /**
   * Advances each registered unit once according to its state, in the table's enumeration order.
   */
  static void updateAll() {
    Enumeration enumeration = units.elements();
    while (enumeration.hasMoreElements()) {
      Unit unit = (Unit) enumeration.nextElement();
      if (unit.state == 10) {
        unit.updateMove();
      } else if (unit.state == 0) {
        wander: {
          // Units without a pending turn that are not side 1, or are side 1 with looping off, only
          // keep their idle animation.
          if (!unit.pendingTurn && (unit.side != 1 || !unit.looping)) {
            if (!unit.idleFlag) {
              unit.resetIdleAnim();
            }
          } else if (unit.waitTicks > 0) {
            unit.waitTicks -= 1;
          } else if (unit.commandQueue.isEmpty()) {
            if (unit.pendingTurn) {
              unit.pendingTurn = false;
              unit.setDirection(unit.pendingDirection);
              unit.resetIdleAnim();
            } else {
              unit.resetIdleAnim();
              if (!world.wanderDisabled) {
                // pick a random direction and step count that stays near the start position
                int dir = Math.abs(random.nextInt() % 10);
                if (dir < 9) {
                  do {
                    int col = unit.gridX;
                    int row = unit.gridY;
                    if (dir == 0) {
                      row--;
                    } else if (dir == 1) {
                      row++;
                    } else if (dir == 2) {
                      col--;
                    } else if (dir == 3) {
                      col++;
                    }
                    // Wander targets stay within 5 cells of the start position and strictly inside
                    // the map, so row and column 0 are never chosen. A step count of 0 queues no
                    // moves and is always taken, so a unit on row or column 0 does not loop forever.
                    if (Math.abs(col - unit.startX) <= 5 && Math.abs(row - unit.startY) <= 5) {
                      // Steps are 0 to 4. Larger counts are rerolled until the whole path fits
                      // both the 5-cell box and the map interior.
                      int steps = Math.abs(random.nextInt() % 5);
                      do {
                        int targetCol = unit.gridX;
                        int targetRow = unit.gridY;
                        if (dir == 0) {
                          targetRow -= steps;
                        } else if (dir == 1) {
                          targetRow += steps;
                        } else if (dir == 2) {
                          targetCol -= steps;
                        } else if (dir == 3) {
                          targetCol += steps;
                        }
                        if (steps == 0 || (Math.abs(targetCol - unit.startX) <= 5 && Math.abs(targetRow - unit.startY) <= 5 && targetCol > 0 && targetCol < mapWidth && targetRow > 0 && targetRow < mapHeight)) {
                          for (int n = 0; n < steps; n++) {
                            unit.commandQueue.push(new Byte((byte) dir));                            
                          }                             
                          // Leaving the labelled block skips the wait queued below.
                          break wander;
                        }
                        steps = Math.abs(random.nextInt() % 5);
                      } while (true);
                    }
                    // When the first step would leave the box, a new direction from 0 to 3 is
                    // rolled.
                    dir = Math.abs(random.nextInt() % 4);
                  } while (true);
                }
                // no move: wait instead
                unit.commandQueue.push(new Byte((byte) -1));
                // The wait marker -1 is queued before its length, 100 ticks, matching the order in
                // which commands are popped.
                unit.commandQueue.push(new Byte((byte) 100));
              }
            }
          } else {
            byte command;
            // -1 means the next item is a wait length rather than a direction.
            if ((command = ((Byte) unit.commandQueue.pop()).byteValue()) != -1) {
              // A pending turn skips canMove; otherwise a blocked move is dropped without waiting.
              if (unit.pendingTurn || unit.canMove(command)) {
                unit.startMove(command);
                // The first pixel step runs in the same tick as the command is popped.
                unit.updateMove();
              }
            } else {
              unit.waitTicks = ((Byte) unit.commandQueue.pop()).byteValue();
            }
          }
        }
        if (unit.idleFlag) {
          unit.advanceSprite();
        }
      } else if (unit.state == 30) {
        // After the hit animation, the sprite shows any active status and state 40 loops it on the
        // slow timer.
        unit.advanceAnim();
        if (unit.currentSprite.frameIndex == unit.currentSprite.frameCount) {
          if(unit.side == 0 && (unit.specialType == 2 ||unit.specialType== 1)){
            unit.currentSprite = unit.sprites[5];
          }else if(unit.side == 0 && (unit.specialType == 3|| unit.specialType== 4)){
            unit.currentSprite = unit.sprites[0];
          }else if(unit.side == 0 && unit.specialType != 0 ){ 
            unit.currentSprite = unit.sprites[2];
          }else
          unit.currentSprite = unit.sprites[0];
          unit.currentSprite.reset((byte) 0);
          unit.state = 40;
        }
      } else if (unit.state == 40) {
        unit.advanceSprite();   

      } else if (unit.state == 50) {
        // When the damage animation ends, updateCombat decides whether the unit is downed and
        // applies any stored status.
        unit.advanceAnim();
        if (unit.currentSprite.frameIndex == unit.currentSprite.frameCount) {
          unit.updateCombat();
        }
      } else if (unit.state == 70) {
        // After the recovery animation the unit returns to slot 0 in state 0.
        unit.advanceAnim(); 
        if (unit.currentSprite.frameIndex == unit.currentSprite.frameCount) {
          unit.currentSprite  = unit.sprites[0];
          unit.state = 0;
          unit.currentSprite.reset((byte) 0);
        }
      } else if (unit.state == 1 ||
                 unit.state == 2 ||
                 unit.state == 3 ||
                 unit.state == 4)  {
                 
        // States 1 to 4 only drop the status once its lifetime has run out.
        if (unit.lifeTimer <= 0) {
          unit.clearEffect();
        }
      }
    }
  }

  /**
   * Does nothing while any unit shows floating text, so charging waits until numbers have finished
   * rising. It then adds pendingPower to each unit not in state 60. With initiative 150, the
   * seventh add gives 1050, and the next call clamps to 1001 and sets state 20.
   */
  static void updateTurns() {
    Enumeration enumeration = units.elements();
    // wait until no floating text is shown
    while (enumeration.hasMoreElements()) {
      Unit unit = (Unit) enumeration.nextElement();
      if (unit.failVisible || unit.textVisible) {
        return;
      }
    }
    enumeration = units.elements();

    while (enumeration.hasMoreElements()) {
      Unit unit = (Unit) enumeration.nextElement();
      if (unit.state != 60) {
        if (unit.effectSprite != null) {
          // Uses wall-clock time, so lifeTimer drops by 1000 at most once per call and only when a
          // full second has passed.
          if (System.currentTimeMillis() - unit.effectTimestamp >= 1000) {
            unit.lifeTimer -= 1000;
            unit.effectTimestamp = System.currentTimeMillis();            
          }
        }

        if (unit.energyCharge < 1001 && unit.pendingPower > 0) {
          unit.energyCharge += unit.pendingPower;
        } else if (unit.energyCharge < 1001 && unit.pendingPower == 0) {
          unit.pendingPower = unit.getInitiative();
          unit.energyCharge += unit.pendingPower;
        } else {
          unit.energyCharge = 1001;
          // A specialType 1 unit pays specialCost hp each time its charge completes, while
          // pendingPower is nonzero.
          if(unit.specialType == 1 && unit.pendingPower != 0){
            if(unit.hp - unit.specialCost <= 0){
              unit.clearEffect();
              unit.hp =0;
              unit.energyCharge= 0;
              unit.bonusTimer = 0;
              unit.updateLabels();
              unit.state = 60;

              if(unit.side != 0){
                // killCounts[0] is the number of pairs, and the pairs follow as formation then
                // count. With {2,5,0,7,3}, a unit of formation 7 matches at index 3 and its count
                // becomes 4. Counts stop at 126.
                if (world.killCounts[0] > 0) {
                  for (int i = 1; i < 2 * world.killCounts[0]; i++) {
                    if ((i % 2) == 1 && world.killCounts[i] == unit.formation) { 
                      if (world.killCounts[i + 1] < 126) {
                        world.killCounts[i + 1]++;
                      }
                      break;
                    }
                  }
                }             
                unregister(unit);
                world.enemyCount--;
                // A removed unit skips the text and the state change below.
                continue;
              }
              unit.currentSprite = unit.sprites[6];
              unit.currentSprite.reset((byte) 0);
            }else 
              unit.hp -= unit.specialCost;
              
              // The else above covers only the hp subtraction, so this text and the label update
              // run both when hp is taken and when a side 0 unit is downed.
              unit.textVisible = true;
              unit.textValue = new StringBuffer().append(unit.specialCost).toString();
              unit.textIcon = world.damageImage;
              unit.textOffset =0;
              unit.updateLabels();
              // Clearing pendingPower stops the cost from being charged again before initiative is
              // read anew.
              unit.pendingPower = 0;  
            
          }
          // While the cost text is visible the unit does not enter state 20, and the next call
          // returns early until the text ends.
          if(!unit.textVisible)
          unit.state = 20;
        }
      }
    }
  }
}
