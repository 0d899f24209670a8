// The placeholder art has no frames of its own: every play runs FRAMES frames of FRAME_TIME ms.
public final class Animation {
    /**
     * Every play, whatever its index, has these four frames of 100 ms, so a full play lasts 400
     * ms.
     */
    private static final int FRAMES = 4;
    private static final int FRAME_TIME = 100;
    public int index = -1;
    public boolean playing;
    public int frame;
    private boolean loop;
    private int time;

    // Starts play n from its first frame; whether it plays is set apart, through playing.
    public void play(final int n, final boolean loop) {
        this.index = n;
        this.loop = loop;
        this.time = 0;
        this.frame = 0;
    }

    public void advance(final int dt) {
        this.time += dt;
        // Frame counts whole FRAME_TIME steps since play(). For example, 250 ms gives frame 2, and
        // when looping 450 ms gives 4 % 4 = 0.
        this.frame = this.time / Animation.FRAME_TIME;
        if (this.loop) {
            this.frame %= Animation.FRAMES;
        }
        else if (this.frame >= Animation.FRAMES) {
            // Without looping, the last frame holds once the time runs past the end.
            this.frame = Animation.FRAMES - 1;
        }
    }

    // A play that does not loop has run through.
    public boolean isFinished() {
        // Index -1 means nothing has been played yet, so an unused animation never reports
        // finished.
        return this.index >= 0 && !this.loop && this.time >= Animation.FRAMES * Animation.FRAME_TIME;
    }

    public boolean isRunning() {
        return this.playing && this.index >= 0;
    }

    public void setFrame(final int frame, final boolean playing) {
        this.frame = frame;
        this.playing = playing;
    }
}
