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
        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress.getByName(owner.mSISDomainName);
        } catch (UnknownHostException e) {
            e.printStackTrace();

            if (AppEnv.isNetworkOk())
                Logger.logInfo("sis==network is ok , but host is unknow " + owner.mSISDomainName);
        }

        String sisIpString = "";
        if (inetAddress != null)
            sisIpString = inetAddress.getHostAddress();
        if (sisIpString.length() > 0) {
            final String ip = sisIpString;
            AppEnv.getMainHandler().post(new Runnable() {
                private DnsResolveTask task = DnsResolveTask.this;

                @Override
                public void run() {
                    AppConfig.getInstance().sisAddress = ip + ":18000";
                    AppConfig.getInstance().saveFile();
                    Logger.logInfo("sis==sis domain name " + task.owner.mSISDomainName + " to ip:" + AppConfig.getInstance().sisAddress);
                }
            });
        } else
            Logger.logInfo("sis==Failed transfer sis domain name " + owner.mSISDomainName + " to IP Address");

        if (owner.mDomainName.length() == 0) {
            Logger.logError("mDomainName is null");
            return;
        }

        InetAddress inetAddress2 = null;
        try {
            inetAddress2 = InetAddress.getByName(owner.mDomainName);
        } catch (UnknownHostException e) {
            e.printStackTrace();

            if (AppEnv.isNetworkOk())
                Logger.logInfo("sis==network is ok , but host is unknow " + owner.mDomainName);
        }

        String imIpString = inetAddress2 != null ? inetAddress2.getHostAddress() : "";
        Logger.logIf(false, "sis==imAddress: " + imIpString);
        if (imIpString.length() > 0) {
            final String string = imIpString;
            AppEnv.getMainHandler().post(new Runnable() {
                private DnsResolveTask task = DnsResolveTask.this;

                @Override
                public void run() {
                    AppConfig.getInstance().savedImAddress = string + ":443";  //这里的 AppConfig 的 savedImAddress 有赋值.
                    AppConfig.getInstance().saveFile();
                    Logger.logInfo("sis==domain name " + task.owner.mDomainName + " to ip:" + AppConfig.getInstance().savedImAddress);
                }
            });
        } else
            Logger.logInfo("sis==Failed transfer sis domain name " + owner.mDomainName + " to IP Address");

        owner.probeIMAddresses();
    }
}
