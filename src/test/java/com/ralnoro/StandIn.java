package com.ralnoro;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: runs the ad server stand-in (stubs/adserver.py) on a free port of this machine,
 * with its data in a temporary folder.
 */
public class StandIn {
    public final File dir;
    public final String url;
    private final Process process;

    public StandIn() throws Exception {
        dir = Files.createTempDirectory("adserver").toFile();
        File log = new File(dir, "stub.log");
        process = new ProcessBuilder("python3", "stubs/adserver.py", "--port", "0", "--data", new File(dir, "data").getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        Matcher m = Pattern.compile("listening on (\\d+)").matcher("");
        for (int i = 0; i < 300 && !m.reset(log()).find(); i++) {
            Thread.sleep(100);
        }
        url = "http://127.0.0.1:" + m.group(1);
    }

    /** What the stand-in has printed: one line a call. */
    public String log() throws IOException {
        return new String(Files.readAllBytes(new File(dir, "stub.log").toPath()), StandardCharsets.UTF_8);
    }

    /** The bare repository of an ad. */
    public File repo(String adId) {
        return new File(dir, "data/repos/" + adId + ".git");
    }

    public void stop() {
        process.destroy();
    }

    /**
     * Writes a preferences file under home/.adlauncher with this stand-in's URL, an ad location
     * and remembered credentials.
     */
    public void writePrefs(File home, String adLocation, String userName, String password, boolean remember) throws IOException {
        Properties props = new Properties();
        props.setProperty("webServerURL", url);
        props.setProperty("adLocation", adLocation);
        props.setProperty("userName", userName);
        props.setProperty("password", password);
        props.setProperty("rememberMe", String.valueOf(remember));
        new File(home, ".adlauncher").mkdirs();
        OutputStream out = new FileOutputStream(new File(home, ".adlauncher/preferences.properties"));
        props.store(out, null);
        out.close();
    }
}
