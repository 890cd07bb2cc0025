package android.device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the device maker's framework class android.device.DeviceManager (part of the
 * device firmware; not available). Settings are what this machine has:
 * <ul>
 * <li>{@code File-<path>}: the text of that file (trimmed), "" when it does not exist; setting
 * writes the file.</li>
 * <li>{@code System-<name>} and any other key: the Java system property of that name (the user
 * gives them with -D or System.setProperty), "" when unset; setting sets it.</li>
 * </ul>
 * Installing applications is not possible here: installApplication answers false.
 */
public class DeviceManager {
    private static final String FILE = "File-";
    private static final String SYSTEM = "System-";

    public DeviceManager() {
    }

    public String getSettingProperty(String key) {
        if (key.startsWith(FILE)) {
            File f = new File(key.substring(FILE.length()));
            try {
                return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim() : "";
            } catch (IOException e) {
                return "";
            }
        }
        return System.getProperty(name(key), "");
    }

    public boolean setSettingProperty(String key, String value) {
        if (key.startsWith(FILE)) {
            try (FileOutputStream out = new FileOutputStream(key.substring(FILE.length()))) {
                out.write(value.getBytes(StandardCharsets.UTF_8));
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        System.setProperty(name(key), value);
        return true;
    }

    /** The device serial number: the system property ro.serialno, "" when unset. */
    public String getDeviceId() {
        return System.getProperty("ro.serialno", "");
    }

    public boolean installApplication(String apkPath) {
        return false;
    }

    private static String name(String key) {
        return key.startsWith(SYSTEM) ? key.substring(SYSTEM.length()) : key;
    }
}
