/**
 * One row of item.dat. The category is the equipment slot (0..3) or 4 for a skill tier.
 */
public class Item {

	byte category;
	String name;
	String description;
	byte price;
	short requiredLevel;
	short attackBonus;
	short defenseBonus;
	short hpBonus;

	public Item(byte category, String name, String description, byte price, short price2, byte target,
			short requiredLevel, short attackBonus, short defenseBonus, short hpBonus, short levelBonus) {
		this.category = category;
		this.name = name;
		this.description = description;
		this.price = price;
		this.requiredLevel = requiredLevel;
		this.attackBonus = attackBonus;
		this.defenseBonus = defenseBonus;
		this.hpBonus = hpBonus;
	}
}
