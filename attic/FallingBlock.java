/**
 * Tile-sized block body.
 *
 * Flag bits:
 *   bit 0 (0x01) = lock into the map when nothing solid is below
 *                  and a side neighbour tile has bit 16 set
 */
public final class FallingBlock extends MovingBody {

  public byte flags;

  public FallingBlock() {
    // Width and height are both 98304, the unit that every tile lookup divides positions by, so
    // the block is exactly one tile square.
    this.setSize(98304, 98304);
    mode = 1;
  }

  public final void spawn(int px, int py, int flagBits) {
    this.posX = px;
    this.posY = py;
    this.moveSpeed = 0;
    this.fallVelocity = 0;
    this.airborne = true;
    this.flags = (byte)flagBits;
    this.auxValue = 2;
    onGround = false;
    // Steering is on only for flag values 0 and 1; any bit above bit 0 turns it off.
    if (flagBits == 0 || flagBits == 1) {
      steering = true;
    } else {
      steering = false;
    }
    this.graceTimer = 0;
    this.pendingImpulse = 0;
    this.lastTile = -1;
    this.frozen = false;
  }

  public final void fall() {
    if (frozen) return;
    this.update();

    if ((flags & 0x01) != 0) {
      // Column and row come from the previous position (current minus this tick's movement), so
      // the tiles checked are the ones the block came from.
      int col = (posX - this.moveSpeed) / 98304;
      int row;
      // The test passes when posY is within a quarter tile above the next row boundary; for
      // example, row 2 and posY 290000 give 294912 - 290000 = 4912, which is below 24576.
      if (((row = (posY-fallVelocity-1) / 98304)+1)*98304-posY < 24576) {
        int belowIdx;
        // Bits 14-15 of the cell below equal to zero means it is not solid; a negative index reads
        // as 0.
        if (((belowIdx = col + ((row+1)*AppTHQwale.mapWidth2))
            < 0 ? 0 : AppTHQwale.cellData[belowIdx] & 0xc000) >> 14 < 1) {
          int leftIdx;
          int leftTile = ((leftIdx = (col-1) + (row*AppTHQwale.mapWidth2))
                          < 0 ? 0 : AppTHQwale.cellData[leftIdx]);
          if (((leftTile& 0x10000) >> 16) == 1) {
            // Undoing this tick's fall before settling keeps the block in the row it is locking
            // into.
            posY -= fallVelocity;
            this.settle();
            return;
          }

          // The right neighbour is checked only when the left one did not lock the block.
          int rightIdx;
          if ((((rightIdx = (col+1) + (row*AppTHQwale.mapWidth2))
                 < 0) ? 0:AppTHQwale.cellData[rightIdx]& 0x10000) >> 16 == 1) {
            posY -= fallVelocity;
            this.settle();
          }
        }
      }
    }
  }

  public final void settle() {
    if (!airborne) return;
    int column = this.posX / 98304;
    int row = (posY-1) / 98304;
    int index = column + (row *AppTHQwale.mapWidth2);
    int tile;
    // The block stays airborne if the cell holding its bottom edge is already solid.
    if (((tile = AppTHQwale.cellData[index]) & 0xc000) >> 14 >= 1) return;

    // detach the player if standing on this block
    if (AppTHQwale.player.standingOn == this) {
      AppTHQwale.player.standingOn = null;
      if (AppTHQwale.animPhase == 1) {
        AppTHQwale.animTime = 5;
        AppTHQwale.setDragMode(2);
      }
    }

    airborne = false;
    // The airborne flag is cleared before the block is handed to the map at its cell index, and a
    // second call returns at the first check.
    AppTHQwale.applyActor(index, this);
  }
}
