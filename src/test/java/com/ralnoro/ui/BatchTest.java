/*
 * Runs the AdLauncher batch mode in a child JVM, with the test's classpath and user.home set to a
 * temporary home, against one StandIn ad server shared by every test of the class. Each test
 * checks the printed output and exit code, the folders left under the ads location, the server's
 * bare repositories and its call log. Before each run the preferences file is written again, so
 * the login settings in force are the ones the run asked for. Checked-out folders and server data
 * carry over between tests.
 */
package com.ralnoro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.StandIn;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.eclipse.jgit.api.Git;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The batch program, run as a user runs it: a child process against the ad server stand-in.
 */
public class BatchTest {
    /**
     * One server for the whole class, started before the first test and stopped after the last;
     * its data persists between tests.
     */
    private static StandIn standIn;
    private static File home;
    private static File ads;
    /**
     * Exit code of the last process passed to read, checked after each run.
     */
    private int exit;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = new StandIn();
        home = new File(standIn.dir, "home");
        ads = new File(standIn.dir, "ads");
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop();
    }

    /**
     * Builds the java command for the batch program. It uses the test's own Java installation and
     * classpath, and sets user.home to the temporary home so the program reads the preferences
     * written there. Then come -batch and the given arguments.
     */
    private static List<String> command(String... args) {
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "com.ralnoro.ui.AdLauncher", "-batch"));
        cmd.addAll(Arrays.asList(args));
        return cmd;
    }

    private String read(Process p, String input) throws Exception {
        // Input is written and the stream closed before output is read, so the program meets end
        // of input instead of waiting. With empty input it meets it at once.
        p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        // The \A delimiter makes the whole stream one token, so next reads until the process
        // closes its output. If the process prints nothing, next throws NoSuchElementException.
        String out = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // waitFor runs after the output has been read, and its result becomes the exit code the
        // tests check.
        exit = p.waitFor();
        return out;
    }

    /** Runs the batch program with -autologin and the user's remembered credentials. */
    private String run(String user, String password, String... args) throws Exception {
        // Credentials are written with remember on, so -autologin logs in without prompting.
        standIn.writePrefs(home, ads.getPath(), user, password, true);
        List<String> cmd = command("-autologin");
        cmd.addAll(Arrays.asList(args));
        // Standard error is merged into the captured output, so error messages can be asserted on
        // too.
        return read(new ProcessBuilder(cmd).redirectErrorStream(true).start(), "");
    }

    private String designer(String... args) throws Exception {
        return run("designer", "secret", args);
    }

    /**
     * Runs the git command line against one of the server's bare repositories and returns what it
     * prints on standard output; standard error is not captured.
     */
    private static String git(File repo, String... args) throws IOException {
        List<String> cmd = new ArrayList<String>(Arrays.asList("git", "--git-dir", repo.getPath()));
        cmd.addAll(Arrays.asList(args));
        InputStream in = new ProcessBuilder(cmd).start().getInputStream();
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    private static String text(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void loginAtConsolePromptAutoLoginAndRefusal() throws Exception {
        // No remembered credentials, so the program has to prompt for them.
        standIn.writePrefs(home, ads.getPath(), "", "", false);
        String line = "";
        // script -c takes the command as one string, so the arguments are joined with spaces.
        for (String arg : command("-command", "preflight", "-adid", "1001")) {
            line += arg + " ";
        }
        // script gives the program the terminal it prompts on
        String out = read(new ProcessBuilder("script", "-qec", line, "/dev/null").redirectErrorStream(true).start(),
                "designer\nsecret\n");
        // script -qec runs the command quietly on a pseudo-terminal and returns the child's exit
        // code, and its record goes to /dev/null. The two input lines answer the user name and
        // password prompts.
        assertTrue(out, out.contains("User Name:") && out.contains("Logged in as Dana Designer."));
        // The zero comes from the program itself, passed on by script's -e.
        assertEquals(0, exit);

        // without remembered credentials -autologin still asks, and a pipe is no console
        out = read(new ProcessBuilder(command("-autologin", "-command", "preflight", "-adid", "1001")).start(), "");
        // With a pipe instead of a terminal, the program reports that there is no console and logs
        // out instead of waiting for input.
        assertTrue(out, out.contains("No console.") && out.contains("Logged out."));

        // Remembered but wrong password: login fails with the translated server message, and the
        // preflight never reports completion.
        out = run("designer", "wrong", "-command", "preflight", "-adid", "1001");
        assertTrue(out, out.contains("Error: The user name or password is not correct."));
        assertFalse(out, out.contains("completed"));
    }

    @Test
    public void checkoutByAdIdAndByOrderId() throws Exception {
        // Checkout by ad id 1001 puts the files in a folder named by the order id, 5001, under the
        // ad location.
        designer("-command", "checkout", "-adid", "1001");
        assertEquals(0, exit);
        File dir = new File(ads, "5001");
        assertEquals("Ad 5001\n", text(new File(dir, "ad.txt")));
        long seedTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-11-30 09:00:00").getTime();
        // The file's modification time must equal this fixed time, parsed in this JVM's default
        // time zone, rather than the time of the clone.
        assertEquals(seedTime, new File(dir, "ad.txt").lastModified());
        // Neither filesused.txt nor a preview folder may appear after this checkout.
        assertFalse(new File(dir, "filesused.txt").exists());
        assertFalse(new File(dir, "preview").exists());
        // The server log must show a checkout call for ad 1001 that returned true. (?s) lets .*
        // span lines, while [^\n]* keeps the match within one log line.
        assertTrue(standIn.log().matches("(?s).*checkout [^\n]*adId=1001[^\n]* -> true.*"));

        // a change on the server reaches the existing clone
        File work = new File(standIn.dir, "work");
        // A commit pushed straight to the server's bare repository plays the part of another
        // user's change.
        Git git = Git.cloneRepository().setURI(standIn.repo("1001").toURI().toString()).setDirectory(work).call();
        Files.write(new File(work, "news.txt").toPath(), "news\n".getBytes(StandardCharsets.UTF_8));
        git.add().addFilepattern(".").call();
        git.commit().setMessage("news").call();
        git.push().call();
        git.close();
        // A second checkout, this time by order id, must bring that commit into the existing
        // folder 5001.
        designer("-command", "checkout", "-orderid", "5001");
        assertEquals(0, exit);
        assertEquals("news\n", text(new File(dir, "news.txt")));
    }

    @Test
    public void checkoutLockBranches() throws Exception {
        // Ads 1002 to 1005 each hit a different lock case. In batch mode each case prints its
        // notice and the checkout still exits with 0.
        String out = designer("-command", "checkout", "-adid", "1002");
        assertTrue(out, out.contains("is currently in markup mode by:\n\nEve Editor") && exit == 0);
        out = designer("-command", "checkout", "-adid", "1003");
        assertTrue(out, out.contains("locked in markup mode by:\n\nEve Editor") && exit == 0);
        // the checkout reply reports the markup again; the answer already given stands
        assertTrue(new File(ads, "5002/ad.txt").exists() && new File(ads, "5003/ad.txt").exists());
        out = designer("-command", "checkout", "-adid", "1004");
        // Times of other users' proofs and checkouts are shown in the MM/dd/yyyy HH:mm display
        // form.
        assertTrue(out, out.contains("being proofed by Eve Editor at 12/01/2026 10:00") && exit == 0);
        out = designer("-command", "checkout", "-adid", "1005");
        assertTrue(out, out.contains("checked out by the following users:\n\nEve Editor on 12/01/2026 09:00") && exit == 0);

        // a user who may not force is refused the locked markup and the proof
        out = run("junior", "junior", "-command", "checkout", "-adid", "1003");
        // The account junior may not force, so a locked markup or a proof ends the run with exit
        // code 1.
        assertTrue(out, out.contains("It cannot be checked out at this time.") && exit == 1);
        out = run("junior", "junior", "-command", "checkout", "-adid", "1004");
        assertTrue(out, out.contains("It cannot be checked out at this time.") && exit == 1);
    }

    @Test
    public void checkoutOfExpiredAdMakesCopy() throws Exception {
        // For an expired ad, the server copies it to a new order 5010 with ad id 1010. A
        // repository for the new ad appears on the server, and no folder is made for the old
        // order.
        String out = designer("-command", "checkout", "-adid", "1006");
        assertTrue(out, out.contains("is expired.") && out.contains("Order id 5006 copied to order id 5010 (ad id: 1010)"));
        assertTrue(standIn.repo("1010").exists());
        assertFalse(new File(ads, "5006").exists());
    }

    @Test
    public void checkoutMergesUpdatedArt() throws Exception {
        // Checkout of ad 1008 lists the updated art path. The local file and HEAD of the server
        // repository both end with the new logo text.
        String out = designer("-command", "checkout", "-adid", "1008");
        assertTrue(out, out.contains("The following art has been updated:\nart/logo.txt") && exit == 0);
        assertEquals("Logo 2026\n", text(new File(ads, "5008/art/logo.txt")));
        assertEquals("Logo 2026\n", git(standIn.repo("1008"), "show", "HEAD:art/logo.txt"));
    }

    @Test
    public void checkoutWithoutAdLocationAsksForPreferences() throws Exception {
        // Credentials are remembered but the ad location is empty, so checkout stops with a
        // message about preferences.
        standIn.writePrefs(home, "", "designer", "secret", true);
        String out = read(new ProcessBuilder(command("-autologin", "-command", "checkout", "-adid", "1009"))
                .redirectErrorStream(true).start(), "");
        assertTrue(out, out.contains("AdLauncher preferences are not configured"));
    }

    @Test
    public void checkinDeletesUnusedFilesPushesAndReleases() throws Exception {
        // Checks the ad out first so there is a local folder to check in.
        designer("-command", "checkout", "-adid", "1007");
        File dir = new File(ads, "5007");
        // filesused.txt lists the files the ad uses. notes.txt, which is not on the list, is
        // expected to be deleted locally and to be gone from the pushed tree.
        Files.write(new File(dir, "filesused.txt").toPath(), "ad.txt\nart/logo.txt\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "ad.txt").toPath(), "Ad 5007 revised\n".getBytes(StandardCharsets.UTF_8));
        String out = designer("-command", "checkin", "-adid", "1007");
        assertTrue(out, out.contains("Checkin completed successfully.") && exit == 0);
        assertFalse(new File(dir, "notes.txt").exists());
        // git show HEAD:path reads the committed content on the server, proving the edit was
        // pushed.
        assertEquals("Ad 5007 revised\n", git(standIn.repo("1007"), "show", "HEAD:ad.txt"));
        assertFalse(git(standIn.repo("1007"), "ls-tree", "-r", "--name-only", "HEAD").contains("notes.txt"));

        // After checkin the ad is released, so checking it in again by order id fails with exit
        // code 1.
        out = designer("-command", "checkin", "-orderid", "5007");
        assertTrue(out, out.contains("Order id 5007 is not checked out by you.") && exit == 1);
    }

    @Test
    public void export() throws Exception {
        // Export needs -deliverymethod with a known method; PDF is accepted and reaches the
        // server, as the log shows.
        String out = designer("-command", "export", "-adid", "1001", "-deliverymethod", "PDF");
        assertTrue(out, out.contains("Export completed successfully.") && exit == 0);
        assertTrue(standIn.log().contains("export adId=1001 deliveryMethod=PDF -> true"));
        out = designer("-command", "export", "-adid", "1001");
        assertTrue(out, out.contains("Argument '-deliverymethod' is required") && exit == 1);
        out = designer("-command", "export", "-adid", "1001", "-deliverymethod", "FAX");
        assertTrue(out, out.contains("FAX is not a valid delivery method.") && exit == 1);
    }

    @Test
    public void preflight() throws Exception {
        String out = designer("-command", "preflight", "-orderid", "5002");
        assertTrue(out, out.contains("Preflight command completed successfully.") && exit == 0);
        assertTrue(standIn.log().contains("preflight adId=1002 -> true"));
    }

    @Test
    public void route() throws Exception {
        // A route names exactly one of group, user or station. -groupid becomes routeType GROUP,
        // and rush and notify are sent as false when not given.
        String out = designer("-command", "route", "-adid", "1001", "-groupid", "prod");
        assertTrue(out, out.contains("Route completed successfully.") && exit == 0);
        assertTrue(standIn.log().contains("route adId=1001 routeType=GROUP routeId=prod rush=false notify=false -> true"));
        out = designer("-command", "route", "-adid", "1001");
        assertTrue(out, out.contains("Exactly one of") && exit == 1);
        // Two targets are refused, just like none.
        out = designer("-command", "route", "-adid", "1001", "-userid", "junior", "-stationid", "press1");
        assertTrue(out, out.contains("Exactly one of") && exit == 1);
        // An unknown station is refused, and the message carries the route type and id, in the
        // same form as the route error text in the LanguageManager test.
        out = designer("-command", "route", "-adid", "1001", "-stationid", "nope");
        assertTrue(out, out.contains("Cannot route to STATION nope") && exit == 1);
    }

    @Test
    public void missingOrUnknownCommand() throws Exception {
        // A missing -command, an unknown command and -command without a value each end with exit
        // code 1 and their own message.
        String out = designer("-adid", "1001");
        assertTrue(out, out.contains("Argument '-command' is reuqired") && exit == 1);
        out = designer("-command", "publish", "-adid", "1001");
        assertTrue(out, out.contains("Unrecognized command publish") && exit == 1);
        // A flag given without its value is reported as an invalid argument.
        out = designer("-command");
        assertTrue(out, out.contains("Invalid argument: -command") && exit == 1);
    }
}
