/*
 * Growable list of int values kept as Integer objects in an ArrayList. Every method is
 * synchronized on the instance.
 */
package unlimited.util;

import java.util.ArrayList;

/**
 * Thread safe list of integer values.
 * 
 */
public class IntList {
    ArrayList values = null;

    public IntList() {
        values = new ArrayList();
    }

    /**
     * Starts with len zero entries, so get and set work at once for indices below len.
     */
    public IntList(int len) {
        values = new ArrayList(len);
        for (int i = 0; i < len; i++) {
            add(0);
        }
    }

    public synchronized int size() {
        return values.size();
    }

    public synchronized void add(int value) {
        values.add(new Integer(value));
    }

    public synchronized int get(int i) {
        return ((Integer) values.get(i)).intValue();
    }

    public synchronized void set(int i, int val) {
        // Writing past the end pads with zeros: on [5, 6], set(4, 7) gives [5, 6, 0, 0, 7].
        if (i < size()) {
            values.set(i, new Integer(val));
        } else {
            // pad with zeros so that index i exists
            while (i >= size()) {
                add(0);
            }
            values.set(i, new Integer(val));
        }

    }

    public synchronized int removeAt(int i) {
        return ((Integer) values.remove(i)).intValue();
    }

    public synchronized void clear() {
        values.clear();
    }

    public synchronized String concatenate() {
        String s = "";
        for (int i = 0; i < values.size(); i++) {
            // Values are joined with no separator, so [1, 23] and [12, 3] both give "123".
            s += "" + values.get(i);
        }
        return s;
    }
}
