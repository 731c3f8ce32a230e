// Names of the LayoutTable rects where the list and page arrows are drawn; refreshed after LayoutTable.swapLayouts().
public class Layouts {
    public static long leftArea;
    public static long rightArea;
    public static long specialLeftArea;
    public static long specialRightArea;
    public static long buttonOneArea;
    public static long buttonTwoArea;
    public static long customArea;

    static {
        refresh();
    }

    public static void refresh() {
        leftArea = LayoutTable.rect63;
        rightArea = LayoutTable.rect73;
        specialLeftArea = LayoutTable.rect90;
        specialRightArea = LayoutTable.rect20;
        buttonOneArea = LayoutTable.rect91;
        buttonTwoArea = LayoutTable.rect55;
        customArea = LayoutTable.rect25;
    }
}
