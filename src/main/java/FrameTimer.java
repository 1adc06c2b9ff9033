/**
 * Keeps a smoothed frame time: each tick averages deltaMillis with the milliseconds elapsed since
 * the previous tick.
 */
public final class FrameTimer {
	int deltaMillis = 0;
	private long lastTimeMillis;

    public FrameTimer() {
        this.lastTimeMillis = System.currentTimeMillis();
    }

    public final void tick() {
        long nowMs = System.currentTimeMillis();
        this.deltaMillis = (int) (this.deltaMillis + (nowMs - this.lastTimeMillis)) / 2;
        this.lastTimeMillis = nowMs;
    }
}
