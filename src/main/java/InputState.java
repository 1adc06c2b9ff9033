/**
 * Input events received from the peer in a two-phone race; -1 means no event.
 */
public final class InputState {

    private int lastEvent = -1;

    public InputState() {
    }

    public final void apply(final int event) {
        if (event != -1) {
            // A later event replaces an earlier one. -1 keeps the last event.
            this.lastEvent = event;
        }
    }
}
