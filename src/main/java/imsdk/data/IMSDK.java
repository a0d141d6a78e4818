package imsdk.data;

/**
 * SDK-wide information and the listener type for data that changes in the background.
 */
public final class IMSDK
{
    /**
     * Sent to the SIS server, which reads at most 10 bytes of it.
     */
    private static final String VERSION_NUMBER = "1.0.0";

    public static interface OnDataChangedListener
    {
        public void onDataChanged();
    }

    private IMSDK()
    {
    }

    public static String getVersionNumber()
    {
        return VERSION_NUMBER;
    }
}
