import java.util.Random;

// The game clock: counts milliseconds while running, from the wall clock or from a parent clock.
public class Board {
    private static final Random random = new Random();

    public int tick;
    public int index;
    private final Board parent;
    private boolean running;
    private int last;

    public Board(Board parent) {
        this.parent = parent;
    }

    public void start() {
        if (!running) {
            running = true;
            last = source();
        }
    }

    public void pause() {
        stop();
    }

    public void pauseBoard() {
        stop();
    }

    public void stop() {
        advance();
        running = false;
    }

    // Drops the time not yet counted; the count itself is kept.
    public void reset() {
        last = source();
    }

    public void update() {
        advance();
    }

    public void advance() {
        if (running) {
            int s = source();
            tick += s - last;
            last = s;
        }
        index = tick;
    }

    private int source() {
        return parent == null ? (int) now() : parent.tick;
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static int nextRandom() {
        return random.nextInt();
    }
}
