/*
 * Base for push handlers: a subclass sets commandType and parses the pushed JSON.
 */
package app.net.socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器推送的处理对象 (序号为 0 的包), 在UI线程中调用 onRecvSuccess
 */
public abstract class CommandPush {
    protected int commandType;

    public abstract void onRecvSuccess(JSONObject json) throws JSONException;
}
