/*
 * Handles wired-headset plug broadcasts by recording the new headset state in the client singleton
 * and, when a call line is active, changing the audio route. Unplugging reroutes audio only for a
 * video call, while plugging in reroutes it for any active line.
 */
package smile.android.api.callmedia.handset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import smile.android.api.callmedia.mediasession.MediaSessionHelper;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;

public class HandsetConnectionReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action=intent.getAction();
		// A null or empty action returns here, so the equals check below never runs on null.
		if(TextUtils.isEmpty(action)) return;
		
		if(action.equals(Intent.ACTION_HEADSET_PLUG)){
			// A missing "state" extra yields -1, which falls to the default case and changes
			// nothing.
			int state=intent.getIntExtra("state", -1);
			// Read once before the switch; null means no active line, so only the headset state is
			// updated.
			LineInfo line=ClientSingleton.getClassSingleton().getActiveLine();
			switch(state){
			case 0:
			    ClientSingleton.toLog("HandsetConnection", "HEADSET DISCONNECTED");
			    ClientSingleton.getClassSingleton().setHeadsetConnected(MediaSessionHelper.HAND_SET_STATES.HAND_SET_DISCONNECTED);
			    if(line!=null){
			    	if(ClientSingleton.getClassSingleton().isVideoCall(line))
						ClientSingleton.getClassSingleton().setAudioRoute(8);
			    }
			    
			    break;
			case 1:
			    ClientSingleton.toLog("HandsetConnection", "HEADSET CONNECTED "+" isMicrophoneMute()="+ClientSingleton.getClassSingleton().isMicrophoneMute());
			    if(line!=null){
			    	ClientSingleton.getClassSingleton().setAudioRoute(1);
			    }
			    ClientSingleton.getClassSingleton().setHeadsetConnected(MediaSessionHelper.HAND_SET_STATES.HAND_SET_CONNECTED);
				break;
			default:
				break;
			}
			
		}
		
		
		
	}

}
