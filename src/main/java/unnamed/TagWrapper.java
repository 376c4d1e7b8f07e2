package unnamed;

/** A wrapped int tag. */
public final class TagWrapper {
    public final int value;

    public TagWrapper(int value) {
        this.value = value;
    }
}
