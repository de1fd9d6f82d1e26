// Stand-in for the Huawei micro-kernel update manager (not served by any registry): keeps the
// plugin list as JSON under the files directory; there is no update server to check.
package com.huawei.deviceCloud.microKernel.manager.update;

import android.content.Context;

import com.huawei.deviceCloud.microKernel.manager.update.info.ComponentInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UpdateManager {
    private static final String LIST_FILE = "pluginList.json";
    private static UpdateManager instance;
    private final String updatePath;

    private UpdateManager(Context context) {
        updatePath = context.getFilesDir().getAbsolutePath() + File.separator
                + "microkernel_update" + File.separator;
    }

    public static synchronized UpdateManager getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateManager(context);
        }
        return instance;
    }

    /** A JSON object mapping each key (asset file or package name) to a component object. */
    public static Map<String, ComponentInfo> parsePluginList(InputStream in)
            throws IOException, JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        JSONObject json = new JSONObject(out.toString("UTF-8"));
        Map<String, ComponentInfo> map = new HashMap<String, ComponentInfo>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            ComponentInfo info = ComponentInfo.fromJsonObject(json.optJSONObject(key));
            if (info != null) {
                map.put(key, info);
            }
        }
        return map;
    }

    public String getUpdatePath() {
        return updatePath;
    }

    public Map<String, ComponentInfo> loadPluginList() throws IOException {
        File file = new File(updatePath + LIST_FILE);
        if (!file.exists()) {
            return new HashMap<String, ComponentInfo>();
        }
        InputStream in = new FileInputStream(file);
        try {
            return parsePluginList(in);
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    public void savePluginList(Map<String, ComponentInfo> list) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, ComponentInfo> e : list.entrySet()) {
                json.put(e.getKey(), e.getValue().toJsonObject());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        FileOutputStream out = new FileOutputStream(updatePath + LIST_FILE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** Returns 0 on success; there is no update server, so the check always fails. */
    public int checkUpdate(Map<String, ComponentInfo> installed) {
        return -1;
    }

    public ComponentInfo getPluginInfo(String pkg) {
        try {
            return loadPluginList().get(pkg);
        } catch (IOException e) {
            return null;
        }
    }
}
