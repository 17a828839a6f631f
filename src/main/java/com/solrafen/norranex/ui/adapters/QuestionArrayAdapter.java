/*
 * Binds a growing list of community questions into alternately shaded rows, showing each
 * question's author, text, date and response count in the app typeface and theme colours. It keeps
 * its own question list instead of handing one to ArrayAdapter, so getCount and getItem are
 * overridden to read from it. addQuestions appends a page of questions, while setQuestions
 * replaces the whole list; each then tells the attached view to refresh.
 */
package com.solrafen.norranex.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.network.transferobjects.CommunityQuestion;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class QuestionArrayAdapter extends ArrayAdapter<CommunityQuestion> {

    private static final String TAG = QuestionArrayAdapter.class.getName();
	private final Context context;
    /**
     * Backing store for every row; the superclass gets no list, so this is the only source of
     * items.
     */
    private final List<CommunityQuestion> values = new ArrayList<>();

    private Config config;

	public QuestionArrayAdapter(Context context){
	    super(context, R.layout.question_item_layout);
        this.context = context;

        // The theme is not cached here; getView reads it on each call, so a theme change shows on
        // rows drawn afterwards.
        config = NorranexApplication.getConfig();
	}

    @Override
    public int getCount()
    {
        return values.size();
    }

    @Override
	public View getView(int position, View rowView, ViewGroup parent) {
        AppTheme appTheme = NorranexApplication.getAppTheme();

        // Recycled rows are reused as they are, and every field below is overwritten for the new
        // position.
        if (rowView == null){
            LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.question_item_layout, parent, false);
        }

        // Even positions get the main list colour and odd ones the alternate colour, so positions
        // 0, 1, 2 come out plain, alternate, plain.
        if (position%2==0){
            ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListBackgroundColor()));
        } else {
            ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListAltBackgroundColor()));
        }

        // A failure while binding any field is logged, and the row is still returned with whatever
        // fields were already set.
        try {
            final Typeface appTypeFace = StylingUtils.getAppTypeFace();

            CommunityQuestion communityQuestion = values.get(position);

            TextView txtUser = (TextView) rowView.findViewById(R.id.txt_question_item_user);
            txtUser.setText(communityQuestion.getUser().getName());
            int listHeaderColor = appTheme.getListHeaderColor();
            txtUser.setTextColor(listHeaderColor);
            txtUser.setTypeface(appTypeFace);

            TextView txtText = (TextView) rowView.findViewById(R.id.txt_question_item_text);
            txtText.setText(communityQuestion.getText());
            int listTextColor = appTheme.getListTextColor();
            txtText.setTextColor(listTextColor);
            txtText.setTypeface(appTypeFace);

            final TextView txtDate = (TextView) rowView.findViewById(R.id.txt_question_item_date);
            txtDate.setText(communityQuestion.getDate());
            txtDate.setTextColor(listTextColor);
            txtDate.setTypeface(appTypeFace);

            final TextView txtResp = (TextView) rowView.findViewById(R.id.txt_question_item_responses);
            // Shows the localized header and the count joined by a colon, for example a total of 3
            // gives "header: 3".
            txtResp.setText(Utils.getLocalString("discussionResponsesHeader") + ": " + communityQuestion.getResponseTotal());
            txtResp.setTextColor(listTextColor);
            txtResp.setTypeface(appTypeFace);

        } catch (Exception exc){
            Log.e(TAG, "Error on questions getView", exc);
        }

		return rowView;
	}

    @Override
    public CommunityQuestion getItem(int position)
    {
        return values.get(position);
    }

    /**
     * Appends after the existing questions, keeping earlier rows and their positions, then asks
     * the view to redraw with the larger count.
     */
    public void addQuestions(List<CommunityQuestion> communityQuestions){
        values.addAll(communityQuestions);
        this.notifyDataSetChanged();
    }

    /**
     * Clears first so the list holds only the new questions; the view is told its old data is
     * invalid rather than merely changed.
     */
    public void setQuestions(List<CommunityQuestion> communityQuestions){
        values.clear();
        values.addAll(communityQuestions);
        this.notifyDataSetInvalidated();
    }

}
