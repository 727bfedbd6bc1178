package esignature;

/**
 * The fields of one Check sent to rest/fb/check/upload, read from a check file.
 */
public class uploadSigned_request_node {

    public String CheckNo;
    public String RoomNo;
    public String OutletId;
    public String PaymentCode;
    public String MealPeriod;
    public String CheckAmount;
    public String ImagePath;
    public String DocData;
    public String Status;
    public String Reason;
    public String CloseDateTime;
    public String TransactionDate;
    public String TransactionID;

}
