package app.constants;

/**
 * Format names are stored verbatim in the type_of_code lists, and HistoryMigration writes them
 * there, so changing a string stops it from matching entries already saved.
 */
public class BarcodeConstants {
    public static int slotTwelve = 12;
    public static int slotThirteen = 13;
    public static int slotFourteen = 14;
    public static int slotFifteen = 15;
    public static int slotSixteen = 16;
    public static int slotSeventeen = 17;
    public static int slotEighteen = 18;
    public static int slotNineteen = 19;
    public static int slotTwenty = 20;
    public static int slotTwentyOne = 21;
    public static int slotTwentyTwo = 22;
    public static int slotTwentyThree = 23;

    public static String qrCodeFormat = "QR CODE";
    public static String code128Format = "CODE 128";
    public static String code93Format = "CODE 93";
    public static String code39Format = "CODE 39";
    public static String codabarFormat = "CODABAR";
    public static String ean13Format = "EAN 13";
    public static String ean8Format = "EAN 8";
    public static String upcAFormat = "UPC A";
    public static String upcEFormat = "UPC E";
    public static String itfFormat = "ITF";
    public static String dataMatrixFormat = "DATA MATRIX";
    public static String pdf417Format = "PDF 417";
    public static String aztecFormat = "AZTEC";


    /**
     * Path of the download folder for the app's saved files.
     */
    public static String downloadFolder = "Download/QRandBarcodeScannerPRO";

    public static int indexOne = 1;
    public static int indexTwo = 2;
    public static int indexThree = 3;
    public static int indexFour = 4;
    public static int indexFive = 5;
    public static int indexSix = 6;
    public static int indexSeven = 7;
    public static int indexEight = 8;
    public static int indexNine = 9;
    public static int indexTen = 10;
    public static int indexEleven = 11;
    public static int indexTwelve = 12;
    public static int indexThirteen = 13;
    public static int indexFourteen = 14;

    public static int typeIndexOne = 1;
    public static int typeIndexTwo = 2;
    public static int typeIndexThree = 3;
    public static int typeIndexFour = 4;
    public static int typeIndexFive = 5;
    public static int typeIndexSix = 6;
    public static int typeIndexSeven = 7;
    public static int typeIndexEight = 8;
    public static int typeIndexNine = 9;
    public static int typeIndexTen = 10;
    public static int typeIndexEleven = 11;
}
