/*
 * Models each entity placed on the tile map, holding its combat stats, animation frames, tile and
 * pixel position, and floating combat text. Static members keep a registry keyed by typeId and a
 * grid whose cells hold chains of actors linked through nextInCell. initMap must run before
 * register, moveTo or canMove, and setGame must run before anything that reads game. Each tick,
 * updateAll drives a per-actor state machine: moves advance drawX and drawY by moveStep through
 * stepMove and relink cells through moveTo, while idle actors take steps from moveQueue. Combat
 * calls playEffect, applyHit and updateSkill set states that updateAll and updateEffects later
 * resolve, and save and restore must keep the same field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

///////////////////////////////////////////////////////////////////////////////
//  Actor is the base class which could represent a hero, monster or door.
///////////////////////////////////////////////////////////////////////////////

public abstract class Actor {
	
	/**
	 * Milliseconds left on the active buff. updateSkill sets it from the skill's duration,
	 * updateEffects takes 1000 off for each elapsed second, and paint and updateAll clear the buff
	 * once it reaches zero.
	 */
	private long timeLeft = 20000;
	
	/**
	 * Pixels moved per tick. stepMove adds it to walkProgress until a full tile width is reached,
	 * so one tile takes tileWidth / moveStep ticks.
	 */
	int					moveStep = GameWorld.settings[4];//移动速度
	
	/**
	 * Hashtable.put replaces an entry with the same key, so a second actor registered with the
	 * same typeId replaces the first here but stays in its cell chain.
	 */
	static Hashtable	registry		= null;	// key = typeId (Integer), value is Actor object
	private static GameWorld		game 			= null;
	/**
	 * Indexed [y][x]. canMove treats a cell as walkable only when its value is zero or more.
	 */
	private static byte 			obstacles[][]; //静态障碍物
	private static int	 		mapWidth;		// width of map
	private static int	 		mapHeight;		// height of map
	/**
	 * Indexed [y][x]. Each entry is the head of the chain of actors in that cell, and later
	 * arrivals are appended at the tail.
	 */
	static Actor				map[][]			= null;	// array of linked Actor objects
	private static GameMap 			gameMap			= null;
	String 				name;			// name of actor
	int 				typeId;			// id of actor
	int 				tileX;			// X coordinate in map
	int 				homeX;			// the home X coordinate in map
	int 				tileY;			// Y coordinate in map
	int 				homeY;			// the home Y coordinate in map
	/**
	 * Pixels walked toward the next tile in the current step. It is reset to zero when it reaches
	 * tileWidth.
	 */
	int 				walkProgress;	// 行走距离进度
	/**
	 * Holds the STATE_ constants, the literal 50 for a hit reaction, 20 set by updateEffects, and
	 * buff values 1 to 4, which updateAll waits on until timeLeft runs out.
	 */
	byte 				state; 			// current state
	/**
	 * Normally STATE_MOVE_UP to STATE_MOVE_RIGHT (0 to 3). setDirectionAnim may store a larger
	 * effect index, which paint reverts to prevDir when that animation ends.
	 */
	int 				dir; 			// direction of actor
	private int 		prevDir;		// 上一个方向
	/**
	 * Kind 0 also turns on equipment bonuses in the stat getters and selects the seven-frame
	 * combat set in loadFrames.
	 */
	byte 				kind; 			// kind of actor, 0 is hero, 1 is door
	Actor 		nextInCell		= null; // next actor in one cell of map
	ActionQueue			moveQueue		= null;
	int 				pixelX;
	int 				pixelY;
	/**
	 * act and revertMove accumulate the step here when the view cannot scroll further, so the
	 * actor moves on screen instead of the map.
	 */
	int 				offsetX;		// x coordinate in pixel from old point
	int 				offsetY;		// y coordinate in pixel from old point
	/**
	 * initFrames fills eight slots with direction sets at 0-2 and 3-5, while loadFrames fills
	 * seven or five combat frames. The indexes used elsewhere depend on which loader ran last.
	 */
	Animation[] 		frames			= null; // actor frames
	Animation 			frame 			= null; // current display frame
	byte 				spriteId;		// 人物形象ID值
	byte 				imageId;
	/**
	 * Together with kind 1 and aiEnabled, decides in updateAll whether an idle actor processes its
	 * moveQueue.
	 */
	boolean 			active 			= true;	// 门状态
	// 属性成员，仅基本数据类型
	byte 				rank;			// 人物级别
	byte 				level;			// 等级
	short 				maxHp;			// 生命最大值
	short 				hp;				// 生命值
	short 				maxMp;			// 魔法值最大值
	short 				mp;				// 魔法值
	short 				attack;			// 攻击力
	short 				defense;		// 防御力
	short 				magic;			// 法术力
	short 				speed;			// 速度
	private short 		bonusA;			// 能力A
	private short 		bonusB;			// 能力B
	short 				luck;			// 幸运
	private short 		bonusC;			// 能力C
	short 				bonusD;		// 能力D
	/**
	 * Ten slots after restore. addSkill fills them from the front, and zero marks an empty slot.
	 */
	byte[] 				skillSlots;		// 技能栏
	/**
	 * Eight entries after restore. addSkill sets one flag per skill group to 1, and freeSlots,
	 * getMaxHp and getDefense read them.
	 */
	byte[] 				slotCounts;		// 技能栏是否打开
	byte 				slotLevel;
	private Animation 	hitEffect 		= null;	// 升级或buff动画效果
	private Animation 	skillEffect 	= null; // 攻击或者技能动画效果
	/**
	 * Shared timestamp: it times hitEffect's two-second display and also skillEffect's one-second
	 * countdown in updateEffects, which resets it each second.
	 */
	private long 		effectStart;			// 动画开始执行的时间
	/**
	 * Zero when no buff is active. Otherwise it holds the buffType applied by updateSkill, and
	 * values 1 to 4 use built-in overlay effects.
	 */
	byte 				skillState; 	// 技能状态
	boolean 			visible 		= true; // 是否显示
	int         		drawX;          // x coordinate for drawing image in cell
	int             	drawY;          // y coordinate for drawing image in cell
	/**
	 * updateEffects adds to it until it passes 1000. Only then can the damage-over-time step run,
	 * and the value then stays clamped at 1001 until something resets it to zero.
	 */
	short					skillTimer;		//技能、攻击间隔
	/**
	 * applyHit raises it for kind 0 by half the damage taken, at least 20. Death resets it to
	 * zero.
	 */
	private short 		critCounter;
	String 				hpText;   		// 生命值显示的文字
	String 				mpText;			// 魔法值显示的文字
	/**
	 * While true, setDirection and stopMoving force frames[0] instead of turning the actor.
	 */
	static boolean      paused; // 是否暂停
	byte 				buffFlag 		= 0;
	private byte 		lastBuff 		= 0;
	/**
	 * Damage dealt on each full-timer pass of updateEffects while skillState is 1. updateSkill
	 * replaces it with the skill's tickDamage when that is nonzero.
	 */
	private short    	skillCost 		= 10;
	Actor         		target         	= null; // 攻击或者交互目标
	private static int 	idCounter 		= 0;
	/**
	 * HP bar length in pixels out of 55, computed by updateLabels.
	 */
	short   			hpBarWidth;
	short   			mpBarWidth;
	/**
	 * Per-pass increment added to skillTimer. It is taken from getLuck when zero and cleared after
	 * a damage tick.
	 */
	private short  		pendingDamage 	= 0; // 定时的伤害值
	/**
	 * Idle ticks to skip before the next queued step, set from the entry that follows a -1 marker
	 * in moveQueue.
	 */
	private int    		waitTicks;				// 等待计数
	/**
	 * When true, updateAll keeps the idle frame cycling at the slow rate and does not call
	 * stopMoving again.
	 */
	boolean             attacking;				// 用于区分门非战斗状态
	/**
	 * When true, queued steps skip canMove. Once the queue empties, the actor turns to savedDir
	 * and the flag is cleared.
	 */
	boolean             aiEnabled;				// 用于战斗状态
	int      			savedDir;   			// 攻击或者攻击后的方向
	static Random 		random  =new Random(); 	// 随机对象
	private long    	lastFrameTime;			// 动画帧切换时间
	private long        lastTickTime;
	/**
	 * When true, keeps an effect direction set by setDirectionAnim from being reverted by paint.
	 */
	private boolean 	hideEffect 		= false;// 加状态效果或者攻击特效
	Skill           skillData;                // 技能特效
	private boolean 	showHit;				// 显示命中动画
	/**
	 * Pixels the floating text or miss mark has risen. paint adds 5 per draw and hides the text
	 * once this passes twice the tile height.
	 */
	private int     	textOffset;  			// 文字偏移位置
	private String  	textValue;  			// 文字值
	boolean         	showText;   			// 是否显示文字
	boolean 			showFail;				// 攻击特效失败动画
	/**
	 * Digit strip passed to game.drawDigits. When null, paint draws the value as a plain string
	 * instead.
	 */
	private Image   	textImage      	= null; // 文字由数字构成
	/**
	 * Screen coordinates rather than world coordinates, since paint draws hitAnimation here
	 * without subtracting the view.
	 */
	private int    		offsetOverX;        	// 攻击特效结束的x坐标
	private int       	offsetOverY;          	// 攻击特效结束的y坐标
	
	
//---------------------------------------------------------------------
// Construct the object with input stream.
//---------------------------------------------------------------------
	protected Actor(DataInputStream in,byte imageId, boolean load) throws IOException 
	{
		// Defaults are set before load so the subclass can overwrite them. load runs inside this
		// constructor, before the subclass's own field initializers, so an initialized subclass
		// field would overwrite what load read.
		moveQueue 	= new ActionQueue();
		dir        	= 1;
		kind 		= 0;
		load(in);
		if(spriteId != -1) {
			// A spriteId of -1 sets up no frames, leaving frame null.
			initFrames(load);
		}
	}
	
	/**
	 * Builds an actor at a spawn tile, which also becomes its home. Wandering in updateAll keeps
	 * the actor within 5 tiles of home on each axis.
	 */
	protected Actor(int typeId, String name, byte spriteId, byte tileX,
					byte tileY, byte dir, byte kind, boolean load) 
	{
		moveQueue = new ActionQueue();
		this.typeId = typeId;
		this.name = name;
		this.spriteId = spriteId;
		this.tileX = tileX;
		this.tileY = tileY;
		this.dir = dir;
		this.kind = kind;
		this.homeX = tileX;
		this.homeY = tileY;
		if(spriteId != -1) {
			initFrames(load);
		}
	}
	
	/**
	 * Subclasses read their fields here. It is called from the stream constructor before frames
	 * are set up, so it must set spriteId.
	 */
	abstract void load(DataInputStream in) throws IOException;
	
	/**
	 * Starts a two-second overlay drawn by paint. It resets the timestamp that the skill effect
	 * countdown also uses.
	 */
	final void setHitEffect(Animation e) 
	{
		hitEffect = e;
		effectStart = System.currentTimeMillis();
	}
	
  /* stop all the moving */
	final void resetState() 
 	{
		// Zeroing skillTimer restarts its accumulation in updateEffects.
		skillTimer	= 0;
		state = STATE_IDLE;
	}
	
	/**
	 * Loads the eight-slot direction set only when load is true and no frame exists yet. Slots 3
	 * to 5 come from animations 0 to 2 and slots 0 to 2 from animations 4 to 6, while 6 and 7 stay
	 * null. A spriteId of -2 allocates the array but loads nothing.
	 */
	private void initFrames(boolean load) 
	{
		if (load) {
			if (frame == null) {
				frames = new Animation[8];
				if (spriteId != -2) { 
					Animation.loadSet("r"+spriteId, null,true, buffFlag);
						frames[3] = Animation.get("r"+spriteId+"_"+0, true);
						frames[4] = Animation.get("r"+spriteId+"_"+1, true);
						frames[5] = Animation.get("r"+spriteId+"_"+2, true);
						frames[0] = Animation.get("r"+spriteId+"_"+4, true);
						frames[1] = Animation.get("r"+spriteId+"_"+5, true);
						frames[2] = Animation.get("r"+spriteId+"_"+6, true);
				}
			}
		}
		// Runs even when loading was skipped, so state, pixel size and the chain link are reset on
		// every construction.
		refreshFrame();
	}
	
	/**
	 * Rebuilds the direction set in the same slot layout as initFrames, picking up the current
	 * buffFlag.
	 */
	final void reloadFrames() 
	{
		frames = null;
		frames = new Animation[8];
		if (spriteId != -2) {
			// When buffFlag differs from the last reload, this removes the entries cached under
			// this sprite's name, so loadSet below has to load them again.
			if(lastBuff != buffFlag) {
				Animation.animations.remove("r"+spriteId);
				Animation.images.remove("r"+spriteId);
			}
			Animation.loadSet("r"+spriteId, null,true, buffFlag);
				frames[3] = Animation.get("r"+spriteId+"_"+0, true);
				frames[4] = Animation.get("r"+spriteId+"_"+1, true);
				frames[5] = Animation.get("r"+spriteId+"_"+2, true);
				frames[0] = Animation.get("r"+spriteId+"_"+4, true);
				frames[1] = Animation.get("r"+spriteId+"_"+5, true);
				frames[2] = Animation.get("r"+spriteId+"_"+6, true);

		}
		refreshFrame();
		// Recorded last so that the next call can tell whether buffFlag changed.
		lastBuff = buffFlag;
	}
	
	/**
	 * Replaces the direction set with a combat set. Kind 0 takes seven frames from animations 8 to
	 * 14 of the r sprite, and any other kind takes five from animations 0 to 4 of the m sprite.
	 * playEffect, applyHit, updateSkill and updateAll reach frames[6] only for kind 0.
	 */
	final void loadFrames() 
	{
		if (kind == 0) {
			Animation.loadSet("r"+spriteId, null, false, buffFlag);
				frames  = new Animation[7];
				for (int i = 0; i < frames.length; i++) {
					frames[i] = Animation.get("r"+spriteId+"_"+(i + 8), true);
				}
		} else {
			Animation.loadSet("m"+spriteId, null, false, (byte)0);
				frames  = new Animation[5];
				for (int i = 0; i < frames.length; i++) {
					frames[i] = Animation.get("m"+spriteId+"_"+i, true);
				}
		}
	}
	
	/**
	 * Applies one level-up bonus list: index 0 is not read, and calls are ignored above level 50.
	 * Example: list {x,2,1,3,0} gives attack +6, maxHp +8, defense +1, maxMp +18, magic +9 and
	 * speed +3, besides the raw bonus fields.
	 */
	final void applyBonus(byte[] list) 
	{
	  if (level > 50) return; 	  
		bonusA += list[1];
		bonusB += list[2];
		bonusC += list[3];
		luck += list[4];
		maxHp += list[2] << 3;
		// getMaxHp includes equipment and slot bonuses, so hp is refilled to the full effective
		// maximum, not the raw maxHp.
		hp = getMaxHp();
		maxMp += list[3] * 6;
		mp = getMaxMp();
		attack += list[1] * 3;
		defense += list[2];
		magic += list[3] * 3;
		speed += list[3];
	}
	
	/**
	 * Equals 3*level*level + 12*level. For example, level 10 gives 300 + 70 + 50 = 420.
	 */
	final int maxPower() 
	{
		return 3 * level * level + 7 * level + 5 * level;
	}
	
	/**
	 * Level minus 2 for each open flag in slotCounts 1, 2, 6 and 7, and minus 3 for each in 3, 4
	 * and 5, floored at zero. Example: level 10 with slots 1 and 3 open gives 10 - 2 - 3 = 5.
	 */
	final int freeSlots() 
	{
		int num = 0;
		num += slotCounts[1];
		num += slotCounts[7];
		num += slotCounts[2];
		num += slotCounts[6];
		int num2 = 0;
		num2 += slotCounts[3];
		num2 += slotCounts[4];
		num2 += slotCounts[5];
		if ((level - (num << 1) - num2 * 3) > 0) {
			return (level - (num << 1) - num2 * 3);
		} else {
			return 0;
		}
	}
 
//---------------------------------------------------------------------
// pick the frame for the current direction and reset the state
//---------------------------------------------------------------------
	private void refreshFrame() 
	{
		// Facing right reuses the left frame (slot 2) mirrored. setDirection may then switch to
		// slots 3 to 5 in mode 0, and the final setMode(1) applies to whichever frame it chose.
		if(frames != null && spriteId != -2){
				if(dir == STATE_MOVE_RIGHT){
					frame = frames[2];
					frame.flipped = true;
				}else{
					frame = frames[dir];
					frame.flipped = false;
				}
				setDirection(dir);
			frame.setMode((byte)1);
		}
		if (frame != null) {
			updatePixel();
		}
		
		// reset all the vars
		state = STATE_IDLE;
		// pixelX and pixelY receive the tile size. nextInCell is cleared so a fresh actor starts
		// outside any cell chain until register links it.
		pixelX = GameMap.tileWidth;
		pixelY = GameMap.tileHeight;
		nextInCell = null;
	}
	
	/**
	 * Ids of zero or below are ignored. The id goes into the first empty slot, and if every slot
	 * is full nothing changes.
	 */
	final void addSkill(byte skillId) 
	{
		if (skillId <= 0) return;
		for (int i = 0; i < skillSlots.length; i++) {
			if (skillSlots[i] == 0) {
				skillSlots[i] = skillId;
				// Each group of four ids maps to one flag in slotCounts 1 to 7. Other ids fill a
				// slot without setting any flag.
				if (skillId == 2 || skillId == 9 || skillId == 20 || skillId == 27) {
					slotCounts[1] = 1;
				} else if (skillId == 4 || skillId == 14 || skillId == 22 || skillId == 29) {
					slotCounts[2] = 1;
				} else if (skillId == 6 || skillId == 16 || skillId == 24 || skillId == 31) {
					slotCounts[3] = 1;
				} else if (skillId == 8 || skillId == 18 || skillId == 26 || skillId == 33) {
					slotCounts[4] = 1;
				} else if (skillId == 7 || skillId == 17 || skillId == 25 || skillId == 32) {
					slotCounts[5] = 1;
				} else if (skillId == 5 || skillId == 15 || skillId == 23 || skillId == 30) {
					slotCounts[6] = 1;
				} else if (skillId == 3 || skillId == 10 || skillId == 21 || skillId == 28) {
					slotCounts[7] = 1;
				}
				return;
			}
		}
	}
	
	/**
	 * Removes only the first matching slot by shifting later slots one place left and zeroing the
	 * last, so filled slots stay at the front for addSkill. Flags in slotCounts are left as they
	 * were.
	 */
	final void removeSkill(byte skillId) 
	{
		for (int i = 0; i < skillSlots.length; i++) {
			if (skillSlots[i] == skillId) {
				for (int j = i; j < skillSlots.length - 1; j++) {
					skillSlots[j] = skillSlots[j + 1];
				}
				skillSlots[skillSlots.length - 1] = 0;
				return;
			}
		}
	}
	
	/**
	 * The portrait file name comes from imageId, not spriteId.
	 */
	final Image getImage() 
	{
		return Gfx.loadImage("/r" + imageId + ".png");
	}
	
	/**
	 * Snaps the world pixel position to the top-left of the current tile, dropping any partial
	 * walk offset.
	 */
	final void updatePixel() 
	{
		this.drawX = this.tileX * GameMap.tileWidth;
		this.drawY = this.tileY * GameMap.tileHeight;
	}
	
  /* link new actor at 'end' of the actors'chain of this cell */
	private void appendChain(Actor tile) 
	{
		// Recurses to the tail, so the new actor is drawn after everyone already in the cell.
		if (nextInCell != null) {
			nextInCell.appendChain(tile);
		} else {
			nextInCell = tile;
		}
	}
	
  /* remove the actor from chain of this cell */
	private Actor removeFromChain(Actor chain, Actor removed) 
	{
		// Returns the chain with removed unlinked, and when removed is the head, its successor
		// becomes the new head. The actor must be in the chain, since the recursion stops only on
		// finding it.
		if (chain != removed) {
			chain.nextInCell = removeFromChain(chain.nextInCell, removed);
		} else {
			chain = removed.nextInCell;
		}
		return chain;
	}
	
 
	/**
	 * Handles one input code: 1 up, 2 down, 4 left, 8 right, 16 interact. A kind 0 actor first
	 * turns to face a new direction and moves only on a later press while facing it. Other kinds
	 * move whenever canMove allows.
	 */
	final void act(int key) 
	{
		if (key == 1) {
			if((kind != 0 && canMove(Actor.STATE_MOVE_UP)) || (dir == STATE_MOVE_UP && canMove(Actor.STATE_MOVE_UP))) {
			startMove(Actor.STATE_MOVE_UP);
				int viewY = game.viewY - moveStep;
				// The map scrolls only while the view can move and offsetY is not positive, so an
				// offset left from the bottom edge is walked back first. Example: with moveStep 4
				// at the top limit, offsetY goes 0, -4, -8.
				if (gameMap.canScrollY(viewY) && (offsetY) <= 0) {
					gameMap.scrollTo(game.viewX, viewY);// update map to display
				} else {
					offsetY -= moveStep;// not up to new cell
				}
			} else {
				setDirection(Actor.STATE_MOVE_UP);
			}
		} else if (key == 2) {
			if((kind != 0 && canMove(Actor.STATE_MOVE_DOWN)) || (dir == STATE_MOVE_DOWN && canMove(Actor.STATE_MOVE_DOWN))) {
			startMove(Actor.STATE_MOVE_DOWN);
				int viewY = game.viewY + moveStep;
				if (gameMap.canScrollY(viewY) && (offsetY) >= 0) {
					gameMap.scrollTo(game.viewX, viewY);// update map to display
				} else {
					offsetY += moveStep;// not down to new cell
				}
			} else {
				setDirection(Actor.STATE_MOVE_DOWN);
			}
		} else if (key == 4) {
			if((kind != 0 && canMove(Actor.STATE_MOVE_LEFT)) || (dir == STATE_MOVE_LEFT && canMove(Actor.STATE_MOVE_LEFT))) {
			startMove(Actor.STATE_MOVE_LEFT);
				int viewX = game.viewX - moveStep;
				if (gameMap.canScrollX(viewX) && (offsetX) <= 0) {
					gameMap.scrollTo(viewX, game.viewY);// update map to display
				} else {
					offsetX -= moveStep;// not left to new cell
				}
			} else {
				setDirection(Actor.STATE_MOVE_LEFT);
			}
		} else if (key == 8) {
			if((kind != 0 && canMove(Actor.STATE_MOVE_RIGHT)) || (dir == STATE_MOVE_RIGHT && canMove(Actor.STATE_MOVE_RIGHT))) {
			startMove(Actor.STATE_MOVE_RIGHT);
				int viewX = game.viewX + moveStep;
				if (gameMap.canScrollX(viewX) && (offsetX) >= 0) {
					gameMap.scrollTo(viewX, game.viewY);// update map to display
				} else {
					offsetX += moveStep;// not right to new cell
				}
			} else {
				setDirection(Actor.STATE_MOVE_RIGHT);
			}
		} else if (key == 16) {
			// open the door in front of the actor
			int newx = this.tileX;
			// Looks at the neighbouring cell in the facing direction, guarding both map edges.
			int newy = this.tileY;
			Actor other = null;
			switch(dir) {
			case Actor.STATE_MOVE_UP:
				if(--newy >= 0) {
					other = map[newy][newx];
				}
				break;
			case Actor.STATE_MOVE_DOWN:
				if(++newy != gameMap.height) {
					other = map[newy][newx];
				}
				break;
			case Actor.STATE_MOVE_LEFT:
				if(--newx >= 0) {
					other = map[newy][newx];
				}
				break;
			case Actor.STATE_MOVE_RIGHT:
				if(++newx != gameMap.width) {
					other = map[newy][newx];
				}
				break;
			}
			// A sound plays when a door is found or when the cell is empty. It does not play when
			// the cell holds only other actors.
			if(other != null) {
				Actor open = null;
				// Picks the first actor of kind 1 in the chain whose spriteId is not -2. The cast
				// below requires such actors to be Buildings.
				while(other != null && open == null) {
					if(open == null) {
						open = other.kind == 1 && other.spriteId != -2? other : null;
					}
					other = other.nextInCell;
				}
				if(open != null) {
					target = open;
					((Building)target).open(dir);
					SoundPlayer.play((byte)1);
				}
			} else {
				SoundPlayer.play((byte)1);
			}
		    // Input is cleared after every interact press, whatever the cell held.
		    game.input.clear();
		}
	}
	
  /* a little difference from act function */
	final void revertMove() 
	{
		// Repeats act's scroll-or-offset step for the current dir without checking canMove or
		// calling startMove.
		if (dir == STATE_MOVE_UP) {
			int viewY = game.viewY - moveStep;
			if (gameMap.canScrollY(viewY) && (offsetY) <= 0) {
				gameMap.scrollTo(game.viewX, viewY);
			} else {
				offsetY -= moveStep;
			}
		} else if (dir == STATE_MOVE_DOWN) {
			int viewY = game.viewY + moveStep;
			if (gameMap.canScrollY(viewY) && (offsetY) >= 0) {
				gameMap.scrollTo(game.viewX, viewY);
			} else {
				offsetY += moveStep;
			}
		} else if (dir == STATE_MOVE_LEFT) {
			int viewX = game.viewX - moveStep;
			if (gameMap.canScrollX(viewX) && (offsetX) <= 0) {
				gameMap.scrollTo(viewX, game.viewY);
			} else {
				offsetX -= moveStep;
			}
		} else if (dir == STATE_MOVE_RIGHT) {
			int viewX = game.viewX + moveStep;
			if (gameMap.canScrollX(viewX) && (offsetX) >= 0) {
				gameMap.scrollTo(viewX, game.viewY);
			} else {
				offsetX += moveStep;
			}
		}
	}
	
	//更新hpText mpText etc....
	final void updateLabels() 
	{	
		// Only kind 0 keeps text and bar widths. Bars scale to 55 pixels, so hp 50 of 100 gives
		// 55*50*1000/100/1000 = 27, truncated.
		if(kind == 0){
			short maxHPv = getMaxHp();
			short maxMPv = getMaxMp();
			hpText = "" + hp + "/" + maxHPv;
			mpText = "" + mp + "/" + maxMPv;
			hpBarWidth = (short)(55 * hp * 1000 / maxHPv / 1000);
			mpBarWidth = (short)(55 * mp * 1000 / maxMPv / 1000);
		}
	}
	
	/**
	 * Base maxHp, plus slotCounts[6] twentieths of the base for typeId 1, plus for kind 0 the
	 * hpBonus of the three equipment slots from game.getEquip, skipping empty ones. Example: base
	 * 200 with the flag set and gear +30 gives 200 + 10 + 30 = 240, narrowed to short.
	 */
	final short getMaxHp() 
	{
		int maxHPv = maxHp;
		int plusValue = 0;
		if (typeId == 1) {
			plusValue += slotCounts[6] * (maxHPv / 20);
		}
		if (kind == 0){
			//各种加成
			Stats stats = game.getEquip(typeId,0);
			Stats stats1 = game.getEquip(typeId,1);
			Stats stats2 = game.getEquip(typeId,2);
			maxHPv += stats != null ? stats.hpBonus() : 0;
			maxHPv += stats1 != null ? stats1.hpBonus() : 0;
			maxHPv += stats2 != null ? stats2.hpBonus() : 0;
		}
		maxHPv += plusValue;
		return (short)maxHPv;
	}
	
	/**
	 * Base maxMp plus, for kind 0 only, the mpBonus of each equipped item. No slot bonus applies.
	 */
	final short getMaxMp() 
	{
		int maxMPv = maxMp;
		if (kind == 0){
			Stats stats = game.getEquip(typeId,0);
			Stats stats1 = game.getEquip(typeId,1);
			Stats stats2 = game.getEquip(typeId,2);
			maxMPv += stats != null ? stats.mpBonus() : 0;
			maxMPv += stats1 != null ? stats1.mpBonus() : 0;
			maxMPv += stats2 != null ? stats2.mpBonus() : 0;		
		}
		return (short)maxMPv;
	}
	
	/**
	 * Same summing pattern as getMaxMp, using attackBonus.
	 */
	final short getAttack() 
	{
		int maxAttack = attack;
		if (kind == 0){
			Stats stats = game.getEquip(typeId,0);
			Stats stats1 = game.getEquip(typeId,1);
			Stats stats2 = game.getEquip(typeId,2);
			maxAttack += stats != null ? stats.attackBonus() : 0;
			maxAttack += stats1 != null ? stats1.attackBonus() : 0;
			maxAttack += stats2 != null ? stats2.attackBonus() : 0;
		}
		return (short)maxAttack;
	}
	
	/**
	 * Same summing pattern as getMaxMp, using magicBonus.
	 */
	final short getMagic() 
	{
		int maxMagic = magic;
		if (kind == 0){
			Stats stats = game.getEquip(typeId,0);
			Stats stats1 = game.getEquip(typeId,1);
			Stats stats2 = game.getEquip(typeId,2);
			maxMagic += stats != null ? stats.magicBonus() : 0;
			maxMagic += stats1 != null ? stats1.magicBonus() : 0;
			maxMagic += stats2 != null ? stats2.magicBonus() : 0;
		}
		return (short)maxMagic;
	}
	
	/**
	 * typeId 0 gains slotCounts[6] twentieths and typeId 3 gains slotCounts[2] twentieths of base
	 * defense, taken before equipment is added. For example, base 100 gives +5.
	 */
	final short getDefense() 
	{
		int maxDefense = defense;
		int plusValue = 0;
		if (typeId == 0) {
			plusValue += slotCounts[6] * (maxDefense / 20);
		} else if (typeId == 3) {
			plusValue += slotCounts[2] * (maxDefense / 20);
		}
		if (kind == 0) {
			Stats stats = game.getEquip(typeId,0);
			Stats stats1 = game.getEquip(typeId,1);
			Stats stats2 = game.getEquip(typeId,2);
			maxDefense += stats != null ? stats.defenseBonus() : 0;
			maxDefense += stats1 != null ? stats1.defenseBonus() : 0;		
			maxDefense += stats2 != null ? stats2.defenseBonus() : 0;
		} 
		maxDefense += plusValue;
		return (short)maxDefense;
	}
	
	/**
	 * Built on bonusC plus each equipped item's endurance field, for kind 0 only.
	 */
	final short getEndurance() 
	{
		int maxEndurance = this.bonusC;
		if (kind == 0){
			Stats stats = game.getEquip(typeId,0);
			Stats stats1 = game.getEquip(typeId,1);
			Stats stats2 = game.getEquip(typeId,2);
			maxEndurance += stats != null ? stats.endurance : 0;
			maxEndurance += stats1 != null ? stats1.endurance : 0;
			maxEndurance += stats2 != null ? stats2.endurance : 0;
		}
		return (short)maxEndurance;
	}
	
	/**
	 * Built on bonusA plus each equipped item's strength field.
	 */
	final short getStrength() 
	{
		int maxStrength = this.bonusA;
		if (kind == 0){
			Stats stats = game.getEquip(typeId,0);
			Stats stats1 = game.getEquip(typeId,1);
			Stats stats2 = game.getEquip(typeId,2);
			maxStrength += stats != null ? stats.strength : 0;
			maxStrength += stats1 != null ? stats1.strength : 0;
			maxStrength += stats2 != null ? stats2.strength : 0;
		}
		return (short)maxStrength;
	}

	/**
	 * Built on bonusB plus each equipped item's intellect field.
	 */
	final short getIntellect() 
	{
		int maxIntel = this.bonusB;
		if (kind == 0) {
			Stats stats = game.getEquip(typeId,0);
			Stats stats1 = game.getEquip(typeId,1);
			Stats stats2 = game.getEquip(typeId,2);
			maxIntel += stats != null ? stats.intellect : 0;
			maxIntel += stats1 != null ? stats1.intellect : 0;
			maxIntel += stats2 != null ? stats2.intellect : 0;
		}
		return (short)maxIntel;
	}

	/**
	 * updateEffects uses this value as the per-pass skillTimer increment.
	 */
	final short getLuck() 
	{
		int maxLuck = this.luck;
		if (kind == 0) {
			Stats stats = game.getEquip(typeId,0);
			Stats stats1 = game.getEquip(typeId,1);
			Stats stats2 = game.getEquip(typeId,2);
			maxLuck += stats != null ? stats.luckBonus() : 0;
			maxLuck += stats1 != null ? stats1.luckBonus() : 0;
			maxLuck += stats2 != null ? stats2.luckBonus() : 0;
		}
		return (short)maxLuck;
	}
	
	
	/**
	 * Returns false past any map edge. Otherwise it is true only if the obstacle value is zero or
	 * more and the cell is empty or its head actor has spriteId -2, since only the head of the
	 * chain is examined.
	 */
	private boolean canMove(int dir) 
	{
		int tileX = this.tileX;
		int tileY = this.tileY;
		if (dir == STATE_MOVE_UP)  {
			if (--tileY < 0) {
				return false;
			}
		} else if (dir == STATE_MOVE_DOWN) {
			if (++tileY >= mapHeight) {
				return false;
			}
		} else if (dir == STATE_MOVE_LEFT)  {
			if (--tileX < 0) {
				return false;
			}
		} else if (dir == STATE_MOVE_RIGHT)  {
			if (++tileX >= mapWidth) {
				return false;
			}
		}
		Actor chain = map[tileY][tileX];
		if (obstacles[tileY][tileX] >= 0 && (chain == null || chain.spriteId == -2)) {
			return true;
		}
		return false;
	}
	
//---------------------------------------------------------------------
// put the actor into the hurt state.
//---------------------------------------------------------------------
	
	final void setHurt() 
	{
		// updateAll plays this frame once and returns to idle when it ends.
		this.frame = this.frames[0];
		this.state = STATE_HURT;
	}
	
//---------------------------------------------------------------------
// start moving toward the given direction
//---------------------------------------------------------------------
	
	final void startMove(int dest) 
	{
		// Does nothing while already moving, so presses during a step do not restart it. Clearing
		// attacking lets updateAll call stopMoving again once the step ends.
		if (state != STATE_MOVE) {
			state = STATE_MOVE;
			if (dir != dest) {
				setDirection(dest);
			}
			if (dir == STATE_MOVE_RIGHT) {
				frame = frames[2];
				frame.flipped = true;
			} else {
				frame = frames[dir];
				frame.flipped = false;
			}
			attacking = false;
		}
	}
	
  /* if original state is death, return */
	final int addHp(int hpPlus) 
	{
		// Returns the change actually applied. Healing clamps at getMaxHp, and damage never drops
		// hp below 1, so this cannot kill: hp 5 with -10 ends at 1 and returns -4. Dead actors
		// stay unchanged and get 0.
		if (state == Actor.STATE_DEAD) {
			return 0;
		}
		int hpv = hp;
		hp += hpPlus;
		short maxHPv = getMaxHp();
		if (hp > maxHPv) {
			hp = maxHPv;
		}
		if (hp <= 0) {
			hp = 1;
		}
		return hp - hpv;
	}
	
	/**
	 * Clamped only at the top, with no lower bound applied.
	 */
	final int addMp(int mpPlus) 
	{
		if (state == Actor.STATE_DEAD) {
			return 0;
		}
	    int mpv = mp;
	    mp += mpPlus;
	    short maxMPv = getMaxMp();
	    if(mp > maxMPv){
	      mp = maxMPv;
	    }
	    return mp - mpv;
	}

//---------------------------------------------------------------------
// move the actor
//---------------------------------------------------------------------
	private void stepMove() 
	{
		// move drawn pixels of actor
		walkProgress += moveStep;
		// Down and right relink the actor into the target cell on the first tick (walkProgress
		// equals moveStep), while up and left relink only when walkProgress reaches tileWidth.
		// With tileWidth 16 and moveStep 4, a down step relinks on tick 1 and ends on tick 4.
		if(dir == STATE_MOVE_UP){
			drawY -= moveStep;
			if(walkProgress == GameMap.tileWidth){
				moveTo(this, tileX, tileY - 1);
			}
		}else if(dir == STATE_MOVE_DOWN){
			drawY += moveStep;
			if(walkProgress == moveStep){
				moveTo(this, tileX, tileY + 1);
			}
		}else if(dir == STATE_MOVE_LEFT){
			drawX -= moveStep;
			if(walkProgress == GameMap.tileWidth){
				moveTo(this, tileX - 1, tileY);
			}
		}else if(dir == STATE_MOVE_RIGHT){
			drawX += moveStep;
			if(walkProgress == moveStep){
				moveTo(this, tileX + 1, tileY);
			}
		}
		advanceFrame();
		// frameIndex is wrapped here because advanceFrame only ever increments it.
		if(frame.frameIndex >= frame.frameCount){
			frame.frameIndex = 0;
		}
		// The step ends after tileWidth pixels in every direction, vertical ones included, and a
		// Player flags game.playerStepDone here.
		if (walkProgress >= GameMap.tileWidth) {
			if(this instanceof Player){
				game.playerStepDone = true;
			}
			state = STATE_IDLE;
			walkProgress = 0;
		}
	}
	
	/**
	 * Advances at most one frame per 90 ms, regardless of tick rate. It never wraps, so callers
	 * compare frameIndex with frameCount.
	 */
	private void advanceFrame() 
	{
	    long current  = 0;
	    if((current = System.currentTimeMillis()) - lastTickTime >= 90) {
	      lastTickTime = current;
	      frame.frameIndex++;
	    }
	}
	
	/**
	 * Slower 260 ms cadence for idle and post-attack frames, using nextFrame rather than raw
	 * increments.
	 */
	private void advanceSlow() 
	{
		long currentTime = 0;
		if((currentTime = System.currentTimeMillis()) - lastFrameTime >= 260) {
			lastFrameTime = currentTime;
			frame.nextFrame();
		}
	}
	
//---------------------------------------------------------------------
// set direction for given actor.
//---------------------------------------------------------------------

	final void setDirection(int dir) 
	{
		// While paused, only the frame changes and dir keeps its value. Otherwise slot dir + 3
		// (slot 5 mirrored for right) is preferred in mode 0, falling back to the base slot in
		// mode 1. With a null frame, only dir is stored.
		if (paused) {
			frame = frames[0];
		} else {
			this.dir = dir;
			if (frame != null) {
				if(this.dir == STATE_MOVE_RIGHT){
					if(frames[this.dir + 2] != null) {
						frame = frames[this.dir + 2];
						frame.flipped = true;
						frame.setMode((byte)0);
					}else{
						frame = frames[2];
						frame.flipped = true;
						frame.setMode((byte)1);
					}
				}else{
					if(frames[this.dir + 3] != null) {
						frame = frames[this.dir + 3];
						frame.flipped = false;
						frame.setMode((byte)0);
					}else{
						frame = frames[this.dir];
						frame.flipped = false;
						frame.setMode((byte)1);
					}
				}
			}
		}
	}
	
	/**
	 * dir is stored even outside 0 to 3, and prevDir keeps the old value, which paint restores
	 * once the last frame shows unless hide is true.
	 */
	final void setDirectionAnim(int dir, boolean hide)
	{
		hideEffect = hide;
		if (paused) {
			frame = frames[0];
		} else {
			this.prevDir = this.dir;
			this.dir = dir;
			if (frame != null) {
				frame = Animation.get("r"+spriteId+"_"+this.dir, true);
				frame.setMode((byte)0);
			}
		}
	}
	
	/**
	 * Picks the attack frame by kind and type: kind 0 with types 5 and 2, kind 2 with type 5,
	 * otherwise slot 3. STATE_ATTACK then lets updateAll run it to the end before
	 * STATE_ATTACKOVER.
	 */
	final void playEffect(byte type) 
	{
		if(kind == 0 && type == 5){
			frame = frames[1];
		}else if (kind == 0 && type == 2){
			frame = frames[2];
		}else if (kind == 2 && type == 5){
			frame = frames[4];
		}else{
			frame = frames[3];
		}
		frame.setMode((byte)0);
		state = Actor.STATE_ATTACK;
	}
	//显示文字
	final void showText(int value, boolean isDamage)
	{
		// Resetting textOffset makes the number rise again from the actor's position. Damage and
		// healing use different digit strips.
		textOffset = 0;
		textValue = value + "";
		if(isDamage) {
			textImage = game.damageDigits;
		}  else {
			textImage = game.healDigits;
		}
		showText = true;
	}
	
	/**
	 * Plays the hit reaction under state 50, which updateAll follows with updateSkill when the
	 * frames finish. On a hit, a nonzero value is shown, and for kind 0 critCounter grows by half
	 * the damage but at least 20 (30 adds 20, 60 adds 30). A buffing skill waits in skillData, and
	 * a miss shows the failure frame and mark instead.
	 */
	final void applyHit(int hitValue, Skill skill, boolean hit) 
	{
		if(kind == 0){
			frame = frames[4];
		}else{
			frame = frames[1];
		}
		frame.setMode((byte)0);
		state = 50;
		//运气值 命中率
		if(hit){
			if(hitValue != 0){
				textOffset = 0;
				textValue = hitValue + "";
				textImage = game.damageDigits;
				showText = true;
				if(kind == 0){//-----英雄幸运加成
					critCounter += (hitValue >> 1) < 20 ? 20 : (hitValue >> 1);
				}
			}
			if(skill.buffType != 0){
				skillData = skill;
				return;
			}
		}else{
			if(kind == 0){
				frame = frames[6];
			}else{
				frame = frames[2];
			}
			showFail = true;
			textOffset = 0;
			frame.setMode((byte)0);
		}
	}
	
	/**
	 * At hp 0 or less the actor dies and any buff is cleared. Otherwise it returns to idle with a
	 * frame matching skillState.
	 */
	final void updateSkill() 
	{
		if(hp <= 0){
			if(skillState != 0){
				clearSkill();
			}
			hp = 0;
			skillTimer = 0;
			critCounter = 0;
			updateLabels();
			state = Actor.STATE_DEAD;
			if(kind == 0){
				frame = frames[6];
			}else {
				frame = frames[0];
			}
			frame.setMode((byte)0);
		}else{
				if(kind == 0 && (skillState == 1 || skillState == 2)){
					frame = frames[5];
				}else if(kind == 0 && (skillState == 3 || skillState == 4)){
					frame = frames[0];
				}else if(kind == 0 && skillState != 0 ){
					frame = frames[2];
				}else{
					frame = frames[0];
				}
				frame.setMode((byte)0);
				state = Actor.STATE_IDLE;
		}
		// A pending buff starts only when the actor is alive, has no active buff and its type is
		// not 60. Its type becomes skillState, and timeLeft starts from the skill's duration.
		if(skillData != null ){
			if(skillData.buffType != 0 && state != Actor.STATE_DEAD){
				byte buffType = skillData.buffType;
				if(skillState == 0 && buffType != 60){
				skillState = buffType;
				// Temporary table for loadSet. Types 1 to 4 take their overlay from ef100 to
				// ef103, and other types take it from the skill's own loadEffect.
				Hashtable buffAnim = new Hashtable();
				if(skillState == 1){//不稳定
					Animation.loadSet("ef100", buffAnim, false, (byte)0);
					skillEffect = (Animation)buffAnim.get("ef100_0");
					if(kind == 0){
						frame = frames[5];
						frame.setMode((byte)0);
					}
					// Only type 1 deals damage over time in updateEffects, and it keeps the
					// default of 10 unless the skill sets tickDamage.
					if(skillData.tickDamage != 0){
						skillCost = skillData.tickDamage;
					}
				}else if(skillState == 2){//持续受伤
					Animation.loadSet("ef101", buffAnim, false, (byte)0);
					skillEffect = (Animation)buffAnim.get("ef101_0");
					if(kind == 0){
						frame = frames[5];
						frame.setMode((byte)0);
					}
				}else if(skillState == 3){//低级状态
					Animation.loadSet("ef102", buffAnim, false, (byte)0);
					skillEffect = (Animation)buffAnim.get("ef102_0");
					if(kind == 0){
						frame = frames[0];
						frame.setMode((byte)0);
					}
				}else if(skillState == 4){//高级状态
					Animation.loadSet("ef103", buffAnim, false, (byte)0);
					skillEffect = (Animation)buffAnim.get("ef103_0");
					if(kind == 0){
						frame = frames[0];
						frame.setMode((byte)0);
					}
				}else{
					skillData.loadEffect();
					skillEffect = skillData.effect;
				}
				buffAnim.clear();
				effectStart = System.currentTimeMillis();
				timeLeft = skillData.duration;
				}
			}
		}
	}
	
	/**
	 * Returns straight to the base frame and idle state without checking buffs.
	 */
	final void idle() 
	{
		frame = frames[0];
	    frame.setMode((byte)0);
	    state = STATE_IDLE;
	}
	
	/**
	 * Also drops the skill's effect reference and skillData. kind 0 returns to the base frame.
	 */
	final void clearSkill() 
	{
		skillState = 0;
		skillEffect = null;
		if(skillData != null){
			skillData.effect = null;
			skillData = null;
		}
		if(kind == 0){
			frame = frames[0];
			frame.setMode((byte)0);
		}
	}
	
	
	/**
	 * Settles the facing frame after a step. setMode(1) applies to the frame in use before the
	 * switch, and attacking becomes true only when an extended slot exists, which stops updateAll
	 * from calling this again each tick.
	 */
	final void stopMoving() 
	{
		if(paused){
			frame = frames[0];
			attacking = true;
			state = STATE_IDLE;
		}else{
			if(frame != null){
				frame.setMode((byte)1);
				if(dir == STATE_MOVE_RIGHT){
					if(frames[dir + 2] != null) {
						frame = frames[dir + 2];
						frame.flipped = true;
						attacking = true;
					}else{
						frame = frames[2];
						frame.flipped = true;
					}
				}else{
					if(frames[dir + 3] != null) {
						frame = frames[dir + 3];
						frame.flipped = false;
						attacking = true;
					}else{
						frame = frames[dir];
						frame.flipped = false;
					}
				}
			}
		}
	}
	
//---------------------------------------------------------------------
// for drawing the actor in pixels
//---------------------------------------------------------------------
	
	final void setPixelX(int x) {
		// Converts a screen x into world pixels by adding the view origin, which paint subtracts
		// again.
		drawX = game.viewX + x;
	}
	
	final void setPixelY(int y) {
		drawY = game.viewY + y;
	}
	
//---------------------------------------------------------------------
// save and restore action of actor.
//---------------------------------------------------------------------
	
	final void save(DataOutputStream out) throws IOException 
	{
		// Fields are written in exactly the order restore reads them. Ids, tile coordinates and
		// dir are single bytes, so only -128 to 127 survive. The slot arrays are written at their
		// current lengths, while restore reads 10 and 8 bytes.
		out.writeByte(typeId);                
		out.writeByte(spriteId);                
		out.writeUTF(name);
		out.writeByte(level);
		out.writeByte(rank);
		out.writeShort(maxHp);
		out.writeShort(hp);
		out.writeShort(maxMp);
		out.writeShort(mp);
		out.writeShort(attack);
		out.writeShort(defense);
		out.writeShort(magic);
		out.writeShort(speed);
		out.writeShort(bonusA);
		out.writeShort(bonusB);
		out.writeShort(luck);
		out.writeShort(bonusC);
		out.writeShort(bonusD);
		out.writeByte(buffFlag);
		out.writeByte(tileX);
		out.writeByte(tileY);
		out.writeByte(dir);
		out.writeByte(imageId);
		for(int i = 0; i < skillSlots.length; i++) {
			out.writeByte(skillSlots[i]);
		}
		for(int i = 0; i < slotCounts.length; i++) {
			out.writeByte(slotCounts[i]);
		}
	}
	
	/**
	 * Restores only the fields save wrote. State, buffs and frames keep whatever they held.
	 */
	final void restore(DataInputStream in) throws IOException 
	{
		typeId = in.readByte();
		spriteId = in.readByte();
		name = in.readUTF();
		level = in.readByte();
		rank = in.readByte();
		maxHp = in.readShort();
		hp = in.readShort();
		maxMp = in.readShort();
		mp = in.readShort();
		attack = in.readShort();
		defense = in.readShort();
		magic = in.readShort();
		speed = in.readShort();
		bonusA = in.readShort();
		bonusB = in.readShort();
		luck = in.readShort();
		bonusC = in.readShort();
		bonusD = in.readShort();
		buffFlag = in.readByte();
		tileX = in.readByte();
		tileY = in.readByte();
		dir = in.readByte();
		imageId = in.readByte();
		// Home resets to the saved tile, so wandering is centred on where the actor was saved.
		this.homeX = tileX;
	  	this.homeY = tileY;
		skillSlots = new byte[10];
		for(int i = 0; i < skillSlots.length; i++) {
			skillSlots[i] = in.readByte();
		}
		slotCounts = new byte[8];
		for(int i = 0; i < slotCounts.length; i++) {
			slotCounts[i] = in.readByte();
		}
	}
	
	/**
	 * paint shows game.hitAnimation at these screen coordinates until it reaches its last frame.
	 */
	final void setOffset(int x, int y) 
	{
		offsetOverX = x;
		offsetOverY = y;
		showHit = true;
	}
	
	/**
	 * Draws this actor and each actor linked after it in the same cell, so a call on a non-head
	 * actor skips those before it. It also changes state: finished effect directions revert,
	 * expired buffs clear and floating text advances by draw count rather than time.
	 */
	final void paint(Graphics g) 
	{
	    
		Actor chain = this;
		while(true){
			int curX = chain.drawX - game.viewX;
			int curY = chain.drawY - game.viewY;
			// An effect direction set by setDirectionAnim reverts to prevDir on its last frame.
			if(chain.dir > 3 && !chain.hideEffect){
				if(chain.frame.frameIndex == chain.frame.frameCount-1){
					chain.state = Actor.STATE_IDLE;
					chain.dir = chain.prevDir;
					chain.setDirection(chain.dir);
				}
			}
			if(chain.spriteId == 30){
				// Frames are offset by GameMap.originX horizontally and by one tile width
				// vertically. spriteId 30 uses paintVariant.
				chain.frame.paintVariant(curX + GameMap.originX, curY + GameMap.tileWidth, g);
			}else{
				chain.frame.paint(curX + GameMap.originX, curY + GameMap.tileWidth, g);
			}
			if(chain.showHit){
				game.hitAnimation.paint(chain.offsetOverX, chain.offsetOverY, g);
				if(game.hitAnimation.frameIndex == game.hitAnimation.frameCount-1){
					chain.showHit = false;
				}
			}
			if(chain.skillEffect != null){
				chain.skillEffect.paint(curX + GameMap.tileWidth, curY - GameMap.tileHeight - GameMap.tileHeight, g);
				if(chain.timeLeft <= 0){
					chain.clearSkill();
				}else{
					// The effect advances only on paints where the elapsed milliseconds are a
					// multiple of 10, so its rate depends on timing rather than a fixed step.
					if((System.currentTimeMillis() - chain.effectStart)%10 == 0){
						chain.skillEffect.nextFrame();
					}
				}
			}
			if(chain.showText && !game.textHidden){
				g.setClip(0, 0, game.screenWidth,game.screenHeight);
				if(chain.textImage != null){
					game.drawDigits(chain.textValue, chain.textImage, curX, curY - chain.textOffset, 12, 16);
				}else{
					Gfx.drawString(chain.textValue, curX, curY - chain.textOffset ,0x00ffffff, 0x00ff0000, 20 ,g); 
				}
				// Rising 5 pixels per paint, the text hides once the offset exceeds two tile
				// heights. With tileHeight 16 it is drawn seven times, at offsets 0 to 30.
				chain.textOffset += 5;
				if((chain.textOffset) > (GameMap.tileHeight << 1)){
					chain.showText = false; 
					chain.textImage = null;
				}
			}
			if(chain.showFail){
				g.setClip(0, 0, game.screenWidth,game.screenHeight);
				if(game.missImage != null){
					g.drawImage(game.missImage, curX, curY - chain.textOffset, 20);
				}else{
					Gfx.drawString("失效", curX, curY - chain.textOffset ,0x00ffffff, 0x00000000, 20 ,g); 
				}
				chain.textOffset += 5;
				if((chain.textOffset) > (GameMap.tileHeight << 1)){
					chain.showFail = false; 
				}
			}
			if(chain.hitEffect != null){
				chain.hitEffect.paint(curX - ((20 - GameMap.tileWidth) >> 1), curY - (GameMap.tileHeight << 1) - 12, g);
	    	// hitEffect shows for two seconds from effectStart. updateEffects resets that
	    	// timestamp each second while a skill effect runs, which can extend the display.
	    	if(System.currentTimeMillis() - chain.effectStart >= 2000){
	    		chain.hitEffect = null;
	    	}else{
	    		if((System.currentTimeMillis() - chain.effectStart)%2 == 0){
	    			chain.hitEffect.nextFrame();
	    		}
	    	}
			}
			if(chain.nextInCell == null) {
				break;
			}else {
				chain = chain.nextInCell;
			}
		}
	}
	
//========================================================================================
// Note: Below methods are static utility methods
//========================================================================================
	
	static void setGame(GameWorld g) {
		game = g;
	}
	
	/**
	 * Drops frame references for every registered actor, then the registry, grid and obstacles.
	 * initMap must run again before any actor is registered or moved.
	 */
	static void clearAll() {
		Enumeration actors = registry.elements();
		while(actors.hasMoreElements()) {
			Actor actor =(Actor) actors.nextElement();
			actor.frame = null;
			if(actor.frames != null){
				for(int i=0;i<actor.frames.length;i++){
					actor.frames[i] = null;
				}
				actor.frames = null;
			}
		}
		obstacles = null;
		registry = null;
		map = null;
		System.gc();
	}
	
	/**
	 * Starts an empty registry and a grid sized to the map, so no actor carries over from the
	 * previous map.
	 */
	static void initMap(GameMap newMap)
	{
	    gameMap = newMap;
		mapWidth = newMap.width;
		mapHeight = gameMap.height;
		obstacles = gameMap.obstacles;
		registry = new Hashtable();
		map = new Actor[mapHeight][mapWidth];
	}
	
	static void register(Actor actor) {
		registry.put(new Integer(actor.typeId),actor);
		int tileX = actor.tileX;
		int tileY = actor.tileY;
		if(map[tileY][tileX] != null) {
			map[tileY][tileX].appendChain(actor);//link like chain
		} else {
			map[tileY][tileX] = actor;// put new actor
		}
	}
	
	static Actor findById(int typeId) {
		return (Actor) registry.get(new Integer(typeId));
	}
	
	/**
	 * Returns only the head of the cell's chain; follow nextInCell for the rest. Coordinates are
	 * not range-checked.
	 */
	static Actor getAt(int x, int y) {
		return map[y][x];
	}
	
	/**
	 * Unlinks by the actor's current tile, so tileX and tileY must still match the cell it is
	 * linked in.
	 */
	static void unregister(Actor actor) {
		registry.remove(new Integer(actor.typeId));
		int tileX = actor.tileX;
		int tileY = actor.tileY;
		Actor head = map[tileY][tileX];
		map[tileY][tileX] = head.removeFromChain(head, actor);
	}
	
	static void removeById(int id) {
		Actor actor = findById(id);
		if(actor != null) {
			// unregister actor from map
			unregister(actor);
		}
	}

	
	static void moveTo(Actor actor, int tileX, int tileY)
	{
	//---------------------------------------------------------------
	// Note: only update the linked actors' chain.
	// DO NOT update drawX and drawY
	//---------------------------------------------------------------
		if (actor.tileX != tileX || actor.tileY != tileY) {
			// Followers of the actor stay in the old cell because removeFromChain hands them on.
			// Clearing nextInCell before appending keeps them from being dragged along, and a move
			// to the same tile changes nothing.
			int x = actor.tileX;
			int y = actor.tileY;
			Actor head = map[y][x];
			map[y][x] = head.removeFromChain(head, actor);// unlink actor
			actor.nextInCell = null;
			if(map[tileY][tileX] != null) {
				map[tileY][tileX].appendChain(actor);
			} else {
				map[tileY][tileX] = actor;
			}
			actor.tileX = tileX;// update to the new cell
			actor.tileY = tileY;
		}
	}
	
	/**
	 * Advances every registered actor one tick by state, in Hashtable order. It steps moves, runs
	 * queued or random wandering for idle actors, plays attack, hit and hurt frames to their end,
	 * and clears buff states whose time has run out.
	 */
	static void updateAll() 
	{
		Enumeration actors = registry.elements();
		while(actors.hasMoreElements()) {
			Actor actor = (Actor) actors.nextElement();
			if(actor.state == STATE_MOVE) {
					actor.stepMove();//移动
			} else if(actor.state == STATE_IDLE) {
				// Only AI-driven actors and active kind 1 actors read moveQueue. The rest just
				// settle their facing frame once.
				if(!actor.aiEnabled && (actor.kind != 1 || !actor.active)) {
					if(!actor.attacking) {
						actor.stopMoving();
						}
				} else {
					if(actor.waitTicks > 0) {
						actor.waitTicks--;// not time yet
					} else {
						// With an empty queue, an AI-driven actor hands control back by facing
						// savedDir, and any other actor may plan a wander.
						if(actor.moveQueue.isEmpty()) {
							if(actor.aiEnabled) {
								actor.aiEnabled = false;
								actor.setDirection(actor.savedDir);
								actor.stopMoving();
							} else {
							actor.stopMoving();// no more action to play
							if(!game.wanderDisabled){
								// Values 0 to 8 (nine chances in ten) plan a walk. Value 9 queues
								// a pause of 100 ticks as a -1 marker followed by the count.
								int num = Math.abs(random.nextInt() % 10);
								if(num < 9){
									// pick a direction that stays near home, then a step count; a count of 0 stays put
									byte direc = (byte)num;
									int rX = 0;
									int rY = 0;
									// Values 4 to 8 change no coordinate, so they pass whenever
									// the actor is within 5 tiles of home. A direction whose
									// neighbour leaves that box is redrawn from 0 to 3.
									while(true){
										rX = actor.tileX;
										rY = actor.tileY;
										if(direc == Actor.STATE_MOVE_UP){
											rY --;
										}else if(direc == Actor.STATE_MOVE_DOWN){
											rY ++;
										}else if(direc == Actor.STATE_MOVE_LEFT){
											rX --;
										}else if(direc == Actor.STATE_MOVE_RIGHT){
											rX ++;
										}
										if(Math.abs(rX - actor.homeX) <= 5 && Math.abs(rY - actor.homeY) <= 5){
											break;
										}else{
											direc = (byte)Math.abs(random.nextInt() % 4);
										}
									}
									// The step count is 0 to 4 and is redrawn while the end tile
									// leaves the home box or touches row or column 0 or the far
									// edge. Zero is always accepted and enqueues nothing.
									num = Math.abs(random.nextInt() % 5);
									while(true){
										rX = actor.tileX;
										rY = actor.tileY;
										if(direc == Actor.STATE_MOVE_UP){
											rY -= num;
										}else if(direc == Actor.STATE_MOVE_DOWN){
											rY += num;
										}else if(direc == Actor.STATE_MOVE_LEFT){
											rX -= num;
										}else if(direc == Actor.STATE_MOVE_RIGHT){
											rX += num;
										}
										if(num != 0 && (Math.abs(rX - actor.homeX) > 5 || Math.abs(rY - actor.homeY) > 5 || rX <= 0 || rX >= mapWidth || rY <= 0 || rY >= mapHeight)){
											num = Math.abs(random.nextInt() % 5);
										}else{
											for(int i = 0; i < num; i++){
												actor.moveQueue.enqueue(new Byte(direc));
											}
											break;
										}
									}
								}else{
									actor.moveQueue.enqueue(new Byte((byte)-1));
									actor.moveQueue.enqueue(new Byte((byte)100));
								}
							}
							}
						} else {
							// A -1 marker means the next entry is a wait count, not a direction.
							// AI-driven steps bypass canMove, and stepMove runs at once so the
							// first pixel step happens on this tick.
							byte step = ((Byte)actor.moveQueue.dequeue()).byteValue();
							if(step != -1) {
								if(actor.aiEnabled || actor.canMove(step)) {
									actor.startMove(step);// start moving
									actor.stepMove();
								}
							} else {
								actor.waitTicks = ((Byte)actor.moveQueue.dequeue()).byteValue();
							}
						}
					}
				}
				// Actors showing an extended facing frame keep cycling it at the slow rate.
				if(actor.attacking) {
					actor.advanceSlow();//攻击状态继续播放帧
				}
			} else if(actor.state == STATE_ATTACK) {
				actor.advanceFrame();
				// ATTACK ends when advanceFrame pushes frameIndex up to frameCount, and the idle
				// frame is then chosen by the active buff.
				if(actor.frame.frameIndex == actor.frame.frameCount) {
						if(actor.kind == 0 && (actor.skillState == 2 || actor.skillState == 1)){
							actor.frame = actor.frames[5];
						}else if(actor.kind == 0 && (actor.skillState == 3 || actor.skillState == 4)){
							actor.frame = actor.frames[0];
						}else if(actor.kind == 0 && actor.skillState != 0 ){
							actor.frame = actor.frames[2];
						}else{
							actor.frame = actor.frames[0];
						}
						actor.frame.setMode((byte)0);
						actor.state = Actor.STATE_ATTACKOVER;
				}
			} else if (actor.state == Actor.STATE_ATTACKOVER){
				actor.advanceSlow();//播放待机帧
			} else if (actor.state == 50){
				actor.advanceFrame();
				if(actor.frame.frameIndex == actor.frame.frameCount) {
					actor.updateSkill();
				}
			} else if(actor.state == STATE_HURT) {
				actor.advanceFrame();
				if(actor.frame.frameIndex == actor.frame.frameCount) {
					actor.frame = actor.frames[0];
					actor.state = STATE_IDLE;
					actor.frame.setMode((byte)0);
				}
			} else if( actor.state == 1 || actor.state == 2 || actor.state == 3 || actor.state == 4) {
				if(actor.timeLeft > 0) {
					continue;
				}
				actor.clearSkill();
			}
		}
	}
	
	/**
	 * Runs the turn timer and damage over time. A single actor still showing floating text holds
	 * back the whole pass for every actor.
	 */
	static void updateEffects() {
		// wait until no actor is still showing floating text
		Enumeration actors = registry.elements();
		while(actors.hasMoreElements()) {
			Actor actor = (Actor) actors.nextElement();
			if(actor.showFail || actor.showText) {
				return;
			}
		}
		actors = registry.elements();
		while(actors.hasMoreElements()) {
			Actor actor = (Actor) actors.nextElement();
			if(actor.state != Actor.STATE_DEAD) {
				// Each full second with a skill effect showing takes 1000 ms off timeLeft.
				if(actor.skillEffect != null && System.currentTimeMillis() - actor.effectStart >= 1000){
					actor.timeLeft -=1000;
					actor.effectStart = System.currentTimeMillis();
				}
				// skillTimer grows by pendingDamage, which is set from getLuck on first use, and
				// the rest of the pass runs only after the timer passes 1000. With luck 50 it
				// reaches 1050 on the 21st pass, and the 22nd proceeds with the value clamped to
				// 1001. A luck of zero never advances it.
				if(actor.skillTimer < 1001 && actor.pendingDamage > 0){
					actor.skillTimer += actor.pendingDamage;
					continue;
				}else if(actor.skillTimer < 1001 && actor.pendingDamage == 0){
			    	actor.pendingDamage = actor.getLuck();
					actor.skillTimer += actor.pendingDamage;
					continue;
				}else{
					
					actor.skillTimer = 1001;
				}
				// Buff state 1 deals skillCost each time the timer is full, and damage that would
				// reach zero kills instead.
				if(actor.skillState == 1 && actor.pendingDamage != 0){//减伤
					if(actor.hp - actor.skillCost <= 0){
						actor.clearSkill();
						actor.hp = 0;
						actor.skillTimer = 0;
						actor.critCounter = 0;
						actor.updateLabels();
						actor.state = Actor.STATE_DEAD;
						if(actor.kind == 0){
							actor.frame = actor.frames[6];
						}else {
							// killCounts[0] holds the number of id and count pairs that follow.
							// The pair whose id matches slotLevel has its count raised, capped at
							// 126, and the monster is then unregistered and skips the text below.
							if(game.killCounts[0] > 0){
								for(int i = 1; i < 2 * game.killCounts[0]; i ++){
									if(i % 2 == 1 && game.killCounts[i] == actor.slotLevel){
										if(game.killCounts[i+1] < 126){
											game.killCounts[i+1]++;
										}
										break;
									}
								}
							}
							unregister(actor);
							game.monsterCount --;
							continue;
						}
						actor.frame.setMode((byte)0);
					}else{
						actor.hp = (short)(actor.hp - actor.skillCost);
					}

					// kind 0 reaches this point even when killed, so the damage number still
					// shows.
					actor.showText = true;
					actor.textValue = actor.skillCost + "";
					actor.textImage = game.damageDigits;
					actor.textOffset = 0;
					actor.updateLabels();
					actor.pendingDamage = 0;
				}
				// State 20 is set only when this actor is not showing text.
				if(!actor.showText) {
					actor.state = 20;
				}
			}
		}
	}
	
//========================================================================================
// Note: Below are related constants.
//========================================================================================
	static final int STATE_IDLE = 0;	// 待机状态
	static final int STATE_MOVE = 10;	// 移动状态
	static final int STATE_ATTACK = 30;	// 攻击或者加buff状态
	static final int STATE_ATTACKOVER = 40;	// 攻击或者加buff后状态
	static final int STATE_HURT = 70;        // 受伤状态
	static final int STATE_DEAD = 60;        // 死亡状态

	/**
	 * Direction values also index the frame arrays, and right usually reuses the left frame
	 * mirrored.
	 */
	static final int STATE_MOVE_UP = 0;
	static final int STATE_MOVE_DOWN = 1;
	static final int STATE_MOVE_LEFT = 2;
	static final int STATE_MOVE_RIGHT = 3;
}
