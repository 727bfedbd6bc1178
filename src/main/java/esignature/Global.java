package esignature;

/**
 * Settings and results shared by the steps of one run: the input path and mode from the command
 * line, the service settings, and replyValue, the last value read from a service reply.
 */
public class Global {

    public static String input_path;
    public static String hardwareId;
    public static String mode;
    public static String url_string;
    public static String clientName;
    public static String clientType;
    public static String softwareVersion;
    public static String replyValue;

}
