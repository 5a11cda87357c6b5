package com.galvazo.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galvazo.DeviceInfo;
import com.obtenor.draw.R;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Sends one file to a note terminal in its "MET" message: "MET", total length, info length, the
 * info JSON (mimetype, fileName, openInNote), file length, the file, and a CRC over all of it.
 */
public class FileSendTask extends AsyncTask<String, Void, Boolean> {
    private static final int CONNECT_TIMEOUT = 5000;

    private final Activity activity;
    private final DeviceInfo device;
    private final String mimeType;
    private final boolean openInNote;

    public FileSendTask(Activity activity, DeviceInfo device, String mimeType, boolean openInNote) {
        this.activity = activity;
        this.device = device;
        this.mimeType = mimeType;
        this.openInNote = openInNote;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        if (device == null || paths.length == 0 || paths[0] == null) {
            return false;
        }
        File file = new File(paths[0]);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(device.host, device.port), CONNECT_TIMEOUT);
            JSONObject info = new JSONObject();
            info.put("mimetype", mimeType == null ? "" : mimeType);
            info.put("fileName", file.getName());
            info.put("openInNote", openInNote);
            byte[] infoBytes = info.toString().getBytes(StandardCharsets.UTF_8);
            int fileLength = (int) file.length();

            byte[] head = {'M', 'E', 'T'};
            byte[] allLength = Utils.intToByteArray(head.length + 4 + 4 + infoBytes.length + 4 + fileLength + 4);
            byte[] infoLength = Utils.intToByteArray(infoBytes.length);
            byte[] fileLengthBytes = Utils.intToByteArray(fileLength);

            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            int crc = 0;
            for (byte[] part : new byte[][]{head, allLength, infoLength, infoBytes, fileLengthBytes}) {
                out.write(part);
                crc = Utils.makeCrc(crc, part);
            }
            byte[] buffer = new byte[2048];
            try (InputStream in = new FileInputStream(file)) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    crc = Utils.makeCrc(crc, buffer, n);
                }
            }
            out.write(Utils.intToByteArray(crc));
            out.flush();
            return true;
        } catch (Exception e) {
            XLog.error("send file", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        Toast.makeText(activity, sent ? R.string.send_success : R.string.failed, Toast.LENGTH_SHORT).show();
    }
}
