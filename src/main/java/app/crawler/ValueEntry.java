package app.crawler;

/**
 * A value read from a {@link ValueStore} together with its key; {@link ValueStore#replace} takes it as the value
 * expected to be there.
 */
public class ValueEntry {

    /**
     * Receives the key and the value of an entry.
     */
    public interface ValueVisitor {
        void visit(String key, Object value);
    }

    private final String key;

    private final Object value;

    public ValueEntry(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    /**
     * replace compares this with equals against the current value of the key.
     */
    public Object getValue() {
        return value;
    }

    public void accept(ValueVisitor visitor) {
        visitor.visit(key, value);
    }
}
