/*
 * Holds one String that get never returns as null; set replaces null with an empty string and
 * compares by content.
 */
package smile.ringotel.it.utils.observable;

public class ObservableString {
    private String value = "";
    public ObservableString(){}
    public ObservableString(String value){
        this.value=value;
    }

    public String get() {
        return value==null?"":value;
    }

    public void set(String nVal) {

        if (nVal == null)
            nVal = "";

        if (this.value == null || !this.value.contentEquals(nVal)){
            this.value = nVal;
        }
    }

    /**
     * Counts both null and the empty string as empty, so it is true after clear().
     */
    public boolean isEmpty(){
        return value==null||value.isEmpty();
    }

    public void clear(){
        set(null);
    }
}
