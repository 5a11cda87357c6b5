/*
 * Sends an acknowledgment message, a file, or both to the receiving server at the address and port
 * given in the intent. After connecting, it writes the handshake line and waits for the server's
 * "server ok/<allowed>" reply. It then writes serialized objects, followed by raw file bytes, on
 * the same socket stream. An AckMessage goes first and the service waits for a one-line verdict,
 * which goes to the ResultListener; a FileInfo follows with the file's contents, and progress and
 * completion go to the TransferListener. On failure it asks WifiDirectManager to retry on the next
 * port, up to 13145.
 */
package com.example.wifi_dircct.service;

import android.app.IntentService;
import android.content.Intent;

import com.example.wifi_dircct.WifiDirectManager;
import com.example.wifi_dircct.callback.ResultListener;
import com.example.wifi_dircct.callback.TransferListener;
import com.example.wifi_dircct.model.AckMessage;
import com.example.wifi_dircct.model.FileInfo;
import com.example.wifi_dircct.util.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * 在这个类中默认创建了一个client。
 */
public class WifiP2PSendService extends IntentService {
    /**
     * A field, so the last reported percent carries over between intents handled by the same
     * service instance.
     */
    private int lastProgress = 0;

    public WifiP2PSendService() {
        super("Send");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //获取相应的参数
        if (!WifiDirectManager.getInstance().isSendEnabled()){
            // With sending disabled the intent is dropped and no listener is called.
            return;
        }
        FileInfo fileInfo = (FileInfo) intent.getSerializableExtra
                ("fileInfo");
        InetAddress address = (InetAddress) intent
                .getSerializableExtra("address");
        // The "point" extra must be present as an Integer.
        int port = (Integer) intent.getSerializableExtra("point");
        AckMessage ackMessage = (AckMessage) intent.getSerializableExtra("acknowledgment_message");

        Socket socket = null;
        BufferedInputStream bufferedInputStream=null;
        BufferedOutputStream bufferedOutputStream = null;
        OutputStream outputStream;
        ObjectOutputStream objectOutputStream = null;
        try {
            //1.创建客户端socket
            socket = new Socket();//此时是还没有连接的状态。这个无参构造方法只是创建了对象
            //2.请求与服务端建立连接
            SocketAddress socketAddress = new InetSocketAddress(address, port);
            socket.connect(socketAddress);
            //3.使用socket对象与服务端通信
            // 发送握手信息
            new PrintStream(socket.getOutputStream()).println(WifiDirectManager.controller
                    .getHandshake());
            // The receiver parses the handshake line just sent as the port to record. This reader
            // then skips lines until one contains "server ok".
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            boolean isRead = true;
            do {
                String message = bufferedReader.readLine();
                if (message.contains("server ok")) {
                    //握手成功
                    LogUtils.log("成功建立socket连接");
                    // The text after "/" is the server's allowed flag; anything but "true"
                    // requests reconnect(), but sending still continues.
                    if (!"true".equals(message.split("/")[1])) {
                        WifiDirectManager.getInstance().reconnect();
                    }
                    isRead = false;
                }
            } while (isRead);

            outputStream = socket.getOutputStream();
            objectOutputStream = new ObjectOutputStream(outputStream);
            // Both wrap the socket stream, so objects go first and the raw file bytes follow, in
            // the order the receiver reads them.
            bufferedOutputStream = new BufferedOutputStream(outputStream);
            if (ackMessage!=null){
                objectOutputStream.writeObject(ackMessage);
                objectOutputStream.flush();
                ResultListener resultListener = WifiDirectManager.controller.getResultListener();
                // Empty lines are skipped, the first non-empty line goes to checkResult, and null
                // (peer closed) ends the wait with no result.
                Boolean awaitingReply = true;
                do {
                    String massage = bufferedReader.readLine();
                    if (massage!=null&&!"".equals(massage)){
                        LogUtils.log("message:"+massage);
                        if (resultListener!=null){
                            resultListener.checkResult(massage);
                        }
                        awaitingReply=false;
                    } else if (massage == null) {
                        //对端已关闭连接，不会再有回复
                        awaitingReply=false;
                    }
                }while (awaitingReply);
            }

            if (fileInfo != null) {
                objectOutputStream.writeObject(fileInfo);
                File file = new File(fileInfo.getPath());
                bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
                byte[] buf = new byte[10];
                int count;
                long sumTransferSize = 0;
                // The declared size is the divisor for progress, not the length of the local file.
                long total = fileInfo.getSize();
                TransferListener transferListener=WifiDirectManager.controller.getTransferListener();
                LogUtils.log("开始发送文件");
                long start = System.currentTimeMillis();
                while ((count = bufferedInputStream.read(buf)) != -1) {
                    bufferedOutputStream.write(buf, 0, count);
                    sumTransferSize = sumTransferSize + count;
                    int progress = (int) (sumTransferSize*100 / total);
                    // Same 5% rule as the receiver: with total 200, 10 bytes gives 5 and is
                    // reported, while 12 gives 6 and is not.
                    if (progress % 5 == 0) {
                        if (this.lastProgress != progress) {
                            this.lastProgress = progress;
                            if (transferListener != null) {
                                transferListener.onFileTransferProgressChanged(fileInfo, progress,true);
                            }
                        }
                    }
                }
                long end = System.currentTimeMillis();
                LogUtils.log("发送时长："+ (end - start) + "毫秒， 文件大小：" + fileInfo
                        .getSize());
                // Completion is reported once the local file is fully read, however many bytes the
                // receiver got.
                if (transferListener != null) {
                    transferListener.onFileTransferDone(fileInfo,true);
                }
                // Pushes the last buffered bytes before the finally block closes the streams.
                bufferedOutputStream.flush();
            }
        } catch (Exception e) {
            LogUtils.log("发送异常:" + e.getMessage());
            String message = e.getMessage();

            // Below 13145 the send is retried one port higher, for example 13143 becomes 13144,
            // with the same address and fileInfo but no ackMessage. At 13145, only a refused
            // connection triggers reconnect and onSocketConnectFailed; other failures there are
            // only logged.
            if (port < 13145) {
                WifiDirectManager.getInstance().retrySend(port+1, address, fileInfo);
            }
            if (port==13145&&message!=null&&(message.contains("failed to connect to")&&message
                    .contains("ECONNREFUSED"))) {
                WifiDirectManager.getInstance().reconnect();
                TransferListener transferListener=WifiDirectManager.controller.getTransferListener();
                if (transferListener != null) {
                    transferListener.onSocketConnectFailed();
                }
            }
        } finally {
            // Closing the buffered stream first also flushes it, before the socket goes.
            LogUtils.close(bufferedOutputStream);
            LogUtils.close(bufferedInputStream);
            LogUtils.close(objectOutputStream);
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
