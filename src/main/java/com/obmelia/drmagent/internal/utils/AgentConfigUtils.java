package com.obmelia.drmagent.internal.utils;

import android.content.Context;
import android.os.Build;

import com.obmelia.drmagent.DRMAgentException;
import com.obmelia.drmagent.DRMError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The start-up configuration handed to the native agent: a properties file in the application's
 * cache folder, named to the native initializer by its path and removed once initialization
 * succeeded.
 */
public final class AgentConfigUtils {

    private static final String CONFIG_FILE = "drmagent-config.properties";

    private AgentConfigUtils() {
    }

    /**
     * A written configuration.
     */
    public static final class AgentConfig {
        public final Properties values;
        public final File file;

        AgentConfig(Properties values, File file) {
            this.values = values;
            this.file = file;
        }
    }

    /**
     * Writes the configuration: data path, whether the device time is trusted, package name and
     * OS API level.
     *
     * @throws DRMAgentException IO_ERROR if the file can not be written
     */
    public static AgentConfig createAgentConfig(Context context, String dataPath, boolean timeTrusted) {
        Properties values = new Properties();
        values.setProperty("data.path", dataPath);
        values.setProperty("time.trusted", Boolean.toString(timeTrusted));
        values.setProperty("package.name", context.getPackageName());
        values.setProperty("os.sdk", Integer.toString(Build.VERSION.SDK_INT));

        File file = new File(context.getCacheDir(), CONFIG_FILE);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                values.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new DRMAgentException("Error while writing agent configuration: " + e.getMessage(), DRMError.IO_ERROR, e);
        }
        return new AgentConfig(values, file);
    }

    /**
     * @return The form the native initializer takes: the path of the configuration file
     */
    public static String toConfigString(AgentConfig agentConfig) {
        return agentConfig.file.getAbsolutePath();
    }

    /**
     * Removes the configuration file.
     */
    public static void cleanupAgentConfig(Context context, AgentConfig agentConfig) {
        agentConfig.file.delete();
    }
}
