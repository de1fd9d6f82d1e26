// Stand-in for the Huawei micro-kernel update manager (not served by any registry): one plugin's
// package, version and download base.
package com.huawei.deviceCloud.microKernel.manager.update.info;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class ComponentInfo {
    private final String packageName;
    private final int versionCode;
    private final String downloadURL;

    private ComponentInfo(String packageName, int versionCode, String downloadURL) {
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.downloadURL = downloadURL;
    }

    /** Plugin manifest attributes "Package-Name", "Version-Code" and optional "Download-URL". */
    public static ComponentInfo fromManifest(Map<String, String> manifest) {
        if (manifest == null || manifest.get("Package-Name") == null) {
            return null;
        }
        try {
            return new ComponentInfo(manifest.get("Package-Name"),
                    Integer.parseInt(manifest.get("Version-Code").trim()),
                    manifest.get("Download-URL") == null ? "" : manifest.get("Download-URL"));
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static ComponentInfo fromJsonObject(JSONObject json) {
        if (json == null || !json.has("packageName") || !json.has("versionCode")) {
            return null;
        }
        try {
            return new ComponentInfo(json.getString("packageName"), json.getInt("versionCode"),
                    json.optString("downloadURL"));
        } catch (JSONException e) {
            return null;
        }
    }

    public JSONObject toJsonObject() throws JSONException {
        return new JSONObject().put("packageName", packageName).put("versionCode", versionCode)
                .put("downloadURL", downloadURL);
    }

    public String getPackageName() {
        return packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    /** Relative to the files directory, where PluginManager installs the plugin file. */
    public String getFilePath() {
        return "/" + packageName + "_microkernel/current/" + packageName + ".plugin";
    }
}
