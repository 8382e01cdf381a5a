package games.my.mrgs;

import java.util.ArrayList;

public class MRGSList extends ArrayList<Object> {
    public MRGSList() {
        super();
    }

    public MRGSList(int capacity) {
        super(capacity);
    }
}
