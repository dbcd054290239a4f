/*
 * A BaseLineHandler view for one held line, with swap, transfer and join buttons that all route
 * through CallUtils. setLineInfo hands the line to the base class first. On success it fills in
 * the name, timers, direction icon and line number; otherwise it hides the view and clears the
 * timer. Transfer pairs this held line with the active line that iCallControllerInterface returns
 * at transfer time.
 */
package smile.android.api.audio.call.layouts.lineonhold;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import java.util.List;

import smile.android.api.R;
import smile.android.api.audio.call.layouts.BaseLineHandler;
import smile.android.api.audio.call.layouts.callutils.CallUtils;
import smile.android.api.audio.call.layouts.numpadinterfaces.ICallControllerInterface;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

public class LineOnHoldHandler extends BaseLineHandler {

    /**
     * Source of the currently active line, read only when a transfer fires.
     */
    private final ICallControllerInterface iCallControllerInterface;

    public LineOnHoldHandler(ICallControllerInterface iCallControllerInterface) {
        super(ClientSingleton.getApplicationContext());
        this.iCallControllerInterface = iCallControllerInterface;
        LayoutInflater inflater = (LayoutInflater) ClientSingleton.getApplicationContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.call_line_on_hold, this);
        init();
    }

    private void init() {
        // Tells the base class which TextView shows the connected time for this layout.
        super.setTimeLabel(R.id.tvConnectedTimeOnHold);
        MyImageView ivLineSwap = (MyImageView) findViewById(R.id.ivLineSwap);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(ivLineSwap,R.raw.line_swap);
        ivLineSwap.setOnClickListener(v -> {
            CallUtils.swapCall(getLineInfo());
        });
        MyImageView btTransferOnHold = (MyImageView) findViewById(R.id.btTransferOnHold);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(btTransferOnHold, R.raw.line_transfer);
        // switchVideoCall runs on the tap. doTransfer is scheduled through TimerExecutor with a
        // delay of 500, so both lines are read when it fires, not at tap time.
        findViewById(R.id.llTransferOnHold).setOnClickListener(view -> {
            ClientSingleton.getClassSingleton().switchVideoCall();
            TimerExecutor.getInstance().setMyAction(this::doTransfer).startWithDelay(500);
        });
        MyImageView btJoinOnHold = (MyImageView) findViewById(R.id.btJoinOnHold);
        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(btJoinOnHold, R.raw.line_merge);
        // Both steps run on an EventThreadPoolManager thread, and joinToConference then queues its
        // own TimerExecutor task.
        findViewById(R.id.llJoinOnHold).setOnClickListener(v -> EventThreadPoolManager.getInstance().execute(() -> {
            ClientSingleton.getClassSingleton().switchVideoCall();
            CallUtils.joinToConference(getLineInfo());
        }));
    }

    /**
     * Drops the held line. Exceptions are printed rather than thrown.
     */
    private void rejectCallLine() {
        ClientSingleton.toLog(TAG, "dropCall : " + getLineInfo());
        if (getLineInfo() != null) {
            try {
                if (ClientSingleton.getClassSingleton() != null) {
                    ClientSingleton.getClassSingleton().dropLine(getLineInfo());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs both a held line and an active line. The active line is transferred to the held one.
     */
    private void doTransfer() {
        LineInfo lineInfo = iCallControllerInterface.getActiveLineInfo();
        if (getLineInfo() != null && lineInfo != null)
            CallUtils.transferCallTo(lineInfo, getLineInfo());
    }


    @Override
    public boolean setLineInfo(LineInfo lineInfo) {
        // The branch follows the base class's result, while the return value at the end reports
        // only whether a line is held afterwards.
        if (super.setLineInfo(lineInfo)) {
            String optional = null;
            // Conferences show the party name. Other lines show the contact's toString, falling
            // back to the caller name.
            if (lineInfo.isConference()) {
                optional = lineInfo.getPartyName();
            } else {
                ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactInfo(getLineInfo());
                if (contactInfo != null) {
                    optional = contactInfo.toString();
                }
            }
            ((TextView) findViewById(R.id.tvCallerName)).setText(optional == null ? getLineInfo().getCallerName() : optional);
            resetTimers();
            MyImageView ivCallType = (MyImageView) findViewById(R.id.ivCallType);
            ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(ivCallType,lineInfo.isInbound() ? R.raw.line_arrow_incoming :  R.raw.ic_arrow_outgoing);
            // The number shown is the line's 1-based position in the connector list, matched by
            // hashCode. For example, the third entry (index 2) shows "3". The default of 1 remains
            // when no entry matches.
            List<LineInfo> lines = ClientSingleton.getClassSingleton().getClientConnector().getLines();
            int lineNumber = 1;
            for(int i = 0; i < lines.size(); i++) {
                if(lines.get(i).hashCode() == lineInfo.hashCode()){
                    lineNumber = ++i;
                    break;
                }
            }
            ((TextView) findViewById(R.id.tvLineNumber)).setText(String.valueOf(lineNumber));
            if(getVisibility() != VISIBLE)
                setVisibility(VISIBLE);
        } else {
            // Clears the name and timer so a later line does not show stale values.
            setVisibility(GONE);
            ((TextView) findViewById(R.id.tvCallerName)).setText("");
            clearTimer();
        }
        return getLineInfo() != null;
    }

    /**
     * Shows or hides the whole button row; visibility takes the View constants VISIBLE, INVISIBLE
     * or GONE.
     */
    public void setButtonsViewVisibility(int visibility) {
        findViewById(R.id.llButtonsView).setVisibility(visibility);
    }
}
