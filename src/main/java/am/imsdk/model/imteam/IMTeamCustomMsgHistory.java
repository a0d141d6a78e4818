/*
 * Puts a team custom-message history at path levels 1 and 2 named by the user's UID and the team
 * ID, hex in plain paths and decimal in decrypted ones, with its own file names; either ID being 0
 * sets nothing and returns false.
 */
package am.imsdk.model.imteam;

import am.imsdk.util.Logger;

public final class IMTeamCustomMsgHistory extends IMTeamMsgHistory {
    @Override
    public final boolean generateLocalFullPath() {
        if (this.mUID == 0) {
            return false;
        }
        if (this.mTeamID == 0) {
            Logger.logError("mTeamID == 0");
            return false;
        }
        setDirectory(Long.toHexString(this.mUID), 1);
        setDecryptedDirectory(String.valueOf(this.mUID), 1);
        setDirectory(Long.toHexString(this.mTeamID), 2);
        setDecryptedDirectory(String.valueOf(this.mTeamID), 2);
        this.mLocalFileName = "ITCUMH";
        this.mDecryptedLocalFileName = "IMTeamCustomMsgHistory";
        return true;
    }
}
