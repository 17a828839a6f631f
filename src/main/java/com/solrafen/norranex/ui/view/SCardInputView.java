/*
 * Shows a card-selection control with a header, card number, brand image, select button and
 * loading bar, all inflated from a layout by init. The view holds no value of its own. getValue
 * and setValue go through the CardInputPresenter, which the constructor binds to this view, and
 * clicks on the select button go to the presenter's listInputClick. Build the view with
 * createView, then call init before any setter that touches child views, because those fields stay
 * null until then. setValue also tells the SViewListener when it wants updates, and clear goes
 * through setValue.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.CardInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.ui.view.styled.SystemButton;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SCardInputValue;

public class SCardInputView extends LinearLayout implements View.OnClickListener, SCanBeCleared, SView<SCardInputValue> {
    /**
     * Starts as VALUE_LOADING and changes only through setMode. Nothing in this class acts on it,
     * so callers read it back with getMode.
     */
    private CardViewMode mode = CardViewMode.VALUE_LOADING;

    private NorranexFrame frame;
    private String controlId;
    /**
     * Defaults to SViewListener.DUMMY so setValue can call wantReceive without a null check.
     * Passing null to setSViewListener would make setValue throw.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    private TextView headerTextView;
    private TextView cardNumberTextView;
    private ImageView cardBrandImageView;
    private CardInputPresenter presenter;
    private SystemButton selectButton;
    private ProgressBar loadingProgressBar;

    /**
     * Registers this view with the presenter at construction, before init has inflated any child
     * views. Presenter calls that touch those views must therefore wait until init has run.
     */
    public SCardInputView(Context context, CardInputPresenter presenter) {
        super(context);
        this.presenter = presenter;
        this.presenter.setView(this);
    }

    /**
     * Inflates the layout into this view and applies one dimension as padding on all four sides.
     * It then caches the child views and styles both text views with the control's font and a
     * pixel size equal to the config's init text size times its scale; an init size of 14 and a
     * scale of 2 give 28 px. Returns this for chaining. Call it once, since each call inflates and
     * attaches the layout again.
     */
    public SCardInputView init(Control control) {
        LayoutInflater.from(getContext()).inflate(R.layout.card_input_layout, this, true);

        setOrientation(LinearLayout.VERTICAL);
        setPadding((int) getResources().getDimension(R.dimen.cardinput_margin), (int) getResources().getDimension(R.dimen.cardinput_margin), (int) getResources().getDimension(R.dimen.cardinput_margin), (int) getResources().getDimension(R.dimen.cardinput_margin));

        headerTextView = (TextView) findViewById(R.id.header_text);
        cardNumberTextView = (TextView) findViewById(R.id.card_number_text);
        cardBrandImageView = (ImageView) findViewById(R.id.card_brand_image);
        loadingProgressBar = (ProgressBar) findViewById(R.id.loading_bar);

        RelativeLayout cardLayout = (RelativeLayout) findViewById(R.id.card_layout);
        // Makes the inner card area opaque white directly. The overridden setBackgroundColor below
        // affects only this outer layout.
        cardLayout.setBackgroundColor(getResources().getColor(android.R.color.white));

        selectButton = (SystemButton) findViewById(R.id.select_card_btn);
        selectButton.setOnClickListener(this);

        Config config = NorranexApplication.getConfig();
        Typeface typeFace = StylingUtils.getTypeFaceOneOf(control.getCustomFontName());
        int style = StylingUtils.getStyleByName(control.getCustomFontStyle());
        float fontSize = (float) (config.getInitTextSize() * config.getScale());

        headerTextView.setTypeface(typeFace, style);
        headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        cardNumberTextView.setTypeface(typeFace, style);
        cardNumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        return this;
    }

    /**
     * Takes the id and frame from the CardInput and makes the view non-focusable. It does not call
     * init, so the caller must call init before the header, number, brand or button setters.
     */
    public static SCardInputView createView(Context context, CardInput cardInput, CardInputPresenter presenter) {
        SCardInputView sCardInputView = new SCardInputView(context, presenter);
        sCardInputView.setControlId(cardInput.getControlId());
        sCardInputView.setFrame(cardInput.getFrame());
        sCardInputView.setFocusable(false);
        return sCardInputView;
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
    public SCardInputValue getValue() {
        return presenter.getValue();
    }

    @Override
    public void setValue(SCardInputValue value) {
        if (presenter != null) {
            presenter.setValue(value);
        }
        // Runs after the presenter has been given the value, so the presenter is updated before
        // the listener is told.
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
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
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public void clear() {
        // Resets the view by building a value from only the control id and passing it through
        // setValue, so both the presenter and the listener see the reset.
        SCardInputValue value = new SCardInputValue(controlId);
        setValue(value);
    }

    public SCardInputView setHeader(String header) {
        headerTextView.setText(header);
        return this;
    }

    @Override
    public void setBackgroundColor(int color) {
        // Shows any background colour at 15 percent of its own alpha, as computed by adjustAlpha.
        int backgroundColor = adjustAlpha(color, 0.15f);
        super.setBackgroundColor(backgroundColor);
    }

    /**
     * Scales only the alpha channel and rounds the result. An opaque colour with alpha 255 and
     * factor 0.15 gives round(38.25) = 38, with red, green and blue unchanged.
     */
    public int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    public SCardInputView setSelectButtonName(String btnName) {
        selectButton.setText(btnName);
        return this;
    }

    public SCardInputView setCardNumber(String cardNumber) {
        cardNumberTextView.setText(cardNumber);
        return this;
    }

    public SCardInputView setCardBrand(String cardBrand) {
        // Matches the brand name exactly and case-sensitively. Any other string, including an
        // empty one, shows the unknown-card image, and a null brand throws because a String switch
        // dereferences its argument.
        switch (cardBrand) {
            case "American Express": {
                cardBrandImageView.setImageResource(R.drawable.card_american_express);
                break;
            }
            case "Discover": {
                cardBrandImageView.setImageResource(R.drawable.card_discover);
                break;
            }
            case "JCB": {
                cardBrandImageView.setImageResource(R.drawable.card_jcb);
                break;
            }
            case "Diners Club": {
                cardBrandImageView.setImageResource(R.drawable.card_diners_club);
                break;
            }
            case "Visa": {
                cardBrandImageView.setImageResource(R.drawable.card_visa);
                break;
            }
            case "MasterCard": {
                cardBrandImageView.setImageResource(R.drawable.card_mastercard);
                break;
            }
            default: {
                cardBrandImageView.setImageResource(R.drawable.card_unknown);
                break;
            }
        }
        return this;
    }

    public CardViewMode getMode() {
        return mode;
    }

    public SCardInputView setMode(CardViewMode mode) {
        this.mode = mode;
        return this;
    }

    /**
     * True shows only the progress bar among these four views. False hides the bar and shows the
     * card number, select button and brand image. The header is visible in both cases.
     */
    public SCardInputView changeProgressbarVisibility(boolean visible) {
        loadingProgressBar.setVisibility(visible ? VISIBLE : GONE);
        cardNumberTextView.setVisibility(visible ? GONE : VISIBLE);
        selectButton.setVisibility(visible ? GONE : VISIBLE);
        cardBrandImageView.setVisibility(visible ? GONE : VISIBLE);
        return this;
    }

    @Override
    public void onClick(View v) {
        if (presenter != null) {
            presenter.listInputClick();
        }
    }

    /**
     * Holds the states a caller can record with setMode. This class stores the state but never
     * changes its behaviour because of it.
     */
    public enum CardViewMode {
        VALUE_LOADING,
        VALUE_SELECTED,
        NO_VALUE
    }
}
