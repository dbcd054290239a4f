/*
 * Holds one Object value that is never handed back as null: get and set both turn null into an
 * empty string.
 */
package smile.ringotel.it.utils.observable;

public class ObservableObject {
    private Object value = "";
    public ObservableObject(){}
    public ObservableObject(Object value){
        this.value=value;
    }

    public Object get() {
        return value==null?"":value;
    }

    public void set(Object nVal) {

        if (nVal == null)
            nVal = "";

        if (this.value == null || !this.value.equals(nVal)){
            this.value = nVal;
        }
    }

    /**
     * True only when the constructor was given null, since set and clear store an empty string
     * instead.
     */
    public boolean isEmpty(){
        return value==null;
    }

    public void clear(){
        set(null);
    }
}
