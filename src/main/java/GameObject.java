/**
 * What the hero (Player2) and the monsters (Unit) share: position, size, facing, the state
 * machine, the render position and the combat stats that Game and SpriteManager read on either.
 */
public abstract class GameObject {

	int posX;
	int posY;
	short width;
	short height;
	byte facing;
	byte direction;
	byte state;
	byte nextState;
	byte frameStep;
	byte[] frameSeq;
	int renderX;
	int renderY;
	short hp;
	short maxHp;
	short attack;
	short defense;
	short chaseRange;
	short range;
	byte moveDir;
	byte anchorX;
	byte anchorY;

	public abstract void setState(byte state);

	public abstract void setDirection(byte dir);
}
