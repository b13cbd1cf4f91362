/*
 * Holds the shared numeric codes for content types and result actions, and the display names of
 * barcode formats, with several alias names bound to the same values. The format strings also
 * serve as stored data, because the history migration writes some of them into saved type lists.
 */
package app.constants;

public class BarcodeConstants {
    /**
     * Shopping searches, numbered after the actions so a product's web search stays apart from
     * them. Each ACTION_ name equals the SEARCH_ name SearchUrls tests.
     */
    public static int ACTION_SHOPPING = 12;
    /**
     * Shopping codes run on from 12 and overlap numerically with the TYPE_ codes (TYPE_EVENT is
     * also 12), so code that mixes the two groups cannot tell them apart by value alone.
     */
    public static int ACTION_AMAZON = 13;
    public static int ACTION_EBAY = 14;
    public static int ACTION_FLIPKART = 15;
    public static int ACTION_OTTO = 16;
    public static int ACTION_OZON = 17;
    public static int ACTION_RAKUTEN = 18;
    public static int ACTION_TESCO = 19;
    public static int ACTION_TAOBAO = 20;
    public static int ACTION_WOOLWORTHS = 21;
    public static int ACTION_WALMART = 22;
    public static int ACTION_MERCADO_LIVRE = 23;

    /**
     * The history migration stores qrCodeFormat, code128Format and ean13Format verbatim as an
     * entry's type, so editing these texts changes what later migrations write, while entries
     * already stored keep the old text.
     */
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


    public static String downloadFolder = "Download/QRandBarcodeScannerPRO";

    /**
     * Code types, one value per kind of content. Names that share a value are the same type.
     */
    public static int TYPE_TEXT = 1;
    public static int TYPE_URL = 2;
    public static int TYPE_YOUTUBE = 3;
    public static int TYPE_EMAIL = 4;
    public static int TYPE_PHONE = 5;
    public static int TYPE_PRODUCT = 6;
    public static int TYPE_ISBN = 7;
    public static int TYPE_WIFI = 8;
    public static int TYPE_SMS = 9;
    public static int TYPE_CONTACT = 10;
    public static int TYPE_GEO = 11;
    public static int TYPE_EVENT = 12;
    public static int TYPE_CLIPBOARD = 13;
    public static int TYPE_APPLICATION = 14;

    /**
     * Result actions. Names that share a value are the same action.
     */
    public static int ACTION_SEARCH = 1;
    public static int ACTION_VISIT = 2;
    public static int ACTION_SEND_EMAIL = 3;
    public static int ACTION_CALL = 4;
    public static int ACTION_ADD_CONTACT = 5;
    public static int ACTION_SEND_SMS = 6;
    public static int ACTION_BOOK_SEARCH = 7;
    public static int ACTION_WIFI = 8;
    public static int ACTION_GEO = 9;
    public static int ACTION_FIND_DIRECTION = 10;
    /**
     * Plain actions end at 11 and ACTION_SHOPPING continues at 12, so a new action added here must
     * avoid 12 through 23, which the shopping searches already take.
     */
    public static int ACTION_ADD_EVENT = 11;

    /**
     * Each alias copies the value of the field it names when the class initializes. These are
     * ordinary, non-final statics, so assigning a new value to a source field later does not
     * change its aliases. Each alias must also stay below its source, because a forward reference
     * by simple name in a static initializer does not compile.
     */
    public static int textType = TYPE_TEXT;
    public static int urlType = TYPE_URL;
    public static int LINK = TYPE_URL;
    public static int TYPE_VIDEO = TYPE_YOUTUBE;
    public static int emailType = TYPE_EMAIL;
    public static int phoneType = TYPE_PHONE;
    public static int TYPE_BARCODE = TYPE_PRODUCT;
    public static int barcodeType = TYPE_PRODUCT;
    public static int TYPE_WIFI_CONNECT = TYPE_WIFI;
    public static int wifiType = TYPE_WIFI;
    public static int smsType = TYPE_SMS;
    public static int TYPE_VCARD = TYPE_CONTACT;
    public static int contactType = TYPE_CONTACT;
    public static int TYPE_LOCATION = TYPE_GEO;
    public static int locationType = TYPE_GEO;
    public static int eventType = TYPE_EVENT;
    public static int clipboardType = TYPE_CLIPBOARD;
    public static int appType = TYPE_APPLICATION;

    /**
     * These aliases resolve to 1, 2, 9 and 10: web search, open link, show map and directions.
     */
    public static int ACTION_WEB_SEARCH = ACTION_SEARCH;
    public static int ACTION_OPEN_URL = ACTION_VISIT;
    public static int ACTION_SHOW_MAP = ACTION_GEO;
    public static int ACTION_DIRECTIONS = ACTION_FIND_DIRECTION;

    /**
     * ACTION_SHOPPING_SEARCH is 12, the general shopping code, not one of the store-specific codes
     * 13 to 23.
     */
    public static int ACTION_SHOPPING_SEARCH = ACTION_SHOPPING;
    public static int SEARCH_AMAZON = ACTION_AMAZON;
    public static int SEARCH_EBAY = ACTION_EBAY;
    public static int SEARCH_FLIPKART = ACTION_FLIPKART;
    public static int SEARCH_OTTO = ACTION_OTTO;
    public static int SEARCH_OZON = ACTION_OZON;
    public static int SEARCH_RAKUTEN = ACTION_RAKUTEN;
    public static int SEARCH_TESCO = ACTION_TESCO;
    public static int SEARCH_TAOBAO = ACTION_TAOBAO;
    public static int SEARCH_WOOLWORTHS = ACTION_WOOLWORTHS;
    public static int SEARCH_WALMART = ACTION_WALMART;
    public static int SEARCH_MERCADOLIVRE = ACTION_MERCADO_LIVRE;

    /**
     * FORMAT_ aliases exist only for QR CODE, DATA MATRIX and AZTEC; the other formats are
     * reachable only through their lowercase names.
     */
    public static String FORMAT_QR_CODE = qrCodeFormat;
    public static String FORMAT_DATA_MATRIX = dataMatrixFormat;
    public static String FORMAT_AZTEC = aztecFormat;
}
