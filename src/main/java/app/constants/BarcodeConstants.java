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

    /**
     * Code types, one value per kind of content. Names that share a value are the same type.
     */
    public static int TYPE_TEXT = indexOne;
    public static int textType = indexOne;
    public static int TYPE_URL = indexTwo;
    public static int urlType = indexTwo;
    public static int LINK = indexTwo;
    public static int TYPE_YOUTUBE = indexThree;
    public static int TYPE_VIDEO = indexThree;
    public static int TYPE_EMAIL = indexFour;
    public static int emailType = indexFour;
    public static int TYPE_PHONE = indexFive;
    public static int phoneType = indexFive;
    public static int TYPE_PRODUCT = indexSix;
    public static int TYPE_BARCODE = indexSix;
    public static int barcodeType = indexSix;
    public static int TYPE_ISBN = indexSeven;
    public static int TYPE_WIFI = indexEight;
    public static int TYPE_WIFI_CONNECT = indexEight;
    public static int wifiType = indexEight;
    public static int TYPE_SMS = indexNine;
    public static int smsType = indexNine;
    public static int TYPE_CONTACT = indexTen;
    public static int TYPE_VCARD = indexTen;
    public static int contactType = indexTen;
    public static int TYPE_GEO = indexEleven;
    public static int TYPE_LOCATION = indexEleven;
    public static int locationType = indexEleven;
    public static int TYPE_EVENT = indexTwelve;
    public static int eventType = indexTwelve;
    public static int TYPE_CLIPBOARD = indexThirteen;
    public static int clipboardType = indexThirteen;
    public static int TYPE_APPLICATION = indexFourteen;
    public static int appType = indexFourteen;

    /**
     * Result actions. Names that share a value are the same action.
     */
    public static int ACTION_SEARCH = typeIndexOne;
    public static int ACTION_WEB_SEARCH = typeIndexOne;
    public static int ACTION_VISIT = typeIndexTwo;
    public static int ACTION_OPEN_URL = typeIndexTwo;
    public static int ACTION_SEND_EMAIL = typeIndexThree;
    public static int ACTION_CALL = typeIndexFour;
    public static int ACTION_ADD_CONTACT = typeIndexFive;
    public static int ACTION_SEND_SMS = typeIndexSix;
    public static int ACTION_BOOK_SEARCH = typeIndexSeven;
    public static int ACTION_WIFI = typeIndexEight;
    public static int ACTION_GEO = typeIndexNine;
    public static int ACTION_SHOW_MAP = typeIndexNine;
    public static int ACTION_FIND_DIRECTION = typeIndexTen;
    public static int ACTION_DIRECTIONS = typeIndexTen;
    public static int ACTION_ADD_EVENT = typeIndexEleven;

    /**
     * Shopping searches, numbered after the actions so a product's web search stays apart from
     * them. Each ACTION_ name equals the SEARCH_ name SearchUrls tests.
     */
    public static int ACTION_SHOPPING = slotTwelve;
    public static int ACTION_SHOPPING_SEARCH = slotTwelve;
    public static int ACTION_AMAZON = slotThirteen;
    public static int SEARCH_AMAZON = slotThirteen;
    public static int ACTION_EBAY = slotFourteen;
    public static int SEARCH_EBAY = slotFourteen;
    public static int ACTION_FLIPKART = slotFifteen;
    public static int SEARCH_FLIPKART = slotFifteen;
    public static int ACTION_OTTO = slotSixteen;
    public static int SEARCH_OTTO = slotSixteen;
    public static int ACTION_OZON = slotSeventeen;
    public static int SEARCH_OZON = slotSeventeen;
    public static int ACTION_RAKUTEN = slotEighteen;
    public static int SEARCH_RAKUTEN = slotEighteen;
    public static int ACTION_TESCO = slotNineteen;
    public static int SEARCH_TESCO = slotNineteen;
    public static int ACTION_TAOBAO = slotTwenty;
    public static int SEARCH_TAOBAO = slotTwenty;
    public static int ACTION_WOOLWORTHS = slotTwentyOne;
    public static int SEARCH_WOOLWORTHS = slotTwentyOne;
    public static int ACTION_WALMART = slotTwentyTwo;
    public static int SEARCH_WALMART = slotTwentyTwo;
    public static int ACTION_MERCADO_LIVRE = slotTwentyThree;
    public static int SEARCH_MERCADOLIVRE = slotTwentyThree;

    public static String FORMAT_QR_CODE = qrCodeFormat;
    public static String FORMAT_DATA_MATRIX = dataMatrixFormat;
    public static String FORMAT_AZTEC = aztecFormat;
}
