/*
 * Builds a Role from one row of string fields, parsing fixed columns into speed, HP, MP, level,
 * combat stats, three skill bytes and extraStat; loadState reads nothing, so an instance keeps
 * only what its row gave.
 */
package telredor;

import java.io.DataInputStream;

public final class Equipment extends Role {
  public Equipment(String[] args, byte x, byte y, boolean ensureLoaded) {
    super(Integer.parseInt(args[0]), args[1], Byte.parseByte(args[2]), x, y, Byte.parseByte(args[10]), (byte)3, ensureLoaded);
    this.moveSpeed = Byte.parseByte(args[3]);
    this.hp = Short.parseShort(args[4]);
    this.mp = Short.parseShort(args[5]);
    // Starts at full: the maximums copy the parsed HP and MP.
    this.maxHp = this.hp;
    this.maxMp = this.mp;
    this.level = Byte.parseByte(args[11]);
    this.attackPower = Short.parseShort(args[12]);
    this.defense = Short.parseShort(args[13]);
    this.accuracy = Short.parseShort(args[14]);
    this.evasion = Short.parseShort(args[15]);
    this.skills = new byte[3];
    this.skills[0] = Byte.parseByte(args[16]);
    this.skills[1] = Byte.parseByte(args[17]);
    this.skills[2] = Byte.parseByte(args[18]);
    this.extraStat = Short.parseShort(args[19]);
    this.nameColor = 0xffff00;
  }
  
  public final void loadState(DataInputStream input) {}
}
