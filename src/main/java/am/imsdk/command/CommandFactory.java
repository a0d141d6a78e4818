package am.imsdk.command;

import am.imsdk.c.b.SystemMsgPush;
import am.imsdk.c.b.TeamMsgReceiver;
import am.imsdk.c.b.UserMsgReceiver;
import am.imsdk.command.user.LoginConflictPush;
import am.imsdk.util.Logger;

import app.net.socket.CommandPush;
import app.net.socket.SocketClient;

/**
 * 路由：按命令类型创建推送处理对象
 */
public final class CommandFactory extends SocketClient {

    /**
     * Maps a pushed command value to a new handler. Returns null for 0, for values
     * CommandType.fromValue does not recognise, and for known commands that have no push handler here.
     */
    @Override
    public final CommandPush getCommandPush(final int cmdType) {
        if (cmdType == 0) {
            Logger.logError("cmdTypeValue == 0");
            return null;
        }
        CommandType type = CommandType.fromValue(cmdType);
        if (type == null) {
            Logger.logError("cmdType == null");
            return null;
        } else {
            // Every call builds a fresh handler object, so two pushes never share handler state.
            switch (type) {
            case IM_PUSH_CMD_USER_LOGIN_CONFLICT:
                return new LoginConflictPush();
            case IM_PUSH_CMD_IM_SYSTEM_MSG:
                return new SystemMsgPush();
            case IM_PUSH_CMD_IM_USER_MSG:
                return new UserMsgReceiver();
            case IM_PUSH_CMD_IM_TEAM_MSG:
                return new TeamMsgReceiver();
            default:
                Logger.logError("cmdType=" + type);
                Logger.logInfo(type.toString());
                return null;
            }
        }
    }

    /**
     * Private, so instances come only from getInstance().
     */
    private CommandFactory() {
    }

    /**
     * Lazily creates the single shared CommandFactory under a class lock, checked twice. Later
     * calls return the same SocketClient.instance.
     */
    public static SocketClient getInstance() {
        if (SocketClient.instance == null) {
            synchronized (CommandFactory.class) {
                if (SocketClient.instance == null) {
                    SocketClient.instance = new CommandFactory();
                }
            }
        }
        return SocketClient.instance;
    }

}
