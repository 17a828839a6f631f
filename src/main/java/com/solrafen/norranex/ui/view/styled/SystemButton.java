/*
 * Styles the button when it is created. Outside the layout editor it takes colours, text size and
 * typeface from the app theme and config, and it then sets a state-list background that tints
 * normal and pressed images. Any exception is logged, leaving the button only partly styled.
 */
package com.solrafen.norranex.ui.view.styled;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.StateSet;
import android.util.TypedValue;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.ui.drawable.CustomStateListDrawable;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;

public class SystemButton extends SButton {

    @SuppressWarnings("unused")
    public static final String TAG = SystemButton.class.getSimpleName();

    public SystemButton(Context context) {
        super(context);
    }

    public SystemButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SystemButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setTheme() {
        try {
            int pressColor = Color.LTGRAY;
            int normalColor = Color.WHITE;
            int textColor = Color.BLACK;

            // In the layout editor the app singletons are skipped, so the grey, white and black
            // defaults are used and the text size and typeface stay unchanged.
            if (!isInEditMode()) {
                AppTheme appTheme = NorranexApplication.getAppTheme();

                int pressColorConf = appTheme.getButtonTheme().getPressColor();
                // A configured press colour of -1 counts as unset and falls back to the fixed
                // colour.
                pressColor = pressColorConf != -1 ? pressColorConf : 0xFFFFBB00;
                normalColor = appTheme.getButtonTheme().getBackgroundColor();
                textColor = appTheme.getButtonTheme().getTextColor();

                Config config = NorranexApplication.getConfig();
                // Pixel size is the configured initial size minus 2, multiplied by the scale. For
                // example, 16 and 1.5 give 21 px.
                float size = config.getInitTextSize() - 2.0f;
                float scale = (float) config.getScale();
                setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale);
                Typeface typeface = StylingUtils.getTypeFaceOneOf(appTheme.getGlobalFont(), "Verdana");
                // Bold is applied only when the chosen typeface is itself bold.
                setTypeface(typeface, typeface.isBold() ? Typeface.BOLD : Typeface.NORMAL);
            }

            Drawable buttonNormalDrawable = getResources().getDrawable(R.drawable.btn_norranex_normal);
            Drawable buttonPressDrawable = getResources().getDrawable(R.drawable.btn_norranex_pressed);
            CustomStateListDrawable drawable = new CustomStateListDrawable(PorterDuff.Mode.MULTIPLY);
            drawable.setPressColor(pressColor);
            // The pressed state is added before the wildcard, because the wildcard matches every
            // state and would otherwise shadow it.
            drawable.addState(new int[]{android.R.attr.state_pressed},
                    buttonPressDrawable);
            drawable.setNormalColor(normalColor);
            drawable.addState(StateSet.WILD_CARD,
                    buttonNormalDrawable);
            setTextColor(textColor);
            ViewUtils.setBackgroundDrawable(this, drawable);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

}
