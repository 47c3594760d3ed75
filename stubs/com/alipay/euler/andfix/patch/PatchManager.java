/* Stand-in for AndFix's PatchManager, which no registry serves: it keeps the patches in
 * files/apatch. Applying them to methods can't happen on this JVM. */
package com.alipay.euler.andfix.patch;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class PatchManager {
    private final File dir;
    private final SharedPreferences prefs;

    public PatchManager(Context context) {
        dir = new File(context.getFilesDir(), "apatch");
        dir.mkdirs();
        prefs = context.getSharedPreferences("_andfix_", 0);
    }

    public void init(String appVersion) {
        if (!appVersion.equals(prefs.getString("version", null))) {
            removeAllPatch();
            prefs.edit().putString("version", appVersion).apply();
        }
    }

    public void loadPatch() {
    }

    /**
     * Overwrites an existing copy and loads nothing, whereas AndFix skips a patch already present
     * and loads a newly copied one at once.
     */
    public void addPatch(String path) throws IOException {
        File patch = new File(path);
        Files.copy(patch.toPath(), new File(dir, patch.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public void removeAllPatch() {
        for (File f : dir.listFiles()) {
            f.delete();
        }
    }
}
