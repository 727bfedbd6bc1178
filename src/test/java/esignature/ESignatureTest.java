package esignature;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class ESignatureTest {

    /** Calls main as a till does and returns what the call appended to the monthly log. */
    static String run(String... args) throws Exception {
        File log = new File("esignature_log_" + new SimpleDateFormat("yyyyMM").format(new Date()) + ".txt");
        int before = log.exists() ? Files.readAllBytes(log.toPath()).length : 0;
        ESignature.main(args);
        byte[] all = Files.readAllBytes(log.toPath());
        return new String(all, before, all.length - before, "UTF-8");
    }

    @Test
    public void badArgumentsEndInOneLogLine() throws Exception {
        String log = run("-i");
        assertTrue(log, log.matches("\\d{14} - Arguments not match\n"));
        log = run("-i", "no/such/check.txt");
        assertTrue(log, log.matches("\\d{14} - no/such/check.txt not exist\n"));
    }
}
