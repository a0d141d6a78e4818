/*
 * Maps each request and push type to the 16-bit value in the packet header, and back again.
 * Request values group by high byte: 0x01 for user, 0x02 for team, 0x03 for IM messages, 0x04 for
 * around. Every push value has the top bit set. fromValue looks a value up in a HashMap that is
 * filled once when the enum is initialized.
 */
package am.imsdk.command;

import java.util.HashMap;

/**
 * 命令类型：请求命令与服务器推送共用的类型值（包头 2 字节字段）
 */
public enum CommandType {

    IM_CMD_USER_HELLO(0x0101),
    IM_CMD_USER_REGISTER(0x0102),
    IM_CMD_USER_LOGIN(0x0103),
    IM_CMD_USER_PURE(0x0104),
    IM_CMD_USER_GET_SETUP_ID(0x0105),
    IM_CMD_USER_SETUP_LOGIN(0x0106),
    IM_CMD_USER_MODIFY_PASSWORD(0x0107),
    IM_CMD_USER_GET_UID(0x0108),
    IM_CMD_USER_GET_INFO(0x0109),
    IM_CMD_USER_SET_INFO(0x010A),
    IM_CMD_USER_GET_APP_INFO(0x010B),
    IM_CMD_USER_GET_CUSTOMER_SERVICE_LIST(0x010C),
    IM_CMD_USER_GET_CUSTOMER_SERVICE_INFO(0x010D),

    IM_CMD_TEAM_CREATE(0x0201),
    IM_CMD_TEAM_DELETE(0x0202),
    IM_CMD_TEAM_GET_ALL(0x0203),
    IM_CMD_TEAM_GET_INFO(0x0204),
    IM_CMD_TEAM_SET_INFO(0x0205),
    IM_CMD_TEAM_GET_MEMBERS(0x0206),
    IM_CMD_TEAM_ADD_MEMBER(0x0207),
    IM_CMD_TEAM_REMOVE_MEMBER(0x0208),
    IM_CMD_TEAM_ADD_MEMBER_2_WB(0x0209),
    IM_CMD_TEAM_DEL_MEMBER_FROM_WB(0x020A),
    IM_CMD_TEAM_GET_MEMBER_FROM_WB(0x020B),

    IM_CMD_IM_SEND_USER_MSG(0x0301),
    IM_CMD_IM_USER_MSG_RECEIVED(0x0302),
    IM_CMD_IM_SEND_TEAM_MSG(0x0303),
    IM_CMD_IM_TEAM_MSG_RECEIVED(0x0304),
    IM_CMD_IM_SYSTEM_MSG_RECEIVED(0x0305),

    IM_CMD_AROUND_GET_AROUND_USER_LOCATION(0x0401),

    /**
     * Server pushes are 0x8000 and above, and no request value here reaches that range.
     */
    IM_PUSH_CMD_USER_LOGIN_CONFLICT(0x8101),
    IM_PUSH_CMD_IM_USER_MSG(0x8301),
    IM_PUSH_CMD_IM_TEAM_MSG(0x8303),
    IM_PUSH_CMD_IM_SYSTEM_MSG(0x8305)

    ;

    private final int value;
    private static final HashMap<Integer, CommandType> valueMap;

    CommandType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    static {
        // This is filled in a static block because an enum constructor cannot use a non-constant
        // static field. All values differ, so no entry is overwritten.
        valueMap = new HashMap<Integer, CommandType>();
        for (CommandType type : values()) {
            valueMap.put(type.value, type);
        }
    }

    /**
     * Returns null for a value no constant carries.
     */
    public static CommandType fromValue(int value) {
        // A value no constant carries, such as 0x0110, gives null, so a caller must check before a
        // switch on the result.
        return valueMap.get(value);
    }
}
