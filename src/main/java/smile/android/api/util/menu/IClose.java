/*
 * Contract for closing something; MyMenu implements it to dismiss its dialog.
 */
package smile.android.api.util.menu;

public interface IClose {
    void close();
}
