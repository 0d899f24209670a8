import javax.microedition.lcdui.Graphics;

// A screen-space particle: 0 smoke, 1 spark, 2 hit flash, 3 debris.
public final class Effect {
    /**
     * type indexes this table, so it must be 0..3.
     */
    private static final int[] COLOURS = {0xBBBBBB, 0xFFDD33, 0xFFFFFF, 0x444444};
    public int type;
    public int x;
    public int y;
    public int size;
    public int life;
    public int age;
    public int velocityX;
    public int velocityY;
    public boolean active;
    public boolean visible = true;
    // finished: ends with its life; attached: stays put; released: moves and fades.
    public boolean finished = true;
    public boolean attached;
    public boolean released = true;

    public Effect(final int x, final int y, final int size, final int type, final int life) {
        this.x = x;
        this.y = y;
        this.size = size;
        this.type = type;
        this.life = life;
    }

    public static Effect obtain(final int type) {
        return new Effect(0, 0, 3, type, 10);
    }

    // side 0 flies left, 1 right.
    public void initSpark(final int x, final int y, final int side, final int life) {
        this.setPosition(x, y);
        this.life = life;
        this.size = 2;
        // Sparks move 1..4 px per update sideways by side, and always upward.
        this.velocityX = (side == 0 ? -1 : 1) * MathUtil.randomBetween(1, 4);
        this.velocityY = -MathUtil.randomBetween(1, 4);
    }

    // style 0 a puff, 1 the skid smoke that stays until removed, 2 the start smoke;
    // variant 0 drifts left, 2 right.
    public void initSmoke(final int style, final boolean persistent, final int variant) {
        // A persistent effect is never finished, so update keeps returning true and it stays until
        // removed.
        this.finished = !persistent;
        this.size = style == 2 ? 8 : 4;
        this.life = style == 2 ? 20 : 12;
        // Variant 0, 1, 2 gives a sideways speed of -1, 0, +1.
        this.velocityX = variant - 1;
        this.velocityY = style == 2 ? -1 : 0;
    }

    public void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    public void setVisible(final boolean visible) {
        this.visible = visible;
    }

    // Moves an active effect that is not attached; false once a finished one has run its life.
    public boolean update() {
        if (this.active && !this.attached) {
            this.x += this.velocityX;
            this.y += this.velocityY;
            ++this.age;
        }
        // Unfinished effects are always kept, and finished ones are kept until age reaches life.
        return !this.finished || this.age < this.life;
    }

    public void paint(final Graphics g, final int cameraX) {
        if (!this.visible) {
            return;
        }
        // A released effect shrinks as its life runs out.
        final int r = this.released && this.finished ? this.size * (this.life - this.age) / this.life + 1 : this.size;
        g.setColor(Effect.COLOURS[this.type]);
        // Only x takes cameraX, the same shake offset the road gets.
        g.fillArc(this.x + cameraX - r, this.y - r, 2 * r, 2 * r, 0, 360);
    }
}
