package am.imsdk.example;

import am.imsdk.facade.IMMyselfApi;
import android.app.Activity;
import android.os.Bundle;
import imsdk.data.IMMyself;
import imsdk.views.IMChatView;

/**
 * An app's chat screen: starts the SDK with its app key, logs in (registering on first use), then shows the
 * conversation with one peer and sends it a text. The SDK reads its server addresses from imsdk.properties in
 * its app directory (see the README).
 */
public class ExampleActivity extends Activity {
	public static final String APP_KEY = "ExampleAppKey20261216abc";
	public static final String USER = "alice";
	public static final String PASSWORD = "alice-secret";
	public static final String PEER = "bob";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!IMMyselfApi.init(this, APP_KEY, null)) {
			print("init failed");
			return;
		}

		IMMyselfApi.setOnReceiveTextListener(new IMMyself.OnReceiveTextListener() {
			@Override
			public void onReceiveText(String text, String fromCustomUserID, long serverSendTime) {
				print("reply from " + fromCustomUserID + ": " + text);
			}

			@Override
			public void onReceiveSystemText(String text, long serverSendTime) {
				print("system message: " + text);
			}
		});

		IMMyself.setCustomUserID(USER);
		IMMyself.setPassword(PASSWORD);
		IMMyselfApi.login(true, 10, new IMMyself.OnActionListener() {
			@Override
			public void onSuccess() {
				print("logged in as " + IMMyself.getCustomUserID());
				setContentView(new IMChatView(ExampleActivity.this, PEER));
				sendHello();
			}

			@Override
			public void onFailure(String error) {
				print("log-in failed: " + error);
			}
		});
	}

	private void sendHello() {
		final String text = "Hello " + PEER + "!";

		IMMyself.sendText(text, PEER, 10, new IMMyself.OnActionListener() {
			@Override
			public void onSuccess() {
				print("sent to " + PEER + ": " + text);
			}

			@Override
			public void onFailure(String error) {
				print("sending failed: " + error);
			}
		});
	}

	private static void print(String line) {
		System.out.println("example: " + line);
	}
}
