/*
 * Uploads a position to the server together with a page number: the caller sets xpos, ypos and
 * page, and buildParams sends them along with the fixed level. Replies are not processed here, and
 * only errors are logged.
 */
package am.imsdk.command.around;

import am.imsdk.util.Logger;

import app.net.socket.Command;

import org.json.JSONObject;

/**
 * 把经纬度上传到服务器
 * 
 */
public final class AroundLocationCmd extends Command {

    private int     level      = 1;
    private long    reserved;
    public int      page;
    public double   xpos;
    public double   ypos;

    public AroundLocationCmd() {
        this.commandType = am.imsdk.command.CommandType.IM_CMD_AROUND_GET_AROUND_USER_LOCATION.getValue();
    }

    /**
     * xpos, ypos and page are sent as given. level is always 1 because nothing here changes it.
     */
    @Override
    public final void buildParams() {
        // For example, xpos 116.4, ypos 39.9 and page 0 produce the params xpos 116.4, ypos 39.9,
        // level 1 and page 0. Fields left unset go out as 0 or 0.0.
        this.params.put("xpos", this.xpos);
        this.params.put("ypos", this.ypos);
        this.params.put("level", this.level);
        this.params.put("page", this.page);
    }

    @Override
    public final void onRecvSuccess(final JSONObject jsonObject) {

    }

    @Override
    public final void onRecvError(final long errorCode, final JSONObject errorJsonObject) {
        Logger.logError("onRecvError, errorCode=" + errorCode + " errorJsonObject=" + errorJsonObject);
    }

    @Override
    public final void onNoRecv() {

    }

    @Override
    public final void onSendFailed() {

    }
}
