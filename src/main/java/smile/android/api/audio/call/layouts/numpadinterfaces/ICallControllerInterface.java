package smile.android.api.audio.call.layouts.numpadinterfaces;

import smile.cti.client.LineInfo;

/**
 * The call screen as the keypad and the line views see it: it opens and closes the DTMF keypad and
 * names the line shown as active.
 */
public interface ICallControllerInterface {

    void showNumpad();

    void hideNumpad();

    LineInfo getActiveLineInfo();
}
