/*
 * Lists each finished round of the match from the history stored in SettingsPrefs, one row per
 * round, in hand-number order. parseHistory turns the stored JSON string into RoundResult objects;
 * onCreateView sorts them, gives them to ScoresAdapter, and then scrolls to the last row. In each
 * row, the total of the side with the higher round score is highlighted in a translucent accent
 * colour. The callback from newInstance runs when the dialog is dismissed.
 */
package com.evnelia.actvs.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evnelia.actvs.R;
import com.evnelia.actvs.classes.RoundResult;
import com.evnelia.actvs.preferences.SettingsPrefs;
import com.evnelia.actvs.util.CardLabels;
import com.evnelia.actvs.util.FontLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TotalScoresDialog extends DialogFragment {

    ListView historyList;
    TextView handTitle;
    TextView scoreUsTitle;
    TextView scoreThemTitle;
    TextView totalTitle;
    TextView totalUsTitle;
    TextView totalThemTitle;
    TextView scoresTitle;
    TextView ruleTitle;
    Runnable dismissAction;

    /**
     * Scales the colour's existing alpha instead of replacing it and keeps red, green and blue
     * unchanged. For example, an opaque colour with factor 0.8 gets 255 * 0.8 = 204, and a colour
     * already at alpha 100 gets 80.
     */
    public static int withAlpha(int originalColor, float alpha) {
        int alphaInt = Math.round(Color.alpha(originalColor) * alpha);
        return Color.argb(alphaInt, Color.red(originalColor), Color.green(originalColor), Color.blue(originalColor));
    }
    /**
     * The arguments Bundle stays empty; the callback is held only in a field.
     */
    public static TotalScoresDialog newInstance( Runnable onDismiss ) {
        Bundle args = new Bundle();
        TotalScoresDialog fragment = new TotalScoresDialog();
        fragment.setArguments(args);
        fragment.dismissAction = onDismiss;
        return fragment;
    }

    /**
     * Reads the "game_history" preference as a JSON array, defaulting to an empty array when it is
     * unset. Each object must carry "num", "score0", "score1", "total0", "total1" and "rule"; a
     * missing key or bad JSON stops the loop, and the rounds read so far are kept. A round equal
     * to one already in the list, by RoundResult's equals, is skipped.
     */
    private List<RoundResult> parseHistory() {
        List<RoundResult> result = new ArrayList<>();
        try {
            SettingsPrefs settings = SettingsPrefs.getInstance(getActivity());
            JSONArray history = new JSONArray(settings.getString("game_history", "[]"));
            for (int i = 0; i < history.length(); i++) {
                JSONObject thisRound = history.getJSONObject(i);
                RoundResult rr = new RoundResult();
                rr.handNumber = thisRound.getInt("num");
                rr.scores[0] = thisRound.getInt("score0");
                rr.scores[1] = thisRound.getInt("score1");
                rr.totals[0] = thisRound.getInt("total0");
                rr.totals[1] = thisRound.getInt("total1");
                rr.result = thisRound.getInt("rule");
                if (!result.contains(rr))
                    result.add(rr);
            }
        } catch ( Exception e ) {}
        return result;
    }

    /**
     * Makes the window match the parent's width and wrap its content's height. If there is no
     * dialog window, as can happen when this fragment is embedded as a pager page, the exception
     * is ignored and super.onResume() still runs.
     */
    @Override
    public void onResume() {
        try {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow()
                    .setAttributes(params);
        } catch ( Exception e ) {}
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_show_total_scores, container, false);
        historyList = (ListView) view.findViewById(R.id.game_history);
        handTitle = (TextView) view.findViewById(R.id.hand_title);
        scoreThemTitle = (TextView) view.findViewById(R.id.score_them_title);
        scoreUsTitle = (TextView) view.findViewById(R.id.score_us_title);
        scoresTitle = (TextView) view.findViewById(R.id.scores_title);
        totalTitle = (TextView) view.findViewById(R.id.total_title);
        totalUsTitle = (TextView) view.findViewById(R.id.total_us_title);
        totalThemTitle = (TextView) view.findViewById(R.id.total_them_title);
        ruleTitle = (TextView) view.findViewById(R.id.rule_title);

        handTitle.setTypeface(FontLoader.getInstance(getActivity()).getBold());
        scoreThemTitle.setTypeface(FontLoader.getInstance(getActivity()).getBold());
        scoreUsTitle.setTypeface(FontLoader.getInstance(getActivity()).getBold());
        scoresTitle.setTypeface(FontLoader.getInstance(getActivity()).getBold());
        totalTitle.setTypeface(FontLoader.getInstance(getActivity()).getBold());
        totalUsTitle.setTypeface(FontLoader.getInstance(getActivity()).getBold());
        totalThemTitle.setTypeface(FontLoader.getInstance(getActivity()).getBold());
        ruleTitle.setTypeface(FontLoader.getInstance(getActivity()).getBold());
        List<RoundResult> hands = parseHistory();
        // Sorts ascending by hand number. Collections.sort is stable, so rounds with equal
        // numbers keep their stored order.
        Collections.sort(hands, new Comparator<RoundResult>() {
            @Override
            public int compare(RoundResult a, RoundResult b) {
                if ( a.handNumber > b.handNumber ) return 1;
                if ( a.handNumber < b.handNumber ) return -1;
                return 0;
            }
        });
        final ScoresAdapter adapter = new ScoresAdapter(getContext(), hands);
        historyList.setAdapter(adapter);
        // Posted so the selection applies after the list has its adapter, scrolling to the newest
        // round; the size comes from the sorted list held by the adapter.
        historyList.post(new Runnable() {
            @Override
            public void run() {
                historyList.setSelection(adapter.hands.size() - 1);
            }
        });

        return view;
    }

    /**
     * Runs the stored callback, if any, after the base dismiss handling.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissAction != null) dismissAction.run();
    }

    /**
     * One row per round, showing the round's ordinal, both scores, both match totals and the rule
     * label.
     */
    class ScoresAdapter extends BaseAdapter {
        Context context;
        List<RoundResult> hands;
        ScoresAdapter(Context ctx, List<RoundResult> hands) {
            context = ctx;
            this.hands = hands;
        }
        @Override
        public int getCount() {
            return hands.size();
        }
        @Override
        public Object getItem(int position) {
            return hands.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if ( convertView == null ) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_rounds_history_list, null);
                holder = new ViewHolder();
                holder.handNumber = (TextView) convertView.findViewById(R.id.hand);
                holder.scoreViews[0] = (TextView) convertView.findViewById(R.id.score_0);
                holder.scoreViews[1] = (TextView) convertView.findViewById(R.id.score_1);
                holder.totalViews[0] = (TextView) convertView.findViewById(R.id.total_0);
                holder.totalViews[1] = (TextView) convertView.findViewById(R.id.total_1);
                holder.ruleText = (TextView) convertView.findViewById(R.id.rule);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            RoundResult crtHand = hands.get(position);
            holder.handNumber.setTypeface(FontLoader.getInstance(getActivity()).getRegular());
            holder.scoreViews[0].setTypeface(FontLoader.getInstance(getActivity()).getRegular());
            holder.scoreViews[1].setTypeface(FontLoader.getInstance(getActivity()).getRegular());
            holder.totalViews[0].setTypeface(FontLoader.getInstance(getActivity()).getRegular());
            holder.totalViews[1].setTypeface(FontLoader.getInstance(getActivity()).getRegular());
            holder.ruleText.setTypeface(FontLoader.getInstance(getActivity()).getRegular());
            // Side 0's total is highlighted only when its round score is strictly higher; on a
            // tie, side 1 gets it, so scores 81 and 81 highlight total 1. Both totals get their
            // colours set on every bind, because recycled rows would otherwise keep the previous
            // round's highlight.
            holder.totalViews[crtHand.scores[0] > crtHand.scores[1] ? 0 : 1]
                    .setBackgroundColor(withAlpha(getActivity().getResources().getColor(R.color.colorAccent), 0.8f));
            holder.totalViews[crtHand.scores[0] > crtHand.scores[1] ? 0 : 1].setTextColor(Color.WHITE);
            holder.totalViews[crtHand.scores[0] > crtHand.scores[1] ? 1 : 0].setBackgroundColor(Color.TRANSPARENT);
            holder.totalViews[crtHand.scores[0] > crtHand.scores[1] ? 1 : 0].setTextColor(0xff212121);
            // The label comes from the stored hand number, not from the row position.
            holder.handNumber.setText(CardLabels.getOrdinalName(crtHand.handNumber));
            holder.scoreViews[0].setText(String.format("%d", crtHand.scores[0]));
            holder.scoreViews[1].setText(String.format("%d", crtHand.scores[1]));
            holder.totalViews[0].setText(String.format("%d", crtHand.totals[0]));
            holder.totalViews[1].setText(String.format("%d", crtHand.totals[1]));
            holder.ruleText.setText(String.format("%s", crtHand.getLabel()));
            convertView.setEnabled(false);
            return convertView;
        }
        /**
         * Caches each row's six text views so that lookups run only when a row is first inflated.
         */
        class ViewHolder {
            TextView handNumber;
            TextView[] scoreViews = new TextView[2];
            TextView[] totalViews = new TextView[2];
            TextView ruleText;

        }
    }
}
