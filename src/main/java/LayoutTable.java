/**
 * Computes, once at class initialization, two fixed sets of 50 rectangles from Screen.screenWidth
 * and Screen.screenHeight: one rooted at rect88 and sized to the screen as reported, the other
 * rooted at rect58 and sized to the screen with width and height transposed. Each child rectangle
 * is placed from its parent's int fields by margins, fixed offsets or proportional centring, so
 * parents must be computed before their children. Every rectangle is held both as four ints and as
 * one packed long. swapLayouts exchanges the screen dimensions and each rectangle with its partner
 * in the other set and flips swapped, so nothing is recomputed after initialization.
 */
public final class LayoutTable {
  // Every rectN packs its fields as x << 48 | y << 32 | w << 16 | h.
  public static int rect1_x;
  public static int rect1_y;
  public static int rect1_w;
  public static int rect1_h;
  /**
   * The rectN longs repeat the four int fields in packed form, and the static block and
   * swapLayouts always assign a rectangle's ints and its long together, so code that changes one
   * form directly must also change the other, or readers of the two forms will see different
   * rectangles.
   */
  public static long rect1;
  public static int rect2_x;
  public static int rect2_y;
  public static int rect2_w;
  public static int rect2_h;
  public static long rect2;
  public static int rect3_x;
  public static int rect3_y;
  public static int rect3_w;
  public static int rect3_h;
  public static long rect3;
  public static int rect4_x;
  public static int rect4_y;
  public static int rect4_w;
  public static int rect4_h;
  public static long rect4;
  public static int rect5_x;
  public static int rect5_y;
  public static int rect5_w;
  public static int rect5_h;
  public static long rect5;
  public static int rect6_x;
  public static int rect6_y;
  public static int rect6_w;
  public static int rect6_h;
  public static long rect6;
  public static int rect7_x;
  public static int rect7_y;
  public static int rect7_w;
  public static int rect7_h;
  public static long rect7;
  public static int rect8_x;
  public static int rect8_y;
  public static int rect8_w;
  public static int rect8_h;
  public static long rect8;
  public static int rect9_x;
  public static int rect9_y;
  public static int rect9_w;
  public static int rect9_h;
  public static long rect9;
  public static int rect10_x;
  public static int rect10_y;
  public static int rect10_w;
  public static int rect10_h;
  public static long rect10;
  public static int rect11_x;
  public static int rect11_y;
  public static int rect11_w;
  public static int rect11_h;
  public static long rect11;
  public static int rect12_x;
  public static int rect12_y;
  public static int rect12_w;
  public static int rect12_h;
  public static long rect12;
  public static int rect13_x;
  public static int rect13_y;
  public static int rect13_w;
  public static int rect13_h;
  public static long rect13;
  public static int rect14_x;
  public static int rect14_y;
  public static int rect14_w;
  public static int rect14_h;
  public static long rect14;
  public static int rect15_x;
  public static int rect15_y;
  public static int rect15_w;
  public static int rect15_h;
  public static long rect15;
  public static int rect16_x;
  public static int rect16_y;
  public static int rect16_w;
  public static int rect16_h;
  public static long rect16;
  public static int rect17_x;
  public static int rect17_y;
  public static int rect17_w;
  public static int rect17_h;
  public static long rect17;
  public static int rect18_x;
  public static int rect18_y;
  public static int rect18_w;
  public static int rect18_h;
  public static long rect18;
  public static int rect19_x;
  public static int rect19_y;
  public static int rect19_w;
  public static int rect19_h;
  public static long rect19;
  public static int rect20_x;
  public static int rect20_y;
  public static int rect20_w;
  public static int rect20_h;
  public static long rect20;
  public static int rect21_x;
  public static int rect21_y;
  public static int rect21_w;
  public static int rect21_h;
  public static long rect21;
  public static int rect22_x;
  public static int rect22_y;
  public static int rect22_w;
  public static int rect22_h;
  public static long rect22;
  public static int rect23_x;
  public static int rect23_y;
  public static int rect23_w;
  public static int rect23_h;
  public static long rect23;
  public static int rect24_x;
  public static int rect24_y;
  public static int rect24_w;
  public static int rect24_h;
  public static long rect24;
  public static int rect25_x;
  public static int rect25_y;
  public static int rect25_w;
  public static int rect25_h;
  public static long rect25;
  public static int rect26_x;
  public static int rect26_y;
  public static int rect26_w;
  public static int rect26_h;
  public static long rect26;
  public static int rect27_x;
  public static int rect27_y;
  public static int rect27_w;
  public static int rect27_h;
  public static long rect27;
  public static int rect28_x;
  public static int rect28_y;
  public static int rect28_w;
  public static int rect28_h;
  public static long rect28;
  public static int rect29_x;
  public static int rect29_y;
  public static int rect29_w;
  public static int rect29_h;
  public static long rect29;
  public static int rect30_x;
  public static int rect30_y;
  public static int rect30_w;
  public static int rect30_h;
  public static long rect30;
  public static int rect31_x;
  public static int rect31_y;
  public static int rect31_w;
  public static int rect31_h;
  public static long rect31;
  public static int rect32_x;
  public static int rect32_y;
  public static int rect32_w;
  public static int rect32_h;
  public static long rect32;
  public static int rect33_x;
  public static int rect33_y;
  public static int rect33_w;
  public static int rect33_h;
  public static long rect33;
  public static int rect34_x;
  public static int rect34_y;
  public static int rect34_w;
  public static int rect34_h;
  public static long rect34;
  public static int rect35_x;
  public static int rect35_y;
  public static int rect35_w;
  public static int rect35_h;
  public static long rect35;
  public static int rect36_x;
  public static int rect36_y;
  public static int rect36_w;
  public static int rect36_h;
  public static long rect36;
  public static int rect37_x;
  public static int rect37_y;
  public static int rect37_w;
  public static int rect37_h;
  public static long rect37;
  public static int rect38_x;
  public static int rect38_y;
  public static int rect38_w;
  public static int rect38_h;
  public static long rect38;
  public static int rect39_x;
  public static int rect39_y;
  public static int rect39_w;
  public static int rect39_h;
  public static long rect39;
  public static int rect40_x;
  public static int rect40_y;
  public static int rect40_w;
  public static int rect40_h;
  public static long rect40;
  public static int rect41_x;
  public static int rect41_y;
  public static int rect41_w;
  public static int rect41_h;
  public static long rect41;
  public static int rect42_x;
  public static int rect42_y;
  public static int rect42_w;
  public static int rect42_h;
  public static long rect42;
  public static int rect43_x;
  public static int rect43_y;
  public static int rect43_w;
  public static int rect43_h;
  public static long rect43;
  public static int rect44_x;
  public static int rect44_y;
  public static int rect44_w;
  public static int rect44_h;
  public static long rect44;
  public static int rect45_x;
  public static int rect45_y;
  public static int rect45_w;
  public static int rect45_h;
  public static long rect45;
  public static int rect46_x;
  public static int rect46_y;
  public static int rect46_w;
  public static int rect46_h;
  public static long rect46;
  public static int rect47_x;
  public static int rect47_y;
  public static int rect47_w;
  public static int rect47_h;
  public static long rect47;
  public static int rect48_x;
  public static int rect48_y;
  public static int rect48_w;
  public static int rect48_h;
  public static long rect48;
  public static int rect49_x;
  public static int rect49_y;
  public static int rect49_w;
  public static int rect49_h;
  public static long rect49;
  public static int rect50_x;
  public static int rect50_y;
  public static int rect50_w;
  public static int rect50_h;
  public static long rect50;
  public static int rect51_x;
  public static int rect51_y;
  public static int rect51_w;
  public static int rect51_h;
  public static long rect51;
  public static int rect52_x;
  public static int rect52_y;
  public static int rect52_w;
  public static int rect52_h;
  public static long rect52;
  public static int rect53_x;
  public static int rect53_y;
  public static int rect53_w;
  public static int rect53_h;
  public static long rect53;
  public static int rect54_x;
  public static int rect54_y;
  public static int rect54_w;
  public static int rect54_h;
  public static long rect54;
  public static int rect55_x;
  public static int rect55_y;
  public static int rect55_w;
  public static int rect55_h;
  public static long rect55;
  /**
   * rect58 is the root of the group laid out for a box screenHeight wide and screenWidth tall; the
   * other 49 rectangles of that group are computed from it, directly or through intermediate
   * parents, in the first half of the static block.
   */
  public static int rect56_x;
  public static int rect56_y;
  public static int rect56_w;
  public static int rect56_h;
  public static long rect56;
  public static int rect57_x;
  public static int rect57_y;
  public static int rect57_w;
  public static int rect57_h;
  public static long rect57;
  public static int rect58_x;
  public static int rect58_y;
  public static int rect58_w;
  public static int rect58_h;
  public static long rect58;
  public static int rect59_x;
  public static int rect59_y;
  public static int rect59_w;
  public static int rect59_h;
  public static long rect59;
  public static int rect60_x;
  public static int rect60_y;
  public static int rect60_w;
  public static int rect60_h;
  public static long rect60;
  public static int rect61_x;
  public static int rect61_y;
  public static int rect61_w;
  public static int rect61_h;
  public static long rect61;
  public static int rect62_x;
  public static int rect62_y;
  public static int rect62_w;
  public static int rect62_h;
  public static long rect62;
  public static int rect63_x;
  public static int rect63_y;
  public static int rect63_w;
  public static int rect63_h;
  public static long rect63;
  public static int rect64_x;
  public static int rect64_y;
  public static int rect64_w;
  public static int rect64_h;
  public static long rect64;
  public static int rect65_x;
  public static int rect65_y;
  public static int rect65_w;
  public static int rect65_h;
  public static long rect65;
  public static int rect66_x;
  public static int rect66_y;
  public static int rect66_w;
  public static int rect66_h;
  public static long rect66;
  public static int rect67_x;
  public static int rect67_y;
  public static int rect67_w;
  public static int rect67_h;
  public static long rect67;
  public static int rect68_x;
  public static int rect68_y;
  public static int rect68_w;
  public static int rect68_h;
  public static long rect68;
  public static int rect69_x;
  public static int rect69_y;
  public static int rect69_w;
  public static int rect69_h;
  public static long rect69;
  public static int rect70_x;
  public static int rect70_y;
  public static int rect70_w;
  public static int rect70_h;
  public static long rect70;
  public static int rect71_x;
  public static int rect71_y;
  public static int rect71_w;
  public static int rect71_h;
  public static long rect71;
  public static int rect72_x;
  public static int rect72_y;
  public static int rect72_w;
  public static int rect72_h;
  public static long rect72;
  public static int rect73_x;
  public static int rect73_y;
  public static int rect73_w;
  public static int rect73_h;
  public static long rect73;
  public static int rect74_x;
  public static int rect74_y;
  public static int rect74_w;
  public static int rect74_h;
  public static long rect74;
  public static int rect75_x;
  public static int rect75_y;
  public static int rect75_w;
  public static int rect75_h;
  public static long rect75;
  public static int rect76_x;
  public static int rect76_y;
  public static int rect76_w;
  public static int rect76_h;
  public static long rect76;
  public static int rect77_x;
  public static int rect77_y;
  public static int rect77_w;
  public static int rect77_h;
  public static long rect77;
  public static int rect78_x;
  public static int rect78_y;
  public static int rect78_w;
  public static int rect78_h;
  public static long rect78;
  public static int rect79_x;
  public static int rect79_y;
  public static int rect79_w;
  public static int rect79_h;
  public static long rect79;
  public static int rect80_x;
  public static int rect80_y;
  public static int rect80_w;
  public static int rect80_h;
  public static long rect80;
  public static int rect81_x;
  public static int rect81_y;
  public static int rect81_w;
  public static int rect81_h;
  public static long rect81;
  public static int rect82_x;
  public static int rect82_y;
  public static int rect82_w;
  public static int rect82_h;
  public static long rect82;
  public static int rect83_x;
  public static int rect83_y;
  public static int rect83_w;
  public static int rect83_h;
  public static long rect83;
  public static int rect84_x;
  public static int rect84_y;
  public static int rect84_w;
  public static int rect84_h;
  public static long rect84;
  public static int rect85_x;
  public static int rect85_y;
  public static int rect85_w;
  public static int rect85_h;
  public static long rect85;
  public static int rect86_x;
  public static int rect86_y;
  public static int rect86_w;
  public static int rect86_h;
  public static long rect86;
  public static int rect87_x;
  public static int rect87_y;
  public static int rect87_w;
  public static int rect87_h;
  public static long rect87;
  /**
   * rect88 is the root of the group laid out for a box screenWidth wide and screenHeight tall;
   * swapLayouts pairs each of its 50 members with exactly one member of the rect58 group and
   * exchanges their values.
   */
  public static int rect88_x;
  public static int rect88_y;
  public static int rect88_w;
  public static int rect88_h;
  public static long rect88;
  public static int rect89_x;
  public static int rect89_y;
  public static int rect89_w;
  public static int rect89_h;
  public static long rect89;
  public static int rect90_x;
  public static int rect90_y;
  public static int rect90_w;
  public static int rect90_h;
  public static long rect90;
  public static int rect91_x;
  public static int rect91_y;
  public static int rect91_w;
  public static int rect91_h;
  public static long rect91;
  public static int rect92_x;
  public static int rect92_y;
  public static int rect92_w;
  public static int rect92_h;
  public static long rect92;
  public static int rect93_x;
  public static int rect93_y;
  public static int rect93_w;
  public static int rect93_h;
  public static long rect93;
  public static int rect94_x;
  public static int rect94_y;
  public static int rect94_w;
  public static int rect94_h;
  public static long rect94;
  public static int rect95_x;
  public static int rect95_y;
  public static int rect95_w;
  public static int rect95_h;
  public static long rect95;
  public static int rect96_x;
  public static int rect96_y;
  public static int rect96_w;
  public static int rect96_h;
  public static long rect96;
  public static int rect97_x;
  public static int rect97_y;
  public static int rect97_w;
  public static int rect97_h;
  public static long rect97;
  public static int rect98_x;
  public static int rect98_y;
  public static int rect98_w;
  public static int rect98_h;
  public static long rect98;
  public static int rect99_x;
  public static int rect99_y;
  public static int rect99_w;
  public static int rect99_h;
  public static long rect99;
  public static int rect100_x;
  public static int rect100_y;
  public static int rect100_w;
  public static int rect100_h;
  public static long rect100;
  /**
   * Starts false and is flipped by every swapLayouts call, so it is true exactly after an odd
   * number of calls, when the screen dimensions and both rectangle groups are exchanged relative
   * to their state at class initialization.
   */
  public static boolean swapped = false;

  static {
    // Screen.screenWidth and screenHeight are read only here, when the JVM initializes this class
    // on first use; later changes to them are not picked up except through swapLayouts. The root
    // deliberately takes its width from screenHeight and its height from screenWidth, and Math.max
    // clamps any negative result to 0. The "- 0 - 0" terms are zero margins in the same inset form
    // used by the children below.
    rect58_x = 0;
    rect58_w = Math.max(0, Screen.screenHeight - 0 - 0);
    rect58_y = 0;
    rect58_h = Math.max(0, Screen.screenWidth - 0 - 0);
    // The (long) casts apply to x and y before shifting, because a shift of an int by 48 or 32
    // would use only the low five bits of the distance; w and h are shifted and combined as ints.
    // With a 240 wide, 320 tall screen, rect58 is 320 wide and 240 tall at the origin, and packs
    // to 320 << 16 | 240 = 20971760.
    rect58 = (long) rect58_x << 48 | (long) rect58_y << 32 | rect58_w << 16 | rect58_h;
    // Each child reads its parent's int fields, so it must stay after its parent in this block;
    // moved earlier, it would read the default 0 and be placed relative to the origin with a
    // zero-sized parent. rect4 is a full-width 20-high strip on rect58's bottom edge: with rect58
    // 240 tall, y = 240 - 0 - 20 = 220.
    rect4_x = rect58_x + 0;
    rect4_w = Math.max(0, rect58_w - 0 - 0);
    rect4_y = rect58_y + rect58_h - 0 - 20;
    rect4_h = 20;
    rect4 = (long) rect4_x << 48 | (long) rect4_y << 32 | rect4_w << 16 | rect4_h;
    // Right-aligned 4 in from rect4's right edge: with rect4 320 wide, x = 320 - 4 - 112 = 204.
    // The y form takes rect4's bottom and moves up 220 + 16, so y = 220 + 20 - 236 = 4, which
    // becomes negative once rect58 is less than 236 tall.
    rect28_x = rect4_x + rect4_w - 4 - 112;
    rect28_w = 112;
    rect28_y = rect4_y + rect4_h - 220 - 16;
    rect28_h = 16;
    // y is masked to its low 16 bits so that a negative value does not sign-extend into the x bits
    // of the packed long; with screenWidth 176, y = 156 + 20 - 236 = -60 and is stored as 65476,
    // so decoding needs to sign-extend that 16-bit field to get -60 back.
    rect28 = (long) rect28_x << 48 | (long) (rect28_y & 0xffff) << 32 | rect28_w << 16 | rect28_h;
    // A 28×22 box 5 in from rect58's right edge, so x = 320 - 33 = 287 in the 320-wide case; its y
    // is rect58's height minus 236, the same value as rect28's, and is masked for the same
    // negative case.
    rect7_x = rect58_x + rect58_w - 5 - 28;
    rect7_w = 28;
    rect7_y = rect58_y + rect58_h - 214 - 22;
    rect7_h = 22;
    rect7 = (long) rect7_x << 48 | (long) (rect7_y & 0xffff) << 32 | rect7_w << 16 | rect7_h;
    // A fixed 210×55 box at offset (18, 12) from rect58's origin, independent of the screen size;
    // its x, y, w and h are exchanged with those of rect36 by swapLayouts.
    rect11_x = rect58_x + 18;
    rect11_w = 210;
    rect11_y = rect58_y + 12;
    rect11_h = 55;
    rect11 = (long) rect11_x << 48 | (long) rect11_y << 32 | rect11_w << 16 | rect11_h;
    // The right margin is -30, so "- -30" adds 30: width = 210 - 44 + 30 = 196, and the box runs
    // 30 past rect11's right edge. y = 12 + 55 - 32 - 16 = 19, placing its bottom 32 above
    // rect11's bottom.
    rect83_x = rect11_x + 44;
    rect83_w = Math.max(0, rect11_w - 44 - -30);
    rect83_y = rect11_y + rect11_h - 32 - 16;
    rect83_h = 16;
    rect83 = (long) rect83_x << 48 | (long) rect83_y << 32 | rect83_w << 16 | rect83_h;
    // Same x and size as rect7, but anchored from rect58's top at a fixed 214 instead of from its
    // bottom.
    rect16_x = rect58_x + rect58_w - 5 - 28;
    rect16_w = 28;
    rect16_y = rect58_y + 214;
    rect16_h = 22;
    rect16 = (long) rect16_x << 48 | (long) rect16_y << 32 | rect16_w << 16 | rect16_h;
    // (parent width - 210) * 55 / 110 takes half the spare width, multiplying before dividing.
    // With rect58 320 wide: 110 * 55 / 110 = 55. With width 241: 31 * 55 / 110 = 15, since the
    // remainder is dropped. With width 200: -10 * 55 / 110 = -5, truncated toward zero, so the box
    // overhangs both sides.
    rect27_x = rect58_x + (rect58_w - 210) * 55 / 110;
    rect27_w = 210;
    rect27_y = rect58_y + 24;
    rect27_h = 51;
    rect27 = (long) rect27_x << 48 | (long) rect27_y << 32 | rect27_w << 16 | rect27_h;
    // Takes a 6/14 share of the spare width; rect27_w is always 210, so the spare is 14 and x =
    // rect27_x + 6 exactly. The height is inset 17 from the top and 18 from the bottom: 51 - 35 =
    // 16.
    rect9_x = rect27_x + (rect27_w - 196) * 6 / 14;
    rect9_w = 196;
    rect9_y = rect27_y + 17;
    rect9_h = Math.max(0, rect27_h - 17 - 18);
    rect9 = (long) rect9_x << 48 | (long) rect9_y << 32 | rect9_w << 16 | rect9_h;
    // A full-width strip 27 high at rect58's top, used as the parent of rect59.
    rect30_x = rect58_x + 0;
    rect30_w = Math.max(0, rect58_w - 0 - 0);
    rect30_y = rect58_y + 0;
    rect30_h = 27;
    rect30 = (long) rect30_x << 48 | (long) rect30_y << 32 | rect30_w << 16 | rect30_h;
    // 103 / 206 is one half, so rect59 is centred in rect30: with rect30 320 wide, x = 206 * 103 /
    // 206 = 103. y = 27 - 2 - 15 = 10, which puts its bottom 2 above the strip's bottom.
    rect59_x = rect30_x + (rect30_w - 114) * 103 / 206;
    rect59_w = 114;
    rect59_y = rect30_y + rect30_h - 2 - 15;
    rect59_h = 15;
    rect59 = (long) rect59_x << 48 | (long) rect59_y << 32 | rect59_w << 16 | rect59_h;
    // A 210-wide column at x 18 running from y 79 to 36 above rect58's bottom, so its height is
    // rect58_h - 115: 125 when rect58 is 240 tall, clamped to 0 below 115.
    rect34_x = rect58_x + 18;
    rect34_w = 210;
    rect34_y = rect58_y + 79;
    rect34_h = Math.max(0, rect58_h - 79 - 36);
    rect34 = (long) rect34_x << 48 | (long) rect34_y << 32 | rect34_w << 16 | rect34_h;
    // With rect34_w fixed at 210 the spare is 202, so x = rect34_x + 18. Starting 2 above rect34's
    // top with a height of 4 centres this 8×4 mark vertically on that edge.
    rect15_x = rect34_x + (rect34_w - 8) * 18 / 202;
    rect15_w = 8;
    rect15_y = rect34_y - 2;
    rect15_h = 4;
    rect15 = (long) rect15_x << 48 | (long) rect15_y << 32 | rect15_w << 16 | rect15_h;
    // (210 - 22) * 11 / 188 = 11, so this 22×22 box sits at rect34_x + 11 and shares its
    // horizontal centre, rect34_x + 22, with rect15; starting 10 above the top edge makes it
    // straddle that edge.
    rect62_x = rect34_x + (rect34_w - 22) * 11 / 188;
    rect62_w = 22;
    rect62_y = rect34_y - 10;
    rect62_h = 22;
    rect62 = (long) rect62_x << 48 | (long) rect62_y << 32 | rect62_w << 16 | rect62_h;
    rect74_x = rect34_x + (rect34_w - 22) * 11 / 188;
    rect74_w = 22;
    // "- -10" puts the box's bottom 10 below rect34's bottom, so y = bottom - 12, the mirror of
    // rect62 straddling the top edge.
    rect74_y = rect34_y + rect34_h - -10 - 22;
    rect74_h = 22;
    rect74 = (long) rect74_x << 48 | (long) rect74_y << 32 | rect74_w << 16 | rect74_h;
    rect84_x = rect34_x + (rect34_w - 8) * 18 / 202;
    rect84_w = 8;
    // y = bottom + 2 - 4 = bottom - 2, so this 8×4 mark is centred on rect34's bottom edge, in the
    // same column as rect15 on the top edge.
    rect84_y = rect34_y + rect34_h - -2 - 4;
    rect84_h = 4;
    rect84 = (long) rect84_x << 48 | (long) rect84_y << 32 | rect84_w << 16 | rect84_h;
    // Inset 18 left and right, 13 at the top and 15 at the bottom: with rect34 210 wide, the width
    // is 174; the height is rect34_h - 28, clamped to 0.
    rect92_x = rect34_x + 18;
    rect92_w = Math.max(0, rect34_w - 18 - 18);
    rect92_y = rect34_y + 13;
    rect92_h = Math.max(0, rect34_h - 13 - 15);
    rect92 = (long) rect92_x << 48 | (long) rect92_y << 32 | rect92_w << 16 | rect92_h;
    // Same vertical inset as rect92 but the full width of rect34; rect18 and rect48 are placed
    // inside it.
    rect96_x = rect34_x + 0;
    rect96_w = Math.max(0, rect34_w - 0 - 0);
    rect96_y = rect34_y + 13;
    rect96_h = Math.max(0, rect34_h - 13 - 15);
    rect96 = (long) rect96_x << 48 | (long) rect96_y << 32 | rect96_w << 16 | rect96_h;
    // A 16-high row at rect96's top, inset 18 on each side, which gives it the same x and width
    // (174) as rect92.
    rect18_x = rect96_x + 18;
    rect18_w = Math.max(0, rect96_w - 18 - 18);
    rect18_y = rect96_y + 0;
    rect18_h = 16;
    rect18 = (long) rect18_x << 48 | (long) rect18_y << 32 | rect18_w << 16 | rect18_h;
    // An 8×8 box at (7, 5) inside rect96; x runs from 7 to 15, inside the 18-wide left margin that
    // rect18 leaves free.
    rect48_x = rect96_x + 7;
    rect48_w = 8;
    rect48_y = rect96_y + 5;
    rect48_h = 8;
    rect48 = (long) rect48_x << 48 | (long) rect48_y << 32 | rect48_w << 16 | rect48_h;
    // Centred 210-wide column starting at y 87 and ending 44 above rect58's bottom, so its height
    // is rect58_h - 131: 109 when rect58 is 240 tall. Its children use fixed offsets, such as 11
    // and 7, where rect34's use ratio forms.
    rect39_x = rect58_x + (rect58_w - 210) * 55 / 110;
    rect39_w = 210;
    rect39_y = rect58_y + 87;
    rect39_h = Math.max(0, rect58_h - 87 - 44);
    rect39 = (long) rect39_x << 48 | (long) rect39_y << 32 | rect39_w << 16 | rect39_h;
    // x offset 11 matches the value rect62's ratio form yields; the bottom is 10 below rect39's
    // bottom, so the box straddles that edge at y = bottom - 12.
    rect12_x = rect39_x + 11;
    rect12_w = 22;
    rect12_y = rect39_y + rect39_h - -10 - 22;
    rect12_h = 22;
    rect12 = (long) rect12_x << 48 | (long) rect12_y << 32 | rect12_w << 16 | rect12_h;
    // An 8×4 mark at (7, 10) inside rect12; 7 + 8 / 2 = 11 = 22 / 2 centres it horizontally.
    rect42_x = rect12_x + 7;
    rect42_w = 8;
    rect42_y = rect12_y + 10;
    rect42_h = 4;
    rect42 = (long) rect42_x << 48 | (long) rect42_y << 32 | rect42_w << 16 | rect42_h;
    // Straddles rect39's top edge, starting 10 above it, in the same column as rect12 on the
    // bottom edge.
    rect44_x = rect39_x + 11;
    rect44_w = 22;
    rect44_y = rect39_y - 10;
    rect44_h = 22;
    rect44 = (long) rect44_x << 48 | (long) rect44_y << 32 | rect44_w << 16 | rect44_h;
    // An 8×4 mark at (7, 8) inside rect44, horizontally centred as rect42 is in rect12.
    rect14_x = rect44_x + 7;
    rect14_w = 8;
    rect14_y = rect44_y + 8;
    rect14_h = 4;
    rect14 = (long) rect14_x << 48 | (long) rect14_y << 32 | rect14_w << 16 | rect14_h;
    // The full-width inner area of rect39 with the same 13 top and 15 bottom insets as rect96,
    // hosting rect5 and rect69 at the same offsets rect48 and rect18 use inside rect96.
    rect49_x = rect39_x + 0;
    rect49_w = Math.max(0, rect39_w - 0 - 0);
    rect49_y = rect39_y + 13;
    rect49_h = Math.max(0, rect39_h - 13 - 15);
    rect49 = (long) rect49_x << 48 | (long) rect49_y << 32 | rect49_w << 16 | rect49_h;
    rect5_x = rect49_x + 7;
    rect5_w = 8;
    rect5_y = rect49_y + 5;
    rect5_h = 8;
    rect5 = (long) rect5_x << 48 | (long) rect5_y << 32 | rect5_w << 16 | rect5_h;
    rect69_x = rect49_x + 18;
    rect69_w = Math.max(0, rect49_w - 18 - 18);
    rect69_y = rect49_y + 0;
    rect69_h = 16;
    rect69 = (long) rect69_x << 48 | (long) rect69_y << 32 | rect69_w << 16 | rect69_h;
    // Inset 18, 13, 18 and 15 from rect39's left, top, right and bottom, the same insets rect92
    // takes from rect34.
    rect77_x = rect39_x + 18;
    rect77_w = Math.max(0, rect39_w - 18 - 18);
    rect77_y = rect39_y + 13;
    rect77_h = Math.max(0, rect39_h - 13 - 15);
    rect77 = (long) rect77_x << 48 | (long) rect77_y << 32 | rect77_w << 16 | rect77_h;
    // A fixed 96×98 box 13 in from the right and 22 up from the bottom: in the 320×240 case x =
    // 320 - 109 = 211 and y = 240 - 120 = 120.
    rect53_x = rect58_x + rect58_w - 13 - 96;
    rect53_w = 96;
    rect53_y = rect58_y + rect58_h - 22 - 98;
    rect53_h = 98;
    rect53 = (long) rect53_x << 48 | (long) rect53_y << 32 | rect53_w << 16 | rect53_h;
    // A full-width strip 20 high at rect58's top, used as the parent of rect21.
    rect60_x = rect58_x + 0;
    rect60_w = Math.max(0, rect58_w - 0 - 0);
    rect60_y = rect58_y + 0;
    rect60_h = 20;
    rect60 = (long) rect60_x << 48 | (long) rect60_y << 32 | rect60_w << 16 | rect60_h;
    // Right-aligned 4 in from rect60's right edge; y is a fixed 222 below rect60's top, well below
    // the strip's own 20-pixel height, since it does not depend on rect60_h.
    rect21_x = rect60_x + rect60_w - 4 - 112;
    rect21_w = 112;
    rect21_y = rect60_y + 222;
    rect21_h = 16;
    rect21 = (long) rect21_x << 48 | (long) rect21_y << 32 | rect21_w << 16 | rect21_h;
    // Inset 27 left, 103 right, 24 top and 25 bottom, so in the 320×240 case the box is 190 wide
    // and 191 tall; either size clamps to 0 on a screen too small for its margins.
    rect66_x = rect58_x + 27;
    rect66_w = Math.max(0, rect58_w - 27 - 103);
    rect66_y = rect58_y + 24;
    rect66_h = Math.max(0, rect58_h - 24 - 25);
    rect66 = (long) rect66_x << 48 | (long) rect66_y << 32 | rect66_w << 16 | rect66_h;
    // Inset 15 on every side of rect66: 160×161 in the 320×240 case.
    rect1_x = rect66_x + 15;
    rect1_w = Math.max(0, rect66_w - 15 - 15);
    rect1_y = rect66_y + 15;
    rect1_h = Math.max(0, rect66_h - 15 - 15);
    rect1 = (long) rect1_x << 48 | (long) rect1_y << 32 | rect1_w << 16 | rect1_h;
    // The right margin of -7 gives x = rect66's right edge + 7 - 8 = right edge - 1, so this
    // 8-wide bar runs from 1 inside rect66's right edge to 7 past it, starting 35 below rect66's
    // top.
    rect2_x = rect66_x + rect66_w - -7 - 8;
    rect2_w = 8;
    rect2_y = rect66_y + 35;
    rect2_h = 14;
    rect2 = (long) rect2_x << 48 | (long) rect2_y << 32 | rect2_w << 16 | rect2_h;
    // A 40×40 square at (15, 135); rect76 below is 42×42 at (14, 134), one pixel larger on every
    // side, and both centre on rect66's origin plus (35, 155).
    rect68_x = rect66_x + 15;
    rect68_w = 40;
    rect68_y = rect66_y + 135;
    rect68_h = 40;
    rect68 = (long) rect68_x << 48 | (long) rect68_y << 32 | rect68_w << 16 | rect68_h;
    rect76_x = rect66_x + 14;
    rect76_w = 42;
    rect76_y = rect66_y + 134;
    rect76_h = 42;
    rect76 = (long) rect76_x << 48 | (long) rect76_y << 32 | rect76_w << 16 | rect76_h;
    // A full-width strip 125 high at rect58's top; swapLayouts pairs it with rect3.
    rect72_x = rect58_x + 0;
    rect72_w = Math.max(0, rect58_w - 0 - 0);
    rect72_y = rect58_y + 0;
    rect72_h = 125;
    rect72 = (long) rect72_x << 48 | (long) rect72_y << 32 | rect72_w << 16 | rect72_h;
    // 80 / 160 halves the spare width: (320 - 160) * 80 / 160 = 80. y = height - 43 - 151 = height
    // - 194 is negative once rect58 is less than 194 tall, hence the 16-bit mask: with height 176,
    // y = -18 is stored as 65518.
    rect80_x = rect58_x + (rect58_w - 160) * 80 / 160;
    rect80_w = 160;
    rect80_y = rect58_y + rect58_h - 43 - 151;
    rect80_h = 151;
    rect80 = (long) rect80_x << 48 | (long) (rect80_y & 0xffff) << 32 | rect80_w << 16 | rect80_h;
    // Inset 61 on each side and 50 from the top and 63 from the bottom of the 160×151 rect80,
    // leaving a 38×38 square.
    rect47_x = rect80_x + 61;
    rect47_w = Math.max(0, rect80_w - 61 - 61);
    rect47_y = rect80_y + 50;
    rect47_h = Math.max(0, rect80_h - 50 - 63);
    rect47 = (long) rect47_x << 48 | (long) rect47_y << 32 | rect47_w << 16 | rect47_h;
    // (160 - 122) * 19 / 38 = 19, so the 122-wide row is centred in rect80, 101 below its top.
    rect89_x = rect80_x + (rect80_w - 122) * 19 / 38;
    rect89_w = 122;
    rect89_y = rect80_y + 101;
    rect89_h = 16;
    rect89 = (long) rect89_x << 48 | (long) rect89_y << 32 | rect89_w << 16 | rect89_h;
    // 94 / 188 halves the spare: (320 - 132) * 94 / 188 = 94; the 27-high bar ends 22 above
    // rect58's bottom, so y = 240 - 49 = 191 in the 320×240 case.
    rect85_x = rect58_x + (rect58_w - 132) * 94 / 188;
    rect85_w = 132;
    rect85_y = rect58_y + rect58_h - 22 - 27;
    rect85_h = 27;
    rect85 = (long) rect85_x << 48 | (long) rect85_y << 32 | rect85_w << 16 | rect85_h;
    // (132 - 126) * 3 / 6 = 3 centres the 126-wide row in rect85, 5 below its top.
    rect82_x = rect85_x + (rect85_w - 126) * 3 / 6;
    rect82_w = 126;
    rect82_y = rect85_y + 5;
    rect82_h = 16;
    rect82 = (long) rect82_x << 48 | (long) rect82_y << 32 | rect82_w << 16 | rect82_h;
    // A 55-wide column 27 in from the right edge, from y 31 down to 35 above the bottom: height is
    // rect58_h - 66, 174 in the 320×240 case.
    rect99_x = rect58_x + rect58_w - 27 - 55;
    rect99_w = 55;
    rect99_y = rect58_y + 31;
    rect99_h = Math.max(0, rect58_h - 31 - 35);
    rect99 = (long) rect99_x << 48 | (long) rect99_y << 32 | rect99_w << 16 | rect99_h;
    // "- -11" puts the bottom 11 below rect99's bottom, so the 22-high box is centred on that edge
    // at y = bottom - 11; x offset 16 puts its centre at 27 of rect99's 55 width.
    rect13_x = rect99_x + 16;
    rect13_w = 22;
    rect13_y = rect99_y + rect99_h - -11 - 22;
    rect13_h = 22;
    rect13 = (long) rect13_x << 48 | (long) rect13_y << 32 | rect13_w << 16 | rect13_h;
    // An 8×4 mark at (7, 15) inside rect13, centred horizontally at 7 + 4 = 11.
    rect65_x = rect13_x + 7;
    rect65_w = 8;
    rect65_y = rect13_y + 15;
    rect65_h = 4;
    rect65 = (long) rect65_x << 48 | (long) rect65_y << 32 | rect65_w << 16 | rect65_h;
    // A 38×38 box at (9, 16) inside rect99; rect97 is then a 19×21 box at (9, 9) inside it.
    rect32_x = rect99_x + 9;
    rect32_w = 38;
    rect32_y = rect99_y + 16;
    rect32_h = 38;
    rect32 = (long) rect32_x << 48 | (long) rect32_y << 32 | rect32_w << 16 | rect32_h;
    rect97_x = rect32_x + 9;
    rect97_w = 19;
    rect97_y = rect32_y + 9;
    rect97_h = 21;
    rect97 = (long) rect97_x << 48 | (long) rect97_y << 32 | rect97_w << 16 | rect97_h;
    // Starts 11 above rect99's top, so the 22-high box is centred on that edge, in the same column
    // as rect13 on the bottom edge; rect41 is an 8×4 mark at (7, 8) inside it.
    rect43_x = rect99_x + 16;
    rect43_w = 22;
    rect43_y = rect99_y - 11;
    rect43_h = 22;
    rect43 = (long) rect43_x << 48 | (long) rect43_y << 32 | rect43_w << 16 | rect43_h;
    rect41_x = rect43_x + 7;
    rect41_w = 8;
    rect41_y = rect43_y + 8;
    rect41_h = 4;
    rect41 = (long) rect41_x << 48 | (long) rect41_y << 32 | rect41_w << 16 | rect41_h;
    // Starts the second group with the screen's own orientation, so in the 240×320 case rect88 is
    // 240 wide and 320 tall, the transpose of rect58.
    rect88_x = 0;
    rect88_w = Math.max(0, Screen.screenWidth - 0 - 0);
    rect88_y = 0;
    rect88_h = Math.max(0, Screen.screenHeight - 0 - 0);
    rect88 = (long) rect88_x << 48 | (long) rect88_y << 32 | rect88_w << 16 | rect88_h;
    // The top strip 125 high, the counterpart of rect72 in the other group.
    rect3_x = rect88_x + 0;
    rect3_w = Math.max(0, rect88_w - 0 - 0);
    rect3_y = rect88_y + 0;
    rect3_h = 125;
    rect3 = (long) rect3_x << 48 | (long) rect3_y << 32 | rect3_w << 16 | rect3_h;
    // 15 / 30 halves the spare: (240 - 210) * 15 / 30 = 15. The fixed 210×121 box starts 84 below
    // rect88's top.
    rect8_x = rect88_x + (rect88_w - 210) * 15 / 30;
    rect8_w = 210;
    rect8_y = rect88_y + 84;
    rect8_h = 121;
    rect8 = (long) rect8_x << 48 | (long) rect8_y << 32 | rect8_w << 16 | rect8_h;
    // Inset 18 left and right and 13 top and bottom: 174×95 inside the fixed 210×121 rect8.
    rect6_x = rect8_x + 18;
    rect6_w = Math.max(0, rect8_w - 18 - 18);
    rect6_y = rect8_y + 13;
    rect6_h = Math.max(0, rect8_h - 13 - 13);
    rect6 = (long) rect6_x << 48 | (long) rect6_y << 32 | rect6_w << 16 | rect6_h;
    // The bottom-anchored form gives y = rect8_y + 121 - 120 - 8 = rect8_y - 7, so this 14×8 box
    // lies above rect8's top edge, 44 in from its left; swapLayouts pairs it with rect2.
    rect51_x = rect8_x + 44;
    rect51_w = 14;
    rect51_y = rect8_y + rect8_h - 120 - 8;
    rect51_h = 8;
    rect51 = (long) rect51_x << 48 | (long) rect51_y << 32 | rect51_w << 16 | rect51_h;
    // Same ratio form as rect62, giving offset 11 in the fixed 210-wide rect8; rect73 below
    // straddles the bottom edge with "- -11", at bottom - 11, one pixel lower than rect74's bottom
    // - 12.
    rect63_x = rect8_x + (rect8_w - 22) * 11 / 188;
    rect63_w = 22;
    rect63_y = rect8_y - 10;
    rect63_h = 22;
    rect63 = (long) rect63_x << 48 | (long) rect63_y << 32 | rect63_w << 16 | rect63_h;
    rect73_x = rect8_x + (rect8_w - 22) * 11 / 188;
    rect73_w = 22;
    rect73_y = rect8_y + rect8_h - -11 - 22;
    rect73_h = 22;
    rect73 = (long) rect73_x << 48 | (long) rect73_y << 32 | rect73_w << 16 | rect73_h;
    // Same forms as rect84 and rect15: offset 18, one 8×4 mark centred on rect8's bottom edge
    // (rect93) and one on its top edge (rect98).
    rect93_x = rect8_x + (rect8_w - 8) * 18 / 202;
    rect93_w = 8;
    rect93_y = rect8_y + rect8_h - -2 - 4;
    rect93_h = 4;
    rect93 = (long) rect93_x << 48 | (long) rect93_y << 32 | rect93_w << 16 | rect93_h;
    rect98_x = rect8_x + (rect8_w - 8) * 18 / 202;
    rect98_w = 8;
    rect98_y = rect8_y - 2;
    rect98_h = 4;
    rect98 = (long) rect98_x << 48 | (long) rect98_y << 32 | rect98_w << 16 | rect98_h;
    // The full-width inner area of rect8 with 13 top and bottom insets, hosting rect17 and rect57
    // at the offsets rect18 and rect48 use inside rect96.
    rect100_x = rect8_x + 0;
    rect100_w = Math.max(0, rect8_w - 0 - 0);
    rect100_y = rect8_y + 13;
    rect100_h = Math.max(0, rect8_h - 13 - 13);
    rect100 = (long) rect100_x << 48 | (long) rect100_y << 32 | rect100_w << 16 | rect100_h;
    rect17_x = rect100_x + 18;
    rect17_w = Math.max(0, rect100_w - 18 - 18);
    rect17_y = rect100_y + 0;
    rect17_h = 16;
    rect17 = (long) rect17_x << 48 | (long) rect17_y << 32 | rect17_w << 16 | rect17_h;
    rect57_x = rect100_x + 7;
    rect57_w = 8;
    rect57_y = rect100_y + 5;
    rect57_h = 8;
    rect57 = (long) rect57_x << 48 | (long) rect57_y << 32 | rect57_w << 16 | rect57_h;
    // A full-width 20-high strip on rect88's bottom edge: y = 320 - 20 = 300 in the 240×320 case.
    rect22_x = rect88_x + 0;
    rect22_w = Math.max(0, rect88_w - 0 - 0);
    rect22_y = rect88_y + rect88_h - 0 - 20;
    rect22_h = 20;
    rect22 = (long) rect22_x << 48 | (long) rect22_y << 32 | rect22_w << 16 | rect22_h;
    // rect35 sits 5 in from rect22's left edge and rect38 4 in from its right; both use y = bottom
    // - 1 - 16, which is 303 when rect22 starts at 300.
    rect35_x = rect22_x + 5;
    rect35_w = 112;
    rect35_y = rect22_y + rect22_h - 1 - 16;
    rect35_h = 16;
    rect35 = (long) rect35_x << 48 | (long) rect35_y << 32 | rect35_w << 16 | rect35_h;
    rect38_x = rect22_x + rect22_w - 4 - 112;
    rect38_w = 112;
    rect38_y = rect22_y + rect22_h - 1 - 16;
    rect38_h = 16;
    rect38 = (long) rect38_x << 48 | (long) rect38_y << 32 | rect38_w << 16 | rect38_h;
    // 40 / 80 halves the spare: (240 - 160) * 40 / 80 = 40. The 151-high box ends 53 above the
    // bottom, so y = 320 - 204 = 116.
    rect23_x = rect88_x + (rect88_w - 160) * 40 / 80;
    rect23_w = 160;
    rect23_y = rect88_y + rect88_h - 53 - 151;
    rect23_h = 151;
    rect23 = (long) rect23_x << 48 | (long) rect23_y << 32 | rect23_w << 16 | rect23_h;
    // Same 61, 50, 61 and 63 insets as rect47, leaving a 38×38 square inside the 160×151 rect23.
    rect29_x = rect23_x + 61;
    rect29_w = Math.max(0, rect23_w - 61 - 61);
    rect29_y = rect23_y + 50;
    rect29_h = Math.max(0, rect23_h - 50 - 63);
    rect29 = (long) rect29_x << 48 | (long) rect29_y << 32 | rect29_w << 16 | rect29_h;
    // Same centring as rect89: offset 19, 101 below rect23's top.
    rect31_x = rect23_x + (rect23_w - 122) * 19 / 38;
    rect31_w = 122;
    rect31_y = rect23_y + 101;
    rect31_h = 16;
    rect31 = (long) rect31_x << 48 | (long) rect31_y << 32 | rect31_w << 16 | rect31_h;
    // A 28×22 box 5 in from the right and 3 up from the bottom: (207, 295) in the 240×320 case.
    rect24_x = rect88_x + rect88_w - 5 - 28;
    rect24_w = 28;
    rect24_y = rect88_y + rect88_h - 3 - 22;
    rect24_h = 22;
    rect24 = (long) rect24_x << 48 | (long) rect24_y << 32 | rect24_w << 16 | rect24_h;
    // A fixed 210×55 box centred horizontally, 17 below the top; swapLayouts pairs it with rect11.
    rect36_x = rect88_x + (rect88_w - 210) * 15 / 30;
    rect36_w = 210;
    rect36_y = rect88_y + 17;
    rect36_h = 55;
    rect36 = (long) rect36_x << 48 | (long) rect36_y << 32 | rect36_w << 16 | rect36_h;
    // Inset 6 on the left and 8 on the right gives width 196, the same as rect83; y = 17 + 55 - 20
    // - 16 puts its bottom 20 above rect36's bottom.
    rect19_x = rect36_x + 6;
    rect19_w = Math.max(0, rect36_w - 6 - 8);
    rect19_y = rect36_y + rect36_h - 20 - 16;
    rect19_h = 16;
    rect19 = (long) rect19_x << 48 | (long) rect19_y << 32 | rect19_w << 16 | rect19_h;
    // A 22×22 box 5 in from rect36's right edge and 16 down; rect50 is then a 4×8 mark whose x is
    // rect55's right edge - 8 - 4, which is offset 10 inside rect55, at y offset 7.
    rect55_x = rect36_x + rect36_w - 5 - 22;
    rect55_w = 22;
    rect55_y = rect36_y + 16;
    rect55_h = 22;
    rect55 = (long) rect55_x << 48 | (long) rect55_y << 32 | rect55_w << 16 | rect55_h;
    rect50_x = rect55_x + rect55_w - 8 - 4;
    rect50_w = 4;
    rect50_y = rect55_y + 7;
    rect50_h = 8;
    rect50 = (long) rect50_x << 48 | (long) rect50_y << 32 | rect50_w << 16 | rect50_h;
    // A 38×38 box at (32, 9) inside rect36; rect40 is a 21×19 box at (9, 9) inside it, the width
    // and height of rect97 transposed.
    rect64_x = rect36_x + 32;
    rect64_w = 38;
    rect64_y = rect36_y + 9;
    rect64_h = 38;
    rect64 = (long) rect64_x << 48 | (long) rect64_y << 32 | rect64_w << 16 | rect64_h;
    rect40_x = rect64_x + 9;
    rect40_w = 21;
    rect40_y = rect64_y + 9;
    rect40_h = 19;
    rect40 = (long) rect40_x << 48 | (long) rect40_y << 32 | rect40_w << 16 | rect40_h;
    // A 22×22 box 5 in from rect36's left edge, mirroring rect55 on the right; its 4×8 mark rect86
    // sits 8 from its left edge, as rect50 sits 8 from rect55's right edge.
    rect91_x = rect36_x + 5;
    rect91_w = 22;
    rect91_y = rect36_y + 16;
    rect91_h = 22;
    rect91 = (long) rect91_x << 48 | (long) rect91_y << 32 | rect91_w << 16 | rect91_h;
    rect86_x = rect91_x + 8;
    rect86_w = 4;
    rect86_y = rect91_y + 7;
    rect86_h = 8;
    rect86 = (long) rect86_x << 48 | (long) rect86_y << 32 | rect86_w << 16 | rect86_h;
    // 54 / 108 halves the spare: (240 - 132) * 54 / 108 = 54. The 27-high bar ends 37 above the
    // bottom, at y 256; rect81 is centred in it with (132 - 122) * 5 / 10 = 5.
    rect37_x = rect88_x + (rect88_w - 132) * 54 / 108;
    rect37_w = 132;
    rect37_y = rect88_y + rect88_h - 37 - 27;
    rect37_h = 27;
    rect37 = (long) rect37_x << 48 | (long) rect37_y << 32 | rect37_w << 16 | rect37_h;
    rect81_x = rect37_x + (rect37_w - 122) * 5 / 10;
    rect81_w = 122;
    rect81_y = rect37_y + 5;
    rect81_h = 16;
    rect81 = (long) rect81_x << 48 | (long) rect81_y << 32 | rect81_w << 16 | rect81_h;
    // 31 / 62 halves the spare: (240 - 178) * 31 / 62 = 31; a 178×55 box 17 below the top.
    rect45_x = rect88_x + (rect88_w - 178) * 31 / 62;
    rect45_w = 178;
    rect45_y = rect88_y + 17;
    rect45_h = 55;
    rect45 = (long) rect45_x << 48 | (long) rect45_y << 32 | rect45_w << 16 | rect45_h;
    // 25 / 50 halves the spare: (240 - 190) * 25 / 50 = 25. It runs from y 82 down to 32 above the
    // bottom, so its height is 320 - 114 = 206, clamped to 0 on short screens.
    rect46_x = rect88_x + (rect88_w - 190) * 25 / 50;
    rect46_w = 190;
    rect46_y = rect88_y + 82;
    rect46_h = Math.max(0, rect88_h - 82 - 32);
    rect46 = (long) rect46_x << 48 | (long) rect46_y << 32 | rect46_w << 16 | rect46_h;
    // rect10 is 42×42 at (14, 88) and rect70 below is 40×40 at (15, 89); both centre on rect46's
    // origin plus (35, 109).
    rect10_x = rect46_x + 14;
    rect10_w = 42;
    rect10_y = rect46_y + 88;
    rect10_h = 42;
    rect10 = (long) rect10_x << 48 | (long) rect10_y << 32 | rect10_w << 16 | rect10_h;
    // Inset 15 on every side of rect46, the counterpart of rect1 inside rect66.
    rect25_x = rect46_x + 15;
    rect25_w = Math.max(0, rect46_w - 15 - 15);
    rect25_y = rect46_y + 15;
    rect25_h = Math.max(0, rect46_h - 15 - 15);
    rect25 = (long) rect25_x << 48 | (long) rect25_y << 32 | rect25_w << 16 | rect25_h;
    rect70_x = rect46_x + 15;
    rect70_w = 40;
    rect70_y = rect46_y + 89;
    rect70_h = 40;
    rect70 = (long) rect70_x << 48 | (long) rect70_y << 32 | rect70_w << 16 | rect70_h;
    // A 96×98 box 31 in from the right and 22 up from the bottom: (113, 200) in the 240×320 case;
    // its right margin differs from rect53's 13.
    rect52_x = rect88_x + rect88_w - 31 - 96;
    rect52_w = 96;
    rect52_y = rect88_y + rect88_h - 22 - 98;
    rect52_h = 98;
    rect52 = (long) rect52_x << 48 | (long) rect52_y << 32 | rect52_w << 16 | rect52_h;
    // A full-width 27-high top strip; rect95 is centred in it with 63 / 126 = one half, 63 in the
    // 240-wide case, and 2 above the strip's bottom.
    rect61_x = rect88_x + 0;
    rect61_w = Math.max(0, rect88_w - 0 - 0);
    rect61_y = rect88_y + 0;
    rect61_h = 27;
    rect61 = (long) rect61_x << 48 | (long) rect61_y << 32 | rect61_w << 16 | rect61_h;
    rect95_x = rect61_x + (rect61_w - 114) * 63 / 126;
    rect95_w = 114;
    rect95_y = rect61_y + rect61_h - 2 - 15;
    rect95_h = 15;
    rect95 = (long) rect95_x << 48 | (long) rect95_y << 32 | rect95_w << 16 | rect95_h;
    // A fixed 210×124 box centred horizontally, 99 below the top; swapLayouts pairs it with
    // rect39.
    rect71_x = rect88_x + (rect88_w - 210) * 15 / 30;
    rect71_w = 210;
    rect71_y = rect88_y + 99;
    rect71_h = 124;
    rect71 = (long) rect71_x << 48 | (long) rect71_y << 32 | rect71_w << 16 | rect71_h;
    // A fixed y offset of 112 equals 124 + 10 - 22, the bottom-straddling position rect12 computes
    // from its parent, written as a constant because rect71_h is fixed; rect75 is an 8×4 mark at
    // (7, 10) inside it.
    rect20_x = rect71_x + 11;
    rect20_w = 22;
    rect20_y = rect71_y + 112;
    rect20_h = 22;
    rect20 = (long) rect20_x << 48 | (long) rect20_y << 32 | rect20_w << 16 | rect20_h;
    rect75_x = rect20_x + 7;
    rect75_w = 8;
    rect75_y = rect20_y + 10;
    rect75_h = 4;
    rect75 = (long) rect75_x << 48 | (long) rect75_y << 32 | rect75_w << 16 | rect75_h;
    // Inset 18, 13, 18 and 15 from rect71's left, top, right and bottom: 174×96 inside the fixed
    // 210×124 box.
    rect26_x = rect71_x + 18;
    rect26_w = Math.max(0, rect71_w - 18 - 18);
    rect26_y = rect71_y + 13;
    rect26_h = Math.max(0, rect71_h - 13 - 15);
    rect26 = (long) rect26_x << 48 | (long) rect26_y << 32 | rect26_w << 16 | rect26_h;
    // The full-width inner area of rect71 with 13 top and 15 bottom insets, hosting rect54 and
    // rect67 at the offsets rect5 and rect69 use inside rect49.
    rect78_x = rect71_x + 0;
    rect78_w = Math.max(0, rect71_w - 0 - 0);
    rect78_y = rect71_y + 13;
    rect78_h = Math.max(0, rect71_h - 13 - 15);
    rect78 = (long) rect78_x << 48 | (long) rect78_y << 32 | rect78_w << 16 | rect78_h;
    rect54_x = rect78_x + 7;
    rect54_w = 8;
    rect54_y = rect78_y + 5;
    rect54_h = 8;
    rect54 = (long) rect54_x << 48 | (long) rect54_y << 32 | rect54_w << 16 | rect54_h;
    rect67_x = rect78_x + 18;
    rect67_w = Math.max(0, rect78_w - 18 - 18);
    rect67_y = rect78_y + 0;
    rect67_h = 16;
    rect67 = (long) rect67_x << 48 | (long) rect67_y << 32 | rect67_w << 16 | rect67_h;
    // y = rect71_y + 124 - 112 - 22 = rect71_y - 10, so although written from the bottom, this box
    // straddles rect71's top edge like rect44 does rect39's; rect33 is an 8×4 mark at (7, 8)
    // inside it.
    rect90_x = rect71_x + 11;
    rect90_w = 22;
    rect90_y = rect71_y + rect71_h - 112 - 22;
    rect90_h = 22;
    rect90 = (long) rect90_x << 48 | (long) rect90_y << 32 | rect90_w << 16 | rect90_h;
    rect33_x = rect90_x + 7;
    rect33_w = 8;
    rect33_y = rect90_y + 8;
    rect33_h = 4;
    rect33 = (long) rect33_x << 48 | (long) rect33_y << 32 | rect33_w << 16 | rect33_h;
    // A fixed 210×55 box centred horizontally, 32 below the top; rect56 is inset 6 left, 8 right,
    // 19 top and 20 bottom, leaving 196×16.
    rect79_x = rect88_x + (rect88_w - 210) * 15 / 30;
    rect79_w = 210;
    rect79_y = rect88_y + 32;
    rect79_h = 55;
    rect79 = (long) rect79_x << 48 | (long) rect79_y << 32 | rect79_w << 16 | rect79_h;
    rect56_x = rect79_x + 6;
    rect56_w = Math.max(0, rect79_w - 6 - 8);
    rect56_y = rect79_y + 19;
    rect56_h = Math.max(0, rect79_h - 19 - 20);
    rect56 = (long) rect56_x << 48 | (long) rect56_y << 32 | rect56_w << 16 | rect56_h;
    // A full-width 20-high top strip; rect94 is a 28×22 box 5 in from the left and 3 up from the
    // bottom, mirroring rect24's position on the right.
    rect87_x = rect88_x + 0;
    rect87_w = Math.max(0, rect88_w - 0 - 0);
    rect87_y = rect88_y + 0;
    rect87_h = 20;
    rect87 = (long) rect87_x << 48 | (long) rect87_y << 32 | rect87_w << 16 | rect87_h;
    rect94_x = rect88_x + 5;
    rect94_w = 28;
    rect94_y = rect88_y + rect88_h - 3 - 22;
    rect94_h = 22;
    rect94 = (long) rect94_x << 48 | (long) rect94_y << 32 | rect94_w << 16 | rect94_h;
  }

  // Swaps the screen dimensions and every rectangle with its counterpart for the other orientation.
  public static void swapLayouts() {
    // t is the int temporary reused for every three-step exchange of an x, y, w or h pair below.
    int t;
    // After this exchange screenWidth and screenHeight describe the other orientation; exchanging
    // the rectangle pairs next keeps the rect88 group sized to the new screen and the rect58 group
    // to its transpose, matching the static block's formulas.
    t = Screen.screenWidth;
    Screen.screenWidth = Screen.screenHeight;
    Screen.screenHeight = t;

    // Each block exchanges all five fields of one rectangle with its partner: the four ints and
    // the packed long. Leaving any one out would make the ints and the packed value of that
    // rectangle describe different boxes. The pairs share no members, so their order does not
    // matter.
    t = rect72_x; rect72_x = rect3_x; rect3_x = t;
    t = rect72_y; rect72_y = rect3_y; rect3_y = t;
    t = rect72_w; rect72_w = rect3_w; rect3_w = t;
    t = rect72_h; rect72_h = rect3_h; rect3_h = t;
    // p is the long temporary for exchanging the packed values, reused for every pair.
    long p;
    p = rect72; rect72 = rect3; rect3 = p;

    t = rect92_x; rect92_x = rect6_x; rect6_x = t;
    t = rect92_y; rect92_y = rect6_y; rect6_y = t;
    t = rect92_w; rect92_w = rect6_w; rect6_w = t;
    t = rect92_h; rect92_h = rect6_h; rect6_h = t;
    p = rect92; rect92 = rect6; rect6 = p;

    t = rect34_x; rect34_x = rect8_x; rect8_x = t;
    t = rect34_y; rect34_y = rect8_y; rect8_y = t;
    t = rect34_w; rect34_w = rect8_w; rect8_w = t;
    t = rect34_h; rect34_h = rect8_h; rect8_h = t;
    p = rect34; rect34 = rect8; rect8 = p;

    t = rect76_x; rect76_x = rect10_x; rect10_x = t;
    t = rect76_y; rect76_y = rect10_y; rect10_y = t;
    t = rect76_w; rect76_w = rect10_w; rect10_w = t;
    t = rect76_h; rect76_h = rect10_h; rect10_h = t;
    p = rect76; rect76 = rect10; rect10 = p;

    t = rect18_x; rect18_x = rect17_x; rect17_x = t;
    t = rect18_y; rect18_y = rect17_y; rect17_y = t;
    t = rect18_w; rect18_w = rect17_w; rect17_w = t;
    t = rect18_h; rect18_h = rect17_h; rect17_h = t;
    p = rect18; rect18 = rect17; rect17 = p;

    t = rect83_x; rect83_x = rect19_x; rect19_x = t;
    t = rect83_y; rect83_y = rect19_y; rect19_y = t;
    t = rect83_w; rect83_w = rect19_w; rect19_w = t;
    t = rect83_h; rect83_h = rect19_h; rect19_h = t;
    p = rect83; rect83 = rect19; rect19 = p;

    t = rect12_x; rect12_x = rect20_x; rect20_x = t;
    t = rect12_y; rect12_y = rect20_y; rect20_y = t;
    t = rect12_w; rect12_w = rect20_w; rect20_w = t;
    t = rect12_h; rect12_h = rect20_h; rect20_h = t;
    p = rect12; rect12 = rect20; rect20 = p;

    t = rect4_x; rect4_x = rect22_x; rect22_x = t;
    t = rect4_y; rect4_y = rect22_y; rect22_y = t;
    t = rect4_w; rect4_w = rect22_w; rect22_w = t;
    t = rect4_h; rect4_h = rect22_h; rect22_h = t;
    p = rect4; rect4 = rect22; rect22 = p;

    t = rect80_x; rect80_x = rect23_x; rect23_x = t;
    t = rect80_y; rect80_y = rect23_y; rect23_y = t;
    t = rect80_w; rect80_w = rect23_w; rect23_w = t;
    t = rect80_h; rect80_h = rect23_h; rect23_h = t;
    p = rect80; rect80 = rect23; rect23 = p;

    t = rect7_x; rect7_x = rect24_x; rect24_x = t;
    t = rect7_y; rect7_y = rect24_y; rect24_y = t;
    t = rect7_w; rect7_w = rect24_w; rect24_w = t;
    t = rect7_h; rect7_h = rect24_h; rect24_h = t;
    p = rect7; rect7 = rect24; rect24 = p;

    t = rect1_x; rect1_x = rect25_x; rect25_x = t;
    t = rect1_y; rect1_y = rect25_y; rect25_y = t;
    t = rect1_w; rect1_w = rect25_w; rect25_w = t;
    t = rect1_h; rect1_h = rect25_h; rect25_h = t;
    p = rect1; rect1 = rect25; rect25 = p;

    t = rect77_x; rect77_x = rect26_x; rect26_x = t;
    t = rect77_y; rect77_y = rect26_y; rect26_y = t;
    t = rect77_w; rect77_w = rect26_w; rect26_w = t;
    t = rect77_h; rect77_h = rect26_h; rect26_h = t;
    p = rect77; rect77 = rect26; rect26 = p;

    t = rect47_x; rect47_x = rect29_x; rect29_x = t;
    t = rect47_y; rect47_y = rect29_y; rect29_y = t;
    t = rect47_w; rect47_w = rect29_w; rect29_w = t;
    t = rect47_h; rect47_h = rect29_h; rect29_h = t;
    p = rect47; rect47 = rect29; rect29 = p;

    t = rect89_x; rect89_x = rect31_x; rect31_x = t;
    t = rect89_y; rect89_y = rect31_y; rect31_y = t;
    t = rect89_w; rect89_w = rect31_w; rect31_w = t;
    t = rect89_h; rect89_h = rect31_h; rect31_h = t;
    p = rect89; rect89 = rect31; rect31 = p;

    t = rect14_x; rect14_x = rect33_x; rect33_x = t;
    t = rect14_y; rect14_y = rect33_y; rect33_y = t;
    t = rect14_w; rect14_w = rect33_w; rect33_w = t;
    t = rect14_h; rect14_h = rect33_h; rect33_h = t;
    p = rect14; rect14 = rect33; rect33 = p;

    t = rect21_x; rect21_x = rect35_x; rect35_x = t;
    t = rect21_y; rect21_y = rect35_y; rect35_y = t;
    t = rect21_w; rect21_w = rect35_w; rect35_w = t;
    t = rect21_h; rect21_h = rect35_h; rect35_h = t;
    p = rect21; rect21 = rect35; rect35 = p;

    t = rect11_x; rect11_x = rect36_x; rect36_x = t;
    t = rect11_y; rect11_y = rect36_y; rect36_y = t;
    t = rect11_w; rect11_w = rect36_w; rect36_w = t;
    t = rect11_h; rect11_h = rect36_h; rect36_h = t;
    p = rect11; rect11 = rect36; rect36 = p;

    t = rect85_x; rect85_x = rect37_x; rect37_x = t;
    t = rect85_y; rect85_y = rect37_y; rect37_y = t;
    t = rect85_w; rect85_w = rect37_w; rect37_w = t;
    t = rect85_h; rect85_h = rect37_h; rect37_h = t;
    p = rect85; rect85 = rect37; rect37 = p;

    t = rect28_x; rect28_x = rect38_x; rect38_x = t;
    t = rect28_y; rect28_y = rect38_y; rect38_y = t;
    t = rect28_w; rect28_w = rect38_w; rect38_w = t;
    t = rect28_h; rect28_h = rect38_h; rect38_h = t;
    p = rect28; rect28 = rect38; rect38 = p;

    t = rect97_x; rect97_x = rect40_x; rect40_x = t;
    t = rect97_y; rect97_y = rect40_y; rect40_y = t;
    t = rect97_w; rect97_w = rect40_w; rect40_w = t;
    t = rect97_h; rect97_h = rect40_h; rect40_h = t;
    p = rect97; rect97 = rect40; rect40 = p;

    t = rect99_x; rect99_x = rect45_x; rect45_x = t;
    t = rect99_y; rect99_y = rect45_y; rect45_y = t;
    t = rect99_w; rect99_w = rect45_w; rect45_w = t;
    t = rect99_h; rect99_h = rect45_h; rect45_h = t;
    p = rect99; rect99 = rect45; rect45 = p;

    t = rect66_x; rect66_x = rect46_x; rect46_x = t;
    t = rect66_y; rect66_y = rect46_y; rect46_y = t;
    t = rect66_w; rect66_w = rect46_w; rect46_w = t;
    t = rect66_h; rect66_h = rect46_h; rect46_h = t;
    p = rect66; rect66 = rect46; rect46 = p;

    t = rect65_x; rect65_x = rect50_x; rect50_x = t;
    t = rect65_y; rect65_y = rect50_y; rect50_y = t;
    t = rect65_w; rect65_w = rect50_w; rect50_w = t;
    t = rect65_h; rect65_h = rect50_h; rect50_h = t;
    p = rect65; rect65 = rect50; rect50 = p;

    t = rect2_x; rect2_x = rect51_x; rect51_x = t;
    t = rect2_y; rect2_y = rect51_y; rect51_y = t;
    t = rect2_w; rect2_w = rect51_w; rect51_w = t;
    t = rect2_h; rect2_h = rect51_h; rect51_h = t;
    p = rect2; rect2 = rect51; rect51 = p;

    t = rect53_x; rect53_x = rect52_x; rect52_x = t;
    t = rect53_y; rect53_y = rect52_y; rect52_y = t;
    t = rect53_w; rect53_w = rect52_w; rect52_w = t;
    t = rect53_h; rect53_h = rect52_h; rect52_h = t;
    p = rect53; rect53 = rect52; rect52 = p;

    t = rect5_x; rect5_x = rect54_x; rect54_x = t;
    t = rect5_y; rect5_y = rect54_y; rect54_y = t;
    t = rect5_w; rect5_w = rect54_w; rect54_w = t;
    t = rect5_h; rect5_h = rect54_h; rect54_h = t;
    p = rect5; rect5 = rect54; rect54 = p;

    t = rect13_x; rect13_x = rect55_x; rect55_x = t;
    t = rect13_y; rect13_y = rect55_y; rect55_y = t;
    t = rect13_w; rect13_w = rect55_w; rect55_w = t;
    t = rect13_h; rect13_h = rect55_h; rect55_h = t;
    p = rect13; rect13 = rect55; rect55 = p;

    t = rect9_x; rect9_x = rect56_x; rect56_x = t;
    t = rect9_y; rect9_y = rect56_y; rect56_y = t;
    t = rect9_w; rect9_w = rect56_w; rect56_w = t;
    t = rect9_h; rect9_h = rect56_h; rect56_h = t;
    p = rect9; rect9 = rect56; rect56 = p;

    t = rect48_x; rect48_x = rect57_x; rect57_x = t;
    t = rect48_y; rect48_y = rect57_y; rect57_y = t;
    t = rect48_w; rect48_w = rect57_w; rect57_w = t;
    t = rect48_h; rect48_h = rect57_h; rect57_h = t;
    p = rect48; rect48 = rect57; rect57 = p;

    t = rect30_x; rect30_x = rect61_x; rect61_x = t;
    t = rect30_y; rect30_y = rect61_y; rect61_y = t;
    t = rect30_w; rect30_w = rect61_w; rect61_w = t;
    t = rect30_h; rect30_h = rect61_h; rect61_h = t;
    p = rect30; rect30 = rect61; rect61 = p;

    t = rect62_x; rect62_x = rect63_x; rect63_x = t;
    t = rect62_y; rect62_y = rect63_y; rect63_y = t;
    t = rect62_w; rect62_w = rect63_w; rect63_w = t;
    t = rect62_h; rect62_h = rect63_h; rect63_h = t;
    p = rect62; rect62 = rect63; rect63 = p;

    t = rect32_x; rect32_x = rect64_x; rect64_x = t;
    t = rect32_y; rect32_y = rect64_y; rect64_y = t;
    t = rect32_w; rect32_w = rect64_w; rect64_w = t;
    t = rect32_h; rect32_h = rect64_h; rect64_h = t;
    p = rect32; rect32 = rect64; rect64 = p;

    t = rect69_x; rect69_x = rect67_x; rect67_x = t;
    t = rect69_y; rect69_y = rect67_y; rect67_y = t;
    t = rect69_w; rect69_w = rect67_w; rect67_w = t;
    t = rect69_h; rect69_h = rect67_h; rect67_h = t;
    p = rect69; rect69 = rect67; rect67 = p;

    t = rect68_x; rect68_x = rect70_x; rect70_x = t;
    t = rect68_y; rect68_y = rect70_y; rect70_y = t;
    t = rect68_w; rect68_w = rect70_w; rect70_w = t;
    t = rect68_h; rect68_h = rect70_h; rect70_h = t;
    p = rect68; rect68 = rect70; rect70 = p;

    t = rect39_x; rect39_x = rect71_x; rect71_x = t;
    t = rect39_y; rect39_y = rect71_y; rect71_y = t;
    t = rect39_w; rect39_w = rect71_w; rect71_w = t;
    t = rect39_h; rect39_h = rect71_h; rect71_h = t;
    p = rect39; rect39 = rect71; rect71 = p;

    t = rect74_x; rect74_x = rect73_x; rect73_x = t;
    t = rect74_y; rect74_y = rect73_y; rect73_y = t;
    t = rect74_w; rect74_w = rect73_w; rect73_w = t;
    t = rect74_h; rect74_h = rect73_h; rect73_h = t;
    p = rect74; rect74 = rect73; rect73 = p;

    t = rect42_x; rect42_x = rect75_x; rect75_x = t;
    t = rect42_y; rect42_y = rect75_y; rect75_y = t;
    t = rect42_w; rect42_w = rect75_w; rect75_w = t;
    t = rect42_h; rect42_h = rect75_h; rect75_h = t;
    p = rect42; rect42 = rect75; rect75 = p;

    t = rect49_x; rect49_x = rect78_x; rect78_x = t;
    t = rect49_y; rect49_y = rect78_y; rect78_y = t;
    t = rect49_w; rect49_w = rect78_w; rect78_w = t;
    t = rect49_h; rect49_h = rect78_h; rect78_h = t;
    p = rect49; rect49 = rect78; rect78 = p;

    t = rect27_x; rect27_x = rect79_x; rect79_x = t;
    t = rect27_y; rect27_y = rect79_y; rect79_y = t;
    t = rect27_w; rect27_w = rect79_w; rect79_w = t;
    t = rect27_h; rect27_h = rect79_h; rect79_h = t;
    p = rect27; rect27 = rect79; rect79 = p;

    t = rect82_x; rect82_x = rect81_x; rect81_x = t;
    t = rect82_y; rect82_y = rect81_y; rect81_y = t;
    t = rect82_w; rect82_w = rect81_w; rect81_w = t;
    t = rect82_h; rect82_h = rect81_h; rect81_h = t;
    p = rect82; rect82 = rect81; rect81 = p;

    t = rect41_x; rect41_x = rect86_x; rect86_x = t;
    t = rect41_y; rect41_y = rect86_y; rect86_y = t;
    t = rect41_w; rect41_w = rect86_w; rect86_w = t;
    t = rect41_h; rect41_h = rect86_h; rect86_h = t;
    p = rect41; rect41 = rect86; rect86 = p;

    t = rect60_x; rect60_x = rect87_x; rect87_x = t;
    t = rect60_y; rect60_y = rect87_y; rect87_y = t;
    t = rect60_w; rect60_w = rect87_w; rect87_w = t;
    t = rect60_h; rect60_h = rect87_h; rect87_h = t;
    p = rect60; rect60 = rect87; rect87 = p;

    // Exchanging the roots: with a 240×320 screen, rect88 was 240 wide and 320 tall and rect58 320
    // wide and 240 tall; after the call the screen is 320×240 and rect88 holds 320×240, so rect88
    // still matches the screen.
    t = rect58_x; rect58_x = rect88_x; rect88_x = t;
    t = rect58_y; rect58_y = rect88_y; rect88_y = t;
    t = rect58_w; rect58_w = rect88_w; rect88_w = t;
    t = rect58_h; rect58_h = rect88_h; rect88_h = t;
    p = rect58; rect58 = rect88; rect88 = p;

    t = rect44_x; rect44_x = rect90_x; rect90_x = t;
    t = rect44_y; rect44_y = rect90_y; rect90_y = t;
    t = rect44_w; rect44_w = rect90_w; rect90_w = t;
    t = rect44_h; rect44_h = rect90_h; rect90_h = t;
    p = rect44; rect44 = rect90; rect90 = p;

    t = rect43_x; rect43_x = rect91_x; rect91_x = t;
    t = rect43_y; rect43_y = rect91_y; rect91_y = t;
    t = rect43_w; rect43_w = rect91_w; rect91_w = t;
    t = rect43_h; rect43_h = rect91_h; rect91_h = t;
    p = rect43; rect43 = rect91; rect91 = p;

    t = rect84_x; rect84_x = rect93_x; rect93_x = t;
    t = rect84_y; rect84_y = rect93_y; rect93_y = t;
    t = rect84_w; rect84_w = rect93_w; rect93_w = t;
    t = rect84_h; rect84_h = rect93_h; rect93_h = t;
    p = rect84; rect84 = rect93; rect93 = p;

    t = rect16_x; rect16_x = rect94_x; rect94_x = t;
    t = rect16_y; rect16_y = rect94_y; rect94_y = t;
    t = rect16_w; rect16_w = rect94_w; rect94_w = t;
    t = rect16_h; rect16_h = rect94_h; rect94_h = t;
    p = rect16; rect16 = rect94; rect94 = p;

    t = rect59_x; rect59_x = rect95_x; rect95_x = t;
    t = rect59_y; rect59_y = rect95_y; rect95_y = t;
    t = rect59_w; rect59_w = rect95_w; rect95_w = t;
    t = rect59_h; rect59_h = rect95_h; rect95_h = t;
    p = rect59; rect59 = rect95; rect95 = p;

    t = rect15_x; rect15_x = rect98_x; rect98_x = t;
    t = rect15_y; rect15_y = rect98_y; rect98_y = t;
    t = rect15_w; rect15_w = rect98_w; rect98_w = t;
    t = rect15_h; rect15_h = rect98_h; rect98_h = t;
    p = rect15; rect15 = rect98; rect98 = p;

    t = rect96_x; rect96_x = rect100_x; rect100_x = t;
    t = rect96_y; rect96_y = rect100_y; rect100_y = t;
    t = rect96_w; rect96_w = rect100_w; rect100_w = t;
    t = rect96_h; rect96_h = rect100_h; rect100_h = t;
    p = rect96; rect96 = rect100; rect100 = p;

    // All 100 rectangles appear in exactly one pair and the screen dimensions are exchanged too,
    // so calling swapLayouts twice restores every field; the flipped flag tracks which of the two
    // states is current.
    swapped = !swapped;
  }
}
