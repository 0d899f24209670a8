/**
 * Holds one shared, changeable colour, 0xRRGGBB, named for skid marks.
 */
public final class Palette {
    public static int skidColor = 0x111111;
}
