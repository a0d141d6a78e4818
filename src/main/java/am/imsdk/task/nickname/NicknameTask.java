/*
 * Changes the current user's nickname. It writes the nickname under the n key of the user's base
 * info JSON and sends the whole object with SetUserInfo. A blank or missing nickname fails
 * validation, and a non-positive timeout falls back to 30 seconds.
 */
package am.imsdk.task.nickname;

import app.net.socket.Command.OnCommonFailedListener;
import app.net.socket.Command.FailureType;
import app.net.socket.Command.OnRecvEndListener;
import am.imsdk.command.user.SetUserInfo;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.action.BaseAction;

import org.json.JSONException;
import org.json.JSONObject;

public final class NicknameTask extends BaseAction {

	public String nickname;
	
	private long userId;
	
	public NicknameTask() {
		stepCount = 2;
		timeoutSeconds = 30;
	}

	@Override
	public final void validateParams() {
		// Whitespace-only nicknames count as empty because the value is trimmed before the length
		// check.
		if ((nickname == null) || (nickname.trim().length() == 0)) {
			fail("nickname is null");
			return;
		}
		
		if (timeoutSeconds <= 0) {
			timeoutSeconds = 30;
		}
	}

	@Override
	public final void runStep(int step) {
		switch (step) {
        case 1 :
        {
            // When the task's UID is not the logged-in user's UID, the task completes without
            // sending anything.
            if (IMPrivateMyself.getInstance().getUID() != getUid()) {
                
                this.done();
                return;
            }
            
            SetUserInfo command = new SetUserInfo();
            
            String baseInfo = IMPrivateMyself.getInstance().getBaseInfo();

            JSONObject jsonBaseInfo = null;
            
            // If the stored base info is not valid JSON, a fresh object is used, so the update
            // then carries only the nickname. When parsing succeeds, only n is replaced and the
            // other keys are kept.
            try {
                jsonBaseInfo = new JSONObject(baseInfo);
            }
            catch (JSONException e) {
                jsonBaseInfo = new JSONObject();
            }

            try {
                jsonBaseInfo.put("n", nickname);
            } catch (JSONException e) {
                e.printStackTrace();
                
                this.failWithIMSDKError();
                return;
            }
            
            command.baseInfo = jsonBaseInfo.toString();
            
            command.commonFailedListener = new OnCommonFailedListener(){

				@Override
				public void onCommonFailed(FailureType type, long code, JSONObject ret) {
                    // Any server or network failure is reported as an IMSDK error rather than the
                    // server's own code.
                    failWithIMSDKError();
				}
                
            };
            
            command.recvEndListener = new OnRecvEndListener(){

				@Override
				public void onRecvEnd(JSONObject ret) {
					done();
				}
                
            };
            
            command.send();
     
            break;
            
        }
        
		}
	}
}
