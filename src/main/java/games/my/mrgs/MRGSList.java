/*
 * An ArrayList of any objects, given its starting capacity by the caller.
 */
package games.my.mrgs;

import java.util.ArrayList;

public class MRGSList extends ArrayList<Object> {
    public MRGSList(int capacity) {
        super(capacity);
    }
}
