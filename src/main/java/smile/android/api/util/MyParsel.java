/*
 * A list handed between activities as one Serializable intent extra or argument (ids of admins
 * and parties, picked contacts).
 */
package smile.android.api.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MyParsel<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private ArrayList<T> list = new ArrayList<>();

    public void addObject(T object) {
        list.add(object);
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = new ArrayList<>(list);
    }
}
