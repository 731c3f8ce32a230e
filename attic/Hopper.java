/**
 * Sets up a one-tile body at a tile, then bounces it along offsetY, which never goes above 0,
 * while update() runs its movement each tick. From a launch at -16384 with 3510 added per tick, it
 * reaches -46820 at the top, lands on its eleventh tick and launches again at the next frame
 * divisible by 12.
 */
public final class Hopper extends MovingBody {
  public byte kind;
  public int offsetY;
  public int velocityY;
  public int frame;

  public Hopper() {
    this.setSize(98304, 98304);
    mode = 3;
  }

  public final void placeAt(int index) {
    int column = index % AppTHQwale.mapWidth2;
    int row = index / AppTHQwale.mapWidth2;
    // X is the centre of the column (half of 98304), and Y is the bottom edge of the row.
    this.posX = (49152 + (column * 98304));
    this.posY = 98304 + (row * 98304);
    this.moveSpeed = 0;
    this.fallVelocity = 0;
    this.airborne = true;
    this.onGround = false;
    this.auxValue = 2;
    this.steering = false;
    this.graceTimer = 0;
    this.pendingImpulse = 0;
    this.lastTile = -1;

    this.kind = (byte)AppTHQwale.randomBits();
    this.offsetY = 0;
    this.velocityY = 0;
    this.frame = 0;
  }

  public final void tick() {
    this.update();
    if (frame % 12 == 0) {
      velocityY = -16384;
    }

    this.offsetY += velocityY;
    this.velocityY += 3510;
    if (this.offsetY > 0) {
      this.offsetY = 0;
      this.velocityY = 0;
    }

    frame++;
  }
}
