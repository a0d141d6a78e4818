/*
 * Runs on a thread started by probeIMAddresses. It sends one 128-byte UDP request to the SIS host
 * and port carrying the network type, operator code, session key and SDK version. It then collects
 * datagrams until their combined text parses as a JSON object. The reply's "ips" array replaces
 * AppConfig.imAddressList on the main thread and is saved, which makes its first entry the top
 * choice of chooseIMAddress. Failures before that update log and return without changing the list.
 */
package app.net.socket;

import am.base.lib.app.env.AppEnv;
import am.base.lib.config.AppConfig;
import app.jsonstore.NetworkUtil;
import am.imsdk.util.Logger;

import imsdk.data.IMSDK;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UdpProbeTask implements Runnable {
    //等待 SIS 回包的超时(毫秒)
    private static final int RECEIVE_TIMEOUT = 5000;
    private final String host;
    private final int port;
    private SocketClient owner;

    UdpProbeTask(SocketClient owner, String host, int port) {
        this.owner = owner;
        this.host = host;
        this.port = port;
    }

    @Override
    public void run() {
        Logger.logIf(false, "udp==udpThread begin");

        DatagramSocket udpSocket = null;

        try {
            udpSocket = new DatagramSocket();
            udpSocket.setSoTimeout(RECEIVE_TIMEOUT);
        } catch (SocketException e2) {
            e2.printStackTrace();
            Logger.logError("udpSocket connect error!");
            Logger.logInfo("udp==" + e2.toString());
            return;
        }

        // Request layout by offset: 0-1 fixed values, 2-3 the first two bytes of appKey, 4-33 the
        // network type, 34-37 the operator number, 42-91 the session key and 92-101 the client
        // version. Bytes 38-41 and 102-127 stay zero, as does any part of a slot that a short
        // value leaves unfilled.
        byte[] sendBytes = new byte[128];
        sendBytes[0] = 0;
        sendBytes[1] = -128;
        String appKey = "UA";
        byte[] appKeyBuffer = null;

        try {
            appKeyBuffer = appKey.getBytes("UTF8");
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
            Logger.logError("UnsupportedEncodingException ! string=" + appKey);
            Logger.logInfo("udp==" + e2.toString());
            return;
        }

        sendBytes[2] = appKeyBuffer[0];
        sendBytes[3] = appKeyBuffer[1];
        String currentNetworkType = NetworkUtil.getCurrentNetworkType(AppEnv.getContext());
        Logger.logInfo("udp== getCurrentNetworkType is " + currentNetworkType);
        byte[] currentNetworkTypeBuffer = null;
        try {
            currentNetworkTypeBuffer = currentNetworkType.getBytes("UTF8");
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
            Logger.logError("UnsupportedEncodingException ! string=" + currentNetworkType);
            Logger.logInfo("udp==" + e2.toString());
            return;
        }

        // Longer values are cut at the slot size, here 30 bytes, and copied as raw UTF-8 bytes.
        for (int i = 0; i < 30 && i < currentNetworkTypeBuffer.length; ++i)
            sendBytes[i + 4] = currentNetworkTypeBuffer[i];
        String operatorNumberString = NetworkUtil.getOperatorCode(AppEnv.getContext());
        // A missing or empty operator code leaves bytes 34-37 zero; one shorter than 4 characters
        // ends the probe.
        if (operatorNumberString != null && operatorNumberString.length() != 0) {
            if (operatorNumberString.length() < 4) {
                Logger.logError("operatorCode is error! operatorCode=" + operatorNumberString);
                udpSocket.close();
                return;
            } else {
                // At most 5 characters are used. The first three are multiplied by 100 and the
                // rest added, so "12345" gives 12345 and "1234" gives 12304; a non-numeric code
                // leaves 0.
                if (operatorNumberString.length() > 5)
                    operatorNumberString = operatorNumberString.substring(0, 5);
                int operatorNumber = 0;
                try {
                    operatorNumber = Integer.parseInt(operatorNumberString.substring(0, 3)) * 100 + Integer.parseInt(operatorNumberString.substring(3));
                } catch (Exception e2) {
                    e2.printStackTrace();
                }

                // Stored big-endian: 12345 is 0x3039, written as 0, 0, 0x30, 0x39.
                sendBytes[34] = (byte) (operatorNumber >> 24);
                sendBytes[35] = (byte) (operatorNumber >> 16);
                sendBytes[36] = (byte) (operatorNumber >> 8);
                sendBytes[37] = (byte) operatorNumber;
            }
        }

        String sessionKey = owner.getSessionKey();
        byte[] sessionKeyBuffer = null;

        try {
            sessionKeyBuffer = sessionKey.getBytes("UTF8");
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
            Logger.logError("UnsupportedEncodingException ! string=" + sessionKey);
            Logger.logInfo("udp==" + e2.toString());
            return;
        }

        // The session key comes from the owner and is cut at 50 bytes.
        for (int i = 0; i < 50 && i < sessionKeyBuffer.length; ++i)
            sendBytes[42 + i] = sessionKeyBuffer[i];
        String clientVer = IMSDK.getVersionNumber();
        byte[] clientVerBuffer = null;
        try {
            clientVerBuffer = clientVer.getBytes("UTF8");
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
            Logger.logError("UnsupportedEncodingException ! string=" + clientVer);
            Logger.logInfo("udp==" + e2.toString());
            return;
        }

        for (int i = 0; i < 10 && i < clientVerBuffer.length; ++i)
            sendBytes[92 + i] = clientVerBuffer[i];
        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress.getByName(host);
        } catch (UnknownHostException e2) {
            e2.printStackTrace();
            Logger.logError("is unknow host , host=" + host);
            Logger.logInfo("udp==" + e2.toString());
            udpSocket.close();
            return;
        }

        // The whole 128-byte buffer is sent, zero padding included.
        DatagramPacket sendPacket = new DatagramPacket(sendBytes, sendBytes.length, inetAddress, port);
        try {
            udpSocket.send(sendPacket);
        } catch (IOException e1) {
            // A send failure is logged only while the network is reported up, but it always ends
            // the probe.
            if (AppEnv.isNetworkOk()) {
                e1.printStackTrace();
                Logger.logError("network is ok , but can't udpSocket.send , inetAddress=" + inetAddress + " port=" + port);
                Logger.logInfo("udp==" + e1.toString());
            }
            udpSocket.close();
            return;
        }

        Logger.logIf(false, "udpSocket sent");

        // Incoming datagrams are appended to receiveText, up to 1024 bytes in total. The whole
        // text is re-parsed after each one, so a reply split over several datagrams is accepted
        // once it is complete.
        byte[] receiveBuffer = new byte[1024];
        byte[] receiveText = new byte[1024];
        int receiveTextLength = 0;
        JSONObject jsonResult = null;
        int receiveCount = 0;
        int emptyStringCount = 0;
        int jsonFailureCount = 0;

        while (true) {
            DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
            try {
                // A timeout or socket error ends the probe here.
                udpSocket.receive(receivePacket);
            } catch (IOException e) {
                e.printStackTrace();
                Logger.logError("udpSocket.receive error!");
                Logger.logInfo("udp==" + e.toString());
                udpSocket.close();
                return;
            }

            Logger.logIf(false, "udp==udpSocket recv Length:" + receivePacket.getLength());
            // Empty datagrams are counted, and the fourth one in a row stops collecting; any
            // non-empty datagram resets the count.
            if (receivePacket.getLength() == 0) {
                receiveCount += 1;
                if (receiveCount > 3)
                    break;
            } else {
                receiveCount = 0;
                // A datagram that would overflow the 1024-byte text stops collecting with no
                // result.
                if (receivePacket.getLength() > receiveText.length - receiveTextLength) {
                    Logger.logError("udpSocket recv length exceeds buffer, length=" + receivePacket.getLength());
                    break;
                }
                int j = 0;
                while (true) {
                    if (j >= receivePacket.getLength())
                        break;

                    receiveText[receiveTextLength + j] = receiveBuffer[j];
                    j += 1;
                }
                receiveTextLength += receivePacket.getLength();

                // Decoded with the platform default charset, unlike the UTF-8 used for the
                // request.
                String json = new String(receiveText, 0, receiveTextLength);
                Logger.logIf(false, "udp==udpSocket recv String:" + json);
                if (json.length() == 0) {
                    emptyStringCount += 1;
                    if (emptyStringCount > 3)
                        break;
                } else {
                    emptyStringCount = 0;
                    try {
                        jsonResult = new JSONObject(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Unparsable text is counted and the fourth failure stops collecting; the
                    // first success closes the socket and leaves the loop.
                    if (jsonResult == null) {
                        jsonFailureCount += 1;
                        if (jsonFailureCount > 3)
                            break;
                    } else {
                        Logger.logIf(false, "udp==UDP Result:" + json);
                        udpSocket.close();
                        break;
                    }
                }
            }
        }

        if (jsonResult == null) {
            Logger.logInfo("udp==UDP Failed");
            udpSocket.close();
            return;
        }

        Logger.logInfo("udp==UDP Succeeded");
        JSONArray jsonArray = null;
        try {
            // A reply without an "ips" array ends the probe with the current list untouched.
            jsonArray = jsonResult.getJSONArray("ips");
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.logError("get ips error! jsonResult=" + jsonResult);
            Logger.logInfo("udp==" + e.toString());
            return;
        }

        final JSONArray finalArray = jsonArray;
        if (jsonArray == null) {
            Logger.logError("array is null");
            return;
        }

        if (!(jsonArray instanceof JSONArray)) {
            Logger.logError("array is not JSONArray");
            return;
        }

        // The list is changed on the main thread, where chooseIMAddress and the address-switching
        // methods read it.
        AppEnv.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // The old list is cleared first; an element that cannot be read as a string
                // returns before saveFile, leaving only the entries copied so far in memory.
                AppConfig.getInstance().imAddressList.clear();
                for (int i = 0; i < finalArray.length(); i++) {
                    try {
                        AppConfig.getInstance().imAddressList.add(finalArray.getString(i));
                        Logger.logInfo("udp==mIMAddressListFromSIS:" + finalArray.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.logError("finalArray getString(i) error ! finalArray=" + finalArray + " i=" + i);
                        Logger.logInfo("udp==" + e.toString());
                        return;
                    }
                }
                AppConfig.getInstance().saveFile();
            }
        });
    }
}
