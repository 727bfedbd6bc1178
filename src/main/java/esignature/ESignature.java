/*
 * Runs as a command-line client that takes a properties file, or a folder of them, and reports
 * each one to an HTTPS REST service, then records the result back into the same file. main chooses
 * a mode from the first argument: -i posts one file, -a scans a folder and -r releases one file.
 * It loads the service settings from a fixed .inf properties file into static fields of Global and
 * hands off to eSignature_i, eSignature_a or eSignature_r. Each mode first calls
 * webService_validate and then signIn or register, depending on the reply code, before it uploads
 * with webService_uploadSigned (which turns the referenced image into a Base64 PDF) or voids with
 * webService_destroy. Replies come back through Global.replyValue, which the XML walkers set, and
 * through keys appended to the input file: TransactionID after an upload and released=1 after a
 * void, which later runs check so finished work is skipped. Progress and errors go as timestamped
 * lines to a monthly log file in the working directory.
 */
package esignature;

import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.codec.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All members are static, and calls share state through Global and the document field, so main
 * runs the steps one after another in a single sequence.
 */
public class ESignature {

    /**
     * Holds the most recently parsed server reply; validate, register and upload each overwrite it
     * with their own parse just before walking it, so its content means something only during that
     * walk.
     */
    static Document document;

    /**
     * Expects exactly two arguments, a mode flag and a path. Each failure found here writes one
     * log line, closes the log and ends main by returning, so the process ends without a distinct
     * exit status for these cases.
     */
    public static void main(String args[]) {

        // output_file is opened only in the -i and -r modes; in -a mode it stays null and
        // eSignature_a opens a separate writer for each matching file.
        BufferedWriter output_file = null, log_file;

        try {

            Date now = new Date();
            // The six-digit year-and-month stamp gives one log file per month, and the true
            // argument to FileWriter appends, so all runs within the same month add to one file.
            String month = new SimpleDateFormat("yyyyMM").format(now);
            log_file = new BufferedWriter(new FileWriter("./esignature_log_" + month + ".txt", true));

        } catch (IOException e) {

            // If the log cannot be opened there is nowhere to report anything, so the program
            // stops without output.
            return;

        }

        try {

            // args[0] selects the mode and args[1] is the path, so any other argument count is
            // rejected before either is read.
            if (args.length != 2) {

                Date now = new Date();
                String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                log += " - Arguments not match\n";
                log_file.write(log);
                log_file.close();
                return;

            }

            // Stored globally because eSignature_i and eSignature_r read the input path from
            // Global rather than receiving it as a parameter.
            Global.input_path = args[1];

            // This check only tests existence, which suits both a file and a folder; whether it is
            // the right kind for the chosen mode is checked inside each mode branch.
            if (!new File(Global.input_path).exists()) {

                Date now = new Date();
                String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                log += " - " + Global.input_path + " not exist\n";
                log_file.write(log);
                log_file.close();
                return;

            }

            // The settings file is required before any mode is chosen, since every mode needs
            // url_string from it and -a mode also takes its hardware id from it.
            if (!new File("/usr/gm/global/ESignature.inf").exists()) {

                Date now = new Date();
                String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                log += " - /usr/gm/global/ESignature.inf not exist\n";
                log_file.write(log);
                log_file.close();
                return;

            }

            Properties p = new Properties();
            // Properties.load parses key=value lines as ISO-8859-1. p supplies url_string,
            // clientName, clientType and softwareVersion for all modes, and hardwareId for -a
            // mode.
            p.load(new FileInputStream("/usr/gm/global/ESignature.inf"));

            // Each of the three branches sets Global.hardwareId and Global.mode; the dispatch
            // below relies on both being set, and any other flag ends the run.
            if ("-i".equals(args[0])) { //single posting

                if (!new File(Global.input_path).isFile()) {

                    Date now = new Date();
                    String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                    log += " - " + Global.input_path + " is not a file\n";
                    log_file.write(log);
                    log_file.close();
                    return;

                }

                // Opens the input file itself for appending, encoded as BIG5, so results such as a
                // TransactionID line are added after the existing content. The file is then read
                // as properties through a separate stream.
                output_file = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(args[1], true), "BIG5"));

                Properties p2 = new Properties();
                try (FileInputStream file_in = new FileInputStream(Global.input_path)) {
                    p2.load(file_in);
                }

                // In -i and -r modes the hardware id comes from the input file's HardwareId key
                // (capital H); a missing key leaves it null, which is then sent as the request
                // header value.
                Global.hardwareId = p2.getProperty("HardwareId");

                // Global.mode is tested again below, both to dispatch and to decide whether
                // output_file needs closing.
                Global.mode = "i";

            } else if ("-a".equals(args[0])) {  //folder searching

                if (!new File(Global.input_path).isDirectory()) {

                    Date now = new Date();
                    String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                    log += " - " + Global.input_path + " is not a folder\n";
                    log_file.write(log);
                    log_file.close();
                    return;

                }

                // In -a mode the id comes from the settings file's hardwareId key (lowercase h),
                // so the same id is used for every file found in the folder.
                Global.hardwareId = p.getProperty("hardwareId");

                Global.mode = "a";

            } else if ("-r".equals(args[0])) {  //single releasing

                if (!new File(Global.input_path).isFile()) {

                    Date now = new Date();
                    String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                    log += " - " + Global.input_path + " is not a file\n";
                    log_file.write(log);
                    log_file.close();
                    return;

                }

                // Same append-mode BIG5 writer as the -i branch; webService_destroy writes
                // released=1 through it when the void succeeds.
                output_file = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(args[1], true), "BIG5"));

                Properties p2 = new Properties();
                try (FileInputStream file_in = new FileInputStream(Global.input_path)) {
                    p2.load(file_in);
                }

                Global.hardwareId = p2.getProperty("HardwareId");

                Global.mode = "r";

            } else {   //unknow mode

                // Reached when the first argument is none of -i, -a or -r; the run is logged as an
                // argument mismatch and ends.
                Date now = new Date();
                String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                log += " - Arguments not match\n";
                log_file.write(log);
                log_file.close();
                return;

            }

            // getProperty returns null when url_string is missing, so the length call on the next
            // line throws, and the outer catch logs the NullPointerException message.
            Global.url_string = p.getProperty("url_string");
            // Adds a trailing slash when there is none, so the relative paths such as
            // rest/fb/client/validate can be appended directly. An empty value makes substring
            // receive index -1 and throw, which the outer catch logs.
            if (!Global.url_string.substring(Global.url_string.length() - 1).equals("/")) {

                Global.url_string += "/";

            }

            // These three values appear only in the register request; a missing key leaves null,
            // which escapeXml writes as the text null.
            Global.clientName = p.getProperty("clientName");
            Global.clientType = p.getProperty("clientType");
            Global.softwareVersion = p.getProperty("softwareVersion");

            // Each mode logs its start with the input path before the work runs, so every run in
            // the monthly log is bracketed by a start line and the exit line below.
            if ("i".equals(Global.mode)) {  //single posting

                Date now = new Date();
                String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                log += " - \"Single Posting\" Mode Start: " + Global.input_path + "\n";
                log_file.write(log);

                eSignature_i(output_file, log_file);

            } else if ("a".equals(Global.mode)) {  //folder searching

                Date now = new Date();
                String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                log += " - \"Folder Searching\" Mode Start: " + Global.input_path + "\n";
                log_file.write(log);

                eSignature_a(log_file);

            } else if ("r".equals(Global.mode)) {  //single releasing

                Date now = new Date();
                String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                log += " - \"Single Releasing\" Mode Start: " + Global.input_path + "\n";
                log_file.write(log);

                eSignature_r(output_file, log_file);

            }

            // Logged after the mode method returns, whether that method succeeded or logged its
            // own failure, because those methods catch their exceptions.
            Date now = new Date();
            String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
            log += " - Program Exit: " + Global.input_path + "\n";
            log_file.write(log);
            log_file.close();

            // output_file is null in -a mode. In the other modes, closing it flushes the buffered
            // BIG5 writer, so a TransactionID or released line reaches the disk only here.
            if (!"a".equals(Global.mode)) {

                output_file.close();

            }

        } catch (Exception e) {

            // Catches anything thrown above, including a NullPointerException from a missing
            // setting. It logs the message and closes the log, and ignores any error while doing
            // so.
            try {

                Date now = new Date();
                String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                log += " - " + e.getMessage() + "\n";
                log_file.write(log);

                log_file.close();

            } catch (IOException ioe) {

            }

            return;

        }

    }

    //<editor-fold defaultstate="collapsed" desc="single posting">   
    //
    //single posting
    //
    public static void eSignature_i(BufferedWriter output_file, BufferedWriter log_file) {

        // Handshake shared by all three modes: validate first; a CIV reply leads to signIn, CNR to
        // register, and any other reply, including ERR from a failed call, ends the run. The input
        // file is touched only after the handshake succeeds.
        try {

            String sReturn = webService_validate(log_file);

            // webService_signIn returns only OK or ERR, so only ERR needs checking here.
            if ("CIV".equals(sReturn)) {

                sReturn = webService_signIn(log_file);

                if ("ERR".equals(sReturn)) {

                    Date now = new Date();
                    String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                    log += " - Sign In Failed.\n";
                    log_file.write(log);

                    return;

                } else {

                    Date now = new Date();
                    String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                    log += " - Sign In Sucess.\n";
                    log_file.write(log);

                }

            } else if ("CNR".equals(sReturn)) {

                // Register's result is the raw EsResponseType text. ERR, SNR and COL count as
                // failure, and any other text, including codes not listed here, is treated as
                // success.
                sReturn = webService_register(log_file);

                if ("ERR".equals(sReturn) || "SNR".equals(sReturn) || "COL".equals(sReturn)) {

                    Date now = new Date();
                    String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                    log += " - Registration Failed.\n";
                    log_file.write(log);

                    return;

                } else {

                    Date now = new Date();
                    String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                    log += " - Registration Sucess.\n";
                    log_file.write(log);

                }

            } else {

                Date now = new Date();
                String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                log += " - Validation Failed.\n";
                log_file.write(log);

                return;

            }

            // Reloads the file rather than reusing main's p2, and it runs after the handshake;
            // either way, a TransactionID written by an earlier run is what decides the next step.
            Properties p = new Properties();
            try (FileInputStream file_in = new FileInputStream(Global.input_path)) {
                p.load(file_in);
            }

            String TransactionID = p.getProperty("TransactionID");

            // A present TransactionID marks an earlier successful upload, so each file is uploaded
            // once; running -i again on the same file only logs that and returns.
            if (TransactionID == null) {

                // On success webService_uploadSigned appends a TransactionID line to output_file,
                // which is this same input file; the write stays buffered until main closes
                // output_file.
                sReturn = webService_uploadSigned(Global.input_path, output_file, log_file);

                if ("ERR".equals(sReturn)) {

                    Date now = new Date();
                    String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                    log += " - Signature Upload Failed.\n";
                    log_file.write(log);

                    return;

                } else {

                    Date now = new Date();
                    String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                    log += " - Signature Upload Success.\n";
                    log_file.write(log);

                }

            } else {

                Date now = new Date();
                String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                log += " - Signature have been uploaded before.\n";
                log_file.write(log);

            }

        } catch (Exception e) {

            // Exceptions here come mostly from reloading the input file, because the web-service
            // calls catch their own; the message is logged and control returns to main, which
            // still logs the exit.
            try {

                Date now = new Date();
                String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                log += " - " + e.getMessage() + "\n";
                log_file.write(log);

            } catch (IOException ioe) {
            }

            return;

        }

    }
    //</editor-fold>   

    //<editor-fold defaultstate="collapsed" desc="single releasing">   
    //
    //single releasing
    //
    public static void eSignature_r(BufferedWriter output_file, BufferedWriter log_file) {

        // Same validate, then signIn or register, handshake as eSignature_i; a failure at any step
        // is logged and ends the release.
        try {

            String sReturn = webService_validate(log_file);

            if ("CIV".equals(sReturn)) {

                sReturn = webService_signIn(log_file);

                if ("ERR".equals(sReturn)) {

                    Date now = new Date();
                    String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                    log += " - Sign In Failed.\n";
                    log_file.write(log);

                    return;

                } else {

                    Date now = new Date();
                    String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                    log += " - Sign In Sucess.\n";
                    log_file.write(log);

                }

            } else if ("CNR".equals(sReturn)) {

                sReturn = webService_register(log_file);

                if ("ERR".equals(sReturn) || "SNR".equals(sReturn) || "COL".equals(sReturn)) {

                    Date now = new Date();
                    String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                    log += " - Registration Failed.\n";
                    log_file.write(log);

                    return;

                } else {

                    Date now = new Date();
                    String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                    log += " - Registration Sucess.\n";
                    log_file.write(log);

                }

            } else {

                Date now = new Date();
                String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                log += " - Validation Failed.\n";
                log_file.write(log);

                return;

            }

            // A released key is appended by webService_destroy after a successful release.
            Properties p = new Properties();
            try (FileInputStream file_in = new FileInputStream(Global.input_path)) {
                p.load(file_in);
            }

            // Any value counts, even an empty one, because the test is only for presence;
            // getProperty returns an empty string, not null, for a line such as released=.
            String released = p.getProperty("released");

            if (released == null) {

                // webService_destroy reads TransactionID from the same file; a file that was never
                // uploaded has none, so that call logs an exception and returns ERR.
                sReturn = webService_destroy(Global.input_path, output_file, log_file);

                if ("ERR".equals(sReturn)) {

                    Date now = new Date();
                    String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                    log += " - Signature Release Failed.\n";
                    log_file.write(log);

                    return;

                } else {

                    Date now = new Date();
                    String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                    log += " - Signature Release Success.\n";
                    log_file.write(log);

                }

            } else {

                Date now = new Date();
                String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                log += " - Signature have been released before.\n";
                log_file.write(log);

            }

        } catch (Exception e) {

            try {

                Date now = new Date();
                String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                log += " - " + e.getMessage() + "\n";
                log_file.write(log);

            } catch (IOException ioe) {
            }

            return;

        }

    }
    //</editor-fold>   

    //<editor-fold defaultstate="collapsed" desc="folder searching">   
    //
    //folder searching
    //
    public static void eSignature_a(BufferedWriter log_file) {

        // A single writer variable is reused for the matching files; each writer is opened and
        // closed within its loop pass, so each file's appended line is flushed before the next
        // file.
        BufferedWriter output_file = null;

        try {

            String sReturn = webService_validate(log_file);

            if ("CIV".equals(sReturn)) {

                sReturn = webService_signIn(log_file);

                if ("ERR".equals(sReturn)) {

                    Date now = new Date();
                    String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                    log += " - Sign In Failed.\n";
                    log_file.write(log);

                    return;

                } else {

                    Date now = new Date();
                    String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                    log += " - Sign In Sucess.\n";
                    log_file.write(log);

                }

            } else if ("CNR".equals(sReturn)) {

                sReturn = webService_register(log_file);

                if ("ERR".equals(sReturn) || "SNR".equals(sReturn) || "COL".equals(sReturn)) {

                    Date now = new Date();
                    String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                    log += " - Registration Failed.\n";
                    log_file.write(log);

                    return;

                } else {

                    Date now = new Date();
                    String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                    log += " - Registration Sucess.\n";
                    log_file.write(log);

                }

            } else {

                Date now = new Date();
                String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                log += " - Validation Failed.\n";
                log_file.write(log);

                return;

            }

            File folder = new File(Global.input_path);
            // listFiles returns null if the path cannot be listed, and the loop then throws; the
            // catch logs it. The order in which files are visited follows listFiles, which has no
            // defined order.
            File[] listOfFiles = folder.listFiles();

            for (File file : listOfFiles) {
                // Name rule: longer than ten characters and starting with retry. The character at
                // index 5 is never compared, so retry_post_001 matches the post branch through
                // substring(6, 10), and retry_rel_001 matches the release branch through
                // substring(6, 9).
                if (file.isFile() && file.getName().length() > 10 && file.getName().substring(0, 5).equals("retry")) { // prefix of "retry" for all files

                    // Names that pass the retry test but match neither post nor rel at index 6 are
                    // skipped without a log line.
                    if (file.getName().substring(6, 10).equals("post")) {  // do signature posting

                        Properties p = new Properties();
                        try (FileInputStream file_in = new FileInputStream(file.getAbsoluteFile())) {
                            // An exception while loading any one file escapes to the outer catch
                            // and ends the whole folder scan, whereas failures inside the
                            // web-service calls only mark that file as failed.
                            p.load(file_in);
                        }

                        String TransactionID = p.getProperty("TransactionID");

                        // Files that already carry a TransactionID are passed over without a log
                        // line, so a folder can be rescanned repeatedly and only the unfinished
                        // posts are sent.
                        if (TransactionID == null) {

                            // Opened only when an upload is needed, in append mode as BIG5, and
                            // closed after the call, so the TransactionID line is on disk before
                            // the next file is processed.
                            output_file = new BufferedWriter(new OutputStreamWriter(
                                    new FileOutputStream(file.getAbsoluteFile().getPath(), true), "BIG5"));

                            Date now = new Date();
                            String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                            log += " - Posting: " + file.getAbsoluteFile().getPath() + ".\n";
                            log_file.write(log);

                            // Uses the absolute path of each file rather than Global.input_path,
                            // which in this mode holds the folder.
                            sReturn = webService_uploadSigned(file.getAbsoluteFile().getPath(), output_file, log_file);

                            if ("ERR".equals(sReturn)) {

                                now = new Date();
                                log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                                log += " - Signature Upload Failed. Path: " + file.getAbsoluteFile().getPath() + "\n";
                                log_file.write(log);

                            } else {

                                now = new Date();
                                log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                                log += " - Signature Upload Success. Path: " + file.getAbsoluteFile().getPath() + "\n";
                                log_file.write(log);

                            }

                            output_file.close();

                        }

                    } else if (file.getName().substring(6, 9).equals("rel")) {  // do signature release

                        Properties p = new Properties();
                        try (FileInputStream file_in = new FileInputStream(file.getAbsoluteFile())) {
                            p.load(file_in);
                        }

                        String released = p.getProperty("released");

                        if (released == null) {

                            // Same per-file append writer as the post branch; webService_destroy
                            // writes released=1 through it on a 200 reply, and the close after the
                            // call flushes that line.
                            output_file = new BufferedWriter(new OutputStreamWriter(
                                    new FileOutputStream(file.getAbsoluteFile().getPath(), true), "BIG5"));

                            Date now = new Date();
                            String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                            log += " - Releasing: " + file.getAbsoluteFile().getPath() + ".\n";
                            log_file.write(log);

                            sReturn = webService_destroy(file.getAbsoluteFile().getPath(), output_file, log_file);

                            if ("ERR".equals(sReturn)) {

                                now = new Date();
                                log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                                log += " - Signature Release Failed. Path: " + file.getAbsoluteFile().getPath() + "\n";
                                log_file.write(log);

                            } else {

                                now = new Date();
                                log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                                log += " - Signature Release Success. Path: " + file.getAbsoluteFile().getPath() + "\n";
                                log_file.write(log);

                            }

                            output_file.close();

                        }

                    }

                }
            }

        } catch (Exception e) {

            try {

                Date now = new Date();
                String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                log += " - " + e.getMessage() + "\n";
                log_file.write(log);

            } catch (IOException ioe) {
            }

            return;

        }

    }
    //</editor-fold>   

    //<editor-fold defaultstate="collapsed" desc="validate">
    public static String webService_validate(BufferedWriter log_file) {

        // tempoutput is declared outside the try so the catch can delete a reply file that was
        // created before the failure.
        File tempoutput = null;
        String sReturn = "";

        try {

            // The log line is built now but written only after the request is sent, so a
            // connection failure logs the exception message rather than this line.
            Date now = new Date();
            String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
            log += " - Package Sent: method=validate;HardwareId=" + Global.hardwareId + ";\n";

            URL url = new URL(Global.url_string + "rest/fb/client/validate");
            // The cast expects url_string to use https; an http URL gives a different connection
            // class and a ClassCastException, which the catch logs before returning ERR.
            HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();

            httpConn.setRequestMethod("POST");
            // Redirects are not followed; a 3xx status is below 400, so its body is read and
            // parsed as if it were a reply.
            httpConn.setInstanceFollowRedirects(false);
            httpConn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            httpConn.setRequestProperty("charset", "utf-8");
            // The hardware id travels only in this request header; validate sends no request body.
            httpConn.setRequestProperty("hardwareId", Global.hardwareId);
            httpConn.setUseCaches(false);

            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);

            // Send request
            DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream());
            // Opening and closing the output stream without writing sends the POST with an empty
            // body.
            wr.flush();
            wr.close();

            log_file.write(log);

            // Any status below 400 is taken as a reply to parse, not only 200.
            if (httpConn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {

                InputStreamReader isr = new InputStreamReader(httpConn.getInputStream(), "utf-8");
                BufferedReader in = new BufferedReader(isr);

                // The reply is copied to a temporary file line by line. readLine drops line
                // breaks, so the saved XML becomes one line; that changes nothing between tags but
                // removes newlines inside text values.
                tempoutput = File.createTempFile("tmpoutputfile", ".xml");
                BufferedWriter outputstream = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempoutput), "UTF-8"));

                String inputLine;

                while ((inputLine = in.readLine()) != null) {

                    outputstream.write(inputLine);

                }

                outputstream.close();
                in.close();

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // do not resolve external entities in the server response
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder db = dbf.newDocumentBuilder();

                // The parse uses DocumentBuilderFactory's defaults apart from the two entity
                // features, so it is not namespace aware and node names keep any prefix.
                document = db.parse(tempoutput);
                Node root = document.getDocumentElement();
                NodeList childs = root.getChildNodes();

                // Preset so that a reply with no usable EsResponseType leaves the result at ERR.
                Global.replyValue = "ERR";
                GetElement_EsResponse(childs, log_file, "validate");

                // The mode methods branch on CIV and CNR; any other text, ERR included, makes them
                // stop.
                sReturn = Global.replyValue;
                tempoutput.delete();
                return sReturn;

            } else {

                // A status of 400 or above is logged with its code and returns ERR without reading
                // the error body.
                try {

                    now = new Date();
                    log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                    log += " - Server returned HTTP response code: " + httpConn.getResponseCode() + "\n";
                    log_file.write(log);

                    return "ERR";

                } catch (IOException ioe) {
                }

            }

            return "ERR";

        } catch (Exception e) {

            // Catches network, parse and cast failures alike; the message is logged, any reply
            // temp file is removed, and ERR is returned.
            try {

                Date now = new Date();
                String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                log += " - " + e.getMessage() + "\n";
                log_file.write(log);

                if (tempoutput != null) {

                    if (tempoutput.exists()) {
                        tempoutput.delete();
                    }

                }

                return "ERR";

            } catch (IOException ioe) {
            }

        }

        return "ERR";

    }
    //</editor-fold>   

    //<editor-fold defaultstate="collapsed" desc="register">
    public static String webService_register(BufferedWriter log_file) {

        // temp holds the request body and tempoutput the reply; both are declared outside the try
        // so every exit path can delete whichever exists.
        File tempoutput = null, temp = null;
        FileInputStream temp_in = null;
        String sReturn = "";

        try {

            Date now = new Date();
            String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
            // IpAddress appears as NULL in the log but is sent as an empty element.
            log += " - Package Sent: method=register;HardwareId=" + Global.hardwareId + ";ClientName=" + Global.clientName
                    + ";ClientType=" + Global.clientType + ";SoftwareVersion=" + Global.softwareVersion + ";IpAddress=NULL;\n";

            //
            //temp file
            //
            temp = File.createTempFile("tmpfile", ".xml");

            BufferedWriter outstream = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp.getPath()), "UTF-8"));

            outstream.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n");

            outstream.write("<EsClient>\n");
            // A null field is written as the text null.
            outstream.write("<HardwareId>" + escapeXml(Global.hardwareId) + "</HardwareId>\n");
            outstream.write("<ClientName>" + escapeXml(Global.clientName) + "</ClientName>\n");
            outstream.write("<ClientType>" + escapeXml(Global.clientType) + "</ClientType>\n");
            outstream.write("<SoftwareVersion>" + escapeXml(Global.softwareVersion) + "</SoftwareVersion>\n");
            outstream.write("<IpAddress></IpAddress>\n");
            outstream.write("</EsClient>\n");

            outstream.close();

            // buf is sized from the file length, so the whole body is held in memory and written
            // to the connection in one call.
            byte[] buf = new byte[(int) temp.length()];
            temp_in = new FileInputStream(temp.getPath());
            temp_in.read(buf);

            URL url = new URL(Global.url_string + "rest/fb/client/register");
            HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();

            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Content-Length", String.valueOf(buf.length));
            httpConn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // The hardware id is sent both in this header and as HardwareId inside the body.
            httpConn.setRequestProperty("hardwareId", Global.hardwareId);

            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);

            OutputStream out = httpConn.getOutputStream();
            out.write(buf);
            out.close();
            temp_in.close();

            log_file.write(log);

            // As in validate, any status below 400 is taken as a reply whose EsResponseType is
            // parsed.
            if (httpConn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {

                InputStreamReader isr = new InputStreamReader(httpConn.getInputStream(), "utf-8");
                BufferedReader in = new BufferedReader(isr);

                tempoutput = File.createTempFile("tmpoutputfile", ".xml");
                BufferedWriter outputstream = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempoutput), "UTF-8"));

                String inputLine;

                while ((inputLine = in.readLine()) != null) {

                    outputstream.write(inputLine);

                }

                outputstream.close();
                in.close();

                // The request temp file is deleted once the reply has been saved; the reply file
                // is removed after parsing.
                temp.delete();

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // do not resolve external entities in the server response
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder db = dbf.newDocumentBuilder();

                document = db.parse(tempoutput);
                Node root = document.getDocumentElement();
                NodeList childs = root.getChildNodes();

                // The walk overwrites the ERR preset only when it finds a non-blank
                // EsResponseType, and the callers treat ERR, SNR and COL as failure.
                Global.replyValue = "ERR";
                GetElement_EsResponse(childs, log_file, "register");

                sReturn = Global.replyValue;
                tempoutput.delete();
                return sReturn;

            } else {

                // On a status of 400 or above no reply file has been created yet, so only the
                // request temp file is removed.
                try {

                    now = new Date();
                    log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                    log += " - Server returned HTTP response code: " + httpConn.getResponseCode() + "\n";
                    log_file.write(log);

                    if (temp != null) {

                        if (temp.exists()) {
                            temp.delete();
                        }

                    }

                    return "ERR";

                } catch (IOException ioe) {

                    if (temp != null) {

                        if (temp.exists()) {
                            temp.delete();
                        }

                    }

                    return "ERR";

                }

            }

        } catch (Exception e) {

            // temp_in is closed here because a failure between opening it and the close call after
            // sending would otherwise leave it open.
            try {

                Date now = new Date();
                String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                log += " - " + e.getMessage() + "\n";
                log_file.write(log);

                if (temp_in != null) {
                    temp_in.close();
                }

                if (temp != null) {

                    if (temp.exists()) {
                        temp.delete();
                    }

                }

                if (tempoutput != null) {

                    if (tempoutput.exists()) {
                        tempoutput.delete();
                    }

                }

                return "ERR";

            } catch (IOException ioe) {

                return "ERR";

            }

        }

    }

    /**
     * Depth-first search for an EsResponseType element. The return ends only the current level:
     * after a recursive call finds a match, the parent keeps scanning its siblings. A later
     * EsResponseType elsewhere can therefore overwrite Global.replyValue.
     */
    public static void GetElement_EsResponse(NodeList childs, BufferedWriter log_file, String sMethod) {

        // 遍歷所有子節點
        for (int i = 0; i < childs.getLength(); i++) {
            Node node = childs.item(i);
            short nodetype = node.getNodeType();

            // Text, comment and other non-element nodes are skipped; only elements are compared or
            // descended into.
            if (nodetype == Node.ELEMENT_NODE) {

                String name = node.getNodeName();

                // The comparison is exact and case-sensitive after trimming. Because the parser is
                // not namespace aware, a prefixed name such as ns:EsResponseType does not match.
                if ("EsResponseType".equals(name.trim())) {

                    PrintElement_EsResponse(node.getChildNodes(), log_file, sMethod);
                    return;

                } else {

                    if (node.hasChildNodes()) {

                        GetElement_EsResponse(node.getChildNodes(), log_file, sMethod);

                    }

                }

            }

        }

    }

    /**
     * Reads only the first child, which must be a text node. A non-blank value becomes
     * Global.replyValue, and a blank one leaves the ERR preset. An element as first child has a null
     * value. The resulting NullPointerException is not caught here, since only IOException is, and
     * it reaches the caller's handler instead.
     */
    public static void PrintElement_EsResponse(NodeList childs, BufferedWriter log_file, String sMethod) {

        try {

            Date now = new Date();
            String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
            // The log line is written only after the value has been examined, so a found value and
            // its method appear together on one line.
            log += " - Package Recieved: method=" + sMethod + ";";

            // An empty element such as <EsResponseType/> has no children, so only a receive error
            // is logged and replyValue keeps the caller's ERR preset.
            if (childs.getLength() > 0) {

                Node node = childs.item(0);

                // The value is trimmed before testing and storing, so <EsResponseType> CIV
                // </EsResponseType> yields CIV, which the mode methods compare exactly.
                if (!"".equals(node.getNodeValue().trim())) {

                    Global.replyValue = node.getNodeValue().trim();
                    log += "EsResponseType=" + node.getNodeValue().trim() + ";";

                }

                // The newline ends the log line whether or not a value was found, so a blank value
                // logs the method without an EsResponseType entry.
                log += "\n";
                log_file.write(log);

            } else {

                Date now2 = new Date();
                String log2 = new SimpleDateFormat("yyyyMMddHHmmss").format(now2);
                log2 += " - Received Package Error\n";
                log_file.write(log2);

            }

        } catch (IOException e) {
        }

    }

    //</editor-fold>   
    //<editor-fold defaultstate="collapsed" desc="signIn">
    public static String webService_signIn(BufferedWriter log_file) {

        // signIn sends no parsed reply back; its result is only OK or ERR, based on the HTTP
        // status.
        File temp = null;
        FileInputStream temp_in = null;

        try {

            Date now = new Date();
            String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
            // The log line names the method and hardware id only, matching the headers that are
            // sent.
            log += " - Package Sent: method=signIn;HardwareId=" + Global.hardwareId + ";\n";

            //
            //temp file
            //
            temp = File.createTempFile("tmpfile", ".xml");

            // Only the XML declaration goes into the temp file; its length is used for the
            // Content-Length header.
            BufferedWriter outstream = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp.getPath()), "UTF-8"));

            outstream.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n");

            outstream.close();

            byte[] buf = new byte[(int) temp.length()];
            temp_in = new FileInputStream(temp.getPath());
            temp_in.read(buf);

            URL url = new URL(Global.url_string + "rest/fb/client/signIn");
            HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();

            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Content-Length", String.valueOf(buf.length));
            httpConn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            httpConn.setRequestProperty("hardwareId", Global.hardwareId);

            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);

            // The connection's output stream is opened and closed without writing buf, so the
            // request is sent as headers only.
            OutputStream out = httpConn.getOutputStream();

            out.close();
            temp_in.close();

            log_file.write(log);

            // Only status 200 counts as signed in; the reply body is not read, so the result is OK
            // or ERR rather than a server code.
            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                if (temp.exists()) {

                    temp.delete();

                }

                return "OK";

            } else {

                // Any status other than 200 is logged with its code, and the request temp file is
                // removed before returning ERR.
                try {

                    now = new Date();
                    log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                    log += " - Server returned HTTP response code: " + httpConn.getResponseCode() + "\n";
                    log_file.write(log);

                    if (temp.exists()) {

                        temp.delete();

                    }

                    return "ERR";

                } catch (IOException ioe) {
                }

            }

            return "ERR";

        } catch (Exception e) {

            // Covers failures from creating the temp file onward; temp_in and temp are released if
            // they were reached.
            try {

                Date now = new Date();
                String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                log += " - " + e.getMessage() + "\n";
                log_file.write(log);

                if (temp_in != null) {
                    temp_in.close();
                }

                if (temp != null) {

                    if (temp.exists()) {
                        temp.delete();
                    }

                }

                return "ERR";

            } catch (IOException ioe) {

                return "ERR";

            }

        }

    }
    //</editor-fold>   

    //<editor-fold defaultstate="collapsed" desc="destroy">
    public static String webService_destroy(String sInput_path, BufferedWriter output_file, BufferedWriter log_file) {

        // sTransactionID is declared outside the try but is used only inside it, first for the log
        // line and then as the last URL path segment.
        File temp = null;
        FileInputStream temp_in = null;
        String sTransactionID = null;

        try {

            Properties p = new Properties();
            try (FileInputStream file_in = new FileInputStream(sInput_path)) {
                p.load(file_in);
            }

            // A missing TransactionID leaves null, and getBytes on the next line then throws, so a
            // file that was never uploaded ends in the catch and returns ERR.
            sTransactionID = p.getProperty("TransactionID");
            // Properties.load turns each byte into one ISO-8859-1 character; taking those bytes
            // back and decoding them as big5 recovers the Big5 text, matching the BIG5 writer that
            // appended the key.
            sTransactionID = new String(sTransactionID.getBytes("ISO-8859-1"), "big5");

            Date now = new Date();
            String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
            // method=void in the log matches the void path segment used in the URL below.
            log += " - Package Sent: method=void;HardwareId=" + Global.hardwareId + ";TransactionID="
                    + sTransactionID + ";\n";

            //
            //temp file
            //
            temp = File.createTempFile("tmpfile", ".xml");

            BufferedWriter outstream = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp.getPath()), "UTF-8"));

            outstream.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n");

            outstream.close();

            byte[] buf = new byte[(int) temp.length()];
            temp_in = new FileInputStream(temp.getPath());
            temp_in.read(buf);

            // The transaction id becomes the final path segment as it stands, with no encoding
            // applied.
            URL url = new URL(Global.url_string + "rest/fb/check/void/" + sTransactionID);
            HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();

            // The request is set up as a GET, yet output is enabled and buf is written below, in
            // the same way as the POST calls.
            httpConn.setRequestMethod("GET");
            httpConn.setRequestProperty("Content-Length", String.valueOf(buf.length));
            httpConn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            httpConn.setRequestProperty("hardwareId", Global.hardwareId);

            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);

            OutputStream out = httpConn.getOutputStream();
            out.write(buf);
            out.close();
            temp_in.close();

            log_file.write(log);

            // Only status 200 counts as released; 404 and 500 get log lines with their names,
            // other codes a plain line, and all of them return ERR.
            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                if (temp.exists()) {
                    temp.delete();
                }

                // Written through the caller's BIG5 append writer. The leading newline puts
                // released=1 on a line of its own, and the callers then skip this file on later
                // runs.
                output_file.write("\nreleased=1\n");

                return "OK";

            } else if (httpConn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {

                try {

                    now = new Date();
                    log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                    log += " - Server returned HTTP response code: " + httpConn.getResponseCode() + ", \"Not Found\"\n";
                    log_file.write(log);

                    if (temp.exists()) {
                        temp.delete();
                    }

                    return "ERR";

                } catch (IOException ioe) {

                    return "ERR";

                }

            } else if (httpConn.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {

                try {

                    now = new Date();
                    log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                    log += " - Server returned HTTP response code: " + httpConn.getResponseCode() + ", \"Internal Server Error\"\n";
                    log_file.write(log);

                    if (temp.exists()) {
                        temp.delete();
                    }

                    return "ERR";

                } catch (IOException ioe) {

                    return "ERR";

                }

            } else {

                try {

                    now = new Date();
                    log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                    log += " - Server returned HTTP response code: " + httpConn.getResponseCode() + "\n";
                    log_file.write(log);

                    if (temp.exists()) {
                        temp.delete();
                    }

                    return "ERR";

                } catch (IOException ioe) {
                }

            }

            // Reached only if writing the log in the final branch throws, since every other path
            // returns earlier.
            return "ERR";

        } catch (Exception e) {

            try {

                Date now = new Date();
                String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                log += " - " + e.getMessage() + "\n";
                log_file.write(log);

                if (temp_in != null) {
                    temp_in.close();
                }

                if (temp != null) {

                    if (temp.exists()) {
                        temp.delete();
                    }

                }

                return "ERR";

            } catch (IOException ioe) {

                return "ERR";

            }

        }

    }
    //</editor-fold>   

    //<editor-fold defaultstate="collapsed" desc="upload">   
    public static String webService_uploadSigned(String sInput_path, BufferedWriter output_file, BufferedWriter log_file) {

        // tempoutput holds the 201 reply and temp the request body; both are cleaned up on every
        // exit path that reaches them.
        File tempoutput = null, temp = null;
        FileInputStream temp_in = null;
        String sReturn = "";

        try {

            Properties p = new Properties();
            try (FileInputStream file_in = new FileInputStream(sInput_path)) {
                p.load(file_in);
            }

            //
            //Parameter preparing
            //
            uploadSigned_request_node nUploadSigned = new uploadSigned_request_node();

            nUploadSigned.CheckNo = p.getProperty("CheckNo");
            if (nUploadSigned.CheckNo != null) {

                nUploadSigned.CheckNo = new String(nUploadSigned.CheckNo.getBytes("ISO-8859-1"), "big5");

            }

            nUploadSigned.RoomNo = p.getProperty("RoomNo");
            if (nUploadSigned.RoomNo != null) {

                nUploadSigned.RoomNo = new String(nUploadSigned.RoomNo.getBytes("ISO-8859-1"), "big5");

            }

            nUploadSigned.OutletId = p.getProperty("OutletId");
            if (nUploadSigned.OutletId != null) {

                nUploadSigned.OutletId = new String(nUploadSigned.OutletId.getBytes("ISO-8859-1"), "big5");

            }

            nUploadSigned.PaymentCode = p.getProperty("PaymentCode");
            if (nUploadSigned.PaymentCode != null) {

                nUploadSigned.PaymentCode = new String(nUploadSigned.PaymentCode.getBytes("ISO-8859-1"), "big5");

            }

            nUploadSigned.MealPeriod = p.getProperty("MealPeriod");
            if (nUploadSigned.MealPeriod != null) {

                nUploadSigned.MealPeriod = new String(nUploadSigned.MealPeriod.getBytes("ISO-8859-1"), "big5");

            }

            nUploadSigned.CheckAmount = p.getProperty("CheckAmount");
            if (nUploadSigned.CheckAmount != null) {

                nUploadSigned.CheckAmount = new String(nUploadSigned.CheckAmount.getBytes("ISO-8859-1"), "big5");

            }

            nUploadSigned.ImagePath = p.getProperty("ImagePath");
            if (nUploadSigned.ImagePath != null) {

                nUploadSigned.ImagePath = new String(nUploadSigned.ImagePath.getBytes("ISO-8859-1"), "big5");

            }

            // ImagePath is decoded first, because the path itself may hold Big5 characters. A
            // missing image, a null path (new File(null) throws inside that method's try) or a
            // conversion failure gives an empty string, and the upload still goes out with empty
            // DocData.
            nUploadSigned.DocData = jpegToPdfToBase64(nUploadSigned.ImagePath, log_file);

            nUploadSigned.Status = p.getProperty("Status");
            if (nUploadSigned.Status != null) {

                nUploadSigned.Status = new String(nUploadSigned.Status.getBytes("ISO-8859-1"), "big5");

            }

            nUploadSigned.Reason = p.getProperty("Reason");
            if (nUploadSigned.Reason != null) {

                nUploadSigned.Reason = new String(nUploadSigned.Reason.getBytes("ISO-8859-1"), "big5");

            }

            nUploadSigned.CloseDateTime = p.getProperty("CloseDateTime");
            if (nUploadSigned.CloseDateTime != null) {

                nUploadSigned.CloseDateTime = new String(nUploadSigned.CloseDateTime.getBytes("ISO-8859-1"), "big5");

            }

            nUploadSigned.TransactionDate = p.getProperty("TransactionDate");
            if (nUploadSigned.TransactionDate != null) {

                nUploadSigned.TransactionDate = new String(nUploadSigned.TransactionDate.getBytes("ISO-8859-1"), "big5");

            }

            Date now = new Date();
            String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
            // DocData is left out of this log line, so the Base64 PDF is never written to the log.
            log += " - Package Sent: method=upload;HardwareId=" + Global.hardwareId + ";CheckNo="
                    + nUploadSigned.CheckNo + ";RoomNo=" + nUploadSigned.RoomNo + ";OutletId=" + nUploadSigned.OutletId
                    + ";PaymentCode=" + nUploadSigned.PaymentCode + ";MealPeriod=" + nUploadSigned.MealPeriod + ";CheckAmount="
                    + nUploadSigned.CheckAmount + ";Status=" + nUploadSigned.Status + ";Reason=" + nUploadSigned.Reason + ";CloseDateTime=" + nUploadSigned.CloseDateTime
                    + ";TransactionDate=" + nUploadSigned.TransactionDate + ";TransactionID=" + nUploadSigned.TransactionID + ";\n";

            //
            //temp file
            //
            temp = File.createTempFile("tmpfile", ".xml");

            BufferedWriter outstream = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp.getPath()), "UTF-8"));

            outstream.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n");
            outstream.write("<Check>\n");
            outstream.write("<CheckNo>" + escapeXml(nUploadSigned.CheckNo) + "</CheckNo>\n");
            outstream.write("<RoomNo>" + escapeXml(nUploadSigned.RoomNo) + "</RoomNo>\n");
            outstream.write("<OutletId>" + escapeXml(nUploadSigned.OutletId) + "</OutletId>\n");
            outstream.write("<PaymentCode>" + escapeXml(nUploadSigned.PaymentCode) + "</PaymentCode>\n");
            outstream.write("<MealPeriod>" + escapeXml(nUploadSigned.MealPeriod) + "</MealPeriod>\n");
            outstream.write("<CheckAmount>" + escapeXml(nUploadSigned.CheckAmount) + "</CheckAmount>\n");
            // DocData is written without escapeXml; Base64 text contains no &, < or >, so nothing
            // in it needs escaping.
            outstream.write("<DocData>" + nUploadSigned.DocData + "</DocData>\n");
            outstream.write("<Status>" + escapeXml(nUploadSigned.Status) + "</Status>\n");
            outstream.write("<Reason>" + escapeXml(nUploadSigned.Reason) + "</Reason>\n");
            outstream.write("<CloseDateTime>" + escapeXml(nUploadSigned.CloseDateTime) + "</CloseDateTime>\n");
            outstream.write("<TransactionDate>" + escapeXml(nUploadSigned.TransactionDate) + "</TransactionDate>\n");
            // TransactionID is sent empty; the value is taken from the reply instead and appended
            // to the input file.
            outstream.write("<TransactionID></TransactionID>\n");
            outstream.write("</Check>\n");

            outstream.close();

            byte[] buf = new byte[(int) temp.length()];
            temp_in = new FileInputStream(temp.getPath());
            temp_in.read(buf);

            URL url = new URL(Global.url_string + "rest/fb/check/upload");
            HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();

            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Content-Length", String.valueOf(buf.length));
            httpConn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            httpConn.setRequestProperty("hardwareId", Global.hardwareId);

            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);

            // Redirects are not followed, so a 3xx status falls through to the plain-code branch
            // and returns ERR.
            httpConn.setInstanceFollowRedirects(false);
            httpConn.setUseCaches(false);

            OutputStream out = httpConn.getOutputStream();
            out.write(buf);
            out.close();
            temp_in.close();

            log_file.write(log);

            // Only 201 Created is parsed. 403, 406 and 500 get log lines with their names; any
            // other code, 200 included, gets a plain line, and all of them return ERR.
            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {

                try {

                    now = new Date();
                    log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                    log += " - Server returned HTTP response code: " + httpConn.getResponseCode() + ", \"Forbidden\"\n";
                    log_file.write(log);

                    if (temp != null) {

                        if (temp.exists()) {
                            temp.delete();
                        }

                    }

                    return "ERR";

                } catch (IOException ioe) {

                    return "ERR";

                }

            } else if (httpConn.getResponseCode() == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {

                try {

                    now = new Date();
                    log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                    log += " - Server returned HTTP response code: " + httpConn.getResponseCode() + ", \"Not Acceptable\"\n";
                    log_file.write(log);

                    if (temp != null) {

                        if (temp.exists()) {
                            temp.delete();
                        }

                    }

                    return "ERR";

                } catch (IOException ioe) {

                    return "ERR";

                }

            } else if (httpConn.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {

                try {

                    now = new Date();
                    log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                    log += " - Server returned HTTP response code: " + httpConn.getResponseCode() + ", \"Internal Server Error\"\n";
                    log_file.write(log);

                    if (temp != null) {

                        if (temp.exists()) {
                            temp.delete();
                        }

                    }

                    return "ERR";

                } catch (IOException ioe) {

                    return "ERR";

                }

            } else if (httpConn.getResponseCode() == HttpURLConnection.HTTP_CREATED) {

                // The reply is copied to a temp file the same way as in validate, joined into one
                // line because readLine drops the line breaks.
                InputStreamReader isr = new InputStreamReader(httpConn.getInputStream(), "utf-8");
                BufferedReader in = new BufferedReader(isr);

                tempoutput = File.createTempFile("tmpoutputfile", ".xml");
                BufferedWriter outputstream = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempoutput), "UTF-8"));

                String inputLine;

                while ((inputLine = in.readLine()) != null) {

                    outputstream.write(inputLine);

                }

                outputstream.close();
                in.close();

                // The request temp file is removed once the reply is saved; the reply file is
                // deleted after parsing.
                temp.delete();

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // do not resolve external entities in the server response
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder db = dbf.newDocumentBuilder();

                document = db.parse(tempoutput);
                Node root = document.getDocumentElement();
                NodeList childs = root.getChildNodes();

                // After the walk, replyValue holds the transaction id on success. The callers
                // compare only with ERR, so any id other than the literal text ERR counts as a
                // successful upload.
                Global.replyValue = "ERR";
                GetElement_TransactionID(childs, output_file, log_file);

                sReturn = Global.replyValue;
                tempoutput.delete();
                return sReturn;

            } else {

                try {

                    now = new Date();
                    log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                    log += " - Server returned HTTP response code: " + httpConn.getResponseCode() + "\n";
                    log_file.write(log);

                    if (temp != null) {

                        if (temp.exists()) {
                            temp.delete();
                        }

                    }

                    return "ERR";

                } catch (IOException ioe) {
                }

            }

            return "ERR";

        } catch (Exception e) {

            // This catch takes Exception rather than IOException, so even a failure during cleanup
            // still returns ERR.
            try {

                Date now = new Date();
                String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                log += " - " + e.getMessage() + "\n";
                log_file.write(log);

                if (temp_in != null) {
                    temp_in.close();
                }

                if (temp != null) {

                    if (temp.exists()) {
                        temp.delete();
                    }

                }

                if (tempoutput != null) {

                    if (tempoutput.exists()) {
                        tempoutput.delete();
                    }

                }

                return "ERR";

            } catch (Exception e2) {

                return "ERR";

            }

        }

    }

    /**
     * Depth-first search for a TransactionID element, using the same pattern as
     * GetElement_EsResponse. The return leaves only the current level, so an enclosing loop can
     * find a later TransactionID elsewhere and append a second line to output_file.
     */
    public static void GetElement_TransactionID(NodeList childs, BufferedWriter output_file, BufferedWriter log_file) {

        // 遍歷所有子節點
        for (int i = 0; i < childs.getLength(); i++) {
            Node node = childs.item(i);
            short nodetype = node.getNodeType();

            if (nodetype == Node.ELEMENT_NODE) {

                String name = node.getNodeName();

                // Exact, case-sensitive match after trimming; a prefixed name does not match,
                // because the parser keeps prefixes in node names.
                if ("TransactionID".equals(name.trim())) {

                    PrintElement_TransactionID(node.getChildNodes(), output_file, log_file);
                    return;

                } else {

                    if (node.hasChildNodes()) {

                        GetElement_TransactionID(node.getChildNodes(), output_file, log_file);

                    }

                }

            }

        }

    }

    /**
     * Reads only the first child as text. If that child is an element, getNodeValue gives null and
     * trim throws a NullPointerException; this catch does not take it, so it reaches
     * webService_uploadSigned's handler, which returns ERR.
     */
    public static void PrintElement_TransactionID(NodeList childs, BufferedWriter output_file, BufferedWriter log_file) {

        try {

            Date now = new Date();
            String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
            log += " - Package Recieved: method=upload;";

            // An empty TransactionID element has no children, so only a receive error is logged,
            // nothing is appended and replyValue stays ERR.
            if (childs.getLength() > 0) {

                Node node = childs.item(0);

                if (!"".equals(node.getNodeValue().trim())) {

                    // Written to the input file before Global.replyValue is set. The leading newline
                    // keeps the key off the end of an unterminated last line.
                    output_file.write("\nTransactionID=" + node.getNodeValue().trim() + "\n");
                    Global.replyValue = node.getNodeValue().trim();
                    log += "TransactionID=" + node.getNodeValue().trim() + ";";

                }

                // The newline ends the log line whether or not an id was found; a blank id leaves
                // replyValue at ERR and appends nothing.
                log += "\n";
                log_file.write(log);

            } else {

                Date now2 = new Date();
                String log2 = new SimpleDateFormat("yyyyMMddHHmmss").format(now2);
                log2 += " - Received Package Error\n";
                log_file.write(log2);

            }

        } catch (IOException e) {
        }

    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="converting jpeg to pdf to base64">
    public static String jpegToPdfToBase64(String sImagePath, BufferedWriter log_file) {

        // Created before the try so that its page size and margins can be read for scaling; it is
        // opened only after the PdfWriter is attached.
        com.itextpdf.text.Document pdf = new com.itextpdf.text.Document();
        File pdf_file = null;
        String sBase64;

        try {

            // A missing image returns empty DocData rather than failing the whole upload, and no
            // temporary PDF is created in that case.
            if (!new File(sImagePath).exists()) {

                Date now = new Date();
                String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                log += " - " + sImagePath + " not exist\n";
                log_file.write(log);

                return "";

            }

            // The PDF is written to a temporary file, because the Base64 encoder below reads from
            // a path.
            pdf_file = File.createTempFile("tmpfile", ".pdf");
            String pdf_path = pdf_file.getAbsolutePath();

            FileOutputStream fos = new FileOutputStream(pdf_path);
            PdfWriter writer = PdfWriter.getInstance(pdf, fos);

            // PdfWriter.getInstance attaches the writer to pdf before opening, so content added to
            // pdf is written through fos into the temporary file.
            writer.open();
            pdf.open();

            // Image.getInstance detects the format from the file itself, so image types that iText
            // accepts other than JPEG load as well.
            Image image = Image.getInstance(sImagePath);
            float scaler;

            // A landscape image is fitted to the width. Any other, square ones included, is fitted
            // to the height, or to the width where that gives less. scalePercent takes a
            // percentage, hence the factor 100. With iText's default A4 page (595 × 842 pt) and
            // 36 pt margins, a landscape image 1046 wide gets (595 − 72) / 1046 × 100 = 50 percent.
            if (image.getWidth() > image.getHeight()) {

                scaler = ((pdf.getPageSize().getWidth() - pdf.leftMargin()
                        - pdf.rightMargin()) / image.getWidth()) * 100;

            } else {

                // For a portrait image the smaller ratio wins: at 400 wide by 2000 tall, the
                // height gives (842 − 72) / 2000 × 100 = 38.5 and the width gives 523 / 400 × 100
                // = 130.75, so 38.5 is used. Neither branch caps the factor at 100, so small
                // images are enlarged.
                scaler = Math.min(((pdf.getPageSize().getHeight() - pdf.topMargin()
                        - pdf.bottomMargin()) / image.getHeight()) * 100, ((pdf.getPageSize().getWidth()
                        - pdf.leftMargin() - pdf.rightMargin()) / image.getWidth()) * 100);

            }

            image.scalePercent(scaler);
            pdf.add(image);

            // pdf.close finishes the page and the file structure; it must come before encoding, or
            // the Base64 text would hold an incomplete PDF.
            pdf.close();
            writer.close();

            // The whole PDF is encoded from the temporary file, which is deleted right after, so
            // no PDF copy remains once the string is returned.
            sBase64 = Base64.encodeFromFile(pdf_path);

            pdf_file.delete();

            Date now = new Date();
            String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
            log += " - Image have been converted to pdf.\n";
            log_file.write(log);

        } catch (Exception e) {

            // On any failure the temporary PDF is removed if it was created, and an empty string
            // is returned in place of DocData.
            if (pdf_file != null) {

                if (pdf_file.exists()) {

                    pdf_file.delete();

                }

            }

            try {

                Date now = new Date();
                String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
                log += " - " + e.getMessage() + "\n";
                log_file.write(log);

                return "";

            } catch (IOException ioe) {

                return "";

            }

        }

        // Reached only after a successful conversion; every failure path returns an empty string
        // earlier.
        return sBase64;

    }
    //</editor-fold>

    // The text of a request element, with &, < and > written as entities. A null value gives the
    // text null, as plain concatenation does.
    public static String escapeXml(String sText) {
        // & is replaced first, so the & in entities added by the later replacements is not escaped
        // again: a<b&c becomes a&lt;b&amp;c. Quotes are left unchanged, which is enough for
        // element text.
        return String.valueOf(sText).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

}
