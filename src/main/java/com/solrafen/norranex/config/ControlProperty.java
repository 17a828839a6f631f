/*
 * Holds JSON key strings for control and tab properties as static constants, each value being the
 * exact key text to look up. The class is package-private, so only code in the config package can
 * reach these keys. When matching JSON, go by each constant's string value rather than its name,
 * since names and values do not always line up word for word.
 */
package com.solrafen.norranex.config;

class ControlProperty {

    public static String TAB_TYPE = "tabType";
    public static String INIT_NAV_BAR_TITLE = "initNavigationBarTitle";
    public static String NUM = "num";
    public static String TAB_ID = "tabId";
    public static String TAB_IMAGE_URL = "tabImageUrl";
    public static String TAB_NAME = "tabName";
    public static String CONTROLS = "controls";
    public static String URL = "url";
    public static String HTML = "html";
    public static String DATA_SOURCE = "dataSource";
    public static String SEARCH_TEXT = "searchText";
    public static String CONTROL = "control";
    public static String FIND_DEST_TEXT = "findDestinationText";
    public static String FORCE_RESULT_MATCH = "forceResultMatch";
    public static String SEARCH_REST_TEXT = "searchRestrictionText";
    public static String SEARCH_TYPE = "searchType";
    public static String SHOW_ONLINE_SWITCH = "showOnlineSwitch";
    public static String SHOW_SEARCH_BAR = "showSearchBar";
    public static String WEBSITE_URL = "websiteUrl";
    public static String ALBUM_ID = "albumId";
    public static String ALBUM_PASSWORD = "albumPassword";
    public static String ALBUM_USERNAME = "albumUsername";
    public static String FORM_ID = "formId";
    public static String ACTIONS = "actions";
    public static String EXPLAIN_COM_MESSAGE = "explainCommunityMessage";
    public static String EXPLAIN_COM_TITLE = "explainCommunityTitle";
    /**
     * The constant name reads DISABLED, but the key text is "disableAddDiscussions"; JSON must use
     * the value.
     */
    public static String DISABLED_ADD_DISCUSSIONS = "disableAddDiscussions";
    public static String CONTROL_ID = "controlId";
    public static String DESCRIPTION = "description";
    public static String ENABLE_SHIPPING = "enableShipping";
    public static String LOAD_QR_CODE_LIST = "loadQRCodeList";
    public static String SHOW_SCAN_BUTTON = "showScanButton";
    public static String QR_CODE_CONTENT = "qrCodeContent";
    public static String QR_CODE_IMAGE_URL = "qrCodeImageUrl";
    public static String SHOW_QR_CODE_IMAGE = "showQRCodeImage";
    public static String ALLOWED_USER_TYPES = "allowedUserTypes";
    public static String FORMULA = "formula";

}
