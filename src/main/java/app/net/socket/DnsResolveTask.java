/*
 * Runs on a background thread started by connectSis. It resolves the SIS domain and then the IM
 * domain through DNS, and posts each successful lookup to the main thread, where the address with
 * a fixed port is stored in AppConfig and saved. After both lookups it calls the owner's
 * probeIMAddresses on this same thread to start the UDP probe.
 */
package app.net.socket;

import am.base.lib.app.env.AppEnv;
import am.base.lib.config.AppConfig;
import am.imsdk.util.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;

final class DnsResolveTask implements Runnable {
    final SocketClient owner;

    DnsResolveTask(SocketClient owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // A failed lookup leaves this null, which below becomes an empty string and skips the
        // config update.
        InetAddress sisInetAddress = null;
        try {
            sisInetAddress = InetAddress.getByName(owner.mSISDomainName);
        } catch (UnknownHostException e) {
            e.printStackTrace();

            if (AppEnv.isNetworkOk())
                Logger.logInfo("sis==network is ok , but host is unknow " + owner.mSISDomainName);
        }

        String sisIpString = "";
        if (sisInetAddress != null)
            sisIpString = sisInetAddress.getHostAddress();
        if (sisIpString.length() > 0) {
            final String ip = sisIpString;
            // sisAddress becomes the resolved address text with ":18000" appended; a lookup
            // returning address A stores "A:18000", and saveFile persists it.
            AppEnv.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    AppConfig.getInstance().sisAddress = ip + ":18000";
                    AppConfig.getInstance().saveFile();
                    Logger.logInfo("sis==sis domain name " + owner.mSISDomainName + " to ip:" + AppConfig.getInstance().sisAddress);
                }
            });
        } else
            Logger.logInfo("sis==Failed transfer sis domain name " + owner.mSISDomainName + " to IP Address");

        // With no IM domain the task stops here, so probeIMAddresses is not called.
        if (owner.mDomainName.length() == 0) {
            Logger.logError("mDomainName is null");
            return;
        }

        InetAddress imInetAddress = null;
        try {
            imInetAddress = InetAddress.getByName(owner.mDomainName);
        } catch (UnknownHostException e) {
            e.printStackTrace();

            if (AppEnv.isNetworkOk())
                Logger.logInfo("sis==network is ok , but host is unknow " + owner.mDomainName);
        }

        String imIpString = imInetAddress != null ? imInetAddress.getHostAddress() : "";
        Logger.logIf(false, "sis==imAddress: " + imIpString);
        if (imIpString.length() > 0) {
            // savedImAddress is the third candidate in chooseIMAddress, after the SIS list and the
            // last connected address.
            AppEnv.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    AppConfig.getInstance().savedImAddress = imIpString + ":443";  //这里的 AppConfig 的 savedImAddress 有赋值.
                    AppConfig.getInstance().saveFile();
                    Logger.logInfo("sis==domain name " + owner.mDomainName + " to ip:" + AppConfig.getInstance().savedImAddress);
                }
            });
        } else
            Logger.logInfo("sis==Failed transfer sis domain name " + owner.mDomainName + " to IP Address");

        // Starts the UDP probe, which uses the SIS address in AppConfig or else the default SIS
        // address.
        owner.probeIMAddresses();
    }
}
