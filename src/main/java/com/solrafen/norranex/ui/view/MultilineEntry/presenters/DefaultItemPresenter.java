/*
 * Builds the view for one entry once, in the constructor, as a DefaultItemLayout holding an image
 * view and a remove button, and refills it on each onBind. onBind turns the entry's form value
 * into a view model by walking the form's controls. It then replaces the text views from the
 * previous bind and loads or hides the photo through the Universal Image Loader. Clicks on the row
 * go to ItemPresenter's notifyItemEdit, and clicks on the remove button go to notifyItemDelete.
 */
package com.solrafen.norranex.ui.view.MultilineEntry.presenters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.FormInput;
import com.solrafen.norranex.ui.view.MultilineEntry.DefaultItemLayout;
import com.solrafen.norranex.ui.view.MultilineEntry.viewmodels.MultilineViewModel;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SImageValue;
import com.solrafen.norranex.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry in the default layout: one line of text for each filled input of the entry, the entry's
 * first photo, and a remove button. A click on the entry edits it.
 */
public class DefaultItemPresenter extends ItemPresenter {

    private final List<Control> controls;
    private final DefaultItemLayout layout;
    private final ImageView imageView;

    public DefaultItemPresenter(Context context, List<Control> controls) {
        // Without controls the entry still binds, but it shows no texts and no photo.
        this.controls = controls != null ? controls : new ArrayList<Control>();

        layout = new DefaultItemLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // One dimension gives the padding on all four sides and the gap to the right of the image,
        // and the row is at least one icon size tall.
        int padding = context.getResources().getDimensionPixelSize(R.dimen.icon_margin);
        layout.setPadding(padding, padding, padding, padding);
        layout.setMinimumHeight(context.getResources().getDimensionPixelSize(R.dimen.icon_size));
        layout.setBackgroundResource(ViewUtils.getSelectableBackgroundResId(context));
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyItemEdit();
            }
        });

        // The image view and the remove button are built once here and reused for every bind;
        // CENTER_CROP fills the image's box without distortion.
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        DefaultItemLayout.LayoutParams imageParams = new DefaultItemLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageParams.rightMargin = padding;
        layout.addView(imageView, imageParams);

        ImageButton removeButton = new ImageButton(context);
        removeButton.setImageResource(R.drawable.ic_clear_white_48dp);
        removeButton.setColorFilter(Color.GRAY);
        removeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        removeButton.setBackgroundResource(ViewUtils.getSelectableBackgroundResId(context));
        int removeSize = context.getResources().getDimensionPixelSize(R.dimen.delete_button_size);
        layout.addView(removeButton, new DefaultItemLayout.LayoutParams(removeSize, removeSize));
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyItemDelete();
            }
        });
    }

    @Override
    public View getView() {
        return layout;
    }

    @Override
    protected void onBind(SFormValue value) {
        MultilineViewModel model = makeViewModel(value);

        // Removes the views the layout lists as its main views, iterating over a copy so the
        // removals cannot disturb the loop, then empties that list before the new texts are added.
        for (View textView : new ArrayList<>(layout.getMainViews())) {
            layout.removeView(textView);
        }
        layout.getMainViews().clear();

        Context context = layout.getContext();
        Config config = NorranexApplication.getConfig();
        // The font size in pixels is the config's initial size times its scale; without a config
        // it is 0, and the text views keep their default size.
        float fontSize = config != null ? (float) (config.getInitTextSize() * config.getScale()) : 0;
        for (String text : model.getValue()) {
            TextView textView = new TextView(context);
            textView.setText(text);
            textView.setTextColor(Color.BLACK);
            textView.setTypeface(StylingUtils.getAppTypeFace());
            if (fontSize > 0) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            }
            layout.addView(textView, new DefaultItemLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        if (StringUtils.isBlank(model.getIconUrl())) {
            imageView.setVisibility(View.GONE);
            // Cancelling any pending load keeps a photo requested by an earlier bind from
            // appearing in the hidden image view.
            ImageLoader.getInstance().cancelDisplayTask(imageView);
        } else {
            imageView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(model.getIconUrl(), imageView);
        }
    }

    /**
     * The texts of the entry's filled inputs in the order of the form, and its first photo.
     */
    private MultilineViewModel makeViewModel(SFormValue value) {
        List<String> texts = new ArrayList<>();
        String iconUrl = null;
        // Only FormInput controls count, and values that are null or report themselves empty are
        // skipped.
        for (Control control : controls) {
            if (!(control instanceof FormInput)) {
                continue;
            }
            SValue controlValue = value.getValueByControlId(control.getControlId());
            if (controlValue == null || controlValue.isEmpty()) {
                continue;
            }
            // The first image with a non-blank path becomes the icon, and later images add
            // nothing. Example: a text "Alice", photos p1 and p2 and a blank note give the texts
            // ["Alice"] and the icon p1.
            if (controlValue instanceof SImageValue) {
                String path = ((SImageValue) controlValue).getPath();
                if (iconUrl == null && StringUtils.isNotBlank(path)) {
                    iconUrl = path;
                }
            } else if (StringUtils.isNotBlank(controlValue.getTextValue())) {
                texts.add(controlValue.getTextValue());
            }
        }
        return new MultilineViewModel(texts, iconUrl);
    }
}
