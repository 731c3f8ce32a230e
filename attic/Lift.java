/**
 * Moves back and forth between startX and endX at 17694 per tick and turns around at each end. On
 * ticks where its travel sign matches direction, it looks for a body in its column below it. That
 * body is the player, an airborne actor, or one taken from the map. The lift freezes that body,
 * pulls it up by up to half a tile per tick, then carries it sideways. It lets the body go when
 * its kind is disabled or its travel reverses. All lifts share enabledKinds, which is indexed by
 * kind 0-2.
 */
public final class Lift extends MovingBody {

  public int startX;
  public int endX;
  public int direction;
  public int kind;
  public MovingBody rider;

  /**
   * All entries start false, so no lift moves until its kind is enabled.
   */
  public static boolean[] enabledKinds;

  static {
    enabledKinds =
      new boolean[3];
  }

  public static final void enableAll() {
    for (int i = 0; i < 3; i++) {
      enabledKinds[i] = true;
    }
  }

  public Lift() {
    setSize(196608, 98304);
    super.mode = 4;
    rider = null;
  }

  public final void setup(int newKind, int startTile, int endTile, int dir) {
    int row = startTile / AppTHQwale.mapWidth2;
    int startCol = startTile % AppTHQwale.mapWidth2;
    int endCol = endTile % AppTHQwale.mapWidth2;
    kind = newKind;
    // The lift rests three rows below the start tile's row.
    posY = (row+3)*98304;
    posX = startCol*98304+49152;
    startX = posX;
    endX = endCol*98304+49152;
    direction = dir;
    rider = null;
    frozen = false;
    airborne = true;
    moveSpeed = 17694;
  }

  private void move() {
    posX += moveSpeed;
    if (rider != null) {
      // The rider's prevX is saved before it is shifted by the same step, then resolveX runs on
      // it.
      rider.prevX = rider.posX;
      rider.posX += moveSpeed;
      rider.resolveX();
    }
    // At each end the position is clamped and the speed is flipped.
    if (moveSpeed > 0 && posX >= endX) {
      posX = endX;
      moveSpeed = -17694;
    } else if (moveSpeed < 0 && posX <= startX) {
      posX = startX;
      moveSpeed = 17694;
    }
  }

  public final void updateRider() {
    if (!enabledKinds[kind]) {
      if (rider != null) {
        releaseRider();
      }
      return;
    }
    // With a rider, motion happens only in pullRider once the rider has been raised to the lift.
    if (rider == null) {
      this.move();
    }
    if (this.isActive()) {
      if (rider != null) {
        this.pullRider();
      } else {
        this.grabRider();
      }
    } else if (rider != null) {
      this.releaseRider();
    }
  }

  private void pullRider() {
    int gap;
    // The gap runs from the rider's top edge up to the lift. A gap of 120000 takes 49152, then
    // 49152, then 21696 over three ticks.
    if ((gap = rider.posY - rider.bodyHeight - posY) > 0) {
      rider.posY -= AppTHQwale.min(gap, 49152);
      return;
    }
    this.move();
  }

  private void grabRider() {
    // No grab happens within a quarter tile of endX when moving forward, or within 73728 of startX
    // when moving back.
    if (moveSpeed >= 0 && posX >= endX-24576) {
      return;
    }
    if (moveSpeed <= 0 && posX <= startX+49152+24576) {
      return;
    }
    MovingBody found;
    if ((found = this.findRider()) != null) {
      this.rider = found;
      found.frozen = true;
    }
  }

  private void releaseRider() {
    this.rider.frozen = false;
    rider.onGround = true;
    if (this.rider.mode == 1) {
      // Mode-1 bodies snap to their column plus half their width; for example, posX 250000 with
      // width 98304 becomes 245760.
      rider.posX = (rider.posX/98304*98304+(rider.bodyWidth >> 1));
    }
    rider.moveSpeed = 0;
    rider.fallVelocity = 0;
    rider.pendingImpulse = 0;
    this.rider = null;
  }

  private MovingBody findRider() {
    MovingBody player = AppTHQwale.player;
    MovingBody found = null;
    int floor = 0;
    int row = this.posY/98304;
    int col = (this.posX-(98304/4))/98304;
    int index = col+row
                  *AppTHQwale.mapWidth2;
    int endRow;
    // scan down to the first solid cell below the lift
    for (endRow = row; endRow < AppTHQwale.mapHeight2; endRow++) {
      int cell = AppTHQwale.cellData[index];
      floor = cell;
      if ((cell & 0xc000) >> 14 >= 1) {
        break;
      }
      index += AppTHQwale.mapWidth2;
    }
    if (coversTile(player, col, row, endRow)) {
      found = player;
    }

    for (int j = 0; j < 7; j++) {
      MovingBody other = AppTHQwale.actors[j];
      if (other.airborne && coversTile(other, col, row, endRow)) {
        // The highest body wins (smallest posY), and it can replace the player.
        if (found == null || found.posY > other.posY) {
          found = other;
        }
      }
    }

    if (found == null && (floor & 0x1e0000) >> 17 == 3) {
      found = AppTHQwale.takeActor(index);
    }
    return found;
  }

  /** Whether the body's column (current or previous) is col and its row lies in [top, bottom). */
  private static boolean coversTile(MovingBody body, int col, int top, int bottom) {
    int bodyCol = body.posX / 98304;
    int bodyRow = (body.posY - 1) / 98304;
    if (col == bodyCol && bodyRow >= top && bodyRow < bottom) {
      return true;
    }
    // A match on prevX's column still counts, so a body that has just left the column is still
    // caught.
    if (col == body.prevX / 98304 && bodyRow >= top && bodyRow < bottom) {
      return true;
    }
    return false;
  }

  public final boolean isActive() {
    // Active means enabled and moving the way direction points; a non-negative direction pairs
    // with non-negative speed.
    if (enabledKinds[kind] != false
        && (moveSpeed < 0) == (direction < 0)) {
      return true;
    }
    return false;
  }
}
