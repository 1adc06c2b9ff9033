/**
 * Holds an array of TileShape slots that clearSlots drops by setting it to null.
 */
public final class SlotArrayHolder {
    private TileShape[] slots;

    public final void clearSlots() {
        this.slots = null;
    }
}
