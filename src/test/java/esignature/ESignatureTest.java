/*
 * Drives ESignature.main end to end over HTTPS. The setup launches EsignatureService.java as a
 * separate JVM on a free port and waits until it accepts connections. It then trusts the keystore
 * that process makes, writes ESignature.inf, and makes a JPEG for checks to point at. Each test
 * writes Big5 check files, calls main through run, and asserts on the log lines that call
 * appended, on keys read back from the check file, and on the files the service keeps per
 * TransactionID in received. All tests share one service, its registered devices and one temporary
 * folder, so each test uses its own hardware id and file names.
 */
package esignature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs ESignature.main as a till does, against the e-signature stand-in of stubs/ started in its
 * own process, with /usr/gm/global/ESignature.inf pointing at it (restored afterwards).
 */
public class ESignatureTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static final File INF = new File("/usr/gm/global/ESignature.inf");
    static byte[] savedInf;
    static Process service;
    static File received;
    static File jpeg;

    @BeforeClass
    public static void startService() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // service can bind that number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File keystore = new File(tmp.getRoot(), "stub.p12");
        File output = new File(tmp.getRoot(), "service.out");
        received = new File(tmp.getRoot(), "received");
        // Runs the single source file with this JVM's java launcher, passing port, keystore and
        // received folder; its output and errors both go to service.out.
        service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/EsignatureService.java",
                String.valueOf(port), keystore.getPath(), received.getPath())
                .redirectErrorStream(true).redirectOutput(output).start();
        boolean up = false;
        // Tries to connect up to 300 times, 100 ms apart (about 30 seconds), and stops early if
        // the service process has exited.
        for (int i = 0; i < 300 && !up && service.isAlive(); i++) {
            try (Socket s = new Socket("localhost", port)) {
                up = true;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        // On failure the assertion message is the service's own output, such as a keytool or
        // compile error.
        assertTrue(new String(Files.readAllBytes(output.toPath())), up);
        // The keystore the service creates also serves as trust store, so the HTTPS calls main
        // makes in this JVM accept its self-signed certificate; these must be set before the first
        // TLS connection, since the default SSL context is built only once.
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        // A null saved value means the file did not exist, so stopService deletes it instead of
        // restoring it.
        savedInf = INF.exists() ? Files.readAllBytes(INF.toPath()) : null;
        INF.getParentFile().mkdirs();
        Files.write(INF.toPath(), ("url_string=https://localhost:" + port + "\nclientName=F&B POS\nclientType=POS\n"
                + "softwareVersion=1.0\nhardwareId=FOLDER-HW\n").getBytes("ISO-8859-1"));

        jpeg = new File(tmp.getRoot(), "signature.jpg");
        // A new TYPE_INT_RGB image is all black; it only has to be a readable JPEG.
        ImageIO.write(new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
    }

    @AfterClass
    public static void stopService() throws IOException {
        // Stopping the process discards the devices and checks it held in memory.
        service.destroy();
        if (savedInf == null) {
            Files.deleteIfExists(INF.toPath());
        } else {
            Files.write(INF.toPath(), savedInf);
        }
    }

    /** Calls main as a till does and returns what the call appended to the monthly log. */
    static String run(String... args) throws Exception {
        // The log is named for the current year and month and sits in the working directory;
        // length is 0 while it does not exist, so the first call returns the whole file.
        File log = new File("esignature_log_" + new SimpleDateFormat("yyyyMM").format(new Date()) + ".txt");
        int before = (int) log.length();
        ESignature.main(args);
        byte[] all = Files.readAllBytes(log.toPath());
        // Only bytes past the old length are decoded, so lines from earlier calls are excluded.
        return new String(all, before, all.length - before, "UTF-8");
    }

    /** Writes a check file in Big5, as a till does. */
    static File check(File folder, String name, String hardwareId, String imagePath, String reason) throws IOException {
        File file = new File(folder, name);
        // No TransactionID is written here; the tests read it back after main has posted the
        // check.
        Files.write(file.toPath(), ("HardwareId=" + hardwareId + "\nCheckNo=1001\nRoomNo=808\nOutletId=OUT1\n"
                + "PaymentCode=ROOM\nMealPeriod=DIN\nCheckAmount=1280.00\nImagePath=" + imagePath + "\nStatus=1\n"
                + "Reason=" + reason + "\nCloseDateTime=20261217120000\nTransactionDate=20261217\n").getBytes("Big5"));
        return file;
    }

    /**
     * Properties.load on a stream decodes ISO-8859-1, which is enough for the ASCII values read
     * here; an absent key gives null.
     */
    static String property(File file, String key) throws IOException {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        return p.getProperty(key);
    }

    @Test
    public void badArgumentsEndInOneLogLine() throws Exception {
        String log = run("-i");
        // Each failure is a single line: a 14-digit timestamp, then the message.
        assertTrue(log, log.matches("\\d{14} - Arguments not match\n"));
        log = run("-i", "no/such/check.txt");
        assertTrue(log, log.matches("\\d{14} - no/such/check.txt not exist\n"));
    }

    @Test
    public void postRegistersUploadsOnceAndKeepsBig5Text() throws Exception {
        // Reason mixes Big5 characters with &, < and > so the assertions below can check both
        // decoding and XML escaping.
        File file = check(tmp.getRoot(), "post.txt", "POST-HW", jpeg.getPath(), "簽名 & <測試>");
        String log = run("-i", file.getPath());
        assertTrue(log, log.contains("Registration Sucess.") && log.contains("Signature Upload Success."));
        String id = property(file, "TransactionID");
        // ISO-8859-1 maps each byte to one char, so the binary PDF always decodes.
        assertTrue(Files.readString(new File(received, id + ".pdf").toPath(), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        // readString decodes UTF-8 and throws on malformed input, so this also requires the stored
        // XML body to be UTF-8.
        assertTrue(Files.readString(new File(received, id + ".xml").toPath()).contains("<Reason>簽名 &amp; &lt;測試&gt;</Reason>"));

        // On the second run the device is already registered and the file carries a TransactionID,
        // so nothing goes to upload and the id is kept.
        log = run("-i", file.getPath());
        assertTrue(log, log.contains("Sign In Sucess.") && log.contains("Signature have been uploaded before."));
        assertFalse(log, log.contains("method=upload"));
        assertEquals(id, property(file, "TransactionID"));
    }

    @Test
    public void releaseRemovesTheCheckOnceAndLogsAnUnknownOne() throws Exception {
        File file = check(tmp.getRoot(), "release.txt", "RELEASE-HW", jpeg.getPath(), "OK");
        run("-i", file.getPath());
        String id = property(file, "TransactionID");
        String log = run("-r", file.getPath());
        assertTrue(log, log.contains("Signature Release Success."));
        // The service deletes both stored files when the void succeeds.
        assertEquals("1", property(file, "released"));
        assertFalse(new File(received, id + ".xml").exists() || new File(received, id + ".pdf").exists());

        File unknown = check(tmp.getRoot(), "unknown.txt", "RELEASE-HW", jpeg.getPath(), "OK");
        // The service answers 404 to a void for an id it does not hold.
        Files.write(unknown.toPath(), "TransactionID=NO-SUCH-CHECK\n".getBytes("Big5"), StandardOpenOption.APPEND);
        log = run("-r", unknown.getPath());
        assertTrue(log, log.contains("Server returned HTTP response code: 404, \"Not Found\""));
        assertNull(property(unknown, "released"));
    }

    @Test
    public void folderPostsAndReleasesOnlyRetryFiles() throws Exception {
        // Posted first so that its TransactionID is stored and a copy of the file can be released
        // from the folder.
        File earlier = check(tmp.getRoot(), "earlier.txt", "FOLDER-HW", jpeg.getPath(), "OK");
        run("-i", earlier.getPath());
        File folder = tmp.newFolder("retry");
        File post1 = check(folder, "retry_post_01", "FOLDER-HW", jpeg.getPath(), "OK");
        File post2 = check(folder, "retry_post_02", "FOLDER-HW", jpeg.getPath(), "OK");
        File rel = new File(folder, "retry_rel_01");
        Files.copy(earlier.toPath(), rel.toPath());
        // Its name lacks the retry_ prefix, so -a must leave its bytes unchanged.
        File other = check(folder, "other_post_01", "FOLDER-HW", jpeg.getPath(), "OK");
        byte[] otherBefore = Files.readAllBytes(other.toPath());

        run("-a", folder.getPath());
        assertTrue(new File(received, property(post1, "TransactionID") + ".pdf").exists());
        assertTrue(new File(received, property(post2, "TransactionID") + ".pdf").exists());
        assertEquals("1", property(rel, "released"));
        assertFalse(new File(received, property(earlier, "TransactionID") + ".xml").exists());
        assertArrayEquals(otherBefore, Files.readAllBytes(other.toPath()));
    }

    @Test
    public void checkWithoutItsImageIsRefused() throws Exception {
        File file = check(tmp.getRoot(), "noimage.txt", "NOIMAGE-HW", new File(tmp.getRoot(), "missing.jpg").getPath(), "OK");
        String log = run("-i", file.getPath());
        // The 406 comes from the service's upload check, which refuses a DocData that is not
        // base64 text starting with %PDF.
        assertTrue(log, log.contains("missing.jpg not exist") && log.contains("406, \"Not Acceptable\""));
        assertNull(property(file, "TransactionID"));
    }
}
