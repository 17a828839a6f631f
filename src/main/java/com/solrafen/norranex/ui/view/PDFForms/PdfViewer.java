/*
 * Shows a PDF as an editable form: it fetches or resolves the PDF file, reads its page count and
 * permissions in a hidden WebView, then pages it through a ViewPager whose adapter builds one
 * PdfPageView per page. Pages report taps, new-field requests and value changes back through
 * listener callbacks, which build lists of MenuAction objects for the user to pick from. Actions
 * that open another screen are recorded in currentActionState, so the result that later reaches
 * onActivityResult can be sent back to them, even after the page or the whole view has been
 * rebuilt. Field values live in the page views and are gathered into the SPdfFormValue on request.
 * Work that must wait is queued in afterDocumentPreloaded and afterPageCreated and runs once the
 * document or page exists.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.asynctask.EncodeCodeHelper;
import com.solrafen.norranex.asynctask.FileDownloadTask;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.HelpMessageMode;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.PdfFormDataMapping;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.interfaces.HasSerializableState;
import com.solrafen.norranex.interfaces.LazyView;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.CustomMenuItem;
import com.solrafen.norranex.ui.listeners.UserInputListener;
import com.solrafen.norranex.ui.view.PDFForms.Security.PasswordHandler;
import com.solrafen.norranex.ui.view.PDFForms.Security.PermissionsHandler;
import com.solrafen.norranex.ui.view.PDFForms.Security.SecurityHandlersFactory;
import com.solrafen.norranex.ui.view.PDFForms.actions.ChangeFontSizeAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.ChooseActionDialogAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.ChooseImageFromLibraryAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.DrawImageAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.ItemMenuAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.MenuAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.SetAudioValueAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.SetBarCodeValueAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.SetDateTimeValueAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.SetItemValueAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.SetMapValueAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.SetPhotoValueAction;
import com.solrafen.norranex.ui.view.PDFForms.actions.SetValueFromActivityAction;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.SCanBeChanged;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.WaitActivityResult;
import com.solrafen.norranex.ui.view.WantToAppMenu;
import com.solrafen.norranex.utils.DataSourceEnums;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SCodeValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SLocationValue;
import com.solrafen.norranex.values.SPdfFormValue;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * FrameLayout that takes on many listener roles: pager page changes, adapter page creation, page
 * and JavaScript bridge events, saved state, activity results and app menu items. The constructor
 * needs a PdfFormControl config for the given control id, because init casts the config and reads
 * from it without a null check.
 */
@SuppressWarnings("ConstantConditions")
@SuppressLint("InflateParams")
public class PdfViewer extends FrameLayout implements ViewPager.OnPageChangeListener,
        HasSerializableState, LazyView, PdfFormPagerAdapter.Listener, PdfPageView.PageListener,
        WebAppInterface.WebAppListener, SCanBeChanged, SView<SPdfFormValue>, WaitActivityResult, WantToAppMenu {
    public static final String TAG = PdfViewer.class.getSimpleName();
    private ViewPager viewPager;
    /**
     * Stays null until onDocumentPreLoaded creates it after the PDF info arrives;
     * collectFieldsFromPages, clearForm, resetForm and processActivityResult each check for null
     * before using it.
     */
    private PdfFormPagerAdapter pagerAdapter = null;
    private PageIndicator pageIndicator;

    /**
     * Set only by onPageSelected, and it may be set to null when the adapter has no view for the
     * selected position. Zoom buttons, field actions and add-field actions all work on this page,
     * so they act on whatever page is showing when they run.
     */
    private PdfPageView currentPageView = null;
    private String controlId;
    private ImageButton zoomIn;
    private ImageButton zoomOut;

    /**
     * Tracks the menu action that ran last, its index in the field's action list (or -2 for the
     * default-action list, with the position in currentActionSubIndex), and its 1-based page
     * number. processActivityResult uses it to route a returned result, and getState saves it.
     */
    private CurrentActionState currentActionState = new CurrentActionState();
    /**
     * Assigned in setValue. onPageCreated, getValuesForPage, getAutofillValues and getValue all
     * dereference it, so setValue must run before the document is loaded or read.
     */
    private SPdfFormValue value;
    /**
     * One-shot jobs run in order, then removed, at the start of onDocumentPreLoaded; loadState
     * queues the restore of the active page here.
     */
    private List<Runnable> afterDocumentPreloaded = new ArrayList<>();
    /**
     * Jobs keyed by zero-based page index (page number minus one); onPageCreated runs and removes
     * the jobs for a page when its view is created.
     */
    private SparseArray<List<PdfPageTask>> afterPageCreated = new SparseArray<>();
    /**
     * Popup that lists the add-field actions; newFieldRequest fills and shows it at the tapped
     * point.
     */
    private PdfFieldsToolbarWindow toolbarWindow;
    /**
     * Read from config in init. When false, a newly added TEXT field opens no editor, because
     * getDefaultActionsForField returns null for it; STATIC_TEXT fields still get one.
     */
    private boolean showDefaultActionForControls = true;
    private String filePath;
    private UserInputListener inputListener;
    /**
     * onUserInput deletes this file and clears the reference, so any change to the form discards
     * it.
     */
    private File savedFile;
    /**
     * Result that arrived while the page of the pending action had no view yet; pageStateChanged
     * replays it once that page is ready and then clears it.
     */
    private SBundle pendedActivityResult;
    /**
     * Taken from the control config in init and replaceable through setFrame.
     */
    private NorranexFrame frame;

    public PdfViewer(Context context, String controlId) {
        super(context);
        init(controlId);
    }


    /**
     * Wraps a link in "%%" markers, e.g. "photo.jpg" becomes "%%photo.jpg%%".
     */
    public static String coverNotUploadedLink(String link) {
        return "%%" + link + "%%";
    }

    /**
     * Decodes the image at uri synchronously with Universal Image Loader, which blocks the calling
     * thread. It then writes the bitmap back as JPEG to the same string, which is used both as the
     * image URI and as the output file path.
     */
    public static String prepareImage(String uri) {
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync(uri);
        return saveBitmapToFile(bitmap, uri);
    }

    /**
     * Writes the bitmap as JPEG at quality 100, replacing the file at uri. Errors are logged, not
     * thrown, and the same uri is returned either way; a null bitmap throws inside the try and
     * ends up in the log.
     */
    public static String saveBitmapToFile(Bitmap bitmap, String uri) {
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(uri);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            // Closing in finally releases the stream even when compress fails; a failed close is
            // only logged.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        return uri;
    }

    static void processPhotoResult(String controlId, String output, SetValueFromActivityAction action) {
        Uri path = Uri.parse(output);
        String fileUri = path.getPath();
        action.setExternalValue(fileUri);
    }

    /**
     * Copies or locates the picked content as a local file through FileUtils.resolveContent. When
     * it returns null, the action gets no value and the field keeps what it had.
     */
    static void processChooseFromLibraryResult(Context context, String controlId, Intent data, SetValueFromActivityAction action) {
        Uri uri = data.getData();
        File file = FileUtils.resolveContent(context, controlId, "", uri);
        if (file != null) {
            action.setExternalValue(file.getAbsolutePath());
        }
    }

    /**
     * Builds a location from the map screen's extras. A missing latitude or longitude reads as
     * 0.0, since that is Bundle.getDouble's default; "file" becomes the path of the rendered map
     * image.
     */
    static void processMapResult(Intent data, SetValueFromActivityAction action) {
        Bundle options = data.getExtras();

        double longitude = options.getDouble("longitude");
        double latitude = options.getDouble("latitude");
        String address = options.getString("address");
        String file = options.getString("file");
        SLocationValue value = new SLocationValue(latitude, longitude, address);
        value.setPath(file);

        action.setExternalValue(value);
    }

    /**
     * Decoding runs asynchronously through EncodeCodeHelper. The value reaches the action only in
     * onSuccess; on error the field stays unchanged.
     */
    static void processBarCodeScan(Context context, String controlId, Intent data, final SetValueFromActivityAction action) {
        final SCodeValue codeValue = new SCodeValue();
        EncodeCodeHelper.encodeFrom(context, codeValue, data, new AsyncHandler<SCodeValue>() {
            @Override
            public void onSuccess(SCodeValue result) {
                action.setExternalValue(result);
            }

            @Override
            public void onError(Exception e) {
                //Nothing to do
            }
        });
    }

    static void processDrawResult(Intent data, SetValueFromActivityAction action) throws IOException {
        Bundle options = data.getExtras();
        String imagePath = options.getString("image_uri");
        File imageFile = new File(imagePath);

        if (StringUtils.isNotEmpty(imagePath)) {
            Uri uri = Uri.fromFile(imageFile);
            action.setExternalValue(uri.toString());
        }
    }

    /**
     * Offers a single "Help" item when the help mode is BOTH or ON_NAVIGATION_BAR. Otherwise it
     * returns Collections.emptyList(), which is immutable, so callers must not add to it.
     */
    @Override
    public List<CustomMenuItem> getCustomMenuItem() {
        PdfFormControl config = (PdfFormControl) NorranexApplication.getConfig().getControlById(getControlId());
        List<CustomMenuItem> items;

        if (config.getHelpMessageMode() == HelpMessageMode.BOTH || config.getHelpMessageMode() == HelpMessageMode.ON_NAVIGATION_BAR) {
            items = new ArrayList<>();

            CustomMenuItem item = new CustomMenuItem();
            item.title = "Help";
            item.action = new Runnable() {
                @Override
                public void run() {
                    // forceShow makes showHelpIfNeeded download and show the help even if it was
                    // already seen.
                    showHelpIfNeeded(true);
                }
            };
            items.add(item);
        } else {
            // Shared immutable empty list; adding to it throws UnsupportedOperationException.
            items = Collections.emptyList();
        }
        return items;
    }


    /**
     * Always saves the active pager item. The pending action is saved only when it is an
     * ItemMenuAction, together with its field, because loadState rebuilds the action from that
     * field's action list.
     */
    @Override
    public Serializable getState() {
        Log.d(TAG, "getState");
        State state = new State();
        if (currentActionState.currentAction != null && currentActionState.currentAction instanceof ItemMenuAction) {
            state.currentActionState = currentActionState;
            state.fieldForAction = ((ItemMenuAction) currentActionState.currentAction).getItemOptions();
        }
        state.activePage = viewPager.getCurrentItem();

        return state;
    }

    /**
     * Rebuilds the pending action by calling the same list builders again and picking by the saved
     * index. This works only while getActionsForField and getDefaultActionsForField keep their
     * order. Example: an IMAGE field saved with index -2 and sub-index 1 picks
     * ChooseImageFromLibraryAction from the default list [photo, library, draw].
     */
    @Override
    public void loadState(Serializable serializable) {
        Log.d(TAG, "loadState");
        if (serializable != null) {
            final State typedState = (State) serializable;
            // A state without action data gets a fresh CurrentActionState, so the null checks
            // below always pass from here on.
            currentActionState = typedState.currentActionState != null ? typedState.currentActionState : new CurrentActionState();
            if (currentActionState != null && typedState.fieldForAction != null) {
                if (currentActionState.currentActionIndex == -2) {
                    List<MenuAction> fieldActions = getDefaultActionsForField(typedState.fieldForAction);
                    currentActionState.currentAction = fieldActions.get(currentActionState.currentActionSubIndex);
                } else {
                    List<MenuAction> fieldActions = getActionsForField(typedState.fieldForAction);
                    currentActionState.currentAction = fieldActions.get(currentActionState.currentActionIndex);
                }
            }
            if (currentActionState != null) {
                // The rebuilt action has no activity starter and no field listener yet. This job
                // attaches both once the action's page view exists, keyed by page number minus one
                // to match onPageCreated.
                addAfterPageCreated(currentActionState.pageNumber - 1, new PdfPageTask() {
                    @Override
                    public void run(PdfPageView pageView) {
                        if (currentActionState != null && currentActionState.currentAction instanceof SetValueFromActivityAction) {
                            // Casts the context to Activity, so this view must be created with an
                            // Activity context.
                            SetValueFromActivityAction.ActivityStarter activityStarter = SetValueFromActivityAction.activityStarter((Activity) getContext());
                            SetValueFromActivityAction action = (SetValueFromActivityAction) currentActionState.currentAction;
                            action.setActivityStarter(activityStarter);
                            action.setFieldValueListener(pageView);
                        }
                    }
                });
            }

            // Queued because the pager may not have an adapter yet; onDocumentPreLoaded runs it.
            afterDocumentPreloaded.add(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(typedState.activePage);
                }
            });
        }
    }

    /**
     * Gathers fields from every created page into value before checking them. If any field is
     * invalid, a toast is shown and the callback is never called, so the caller gets no value. A
     * null callback throws IllegalArgumentException.
     */
    @Override
    public void getLazyValue(LazyValueCallback callback) {
        Log.d(TAG, "getLazyValue");
        if (callback == null) {
            throw new IllegalArgumentException("callback must be not null");
        }
        List<PdfField> fields = collectFieldsFromPages();
        value.setPdfFormFields(fields);

        boolean isAllFieldsValid = isAllFieldsValid(fields);

        if (isAllFieldsValid) {
            callback.onValueReceived(value);
        } else {
            reportError("Field placed incorrectly");
        }
    }

    /**
     * Returns false when the bundle belongs to another control, so the caller can offer it
     * elsewhere. For this control it returns true whatever the result code is, but only RESULT_OK
     * is processed; a cancelled screen is absorbed without changing any field. Exceptions while
     * processing are logged, not thrown.
     */
    @Override
    public boolean onActivityResult(SBundle resultBundle) {
        boolean isReceivedForMe = true;
        if (!resultBundle.getControlId().equals(getControlId())) {
            isReceivedForMe = false;
        } else {
            int resultCode = resultBundle.getResultCode();

            try {
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        processActivityResult(resultBundle);
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }
        return isReceivedForMe;
    }

    /**
     * With showDialog, clearing waits for the user to confirm in a dialog whose texts come from
     * the localized strings with English fallbacks; otherwise it clears at once.
     */
    public void clear(boolean showDialog) {
        if (showDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(Utils.getLocalString("pdfFormClearVerify", "Clear Form"))
                    .setMessage(Utils.getLocalString("pdfFormClearMessage", "Are you sure you want to clear all data in form fields?"))
                    .setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            clearForm();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(Utils.getLocalString("noButton", "No"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        } else {
            clearForm();
        }
    }

    /**
     * Same flow as clear, but resets fields to their defaults and then applies data-source
     * autofill values through resetForm.
     */
    public void reset(boolean showDialog) {
        if (showDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(Utils.getLocalString("pdfFormResetVerify", "Reset Form"))
                    .setMessage(Utils.getLocalString("pdfFormResetMessage", "Are you sure you want to reset to default data in form fields?"))
                    .setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            resetForm();
                        }
                    })
                    .setNegativeButton(Utils.getLocalString("noButton", "No"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        } else {
            resetForm();
        }
    }

    @Override
    public NorranexFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(NorranexFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    /**
     * The listener is ignored; nothing is stored.
     */
    @Override
    public void setSViewListener(SViewListener listener) { }

    /**
     * Refreshes value from the page views on every call. The list handed to setPdfFormFields holds
     * only the fields of pages whose view the adapter currently returns.
     */
    @Override
    public SPdfFormValue getValue() {
        Log.d(TAG, "getValue");
        List<PdfField> fields = collectFieldsFromPages();
        value.setPdfFormFields(fields);
        return value;
    }

    /**
     * Stores the value, drops saved fields for UPDATE submissions, then starts the download, with
     * a progress dialog and no preview. An empty path shows the "No PDF" dialog instead.
     */
    @Override
    public void setValue(SPdfFormValue value) {
        Log.d(TAG, "setValue" + value);
        this.value = value;
        clearFieldsFromValue(value);
        String url = value.getPath();
        if (StringUtils.isEmpty(url)) {
            showNoPdfError();
        } else {
            FileDownloadTask task = new PdfFormDownloadTask(getContext(), url, true, false);
            task.execute();
        }
    }

    /**
     * When the control's data-source action submits as UPDATE, the saved field list is emptied, so
     * onPageCreated finds no fields to restore for any page. A missing config or a null list
     * leaves everything as it was.
     */
    private void clearFieldsFromValue(SPdfFormValue value) {
        PdfFormControl config = (PdfFormControl) NorranexApplication.getConfig().getControlById(getControlId());
        if (config != null) {
            FormAction dataSourceAction = config.getDataSourceAction();
            if (dataSourceAction != null &&
                    dataSourceAction.getSubmissionType() == DataSourceEnums.SubmissionType.UPDATE) {
                List<PdfField> fields = value.getPdfFormFields();
                if (fields != null) {
                    fields.clear();
                }
            }
        }
    }

    /**
     * Wires this viewer as the page's listeners before load, so early page events reach it. Next
     * it restores the saved fields whose 1-based page matches, then runs and removes the jobs
     * queued under page number minus one.
     */
    @Override
    public void onPageCreated(PdfPageView pdfPageView) {
        pdfPageView.setWebAppListener(this);
        pdfPageView.setPageListener(this);
        pdfPageView.load();
        final int pageNumber = pdfPageView.getPageNumber();
        // Collections2.filter returns a live view of value's list, not a copy.
        Collection<PdfField> pageFields = Collections2.filter(value.getPdfFormFields(), new Predicate<PdfField>() {
            @Override
            public boolean apply(PdfField itemOptions) {
                return itemOptions.page == pageNumber;
            }
        });
        if (!pageFields.isEmpty()) {
            pdfPageView.restoreState(pageFields);
        }
        // Keyed by page number minus one, the same key addAfterPageCreated gets from loadState.
        List<PdfPageTask> taskList = afterPageCreated.get(pdfPageView.getPageNumber() - 1);
        if (taskList != null && !taskList.isEmpty()) {
            for (Iterator<PdfPageTask> it = taskList.iterator(); it.hasNext(); ) {
                it.next().run(pdfPageView);
                it.remove();
            }
        }
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void scaleChanged(float minScale, float scale, float maxScale) {
    }

    /**
     * Before building the menu, a PDF-defined TEXT field with a data mapping gets its type from
     * the mapping. For example, mapping type "date" turns it into TEXT_DATE, so its only action is
     * a date picker. One action runs at once, several show a MenuDialog, and an empty list does
     * nothing.
     */
    @Override
    public void requestValue(final PdfField itemOptions) {
        if (!itemOptions.isUserField && itemOptions.itemType == FieldType.TEXT) {
            Map<String, PdfFormDataMapping> mappings = getFieldsMapping();
            String fieldName = itemOptions.name;
            if (mappings != null && mappings.containsKey(fieldName)) {
                PdfFormDataMapping mapping = mappings.get(fieldName);
                FieldType typeFromMapping = getTextFieldTypeByDataType(mapping.getFieldType());
                if (typeFromMapping != itemOptions.itemType) {
                    itemOptions.itemType = typeFromMapping;
                    // Sends the new subtype to currentPageView, so the field is expected to be on
                    // the page now showing.
                    currentPageView.updateFieldSubtype(itemOptions);
                }
            }
        }
        final List<MenuAction> fieldActions = getActionsForField(itemOptions);
        for (final MenuAction action : fieldActions) {
            // Records where the action sits in fieldActions and on which page, so a later result
            // can be routed and loadState can rebuild the action by index.
            action.setListener(new MenuAction.RunActionListener() {
                @Override
                public void onRun(MenuAction menuAction) {
                    currentActionState.currentActionIndex = fieldActions.indexOf(menuAction);
                    currentActionState.pageNumber = currentPageView.getPageNumber();
                    currentActionState.currentAction = menuAction;
                }
            });
            // Value-setting actions write their result into the current page view.
            if (action instanceof SetItemValueAction) {
                ((SetItemValueAction) action).setFieldValueListener(currentPageView);
            }
        }
        if (fieldActions.size() == 1) {
            fieldActions.get(0).run();
        } else if (!fieldActions.isEmpty()) {
            MenuDialog<MenuAction> menuDialog = new MenuDialog<>(getContext(), fieldActions);
            menuDialog.setActionSelectListener(new MenuDialog.ActionSelectedListener<MenuAction>() {
                @Override
                public void onActionSelected(MenuAction item) {
                    // Stores the chosen action and its page before running it, so a result that
                    // returns later can find it.
                    currentActionState.currentAction = item;
                    currentActionState.pageNumber = currentPageView.getPageNumber();
                    if (item instanceof SetItemValueAction) {
                        ((SetItemValueAction) item).setFieldValueListener(currentPageView);
                    }
                    item.run();
                }
            });
            menuDialog.show();
        }
    }

    /**
     * Returns an empty map when the control config is missing; otherwise whatever the config
     * holds, which requestValue still checks for null.
     */
    private Map<String, PdfFormDataMapping> getFieldsMapping() {
        Map<String, PdfFormDataMapping> result = new HashMap<String, PdfFormDataMapping>();
        PdfFormControl pdfFormControl = (PdfFormControl) NorranexApplication.getConfig().getControlById(getControlId());
        if (pdfFormControl != null) {
            result = pdfFormControl.getPdfFormDataMappings();
        }
        return result;
    }

    /**
     * x and y come from the page in density-independent units. They are multiplied by the display
     * density and moved by the WebView's screen position to place the popup. Example: x=100, y=50,
     * density 2, WebView at (0,200) shows the toolbar at (200,300).
     */
    @Override
    public void newFieldRequest(final int x, final int y) {
        if (currentPageView != null) {

            final WebView pdfView = currentPageView.getPdfView();
            // Posted to the WebView's queue so the popup and views are handled on the UI thread.
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    // Only one toolbar is shown at a time; an open one is closed before it is
                    // refilled.
                    if (toolbarWindow.isShowing()) {
                        toolbarWindow.dismiss();
                    }

                    final int[] xy = new int[2];
                    pdfView.getLocationOnScreen(xy);

                    // A fresh list is built each time so every AddControlAction carries this tap's
                    // position.
                    final List<MenuAction> actions = getAddControlActions();

                    for (MenuAction action : actions) {
                        if (action instanceof AddControlAction) {
                            ((AddControlAction) action).setPosition(x, y);
                        }
                    }
                    toolbarWindow.setActions(actions);

                    DisplayMetrics metrics = new DisplayMetrics();
                    ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

                    toolbarWindow.showAtLocation(pdfView, Gravity.LEFT | Gravity.TOP, (int) (x * metrics.density + xy[0]), (int) (y * metrics.density + xy[1]));
                }
            });
        }
    }

    @Override
    public void renderProgress(int current, int inRender) {
        //Nothing to do
    }

    @Override
    public String pathRequested() {
        return filePath;
    }

    @Override
    public void setCurrentField(PdfField itemOptions) {
    }

    /**
     * Keeps radio groups exclusive across all created pages. When a radio takes its enable value,
     * every other radio with the same name whose value is not its disable value is set to the
     * disable value and deselected. After that, user input is signalled unless the field just
     * returned to its default.
     */
    @Override
    public void reportFieldChanged(boolean isChanged, PdfField field) {
        if (field != null && field.itemType == FieldType.RADIO) {
            boolean isEnabledValue = Objects.equal(field.value, field.enableValue);
            if (isEnabledValue) { //need to deselect other fields in radio group
                int count = pagerAdapter.getCount();
                for (int i = 0; i < count; i++) {
                    PdfPageView pageView = pagerAdapter.getPageView(i);
                    if (pageView != null) {
                        List<PdfField> fields = pageView.getFields();
                        for (PdfField f : fields) {
                            if (f.itemType == FieldType.RADIO) {
                                boolean isSameGroup = Objects.equal(f.name, field.name);
                                // Buttons are told apart by both fieldId and page, so fieldId 3 on
                                // page 1 and fieldId 3 on page 2 are different buttons.
                                boolean isNotSameButton = f.fieldId != field.fieldId || f.page != field.page;
                                //Is a different radio button from the same group and selected
                                if (isSameGroup && isNotSameButton && !Objects.equal(f.value, f.disableValue)) {
                                    //Should change it's field state to deselected
                                    pageView.setFieldValue(f, f.disableValue);
                                    // Pages with no view are skipped, and only logged, so radios
                                    // on those pages keep their stored value.
                                    pageView.setSelected(f, false);
                                }
                            }
                        }
                    } else {
                        Log.w(TAG, "Page view for page: " + field.page + " is null");
                    }
                }
            }
        }
        // A null field counts as a change. Setting a field back to its defaultValue does not
        // signal input.
        if (field == null || !StringUtils.equals(field.defaultValue, field.value)) {
            onUserInput();
        }
    }


    /**
     * Runs the permissions handler for the reported permissions; on deny the form is closed from a
     * posted runnable. After that, the protected-document dialog appears when isAnythingPermitted
     * returns true.
     */
    @Override
    public void reportPdfInfo(PdfInfo pdfInfo) {
        PermissionsHandler permissionsHandler = SecurityHandlersFactory.getPermissionsHandler(pdfInfo.permissions);
        permissionsHandler.execute(getContext(), pdfInfo.permissions, new PermissionsHandler.Callback() {
            @Override
            public void allow() {
            }

            @Override
            public void deny() {
                // Posted so the form is closed on the UI thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        NorranexApplication.getFormManager().popForm(new SFormValue(), false);
                    }
                });
            }
        });
        if (pdfInfo.permissions.isAnythingPermitted()) {
            passwordProtected();
        }
    }

    /**
     * Shows the password handler; cancelling it closes the form with an empty value for this
     * control.
     */
    @Override
    public void requestPassword(String callbackMethod) {
        PasswordHandler passwordHandler = SecurityHandlersFactory.getPasswordHandler();
        passwordHandler.execute(getContext(), new PasswordHandler.Callback() {
            @Override
            public void cancelled() {
                NorranexApplication.getFormManager().popForm(new SFormValue(getControlId()), false);
            }
        });
    }

    @Override
    public void onDocumentLoaded() { }

    /**
     * Shows the message as a short toast; getLazyValue also uses it for its validation error.
     */
    @Override
    public void reportError(final String errorString) {
        Toast.makeText(getContext(), errorString, Toast.LENGTH_SHORT).show();
    }

    /**
     * Signals input first, then runs the default action for the new field. A single action runs
     * directly with index -2; several are wrapped in a chooser dialog. null or an empty list
     * (RADIO, CHECKBOX, or TEXT with default actions off) runs nothing.
     */
    @Override
    public void fieldAdded(PdfField field) {
        onUserInput();

        final List<MenuAction> defaultFieldActions = getDefaultActionsForField(field);
        if (defaultFieldActions != null && !defaultFieldActions.isEmpty()) {
            MenuAction menuAction;
            if (defaultFieldActions.size() > 1) {
                menuAction = createActionsChooser(defaultFieldActions);
            } else {
                menuAction = defaultFieldActions.get(0);
                menuAction.setListener(new MenuAction.RunActionListener() {
                    @Override
                    public void onRun(MenuAction menuAction) {
                        currentActionState.currentAction = menuAction;
                        currentActionState.currentActionSubIndex = 0;
                        // -2 tells loadState to rebuild from getDefaultActionsForField, using
                        // currentActionSubIndex as the position.
                        currentActionState.currentActionIndex = -2;
                        currentActionState.pageNumber = currentPageView.getPageNumber();
                    }
                });
            }
            if (menuAction instanceof SetItemValueAction) {
                ((SetItemValueAction) menuAction).setFieldValueListener(currentPageView);
            }
            menuAction.run();
        }
    }

    /**
     * Wraps several default actions in one dialog. Its selection records index -2 and the item's
     * position in defaultFieldActions, so loadState can find it again.
     */
    private ChooseActionDialogAction createActionsChooser(final List<MenuAction> defaultFieldActions) {
        return new ChooseActionDialogAction(getContext(), "", defaultFieldActions,
                new MenuDialog.ActionSelectedListener<MenuAction>() {
                    @Override
                    public void onActionSelected(MenuAction item) {
                        currentActionState.currentAction = item;
                        currentActionState.currentActionIndex = -2;
                        currentActionState.currentActionSubIndex = defaultFieldActions.indexOf(item);
                        currentActionState.pageNumber = currentPageView.getPageNumber();
                        if (item instanceof SetItemValueAction) {
                            ((SetItemValueAction) item).setFieldValueListener(currentPageView);
                        }
                        item.run();
                    }
                });
    }

    @Override
    public void stateRestored() { }

    @Override
    public void interactionWithField(boolean customForm) {
        // Nothing to do
    }

    @Override
    public void pageSizeChanged(int pageNumber, float oldWidth, float oldHeight, float newWidth, float newHeight) {

    }

    /**
     * Applies the multiline flag on the page now showing.
     */
    public void setMultiline(PdfField itemOptions, boolean isMultiline) {
        currentPageView.setMultiline(itemOptions, isMultiline);
    }

    @Override
    public void setUserInputListener(UserInputListener inputListener) {
        this.inputListener = inputListener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
// Nothing to do
    }

    /**
     * Updates the zoom buttons and selection for the new page. currentPageView becomes null when
     * the adapter has no view for that position yet.
     */
    @Override
    public void onPageSelected(final int position) {
        PdfPageView pdfPageView = pagerAdapter.getPageView(position);
        if (pdfPageView != null) {
            updateZoomingControls(pdfPageView);
            pdfPageView.setSelected();
        }
        currentPageView = pdfPageView;
    }


    /**
     * Hides the zoom buttons while the user drags between pages and shows them again in every
     * other scroll state.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            zoomIn.setVisibility(View.GONE);
            zoomOut.setVisibility(View.GONE);
        } else {
            zoomIn.setVisibility(VISIBLE);
            zoomOut.setVisibility(VISIBLE);
        }
    }

    /**
     * Zoom buttons are refreshed in a posted runnable. A parked activity result is replayed once
     * the page is ready: LOADED when it needs no restore, STATE_RESTORED when it does.
     */
    @Override
    public void pageStateChanged(final PdfPageView pdfPageView) {
        post(new Runnable() {
            @Override
            public void run() {
                updateZoomingControls(pdfPageView);
            }
        });
        // && binds tighter than ||, so this reads as (loaded and no restore needed) or (restore
        // needed and restored).
        if (pdfPageView.getPageState() == PdfPageView.PageState.LOADED && !pdfPageView.isNeedRestoreState()
                || pdfPageView.isNeedRestoreState() && pdfPageView.getPageState() == PdfPageView.PageState.STATE_RESTORED) {
            if (currentActionState != null && currentActionState.currentAction != null) {
                // Replays only when the ready page is the page of the pending action, then clears
                // the parked result so it runs once.
                if (currentActionState.pageNumber == pdfPageView.getPageNumber() && pendedActivityResult != null) {
                    processActivityResult(pendedActivityResult);
                    pendedActivityResult = null;
                }
            }
        }
    }

    /**
     * Destroys every page view the adapter still returns before the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (pagerAdapter != null) {
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                PdfPageView pdfPageView = pagerAdapter.getPageView(i);
                if (pdfPageView != null) {
                    pdfPageView.destroy();
                }
            }
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void pageScaleChanged(PdfPageView pdfPageView) {
        updateZoomingControls(pdfPageView);
    }

    /**
     * Creates the job list for a page on first use; later jobs for the same page are added after
     * it and run in that order.
     */
    private void addAfterPageCreated(int pageNum, PdfPageTask task) {
        List<PdfPageTask> taskList = afterPageCreated.get(pageNum);
        if (taskList == null) {
            taskList = new ArrayList<>();
            afterPageCreated.put(pageNum, taskList);
        }
        taskList.add(task);
    }

    /**
     * Dispatches on the "activityResultType" tag that the launching action put in the bundle, and
     * applies the result to the pending action. It runs at once when the target page view exists.
     * Otherwise the bundle is parked in pendedActivityResult until pageStateChanged, and a newer
     * parked result replaces an older one.
     */
    private void processActivityResult(final SBundle resultBundle) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Results for actions that did not come from another screen are dropped.
                if (currentActionState.currentAction instanceof SetValueFromActivityAction) {
                    SetValueFromActivityAction action = (SetValueFromActivityAction) currentActionState.currentAction;
                    String activityResultType = resultBundle.getBundle().getString("activityResultType");

                    Intent data = resultBundle.getData();
                    try {
                        // A missing tag makes the string switch throw NullPointerException, which
                        // the catch logs. Unknown tags match no case and change nothing.
                        switch (activityResultType) {
                            case "drawPhotoOption":
                                processDrawResult(data, action);
                                break;
                            case "scanBarCode":
                                processBarCodeScan(getContext(), getControlId(), data, action);
                                break;
                            case "map":
                                processMapResult(data, action);
                                break;
                            case "photo":
                                String output = resultBundle.getBundle().getString("output");
                                processPhotoResult(getControlId(), output, action);
                                break;
                            case "audio":
                                processAudioResult(data, action);
                                break;
                            case "chooseFromLibrary":
                                processChooseFromLibraryResult(getContext(), getControlId(), data, action);
                                break;
                            case "textEdit":
                                processTextEditResult(getContext(), data, action);
                                break;
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                    }
                }
            }
        };
        // pageNumber is 1-based while the adapter is indexed from zero.
        if (pagerAdapter != null && pagerAdapter.getPageView(currentActionState.pageNumber - 1) != null) {
            task.run();
        } else {
            pendedActivityResult = resultBundle;
        }
    }

    private void processAudioResult(Intent data, SetValueFromActivityAction action) {
        Uri intentUri = data.getData();
        String absPath = intentUri.getPath();
        File result = new File(absPath);
        if (!absPath.isEmpty()) {
            Uri uri = Uri.fromFile(result);
            action.setExternalValue(uri.toString());
        }
    }

    /**
     * Acts only for the page now showing; page numbers are 1-based, pager items 0-based. The
     * buttons are visible once the page state is at or past LOADED in the enum's order. Each is
     * disabled within 0.01 of its limit: scale 1.005 with minimum 1.0 differs by 0.005, so zoom
     * out is disabled.
     */
    private void updateZoomingControls(PdfPageView pdfPageView) {
        if (pdfPageView.getPageNumber() == viewPager.getCurrentItem() + 1) {
            boolean visible = pdfPageView.getPageState().compareTo(PdfPageView.PageState.LOADED) >= 0;
            zoomOut.setVisibility(visible ? View.VISIBLE : View.GONE);
            zoomIn.setVisibility(visible ? View.VISIBLE : View.GONE);
            boolean minScaleReached = Math.abs(pdfPageView.getPageScale() - pdfPageView.getMinScale()) < 0.01f;
            boolean maxScaleReached = Math.abs(pdfPageView.getMaxScale() - pdfPageView.getPageScale()) < 0.01f;
            zoomOut.setEnabled(visible && !minScaleReached);
            zoomIn.setEnabled(visible && !maxScaleReached);
        }
    }

    /**
     * Returns an immutable empty list before the adapter exists; otherwise the fields of every
     * created page, in page order.
     */
    private List<PdfField> collectFieldsFromPages() {
        List<PdfField> fields;
        if (pagerAdapter == null) {
            fields = Collections.emptyList();
        } else {
            fields = new ArrayList<>();
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                PdfPageView pageView = pagerAdapter.getPageView(i);
                if (pageView != null) {
                    List<PdfField> pageFields = pageView.getFields();
                    fields.addAll(pageFields);

                }
            }
        }
        return fields;
    }

    /**
     * The current page is cleared through its own clear. Every other created page has each field
     * cleared and then the page cleared. Pages without a view have their stored fields in value
     * cleared, so they show empty when created.
     */
    private void clearForm() {
        if (pagerAdapter != null) {
            if (currentPageView != null) {
                currentPageView.clear();
            }
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                PdfPageView pdfPageView = pagerAdapter.getPageView(i);
                // Skips the current page here because it was already cleared above.
                if (!(pdfPageView == currentPageView && currentPageView != null)) {
                    if (pdfPageView != null) {
                        List<PdfField> fields = pdfPageView.getFields();
                        for (PdfField f : fields) {
                            f.clear();
                        }
                        pdfPageView.clear();
                    } else {
                        Collection<PdfField> fields = getValuesForPage(i);
                        for (PdfField itemOptions : fields) {
                            itemOptions.clear();
                        }
                    }
                }
            }
        }
    }

    /**
     * Converts a zero-based view index to a 1-based page number. The result is a live Guava view,
     * so clearing or resetting its items changes the fields held in value.
     */
    private Collection<PdfField> getValuesForPage(int viewNum) {
        final int pageNum = viewNum + 1;
        return Collections2.filter(value.getPdfFormFields(), new Predicate<PdfField>() {
            @Override
            public boolean apply(PdfField itemOptions) {
                return itemOptions.page == pageNum;
            }
        });
    }

    /**
     * Maps a mapping's data type to a text field subtype, e.g. "datetime" gives TEXT_DATETIME.
     * Unknown strings keep TEXT, and a null string makes the switch throw NullPointerException.
     */
    private FieldType getTextFieldTypeByDataType(String fieldType) {
        FieldType result = FieldType.TEXT;
        switch (fieldType) {
            case "numeric":
                result = FieldType.TEXT_NUMBER;
                break;
            case "audio":
                result = FieldType.AUDIO;
                break;
            case "date":
                result = FieldType.TEXT_DATE;
                break;
            case "time":
                result = FieldType.TEXT_TIME;
                break;
            case "datetime":
                result = FieldType.TEXT_DATETIME;
                break;
            case "location":
                result = FieldType.TEXT_LOCATION;
                break;
            case "image":
                result = FieldType.TEXT_IMAGE;
                break;
            case "address":
                result = FieldType.TEXT_ADDRESS;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * First pass: resets every field, on created pages and in value for the rest. Second pass:
     * writes data-source autofill values into matching fields by name, on created pages only.
     */
    private void resetForm() {
        if (pagerAdapter != null) {
            // Computed once, so both passes and every page use the same values.
            Map<String, String> autofillValues = getAutofillValues();
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                PdfPageView pdfPageView = pagerAdapter.getPageView(i);
                if (pdfPageView != null) {
                    List<PdfField> fields = pdfPageView.getFields();
                    for (PdfField f : fields) {
                        f.reset();
                    }
                    pdfPageView.reset();
                } else {
                    Collection<PdfField> fields = getValuesForPage(i);
                    for (PdfField itemOptions : fields) {
                        itemOptions.reset();
                    }
                }
            }
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                PdfPageView pdfPageView = pagerAdapter.getPageView(i);
                if (pdfPageView != null) {
                    List<PdfField> fields = pdfPageView.getFields();
                    for (PdfField f : fields) {
                        String fName = f.name;
                        if (autofillValues.containsKey(fName)) {
                            String defaultValue = autofillValues.get(fName);
                            pdfPageView.autoFillField(f, defaultValue);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs after the PDF info is read and permission is granted. It shows first-usage help, runs
     * the queued jobs, then creates the adapter from the bundled viewer page, the page count, the
     * mappings and the autofill values.
     */
    private void onDocumentPreLoaded(PdfInfo pdfInfo) {
        showHelpIfNeeded(false);

        Log.d(TAG, "PDF document preloaded");
        for (Iterator<Runnable> it = afterDocumentPreloaded.iterator(); it.hasNext(); ) {
            it.next().run();
            it.remove();
        }

        pagerAdapter = new PdfFormPagerAdapter("file:///android_asset/pdfviewer/index.html", pdfInfo.pagesCount, this, getFieldsMapping(), getAutofillValues());
        viewPager.setAdapter(pagerAdapter);
        // ViewPager keeps two pages on each side of the current one, so up to five page views stay
        // alive at once.
        viewPager.setOffscreenPageLimit(2);
        // Fading is turned off so the underline indicator stays visible.
        if (pageIndicator instanceof UnderlinePageIndicator) {
            ((UnderlinePageIndicator) pageIndicator).setFades(false);
        }
        ((View) pageIndicator).setVisibility(View.VISIBLE);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setOnPageChangeListener(this);
        ((View) pageIndicator).post(new Runnable() {
            @Override
            public void run() {
                // The initial page selection is triggered by hand, posted so the pager has
                // attached its first pages.
                onPageSelected(0);
            }
        });

        // A one-page document shows no page indicator.
        if (pdfInfo.pagesCount == 1) {
            ((View) pageIndicator).setVisibility(View.GONE);
        }
    }

    /**
     * For each mapping marked fill-from-data-source, the data-source value under the mapping's
     * field id is stored under its input field id. Date fields are converted from a UTC datetime
     * string to local format; if parsing fails, the raw value is kept. Without a data-source item
     * the map is empty.
     */
    private Map<String, String> getAutofillValues() {
        HashMap<String, String> result = new HashMap<String, String>();
        DatasourceItem datasourceItem = value.getDataSourceItem();
        if (datasourceItem != null) {
            Map<String, String> datasourceValues = datasourceItem.getRawValues();
            Map<String, PdfFormDataMapping> mapping = getFieldsMapping();
            for (String key : mapping.keySet()) {
                PdfFormDataMapping formDataMapping = mapping.get(key);
                if (formDataMapping.isFillFromDs()) {
                    String resultKey = formDataMapping.getInputFieldId();
                    String mappingKey = formDataMapping.getFieldId();
                    // This local value shadows the value field inside the loop.
                    String value = datasourceValues.get(mappingKey);
                    if (formDataMapping.getPdfFieldType() == FieldType.TEXT_DATE) {
                        try {
                            value = DateTimeUtils.formatDateToLocalString(
                                    DateTimeUtils.parseUTCStringDate(value, "datetime"), "datetime");
                        } catch (Exception e) {
                            Log.d(TAG, e.getMessage());
                        }
                    }

                    result.put(resultKey, value);
                }
            }
        }
        return result;
    }

    /**
     * Loads a hidden WebView that reads the PDF's page count and permissions through
     * PreloadJsInterface. When allowed, it removes itself and starts onDocumentPreLoaded; when
     * denied, it removes itself and closes the form. Both happen in posted runnables on the UI
     * thread.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadPdf() {
        final WebView webView = new WebView(getContext());
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        // Remote WebView debugging is turned on only in debuggable builds on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());

        final PreloadJsInterface jsInterface = new PreloadJsInterface(webView);
        jsInterface.setWebAppListener(new PreloadJsInterface.WebAppListener() {
            @Override
            public String pathRequested() {
                return filePath;
            }

            @Override
            public void reportPdfInfo(final PdfInfo pdfInfo) {
                Log.d(TAG, "PDF info loaded");
                PermissionsHandler permissionsHandler = SecurityHandlersFactory.getPermissionsHandler(pdfInfo.permissions);
                permissionsHandler.execute(getContext(), pdfInfo.permissions, new PermissionsHandler.Callback() {
                    @Override
                    public void allow() {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                removeView(webView);
                                onDocumentPreLoaded(pdfInfo);
                            }
                        });
                    }

                    @Override
                    public void deny() {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                removeView(webView);
                                NorranexApplication.getFormManager().popForm(new SFormValue(getControlId()), false);
                            }
                        });
                    }
                });
            }

            @Override
            public void requestPassword(final String callbackMethod) {
                PdfViewer.this.requestPassword(callbackMethod);
            }
        });

        Log.d(TAG, "Load pdf called");
        // Added as GONE: it must be attached so its page loads, but the user never sees it.
        webView.setVisibility(GONE);
        addView(webView);
        // The page load is posted so it starts after the view has been added.
        post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("file:///android_asset/pdfviewer/preload.html");
            }
        });
    }

    /**
     * Stops at the first field whose isValid is false; an empty list counts as valid.
     */
    private boolean isAllFieldsValid(List<PdfField> fields) {
        boolean isValid = true;
        for (PdfField f : fields) {
            if (!f.isValid) {
                isValid = false;
                break;
            }
        }
        return isValid;
    }

    /**
     * Uses the hash of controlId as the view id, so the same control always gets the same id. Zoom
     * buttons start hidden until updateZoomingControls sees a loaded page; their clicks act on
     * currentPageView.
     */
    private void init(String controlId) {
        setId(controlId.hashCode());
        this.controlId = controlId;
        PdfFormControl config = (PdfFormControl) NorranexApplication.getConfig().getControlById(controlId);
        showDefaultActionForControls = config.isShowDefaultControlAction();
        frame = config.getFrame();
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LayoutInflater.from(getContext()).inflate(R.layout.pdf_viewer, this);
        viewPager = (ViewPager) findViewById(R.id.pdf_view_pager);
        pageIndicator = (PageIndicator) findViewById(R.id.pdf_view_page_indicator);
        zoomIn = (ImageButton) findViewById(R.id.zoom_in);
        zoomIn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPageView.zoomIn();
            }
        });
        zoomIn.setVisibility(GONE);
        zoomOut = (ImageButton) findViewById(R.id.zoom_out);
        zoomOut.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPageView.zoomOut();
            }
        });
        zoomOut.setVisibility(GONE);
        toolbarWindow = new PdfFieldsToolbarWindow(getContext());
        toolbarWindow.setOutsideTouchable(true);
        toolbarWindow.setFocusable(true);
        toolbarWindow.setTouchable(true);
        // Render this view with a software layer
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Starts with empty job queues for this view.
        afterPageCreated.clear();
        afterDocumentPreloaded.clear();
    }

    /**
     * Uses one preferences file per control, with a "help_shown" flag. The first-usage dialog
     * appears for FIRST_USAGE or BOTH until the flag is set. Help content is downloaded as a zip,
     * unpacked into a cache folder named after the help URL plus "_unzipped", and shown from its
     * index.html.
     */
    private void showHelpIfNeeded(boolean forceShow) {
        final PdfFormControl config = (PdfFormControl) NorranexApplication.getConfig().getControlById(controlId);
        SharedPreferences preferences = NorranexApplication.getInstance().getSharedPreferences(
                "PDFFormControlPreferences_" + controlId, Context.MODE_PRIVATE);
        HelpMessageMode showHelpMode = config.getHelpMessageMode();
        final boolean helpShown = preferences.getBoolean("help_shown", false);
        boolean showHelpForFirstUsage = (showHelpMode == HelpMessageMode.FIRST_USAGE ||
                showHelpMode == HelpMessageMode.BOTH) && !helpShown;
        final String helpPath = config.getHelpMessageUrl();
        final FileDownloadTask downloader = new FileDownloadTask(getContext(), helpPath, true) {
            @Override
            protected void onPostExecute(File result) {
                super.onPostExecute(result);
                File destDir = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(helpPath + "_unzipped");
                // If the unpacked folder already exists, it is shown without unpacking again. If
                // it does not exist and the download failed, nothing is shown.
                if (destDir != null) {
                    if (!destDir.exists()) {
                        if (result == null || isHasErrors()) {
                            return;
                        }
                        destDir.mkdir();
                        FileUtils.unzip(result, destDir);
                        result.delete();
                    }
                    String helpFilePath = destDir.getPath() + "/" + "index.html";
                    if (!helpFilePath.startsWith("file://")) {
                        helpFilePath = "file://" + helpFilePath;
                    }
                    HelpView helpView = new HelpView();
                    helpView.setHelpPath(helpFilePath);
                    helpView.show(((Activity) PdfViewer.this.getContext()).getFragmentManager(), "HelpView");
                }
            }
        };
        // The flag is set before anything is shown, so the first-usage dialog appears only once
        // even if the user dismisses it.
        if (showHelpForFirstUsage || forceShow) {
            preferences.edit().putBoolean("help_shown", true).apply();
        }

        // "See more" in the first-usage dialog starts the help download; OK only closes the
        // dialog.
        if (showHelpForFirstUsage) {
            AlertDialog.Builder helpAlert = new AlertDialog.Builder(getContext());
            helpAlert
                    .setMessage("This PDF form is editable. Tap on a free space " +
                            "to add your own text, image or input field.")
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(Utils.getLocalString("seeMoreButton", "See more"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            downloader.execute();
                        }
                    });
            helpAlert.show();
        } else if (forceShow) {
            downloader.execute();
        }
    }

    /**
     * Non-cancelable dialog shown when the download fails while offline; OK only closes the
     * dialog.
     */
    private void showNoConnectionError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(Utils.getLocalString("noInternetConnection", "'No Internet connection. Can't load PDF"))
                .setCancelable(false)
                .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Builds the add-field toolbar: eight AddControlAction items and, last, the radio action,
     * which first asks for a group.
     */
    private List<MenuAction> getAddControlActions() {
        List<MenuAction> menuItems = new ArrayList<>();
        menuItems.add(new AddControlAction(Utils.getLocalString("PDFToolbarTextField", "Text input"), FieldType.TEXT));
        menuItems.add(new AddControlAction(Utils.getLocalString("PDFToolbarText", "Static text"), FieldType.STATIC_TEXT));
        menuItems.add(new AddControlAction(Utils.getLocalString("PDFToolbarSignature", "Signature"), FieldType.SIGNATURE));
        menuItems.add(new AddControlAction(Utils.getLocalString("PDFToolbarPhoto", "Photo/Draw"), FieldType.IMAGE));
        menuItems.add(new AddControlAction(Utils.getLocalString("PDFToolbarMap", "Map"), FieldType.MAP_IMAGE));
        menuItems.add(new AddControlAction(Utils.getLocalString("PDFToolbarCode", "Bar/QR code"), FieldType.BARCODE_IMAGE));
        menuItems.add(new AddControlAction(Utils.getLocalString("PDFToolbarCheckbox", "Checkbox"), FieldType.CHECKBOX));
        menuItems.add(new AddControlAction(Utils.getLocalString("PDFToolbarDropdown", "Dropdown list"), FieldType.DROPDOWN));
        menuItems.add(new AddRadioControlAction(Utils.getLocalString("PDFToolbarRadio", "Radio button")));
        return menuItems;
    }

    /**
     * Reads the text dialog's result extras; a missing multiline flag counts as false.
     */
    private void processTextEditResult(Context context, Intent data, SetValueFromActivityAction action) {
        final EditTextResult value = new EditTextResult();
        value.isMultiline = data.getBooleanExtra("com.solrafen.norranex.ui.view.PDFForms.CustomTextDialog.RESULT_MULTILINE_KEY", false);
        value.text = data.getStringExtra("com.solrafen.norranex.ui.view.PDFForms.CustomTextDialog.RESULT_TEXT_KEY");
        action.setExternalValue(value);
    }

    /**
     * Actions that run at once on a newly added field. The result is null for RADIO, CHECKBOX, and
     * TEXT when default actions are off; types with no case get an empty list. IMAGE order (photo,
     * library, draw) matters, because loadState picks by position.
     */
    private List<MenuAction> getDefaultActionsForField(PdfField itemOptions) {
        List<MenuAction> fieldActions = new ArrayList<>();
        switch (itemOptions.itemType) {
            case TEXT:
            case STATIC_TEXT: {
                if (showDefaultActionForControls || itemOptions.itemType == FieldType.STATIC_TEXT) {
                    fieldActions.add(new EditTextFieldValueAction(getContext(), "", itemOptions, getControlId()));
                } else {
                    fieldActions = null;
                }
                break;
            }
            case IMAGE: {
                fieldActions.add(new SetPhotoValueAction(getContext(), getControlId(), "Take a photo", itemOptions, 1));
                fieldActions.add(new ChooseImageFromLibraryAction(getContext(), getControlId(), "Choose from library", itemOptions, 1));
                fieldActions.add(new DrawImageAction(getContext(), getControlId(), "Draw", itemOptions, 1, true));
                break;
            }
            case SIGNATURE: {
                fieldActions.add(new DrawImageAction(getContext(), getControlId(), "", itemOptions, 1));
                break;
            }
            case QR_CODE_IMAGE:
            case BARCODE_IMAGE: {
                fieldActions.add(new SetBarCodeValueAction(getContext(), getControlId(), "", itemOptions, 3));
                break;
            }
            case MAP_IMAGE: {
                fieldActions.add(new SetMapValueAction(getContext(), getControlId(), "", itemOptions, 4));
                break;
            }
            case DROPDOWN: {
                fieldActions.add(new EditDropdownFieldOptions("", itemOptions));
                break;
            }
            case RADIO:
            case CHECKBOX: {
                fieldActions = null;
                break;
            }
        }
        return fieldActions;
    }

    /**
     * Builds the tap menu for a field: type-specific actions, then "Move and resize" inserted at 0
     * and "Delete" at 1. Example: a user TEXT field that can be moved gives [Move, Delete, Edit,
     * Font size]. loadState relies on this exact order.
     */
    private List<MenuAction> getActionsForField(PdfField itemOptions) {
        List<MenuAction> fieldActions = new ArrayList<>();
        switch (itemOptions.itemType) {
            case TEXT:
            case STATIC_TEXT:
                fieldActions.addAll(getTextFieldActions(itemOptions));
                break;
            case IMAGE:
                fieldActions.addAll(getImageFieldActions(itemOptions));
                break;
            case SIGNATURE:
                fieldActions.addAll(getSignatureFieldActions(itemOptions));
                break;
            case BARCODE_IMAGE:
            case QR_CODE_IMAGE:
                fieldActions.addAll(getBarcodeFieldActions(itemOptions));
                break;
            case MAP_IMAGE:
                fieldActions.addAll(getMapImageFieldActions(itemOptions));
                break;
            case DROPDOWN:
                fieldActions.addAll(getDropdownFieldActions(itemOptions));
                break;
            case RADIO:
                fieldActions.addAll(getRadioFieldActions(itemOptions));
                break;
            case CHECKBOX:
                fieldActions.addAll(getCheckboxFieldActions(itemOptions));
                break;
            case TEXT_NUMBER:
                fieldActions.add(new EditTextFieldValueAction(getContext(), Utils.getLocalString("editButton", "Edit"), itemOptions, getControlId()));
                break;
            case TEXT_DATETIME:
                fieldActions.add(new SetDateTimeValueAction(getContext(), "", itemOptions, true, true));
                break;
            case TEXT_TIME:
                fieldActions.add(new SetDateTimeValueAction(getContext(), "", itemOptions, false, true));
                break;
            case TEXT_DATE:
                fieldActions.add(new SetDateTimeValueAction(getContext(), "", itemOptions, true, false));
                break;
            case TEXT_LOCATION:
                fieldActions.add(new SetMapValueAction(getContext(), getControlId(), "", itemOptions, 1));
                break;
            case TEXT_ADDRESS:
                fieldActions.add(new SetMapValueAction(getContext(), getControlId(), "", itemOptions, 3));
                break;
            case AUDIO:
                fieldActions.add(new SetAudioValueAction(getContext(), getControlId(), "", itemOptions));
                break;
            case TEXT_IMAGE:
                // The four link-image options are shown as one chooser action, so the menu has a
                // single entry for them.
                List<MenuAction> menuItems = new ArrayList<>();
                menuItems.add(new DrawImageAction(getContext(), getControlId(), "Signature link", itemOptions, 0));
                menuItems.add(new SetPhotoValueAction(getContext(), getControlId(), "Link on photo", itemOptions, 0));
                menuItems.add(new SetMapValueAction(getContext(), getControlId(), "Link to map image", itemOptions, 2));
                menuItems.add(new SetBarCodeValueAction(getContext(), getControlId(), "Link to bar/qr image", itemOptions, 1));
                fieldActions.add(createActionsChooser(menuItems));
                break;
        }

        if (itemOptions.canEditPositionAndSize) {
            fieldActions.add(0, new EditSizeAndPositionAction(Utils.getLocalString("PDFInputViewAdjustSize", "Move and resize"), itemOptions));
        }
        if (itemOptions.isUserField) {
            fieldActions.add(1, new RemoveFieldAction(Utils.getLocalString("PDFInputViewDelete", "Delete"), itemOptions));
        }

        return fieldActions;
    }

    /**
     * Map image fields can be re-picked on the map or cleared.
     */
    private List<MenuAction> getMapImageFieldActions(PdfField itemOptions) {
        List<MenuAction> result = new ArrayList<>();
        result.add(new SetMapValueAction(getContext(), getControlId(), Utils.getLocalString("PDFInputViewEdit", "Edit"), itemOptions, 4));
        result.add(new ClearFieldAction(Utils.getLocalString("clearButton", "Clear"), itemOptions));
        return result;
    }

    /**
     * Barcode and QR fields can be scanned again or cleared.
     */
    private List<MenuAction> getBarcodeFieldActions(PdfField itemOptions) {
        List<MenuAction> result = new ArrayList<>();
        result.add(new SetBarCodeValueAction(getContext(), getControlId(), Utils.getLocalString("PDFInputViewScan", "Scan"), itemOptions, 3));
        result.add(new ClearFieldAction(Utils.getLocalString("clearButton", "Clear"), itemOptions));
        return result;
    }

    /**
     * Toggle action plus clear; the toggle's title depends on the current value.
     */
    private List<MenuAction> getCheckboxFieldActions(PdfField itemOptions) {
        List<MenuAction> result = new ArrayList<>();
        result.add(new ChangeCheckedStateAction(Utils.getLocalString("PDFCheckboxSelect", "Select"), Utils.getLocalString("PDFCheckboxDeselect", "Deselect"), itemOptions));
        result.add(new ClearFieldAction(Utils.getLocalString("clearButton", "Clear"), itemOptions));

        return result;
    }

    /**
     * Select sets the enable value; the properties action edits group and value.
     */
    private List<MenuAction> getRadioFieldActions(PdfField itemOptions) {
        List<MenuAction> result = new ArrayList<>();
        result.add(new CheckRadioButtonAction(Utils.getLocalString("PDFCheckboxSelect", "Select"), itemOptions));
        result.add(new EditRadioButtonOptions(Utils.getLocalString("PDFInputViewProperties", "Edit Properties"), itemOptions));
        return result;
    }

    /**
     * "Choose value" appears only when the field has options. Font size, properties and clear are
     * offered only for user-added fields, so a PDF-defined dropdown without options gets an empty
     * list.
     */
    private List<MenuAction> getDropdownFieldActions(final PdfField itemOptions) {
        List<MenuAction> result = new ArrayList<>();
        if (itemOptions.options != null && !itemOptions.options.isEmpty()) {
            result.add(new ChooseDropdownValue("Choose value", itemOptions));
        }
        if (itemOptions.isUserField) {
            result.add(new EditDropdownFieldOptions(Utils.getLocalString("PDFInputViewProperties", "Edit Properties"), itemOptions));
            result.add(new ChangeFontSizeAction(getContext(), "Font size", itemOptions, new ChangeFontSizeAction.FontChangedListener() {
                @Override
                public void fontChanged(PdfField field, int newFontSize) {
                    currentPageView.setFontSize(itemOptions, newFontSize);
                }
            }));
            result.add(new ClearFieldAction(Utils.getLocalString("clearButton", "Clear"), itemOptions));
        }
        return result;
    }

    /**
     * Signatures are redrawn or cleared.
     */
    private List<MenuAction> getSignatureFieldActions(PdfField itemOptions) {
        List<MenuAction> actions = new ArrayList<>();
        actions.add(new DrawImageAction(getContext(), getControlId(), Utils.getLocalString("PDFInputViewEdit", "Edit"), itemOptions, 1));
        actions.add(new ClearFieldAction(Utils.getLocalString("clearButton", "Clear"), itemOptions));

        return actions;
    }

    /**
     * Images can be replaced by camera, gallery, or drawing, or cleared.
     */
    private List<MenuAction> getImageFieldActions(PdfField itemOptions) {
        List<MenuAction> actions = new ArrayList<>();
        actions.add(new SetPhotoValueAction(getContext(), getControlId(), "Take a photo", itemOptions, 1));
        actions.add(new ChooseImageFromLibraryAction(getContext(), getControlId(), "Choose from library", itemOptions, 1));
        actions.add(new DrawImageAction(getContext(), getControlId(), Utils.getLocalString("PDFInputViewAnnotate", "Draw on Photo"), itemOptions, 1));
        actions.add(new ClearFieldAction(Utils.getLocalString("clearButton", "Clear"), itemOptions));

        return actions;
    }

    /**
     * Every text field gets Edit; only user-added fields get the font-size action.
     */
    private List<MenuAction> getTextFieldActions(final PdfField itemOptions) {
        List<MenuAction> optionsList = new ArrayList<>();

        optionsList.add(new EditTextFieldValueAction(getContext(), Utils.getLocalString("editButton", "Edit"), itemOptions, getControlId()));
        if (itemOptions.isUserField) {
            optionsList.add(new ChangeFontSizeAction(getContext(), "Font size", itemOptions, new ChangeFontSizeAction.FontChangedListener() {
                @Override
                public void fontChanged(PdfField field, int newFontSize) {
                    currentPageView.setFontSize(itemOptions, newFontSize);
                }
            }));
        }
        return optionsList;
    }

    /**
     * Dialog whose OK closes the form with an empty value.
     */
    private void passwordProtected() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("This PDF document is protected from changes and not supported");
        builder.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NorranexApplication.getFormManager().popForm(new SFormValue(), false);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Any change discards savedFile and then notifies the input listener, if one is set.
     */
    private void onUserInput() {
        if (savedFile != null) {
            savedFile.delete();
            savedFile = null;
        }
        if (inputListener != null) {
            inputListener.onUserInput();
        }
    }

    /**
     * Dialog whose OK closes the form with an empty value for this control; shown for an empty
     * path or a failed download.
     */
    private void showNoPdfError() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setMessage("No PDF document attached").setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                NorranexApplication.getFormManager().popForm(new SFormValue(controlId), false);
            }
        });
        alert.show();
    }

    /**
     * Result of the text dialog: the entered text and the chosen multiline flag.
     */
    static class EditTextResult {
        public boolean isMultiline;
        public String text;
    }

    private class PdfFormDownloadTask extends FileDownloadTask {

        private boolean isPreview = false;
        private boolean notConnected = false;

        public PdfFormDownloadTask(Context context, String url, boolean progressDlgVisible, boolean isPreview) {
            super(context, url, progressDlgVisible);
            this.isPreview = isPreview;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dlg.setMessage(Utils.getLocalString("pdfDownload", "Downloading PDF…"));
            // Connectivity is checked before the download, so a failure can be reported as a
            // missing connection.
            if (!Utils.isConnected()) {
                notConnected = true;
            }
        }

        @Override
        protected File doInBackground(Void... params) {
            String filePath = url;
            Log.d(TAG, "Load pdf from " + filePath);
            if (filePath.startsWith("file://")) {
                return new File(Uri.parse(filePath).getPath());
            } else {
                return super.doInBackground(params);
            }
        }

        @Override
        protected void onPostExecute(File result) {
            super.onPostExecute(result);
            if (result == null || isHasErrors()) {
                if (notConnected) {
                    showNoConnectionError();
                } else {
                    showNoPdfError();
                }
            } else {
                PdfViewer.this.filePath = result.getPath();
                if (!PdfViewer.this.filePath.startsWith("file://")) {
                    PdfViewer.this.filePath = "file://" + result.getPath();
                }
                loadPdf();
            }
        }
    }

    /**
     * Removes the field from the page now showing.
     */
    class RemoveFieldAction extends ItemMenuAction {

        public RemoveFieldAction(String title, PdfField itemOptions) {
            super(title, itemOptions);
        }

        @Override
        public int getIcon() {
            return 0;
        }

        @Override
        public void run() {
            super.run();
            currentPageView.removeField(getItemOptions());
        }
    }

    /**
     * Asks the page script to enter move-and-resize mode for this field's id.
     */
    class EditSizeAndPositionAction extends ItemMenuAction {

        public EditSizeAndPositionAction(String title, PdfField itemOptions) {
            super(title, itemOptions);
        }

        @Override
        public int getIcon() {
            return 0;
        }

        @Override
        public void run() {
            currentPageView.getJsInterface().callJavascript("editSizeAndPosition(" + getItemOptions().fieldId + ", true);");
        }

    }

    /**
     * Shows the field's options as a single-choice list, with the current value pre-checked. OK
     * with nothing checked clears the field; otherwise the chosen option's value is written into
     * the current page.
     */
    class ChooseDropdownValue extends ItemMenuAction {

        public ChooseDropdownValue(String title, PdfField itemOptions) {
            super(title, itemOptions);
        }

        @Override
        public int getIcon() {
            return R.drawable.dropdown_list;
        }

        @Override
        public void run() {
            super.run();
            final List<SetDropdownValueAction> actions = new ArrayList<>();
            for (Option option : getItemOptions().options) {
                actions.add(new SetDropdownValueAction(option, getItemOptions()));
            }
            final ListAdapter adapter = new ArrayAdapter<>(getContext(), android.R.layout.select_dialog_singlechoice, actions);
            final com.solrafen.norranex.ui.view.customListDialog.CustomListDialog menuDialog = new com.solrafen.norranex.ui.view.customListDialog.CustomListDialog(getContext(), false, null);
            menuDialog.getListView().setAdapter(adapter);
            menuDialog.getListView().setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            menuDialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int pos = ((com.solrafen.norranex.ui.view.customListDialog.CustomListDialog) dialog).getListView().getCheckedItemPosition();
                    // Position -1 means no item is checked.
                    if (pos == -1) {
                        ClearFieldAction clearFieldAction = new ClearFieldAction("", getItemOptions());
                        clearFieldAction.run();
                    } else {
                        SetDropdownValueAction action = (SetDropdownValueAction) adapter.getItem(pos);
                        action.setFieldValueListener(currentPageView);
                        action.run();
                    }
                }
            });
            menuDialog.setButton(DialogInterface.BUTTON_NEGATIVE, Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Stays -1 when no option's value equals the field value.
            int selectedItemPos = -1;
            int i = 0;
            for (Option option : getItemOptions().options) {
                if (option.value.equals(getItemOptions().value)) {
                    selectedItemPos = i;
                    break;
                }
                i++;
            }
            menuDialog.setCanceledOnTouchOutside(false);
            menuDialog.getClearButton().setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    menuDialog.getListView().setItemChecked(-1, true);
                }
            });
            menuDialog.getClearButton().setText(Utils.getLocalString("multichoiceClearSelection", "Clear selection"));
            menuDialog.getListView().setItemChecked(selectedItemPos, true);
            menuDialog.show();
        }
    }

    /**
     * The title reads "check" unless the value already equals enableValue. run writes enableValue
     * when the value equals disableValue, and disableValue otherwise. Example: enable "Yes",
     * disable "Off", value "Off" shows Select and run sets "Yes".
     */
    static class ChangeCheckedStateAction extends SetItemValueAction {
        private boolean isCheckAction = true;

        public ChangeCheckedStateAction(String titleCheck, String titleUncheck, PdfField itemOptions) {
            super(!itemOptions.value.equals(itemOptions.enableValue) ? titleCheck : titleUncheck, itemOptions);
            isCheckAction = itemOptions.value.equals(itemOptions.disableValue);
        }

        @Override
        public int getIcon() {
            return R.drawable.checkbox;
        }

        @Override
        public void run() {
            super.run();
            notifyValueChanged(isCheckAction ? getItemOptions().enableValue : getItemOptions().disableValue);
        }
    }

    /**
     * Clears the field through the page now showing.
     */
    class ClearFieldAction extends ItemMenuAction {

        public ClearFieldAction(String title, PdfField itemOptions) {
            super(title, itemOptions);
        }

        @Override
        public int getIcon() {
            return R.drawable.clear_form;
        }

        @Override
        public void run() {
            super.run();
            currentPageView.clearField(getItemOptions());
        }

    }

    /**
     * Sets the radio to its enable value.
     */
    static class CheckRadioButtonAction extends SetItemValueAction {

        public CheckRadioButtonAction(String title, PdfField itemOptions) {
            super(title, itemOptions);
        }

        @Override
        public void run() {
            super.run();
            notifyValueChanged(getItemOptions().enableValue);
        }

        @Override
        public int getIcon() {
            return R.drawable.checkbox;
        }
    }

    /**
     * Loads the page's radio group names, a JSON array of strings, then lets the user edit this
     * radio's group and enable value. OK sends {"groupName":...,"value":...} to the page.
     */
    class EditRadioButtonOptions extends ItemMenuAction {

        public EditRadioButtonOptions(String title, PdfField itemOptions) {
            super(title, itemOptions);
        }

        @Override
        public int getIcon() {
            return R.drawable.radio_button;
        }

        @Override
        public void run() {
            super.run();

            currentPageView.getRadioGroups(new AsyncHandler<String>() {
                @Override
                public void onSuccess(String groupsJsonString) {
                    final List<String> groups = new ArrayList<>();
                    // Each group name is read with getAsString, so the array must hold strings.
                    JsonArray jsonGroups = new JsonParser().parse(groupsJsonString).getAsJsonArray();
                    for (JsonElement jsonGroup : jsonGroups) {
                        groups.add(jsonGroup.getAsString());
                    }
                    AlertDialog.Builder groupsListDialogBuilder = new AlertDialog.Builder(getContext());
                    View dialogView = inflate(getContext(), R.layout.edit_radio_options_dialog, null);
                    final ImageButton showGropsButton = (ImageButton) dialogView.findViewById(R.id.show_groups_button);
                    final AutoCompleteTextView groupNameText = (AutoCompleteTextView) dialogView.findViewById(R.id.group_name_edit);

                    groupNameText.setText(getItemOptions().name);

                    final EditText valueText = (EditText) dialogView.findViewById(R.id.value_edit);
                    valueText.setText(getItemOptions().enableValue);

                    ((TextView) dialogView.findViewById(R.id.group_name_text)).setText(
                            Utils.getLocalString("pdfRadioButtonGroup", "Radio Button Group")
                    );
                    ((TextView) dialogView.findViewById(R.id.value_text)).setText(
                            Utils.getLocalString("pdfRadioEnableValue", "Enable Value")
                    );
                    groupNameText.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, groups));
                    groupsListDialogBuilder.setView(dialogView);
                    final AlertDialog groupsListDialog = groupsListDialogBuilder.create();
                    groupsListDialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String groupName = groupNameText.getText().toString();
                            String value = valueText.getText().toString();
                            JsonObject fieldOptions = new JsonObject();
                            fieldOptions.addProperty("groupName", groupName);
                            fieldOptions.addProperty("value", value);
                            currentPageView.setFieldOptions(getItemOptions(), fieldOptions.toString());
                            dialog.dismiss();
                        }
                    });
                    groupsListDialog.setButton(DialogInterface.BUTTON_NEGATIVE, Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    showGropsButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            groupNameText.showDropDown();
                        }
                    });
                    groupNameText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // OK is enabled only while both group name and value are non-blank;
                            // the check runs only when text changes.
                            boolean isOkEnabled = StringUtils.isNotBlank(s) && StringUtils.isNotBlank(valueText.getText());
                            groupsListDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isOkEnabled);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });

                    valueText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            boolean isOkEnabled = StringUtils.isNotBlank(s) && StringUtils.isNotBlank(groupNameText.getText());
                            groupsListDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isOkEnabled);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    groupsListDialog.show();
                }

                @Override
                public void onError(Exception e) {
                    //Nothing to do
                }
            });

        }
    }

    /**
     * Edits a copy of the field's options, so the field is not touched until the dialog completes.
     * The result goes to the page as a JSON array of {"title","value"} objects.
     */
    class EditDropdownFieldOptions extends ItemMenuAction {

        public EditDropdownFieldOptions(String title, PdfField itemOptions) {
            super(title, itemOptions);
        }

        @Override
        public int getIcon() {
            return R.drawable.dropdown_list;
        }

        @Override
        public void run() {
            super.run();
            final PdfField field = getItemOptions();
            List<Option> options = new ArrayList<>();
            if (field.options != null) {
                options.addAll(field.options);
            }
            EditDropdownOptionsDialog dlg = new EditDropdownOptionsDialog(getContext(), options);
            dlg.setTitle(Utils.getLocalString("pdfFieldPropertiesTitle", "Properties"));
            dlg.setEditCompleteListener(new EditDropdownOptionsDialog.OnEditCompleteListener() {

                @Override
                public void complete(List<Option> options) {
                    JsonArray jsonOptions = new JsonArray();
                    for (Option option : options) {
                        JsonObject jsonOption = new JsonObject();
                        jsonOption.addProperty("title", option.title);
                        jsonOption.addProperty("value", option.value);
                        jsonOptions.add(jsonOption);
                    }
                    currentPageView.setFieldOptions(field, jsonOptions.toString());
                }
            });
            dlg.show();
        }
    }

    /**
     * Opens CustomTextDialog with a request code from ActivityResultBus and tags the bundle
     * "textEdit". The result therefore comes back through onActivityResult and
     * processTextEditResult to setExternalValue.
     */
    class EditTextFieldValueAction extends SetValueFromActivityAction {

        public EditTextFieldValueAction(Context context, String title, PdfField itemOptions, String controlId) {
            super(context, title, itemOptions, controlId);
        }

        @Override
        public int getIcon() {
            return R.drawable.text_field;
        }

        @Override
        public void setExternalValue(Object value) {
            // Toggles multiline only when the field has a non-null flag that differs from the
            // dialog's result, then writes the text.
            EditTextResult editTextResult = (EditTextResult) value;
            Boolean isMultiline = getItemOptions().isMultiline;
            if (isMultiline != null && isMultiline != editTextResult.isMultiline) {
                setMultiline(getItemOptions(), editTextResult.isMultiline);
            }
            notifyValueChanged(editTextResult.text);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            super.run();

            PdfField itemOptions = getItemOptions();
            CustomTextDialog textDialog = new CustomTextDialog();
            textDialog.setCancelable(false);
            textDialog.setItemOptions(itemOptions);
            textDialog.setParentControlId(PdfViewer.this.getControlId());
            // The multiline switch is offered only for user-added TEXT fields that carry a
            // multiline flag.
            boolean canChangeMultiline = itemOptions.isUserField && itemOptions.isMultiline != null &&
                    itemOptions.itemType == FieldType.TEXT;
            textDialog.setCanChangeMultiline(canChangeMultiline);

            SBundle bundle = new SBundle(PdfViewer.this.getControlId());
            int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);
            bundle.getBundle().putString("activityResultType", "textEdit");
            textDialog.setRequestCodeForActivityResult(requestCode);

            textDialog.show(((Activity) getContext()).getFragmentManager(), "TextEdit");
        }
    }

    /**
     * Fetches the page's radio groups, asks for a group name and a list of values, then adds one
     * radio per value in a single call.
     */
    class AddRadioControlAction extends AddControlAction {

        private String groupName;
        private List<String> values;

        public AddRadioControlAction(String title) {
            super(title, FieldType.RADIO);
        }

        @Override
        public int getIcon() {
            return R.drawable.radio_button;
        }

        @Override
        public void run() {

            currentPageView.getRadioGroups(new AsyncHandler<String>() {
                @Override
                public void onSuccess(String groupsJsonString) {
                    List<String> groups = new ArrayList<>();
                    JsonArray jsonGroups = new JsonParser().parse(groupsJsonString).getAsJsonArray();
                    for (JsonElement jsonGroup : jsonGroups) {
                        groups.add(jsonGroup.getAsString());
                    }
                    AddRadioGroupDialog dialog = new AddRadioGroupDialog(getContext(), R.style.CustomTheme_Dialog);
                    dialog.setGroups(groups);
                    dialog.setEditCompleteListener(new AddRadioGroupDialog.OnEditCompleteListener() {
                        @Override
                        public void complete(String groupName, List<String> values) {
                            AddRadioControlAction.this.groupName = groupName;
                            AddRadioControlAction.this.values = values;
                            JsonObject jsonObject = new JsonObject();
                            jsonObject = getFunctionParams(jsonObject);
                            currentPageView.addMultipleUserFields(getControlType(), jsonObject.toString());
                        }
                    });
                    dialog.show();
                }

                @Override
                public void onError(Exception e) {
                    //Nothing to do
                }
            });
        }

        /**
         * Example: group "g", values ["A","B"], tap at (10,20) gives
         * {"controls":[{"enableValue":"A","groupName":"g"},{"enableValue":"B","groupName":"g"}],"alignment":"vertical","x":10,"y":20}.
         * A subtype is added if the type has one.
         */
        @Override
        protected JsonObject getFunctionParams(JsonObject jsonObject) {
            JsonArray controls = new JsonArray();
            for (String value : values) {
                JsonObject control = new JsonObject();
                control.addProperty("enableValue", value);
                control.addProperty("groupName", groupName);
                controls.add(control);
            }
            jsonObject.add("controls", controls);
            jsonObject.addProperty("alignment", "vertical");
            return super.getFunctionParams(jsonObject);
        }
    }

    /**
     * A position of -1 means no tap position was set. run adds the field to the page now showing
     * and signals user input.
     */
    class AddControlAction extends MenuAction {

        private int x = -1;
        private int y = -1;
        private FieldType controlType;

        public AddControlAction(String title, FieldType controlType) {
            super(title);
            this.controlType = controlType;
        }

        /**
         * Icons for each field type; types without a case get 0.
         */
        @Override
        public int getIcon() {
            int icon;
            switch (controlType) {
                case STATIC_TEXT:
                    icon = R.drawable.static_text;
                    break;
                case TEXT:
                    icon = R.drawable.text_field;
                    break;
                case IMAGE:
                    icon = R.drawable.image_from_gallery;
                    break;
                case SIGNATURE:
                    icon = R.drawable.signature;
                    break;
                case QR_CODE_IMAGE:
                case BARCODE_IMAGE:
                    icon = R.drawable.barcode_image;
                    break;
                case MAP_IMAGE:
                    icon = R.drawable.map_image;
                    break;
                case DROPDOWN:
                    icon = R.drawable.dropdown_list;
                    break;
                case RADIO:
                    icon = R.drawable.radio_button;
                    break;
                case CHECKBOX:
                    icon = R.drawable.checkbox;
                    break;
                default:
                    icon = 0;
            }
            return icon;
        }

        public void setPosition(int x, int y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public void run() {
            super.run();
            JsonObject jsonObject = new JsonObject();
            jsonObject = getFunctionParams(jsonObject);
            currentPageView.addUserField(getControlType(), jsonObject.toString());
            onUserInput();
        }

        /**
         * Example: position (120,40) with a blank subtype gives {"x":120,"y":40}. When either
         * coordinate is -1, no position is sent.
         */
        protected JsonObject getFunctionParams(JsonObject jsonObject) {
            if (x != -1 && y != -1) {
                jsonObject.addProperty("x", x);
                jsonObject.addProperty("y", y);
            }
            if (StringUtils.isNotBlank(controlType.subtype)) {
                jsonObject.addProperty("subtype", controlType.subtype);
            }
            return jsonObject;
        }

        protected FieldType getControlType() {
            return controlType;
        }
    }

    /**
     * The option's title is the action title; run writes the option's value.
     */
    static class SetDropdownValueAction extends SetItemValueAction {
        private Option option;

        public SetDropdownValueAction(Option option, PdfField itemOptions) {
            super(option.title, itemOptions);
            this.option = option;
        }

        @Override
        public int getIcon() {
            return R.drawable.dropdown_list;
        }

        @Override
        public void run() {
            super.run();
            notifyValueChanged(option.value);
        }
    }

    /**
     * Saved by getState. activePage is the zero-based pager item; fieldForAction and
     * currentActionState are set only when the pending action was an ItemMenuAction.
     */
    private static class State implements Serializable {
        public String stateString = "";
        public int activePage;
        public PdfField fieldForAction;
        public CurrentActionState currentActionState;
    }
}
