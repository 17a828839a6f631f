/*
 * Parses the app's raw JSON configuration into one Config object. The object holds the canvas,
 * navigation, popup, payment and purchase settings, the screen scale, the app identity strings,
 * the data sources, the theme and the tree of tabs and controls. The static parse method drives
 * the work and must run in a fixed order. Scale is computed before any control, because frames and
 * font sizes are multiplied by it. Data sources are built before tabs, because form parsing looks
 * them up by id. Built-in controls are registered before tabs, because several tab and button
 * types fetch them by fixed id. Each control is registered in controlMap under its id, and
 * DynamicControl factories go into a separate map that getControlById falls back to. Once all tabs
 * are done, navigation buttons are re-pointed at any ids that were swapped during parsing.
 */
package com.solrafen.norranex.config;

import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.norranex.config.controls.AdSettings;
import com.solrafen.norranex.config.controls.AddToCartButton;
import com.solrafen.norranex.config.controls.AddToContactsButton;
import com.solrafen.norranex.config.controls.AddToFavoritesButton;
import com.solrafen.norranex.config.controls.AddressInput;
import com.solrafen.norranex.config.controls.AdvancedControlBase;
import com.solrafen.norranex.config.controls.AdvancedGalleryControl;
import com.solrafen.norranex.config.controls.AdvancedLabel;
import com.solrafen.norranex.config.controls.AdvancedListControl;
import com.solrafen.norranex.config.controls.AdvancedMapControl;
import com.solrafen.norranex.config.controls.AudioInput;
import com.solrafen.norranex.config.controls.AudioPlayer;
import com.solrafen.norranex.config.controls.AutoFillSettings;
import com.solrafen.norranex.config.controls.BooleanInput;
import com.solrafen.norranex.config.controls.BrowserButton;
import com.solrafen.norranex.config.controls.CalculateButton;
import com.solrafen.norranex.config.controls.CalculatedField;
import com.solrafen.norranex.config.controls.CalendarButton;
import com.solrafen.norranex.config.controls.CallButton;
import com.solrafen.norranex.config.controls.CardInput;
import com.solrafen.norranex.config.controls.ChartControl;
import com.solrafen.norranex.config.controls.ClearButton;
import com.solrafen.norranex.config.controls.CodeInput;
import com.solrafen.norranex.config.controls.CommunityControl;
import com.solrafen.norranex.config.controls.CommunityQuestionControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.CountInput;
import com.solrafen.norranex.config.controls.CustomButton;
import com.solrafen.norranex.config.controls.DSCalculatedField;
import com.solrafen.norranex.config.controls.DataMapping;
import com.solrafen.norranex.config.controls.DataPreloadButton;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.config.controls.DatetimeInput;
import com.solrafen.norranex.config.controls.DocumentUploadInput;
import com.solrafen.norranex.config.controls.DrawingButton;
import com.solrafen.norranex.config.controls.DrawingInput;
import com.solrafen.norranex.config.controls.EmailButton;
import com.solrafen.norranex.config.controls.EmailPhotoButton;
import com.solrafen.norranex.config.controls.FavoritesControl;
import com.solrafen.norranex.config.controls.FileUploadInput;
import com.solrafen.norranex.config.controls.ForgotPasswordButton;
import com.solrafen.norranex.config.controls.FormInput;
import com.solrafen.norranex.config.controls.FormReportList;
import com.solrafen.norranex.config.controls.Formula;
import com.solrafen.norranex.config.controls.GetDirectionsButton;
import com.solrafen.norranex.config.controls.Image;
import com.solrafen.norranex.config.controls.Instructions;
import com.solrafen.norranex.config.controls.Label;
import com.solrafen.norranex.config.controls.ListButton;
import com.solrafen.norranex.config.controls.ListItemControl;
import com.solrafen.norranex.config.controls.LocationInput;
import com.solrafen.norranex.config.controls.LoginButton;
import com.solrafen.norranex.config.controls.LoginControl;
import com.solrafen.norranex.config.controls.LogoutButton;
import com.solrafen.norranex.config.controls.MapButton;
import com.solrafen.norranex.config.controls.MapNearbyControl;
import com.solrafen.norranex.config.controls.MoreTabControl;
import com.solrafen.norranex.config.controls.MultilineEntryInput;
import com.solrafen.norranex.config.controls.MultipleChoiceList;
import com.solrafen.norranex.config.controls.NavigationButton;
import com.solrafen.norranex.config.controls.NavigationDivider;
import com.solrafen.norranex.config.controls.NearbyBusinessListControl;
import com.solrafen.norranex.config.controls.NearbyButton;
import com.solrafen.norranex.config.controls.NearbyItemControl;
import com.solrafen.norranex.config.controls.NearbyNoCategoriesButton;
import com.solrafen.norranex.config.controls.NotificationItemControl;
import com.solrafen.norranex.config.controls.NotificationsControl;
import com.solrafen.norranex.config.controls.PDFButton;
import com.solrafen.norranex.config.controls.PDFViewerControl;
import com.solrafen.norranex.config.controls.PayPalButton;
import com.solrafen.norranex.config.controls.PaymentControl;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.PhotoInput;
import com.solrafen.norranex.config.controls.PostFacebookButton;
import com.solrafen.norranex.config.controls.PostTwitterButton;
import com.solrafen.norranex.config.controls.QRCodeButton;
import com.solrafen.norranex.config.controls.QRScannerButton;
import com.solrafen.norranex.config.controls.RSSReaderButton;
import com.solrafen.norranex.config.controls.RadioGroup;
import com.solrafen.norranex.config.controls.RadioInput;
import com.solrafen.norranex.config.controls.RecordQuality;
import com.solrafen.norranex.config.controls.ReminderButton;
import com.solrafen.norranex.config.controls.RemoveAccountButton;
import com.solrafen.norranex.config.controls.ResetButton;
import com.solrafen.norranex.config.controls.ReviewListControl;
import com.solrafen.norranex.config.controls.ScannerDetailControl;
import com.solrafen.norranex.config.controls.SearchButton;
import com.solrafen.norranex.config.controls.SectionBreaker;
import com.solrafen.norranex.config.controls.SelectButton;
import com.solrafen.norranex.config.controls.SelectContactButton;
import com.solrafen.norranex.config.controls.SendSMSButton;
import com.solrafen.norranex.config.controls.ShareButton;
import com.solrafen.norranex.config.controls.ShoppingCart;
import com.solrafen.norranex.config.controls.ShoppingCartButtonOld;
import com.solrafen.norranex.config.controls.SignUpControl;
import com.solrafen.norranex.config.controls.SignupButton;
import com.solrafen.norranex.config.controls.NorranexButton;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.controls.StopTrackingButton;
import com.solrafen.norranex.config.controls.SubmitButton;
import com.solrafen.norranex.config.controls.SubscriptionButton;
import com.solrafen.norranex.config.controls.TableInput;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.config.controls.TextInput;
import com.solrafen.norranex.config.controls.TrackingButton;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.config.controls.UniversalFormControl;
import com.solrafen.norranex.config.controls.VideoButton;
import com.solrafen.norranex.config.controls.VideoInput;
import com.solrafen.norranex.config.controls.VideoPlayer;
import com.solrafen.norranex.config.controls.dynamic.AdvancedAddressList;
import com.solrafen.norranex.config.controls.dynamic.AdvancedAddressListWrapper;
import com.solrafen.norranex.config.controls.dynamic.AdvancedCardList;
import com.solrafen.norranex.config.controls.dynamic.AdvancedCardListWrapper;
import com.solrafen.norranex.config.controls.dynamic.AdvancedControlCustomForm;
import com.solrafen.norranex.config.controls.dynamic.AdvancedControlDefaultForm;
import com.solrafen.norranex.config.controls.dynamic.AdvancedControlDetailWrapper;
import com.solrafen.norranex.config.controls.dynamic.AdvancedMapToListWrapper;
import com.solrafen.norranex.config.controls.dynamic.DynamicControl;
import com.solrafen.norranex.config.controls.dynamic.RSSItemControl;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.config.themes.ButtonTheme;
import com.solrafen.norranex.config.themes.TextLabelTheme;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceCommonSettings;
import com.solrafen.norranex.iap.InterstitialAdSettings;
import com.solrafen.norranex.iap.PurchaseConfig;
import com.solrafen.norranex.json.factories.ConfigAdapterFactory;
import com.solrafen.norranex.network.amazon.AmazonConfiguration;
import com.solrafen.norranex.payments.paypal.PaypalSettings;
import com.solrafen.norranex.ui.validation.Validation;
import com.solrafen.norranex.ui.validation.ValidationsFactory;
import com.solrafen.norranex.ui.view.SharedReport;
import com.solrafen.norranex.utils.AggregateFunction;
import com.solrafen.norranex.utils.DataSourceEnums;
import com.solrafen.norranex.utils.LogUtils;
import com.solrafen.norranex.utils.ParsingUtils;
import com.solrafen.norranex.utils.ServerSearchConditions;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SLocationValue;

import java.math.BigDecimal;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Instances come only from parse, because the constructor is private. getButtonFromObj and
 * jsonToTab add to the control maps, font set and navigation button list as they go, so all of
 * that shared state reflects everything parsed so far.
 */
public class Config {
    public static final String TAG = Config.class.getName();
    /**
     * Maps integer keys to the names of the three configuration files. Callers pick a name with
     * SparseArray.get, which returns null for any key that is not one of the three registered.
     */
    public static final SparseArray<String> configFiles = new SparseArray<>();

    static {
        configFiles.put(0, "control.bin");
        configFiles.put(3, "control-smartphone.bin");
        configFiles.put(4, "control-tablet.bin");
    }

    /**
     * These empty-string defaults stay in place only for fields that parse does not overwrite.
     * Most of them are read from required keys and are always replaced.
     */
    private String adWhirlApplicationKey = "";
    private String appId = "";
    private String facebookAppId = "";
    private String appName = "";
    private String appUrl = "";
    private String appVersion = "";
    private String appleAppId = "";
    private String companyName = "";
    private String iTunesVersion = "";
    private String language = "en";
    private String requestProcessorUrl = "";
    private String showAds = "";
    private String norranexVersion = "";
    private String stringsVersion = "";
    /**
     * Stays null until parse fills it. After that it holds each top-level tab control, with a
     * NavigationDivider inserted right after every tab whose config asks for one.
     */
    private List<Control> tabs = null;
    /**
     * Ratio of the device's short screen side to the design canvas width. Frame positions, frame
     * sizes and label font sizes are multiplied by it while controls are parsed.
     */
    private double scale = 1;
    /**
     * Fixed at 13 and only exposed through a getter. Nothing in this class changes it.
     */
    private float initTextSize = 13;
    private AmazonConfiguration amazonConfiguration;
    private String appState = "";
    private boolean forceUpdate = false;
    private PaypalSettings paypalSettings;
    private String[] registrationTypes;
    private String memberType;
    private String[] membershipPurchaseItems;
    private boolean hasFavoritesTab;
    /**
     * Both flags default to true and become false only when their key is present with a value
     * other than 1.
     */
    private boolean showSettingsButtonOnFirstTab = true;
    private boolean showLoginButtonOnFirstTab = true;
    private String backButtonFunction;
    /**
     * Static, so it is shared by every Config instance. Each call to parse replaces it, and
     * getAppTheme on an older instance then returns the newest theme.
     */
    private static AppTheme appTheme;
    /**
     * Holds factories keyed by id that build controls on demand. The first registration for an id
     * wins, and later attempts are only logged.
     */
    private Map<String, DynamicControl> dynamicControls;
    private String userId;
    private String fontsUrl;
    private String errorLogsEmail;
    private Integer appDbId;
    private PaymentSettings paymentSettings;

    private CanvasSettings canvasSettings;
    private List<NavigationButton> navigationButtons;

    private String defaultSignUpFormId;
    private String defaultLoginFormId;
    private int screenWidth;
    private int screenHeight;
    /**
     * Holds the rating and signup popup options. The defaults (conditions 0, no custom store URL)
     * apply when the config has no popupMessagesSettings object.
     */
    public static class PopupMessageSettings {
        public int rateshowCondition = 0;
        public boolean useCustomStoreUrl = false;
        public String customStoreUrl = "";
        public int signupShowCondition = 0;
    }

    /**
     * Created eagerly, so getPopupMessageSettings never returns null even when the config has no
     * popup section.
     */
    private PopupMessageSettings popupMessageSettings = new PopupMessageSettings();

    /**
     * Maps a MIME type to the id of the control that imports that kind of document. It stays null
     * when the config has no documentImport array.
     */
    private HashMap<String, String> controlsForDocImport;

    /**
     * Set to true when an old-style shopping cart button or tab is parsed. Nothing in this class
     * sets it back to false.
     */
    public boolean shoppingCartExist = false;
    /**
     * Collects every custom font name seen on tabs, buttons and advanced labels, seeded with two
     * base fonts. Because it is a set, repeated names are stored once.
     */
    private Set<String> fonts = new HashSet<>();
    /**
     * Maps an original control id to the id a navigation button should use instead. It is filled
     * during tab parsing and applied once at the end of parse.
     */
    private Map<String, String> controlIdsToReplaceInNavigationButtons = new HashMap<>();
    private InterstitialAdSettings interstitialAdSettings;
    private PurchaseConfig purchaseConfig;
    /**
     * Holds the id of the first invisible UniversalFormButton that enables auto submission. Later
     * qualifying forms do not replace it.
     */
    private String autoUpdateFormId;
    /**
     * Set when any browser button or browser tab is parsed, so callers can tell whether a web view
     * will be needed.
     */
    private boolean webViewExist = false;

    /**
     * Private, so parse is the only way to build an instance. It seeds the font set and creates
     * the list that collects navigation buttons for the id fix-up at the end of parsing.
     */
    private Config() {
        fonts.add("Verdana");
        fonts.add("Tahoma");
        fonts.add("Verdana");
        navigationButtons = new ArrayList<>();
    }

    /**
     * Builds a Config from the raw JSON text and the window bounds. Required keys that are missing
     * cause an exception. Control parsing errors surface as IllegalArgumentException naming the
     * failing control.
     */
    public static Config parse(Rect windowRect, String rawConfig) throws Exception {
        Config config = new Config();

        // The whole document must be a JSON object, because getAsJsonObject throws for an array or
        // a primitive.
        JsonObject jsonConfig = new JsonParser().parse(rawConfig).getAsJsonObject();

        System.gc();

        // This single Gson instance, with the config adapter factory and null serialization, is
        // passed down to every nested parser, so all typed sub-objects are decoded the same way.
        Gson configGson = new GsonBuilder().registerTypeAdapterFactory(new ConfigAdapterFactory()).serializeNulls().create();

        JsonObject canvasSettingsJsonObject = jsonConfig.getAsJsonObject("canvasSettings");
        // canvasSettings is effectively required. Its width is used as the scale divisor below,
        // and navigation settings are attached to it next.
        config.canvasSettings = configGson.fromJson(canvasSettingsJsonObject, CanvasSettings.class);

        // Navigation settings are read from the top-level object, not from canvasSettings, and are
        // then stored on the canvas settings object.
        NavigationSettings navigationSettings = NavigationSettings.fromJson(jsonConfig, configGson);
        config.canvasSettings.setNavigationSettings(navigationSettings);

        JsonObject interstitialAds = jsonConfig.getAsJsonObject("interstitialAds");

        // Interstitial ad settings stay null when the key is absent. Callers must handle that
        // case.
        if (interstitialAds != null) {
            config.interstitialAdSettings = InterstitialAdSettings.parse(interstitialAds);
        }

        JsonObject popupSettings = jsonConfig.getAsJsonObject("popupMessagesSettings");

        // When the popup object exists, all four of its keys are required, because each get result
        // is used without a null check.
        if (popupSettings != null) {

            config.getPopupMessageSettings().rateshowCondition = popupSettings.get("rateShowCondition").getAsInt();

            // The store flag is sent as an integer, and only the value 1 counts as true.
            config.getPopupMessageSettings().useCustomStoreUrl = popupSettings.get("useCustomStoreUrl").getAsInt() == 1;

            config.getPopupMessageSettings().customStoreUrl = popupSettings.get("customStoreUrl").getAsString();

            config.getPopupMessageSettings().signupShowCondition = popupSettings.get("signupShowCondition").getAsInt();
        }

        if (jsonConfig.has("paymentSettings")) {
            JsonObject paymentSettings = jsonConfig.getAsJsonObject("paymentSettings");
            // The object is turned back into a string and decoded with the shared Gson, so the
            // adapter factory also applies to payment settings.
            config.paymentSettings = configGson.fromJson(paymentSettings.toString(), PaymentSettings.class);
        }

        // Both helpers run before any control is parsed and depend only on the JSON, not on scale
        // or data sources.
        parseInAppPurchaseConfig(config, jsonConfig);

        parseDocumentImport(config, jsonConfig);

        int height;
        int width;
        Log.d(TAG, "Window rect: [" + windowRect.width() + ", " + windowRect.height() + "]");

        // Width is always set to the shorter window side and height to the longer one, so the
        // result does not depend on orientation. For example, 1920×1080 and 1080×1920 both give
        // width 1080 and height 1920.
        if (windowRect.width() < windowRect.height()) {
            width = windowRect.width();
            height = windowRect.height();
        } else {
            width = windowRect.height();
            height = windowRect.width();
        }


        CanvasSettings canvasSettings =   config.getCanvasSettings();
        // The scale is the short screen side over the design canvas width. For example, a 1080 px
        // side and a 360-unit canvas give 3. It must be set before tabs are parsed, because frame
        // and font conversions read this field.
        double scale = width / canvasSettings.getWidth();

        config.setScale(scale);
        config.setScreenWidth(width);
        config.setScreenHeight(height);

        JsonElement fontsUrlJson = jsonConfig.get("fontsUrl");
        if (fontsUrlJson != null) {
            config.fontsUrl = fontsUrlJson.getAsString();
        }

        // These identity and version keys are required. A missing one makes get return null, and
        // the chained call fails, which aborts parse.
        config.adWhirlApplicationKey = jsonConfig.get("adWhirlApplicationKey").getAsString();
        config.appDbId = jsonConfig.get("appDbId").getAsInt();
        config.appId = jsonConfig.get("appId").getAsString();

        config.appleAppId = jsonConfig.get("appleAppId").getAsString();
        config.appUrl = jsonConfig.get("appUrl").getAsString();
        config.appVersion = jsonConfig.get("appVersion").getAsString();
        config.companyName = jsonConfig.get("companyName").getAsString();
        config.iTunesVersion = jsonConfig.get("iTunesVersion").getAsString();
        config.language = jsonConfig.get("language").getAsString();
        config.requestProcessorUrl = jsonConfig.get("requestProcessorUrl").getAsString();
        config.showAds = jsonConfig.get("showAds").getAsString();
        config.norranexVersion = jsonConfig.get("norranexVersion").getAsString();
        config.stringsVersion = jsonConfig.get("stringsVersion").getAsString();
        config.appName = jsonConfig.get("appName").getAsString();

        JsonElement backButtonFunctionJson = jsonConfig.get("backButtonFunction");
        // When the key is missing, the default "Close the app" is stored, so getBackButtonFunction
        // never returns null after parse.
        config.backButtonFunction = backButtonFunctionJson != null ? backButtonFunctionJson.getAsString() : "Close the app";


        JsonObject facebook = jsonConfig.getAsJsonObject("Facebook");
        // When there is no Facebook object, the id is the empty string. When the object exists,
        // its facebookClientId key is required.
        config.facebookAppId = facebook != null ? facebook.get("facebookClientId").getAsString() : "";
        JsonElement errorLogsEmailJson = jsonConfig.get("errorLogsEmail");

        config.amazonConfiguration = AmazonConfiguration.fromJson(jsonConfig);


        // The isJsonNull check matters because the key may hold an explicit JSON null. Calling
        // getAsString on that would throw, so the field stays null instead.
        if (errorLogsEmailJson != null && !errorLogsEmailJson.isJsonNull()) {
            config.errorLogsEmail = errorLogsEmailJson.getAsString();
        }

        if (jsonConfig.get("userId") != null) {
            config.userId = jsonConfig.get("userId").getAsString();
        }

        JsonElement appStateJson = jsonConfig.get("appState");
        if (appStateJson != null) {
            config.setAppState(appStateJson.getAsString());
        }

        JsonElement forceUpdateJson = jsonConfig.get("forceUpdate");
        if (forceUpdateJson != null) {
            // Only the integer 1 turns the flag on. Any other number leaves it false.
            config.setForceUpdate(forceUpdateJson.getAsInt() == 1);
        }

        JsonElement showSettingsButtonJson = jsonConfig.get("showSettingsButtonOnFirstTab");
        if (showSettingsButtonJson != null) {
            config.showSettingsButtonOnFirstTab = showSettingsButtonJson.getAsInt() == 1;
        }

        JsonElement showLoginButtonOnFirstTabJson = jsonConfig.get("showLogoutButtonOnFirstTab");
        if (showLoginButtonOnFirstTabJson != null) {
            config.showLoginButtonOnFirstTab = showLoginButtonOnFirstTabJson.getAsInt() == 1;
        }


        // Data sources are built only when the key exists. Without it, dataSources stays null and
        // no credit card source is added either.
        JsonElement dataSourcesJson = jsonConfig.get("dataSources");
        if (dataSourcesJson != null) {
            JsonArray dataSourcesArray = dataSourcesJson.getAsJsonArray();
            List<DataSource> sources = new ArrayList<DataSource>();
            for (int i = 0; i < dataSourcesArray.size(); i++) {
                DataSource source = DataSource.parceFromJson(dataSourcesArray.get(i).getAsJsonObject());
                // The source with id -1 gets three extra fields appended: a date field, a report
                // type enum limited to the PDF and XLS titles, and a numeric appDbId field.
                if (source.getId() == -1){

                    DataField dateField = new DataField();
                    dateField.setName("date");
                    dateField.setFieldType("date");
                    source.getFields().add(dateField);

                    DataField typeEnumField = new DataField();
                    typeEnumField.setId("reportContentTypeEnum");
                    typeEnumField.setName("Report type");
                    typeEnumField.setFieldType("enum");
                    typeEnumField.setEnumValues(Arrays.asList(SharedReport.Type.PDF.getTitle(), SharedReport.Type.XLS.getTitle()));
                    typeEnumField.setSearchable(true);
                    typeEnumField.setSortable(false);
                    source.getFields().add(typeEnumField);

                    DataField appDbId = new DataField();
                    appDbId.setName("appDbId");
                    appDbId.setFieldType("numeric");
                    source.getFields().add(appDbId);

                    // Walks the fields after the additions and turns off searching for the one
                    // whose id is reportContentType, so searching is offered through the
                    // reportContentTypeEnum field instead.
                    for (DataField dataField : source.getFields()) {

                        if ("reportContentType".equals(dataField.getId())) {
                            dataField.setSearchable(false);
                        }
                    }

                } else if (source.getId() == -2){
                    DataField productDSIdField = new DataField();
                    productDSIdField.setId("referenceDataSource");
                    productDSIdField.setFieldType("numeric");
                    source.getFields().add(productDSIdField);

                    DataField productPKField = new DataField();
                    productPKField.setId("referenceRowPrimaryKey");
                    productPKField.setFieldType("numeric");
                    source.getFields().add(productPKField);
                }
                sources.add(source);
                // The shadow copy is parsed again from the same JSON, so it is a separate object
                // with the same id, placed right after its original.
                if (source.isRemote()) {
                    // add one more datasource represents local data cache of remote datasource
                    DataSource shadowSource = DataSource.parceFromJson(dataSourcesArray.get(i).getAsJsonObject());
                    shadowSource.setId(shadowSource.getId());
                    sources.add(shadowSource);
                }
            }

            // A local spreadsheet-type source with id -5 is built by hand and appended last. It
            // stores saved payment cards in the fields defined below.
            DataSource creditCardsDS = new DataSource();
            creditCardsDS.setId(-5);
            creditCardsDS.setType(DataSource.Type.SPREADSHEET);
            creditCardsDS.setRelationships(new ArrayList<>());
            DataSourceCommonSettings settings = new DataSourceCommonSettings();
            settings.setCacheMode("pulledData");
            settings.setDataId(-5);
            settings.setScope(DataSource.Scope.LOCAL);
            settings.setTimeZone(0);
            creditCardsDS.setCommonSettings(settings);
            List<DataField> fields = new ArrayList<DataField>();
            // Only this field is flagged as the primary key. The remaining card fields are plain
            // text, except Brand, which is an image field.
            DataField primaryKey = new DataField();
            primaryKey.setName("norranex_primary_key");
            primaryKey.setId("norranex_primary_key");
            primaryKey.setFieldType("numeric");
            primaryKey.setPrimaryKey(true);
            fields.add(primaryKey);

            DataField stripeId = new DataField();
            stripeId.setName("Stripe Id");
            stripeId.setId("StripeId");
            stripeId.setFieldType("text");
            fields.add(stripeId);

            DataField number = new DataField();
            number.setName("Card number");
            number.setId("Number");
            number.setFieldType("text");
            fields.add(number);

            DataField brand = new DataField();
            brand.setName("Brand");
            brand.setId("Brand");
            brand.setFieldType("image");
            fields.add(brand);

            DataField expYear = new DataField();
            expYear.setName("Exp year");
            expYear.setId("ExpYear");
            expYear.setFieldType("text");
            fields.add(expYear);

            DataField expMonth = new DataField();
            expMonth.setName("Exp month");
            expMonth.setId("ExpMonth");
            expMonth.setFieldType("text");
            fields.add(expMonth);

            DataField cvcCode = new DataField();
            cvcCode.setName("Cvc");
            cvcCode.setId("CvcCode");
            cvcCode.setFieldType("text");
            fields.add(cvcCode);

            DataField addressLineOne = new DataField();
            addressLineOne.setName("Address line 1");
            addressLineOne.setId("AddressLine1");
            addressLineOne.setFieldType("text");
            fields.add(addressLineOne);

            DataField addressLineTwo = new DataField();
            addressLineTwo.setName("Address line 2");
            addressLineTwo.setId("AddressLine2");
            addressLineTwo.setFieldType("text");
            fields.add(addressLineTwo);

            DataField addressCity = new DataField();
            addressCity.setName("Address city");
            addressCity.setId("AddressCity");
            addressCity.setFieldType("text");
            fields.add(addressCity);

            DataField addressState = new DataField();
            addressState.setName("Address state");
            addressState.setId("AddressState");
            addressState.setFieldType("text");
            fields.add(addressState);

            DataField addressCountry = new DataField();
            addressCountry.setName("Address country");
            addressCountry.setId("AddressCountry");
            addressCountry.setFieldType("text");
            fields.add(addressCountry);

            DataField addressZip = new DataField();
            addressZip.setName("Address zip");
            addressZip.setId("AddressZip");
            addressZip.setFieldType("text");
            fields.add(addressZip);

            DataField cardholderName = new DataField();
            cardholderName.setName("Cardholder name");
            cardholderName.setId("CardholderName");
            cardholderName.setFieldType("text");
            fields.add(cardholderName);

            creditCardsDS.setFields(fields);

            sources.add(creditCardsDS);

            // Order is kept: configured sources (each remote one followed by its shadow), then the
            // card source. Lookups by id return the first match in this order.
            config.dataSources = sources.toArray(new DataSource[sources.size()]);
        }
        // The theme is parsed after data sources and before tabs, and it receives this config.
        // Button themes parsed later can then read it through getAppTheme.
        appTheme = new AppTheme();
        appTheme.parseFromJson(jsonConfig, config, configGson);

        // The tabs array is required. A missing key makes get return null and parse fails here.
        JsonArray tabsList = jsonConfig.get("tabs").getAsJsonArray();

        // Both maps are created before addAdditionalControl, which writes built-in controls into
        // controlMap and is required by the tab cases that fetch those controls by id.
        config.controlMap = new HashMap<String, Control>();
        config.dynamicControls = new HashMap<String, DynamicControl>();
        config.tabs = new ArrayList<Control>();


        config.addAdditionalControl();

        for (int i = 0; i < tabsList.size(); i++) {
            // Parse Tab
            JsonObject tabObj = tabsList.get(i).getAsJsonObject();

            // jsonToTab returns null for an entry with no tabType. Such an entry is skipped
            // entirely, divider included.
            Control norranexButton = config.jsonToTab(tabObj, configGson);
            if (norranexButton != null) {

                // Registered under its final id. For tab types that hand the configured id to an
                // inner control, this is a generated id.
                config.addControlToControlMap(norranexButton);
                config.tabs.add(norranexButton);
                // A tab-level default form overwrites any default form id recorded earlier,
                // including ones from forms nested in earlier tabs. The last default form in parse
                // order wins.
                if (norranexButton instanceof SignUpControl && ((SignUpControl) norranexButton).isDefaultForm()) {
                    config.defaultSignUpFormId = norranexButton.getControlId();
                } else if (norranexButton instanceof LoginControl && ((LoginControl) norranexButton).isDefaultForm()) {
                    config.defaultLoginFormId = norranexButton.getControlId();
                }

                // A divider is added only after a tab that was kept, and it goes straight into the
                // tab list without being registered in controlMap.
                Control divider = config.parseNavigationDivider(tabObj);

                if (divider != null) {
                    config.tabs.add(divider);
                }
            }

        }
        JsonElement payPal = jsonConfig.get("PayPal");
        if (payPal != null) {
            JsonObject paypalObj = payPal.getAsJsonObject();
            // PayPal settings are parsed after the tabs and stay null when the key is absent.
            config.paypalSettings = PaypalSettings.parseJson(paypalObj);
        }

        // Membership purchase item ids are copied into a string array that IsItemIdInPurchase
        // searches. An empty JSON array gives an empty array rather than null.
        JsonElement membershipPurchaseItemsJson = jsonConfig.get("membershipPurchaseItems");
        if (membershipPurchaseItemsJson != null) {
            JsonArray membersObj = membershipPurchaseItemsJson.getAsJsonArray();
            String[] memberIds = new String[membersObj.size()];

            for (int i = 0; i < memberIds.length; i++) {
                memberIds[i] = membersObj.get(i).getAsString();
            }

            config.membershipPurchaseItems = memberIds;
        }

        // Registration types are copied the same way. The field stays null when the key is absent.
        JsonElement registrationTypesJson = jsonConfig.get("registrationTypes");
        if (registrationTypesJson != null) {
            JsonArray regTypesObj = registrationTypesJson.getAsJsonArray();
            String[] regTypes = new String[regTypesObj.size()];

            for (int i = 0; i < regTypes.length; i++) {
                regTypes[i] = regTypesObj.get(i).getAsString();
            }

            config.registrationTypes = regTypes;
        }

        JsonElement memberTypeJson = jsonConfig.get("memberType");
        if (memberTypeJson != null) {
            config.memberType = memberTypeJson.getAsString();
        }

        // Must come after every tab has been parsed, because the replacement map is filled while
        // tabs are built.
        config.fixControlsIdsForNavigationButtons();
        return config;
    }

    /**
     * Builds a MIME type to control id map from the documentImport array. Each entry needs both
     * mimeType and controlId. When the same MIME type appears twice, the later entry wins.
     */
    private static void parseDocumentImport(Config config, JsonObject jsonConfig) {
        if (jsonConfig.has("documentImport")) {
            HashMap<String, String> controlsMap = new HashMap<>();
            JsonArray controlsJson = jsonConfig.getAsJsonArray("documentImport");
            for (int i = 0; i < controlsJson.size(); i++) {
                JsonObject controlJson = controlsJson.get(i).getAsJsonObject();
                String mime = controlJson.get("mimeType").getAsString();
                String controlId = controlJson.get("controlId").getAsString();
                controlsMap.put(mime, controlId);
            }
            config.controlsForDocImport = controlsMap;
        }
    }

    /**
     * Builds purchase settings from two optional sources: a subscriptions object and the ad
     * removal product keys. The PurchaseConfig is stored on the config only when at least one of
     * them produced data, so getPurchaseConfig stays null otherwise.
     */
    private static void parseInAppPurchaseConfig(Config config, JsonObject jsonConfig) {
        boolean isPurchaseConfigExist = false;

        PurchaseConfig purchaseConfig = new PurchaseConfig();
        JsonElement subscriptionsElement = jsonConfig.get("subscriptions");
        if (subscriptionsElement != null) {
            JsonObject subscriptionsJsonObject = subscriptionsElement.getAsJsonObject();
            Integer maxFreeSubmissions = null;
            // A missing or non-numeric MaxFreeSubmissions is swallowed, so the limit stays null
            // rather than aborting parse.
            try {
                maxFreeSubmissions = subscriptionsJsonObject.get("MaxFreeSubmissions").getAsInt();
            } catch (Exception e) {

            }
            purchaseConfig.setMaxFreeSubmissions(maxFreeSubmissions);
            // FreeSubmissionsRate is required once a subscriptions object exists. Unlike the two
            // optional values around it, it is read without a guard.
            String freeSubmissionsRate = subscriptionsJsonObject.get("FreeSubmissionsRate").getAsString();
            purchaseConfig.setFreeSubmissionRate(freeSubmissionsRate);

            // Registration is enforced only when the value is exactly 1. A missing or unreadable
            // value counts as 0.
            int enforceRegistration = 0;
            try {
                enforceRegistration = subscriptionsJsonObject.get("enforceRegistration").getAsInt();
            } catch (Exception e) {

            }
            purchaseConfig.setEnforceRegistration(enforceRegistration == 1);


            // products is required within subscriptions. Each product needs a rate key and
            // contributes entries only when it has productIds or productId.
            JsonArray productsJsonArray = subscriptionsJsonObject.get("products").getAsJsonArray();
            Map<String, PurchaseConfig.Subscription> subscriptions = new HashMap<>();
            for (JsonElement productsJsonElement : productsJsonArray) {

                JsonObject productJsonObject = productsJsonElement.getAsJsonObject();

                String rate = productJsonObject.get("rate").getAsString();
                String subscriptionType;
                // Only the exact rate "monthly" maps to monthly. Every other value, including
                // misspellings, becomes "yearly".
                if ("monthly".equals(rate)) {
                    subscriptionType = "monthly";
                } else {
                    subscriptionType = "yearly";
                }

                if (productJsonObject.has("productIds")) {
                    JsonElement productIdsJson = productJsonObject.get("productIds");
                    if (productIdsJson.isJsonArray()) {
                        JsonArray jsonArray = productIdsJson.getAsJsonArray();

                        for (int i = 0; i < jsonArray.size(); i++) {
                            String subscriptionId = jsonArray.get(i).getAsString();

                            boolean isAvailable;
                            // In a productIds array only the first id is marked available. For
                            // example, ["a","b"] gives a as available and b as not.
                            if (i == 0) {
                                isAvailable = true;
                            } else {
                                isAvailable = false;
                            }
                            PurchaseConfig.Subscription subscription = new PurchaseConfig.Subscription(subscriptionType, subscriptionId, isAvailable);
                            // Subscriptions are keyed by product id, so an id repeated in another
                            // product replaces the earlier entry and its type.
                            subscriptions.put(subscriptionId, subscription);
                        }
                    }
                } else if (productJsonObject.has("productId")) {
                    String subscriptionId = productJsonObject.get("productId").getAsString();
                    PurchaseConfig.Subscription subscription = new PurchaseConfig.Subscription(subscriptionType, subscriptionId, true);
                    subscriptions.put(subscriptionId, subscription);
                }
            }
            isPurchaseConfigExist = true;

            // Serializes the finished subscription map with a plain Gson only for the info log.
            // The stored objects are not changed.
            Gson gson = new GsonBuilder().create();
            String sub = gson.toJson(subscriptions);
            Log.i(TAG, "subscriptions: " + sub);

            purchaseConfig.setSubscriptions(subscriptions);
        }
        Map<String, PurchaseConfig.Product> products = new HashMap<>();

        // An adRemovalProductIds array takes precedence over a single adRemovalProductId. If the
        // key exists but is not an array, no product is added and the single-id key is not
        // consulted.
        if(jsonConfig.has("adRemovalProductIds")){
            JsonElement adRemovalProductIdsJson = jsonConfig.get("adRemovalProductIds");
            if(adRemovalProductIdsJson.isJsonArray()){
                JsonArray jsonArray = adRemovalProductIdsJson.getAsJsonArray();

                for (int i = 0; i < jsonArray.size(); i++) {
                    String productId = jsonArray.get(i).getAsString();

                    // As with subscriptions, only the first id in the array is marked available.
                    PurchaseConfig.Product product = new PurchaseConfig.Product(productId, i == 0);
                    products.put(productId, product);

                }
                isPurchaseConfigExist = true;
            }
        } else if (jsonConfig.has("adRemovalProductId")) {
            String productId = jsonConfig.get("adRemovalProductId").getAsString();
            PurchaseConfig.Product product = new PurchaseConfig.Product(productId, true);
            products.put(productId, product);
            isPurchaseConfigExist = true;
        }

        purchaseConfig.setProducts(products);

        // The products map is set on the object even when empty, but the object is kept only if
        // one of the branches above set the flag.
        if(isPurchaseConfigExist){
            config.setPurchaseConfig(purchaseConfig);
        }
    }


    /**
     * Converts an object with fractional alpha and 0–255 red, green and blue into a packed color
     * int. Alpha is multiplied by 255 and truncated, so 0.5 becomes 127.
     */
    public static int jsonToColor(JsonObject colorObj) {
        int a = (int) (colorObj.get("alpha").getAsDouble() * 255);
        int r = colorObj.get("red").getAsInt();
        int g = colorObj.get("green").getAsInt();
        int b = colorObj.get("blue").getAsInt();

        return Color.argb(a, r, g, b);
    }

    /**
     * Gives the same packing as jsonToColor, but uses Math.floor for alpha and packs the bits by
     * hand. For non-negative alpha the two agree, for example 0.5 gives 127 in both.
     */
    public static int jsonToIntColor(JsonObject color) {
        double a = color.get("alpha").getAsDouble();
        int A = (int) Math.floor(255 * a);
        int R = color.get("red").getAsInt();
        int G = color.get("green").getAsInt();
        int B = color.get("blue").getAsInt();

        // Alpha 1.0 with red 255, green 0 and blue 0 packs to 0xFFFF0000. Each channel takes one
        // byte of the int.
        return (A << 24) |
                (R << 16) |
                (G << 8) |
                (B << 0);

    }

    /**
     * Returns the shared static theme, which is the one from the most recent parse call.
     */
    public AppTheme getAppTheme() {
        return appTheme;
    }


    /**
     * Builds one control from its JSON. A base NorranexButton is filled with the common
     * properties, then the controlType selects the concrete control. Some types copy the base into
     * a subclass and return it. Others create a full-screen control that takes over the configured
     * id, while the returned button gets a generated id and opens that control. The method
     * recurses through parsePages for nested controls and registers everything it builds in
     * controlMap.
     */
    public Control getButtonFromObj(JsonObject ctrlObj, Gson configGson) {
        try{

            // The base button starts with the ad settings and common fields. Most branches pass it
            // to a subclass copy constructor, so anything set here carries over.
            NorranexButton button = new NorranexButton();
            button.setAdSettings(AdSettings.parse(ctrlObj));
            
            JsonElement frameObj = ctrlObj.get("frame");
            // The frame is scaled by getFrameFromObj. A control without a frame keeps whatever
            // default NorranexButton provides.
            if (frameObj != null) {
                NorranexFrame frame = getFrameFromObj(frameObj.getAsJsonObject());
                button.setFrame(frame);
            }

            // The PDF frame is built from the raw values without multiplying by scale, so it stays
            // in page coordinates. Missing sides default to 0.
            JsonElement pdfFrameJson = ctrlObj.get("pdfFrame");
            if (pdfFrameJson != null) {
                JsonObject frameObject = pdfFrameJson.getAsJsonObject();
                double height = frameObject.has("height") ? frameObject.get("height").getAsDouble() : 0.0;
                double width = frameObject.has("width") ? frameObject.get("width").getAsDouble() : 0.0;
                double top = frameObject.has("top") ? frameObject.get("top").getAsDouble() : 0.0;
                double left = frameObject.has("left") ? frameObject.get("left").getAsDouble() : 0.0;

                NorranexFrame frame = new NorranexFrame(top, left, width, height);

                button.setPdfFrame(frame);
            }

            JsonElement imageUrl = ctrlObj.get("imageUrl");
            // The base type is image when imageUrl is present and not blank, and text otherwise.
            // Many branches below replace it with FRAME or FULL_SCREEN.
            button.setControlType(ControlType.BUTTON_IMAGE);
            if (imageUrl != null && StringUtils.isNotBlank(imageUrl.getAsString())) {
                button.setImageUrl(imageUrl.getAsString());
            } else {
                button.setControlType(ControlType.BUTTON_TEXT);
            }

            JsonElement controlId = ctrlObj.get("controlId");

            button.setControlIdFromJson(controlId);
            JsonElement tableInputId = ctrlObj.get("tableInputId");
            // The literal "_dontuse_" marks the absence of a table input and is not stored.
            if (tableInputId != null && !"_dontuse_".equals(tableInputId.getAsString())) {
                button.setTableInputId(tableInputId.getAsString());
            }

            // controlType is required. It selects the branch below and is also stored on the
            // button as given.
            String type = ctrlObj.get("controlType").getAsString();
            button.setControlTypeConfig(type);

            String frameType = "";
            if (ctrlObj.has("frameType")) {
                frameType = ctrlObj.get("frameType").getAsString();
            }

            if (ctrlObj.has("linkedLabelId")) {
                button.setLinkedControlId(ctrlObj.get("linkedLabelId").getAsString());
            }

            // ButtonTheme parsing receives this config, so the theme must already be set, which
            // parse does before tabs.
            button.setTheme(ButtonTheme.parseFromJson(ctrlObj, this));

            // All optional keys are looked up once here. Each branch uses only the ones it needs,
            // and a missing key is null.
            JsonElement emailAddress = ctrlObj.get("emailAddress");
            JsonElement emailFieldId = ctrlObj.get("emailFieldId");
            JsonElement textFieldId = ctrlObj.get("textFieldId");
            JsonElement text = ctrlObj.get("text");
            JsonElement urlFieldId = ctrlObj.get("urlFieldId");
            JsonElement mediaFieldId = ctrlObj.get("mediaFieldId");
            JsonElement thumbnailFieldId = ctrlObj.get("thumbnailFieldId");
            JsonElement dataSourceId = ctrlObj.get("dataSourceId");
            JsonElement url = ctrlObj.get("url");
            JsonElement mediaUrl = ctrlObj.get("mediaUrl");
            JsonElement thumbnailUrl = ctrlObj.get("thumbnailUrl");
            JsonElement imageFieldId = ctrlObj.get("imageFieldId");
            JsonElement isSharingEnabled = ctrlObj.get("isSharingEnabled");
            JsonElement modeJson = ctrlObj.get("mode");
            JsonElement operationName = ctrlObj.get("operationName");
            JsonElement consumerId = ctrlObj.get("consumerId");
            JsonElement typeJson = ctrlObj.get("type");
            JsonElement initNavigationBarTitle = ctrlObj.get("initNavigationBarTitle");
            JsonElement locationFieldId = ctrlObj.get("locationFieldId");
            JsonElement tabId = ctrlObj.get("tabId");
            JsonElement tabType = ctrlObj.get("tabType");
            JsonElement scrollable = ctrlObj.get("scrollable");
            JsonElement parameterName = ctrlObj.get("parameterName");
            JsonElement name = ctrlObj.get("name");
            JsonElement fieldId = ctrlObj.get("fieldId");
            JsonElement placeHolder = ctrlObj.get("placeHolder");
            JsonElement isAutoMoveIfHidden = ctrlObj.get("autoMoveOtherControlToFillSpace");

            // Both formulas are null unless the matching use flag is "1". A branch that builds a
            // new control object outside the copy path must apply them again, as the AdvancedLabel
            // branch does.
            Formula enablingFormula = parseEnableDisableFormula(ctrlObj);
            Formula showingFormula = parseShowHideFormula(ctrlObj);
            button.setEnablingFormula( enablingFormula);
            button.setViewingFormula(  showingFormula);

            if (name != null)
                button.setName(name.getAsString());
            JsonElement formView = ctrlObj.get("formView");
            ctrlObj.get("showButtons");
            ctrlObj.get("reload");
            JsonElement showMessages = ctrlObj.get("showMessages");
            JsonElement subject = ctrlObj.get("subject");
            JsonElement phoneNumber = ctrlObj.get("phoneNumber");
            JsonElement phoneFieldId = ctrlObj.get("phoneFieldId");
            JsonElement addressFieldId = ctrlObj.get("addressFieldId");
            JsonElement codeImageFieldId = ctrlObj.get("codeImageFieldId");
            JsonElement codeDataFieldId = ctrlObj.get("codeDataFieldId");
            JsonElement codeImageParameterName = ctrlObj.get("imageParameterName");
            JsonElement cameraFacing = ctrlObj.get("camera");
            JsonElement title = ctrlObj.get("title");
            if (title != null) {
                button.setLabel(title.getAsString());
            }
            // The navigation bar title prefers initNavigationBarTitle and falls back to title.
            // title alone also sets the button label.
            if (initNavigationBarTitle != null) {
                button.setTitle(initNavigationBarTitle.getAsString());
            } else if (title != null) {
                button.setTitle(title.getAsString());
            }
            // Every custom font name is recorded in the config-wide set, so all fonts in use can
            // be gathered after parsing.
            JsonElement customFont = ctrlObj.get("customFont");
            if (customFont != null) {
                String fontName = customFont.getAsString();
                button.setCustomFontName(fontName);
                fonts.add(fontName);
            }
            // The preload button keeps only the numeric id of each data source object. Each entry
            // must be an object with an id key.
            if ("DataPreloadButton".equals(type)) {
                DataPreloadButton dataPreloadButton = new DataPreloadButton(button);

                JsonArray dataSources = ctrlObj.getAsJsonArray("dataSources");
                ArrayList<Integer> dsIds = new ArrayList<Integer>(dataSources.size());
                for (JsonElement dataSourceElement : dataSources) {
                    dsIds.add(dataSourceElement.getAsJsonObject().get("id").getAsInt());
                }
                dataPreloadButton.setDataSources(dsIds);

                button = dataPreloadButton;

            } else if (type.equals("EmailButton") || type.equals("SendEmailButton")) {
                EmailButton emailBtn = new EmailButton(button);
                if (emailAddress != null) {
                    emailBtn.setEmailAddress(emailAddress.getAsString());
                }
                if (emailFieldId != null) {
                    // Angle brackets are stripped from field references, so "<email>" is stored as
                    // "email".
                    emailBtn.setEmailFieldId(emailFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (textFieldId != null) {
                    emailBtn.setEmailTextFieldId(textFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (text != null) {
                    emailBtn.setEmailText(text.getAsString());
                }
                button = emailBtn;
            } else if (type.equals("VideoButton") || type.equals("Video")) {
                VideoButton videoBtn = new VideoButton(button.getControlId());
                button.setControlId(Utils.guid());

                videoBtn.setControlType(ControlType.FULL_SCREEN);

                JsonElement youTubeUrl = ctrlObj.get("YouTubeUrl");
                if (youTubeUrl != null) {
                    videoBtn.setVideoUrl(youTubeUrl.getAsString());
                }
                if (urlFieldId != null) {
                    videoBtn.setUrlFieldId(FieldId.parseFromJson(urlFieldId));
                }
                // The full-screen control is registered here, and the outer button is registered
                // later under its new id, so both can be found.
                addControlToControlMap(videoBtn);
                button.setControl(videoBtn);
            } else if (type.equals("Label")) {
                Label label = new Label(button);

                JsonElement adjustsFontSizeToWidth = ctrlObj.get("adjustsFontSizeToWidth");
                if (adjustsFontSizeToWidth != null) {
                    label.setAdjustsFontSizeToWidth(adjustsFontSizeToWidth.getAsInt());
                }
                JsonElement autoHeight = ctrlObj.get("autoHeight");
                if (autoHeight != null) {
                    label.setAutoHeight(autoHeight.getAsString());
                }
                label.setColor(jsonToColor(ctrlObj.get("color").getAsJsonObject()));
                label.setFontSize(ctrlObj.get("fontSize").getAsDouble() * scale);
                JsonElement minFontSize = ctrlObj.get("minFontSize");
                if (minFontSize != null) {
                    label.setMinFontSize(minFontSize.getAsDouble() * scale);
                }
                JsonElement numberOfLines = ctrlObj.get("numberOfLines");
                if (numberOfLines != null) {
                    label.setNumberOfLines(numberOfLines.getAsInt());
                }

                // Text that contains both < and > is first treated as a field reference. The block
                // below may then also set literal text.
                if (text != null) {
                    String textString = text.getAsString();
                    if (textString.contains("<") && textString.contains(">")) {
                        label.setTextFieldId(FieldId.parseFromJson(text));
                    } else {
                        label.setText(textString);
                    }
                }

                JsonElement textAlignment = ctrlObj.get("textAlignment");
                if (textAlignment != null) {
                    label.setTextAlignment(textAlignment.getAsString());
                }
                JsonElement verticalAlign = ctrlObj.get("verticalAlign");
                if (verticalAlign != null) {
                    label.setVerticalAlign(verticalAlign.getAsString());
                }

                // textFieldId wins when present, and any text is kept alongside it. Otherwise text
                // that is exactly one <...> token becomes a field reference unless useDataSource
                // is "0". So "<price>" binds to a field, while "Total <price>" keeps the reference
                // from above and is also stored as literal text.
                String textString = "";
                if (text != null)
                    textString = text.getAsString();
                if (textFieldId != null) {
                    label.setTextFieldId(FieldId.parseFromJson(textFieldId));
                    label.setText(textString);
                } else {
                    Pattern pattern = Pattern.compile("<([^<>]*)>");
                    if (pattern.matcher(textString).matches()) {
                        // A missing useDataSource means the data source is used. Only the exact
                        // string "0" turns it off.
                        boolean useDataSource = true;
                        JsonElement useDataSourceJsonElement = ctrlObj.get("useDataSource");
                        if (useDataSourceJsonElement != null) {
                            if (!"0".equals(useDataSourceJsonElement.getAsString())) {
                                useDataSource = true;
                            } else {
                                useDataSource = false;
                            }
                        }

                        if (useDataSource) {
                            label.setTextFieldId(FieldId.parseFromJson(text));
                        } else {
                            label.setText(textString);
                        }
                    } else {
                        label.setText(textString);
                    }
                }

                // A non-numeric data source id is logged and skipped, so the label is still built.
                if (dataSourceId != null) {
                    try {
                        label.setDataSourceId(dataSourceId.getAsInt());
                    } catch (NumberFormatException e) {
                        Log.e(e.getMessage(), e.getMessage(), e);
                    }
                }

                if (ctrlObj.has("forButton")) {
                    label.setForButton(ctrlObj.get("forButton").getAsInt() == 1);
                }
                // The linked button id is read only when forButton is 1 and linkedButtonId is
                // present.
                if (ctrlObj.has("forButton") && ctrlObj.get("forButton").getAsInt() == 1 && ctrlObj.has("linkedButtonId")) {
                    label.setLinkedControlId(ctrlObj.get("linkedButtonId").getAsString());
                }
                button = label;
            } else if (type.equals("Image")) {
                Image image = new Image(button);

                if (url != null) {
                    String urlString = url.getAsString();
                    if (urlString.contains("<") && urlString.contains(">")) {
                        image.setImageFieldId(FieldId.fromString(urlString));
                    } else {
                        image.setImageUrl(urlString);
                    }
                }
                if (imageFieldId != null) {
                    image.setImageFieldId(FieldId.parseFromJson(imageFieldId));
                }
                if (ctrlObj.has("keepImageRatio")) {
                    image.setKeepOriginalRatio(ctrlObj.get("keepImageRatio").getAsInt() == 1);
                }
                button = image;
            } else if ("AudioPlayer".equals(type)) {
                AudioPlayer audioPlayer = new AudioPlayer(button, ctrlObj);

                if (mediaFieldId != null) {
                    audioPlayer.setMediaFieldId(mediaFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (mediaUrl != null) {
                    audioPlayer.setMediaUrl(mediaUrl.getAsString());
                }

                button = audioPlayer;
            } else if ("VideoPlayer".equals(type)) {

                // Media and thumbnail can each come from a field or a fixed URL. Field ids have
                // their angle brackets removed.
                VideoPlayer videoPlayer = new VideoPlayer(button);

                if (mediaFieldId != null) {
                    videoPlayer.setMediaFieldId(mediaFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (mediaUrl != null) {
                    videoPlayer.setMediaUrl(mediaUrl.getAsString());
                }

                if (thumbnailFieldId != null) {
                    videoPlayer.setThumbnailFieldId(thumbnailFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (thumbnailUrl != null) {
                    videoPlayer.setThumbnailUrl(thumbnailUrl.getAsString());
                }
                button = videoPlayer;
            } else if (type.equals("LoginButton")) {
                LoginButton login = new LoginButton(button);
                if (modeJson != null) {
                    String mode = modeJson.getAsString();
                    login.setMode(mode);
                }
                if (operationName != null) {
                    login.setOperationName(operationName.getAsString());
                }
                if (consumerId != null) {
                    login.setConsumerId(consumerId.getAsInt());
                }
                button = login;
            } else if (type.equals("SignupButton")) {
                SignupButton signupButton = new SignupButton(button);
                button = signupButton;
            } else if (type.equals("BrowserButton")) {
                BrowserButton browser;
                // Type "view" embeds the browser in place as a framed control. Any other type
                // makes a full-screen browser that takes the configured id, opened by a button
                // with a fresh guid.
                if (typeJson != null && "view".equals(typeJson.getAsString())) {
                    browser = new BrowserButton(button);
                    browser.setControlType(ControlType.FRAME);
                    button = browser;
                } else {
                    browser = new BrowserButton(button.getControlId());
                    button.setControlId(Utils.guid());
                    browser.setControlType(ControlType.FULL_SCREEN);
                    addControlToControlMap(browser);
                    button.setControl(browser);
                }

                if (ctrlObj.has("enableFileDownload")) {
                    browser.setFileDownload(ctrlObj.get("enableFileDownload").getAsInt() == 1);
                }
                if (url != null) {
                    browser.setUrl(url.getAsString());
                }
                JsonElement html = ctrlObj.get("html");
                if (html != null) {
                    browser.setHtml(html.getAsString());
                }
                if (urlFieldId != null) {
                    browser.setUrlFieldId(urlFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                JsonElement htmlFieldId = ctrlObj.get("htmlFieldId");
                if (htmlFieldId != null) {
                    browser.setHtmlFieldId(htmlFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                JsonElement codeSource = ctrlObj.get("codeSource");
                if (codeSource != null) {
                    browser.setCodeSource(codeSource.getAsString());
                }
                JsonElement zipFileUrl = ctrlObj.get("zipFileUrl");
                if (zipFileUrl != null) {
                    browser.setZipFileUrl(zipFileUrl.getAsString());
                }

                JsonElement indexPath = ctrlObj.get("indexPath");
                if (indexPath != null) {
                    browser.setIndexPath(indexPath.getAsString());
                }

                JsonElement newWebTab = ctrlObj.get("newWebTab");
                if (newWebTab != null) {
                    browser.setNewWebTab(newWebTab.getAsBoolean());
                }

                if (typeJson != null) {
                    browser.setType(typeJson.getAsString());

                }
                // Marks that this configuration uses a web view, whichever of the two browser
                // forms was chosen.
                webViewExist = true;

            } else if (type.equals("CallButton")) {
                CallButton call = new CallButton(button);
                if (phoneNumber != null) {
                    call.setPhoneNumber(phoneNumber.getAsString());
                }
                if (phoneFieldId != null) {
                    call.setPhoneFieldId(phoneFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                button = call;
            } else if (type.equals("SendTextButton")) {
                SendSMSButton sendSmsButton = new SendSMSButton(button);
                if (phoneNumber != null) {
                    sendSmsButton.setPhoneNumber(phoneNumber.getAsString());
                }
                if (phoneFieldId != null) {
                    sendSmsButton.setPhoneFieldId(phoneFieldId.getAsString());
                }
                if (text != null) {
                    sendSmsButton.setMessageText(text.getAsString());
                }
                if (textFieldId != null) {
                    sendSmsButton.setMessageTextFieldId(textFieldId.getAsString());
                }
                button = sendSmsButton;
            } else if (type.equals("AddToContactsButton")) {
                AddToContactsButton addToContactsButton = new AddToContactsButton(button);
                JsonElement nameFieldId = ctrlObj.get("nameFieldId");
                if (nameFieldId != null) {
                    addToContactsButton.setNameFieldId(nameFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (addressFieldId != null) {
                    addToContactsButton.setAddressFieldId(addressFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (phoneFieldId != null) {
                    addToContactsButton.setPhoneFieldId(phoneFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (emailFieldId != null) {
                    addToContactsButton.setEmailFieldId(emailFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                JsonElement companyFieldId = ctrlObj.get("companyFieldId");
                if (companyFieldId != null) {
                    addToContactsButton.setCompanyFieldId(companyFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                JsonElement homePageFieldId = ctrlObj.get("homePageFieldId");
                if (homePageFieldId != null) {
                    addToContactsButton.setHomePageFieldId(homePageFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                button = addToContactsButton;
            } else if (type.equals("PostFacebookButton")) {
                PostFacebookButton postFacebookButton = new PostFacebookButton(button);
                if (textFieldId != null) {
                    postFacebookButton.setTextFieldId(textFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (text != null) {
                    postFacebookButton.setPostText(text.getAsString());
                }

                button = postFacebookButton;
            } else if (type.equals("PostTwitterButton")) {
                PostTwitterButton postTwitterButton = new PostTwitterButton(button);
                if (imageUrl != null && !imageUrl.isJsonNull()) {
                    postTwitterButton.setImageUrl(imageUrl.getAsString());
                }
                if (textFieldId != null) {
                    postTwitterButton.setTextFieldId(textFieldId.getAsString().replace("<", "").replace(">", ""));
                }
                if (text != null) {
                    postTwitterButton.setPostText(text.getAsString());
                }

                button = postTwitterButton;
            } else if (type.equals("MapButton")) {
                MapNearbyControl map = parseMapButton(ctrlObj, button, button.getControlId(), initNavigationBarTitle != null ? initNavigationBarTitle.getAsString() : null, locationFieldId != null ? locationFieldId.getAsString() : null);
                button.setControl(map);
            } else if (type.equals("RSSReaderButton")) {
                RSSReaderButton rss = new RSSReaderButton(button.getControlId());
                button.setControlId(Utils.guid());

                rss.setControlType(ControlType.FULL_SCREEN);
                rss.setTitle(initNavigationBarTitle.getAsString());
                button.setTitle(initNavigationBarTitle.getAsString());

                if (tabId != null) {
                    rss.setTabId(tabId.getAsString());
                }
                if (tabType != null) {
                    rss.setTabType(tabType.getAsString());
                }

                if (urlFieldId != null) {
                    rss.setUrlFieldId(FieldId.parseFromJson(urlFieldId));
                }

                if (url != null)
                    rss.setUrl(url.getAsString());

                RSSItemControl rssItemControl = new RSSItemControl("rss-item-control");
                rssItemControl.setControlType(ControlType.FULL_SCREEN);
                addDynamicControl("rss-item-control", rssItemControl);

                addControlToControlMap(rss);
                button.setControl(rss);
            } else if (type.equals("TextInput")) {

                // The scale is cast to int before it is passed, so a scale of 2.75 reaches the
                // input as 2.
                TextInput input = new TextInput(button, ctrlObj, (int) scale);
                // scrollable is required for text inputs, and only the string "1" enables
                // scrolling.
                input.setScrollable("1".equals(scrollable.getAsString()));

                if (parameterName != null) {
                    input.setParameterName(parameterName.getAsString());
                }
                if (name != null) {
                    input.setName(name.getAsString());
                }
                if (fieldId != null) {
                    input.setFieldId(FieldId.parseFromJson(fieldId));
                }
                if (placeHolder != null) {
                    input.setPlaceHolder(placeHolder.getAsString());
                }

                button = input;
            } else if (type.equals("CountInput")) {

                CountInput input = new CountInput(button, ctrlObj, (int) scale);
                if (fieldId != null) {
                    input.setFieldId(FieldId.parseFromJson(fieldId));
                }
                button = input;
            } else if (type.equals("AdvancedCardInput")) {
                CardInput control = new CardInput(button);
                control.parseFromJson(ctrlObj, this, configGson);

                AdvancedCardList cardList = new AdvancedCardList(control);
                cardList.fromJson(ctrlObj, this, configGson);
                cardList.setFrame(new NorranexFrame(0, 0, -1, -1));

                AdvancedCardListWrapper advancedCardListWrapper = new AdvancedCardListWrapper(control, cardList);

                // If a wrapper with this id is already registered, the earlier one stays and this
                // one is only logged.
                addDynamicControl(advancedCardListWrapper.getControlId(), advancedCardListWrapper);

                control.setListControlId(advancedCardListWrapper.getControlId());

                button = control;
            } else if (type.equals("AddressInput")) {
                AddressInput control = new AddressInput(button);
                control.parseFromJson(ctrlObj, this, configGson);

                AdvancedAddressList addressList = new AdvancedAddressList(control);
                addressList.fromJson(ctrlObj, this, configGson);
                addressList.setFrame(new NorranexFrame(0, 0, -1, -1));

                AdvancedAddressListWrapper advancedAddressListWrapper = new AdvancedAddressListWrapper(addressList);

                addDynamicControl(advancedAddressListWrapper.getControlId(), advancedAddressListWrapper);

                control.setListControlId(advancedAddressListWrapper.getControlId());

                button = control;
            } else if (type.equals("AudioInput")) {

                AudioInput input = new AudioInput(button);

                input.setMaxDuration(ctrlObj.get("maxDuration").getAsInt());
                input.setRecordQuality(RecordQuality.fromString(ctrlObj.get("quality").getAsString()));

                if (mediaFieldId != null) {
                    input.setFieldId(FieldId.parseFromJson(mediaFieldId));
                }

                button = input;
            } else if (type.equals("VideoInput")) {
                VideoInput input = new VideoInput(button);

                input.setMaxDuration(ctrlObj.get("maxDuration").getAsInt());
                input.setRecordQuality(RecordQuality.fromString(ctrlObj.get("quality").getAsString()));

                if (mediaFieldId != null) {
                    input.setFieldId(FieldId.parseFromJson(mediaFieldId));
                }

                if (thumbnailFieldId != null) {
                    input.setThumbnailFieldId(thumbnailFieldId.getAsString().replace("<", "").replace(">", ""));
                }

                button = input;
            } else if (type.equals("NumberCalculatedField") || type.equals("DatetimeCalculatedField") || type.equals("TextCalculatedField")) {
                CalculatedField input = new CalculatedField(button, ctrlObj, this);
                button = input;

            } else if (type.equals("DSCalculatedField")) {
                DSCalculatedField input = new DSCalculatedField(button, ctrlObj, this);
                button = input;
            } else if (type.equals("DatetimeInput")) {

                DatetimeInput input = new DatetimeInput(button, ctrlObj);
                if (parameterName != null) {
                    input.setParameterName(parameterName.getAsString());
                }
                if (name != null) {
                    input.setName(name.getAsString());
                }
                if (fieldId != null) {
                    input.setFieldId(FieldId.parseFromJson(fieldId));
                }
                if (placeHolder != null) {
                    input.setPlaceHolder(placeHolder.getAsString());
                }

                button = input;
            } else if (type.equals("DocumentUploadInput")) {
                DocumentUploadInput documentUploadInput = new DocumentUploadInput(button);

                if (urlFieldId != null) {
                    documentUploadInput.setUrlFieldId(FieldId.parseFromJson(urlFieldId));
                }

                if (imageFieldId != null) {
                    documentUploadInput.setImageFieldId(FieldId.parseFromJson(imageFieldId));
                }

                if (ctrlObj.has("cloudStorage")) {
                    documentUploadInput.setCloudStorage(ctrlObj.get("cloudStorage").getAsString());
                }

                if (ctrlObj.has("useForImport")) {
                    documentUploadInput.setUseForImport(ctrlObj.get("useForImport").getAsBoolean());
                }

                String documentType = "";
                if (ctrlObj.get("documentType") != null) {
                    documentType = ctrlObj.get("documentType").getAsString();
                }

                if (documentType.equals("PDF")) {
                    documentUploadInput.setDocumentType(DocumentUploadInput.DocumentType.PDF);
                } else if (documentType.equalsIgnoreCase("any")) {
                    documentUploadInput.setDocumentType(DocumentUploadInput.DocumentType.ANY);
                } else {
                    documentUploadInput.setDocumentType(DocumentUploadInput.DocumentType.INVALID);
                }

                // This flag is true only when the key is present with the value 1.
                documentUploadInput.setShowActionForAddedElements(ctrlObj.has("showActionForAddedElements") && ctrlObj.get("showActionForAddedElements").getAsInt() == 1);


                // The help URL is read only when a help mode is given.
                if(ctrlObj.has("helpMode")){
                    documentUploadInput.setHelpMessageMode(HelpMessageMode.fromInt(ctrlObj.get("helpMode").getAsInt()));
                    if (ctrlObj.has("helpMessageUrl")) {
                        documentUploadInput.setHelpMessageUrl(ctrlObj.get("helpMessageUrl").getAsString());
                    }
                }

                JsonElement docUrlWebParamName = ctrlObj.get("docUrlWebParamName");
                if (docUrlWebParamName != null) {
                    documentUploadInput.setParameterName(docUrlWebParamName.getAsString());
                }

                button = documentUploadInput;
            } else if (type.equals("EmailPhotoButton")) {
                EmailPhotoButton photo = new EmailPhotoButton(button);
                photo.setEmailAddress(emailAddress.getAsString());
                photo.setSubject(subject.getAsString());

                button = photo;
            } else if (type.equals("PhotoInput")) {
                PhotoInput photo = new PhotoInput(button);
                photo.setParameterName(parameterName.getAsString());
                if (imageFieldId != null)
                    photo.setFieldId(FieldId.parseFromJson(imageFieldId));
                if (name != null)
                    photo.setName(name.getAsString());
                if (ctrlObj.has("allowedImageSource")) {
                    photo.setAllowedActions(parseAllowedImageSources(ctrlObj));
                }
                photo.setAllowMemos(1 == ctrlObj.get("allowMemos").getAsInt());
                button = photo;
            } else if (type.equals("LocationInput")) {
                LocationInput loc = new LocationInput(button);
                if (parameterName != null) {
                    loc.setParameterName(parameterName.getAsString());
                }
                loc.setAddressParameterName(ctrlObj.get("addressParameterName").getAsString());
                loc.setIncludeMapImage("1".equals(ctrlObj.get("includeMapImage").getAsString()));
                loc.setLatitudeParameterName(ctrlObj.get("latitudeParameterName").getAsString());
                loc.setLongitudeParameterName(ctrlObj.get("longitudeParameterName").getAsString());
                JsonElement mapImageParameterName = ctrlObj.get("mapImageParameterName");
                if (name != null) {
                    loc.setName(name.getAsString());
                }
                if (mapImageParameterName != null) {
                    loc.setMapImageParameterName(mapImageParameterName.getAsString());
                }
                if (locationFieldId != null) {
                    loc.setLocationFieldId(FieldId.parseFromJson(locationFieldId));
                }
                if (addressFieldId != null) {
                    loc.setAddressFieldId(FieldId.parseFromJson(addressFieldId));
                }

                JsonElement mapImageFieldId = ctrlObj.get("mapImageFieldId");
                if (mapImageFieldId != null) {
                    loc.setMapImageFieldId(FieldId.parseFromJson(mapImageFieldId));
                }

                // The default is stored twice: once as a flag that is true only for the exact
                // string "<user.location>", and once as the raw string.
                if (ctrlObj.get("default") != null) {
                    loc.setDefaultValue("<user.location>".equals(ctrlObj.get("default").getAsString()));
                    loc.setDefaultValue(ctrlObj.get("default").getAsString());
                }

                button = loc;
            } else if (type.equals("BarCodeInput") || type.equals("QRCodeInput")) {
                CodeInput codeInput = new CodeInput(button);
                if (type.equals("QRCodeInput")) {
                    codeInput.setQRCode(true);
                }
                codeInput.setParameterName(parameterName.getAsString());
                codeInput.setParameterImageName(codeImageParameterName.getAsString());
                if (codeDataFieldId != null) {
                    codeInput.setCodeDataFieldId(FieldId.parseFromJson(codeDataFieldId));
                }
                if (codeImageFieldId != null) {
                    codeInput.setCodeImageFieldId(FieldId.parseFromJson(codeImageFieldId));
                }
                if (name != null) {
                    codeInput.setName(name.getAsString());
                }
                // Only the value "front" selects the front camera. Any other value selects the
                // back one.
                if (cameraFacing != null) {
                    codeInput.setUseFrontCamera("front".equals(cameraFacing.getAsString()));
                }

                button = codeInput;
            } else if (type.equals("CustomButton")) {
                CustomButton custom = new CustomButton(button);
                custom.setTitle(initNavigationBarTitle.getAsString());
                parsePages(custom, ctrlObj, configGson);

                button = custom;
            } else if (type.equals("MultipleChoiceList")) {
                MultipleChoiceList input = new MultipleChoiceList(button, ctrlObj, this);
                if (parameterName != null) {
                    input.setParameterName(parameterName.getAsString());
                }
                if (name != null) {
                    input.setName(name.getAsString());
                }
                if (fieldId != null) {
                    input.setFieldId(FieldId.parseFromJson(fieldId));
                }
                if (placeHolder != null) {
                    input.setPlaceHolder(placeHolder.getAsString());
                }
                button = input;
            } else if (type.equals("NearbyNoCategoriesButton")) {
                NearbyNoCategoriesButton nearby = new NearbyNoCategoriesButton(button.getControlId());
                button.setControlId(Utils.guid());
                nearby.setControlType(ControlType.FULL_SCREEN);
                nearby.setDataSource(ctrlObj.get("dataSource").getAsString());

                JsonElement searchText = ctrlObj.get("searchText");
                if (searchText != null) {
                    nearby.setSearchText(searchText.getAsString());
                }

                nearby.setTitle(initNavigationBarTitle.getAsString());
                button.setTitle(initNavigationBarTitle.getAsString());
                if (imageUrl != null) {
                    nearby.setImageUrl(imageUrl.getAsString());
                } else {
                    // Without an imageUrl, a fixed default image URL is used.
                    nearby.setImageUrl("http://assets.example/temp/app.png");
                }
                if (title != null) {
                    nearby.setLabel(title.getAsString());
                }

                nearby.setControl(controlMap.get("nearby-item"));
                addControlToControlMap(nearby);

                JsonElement forceResultMatch = ctrlObj.get("forceResultMatch");
                if (forceResultMatch != null) {
                    nearby.setExcludeFromSearch(forceResultMatch.getAsString());
                }
                button.setControl(nearby);
            } else if (type.equals("NearbyButton")) {
                NearbyButton nearby = new NearbyButton(button.getControlId());
                button.setControlId(Utils.guid());
                nearby.setControlType(ControlType.FULL_SCREEN);

                nearby.setDataSource(ctrlObj.get("dataSource").getAsString());
                nearby.setTitle(initNavigationBarTitle.getAsString());
                button.setTitle(initNavigationBarTitle.getAsString());
                if (tabType != null) {
                    nearby.setTabType(tabType.getAsString());
                }
                if (tabId != null) {
                    nearby.setTabId(tabId.getAsString());
                }
                if (imageUrl != null) {
                    nearby.setImageUrl(imageUrl.getAsString());
                } else {
                    nearby.setImageUrl("http://assets.example/temp/app.png");
                }
                if (title != null) {
                    nearby.setLabel(title.getAsString());
                }
                nearby.setControl(controlMap.get("nearby-bisiness-list"));
                addControlToControlMap(nearby);

                button.setControl(nearby);
            } else if (type.equals("SearchButton")) {
                SearchButton search = new SearchButton(button.getControlId());
                button.setControlId(Utils.guid());
                search.setControlType(ControlType.FULL_SCREEN);

                JsonElement findDestinationText = ctrlObj.get("findDestinationText");
                if (findDestinationText != null) {
                    search.setFindDestinationText(findDestinationText.getAsString());
                }
                JsonElement forceResultMatch = ctrlObj.get("forceResultMatch");
                if (forceResultMatch != null) {
                    search.setForceResultMatch(forceResultMatch.getAsString());
                }
                JsonElement searchRestrictionText = ctrlObj.get("searchRestrictionText");
                if (searchRestrictionText != null) {
                    search.setSearchRestrictionText(searchRestrictionText.getAsString());
                }
                search.setSearchType(ctrlObj.get("searchType").getAsString());
                JsonElement showOnlineSwitch = ctrlObj.get("showOnlineSwitch");
                if (showOnlineSwitch != null) {
                    search.setShowOnlineSwitch(showOnlineSwitch.getAsString());
                }
                JsonElement showSearchBar = ctrlObj.get("showSearchBar");
                if (showSearchBar != null) {
                    search.setShowSearchBar(showSearchBar.getAsString());
                }
                JsonElement websiteUrl = ctrlObj.get("websiteUrl");
                if (websiteUrl != null) {
                    search.setWebsiteUrl(websiteUrl.getAsString());
                }
                if ("business".equals(search.getSearchType())) {
                    search.setControl(controlMap.get("nearby-item"));
                } else {
                    search.setControl(controlMap.get("web-item"));
                }
                addControlToControlMap(search);
                button.setControl(search);
            } else if (type.equals("ListButton")) {

                ListButton list = new ListButton(button.getControlId());
                button.setControlId(Utils.guid());
                list.setControlType(ControlType.FULL_SCREEN);
                list.setTitle(initNavigationBarTitle.getAsString());
                button.setTitle(initNavigationBarTitle.getAsString());
                if (tabType != null) {
                    list.setTabType(tabType.getAsString());
                }

                if (tabId != null) {
                    list.setTabId(tabId.getAsString());
                }


                ListItemControl listCtrl = getListControl(ctrlObj.get("control").getAsJsonObject(), list.getControlId());

                addControlToControlMap(listCtrl);

                list.setControl(listCtrl);
                addControlToControlMap(list);

                button.setControl(list);
            } else if (type.equals("AdvancedListButton")
                    || type.equals("AdvancedGalleryButton")
                    || type.equals("AdvancedMapButton")
                    || type.equals("FormReportListButton")
                    || type.equals("TableSelectionInput")
                    || type.equals("ShoppingCartControl")
                    || type.equals("CalendarButton")) {

                // The listed types are handed to parseAdvancedControl. It returns either the
                // advanced control itself or the button that opens it, depending on the control's
                // type.
                button = parseAdvancedControl(type, ctrlObj, button, configGson);
            } else if (type.equals("PayPal")) {
                PayPalButton paypal = new PayPalButton(button);
                paypal.setControlType(ControlType.FRAME);
                paypal.setDescription(ctrlObj.get("description").getAsString());
                paypal.setEnableShipping("1".equals(ctrlObj.get("enableShipping").getAsString()));
                paypal.setEnableTax("1".equals(ctrlObj.get("enableTax").getAsString()));
                paypal.setItemDescription(ctrlObj.get("itemDescription").getAsString());
                paypal.setItemId(ctrlObj.get("itemId").getAsString());
                paypal.setItemName(ctrlObj.get("itemName").getAsString());
                paypal.setItemPrice(ctrlObj.get("itemPrice").getAsString());
                paypal.setPaypalButtonSize(ctrlObj.get("paypalButtonSize").getAsString());
                paypal.setEditAmount("1".equals(ctrlObj.get("editAmount").getAsString()));
                button = paypal;
            } else if (type.equals("ShoppingCartButton")) {
                ShoppingCartButtonOld cart = new ShoppingCartButtonOld(button.getControlId());
                button.setControlId(Utils.guid());
                cart.setControlType(ControlType.FULL_SCREEN);

                cart.setDescription(ctrlObj.get("description").getAsString());
                cart.setEnableShipping("1".equals(ctrlObj.get("enableShipping").getAsString()));
                setShoppingCartExist(true);
                addControlToControlMap(cart);
                button.setControl(cart);
            } else if (type.equals("QRScannerButton")) {
                QRScannerButton qrcode = new QRScannerButton(button.getControlId());
                button.setControlId(Utils.guid());
                qrcode.setControlType(ControlType.FULL_SCREEN);
                qrcode.setLoadQRCodeList("1".equals(ctrlObj.get("loadQRCodeList").getAsString()));
                qrcode.setShowScanButton("1".equals(ctrlObj.get("showScanButton").getAsString()));
                qrcode.setNotShowActions("1".equals(ctrlObj.get("notShowActions").getAsString()));
                qrcode.setControl(controlMap.get("scanner-detail"));
                if (cameraFacing != null) {
                    qrcode.setUseFrontCamera("front".equals(cameraFacing.getAsString()));
                }
                addControlToControlMap(qrcode);
                button.setControl(qrcode);
            } else if (type.equals("QRCodeButton")) {
                QRCodeButton qrCode = new QRCodeButton(button);

                qrCode.setQrCodeContent(ctrlObj.get("qrCodeContent").getAsString());
                qrCode.setQrCodeImageUrl(ctrlObj.get("qrCodeImageUrl").getAsString());
                qrCode.setControl(controlMap.get("scanner-detail"));
                button = qrCode;
            } else if (type.equals("DrawingButton")) {
                DrawingButton draw = new DrawingButton(button.getControlId());
                button.setControlId(Utils.guid());
                draw.setControlType(ControlType.FULL_SCREEN);
                addControlToControlMap(draw);
                button.setControl(draw);
            } else if (type.equals("DrawingInput")) {
                DrawingInput drawing = new DrawingInput(button);
                drawing.setParameterName(parameterName.getAsString());
                drawing.setName(name.getAsString());
                if (imageFieldId != null) {
                    drawing.setFieldId(FieldId.parseFromJson(imageFieldId));
                }

                button = drawing;
            } else if (type.equals("CalculatorButton")) {
                UniversalFormControl calc = new UniversalFormControl(button);
                calc.setCalculator(true);
                JsonObject viewObj = formView.getAsJsonObject();
                if (viewObj.has("initNavigationBarTitle")) {
                    calc.setTitle(viewObj.get("initNavigationBarTitle").getAsString());
                }

                JsonArray controlsArray = viewObj.get("controls").getAsJsonArray();
                List<Control> controls = new ArrayList<Control>();
                for (int j = 0; j < controlsArray.size(); j++) {
                    controls.add(getButtonFromObj(controlsArray.get(j).getAsJsonObject(), configGson));
                }

                List<NorranexPage> controlPages = new ArrayList<NorranexPage>();
                NorranexPage norranexPage = new NorranexPage();
                norranexPage.setControls(controls);
                controlPages.add(norranexPage);
                calc.setPages(controlPages);

                button = calc;
            } else if (type.equals("TableInput")) {
                TableInput table = new TableInput(button);

                table.parseFromJson(ctrlObj, this, configGson);
                table.setControlType(ControlType.FRAME);
                table.setName(name.getAsString());
                table.setParameterName(parameterName.getAsString());
                button = table;
            } else if (type.equals("ClearButton")) {
                ResetButton resetBtn = new ResetButton(button);
                button = resetBtn;
            } else if (type.equals("Clear")) {
                ClearButton clearBtn = new ClearButton(button);
                button = clearBtn;
            } else if (type.equals("TrackingButton")) {
                TrackingButton trackingButton = new TrackingButton(button);
                trackingButton.fromJson(ctrlObj, this);
                if (dataSourceId != null) {
                    trackingButton.setDatasourceId(dataSourceId.getAsInt());
                }
                button = trackingButton;
            } else if (type.equals("StopTrackingButton")) {
                StopTrackingButton trackingButton = new StopTrackingButton(button);
                trackingButton.fromJson(ctrlObj, this);
                if (dataSourceId != null) {
                    trackingButton.setDatasourceId(dataSourceId.getAsInt());
                }
                button = trackingButton;
            } else if (type.equals("ForgotPasswordButton")) {
                ForgotPasswordButton forgotPasswordButton = new ForgotPasswordButton(button);
                button = forgotPasswordButton;
            } else if (type.equals("BooleanInput")) {
                BooleanInput booleanInput = new BooleanInput(button, ctrlObj);
                if (fieldId != null) {
                    booleanInput.setFieldId(FieldId.parseFromJson(fieldId));
                }
                if (parameterName != null) {
                    booleanInput.setParameterName(parameterName.getAsString());
                }
                if (name != null) {
                    booleanInput.setName(name.getAsString());
                }
                button = booleanInput;
            } else if (type.equals("LogoutButton")) {
                LogoutButton logoutBtn = new LogoutButton(button);
                if (modeJson != null) {
                    String mode = modeJson.getAsString();
                    logoutBtn.setMode(mode);
                }
                if (operationName != null) {
                    logoutBtn.setOperationName(operationName.getAsString());
                }
                if (consumerId != null) {
                    logoutBtn.setConsumerId(consumerId.getAsInt());
                }
                button = logoutBtn;
            } else if (type.equals("RemoveAccountButton")) {
                button = new RemoveAccountButton(button);
            } else if (type.equals("SubmitButton")) {
                SubmitButton submitBtn = new SubmitButton(button);
                if (modeJson != null) {
                    String mode = modeJson.getAsString();
                    submitBtn.setSubmitMode(mode);
                } else {
                    submitBtn.setSubmitMode("General");
                }
                JsonElement ignoreValidation = ctrlObj.get("ignoreValidation");
                if (ignoreValidation != null) {
                    submitBtn.setIgnoreValidation(ignoreValidation.getAsInt() == 1);
                }
                if (showMessages != null) {
                    submitBtn.setShowMessages(showMessages.getAsInt() == 1);
                }

                JsonElement command = ctrlObj.get("command");
                if (command != null) {
                    submitBtn.setCustomCommand(command.getAsString());
                }

                button = submitBtn;
            } else if (type.equals("PDFViewer")) {
                if (typeJson != null && "view".equals(typeJson.getAsString())) {
                    PDFViewerControl pdfViewerControl = new PDFViewerControl(button);
                    pdfViewerControl.setControlType(ControlType.FRAME);
                    if (url != null) {
                        pdfViewerControl.setUrl(url.getAsString());
                    }
                    if (fieldId != null) {
                        pdfViewerControl.setFieldId(FieldId.parseFromJson(fieldId));
                    }
                    JsonElement icon2 = ctrlObj.get("icon2");
                    if (icon2 != null) {
                        pdfViewerControl.setIcon2(icon2.getAsString());
                    }

                    button = pdfViewerControl;
                } else {
                    PDFButton pdfButton = new PDFButton(button);
                    JsonElement icon2 = ctrlObj.get("icon2");
                    if (icon2 != null) {
                        pdfButton.setImageUrl2(icon2.getAsString());
                    }
                    if (url != null) {
                        pdfButton.setUrl(url.getAsString());
                    }
                    if (fieldId != null) {
                        pdfButton.setFieldId(FieldId.parseFromJson(fieldId));
                    }

                    button = pdfButton;
                }
            } else if (type.equals("UniversalFormButton") || type.equals("FormButton") || type.equals("AdvancedFormButton") || "SignupFormButton".equals(type) || "LoginFormButton".equals(type) || "PDFormButton".equals(type) || "PaymentFormButton".equals(type)) {

                // The concrete form class follows the button type, and all the form types share
                // the parsing below. formView is required, and its initNavigationBarTitle sets
                // both the button and form titles.
                UniversalFormControl form;
                if (type.equals("LoginFormButton")) {
                    form = new LoginControl(button);
                } else if (type.equals("SignupFormButton")) {
                    form = new SignUpControl(button);
                } else if ("PDFormButton".equals(type)) {
                    form = new PdfFormControl(button, ctrlObj);
                } else if ("PaymentFormButton".equals(type)) {
                    form = new PaymentControl(button, ctrlObj);
                } else {
                    form = new UniversalFormControl(button);
                }

                parsePdfFormSettingsForUniversalForm(ctrlObj, form);

                JsonObject viewObj = formView.getAsJsonObject();

                // Flag values come from the control object and page-level options from formView.
                // The nested controls are then parsed page by page.
                parseCommonFormParameters(form, ctrlObj, viewObj);
                parsePages(form, viewObj, configGson);

                JsonElement titleObject = viewObj.get("initNavigationBarTitle");
                button.setTitle(titleObject.getAsString());
                form.setTitle(titleObject.getAsString());

                // The form may already hold actions from its constructor. A new list is used only
                // when it has none.
                List<FormAction> actions = form.getActions();
                if (actions == null) {
                    actions = new ArrayList<>();
                }

                List<FormAction> submitActions = parseSubmitActions(viewObj);
                actions.addAll(submitActions);
                if (type.equals("AdvancedFormButton")) {
                    actions.add(parseAdvancedFormDsAction(ctrlObj));
                }

                // The built-in submit action for signup, login or payment is inserted at index 0,
                // ahead of every configured action.
                if ("SignupFormButton".equals(type)) {
                    actions.add(0, new FormAction("submitSignUp"));
                } else if ("LoginFormButton".equals(type)) {
                    actions.add(0, new FormAction("submitLogin"));
                } else if ("PaymentFormButton".equals(type)) {
                    actions.add(0, new FormAction("submitPayment"));
                }

                form.setActions(actions);

                // A PDF form matches its fields against the parsed data sources, so data sources
                // must already exist.
                if (form instanceof PdfFormControl) {
                    ((PdfFormControl) form).matchDataSourceTypes(this);

                }

                if (form instanceof LoginControl) {
                    ((LoginControl) form).setDefaultForm(ctrlObj.get("isDefaultForm") != null && ctrlObj.get("isDefaultForm").getAsInt() == 1);
                    if (viewObj.has("mode")) {
                        String loginMode = viewObj.get("mode").getAsString();
                        if ("Custom".equals(loginMode)) {
                            ((LoginControl) form).setLoginMode("Custom");
                            if (viewObj.has("operationName")) {
                                ((LoginControl) form).setOperationName(viewObj.get("operationName").getAsString());
                            }
                            if (viewObj.has("consumerId")) {
                                ((LoginControl) form).setConsumerId(viewObj.get("consumerId").getAsString());
                            }
                        }
                    }

                }

                // A default login or signup form recorded here can later be overwritten by another
                // default form, so the last one parsed wins.
                if (form instanceof SignUpControl && ((SignUpControl) form).isDefaultForm()) {
                    defaultSignUpFormId = form.getControlId();
                } else if (form instanceof LoginControl && ((LoginControl) form).isDefaultForm()) {
                    defaultLoginFormId = form.getControlId();
                }

                form.setUseInvisibleFormMode(ctrlObj.get("useInvisibleFormMode") != null && ctrlObj.get("useInvisibleFormMode").getAsInt() == 1);

                // Only an invisible UniversalFormButton with useAutoSubmission equal to 1
                // qualifies, and only the first one found is kept.
                if ("UniversalFormButton".equals(type) && form.isUseInvisibleFormMode() && ctrlObj.has("useAutoSubmission")) {
                    boolean autoSubmission = ctrlObj.get("useAutoSubmission").getAsInt() == 1;
                    if (autoSubmission) {
                        if (autoUpdateFormId == null) {
                            autoUpdateFormId = form.getControlId();
                        }
                    }
                }


                // Frame type, report sharing and auto-fill apply only to UniversalFormButton and
                // PDFormButton. Other form types keep their defaults.
                if (type.equals("UniversalFormButton") || type.equals("PDFormButton")) {
                    parseFormFrameType(form, ctrlObj);
                    parseShareReportSettings(form, ctrlObj);
                    parseAutoFillSettings(form, ctrlObj);
                }

                // Sort and filter options are read only when the form has a data source action,
                // because the filter needs that source's fields.
                FormAction dsAction = form.getDataSourceAction();

                if (dsAction != null) {
                    parseDatasourceSubmitSortAndFilter(form, ctrlObj, dsAction);
                }
                // For a PDF form in button view, the form takes the configured id and opens full
                // screen from a button with a fresh guid. Any other PDF form replaces the button
                // and is forced to full screen. In both cases the frame becomes (0, 0, -1, -1).
                if (form instanceof PdfFormControl) {
                    if (form.getFrameType() == UniversalForm.FrameType.BUTTON_VIEW) {
                        button.setControl(form);
                        button.setControlId(Utils.guid());
                        addControlToControlMap(form);
                        form.setFrameType(UniversalForm.FrameType.FULLSCREEN_VIEW);
                        form.setControlType(ControlType.FULL_SCREEN);
                        form.setFrame(new NorranexFrame(0.0, 0.0, -1.0, -1.0));
                        form.setEnablingFormula(null);
                        form.setViewingFormula(null);
                    } else {
                        form.setFrameType(UniversalForm.FrameType.FULLSCREEN_VIEW);
                        form.setControlType(ControlType.FULL_SCREEN);
                        form.setFrame(new NorranexFrame(0.0, 0.0, -1.0, -1.0));
                        button = form;
                    }
                } else {
                    button = form;
                }
            } else if (type.equals("ShareButton")) {
                ShareButton shareButton = new ShareButton(button);
                shareButton.setEmailAddress(emailAddress.getAsString());
                shareButton.setSubject(subject.getAsString());
                shareButton.setMessage(ctrlObj.get("message").getAsString());
                JsonElement shareOptions = ctrlObj.get("shareOptions");

                if (shareOptions.isJsonArray()) {
                    JsonArray shareOptionsArray = shareOptions.getAsJsonArray();

                    for (int j = 0; j < shareOptionsArray.size(); j++) {
                        String val = shareOptionsArray.get(j).getAsString();
                        if (val.length() > 0) {
                            shareButton.getShareOptions().add(val);
                        }
                    }
                }

                JsonElement isAttachScreenshot = ctrlObj.get("isAttachScreenshot");
                shareButton.setAttachScreenshot(isAttachScreenshot != null && isAttachScreenshot.getAsInt() == 1);

                JsonElement sharePredefinedOnly = ctrlObj.get("sharePredefinedOnly");
                shareButton.setSharePredefinedOnly(sharePredefinedOnly != null && sharePredefinedOnly.getAsInt() == 1);

                button = shareButton;
            } else if (type.equals("SelectContactButton")) {
                SelectContactButton contactButton = new SelectContactButton(button);

                if (ctrlObj.get("formulaFields") != null) {
                    JsonArray fields = ctrlObj.get("formulaFields").getAsJsonArray();

                    contactButton.setFieldsFromJsonArray(fields);
                }

                button = contactButton;
            } else if (type.equals("SubscriptionButton")) {
                SubscriptionButton subscriptionButton = new SubscriptionButton(button);

                JsonElement iTunesProductId = ctrlObj.get("googlePlayProductId");

                if (iTunesProductId != null) {
                    subscriptionButton.setProductId(iTunesProductId.getAsString());
                }
                button = subscriptionButton;

            } else if (type.equals("CalculateButton")) {
                CalculateButton calculateButton = new CalculateButton(button);

                if (ctrlObj.has("calculateFields")) {
                    JsonArray fieldIds = ctrlObj.get("calculateFields").getAsJsonArray();

                    for (int i = 0; i < fieldIds.size(); i++) {
                        String id = fieldIds.get(i).getAsString();
                        calculateButton.getCalculatedFieldsId().add(id);
                    }

                }
                button = calculateButton;
            } else if (type.equals("GetDirectionsButton")) {
                GetDirectionsButton getDirectionsButton = new GetDirectionsButton(button);

                if (locationFieldId != null) {
                    FieldId locationField = FieldId.parseFromJson(locationFieldId);
                    getDirectionsButton.setLocationFieldId(locationField);
                }

                button = getDirectionsButton;
            } else if (type.equals("NavigationButton")) {
                NavigationButton navigationButton = new NavigationButton(button);
                JsonObject navigationPath = ctrlObj.getAsJsonObject("navigationPath");
                if (navigationPath != null) {
                    navigationButton.setReferControlId(navigationPath.get("controlId").getAsString());
                }

                button = navigationButton;
                //for correcting referControlId's to control's with not auto-generates controlId's
                this.navigationButtons.add(navigationButton);

            } else if (type.equals("AddToFavoritesButton")) {
                AddToFavoritesButton addToFavoritesButton = new AddToFavoritesButton(button, ctrlObj, this);
                button = addToFavoritesButton;
            } else if (type.equals("SelectButton")) {
                SelectButton selectButton = new SelectButton(button, ctrlObj);
                button = selectButton;
            } else if (type.equals("DataUploadButton")) {
                FileUploadInput fileUploadInput = new FileUploadInput(button, ctrlObj, this);
                button = fileUploadInput;
            } else if ("ChartButton".equals(type)) {

                ChartControl chartControl = new ChartControl(button, ctrlObj, this);

                if ("fullScreenView".equals(frameType)) {
                    chartControl.setControlType(ControlType.FULL_SCREEN);
                    button = chartControl;
                } else if ("framedView".equals(frameType)) {
                    chartControl.setControlType(ControlType.FRAME);
                    if (imageFieldId != null) {
                        chartControl.setFieldId(FieldId.parseFromJson(imageFieldId));
                    }

					if (parameterName != null) {
						chartControl.setParameterName(parameterName.getAsString());
					}
                    button = chartControl;
                } else {
                    chartControl.setControlType(ControlType.FULL_SCREEN);
                    chartControl.setEnablingFormula(null);
                    chartControl.setViewingFormula(null);
                    addControlToControlMap(chartControl);
                    button.setControlId(Utils.guid());
                    button.setControl(chartControl);
                }
            } else if ("ReminderButton".equals(type)) {

                ReminderButton reminderButton = new ReminderButton(button);

                reminderButton.setControlType(ControlType.FULL_SCREEN);

                if ("fullScreenView".equals(frameType)) {
                    button = reminderButton;
                } else {
                    reminderButton.setEnablingFormula(null);
                    reminderButton.setViewingFormula(null);
                    addControlToControlMap(reminderButton);
                    button.setControlId(Utils.guid());
                    button.setControl(reminderButton);
                }

            } else if ("RadioInput".equals(type)) {
                RadioInput radioInput = new RadioInput(button, ctrlObj, this);
                if (name != null) {
                    radioInput.setName(name.getAsString());
                }

                button = radioInput;
            } else if ("RadioGroup".equals(type)) {
                RadioGroup radioGroup = new RadioGroup(button, ctrlObj, this);

                if (fieldId != null) {
                    radioGroup.setFieldId(FieldId.parseFromJson(fieldId));
                }

                if (name != null) {
                    radioGroup.setName(name.getAsString());
                }

                button = radioGroup;
            } else if ("SectionBreak".equals(type)) {
                SectionBreaker sectionBreaker = new SectionBreaker(button);
                sectionBreaker.parseFromJson(ctrlObj);
                button = sectionBreaker;
            } else if ("MultilineEntry".equals(type)) {
                MultilineEntryInput multilineEntry = new MultilineEntryInput(button);
                multilineEntry.parseFromJson(ctrlObj, this, configGson);
                multilineEntry.setControlType(ControlType.FRAME);
                if (name != null) {
                    multilineEntry.setName(name.getAsString());
                }

                if (parameterName != null) {
                    multilineEntry.setParameterName(parameterName.getAsString());
                }

                button = multilineEntry;
            } else if ("AddToCartButton".equals(type)) {
                AddToCartButton addToCartButton = new AddToCartButton(button, ctrlObj);
                button = addToCartButton;
            } else if ("AdvancedLabel".equals(type)) {

                // The advanced label is decoded entirely by Gson, so none of the base button's
                // fields carry over. Only the two formulas are copied back onto it, and its theme
                // font is added to the font set.
                AdvancedLabel advancedLabel = configGson.fromJson(ctrlObj, AdvancedLabel.class);

                TextLabelTheme textLabelTheme = advancedLabel.getTextLabelTheme();

                if (textLabelTheme != null) {
                    String fontName = textLabelTheme.getFontName();
                    addFont(fontName);
                }

                advancedLabel.setEnablingFormula( enablingFormula);

                advancedLabel.setViewingFormula(  showingFormula);

                button = advancedLabel;
            }

            if (button.getWrappedControl() instanceof NorranexButton) {
                // a control that a button opens fills the screen, not the button's frame
                ((NorranexButton) button.getWrappedControl()).setFrame(new NorranexFrame(0, 0, -1, -1));
            }
            // Registered under its final id. For wrapper cases this is the generated id, and the
            // inner control was registered earlier under the configured one.
            addControlToControlMap(button);
            // Common input fields are parsed first, because the text input validations below read
            // data type, max value and instructions from them.
            if (button instanceof FormInput) {
                FormInput input = (FormInput) button;
                FormInput.parseFromJson(ctrlObj, input);

                if (input instanceof TextInput) {
                    TextInput textInput = (TextInput) input;
                    DataType dataType = textInput.getDataType();
                    List<Validation> validations = textInput.getValidations();
                    switch (dataType) {
                        case TEXT:
                            // A max value of 0 means no limit, so no validation is added.
                            if (textInput.getMaxValue() != 0) {
                                validations.add(ValidationsFactory.maxChars(textInput.getMaxValue()));
                            }
                            break;
                        case NUMBER:
                        // Number and currency share one block: a non-zero max value adds a numeric
                        // maximum built with BigDecimal.valueOf.
                        case CURRENCY: {
                            if (textInput.getMaxValue() != 0) {
                                validations.add(ValidationsFactory.maxNumber(BigDecimal.valueOf(textInput.getMaxValue())));
                            }
                        }
                        break;
                        case PHONE:
                            validations.add(ValidationsFactory.phone());
                            break;
                        case EMAIL:
                            validations.add(ValidationsFactory.email());
                            break;
                        case WEB_SITE:
                            validations.add(ValidationsFactory.webAddress());
                            break;
                        case PASSWORD:
                            // The password rule is added only for inputs that belong to a signup
                            // form.
                            if (textInput.isSignupField()) {
                                validations.add(ValidationsFactory.password());
                            }
                            break;
                        // A custom regex validation is added only when instructions exist and the
                        // regex is not empty.
                        case CUSTOM:
                            Instructions instructions = textInput.getInstructions();
                            if (instructions != null && StringUtils.isNotEmpty(instructions.getValidationRegex())) {
                                validations.add(ValidationsFactory.customRegex(instructions.getValidationRegex()));
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // Sharing and auto-move are true only when their keys equal 1, and they are set on
            // whatever control is returned.
            button.setSharingEnabled(isSharingEnabled != null && isSharingEnabled.getAsInt() == 1);

            button.setAutoMoveIfHidden(isAutoMoveIfHidden != null && isAutoMoveIfHidden.getAsInt() == 1);

            return button;
        } catch (IllegalArgumentException ex) {
            throw ex;
        } catch (Exception exc) {
            String message = "Invalid config. Cannot parse controls. ";

            String controlWithError = "";
            if (ctrlObj != null && ctrlObj.has("controlType")) {
                controlWithError += ctrlObj.get("controlType").getAsString();
            }
            if (ctrlObj != null && ctrlObj.has("title")) {
                controlWithError += "  " + ctrlObj.get("title").getAsString();
            }
            if (ctrlObj != null && ctrlObj.has("name")) {
                controlWithError += "  " + ctrlObj.get("name").getAsString();
            }
            if (StringUtils.isNotEmpty(controlWithError)) {
                message += "Error at " + controlWithError;
            }
            Log.e(TAG, ctrlObj.toString());
            IllegalArgumentException exception = new IllegalArgumentException(message);
            exception.initCause(exc);
            throw exception;
        }
    }

    /**
     * viewAsPdf is true only for the exact string "true". Both keys are optional.
     */
    private void parsePdfFormSettingsForUniversalForm(JsonObject ctrlObj, UniversalFormControl form) {
        JsonElement pdfTemplate = ctrlObj.get("pdfTemplate");
        if (pdfTemplate != null) {
            form.setPdfTemplate(pdfTemplate.getAsString());
        }
        JsonElement viewAsPdf = ctrlObj.get("viewAsPdf");
        if (viewAsPdf != null) {
            form.setViewAsPdf("true".equals(viewAsPdf.getAsString()));
        }
    }

    /**
     * Keeps bits 0 and 1 of the config value. For example, 7 gives 3 and 5 gives 1.
     */
    private int parseAllowedImageSources(JsonObject ctrlObj) {
        int allowedActions = 0;
        int imageSourceFlagsConfig = ctrlObj.get("allowedImageSource").getAsInt();
        // keep only the two known image source flags (bit 0 and bit 1)
        allowedActions |= imageSourceFlagsConfig & 1;
        allowedActions |= imageSourceFlagsConfig & 2;
        return allowedActions;
    }

    /**
     * Chooses between a fixed-location map and a nearby map. The map gets the configured id, the
     * button gets a fresh guid, and the map is registered and returned for the caller to link.
     */
    private MapNearbyControl parseMapButton(JsonObject ctrlObj, NorranexButton button, String controlId, String initNavigationBarTitle, String locationFieldId) {
        MapNearbyControl map;
        JsonElement locations = ctrlObj.get("locations");
        // A location field or a locations object makes a MapButton. Without either, the map shows
        // nearby results through the built-in "nearby-item" control.
        if (locationFieldId != null || locations != null) {
            map = new MapButton(button.getControlId());
            if (locationFieldId != null) {
                ((MapButton) map).setLocationFieldId(locationFieldId.replace("<", "").replace(">", ""));
            }
            JsonElement pinFieldId = ctrlObj.get("pinFieldId");
            if (pinFieldId != null) {
                ((MapButton) map).setPinFieldId(pinFieldId.getAsString().replace("<", "").replace(">", ""));
            }
            if (locations != null) {
                JsonObject obj = locations.getAsJsonObject();

                // A fixed location is stored only when both latitude and longitude are present.
                // textAddress is an optional description.
                if (obj.get("latitude") != null && obj.get("longitude") != null) {
                    SLocationValue sLocationValue = new SLocationValue();
                    sLocationValue.setLatitude(obj.get("latitude").getAsDouble());
                    sLocationValue.setLongitude(obj.get("longitude").getAsDouble());

                    if (obj.get("textAddress") != null) {
                        sLocationValue.setDescription(obj.get("textAddress").getAsString());
                    }

                    ((MapButton) map).setLocation(sLocationValue);
                }
            }

        } else {
            map = new MapNearbyControl(button.getControlId());
            map.setControl(controlMap.get("nearby-item"));
        }

        // The map keeps the original id because it was built from it before this reassignment.
        // Looking up the configured id therefore finds the map.
        button.setControlId(Utils.guid());
        map.setControlType(ControlType.FULL_SCREEN);
        if (controlId != null) {
            map.setControlId(controlId);
        }
        if (initNavigationBarTitle != null) {
            map.setTitle(initNavigationBarTitle);
            button.setTitle(initNavigationBarTitle);
        }
        addControlToControlMap(map);
        return map;
    }

    /**
     * Builds an advanced list, gallery, map, report list, table selection, shopping cart or
     * calendar control from the nested control object. It registers dynamic add, update and detail
     * forms for it and then decides whether the control stands in place or opens full screen from
     * the button.
     */
    private NorranexButton parseAdvancedControl(String type, JsonObject ctrlObj, NorranexButton button, Gson configGson) {
        JsonObject jsonControlObj = ctrlObj.get("control").getAsJsonObject();

        AdvancedControlBase advancedControl;
        // A trailing "Tab" and then a trailing "Button" are removed. For example,
        // "AdvancedListTab" becomes "AdvancedList" and "CalendarButton" becomes "Calendar", while
        // "TableSelectionInput" and "ShoppingCartControl" stay unchanged.
        String s = type.replaceAll("(Tab$)", "").replaceAll("(Button)$", "");
        switch (s) {
            case "AdvancedList": {
                advancedControl = new AdvancedListControl(button);
                advancedControl.fromJson(jsonControlObj, this, configGson);
                break;
            }
            case "AdvancedGallery": {
                advancedControl = new AdvancedGalleryControl(button);
                advancedControl.fromJson(jsonControlObj, this, configGson);
                break;
            }
            case "AdvancedMap": {
                // The map also gets a list view, registered as a dynamic control whose id the map
                // keeps.
                AdvancedMapControl mapControl = new AdvancedMapControl(button);
                mapControl.fromJson(jsonControlObj, this, configGson);

                AdvancedMapToListWrapper advancedMapToListWrapper = new AdvancedMapToListWrapper(mapControl);

                addDynamicControl(advancedMapToListWrapper.getControlId(), advancedMapToListWrapper);

                mapControl.setListRepresentationControlId(advancedMapToListWrapper.getControlId());
                advancedControl = mapControl;
                break;
            }
            case "FormReportList": {
                advancedControl = new FormReportList(button);
                advancedControl.fromJson(jsonControlObj, this, configGson);
                break;
            }
            case "TableSelectionInput": {
                advancedControl = new TableSelectionControl(button);
                advancedControl.fromJson(jsonControlObj, this, configGson);
                break;
            }
            // showPayButton is required. When it is on, the cart uses the configured
            // paymentFormCtrlId or builds a standard payment form from standardPaymentFormView.
            case "ShoppingCartControl": {
                advancedControl = new ShoppingCart(button);
                advancedControl.fromJson(jsonControlObj, this, configGson);

                ShoppingCart shoppingCart = (ShoppingCart) advancedControl;

                shoppingCart.setShowPayButton(ctrlObj.get("showPayButton").getAsInt() == 1);

                if (shoppingCart.isShowPayButton()) {
                    String paymentFormControlId;
                    if (ctrlObj.has("paymentFormCtrlId")) {
                        paymentFormControlId = ctrlObj.get("paymentFormCtrlId").getAsString();
                    } else {

                        // The built form's id is the button's id plus "_paymentform", for example
                        // "cart1_paymentform". The form is marked default, gets a submitPayment
                        // action and is registered directly.
                        paymentFormControlId = button.getControlId() + "_paymentform";
                        JsonObject standardPaymentForm = ctrlObj.get("standardPaymentFormView").getAsJsonObject();
                        PaymentControl form = new PaymentControl(standardPaymentForm);
                        form.setControlId(paymentFormControlId);
                        parsePages(form, standardPaymentForm, configGson);
                        List<FormAction> actions = form.getActions();
                        actions.add(new FormAction("submitPayment"));
                        form.setActions(actions);
                        form.setDefaultForm(true);
                        form.setTitle(standardPaymentForm.get("title").getAsString());
                        addControlToControlMap(form);
                    }

                    shoppingCart.setPaymentFormCtrlId(paymentFormControlId);
                }

                break;
            }
            case "Calendar": {
                advancedControl = new CalendarButton(button);
                advancedControl.fromJson(jsonControlObj, this, configGson);
                break;
            }
            default:
                // Any name not listed above throws, which parse reports as a failure of the
                // enclosing control.
                throw new InvalidParameterException("Unknown type of advanced control: " + s);
        }

        // A custom add form keeps its own id, and the dynamic entry gets the suffix, so form "f1"
        // becomes "f1_add". A default add form is keyed by the control id plus "_add".
        if (advancedControl.isCustomAddForm()) {
            String customAddFormId = advancedControl.getAddFormControlId();
            String dynCustomAddFormId = customAddFormId + "_add";
            addDynamicControl(dynCustomAddFormId, new AdvancedControlCustomForm(advancedControl, customAddFormId, DataSourceEnums.SubmissionType.ADD));
            advancedControl.setAddFormControlId(dynCustomAddFormId);
        } else {
            String addFormControlId = advancedControl.getControlId() + "_add";
            advancedControl.setAddFormControlId(addFormControlId);
            addDynamicControl(addFormControlId, new AdvancedControlDefaultForm(advancedControl, DataSourceEnums.SubmissionType.ADD, addFormControlId));

        }

        // Update forms follow the same scheme with the "_update" suffix.
        if (advancedControl.isCustomUpdateForm()) {
            String customUpdateFormId = advancedControl.getUpdateFormControlId();
            String dynCustomUpdateFormId = customUpdateFormId + "_update";
            addDynamicControl(dynCustomUpdateFormId, new AdvancedControlCustomForm(advancedControl, customUpdateFormId, DataSourceEnums.SubmissionType.UPDATE));
            advancedControl.setUpdateFormControlId(dynCustomUpdateFormId);
        } else {
            String updateFormControlId = advancedControl.getControlId() + "_update";
            advancedControl.setUpdateFormControlId(updateFormControlId);
            addDynamicControl(updateFormControlId, new AdvancedControlDefaultForm(advancedControl, DataSourceEnums.SubmissionType.UPDATE, updateFormControlId));
        }

        // A detail view is registered only when the control defines detail view controls.
        if (advancedControl.getDetailViewControls() != null) {
            AdvancedControlDetailWrapper detailView = new AdvancedControlDetailWrapper(advancedControl);
            addDynamicControl(detailView.getControlId(), detailView);
        }

        ControlType controlType = advancedControl.getControlType();

        // A control without a type is treated as full screen.
        if (controlType == null) {
            controlType = ControlType.FULL_SCREEN;
            advancedControl.setControlType(controlType);
        }

        switch (controlType) {
            // In full screen mode the control takes over the button's registration, the button
            // gets a fresh guid and the ad settings of the nested control object, and the
            // control's formulas are cleared so only the button carries them.
            case FULL_SCREEN:
                button.setControlId(Utils.guid());
                addControlToControlMap(advancedControl);
                button.setControl(advancedControl);
                button.setAdSettings(AdSettings.parse(jsonControlObj));
                advancedControl.setEnablingFormula(null);
                advancedControl.setViewingFormula(null);
                break;
            // For framed or invisible types the advanced control itself replaces the button.
            case INVISIBLE:
            case FRAME:
                button = advancedControl;
                break;
            default:
                break;
        }
        // Whichever object is returned takes its title from the advanced control.
        button.setTitle(advancedControl.getTitle());
        return button;
    }

    public String getAppId() {
        return appId;
    }

    public String getRequestProcessorUrl() {
        return requestProcessorUrl;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public String getAppName() {
        return appName;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public float getInitTextSize() {
        return initTextSize;
    }

    public String getAppState() {
        return appState;
    }

    public void setAppState(String appState) {
        this.appState = appState;
    }

    public boolean getForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public PaypalSettings getPaypalSettings() {
        return paypalSettings;
    }

    public String[] getRegistrationTypes() {
        return registrationTypes;
    }

    public String getMemberType() {
        return memberType;
    }

    /**
     * Compares the id against each membership purchase item and returns true on the first match.
     * It returns false when there is no list or no match.
     */
    public boolean IsItemIdInPurchase(String itemId) {
        boolean found = false;
        if (membershipPurchaseItems != null) {
            //check if item id is in list of membership purchase items
            for (String membershipPurchaseItem : membershipPurchaseItems) {
                if (membershipPurchaseItem.equals(itemId))
                    return true;
            }
        }
        return found;
    }

    public boolean isHasFavoritesTab() {
        return hasFavoritesTab;
    }

    public DataSource[] getDataSources() {
        return dataSources;
    }

    /**
     * Returns the first source with the id, which for a remote source is the original rather than
     * its shadow copy. Logs and returns null when none matches.
     */
    public DataSource getDataSourceById(int id) {
        DataSource source = null;
        for (DataSource dataSource : dataSources) {
            if (dataSource.getId() == id) {
                source = dataSource;
                break;
            }
        }
        if (source == null) {
            Log.e(TAG, "Can't find DataSource with id = " + id);
        }
        return source;
    }

    public boolean isShowSettingsButtonOnFirstTab() {
        return showSettingsButtonOnFirstTab;
    }

    public boolean isShowLoginButtonOnFirstTab() {
        return showLoginButtonOnFirstTab;
    }

    public String getBackButtonFunction() {
        return backButtonFunction;
    }

    /**
     * Checks registered controls first. Only on a miss does it ask the dynamic factory for that id
     * to build a control, so a registered control shadows a dynamic one with the same id.
     */
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControlById(String controlId) {
        T control = (T) controlMap.get(controlId);

        if(control == null){
            DynamicControl dynamicControl = dynamicControls.get(controlId);

            if(dynamicControl != null){

                control = (T)dynamicControl.getControl(this);
            }
        }

        return control;
    }

    /**
     * A later control with an existing id replaces the earlier one, and the clash is logged with
     * details of both.
     */
    public void addControlToControlMap(Control button) {
        if (controlMap.containsKey(button.getControlId())) {
            logControlIdCopy(button, controlMap.get(button.getControlId()));
        }
        controlMap.put(button.getControlId(), button);
    }

    /**
     * Errors while describing the controls are logged too, so a logging failure never stops
     * parsing.
     */
    private void logControlIdCopy(Control newControl, Control prevControl) {
        try {
            Log.e(TAG, "Control ID copy. " + "New control: " + LogUtils.makeLogInfoForControl(newControl) + "\tPrev control: " + LogUtils.makeLogInfoForControl(prevControl));
        } catch (Exception e) {
            Log.e(TAG, "Control ID copy. Error: " + e.getMessage(), e);
        }
    }

    /**
     * The first registration for an id is kept. Later ones are only logged, so repeated
     * registrations of a shared id such as the RSS item control do no harm.
     */
    public void addDynamicControl(String id, DynamicControl control) {

        if (!dynamicControls.containsKey(id)) {
            dynamicControls.put(id, control);
        } else {
            Log.e(TAG, "Dynamic control ID copy " + control);
        }
    }

    public Map<String, Control> getControlMap() {
        return controlMap;
    }

    public String getUserId() {
        return userId;
    }

    public String getFontsUrl() {
        return fontsUrl;
    }

    public String getErrorLogsEmail() {
        return errorLogsEmail;
    }

    public Integer getAppDbId() {
        return appDbId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public CanvasSettings getCanvasSettings() {
        return canvasSettings;
    }

    /**
     * Returns null both when no documentImport array was configured and when the MIME type has no
     * entry.
     */
    public String getDefaultControlForMimeType(String mimeType) {
        return controlsForDocImport != null && controlsForDocImport.containsKey(mimeType) ? controlsForDocImport.get(mimeType) : null;
    }


    public String getDefaultLoginFormId() {
        return defaultLoginFormId;
    }

    public String getDefaultSignUpFormId() {
        return defaultSignUpFormId;
    }

    /**
     * Holds every parsed control by its final id and is created in parse. The last control
     * registered for an id wins.
     */
    private Map<String, Control> controlMap;
    /**
     * Null when the config has no dataSources key. Otherwise it holds the ordered array built in
     * parse.
     */
    private DataSource[] dataSources;

    public List<Control> getTabs() {
        return tabs;
    }

    /**
     * Returns the live set, so callers can add to it as addFont does.
     */
    public Set<String> getFonts() {
        return fonts;
    }

    public void addFont(String fontName) {
        fonts.add(fontName);
    }

    public InterstitialAdSettings getInterstitialAdSettings() {
        return interstitialAdSettings;
    }

    public PurchaseConfig getPurchaseConfig() {
        return purchaseConfig;
    }

    public void setPurchaseConfig(PurchaseConfig purchaseConfig) {
        this.purchaseConfig = purchaseConfig;
    }

    public PopupMessageSettings getPopupMessageSettings() {
        return popupMessageSettings;
    }

    public PaymentSettings getPaymentSettings() {
        return paymentSettings;
    }

    public boolean isShoppingCartExist() {
        return shoppingCartExist;
    }

    public void setShoppingCartExist(boolean shoppingCartExist) {
        this.shoppingCartExist = shoppingCartExist;
    }

    public boolean isWebViewExist() {
        return webViewExist;
    }

    /**
     * Replaces ids in navigation buttons that refer to controls whose
     * control ids were replaced while parsing tabs
     */
    private void fixControlsIdsForNavigationButtons() {
        // Each navigation button whose target id has a recorded replacement is re-pointed. Only
        // the Community tab adds entries, mapping the community control's id to its tab's
        // generated id.
        for (NavigationButton navigationButton : navigationButtons) {
            String referControlId = navigationButton.getReferControlId();
            String s = controlIdsToReplaceInNavigationButtons.get(referControlId);
            if (s != null) {
                navigationButton.setReferControlId(s);
            }
        }
    }

    /**
     * Registers the built-in controls under fixed ids. It runs before tabs are parsed because
     * several tab and button types fetch these by id, and a config control that reuses one of
     * these ids replaces it in controlMap.
     */
    private void addAdditionalControl(){
        NorranexButton nearbyBisnessList = new NearbyBusinessListControl("nearby-bisiness-list");
        nearbyBisnessList.setControlType(ControlType.FULL_SCREEN);
        addControlToControlMap(nearbyBisnessList);

        NorranexButton nearbyItem = new NearbyItemControl("nearby-item");
        nearbyItem.setControlType(ControlType.FULL_SCREEN);
        addControlToControlMap(nearbyItem);

        // The business list opens the shared nearby item control, the same instance that other
        // nearby screens and favorites reuse.
        nearbyBisnessList.setControl(nearbyItem);


        NorranexButton nearByItemWrapper = new NorranexButton();
        nearByItemWrapper.setControlId("nearby-item-wrapper");
        nearByItemWrapper.setControl(nearbyItem);

        addControlToControlMap(nearByItemWrapper);


        MapNearbyControl mapNearbyControl = new MapNearbyControl("nearby-map-view");
        mapNearbyControl.setControlType(ControlType.FULL_SCREEN);
        addControlToControlMap(mapNearbyControl);

        NorranexButton mapNearbyWrapper = new NorranexButton();

        mapNearbyWrapper.setControlId("nearby-map-view-wrapper");
        mapNearbyWrapper.setControl(mapNearbyControl);

        addControlToControlMap(mapNearbyWrapper);

        MoreTabControl moreTabControl = new MoreTabControl("more-tab-control");
        moreTabControl.setControlType(ControlType.FULL_SCREEN);

        addControlToControlMap(moreTabControl);

        NorranexButton moreButton = new NorranexButton();
        // The More button's name and title come from the localized string resource.
        String moreTitle = Utils.getLocalString("moreTitle");
        moreButton.setName(moreTitle);
        moreButton.setTitle(moreTitle);

        moreButton.setControlId("more-tab-button");
        moreButton.setControl(moreTabControl);
        addControlToControlMap(moreButton);

        ScannerDetailControl detailControl = new ScannerDetailControl("scanner-detail");
        detailControl.setControlType(ControlType.FULL_SCREEN);
        addControlToControlMap(detailControl);

        BrowserButton browserButton = new BrowserButton("web-item");
        browserButton.setControlType(ControlType.FULL_SCREEN);
        addControlToControlMap(browserButton);

        NorranexButton htmlButton = new NorranexButton();
        htmlButton.setControlId("html-button");
        htmlButton.setControl(browserButton);
        addControlToControlMap(htmlButton);

        ReviewListControl reviewListControl = new ReviewListControl();
        reviewListControl.setControlId("review-list");
        reviewListControl.setControlType(ControlType.FULL_SCREEN);

        addControlToControlMap(reviewListControl);

        NorranexButton wrapper = new NorranexButton();
        wrapper.setControl(reviewListControl);
        wrapper.setControlId("review-list-wrapper");
        addControlToControlMap(wrapper);

        AudioPlayer audioPlayer = new AudioPlayer();
        audioPlayer.setControlId("audio-player");
        audioPlayer.setShowSeekBar(true);
        addControlToControlMap(audioPlayer);

    }

    /**
     * Builds one top-level tab, or returns null when the entry has no tabType. A base tab button
     * is filled first and then specialised by tabType in the same way getButtonFromObj does for
     * nested controls. The result is always marked as a tab view.
     */
    private Control jsonToTab(JsonObject tabObj, Gson configGson) {

        NorranexButton tab;
        // Controls the Tab icon and title
        if (!tabObj.has("tabType")) {
            // Without a tabType nothing is parsed and null is returned, and parse then skips the
            // entry.
            tab = null;
        } else {
            String tabType = tabObj.get("tabType").getAsString();
            tab = new NorranexButton();
            tab.setAdSettings(AdSettings.parse(tabObj));

            tab.setControlType(ControlType.BUTTON_IMAGE);
            // The title comes from initNavigationBarTitle or else title, and one of them must
            // exist.
            JsonElement titleElement = tabObj.get("initNavigationBarTitle");
            if(titleElement == null){
                titleElement = tabObj.get("title");
            }

            tab.setTitle(titleElement.getAsString());
            JsonElement customFont = tabObj.get("customFont");
            if (customFont != null) {
                String fontName = customFont.getAsString();
                tab.setCustomFontName(fontName);
                fonts.add(fontName);
            }

            // tabId is required and sets the initial id. controlId, when present, takes its place.
            tab.setControlId(tabObj.get("tabId").getAsString());

            if(tabObj.get("controlId") != null) {
                tab.setControlId(tabObj.get("controlId").getAsString());
            }

            JsonElement tabImageUrl = tabObj.get("tabImageUrl");
            if (tabImageUrl != null) {
                tab.setImageUrl(tabImageUrl.getAsString());
            } else {
                // Without tabImageUrl, a fixed default image URL is used.
                tab.setImageUrl("http://assets.example/temp/app.png");
            }
            // tabName is required.
            tab.setName(tabObj.get("tabName").getAsString());
            tab.setControlTypeConfig(tabType);
            JsonElement url = tabObj.get("url");
            JsonElement allowedUserTypes = tabObj.get("allowedUserTypes");

            if (allowedUserTypes != null) {
                tab.setAllowedUserTypes(UserTypeSettings.GetSettingsFromJson(allowedUserTypes.getAsJsonArray()));
            }

            JsonElement permissionOptionJsonElement = tabObj.get("permissionOption");

            if (permissionOptionJsonElement != null) {
                String permissionOption = permissionOptionJsonElement.getAsString();

                // Only the permission option "formula" attaches a viewing formula. formulaType
                // "show" keeps it as is, and any other value inverts it. Both formulaType and
                // viewingFormula are required then.
                if ("formula".equals(permissionOption)) {
                    Formula formula = new Formula();

                    String s = tabObj.get("formulaType").getAsString();
                    if ("show".equals(s)) {
                        formula.setInverted(false);
                    } else {
                        formula.setInverted(true);
                    }

                    formula.setFormula(tabObj.get("viewingFormula").getAsString());

                    tab.setViewingFormula(formula);
                }
            }

            JsonElement dataSource = tabObj.get("dataSource");
            tabObj.get("showButtons");
            tabObj.get("reload");
            JsonElement cameraFacing = tabObj.get("camera");

            // The custom tab's controls are parsed via parsePages. When it holds one control whose
            // only child is a video button, the tab lists that video directly instead of the
            // wrapper.
            if (tabType.equals("Custom")) {
                CustomButton custom = new CustomButton(tab);
                parsePages(custom, tabObj, configGson);

                List<Control> buttons = custom.getControls();
                if (buttons != null && buttons.size() == 1 && buttons.get(0).getControls() != null && buttons.get(0).getControls().size() == 1
                        && buttons.get(0).getControls().get(0) instanceof VideoButton) {
                    buttons = buttons.get(0).getControls();
                    custom.setControls(buttons);
                }
                custom.setTitle(tab.getTitle());
                tab = custom;
            } else if (tabType.equals("Browser")) {
                BrowserButton browser = new BrowserButton(tab.getControlId());
                browser.setTitle(tab.getTitle());
                browser.setControlType(ControlType.FULL_SCREEN);
                if (url != null) {
                    browser.setUrl(url.getAsString());
                }
                JsonElement html = tabObj.get("html");
                if (html != null) {
                    browser.setHtml(html.getAsString());
                }
                JsonElement codeSource = tabObj.get("codeSource");
                if (codeSource != null) {
                    browser.setCodeSource(codeSource.getAsString());
                }
                JsonElement zipFileUrl = tabObj.get("zipFileUrl");
                if (zipFileUrl != null) {
                    browser.setZipFileUrl(zipFileUrl.getAsString());
                }
                JsonElement indexPath = tabObj.get("indexPath");
                if (indexPath != null) {
                    browser.setIndexPath(indexPath.getAsString());
                }
                addControlToControlMap(browser);

                tab.setControlId(Utils.guid());
                tab.setControl(browser);
                webViewExist = true;
            } else if (tabType.equals("RssReader")) {
                RSSReaderButton rss = new RSSReaderButton(tab.getControlId());
                rss.setTitle(tab.getTitle());
                tab.setControlId(Utils.guid());


                rss.setControlType(ControlType.FULL_SCREEN);
                rss.setUrl(url.getAsString());


                RSSItemControl rssItemControl = new RSSItemControl("rss-item-control");
                rssItemControl.setControlType(ControlType.FULL_SCREEN);
                addDynamicControl("rss-item-control", rssItemControl);

                addControlToControlMap(rss);
                tab.setControl(rss);
            } else if (tabType.equals("Deals")) {
                NotificationsControl nots = new NotificationsControl(tab.getControlId());
                tab.setControlId(Utils.guid());
                nots.setControlType(ControlType.FULL_SCREEN);


                NorranexButton notificationItemControl = new NotificationItemControl("notification-item");
                notificationItemControl.setControlType(ControlType.FULL_SCREEN);
                addControlToControlMap(notificationItemControl);
                nots.setControl(notificationItemControl);
                addControlToControlMap(nots);
                tab.setControl(nots);
            } else if (tabType.equals("NearbyNoCategories")) {
                NearbyNoCategoriesButton nearby = new NearbyNoCategoriesButton(tab.getControlId());
                tab.setControlId(Utils.guid());
                nearby.setDataSource(dataSource.getAsString());
                JsonElement searchText = tabObj.get("searchText");
                if (searchText != null) {
                    nearby.setSearchText(searchText.getAsString());
                }
                JsonElement forceResultMatch = tabObj.get("forceResultMatch");
                if (forceResultMatch != null) {
                    nearby.setExcludeFromSearch(forceResultMatch.getAsString());
                }


                nearby.setControlType(ControlType.FULL_SCREEN);
                nearby.setControl(controlMap.get("nearby-item"));
                addControlToControlMap(nearby);
                tab.setControl(nearby);
            } else if (tabType.equals("Nearby")) {
                NearbyButton nearby = new NearbyButton(tab.getControlId());
                tab.setControlId(Utils.guid());
                nearby.setDataSource(dataSource.getAsString());

                nearby.setControlType(ControlType.FULL_SCREEN);
                nearby.setControl(controlMap.get("nearby-bisiness-list"));
                addControlToControlMap(nearby);
                tab.setControl(nearby);
            } else if (tabType.equals("CustomList")) {
                ListButton list = new ListButton(tab.getControlId());
                tab.setControlId(Utils.guid());


                ListItemControl listCtrl = getListControl(tabObj.get("control").getAsJsonObject(), list.getControlId());
                list.setControl(listCtrl);
                addControlToControlMap(listCtrl);


                list.setControlType(ControlType.FULL_SCREEN);
                addControlToControlMap(list);
                tab.setControl(list);
            } else if (tabType.equals("Favorites")) {

                FavoritesControl fav = new FavoritesControl(tab.getControlId());
                tab.setControlId(Utils.guid());
                hasFavoritesTab = true;
                fav.setControlType(ControlType.FULL_SCREEN);
                // Favorites use common control for nearby list:
                fav.setControl(controlMap.get("nearby-item"));

                addControlToControlMap(fav);
                tab.setControl(fav);
            } else if (tabType.equals("Search")) {
                SearchButton search = new SearchButton(tab.getControlId());
                tab.setControlId(Utils.guid());


                JsonElement findDestinationText = tabObj.get("findDestinationText");
                if (findDestinationText != null) {
                    search.setFindDestinationText(findDestinationText.getAsString());
                }
                JsonElement forceResultMatch = tabObj.get("forceResultMatch");
                if (forceResultMatch != null) {
                    search.setForceResultMatch(forceResultMatch.getAsString());
                }
                JsonElement searchRestrictionText = tabObj.get("searchRestrictionText");
                if (searchRestrictionText != null) {
                    search.setSearchRestrictionText(searchRestrictionText.getAsString());
                }
                search.setSearchType(tabObj.get("searchType").getAsString());
                JsonElement showOnlineSwitch = tabObj.get("showOnlineSwitch");
                if (showOnlineSwitch != null) {
                    search.setShowOnlineSwitch(showOnlineSwitch.getAsString());
                }
                JsonElement showSearchBar = tabObj.get("showSearchBar");
                if (showSearchBar != null) {
                    search.setShowSearchBar(showSearchBar.getAsString());
                }
                JsonElement websiteUrl = tabObj.get("websiteUrl");
                if (websiteUrl != null) {
                    search.setWebsiteUrl(websiteUrl.getAsString());
                }

                search.setControlType(ControlType.FULL_SCREEN);
                if ("business".equals(search.getSearchType())) {
                    search.setControl(controlMap.get("nearby-item"));
                } else {
                    search.setControl(controlMap.get("web-item"));
                }

                addControlToControlMap(search);
                tab.setControl(search);
            } else if (tabType.equals("UniversalFormTab") || tabType.equals("Form") || tabType.equals("AdvancedForm") || tabType.equals("LoginFormTab") || tabType.equals("SignupFormTab") || tabType.equals("PDFormTab") || tabType.equals("PaymentFormTab")) {


                UniversalFormControl form;

                switch (tabType) {
                    case "LoginFormTab":
                        form = new LoginControl(tab);
                        break;
                    case "SignupFormTab":
                        form = new SignUpControl(tab);
                        break;
                    case "PDFormTab":
                        form = new PdfFormControl(tab, tabObj);
                        break;
                    case "PaymentFormTab":
                        form = new PaymentControl(tab, tabObj);
                        break;
                    default:
                        form = new UniversalFormControl(tab);
                }

                parsePdfFormSettingsForUniversalForm(tabObj, form);

                // pdfFormTemplate is required for PDF form tabs, and the help URL is read only
                // when a help mode is given.
                if (form instanceof PdfFormControl) {
                    ((PdfFormControl) form).setPdfFormTemplate(tabObj.get("pdfFormTemplate").getAsString());
                    if(tabObj.has("helpMode")){
                        ((PdfFormControl) form).setHelpMessageMode(HelpMessageMode.fromInt(tabObj.get("helpMode").getAsInt()));
                        if (tabObj.has("helpMessageUrl")) {
                            ((PdfFormControl) form).setHelpMessageUrl(tabObj.get("helpMessageUrl").getAsString());
                        }
                    }
                }

                if (form instanceof LoginControl) {
                    ((LoginControl) form).setDefaultForm(tabObj.get("isDefaultForm") != null && tabObj.get("isDefaultForm").getAsInt() == 1);
                    if (tabObj.has("mode")) {
                        String mode = tabObj.get("mode").getAsString();
                        if ("Custom".equals(mode)) {
                            ((LoginControl) form).setLoginMode(mode);
                            if (tabObj.has("operationName")) {
                                ((LoginControl) form).setOperationName(tabObj.get("operationName").getAsString());
                            }
                            if (tabObj.has("consumerId")) {
                                ((LoginControl) form).setConsumerId(tabObj.get("consumerId").getAsString());
                            }
                        }
                    }
                }

                parseCommonFormParameters(form, tabObj, tabObj);
                parsePages(form, tabObj, configGson);

                form.setTitle(tab.getTitle());
                // Configured submit actions come first. The built-in signup, login or payment
                // action is then inserted at index 0, and the whole list is appended after the
                // form's existing actions.
                List<FormAction> actions = parseSubmitActions(tabObj);
                if (tabType.equals("AdvancedForm")) {
                    actions.add(parseAdvancedFormDsAction(tabObj));
                }

                if ("SignupFormTab".equals(tabType)) {
                    actions.add(0, new FormAction("submitSignUp"));
                } else if ("LoginFormTab".equals(tabType)) {
                    actions.add(0, new FormAction("submitLogin"));
                } else if ("PaymentFormTab".equals(tabType)) {
                    actions.add(0, new FormAction("submitPayment"));
                }

                List<FormAction> formActions = form.getActions();
                formActions.addAll(actions);
                form.setActions(formActions);

                if ("UniversalFormTab".equals(tabType) || "PDFormTab".equals(tabType)) {
                    parseShareReportSettings(form, tabObj);
                    parseAutoFillSettings(form, tabObj);
                }

                FormAction dsAction = form.getDataSourceAction();


                if (dsAction != null) {
                    parseDatasourceSubmitSortAndFilter(form, tabObj, dsAction);
                }

                // A PDF form opens full screen from the tab, which gets a fresh guid. Any other
                // form becomes the tab itself.
                if (form instanceof PdfFormControl) {
                    tab.setControlId(Utils.guid());
                    tab.setControl(form);
                    addControlToControlMap(form);
                    form.setControlType(ControlType.FULL_SCREEN);
                } else {
                    tab = form;
                }

            } else if (tabType.equals("Community")) {
                CommunityControl comm = new CommunityControl(tab.getControlId());
                tab.setControlId(Utils.guid());

                comm.setExplainCommunityMessage(tabObj.get("explainCommunityMessage").getAsString());
                comm.setExplainCommunityTitle(tabObj.get("explainCommunityTitle").getAsString());

                JsonElement disableAddDiscussions = tabObj.get("disableAddDiscussions");
                comm.setDisableAddDiscussions(disableAddDiscussions != null && disableAddDiscussions.getAsInt() == 1);

                comm.setControlType(ControlType.FULL_SCREEN);
                addControlToControlMap(comm);

                NorranexButton control = new CommunityQuestionControl("question-item");
                control.setControlType(ControlType.FULL_SCREEN);

                addControlToControlMap(control);

                comm.setControl(control);
                tab.setControl(comm);
                // Records that navigation buttons targeting the community control should target
                // the tab's new id instead.
                this.controlIdsToReplaceInNavigationButtons.put(comm.getControlId(), tab.getControlId());
            } else if (tabType.equals("Map")) {
                MapNearbyControl map = parseMapButton(tabObj, tab, tab.getControlId(), tab.getTitle(), null);
                tab.setControl(map);
            } else if (tabType.equals("Drawing")) {
                DrawingButton draw = new DrawingButton(tab.getControlId());
                tab.setControlId(Utils.guid());
                draw.setControlType(ControlType.FULL_SCREEN);
                addControlToControlMap(draw);
                tab.setControl(draw);
            } else if (tabType.equals("ShoppingCart")) {
                ShoppingCartButtonOld cart = new ShoppingCartButtonOld(tab.getControlId());
                tab.setControlId(Utils.guid());
                cart.setControlType(ControlType.FULL_SCREEN);

                cart.setDescription(tabObj.get("description").getAsString());
                cart.setEnableShipping("1".equals(tabObj.get("enableShipping").getAsString()));
                setShoppingCartExist(true);
                addControlToControlMap(cart);
                tab.setControl(cart);
            } else if (tabType.equals("QRScanner")) {

                QRScannerButton scaner = new QRScannerButton(tab.getControlId());
                tab.setControlId(Utils.guid());
                scaner.setControlType(ControlType.FULL_SCREEN);
                scaner.setLoadQRCodeList("1".equals(tabObj.get("loadQRCodeList").getAsString()));
                scaner.setShowScanButton("1".equals(tabObj.get("showScanButton").getAsString()));
                scaner.setNotShowActions("1".equals(tabObj.get("notShowActions").getAsString()));
                addControlToControlMap(scaner);
                scaner.setControl(controlMap.get("scanner-detail"));
                if (cameraFacing != null) {
                    scaner.setUseFrontCamera("front".equals(cameraFacing.getAsString()));
                }
                tab.setControl(scaner);
            } else if (tabType.equals("QRCode")) {

                NorranexButton newTab = new NorranexButton(tab);
                ScannerDetailControl scannerDetailControl = new ScannerDetailControl(tab.getControlId());
                scannerDetailControl.setControlType(ControlType.FULL_SCREEN);
                newTab.setControlId(Utils.guid());
                newTab.setControl(scannerDetailControl);
                scannerDetailControl.setQrCodeContent(tabObj.get("qrCodeContent").getAsString());
                scannerDetailControl.setQrCodeImageUrl(tabObj.get("qrCodeImageUrl").getAsString());
                // The front camera is chosen by the mere presence of useFrontCamera, whatever its
                // value.
                scannerDetailControl.setUseFrontCamera(tabObj.get("useFrontCamera") != null);
                addControlToControlMap(scannerDetailControl);
                tab = newTab;
            } else if (tabType.equals("Calculator")) {
                UniversalFormControl calculator = new UniversalFormControl(tab);
                calculator.setTitle(tab.getTitle());
                calculator.setCalculator(true);
                JsonArray controlArray = tabObj.get(ControlProperty.CONTROLS).getAsJsonArray();
                List<Control> buttons = new ArrayList<>();
                for (int j = 0; j < controlArray.size(); j++) {
                    JsonObject ctrlObj = controlArray.get(j).getAsJsonObject();
                    buttons.add(getButtonFromObj(ctrlObj, configGson));
                }

                List<NorranexPage> controlPages = new ArrayList<NorranexPage>();
                NorranexPage norranexPage = new NorranexPage();
                norranexPage.setControls(buttons);
                controlPages.add(norranexPage);
                calculator.setPages(controlPages);
                tab = calculator;

            } else if (tabType.equals("AdvancedListTab")
                    || tabType.equals("AdvancedGalleryTab")
                    || tabType.equals("AdvancedMapTab")
                    || tabType.equals("FormReportListTab")
                    || tabType.equals("CalendarTab")) {

                // Advanced tab types share parseAdvancedControl, which strips the "Tab" suffix to
                // pick the control class.
                tab = parseAdvancedControl(tabType, tabObj, tab, configGson);
            } else if (tabType.equals("Logout")) {
                LogoutButton logoutTab = new LogoutButton(tab.getControlId());
                tab.setControlId(Utils.guid());
                logoutTab.setTitle(tab.getTitle());

                if (tabObj.get("mode") != null) {
                    String mode = tabObj.get("mode").getAsString();
                    logoutTab.setMode(mode);
                }
                JsonElement operationName = tabObj.get("operationName");
                if (operationName != null) {
                    logoutTab.setOperationName(operationName.getAsString());
                }

                JsonElement consumerId = tabObj.get("consumerId");
                // A blank consumer id is skipped, and a non-blank one must be numeric.
                if (consumerId != null && StringUtils.isNotBlank(consumerId.getAsString())) {
                    logoutTab.setConsumerId(consumerId.getAsInt());
                }

                addControlToControlMap(logoutTab);
                tab.setControl(logoutTab);
            } else if (tabType.equals("PDFViewerTab")) {
                PDFViewerControl pdfViewerTab = new PDFViewerControl(tab.getControlId());
                tab.setControlId(Utils.guid());
                pdfViewerTab.setControlType(ControlType.FULL_SCREEN);
                if (url != null) {
                    pdfViewerTab.setUrl(url.getAsString());
                }
                addControlToControlMap(pdfViewerTab);
                tab.setControl(pdfViewerTab);
            }

            // Applies to whatever object the tab became, whether a wrapper button or the control
            // itself.
            tab.setControlView(Control.ControlView.TAB);
            tab.setControlViewType(0);
        }

        return tab;
    }

    /**
     * Returns a divider only when showDividerAfter parses as true. Boolean.parseBoolean accepts
     * "true" in any case, so "1" gives no divider.
     */
    private Control parseNavigationDivider(JsonObject tabObj) {
        NavigationDivider divider = null;

        if (tabObj.has("showDividerAfter")) {
            String showDividerAfter = tabObj.get("showDividerAfter").getAsString();

            if (Boolean.parseBoolean(showDividerAfter)) {
                divider = new NavigationDivider();
            }
        }
        return divider;
    }

    /**
     * Report sharing is on only when enableFormReportSharing is "1". Then the mode is required,
     * and BY_USER_CHOICE needs reportDialogText while BY_INPUT_CHOICE needs booleanInputForChoice.
     */
    private void parseShareReportSettings(UniversalFormControl form, JsonObject json) {
        if (json.has("allowUserChooseFormat")) {
            form.setAllowUserChooseFormat("1".equals(json.get("allowUserChooseFormat").getAsString()));
        }
        if (json.has("enableFormReportSharing")) {
            boolean enableFormReportSharing = "1".equals(json.get("enableFormReportSharing").getAsString());
            form.setEnableFormReportSharing(enableFormReportSharing);
            if (enableFormReportSharing) {
                UniversalForm.FormReportSharingMode formReportSharingMode = UniversalForm.FormReportSharingMode.fromValue(json.get("formReportSharingMode").getAsString());
                form.setFormReportSharingMode(formReportSharingMode);
                if (formReportSharingMode == UniversalForm.FormReportSharingMode.BY_USER_CHOICE) {
                    form.setReportDialogText(json.get("reportDialogText").getAsString());
                } else if (formReportSharingMode == UniversalForm.FormReportSharingMode.BY_INPUT_CHOICE) {
                    form.setBooleanInputForChoiceId(json.get("booleanInputForChoice").getAsString());
                }
            }
        }
    }

    /**
     * Always gives the form a settings object, with mapping off when autoFillOptions is missing.
     * When mapping is on, the data source id, aggregate function and fieldsMapping array are
     * required.
     */
    private void parseAutoFillSettings(UniversalFormControl form, JsonObject json) {
        AutoFillSettings result = new AutoFillSettings();
        if (json.has("autoFillOptions")) {
            JsonObject autoFillOptions = json.getAsJsonObject("autoFillOptions");
            result.setUseFieldsMapping(autoFillOptions.get("useFieldsMapping").getAsInt() == 1);
            if (result.isUseFieldsMapping()) {
                result.setDataSourceId(autoFillOptions.get("autoFillDataSourceId").getAsInt());
                result.setAggregateFunction(AggregateFunction.fromString(autoFillOptions.get("autoFillAggregateFunction").getAsString()));
                if (autoFillOptions.has("autoFilllistSortOptions")) {
                    result.setSortOptions(ParsingUtils.parseServerSortConditions(autoFillOptions.get("autoFilllistSortOptions")));
                }

                if (autoFillOptions.has("autoFilllistSearchOptions")) {
                    // The filter is parsed against the data source's fields, so data sources must
                    // already be built, which parse ensures.
                    DataSource dataSource = getDataSourceById(result.getDataSourceId());
                    ServerSearchConditions autoFillFilter = ParsingUtils.parseServerConditions(autoFillOptions.get("autoFilllistSearchOptions"), dataSource);
                    result.setFilterOptions(autoFillFilter);
                }
                JsonArray dataMappingArray = autoFillOptions.get("fieldsMapping").getAsJsonArray();
                for (JsonElement dataMappingJson : dataMappingArray) {
                    DataMapping dataMappingItem = new DataMapping();
                    dataMappingItem.setInputFieldId(dataMappingJson.getAsJsonObject().get("inputField").getAsString());
                    // The data source field has its angle brackets stripped, so "<price>" is
                    // stored as "price". The input field id is kept as written.
                    dataMappingItem.setFieldId(dataMappingJson.getAsJsonObject().get("dataSourceField").getAsString().replace("<", "").replace(">", ""));
                    result.getFieldsMapping().add(dataMappingItem);
                }
            }

        } else {
            result.setUseFieldsMapping(false);
        }
        form.setAutoFillSettings(result);
    }


    /**
     * Builds the item control for a simple list. Its id is "simple-list-item" followed by the
     * list's id, so each list gets a distinct item control.
     */
    private ListItemControl getListControl(JsonObject obj, String controlId) {
        ListItemControl control = new ListItemControl("simple-list-item" + controlId);
        control.setControlType(ControlType.FULL_SCREEN);

        JsonArray cellObjArray = obj.get("listCellView").getAsJsonObject().get("cellControls").getAsJsonArray();
        List<ListFieldControl> cellControls = new ArrayList<ListFieldControl>();
        for (int i = 0; i < cellObjArray.size(); i++) {
            cellControls.add(getFieldControlFromObj(cellObjArray.get(i).getAsJsonObject()));
        }

        control.setCellControls(cellControls);

        JsonArray pageObjArray = obj.get("listDetailView").getAsJsonObject().get("pageControls").getAsJsonArray();
        List<ListFieldControl> pageControls = new ArrayList<ListFieldControl>();
        for (int i = 0; i < pageObjArray.size(); i++) {
            pageControls.add(getFieldControlFromObj(pageObjArray.get(i).getAsJsonObject()));
        }

        control.setPageControls(pageControls);

        return control;
    }

    /**
     * controlType and frame are required. Labels need fontSize, text and color, images need url,
     * and any other type needs imageUrl.
     */
    private ListFieldControl getFieldControlFromObj(JsonObject obj) {
        ListFieldControl control = new ListFieldControl();
        control.setControlType(obj.get("controlType").getAsString());
        control.setFrame(getFrameFromObj(obj.get("frame").getAsJsonObject()));
        String controlType = control.getControlType();
        if ("Label".equals(controlType)) {
            double fontSize = Double.parseDouble(obj.get("fontSize").getAsString());
            // The font size is parsed from a string, scaled and stored back as a string. For
            // example, "12" at scale 2 becomes "24.0".
            control.setFontSize(Double.toString(scale * fontSize));
            control.setText(obj.get("text").getAsString());
            control.setColor(jsonToColor(obj.get("color").getAsJsonObject()));
        } else if ("Image".equals(controlType)) {
            control.setUrl(obj.get("url").getAsString());
        } else {
            control.setUrl(obj.get("imageUrl").getAsString());
        }
        return control;
    }

    /**
     * Missing sides default to 0, and every side is multiplied by scale. For example, top 10 at
     * scale 3 becomes 30.
     */
    private NorranexFrame getFrameFromObj(JsonObject frameObject) {
        NorranexFrame frame = new NorranexFrame();
        double height = frameObject.has("height") ? frameObject.get("height").getAsDouble() : 0;
        double width = frameObject.has("width") ? frameObject.get("width").getAsDouble() : 0;
        double top = frameObject.has("top") ? frameObject.get("top").getAsDouble() : 0;
        double left = frameObject.has("left") ? frameObject.get("left").getAsDouble() : 0;
        frame.setHeight(scale * height);
        frame.setWidth(scale * width);
        frame.setTop(scale * top);
        frame.setLeft(scale * left);

        return frame;
    }

    /**
     * Sort options are read first. The filter then needs the data source named by the form's
     * action so that conditions can be parsed against its fields.
     */
    private void parseDatasourceSubmitSortAndFilter(UniversalFormControl form, JsonObject ctrlObj, FormAction dsAction) {
        JsonElement listSortOptions = ctrlObj.get("listSortOptions");
        ParsingUtils.ServerSortConditions serverSortConditions = ParsingUtils.parseServerSortConditions(listSortOptions);
        form.setServerSortOptions(serverSortConditions);

        DataSource dataSource = getDataSourceById(dsAction.getDataSourceId());
        JsonElement listSearchOptions = ctrlObj.get("listSearchOptions");
        ServerSearchConditions serverSearchConditions = ParsingUtils.parseServerConditions(listSearchOptions, dataSource);
        form.setServerSearchCondition(serverSearchConditions);
    }

    /**
     * Returns null unless useFormulaForEnable is "1". The formula is inverted when
     * formulaEnableType is present with any value other than "enable", and not inverted when that
     * key is missing.
     */
    private Formula parseEnableDisableFormula(JsonObject ctrlObj) {
        Formula enablingFormula = null;
        JsonElement useFormulaForEnableDisableJsonElement = ctrlObj.get("useFormulaForEnable");

        if (useFormulaForEnableDisableJsonElement != null) {
            boolean isEnableDisableFormulaActive = "1".equals(useFormulaForEnableDisableJsonElement.getAsString()) ? true : false;

            if (isEnableDisableFormulaActive) {

                enablingFormula = new Formula();

                JsonElement formulaForEnableDisableTypeJsonElement = ctrlObj.get("formulaEnableType");

                boolean isEnableDisableFormulaInverse = false;
                if (formulaForEnableDisableTypeJsonElement != null) {

                    isEnableDisableFormulaInverse = "enable".equals(formulaForEnableDisableTypeJsonElement.getAsString()) ? false : true;

                }

                enablingFormula.setInverted(isEnableDisableFormulaInverse);

                JsonElement enableDisableFormulaJsonElement = ctrlObj.get("enableFormula");

                if (enableDisableFormulaJsonElement != null) {
                    String enableDisableFormula = enableDisableFormulaJsonElement.getAsString();
                    enablingFormula.setFormula(enableDisableFormula);
                }
            }
        }
        return enablingFormula;
    }
    /**
     * Follows the same rules as the enable formula, but reads the viewing keys. It is inverted
     * when formulaTypeNew is present and not "show".
     */
    private Formula parseShowHideFormula(JsonObject ctrlObj) {
        Formula enablingFormula = null;
        JsonElement useFormulaForEnableDisableJsonElement = ctrlObj.get("useFormulaForViewingNew");

        if (useFormulaForEnableDisableJsonElement != null) {
            boolean isEnableDisableFormulaActive = "1".equals(useFormulaForEnableDisableJsonElement.getAsString()) ? true : false;

            if (isEnableDisableFormulaActive) {

                enablingFormula = new Formula();

                JsonElement formulaForEnableDisableTypeJsonElement = ctrlObj.get("formulaTypeNew");

                boolean isEnableDisableFormulaInverse = false;
                if (formulaForEnableDisableTypeJsonElement != null) {

                    isEnableDisableFormulaInverse = "show".equals(formulaForEnableDisableTypeJsonElement.getAsString()) ? false : true;

                }

                enablingFormula.setInverted(isEnableDisableFormulaInverse);

                JsonElement enableDisableFormulaJsonElement = ctrlObj.get("viewingFormulaNew");

                if (enableDisableFormulaJsonElement != null) {
                    String enableDisableFormula = enableDisableFormulaJsonElement.getAsString();
                    enablingFormula.setFormula(enableDisableFormula);
                }
            }
        }
        return enablingFormula;
    }

    /**
     * Creates a submit-by-data-source action. dataSourceId is required, and the multipleAdding and
     * autoFillData flags are true only for 1.
     */
    private FormAction parseAdvancedFormDsAction(JsonObject json) {
        FormAction dbAction = new FormAction();
        dbAction.setActionType("submitByDatasource");
        JsonElement dataSourceIdJson = json.get("dataSourceId");
        dbAction.setDataSourceId(dataSourceIdJson.getAsInt());

        if (json.get("multipleAdding") != null) {
            int flag = json.get("multipleAdding").getAsInt();
            dbAction.setMultipleAdding(flag == 1);
        }

        if (json.get("autoFillData") != null) {
            dbAction.setAutoFillData(json.get("autoFillData").getAsInt() == 1);
        }
        return dbAction;
    }

    /**
     * Returns the configured actions in array order, each parsed by FormAction.getFromJsonObject.
     */
    private List<FormAction> parseSubmitActions(JsonObject json) {
        List<FormAction> actions;

        if (!json.has("actions")) {
            // callers add actions to the returned list, so it must be mutable
            actions = new ArrayList<FormAction>();
        } else {
            JsonArray actionsArray = json.get("actions").getAsJsonArray();
            actions = new ArrayList<FormAction>();
            for (int j = 0; j < actionsArray.size(); j++) {
                actions.add(FormAction.getFromJsonObject(actionsArray.get(j).getAsJsonObject()));
            }
        }
        return actions;
    }

    /**
     * The button flags default to false when absent. Percent-complete and per-page submit are read
     * from the view object and left unchanged when absent. For tabs both arguments are the same
     * object.
     */
    private void parseCommonFormParameters(UniversalFormControl form, JsonObject ctrlObj, JsonObject viewObj) {
        JsonElement showMessages = ctrlObj.get("showMessages");
        form.setShowMessages(showMessages != null && showMessages.getAsInt() == 1);
        JsonElement actionAfterSubmit = ctrlObj.get("actionAfterSubmit");
        if (actionAfterSubmit != null) {
            form.setActionAfterSubmit(UniversalForm.ActionAfterSubmit.fromValue(actionAfterSubmit.getAsString()));
        }
        JsonElement showSubmitButton = ctrlObj.get("showSubmitButton");
        form.setShowSubmitButton(showSubmitButton != null && showSubmitButton.getAsInt() == 1);
        JsonElement showClearButton = ctrlObj.get("showClearButton");
        form.setShowClearButton(showClearButton != null && showClearButton.getAsInt() == 1);
        JsonElement showResetButton = ctrlObj.get("showResetButton");
        form.setShowResetButton(showResetButton != null && showResetButton.getAsInt() == 1);

        if (viewObj.get("showPercentComplete") != null) {
            form.setPercent(viewObj.get("showPercentComplete").getAsInt() == 1);
        }

        if (viewObj.get("showSubmitButtonOnEachPage") != null) {
            form.setSubmitButtonOnEachPage(viewObj.get("showSubmitButtonOnEachPage").getAsInt() == 1);
        }

        if (ctrlObj.has("successfulSubmitMessage")) {
            form.setSuccessfulSubmitMessage(ctrlObj.get("successfulSubmitMessage").getAsString());
        }
        if (ctrlObj.has("submitStartedMessage")) {
            form.setSubmitStartedMessage(ctrlObj.get("submitStartedMessage").getAsString());
        }
        if (ctrlObj.has("submitButtonLabel")) {
            form.setSubmitButtonLabel(ctrlObj.get("submitButtonLabel").getAsString());
        }
    }

    /**
     * Leaves the frame type unchanged when the key is absent. Any unrecognised value becomes
     * BUTTON_VIEW.
     */
    private void parseFormFrameType(UniversalFormControl form, JsonObject json) {
        if (json.has("frameType")) {
            String frameType = json.get("frameType").getAsString();
            if ("framedView".equals(frameType)) {
                form.setFrameType(UniversalForm.FrameType.FRAMED_VIEW);
            } else if ("buttonView".equals(frameType)) {
                form.setFrameType(UniversalForm.FrameType.BUTTON_VIEW);
            } else if ("fullScreenView".equals(frameType)) {
                form.setFrameType(UniversalForm.FrameType.FULLSCREEN_VIEW);
            } else {
                form.setFrameType(UniversalForm.FrameType.BUTTON_VIEW);
            }
        }
    }

    /**
     * With pagination equal to 1, each page gets its required formTitle, an optional PDF canvas
     * size and its own parsed controls. Otherwise one flat controls list is set. Nested parsing
     * recurses into getButtonFromObj.
     */
    private void parsePages(NorranexButton norranexButton, JsonObject json, Gson configGson) {

        List<Control> controls = new ArrayList<Control>();

        if (json.get("pagination") != null && json.get("pagination").getAsInt() == 1) {
            JsonArray pages = json.get("controlPages").getAsJsonArray();
            List<NorranexPage> controlPages = new ArrayList<NorranexPage>();

            for (JsonElement page : pages) {
                NorranexPage norranexPage = new NorranexPage();

                String formTitle = page.getAsJsonObject().get("formTitle").getAsString();
                norranexPage.setTitle(formTitle);
                JsonElement pdfCanvas = page.getAsJsonObject().get("pdfCanvas");
                if(pdfCanvas != null){
                    // The page canvas takes the raw width and height without scaling, and both are
                    // required once pdfCanvas exists.
                    CanvasSettings pageCanvas = new CanvasSettings();
                    pageCanvas.setWidth(pdfCanvas.getAsJsonObject().get("width").getAsDouble());
                    pageCanvas.setHeight(pdfCanvas.getAsJsonObject().get("height").getAsDouble());
                    norranexPage.setCanvas(pageCanvas);
                }
                JsonArray controlsArray = page.getAsJsonObject().get("controls").getAsJsonArray();
                controls = new ArrayList<Control>();
                for (int j = 0; j < controlsArray.size(); j++) {
                    controls.add(getButtonFromObj(controlsArray.get(j).getAsJsonObject(), configGson));
                }
                norranexPage.setControls(controls);
                controlPages.add(norranexPage);
            }
            norranexButton.setPages(controlPages);
        } else {// parse control without pagination
            JsonArray controlsArray = json.get("controls").getAsJsonArray();
            controls = new ArrayList<Control>();
            for (int j = 0; j < controlsArray.size(); j++) {
                JsonObject jsonObject = controlsArray.get(j).getAsJsonObject();
                Control control = getButtonFromObj(jsonObject, configGson);
                controls.add(control);

            }
            norranexButton.setControls(controls);
        }
    }

    /**
     * Returns null when no invisible form with auto submission was configured.
     */
    public String getAutoUpdateFormId() {
        return autoUpdateFormId;
    }

    public AmazonConfiguration getAmazonConfiguration() {
        return amazonConfiguration;
    }
}
