package imsdk.data;

/**
 * A text sent by the system rather than by a user.
 */
public class IMSystemMessage
{
    public String mContent = "";
    public long mServerSendTime;

    public IMSystemMessage()
    {
    }
}
