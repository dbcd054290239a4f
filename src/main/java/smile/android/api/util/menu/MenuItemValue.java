/*
 * One entry of a MyMenu: the title shown and the value it stands for (the same text when only a
 * title is given), an optional id, the item's position in the menu (set when the menu is built)
 * and an optional colour resource for its row. The menu row carries it as its tag.
 */
package smile.android.api.util.menu;

public class MenuItemValue {
    private final String title;
    private final String value;
    private Object id;
    private int index = -1;
    private int customItemColor = -1;

    public MenuItemValue(String title) {
        this(title, title);
    }

    public MenuItemValue(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getCustomItemColor() {
        return customItemColor;
    }

    public void setCustomItemColor(int customItemColor) {
        this.customItemColor = customItemColor;
    }

    @Override
    public String toString() {
        return title;
    }
}
