// The canvas size in the current orientation, set by DisplayCanvas before LayoutTable is first used.
public class Screen {
    public static int width;
    public static int height;
    public static int screenWidth;
    public static int screenHeight;
    public static int canvasWidth;
    public static int canvasHeight;

    static void setSize(int w, int h) {
        width = screenWidth = canvasWidth = w;
        height = screenHeight = canvasHeight = h;
    }
}
