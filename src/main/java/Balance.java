/**
 * Each row of three in values and partValues holds one entry per difficulty 0..2, read at 3 * row
 * + difficulty. vehicleStats speeds are pixels << 10, so 10240 is 10 pixels.
 */
public final class Balance {
    // By difficulty 0..2: 12-14 shield seconds, 18-20 turbo percent, 21-23 turbo ramp, 24-26 turbo hold.
    public static final int[] values = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        8, 6, 5,
        0, 0, 0,
        160, 150, 140,
        10, 10, 10,
        60, 45, 30
    };
    // By difficulty 0..2: 0-2 missile, 3-5 lightning, 6-8 part 5, 9-11 shield, 15-17 repair.
    public static final int[] partValues = {
        40, 35, 30,
        2, 2, 2,
        3, 3, 3,
        60, 50, 40,
        0, 0, 0,
        40, 30, 25
    };
    // Per vehicle type: 0 gears, 1 acceleration stat, 2 maxSpeed, 3 drag, 4 friction,
    // 5 steer acceleration, 6 steer lock, 7 weight, 8 width in pixels, 9 grip, 10 part strength %.
    public static final int[][] vehicleStats = {
        {4, 20, 10240, 20, 256, 20, 40, 4, 16, 40, 100},
        {4, 16, 9216, 20, 256, 20, 40, 5, 16, 36, 80},
        {4, 18, 8704, 20, 256, 20, 40, 3, 14, 38, 90}
    };
}
