import java.util.Vector;

/** A list that keeps its length in the field size. */
public final class ObjectList {

    /**
     * Every change below resets size from the Vector, so readers can use the field directly.
     */
    public int size;
    private final Vector items = new Vector();

    public Object get(int index) {
        return items.elementAt(index);
    }

    public void add(Object item) {
        items.addElement(item);
        size = items.size();
    }

    public void insert(int index, Object item) {
        items.insertElementAt(item, index);
        size = items.size();
    }

    public void remove(Object item) {
        items.removeElement(item);
        size = items.size();
    }

    /** Removes the items from index from to index to, both included. */
    public void removeRange(int from, int to) {
        for (int index = from; index <= to; ++index)
            items.removeElementAt(from);
        size = items.size();
    }
}
