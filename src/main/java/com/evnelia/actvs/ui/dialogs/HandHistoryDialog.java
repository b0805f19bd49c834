/*
 * Shows every trick of the current hand as a list, reading the tricks from the saved game file
 * rather than from the fragment arguments. onCreateView calls readGameJson, passes its "tricks"
 * array to parseTricks, and gives the resulting list to HandHistoryAdapter. The adapter
 * precomputes each team's running trick count and draws the four cards of each trick, with the
 * starter and winner seats highlighted. A missing file, bad JSON or a missing array all end in an
 * empty list instead of an error. The int passed as "hokm" goes through CardLabels.getSuitSymbol
 * into the header text.
 */
package com.evnelia.actvs.ui.dialogs;

import android.content.Context;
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

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;
import com.evnelia.actvs.R;
import com.evnelia.actvs.classes.Card;
import com.evnelia.actvs.classes.Trick;
import com.evnelia.actvs.util.CardLabels;
import com.evnelia.actvs.util.DataFiles;
import com.evnelia.actvs.util.FontLoader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HandHistoryDialog extends DialogFragment {

    ListView historyList;
    List<Trick> tricks;
    TextView trickStarter;
    TextView trickWinner;
    TextView hokmText;
    Runnable dismissAction;
    /**
     * Trick wins per team, indexed by the parity of the winner seat; rebuilt on every
     * onCreateView.
     */
    int[] teamCounts;
    /**
     * The two ints go into the arguments Bundle, so they are kept when the fragment is re-created;
     * the dismiss callback is held only in a field.
     */
    public static HandHistoryDialog newInstance( int hokm, int hand, Runnable onDismiss ) {
        Bundle args = new Bundle();
        HandHistoryDialog fragment = new HandHistoryDialog();
        args.putInt("hand", hand);
        args.putInt("hokm", hokm);
        fragment.setArguments(args);
        fragment.dismissAction = onDismiss;
        return fragment;
    }

    /**
     * Builds one Trick per JSON object. "c" supplies the first four card objects, each passing "t"
     * and "v" to Card.of; "s" is the starting seat and "w" the winning seat. A trick equal to one
     * already in the list is skipped. Any parse error, such as fewer than four cards, ends the
     * loop, so only the tricks read before the bad entry are returned. A null array gives an empty
     * list.
     */
    private List<Trick> parseTricks(JSONArray tricks) {
        List<Trick> result = new ArrayList<>();
        try {
            for ( int i = 0; i < tricks.length(); i++ ) {
                JSONObject tr = tricks.getJSONObject(i);
                JSONArray cardsArr = tr.getJSONArray("c");
                // Slot c holds the card of seat c; the adapter maps slots 0 to 3 to the right,
                // top, left and bottom views.
                Card[] trickCards = new Card[4];
                for ( int c = 0; c < 4; c++ ) {
                    trickCards[c] = Card.of(cardsArr.getJSONObject(c).getInt("t"), cardsArr.getJSONObject(c).getInt("v"));
                }
                int startSeat = tr.getInt("s");
                int winnerSeat = tr.getInt("w");
                Trick t = new Trick(trickCards, startSeat, winnerSeat);
                if ( !result.contains(t) ) result.add(t);
            }
        } catch (Exception e){}
        return result;
    }

    /**
     * Reads the whole save file into memory in 1024-byte chunks, decodes it with the platform
     * default charset, and parses it as one JSON object. Any failure, including a missing file or
     * invalid JSON, returns null.
     */
    private JSONObject readGameJson() {
        try {
            File file = DataFiles.getSaveFile(getActivity());
            BufferedInputStream f_in = new BufferedInputStream(new FileInputStream(file));
            byte[] buffer = new byte[1024];
            int len;
            ByteArrayOutputStream arr = new ByteArrayOutputStream();
            while ((len = f_in.read(buffer)) != -1) {
                arr.write(buffer, 0, len);
                arr.flush();
            }
            f_in.close();
            arr.close();
            JSONObject json = new JSONObject(new String(arr.toByteArray()));
            return json;
        } catch ( Exception e ){}
        return null;
    }

    /**
     * Makes the window match the parent's width and wrap its content's height. Any exception is
     * swallowed, so super.onResume() still runs.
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
        View view = inflater.inflate(R.layout.dialog_show_scores, container, false);
        historyList = (ListView) view.findViewById(R.id.game_history);
        trickStarter = (TextView) view.findViewById(R.id.trick_starter);
        trickWinner = (TextView) view.findViewById(R.id.trick_winner);
        hokmText = (TextView) view.findViewById(R.id.hokm_text);
        trickStarter.setTypeface(FontLoader.getInstance(getActivity()).getRegular());
        trickWinner.setTypeface(FontLoader.getInstance(getActivity()).getRegular());
        hokmText.setTypeface(FontLoader.getInstance(getActivity()).getRegular());
        int hokm = getArguments().getInt("hokm");
        // A null from readGameJson makes game.getJSONArray throw, and the catch then sets an empty
        // list rather than leaving it null; the adapter constructor calls tricks.size() and needs
        // a non-null list.
        try {
            JSONObject game = readGameJson();
            tricks = parseTricks(game.getJSONArray("tricks"));
        }
        catch (Exception e) { tricks = new ArrayList<>(); }
        HandHistoryAdapter adapter = new HandHistoryAdapter(getContext(), tricks);
        historyList.setAdapter(adapter);
        teamCounts = new int[2];
        // Tallies tricks by winnerSeat parity: even values count for team 0 and odd values for team
        // 1. For example, values 0, 1, 2 give {2, 1}.
        for ( Trick t: tricks ) {
            teamCounts[t.winnerSeat %2]++;
        }
        hokmText.setText(String.format("حکم: %s", CardLabels.getSuitSymbol(hokm)));
        return view;
    }

    /**
     * Row i shows trick i together with both teams' trick counts after that trick.
     */
    class HandHistoryAdapter extends BaseAdapter {
        Context context;
        List<Trick> tricks;
        int[][] cumulativeCounts;
        HandHistoryAdapter(Context ctx, List<Trick> tricks) {
            context = ctx;
            this.tricks = tricks;
            // One pair of counts per trick, built once here so getView can look up a running total
            // by position instead of recounting.
            cumulativeCounts = new int[tricks.size()][2];
            int[] crtTeams = new int[2];
            // running totals per team up to each trick
            for ( int i = 0; i < tricks.size(); ++i ) {
                Trick trick = tricks.get(i);
                // For example, winnerSeat values 1, 2, 3 produce the rows (0-1), (1-1), (1-2).
                crtTeams[trick.winnerSeat % 2]++;
                cumulativeCounts[i][0] = crtTeams[0];
                cumulativeCounts[i][1] = crtTeams[1];
            }
        }
        @Override
        public int getCount() { return tricks.size(); }
        @Override
        public Object getItem(int position) {
            return tricks.get(position);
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
                convertView = inflater.inflate(R.layout.item_history_list, null);
                holder = new ViewHolder();
                holder.handNumber = (TextView) convertView.findViewById(R.id.hand_number);
                holder.cardViews[0] = (RoundedImageView) convertView.findViewById(R.id.card_right);
                holder.cardViews[1] = (RoundedImageView) convertView.findViewById(R.id.card_top);
                holder.cardViews[2] = (RoundedImageView) convertView.findViewById(R.id.card_left);
                holder.cardViews[3] = (RoundedImageView) convertView.findViewById(R.id.card_bottom);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Trick crtTrick = tricks.get(position);
            holder.handNumber.setTypeface(FontLoader.getInstance(context).getRegular());
            // The row label is the label for the 1-based trick number followed by the running
            // score, so position 0 passes 1.
            holder.handNumber.setText(String.format("%s\n(%d-%d)", CardLabels.getScoreLabel(position+1), cumulativeCounts[position][0], cumulativeCounts[position][1]));
            // Each background is reset first because rows are recycled; without this, a highlight
            // from a trick shown earlier in this view would stay on the wrong card.
            for ( int i = 0; i < 4; ++i ) {
                holder.cardViews[i].setBackgroundColor(Color.TRANSPARENT);
                Glide.with(context).load(crtTrick.cards[i].getImageResource())
                        .into(holder.cardViews[i]);
            }
            // Seat numbers index cardViews directly, so starterSeat and winnerSeat must be 0 to 3
            // (0 right, 1 top, 2 left, 3 bottom); any other value throws
            // ArrayIndexOutOfBoundsException.
            holder.cardViews[crtTrick.starterSeat].setBackgroundColor(-R.anim.abc_fade_in);
            // Applied after the starter colour, so when both indexes match, this colour is the one
            // shown.
            holder.cardViews[crtTrick.winnerSeat].setBackgroundColor(0x8000FF00);
            return convertView;
        }
        /**
         * Caches the row's views so that findViewById runs only when a row is first inflated.
         */
        class ViewHolder {
            TextView handNumber;
            RoundedImageView[] cardViews = new RoundedImageView[4];
        }
    }
}
