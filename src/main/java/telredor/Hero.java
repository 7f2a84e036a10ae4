/*
 * A Role that is always a party member, built from parsed strings or from a saved stream.
 * loadState must read back exactly what writeState writes, in the same order: base state, tile
 * position, facing, frame, speed, then the skill bytes.
 */
package telredor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Hero extends Role {
  public Hero(byte objectId, String name, byte typeId, String[] args, boolean ensureLoaded) {
    super(objectId, name, typeId, (byte)0, (byte)0, (byte)0, (byte)0, ensureLoaded);
    this.level = Byte.parseByte(args[1]);
    this.tier = Byte.parseByte(args[2]);
    this.skills = new byte[8];
    // Skills start at args[4], one per remaining argument, so args may hold at most 12 entries;
    // unused skill slots stay 0.
    int len = args.length - 4;
    for (int i = 0; i < len; i++)
      this.skills[i] = Byte.parseByte(args[4 + i]); 
    loadStats();
    this.nameColor = 0xffffff;
    // A type-0 hero also adds 10 to item count 114.
    if (typeId == 0)
      game.addItemCount(114, 10); 
  }
  
  public Hero(DataInputStream input, boolean ensureLoaded) throws IOException {
    super(input, (byte)0, ensureLoaded);
    this.nameColor = 0xffffff;
  }
  
  public final boolean isPartyMember() {
    return true;
  }
  
  public final void loadState(DataInputStream input) throws IOException {
    super.readState(input);
    this.tileX = input.readByte();
    this.tileY = input.readByte();
    this.facing = input.readByte();
    this.frame = input.readByte();
    this.moveSpeed = input.readByte();
    // The previous tile is set to the loaded one so no stale position carries over.
    this.lastTileX = this.tileX;
    this.lastTileY = this.tileY;
    this.skills = new byte[8];
    for (int i = 0; i < 8; i++)
      this.skills[i] = input.readByte(); 
  }
  
  /**
   * A follower (mode 1) steps after the member ahead; otherwise the keys go to key handling.
   */
  public final void update(int keys) {
    if (this.mode == 1) {
      chasePlayer();
    } else {
      onKeyPressed(keys);
    } 
  }
  
  public final void writeState(DataOutputStream os) throws IOException {
    super.writeState(os);
    os.writeByte(this.tileX);
    os.writeByte(this.tileY);
    os.writeByte(this.facing);
    os.writeByte(this.frame);
    os.writeByte(this.moveSpeed);
    for (int i = 0; i < this.skills.length; i++)
      os.writeByte(this.skills[i]); 
  }
}
