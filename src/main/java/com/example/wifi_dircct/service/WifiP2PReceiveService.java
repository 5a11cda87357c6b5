/*
 * Runs a TCP server that accepts connections in an endless loop on the port given by the "point"
 * extra. It answers each connection with a "server ok/<allowed>" line, reads the peer's next line
 * as a port, may record that address and port, then hands the socket to a pool thread. The pool
 * thread reads one serialized object: an AckMessage goes to the ResultListener and its boolean
 * verdict is written back as a line, while a FileInfo is followed by raw file bytes that are saved
 * under the save directory with progress sent to the TransferListener. WifiDirectManager's
 * server-running flag is true only while the accept loop is up.
 */
package com.example.wifi_dircct.service;

import android.app.IntentService;
import android.content.Intent;

import com.example.wifi_dircct.WifiDirectManager;
import com.example.wifi_dircct.WifiDirectManager.WifiDirectController;
import com.example.wifi_dircct.callback.ResultListener;
import com.example.wifi_dircct.callback.TransferListener;
import com.example.wifi_dircct.model.AckMessage;
import com.example.wifi_dircct.model.AddressRegistry;
import com.example.wifi_dircct.model.FileInfo;
import com.example.wifi_dircct.util.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 在这个类中默认创建了一个server。
 */
public class WifiP2PReceiveService extends IntentService {

    private int lastProgress = 0;

    // WifiP2PSendService writes only these two classes (AckMessage's length is a Long); no other class is read
    private static final List<String> RECEIVED_CLASSES = Arrays.asList(AckMessage.class.getName(),
            FileInfo.class.getName(), Long.class.getName(), Number.class.getName());

    /**
     * Kept in fields so onDestroy can close them; clientSocket holds only the most recently
     * accepted connection, since earlier ones belong to their ClientHandler.
     */
    private ServerSocket serverSocket = null;
    private Socket clientSocket = null;
    private InetAddress clientAddress;

    private String message = "";
    /**
     * Resolved in onHandleIntent before the first accept, then read by ClientHandler threads and
     * used for address.json.
     */
    private File saveDir;

    /**
     * Up to 5 core threads run handlers, and once they are busy up to 2 tasks wait in this queue.
     * After that, extra threads up to 20 are started and idle out after 10 seconds. A connection
     * arriving with 20 running and 2 queued is rejected and closed in the accept loop.
     */
    BlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(2);
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 20, 10,
            TimeUnit.SECONDS, queue);

    public WifiP2PReceiveService() {
        super("Receive");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.close(this.serverSocket);
        LogUtils.close(this.clientSocket);
        WifiDirectManager.getInstance().setServerRunning(false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The "point" extra must be present as an Integer, or unboxing throws before the server
        // starts.
        int listenPort = (Integer) intent.getSerializableExtra("point");
        try {
            //1.创建服务端
            this.serverSocket = new ServerSocket(listenPort);
            LogUtils.log("开启接收文件服务端！" + InetAddress.getLocalHost().getHostName());
            LogUtils.log("服务端信息：" + this.serverSocket.getInetAddress() + " P:" + this.serverSocket
                    .getLocalPort());
            this.saveDir = new File(WifiDirectManager.getInstance().getSaveDirPath(this
                    .getApplicationContext()));
            // Set only after the port is bound and the save directory is resolved.
            WifiDirectManager.getInstance().setServerRunning(true);

            while (true) {
                //2.阻塞的方式等待客户端连接，返回连接上来的客户端的socket
                this.clientSocket = this.serverSocket.accept();
                //3.使用这个socket对象与客户端通信：获得socket的流对象

                this.clientAddress = clientSocket.getInetAddress();
                LogUtils.log("客户端请求连接: " + this.clientAddress);
                // A peer is allowed if its address is already a key in the map, or if the map is
                // empty, so the very first peer is always allowed.
                AddressRegistry.AddressMap ipMap = AddressRegistry.addressMap;
                //判断是否被允许连接,未连接的情况下默认可连接
                boolean allowed = ipMap.getMap().containsKey(this.clientAddress) || ipMap.getMap().size
                        () == 0;
                PrintStream out = new PrintStream(this.clientSocket.getOutputStream());
                // The sender reads the text after "/" to learn whether it was allowed.
                out.println("server ok/"+allowed);

                //记录下客户端的地址和端口
                InputStream clientIn = this.clientSocket.getInputStream();
                int port;
                String portLine;
                try {
                    portLine = readPortLine(clientIn);
                    port = Integer.parseInt(portLine);
                } catch (NumberFormatException e) {
                    // A non-numeric line, including an empty one, gives port 0, which skips
                    // recording but still serves the connection.
                    port = 0;
                } catch (IOException e) {
                    // If reading the line fails, only this connection is dropped and the loop
                    // keeps accepting.
                    LogUtils.close(this.clientSocket);
                    continue;
                }
                // The address is recorded only when recording is on, the port is non-zero and the
                // peer is allowed. A repeat address overwrites its old port, and the whole map is
                // rewritten to address.json after each put.
                if (WifiDirectManager.getInstance().isRecordingAddress() && (port != 0)&&allowed) {
                    ipMap.getMap().put(clientAddress, port);
                    HashMap<InetAddress, Integer> map = ipMap.getMap();
                    LogUtils.log("现在ipMap为：" + map.toString());
                    String filePath = new File(saveDir, "address.json").getAbsolutePath();
                    LogUtils.writeString(filePath, LogUtils.toJson(map));
                }
                try {
                    this.executor.execute(new ClientHandler(clientSocket));
                } catch (RejectedExecutionException e) {
                    // Closing a rejected socket ends the peer's connection instead of leaving it
                    // waiting.
                    LogUtils.close(this.clientSocket);
                }
            }
        } catch (Exception e) {
            LogUtils.log("创建服务器失败！！！");
            // On a bind conflict the next port is stored via setListenPort, for example 13140
            // becomes 13141; this service does not retry by itself.
            if (e.getMessage() != null && e.getMessage().contains("Address already in use")) {
                WifiDirectManager.getInstance().setListenPort(listenPort+1);
            }
        } finally {
            // Running handlers may finish, but no new ones are taken.
            this.executor.shutdown();
            WifiDirectManager.getInstance().setServerRunning(false);
            //因为上面使用了死循环的方式等待客户端的连接，所以如果没有异常的话，此处是不可达的。
        }
    }

    /**
     * Reads one byte at a time so that nothing past the newline is consumed, because the bytes
     * after it are the serialized object that ClientHandler reads from the same stream. '\r' is
     * dropped, so "13145\r\n" gives "13145", and end of stream returns whatever was read, possibly
     * "".
     */
    private static String readPortLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    /**
     * Each handler owns its socket and closes it in finally, whatever the outcome.
     */
    private class ClientHandler implements Runnable {

        private final Socket socket;

        public ClientHandler(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            InputStream inputStream;
            ObjectInputStream objectInputStream = null;
            BufferedInputStream bufferedInputStream = null;
            BufferedOutputStream bufferedOutputStream = null;
            PrintStream writeResultStream = null;
            try {
                //4.使用socket对应的流对象和客户端交互
                inputStream = this.socket.getInputStream();
                // Any class name outside RECEIVED_CLASSES throws InvalidClassException before the
                // class is resolved, which leaves both ackMessage and fileInfo null.
                objectInputStream = new ObjectInputStream(inputStream) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        if (!RECEIVED_CLASSES.contains(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "not sent by WifiP2PSendService");
                        }
                        return super.resolveClass(desc);
                    }
                };
                // Wraps the same raw input, so the file bytes are read right after the object.
                bufferedInputStream = new BufferedInputStream(inputStream);
                Object readObject = null;
                FileInfo fileInfo = null;
                AckMessage ackMessage = null;
                try {
                    readObject = objectInputStream.readObject();


                    if (readObject instanceof AckMessage) {
                        ackMessage = (AckMessage) readObject;

                    } else if (readObject instanceof FileInfo) {
                        fileInfo = (FileInfo) readObject;
                    }
                } catch (ClassNotFoundException | IOException e) {
                }
                // If the read failed or returned another type, neither branch below runs and the
                // handler only closes its streams.
                WifiDirectController controller = WifiDirectManager.controller;
                ResultListener resultListener = controller.getResultListener();

                // A verdict line is written only when a ResultListener is set; otherwise the
                // sender sees the connection close without a reply.
                if (ackMessage != null && resultListener != null) {
                    boolean checked = resultListener.onFileChecked(ackMessage);
                    writeResultStream = new PrintStream(this.socket.getOutputStream());
                    writeResultStream.println(checked);
                }
                if (fileInfo != null) {
                    // Only the last path segment of the sent name is kept, so "dir/a.txt" is saved
                    // as saveDir/a.txt; FileOutputStream truncates any existing file.
                    File saveFile = new File(WifiP2PReceiveService.this.saveDir,
                            new File(fileInfo.getName()).getName());
                    if (!saveFile.exists()) {
                        saveFile.createNewFile();
                    }
                    FileOutputStream fileOutputStream = new FileOutputStream(saveFile);
                    bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                    byte[] buf = new byte[8192];
                    long sumTransferSize = 0;
                    int lastProgress = 0;
                    long total = fileInfo.getSize();
                    int count;
                    TransferListener transferListener = controller.getTransferListener();
                    LogUtils.log("transferProgressListener = " + transferListener);
                    while ((count = bufferedInputStream.read(buf)) != -1) {
                        bufferedOutputStream.write(buf, 0, count);
                        sumTransferSize += count;
                        // Integer percent of the declared size. With total 1000, 50 bytes gives 5
                        // and is reported, 60 gives 6 and is skipped, and a repeated 5 is
                        // suppressed by lastProgress.
                        int progress = (int) (sumTransferSize*100 / total);
                        LogUtils.log("接收文件进度: " + progress);
                        if (progress % 5 == 0) {
                            if (lastProgress != progress) {
                                lastProgress = progress;

                                if (transferListener != null) {
                                    transferListener.onFileTransferProgressChanged(fileInfo,
                                            progress,false);
                                }
                            }
                        }
                    }
                    // Completion is reported only if at least the declared size arrived; a shorter
                    // stream ends without it.
                    if (transferListener != null && sumTransferSize >= total) {
                        transferListener.onFileTransferDone(fileInfo,false);
                    }
                    LogUtils.log("接收文件大小：" + saveFile.length());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                LogUtils.close(bufferedInputStream);
                LogUtils.close(bufferedOutputStream);
                LogUtils.close(objectInputStream);
                LogUtils.close(writeResultStream);
                // The socket is closed last, after every stream wrapped around it.
                LogUtils.close(this.socket);
            }
        }
    }
}
