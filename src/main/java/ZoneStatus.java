// Names of the LayoutTable rects that hold the three text widget areas; refreshed after LayoutTable.swapLayouts().
public class ZoneStatus {
    public static long primaryList;
    public static long secondaryList;
    public static long tertiaryList;
    public static boolean layoutFlag;

    static {
        refresh();
    }

    public static void refresh() {
        primaryList = LayoutTable.rect6;
        secondaryList = LayoutTable.rect26;
        tertiaryList = LayoutTable.rect25;
        layoutFlag = LayoutTable.swapped;
    }
}
