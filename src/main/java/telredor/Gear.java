package telredor;

import java.util.Hashtable;

import quickgame.client.util.StringTable;

/**
 * One row of the item table, /dh_res/items.s, keyed by item id: name, description, kind (0
 * consumable, 1 gear, 2 other), gear slot, price, HP and MP restored, the four stat bonuses,
 * level, the id it upgrades to (-1 none) and the upgrade stones it costs.
 */
final class Gear {
	static final byte CONSUMABLE = 0, GEAR = 1;
	static Hashtable cache = new Hashtable();
	static StringTable table;

	byte gearId;
	String gearName;
	String gearTitle;
	byte kind;
	byte slot;
	short price;
	short hpRestore, mpRestore;
	short attackBonus, defenseBonus, accuracyBonus, evasionBonus;
	byte level;
	byte upgradeTo;
	short upgradeCost;

	static final Gear getGear(int id) {
		if (id == 0) {
			return null;
		}
		Integer key = new Integer(id);
		Gear gear = (Gear) cache.get(key);
		if (gear == null) {
			try {
				if (table == null) {
					table = new StringTable("/dh_res/items.s");
				}
				String[] row = table.getStrings("" + id);
				gear = new Gear();
				gear.gearId = (byte) id;
				gear.gearName = row[0];
				gear.gearTitle = row[1];
				gear.kind = Byte.parseByte(row[2]);
				gear.slot = Byte.parseByte(row[3]);
				gear.price = Short.parseShort(row[4]);
				gear.hpRestore = Short.parseShort(row[5]);
				gear.mpRestore = Short.parseShort(row[6]);
				gear.attackBonus = Short.parseShort(row[7]);
				gear.defenseBonus = Short.parseShort(row[8]);
				gear.accuracyBonus = Short.parseShort(row[9]);
				gear.evasionBonus = Short.parseShort(row[10]);
				gear.level = Byte.parseByte(row[11]);
				gear.upgradeTo = Byte.parseByte(row[12]);
				gear.upgradeCost = Short.parseShort(row[13]);
				cache.put(key, gear);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return gear;
	}

	/** The lines shown under the description, each starting with a newline. */
	final String getStatText() {
		StringBuffer s = new StringBuffer();
		if (kind == GEAR) {
			s.append(slot == 0 ? "\n武器" : "\n防具").append(" 等级:").append(level);
		}
		appendStat(s, "\n恢复HP:", hpRestore);
		appendStat(s, "\n恢复MP:", mpRestore);
		appendStat(s, "\n攻击+", attackBonus);
		appendStat(s, "\n防御+", defenseBonus);
		appendStat(s, "\n命中+", accuracyBonus);
		appendStat(s, "\n闪避+", evasionBonus);
		return s.toString();
	}

	private static void appendStat(StringBuffer s, String label, short value) {
		if (value != 0) {
			s.append(label).append(value);
		}
	}
}
