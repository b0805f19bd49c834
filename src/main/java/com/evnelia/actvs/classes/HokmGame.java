/*
 * Runs one hand of a four-seat trick-taking game: an ace draw picks the hakem when none is given,
 * cards are dealt five, four and four to each seat, the hakem's side picks the trump (hokm), and
 * tricks are played until one team has seven. gameLoop is a state machine over GameState,
 * re-entered by Handler posts, direct run() calls and card animations that call it back when done.
 * Every move, from a seat strategy on a worker thread or from south's click, goes through
 * actionListener, which puts the card on the table and advances turn. The game is saved as JSON
 * between tricks, and loadGame rebuilds it and redraws through LOAD_GAME.
 */
package com.evnelia.actvs.classes;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.evnelia.actvs.GameActivity;
import com.evnelia.actvs.R;
import com.evnelia.actvs.ai.agent.impl.PlayerStrategy;
import com.evnelia.actvs.preferences.SettingsPrefs;
import com.evnelia.actvs.ui.dialogs.CardBackgroundDialog;
import com.evnelia.actvs.ui.dialogs.LastTrickDialog;
import com.evnelia.actvs.ui.dialogs.SuitPickerDialog;
import com.evnelia.actvs.ui.dialogs.TabbedScoresDialog;
import com.evnelia.actvs.util.AdHelper;
import com.evnelia.actvs.util.DataFiles;
import com.evnelia.actvs.util.FontLoader;
import com.evnelia.actvs.util.SoundEffects;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// seats: 0 = east, 1 = north, 2 = west, 3 = south (the human player)
public class HokmGame {
	
	
	/**
	 * Phases of gameLoop. saveGame stores state.ordinal() and loadGame indexes values() with it,
	 * so reordering or inserting constants changes how existing save files are read.
	 */
	public enum GameState{
		LOAD_GAME,
		HAKEM_IS_NOT_SET_YET, 
		GAME_INIT, 
		HOKM_IS_NOT_SET_YET, 
		FIRST_FIVES_PASSED, 
		HOKM_JUST_SET, 
		FIRST_FOURS_PASSED, 
		GAME_IS_RUNNING, 
		TRICK_IS_OVER, 
		HAND_IS_OVER
	}
	
	/**
	 * Called from the hand-result dialog's dismiss callback, at most once per HokmGame because of
	 * handEndShown.
	 */
	public interface HandListener {
		void onFinished();
	}
	
	/**
	 * 0 lets south play by clicking and sends only the other seats to their strategies; 1 hands
	 * every seat, south included, to its strategy; any other value makes GAME_IS_RUNNING return
	 * without playing.
	 */
	private int playMode = 0;
	
	private HandListener handListener;
	
	/**
	 * Timings in milliseconds. These defaults equal the game_speed preset 66; loadDimensions
	 * overwrites them from the preference, and a preference value other than 0, 33, 66 or 100
	 * leaves these defaults in place.
	 */
	private int dealDelayMs = 100;
	private int stepDelayMs = 200;
	private int moveDurationMs = 100;
	private int hakemDelayMs = 500;
	private int hakemMoveDurationMs = 300;
	private int handEndDelayMs = 2000;
	private int trickDelayMs = 1000;
	private int collectDurationMs = 400;
	
	/**
	 * deck holds every card object in deal order after shuffling; save files refer to cards by
	 * their index in this list, so hands and lastTrick must hold these same objects. tableCards is
	 * the current trick in play order: index 0 is the led card and index j was played by seat
	 * (leader + j) % 4.
	 */
	public List<Card> deck;
	public List<Player> players;
	public List<Card> tableCards;
	
	/**
	 * Degrees of tilt between neighbouring cards in a fanned hand.
	 */
	float rotationStep = 1.5f;
	/**
	 * hokm is the trump suit, compared with Card.type; hakem is the seat that chooses it, receives
	 * first and leads the first trick. A hakem of -1 given to the constructor starts the ace draw.
	 * turn is the seat gameLoop is currently serving.
	 */
	public int hokm;
	public int hakem = 3;
	private int turn;
	
	private GameActivity activity;
	private Handler handler;
	
	private GameState state = GameState.GAME_INIT;
	/**
	 * Tricks taken this hand by seats 1 and 3 (pointsUs) and by seats 0 and 2 (pointsThem); the
	 * first side to reach 7 ends the hand.
	 */
	public int pointsUs = 0;
	public int pointsThem = 0;
	
	// kart hayee ruye view
	private List<View> playedViews = new ArrayList<View>();
	
	// next card to deal from the deck
	private int deckIndex;
	
	// shomareshgare kartha az 4 ta 5 i
	private int dealCount;
	/**
	 * During the ace draw, the last card dealt and the seat it went to; the next loop pass turns
	 * it face up and makes that seat hakem if it is an ace (value 14).
	 */
	private Card hakemCard;
	private int hakemTurn;
	
	/**
	 * Deal targets: hiddenNorthY, hiddenEastX and hiddenWestX put a card just past the top, right
	 * and left edges, so a card slides straight out of the centre stack; southRowY is the top of
	 * south's row above its bottom margin.
	 */
	float southRowY;
	float hiddenNorthY;
	float hiddenEastX;
	float hiddenWestX;
	
	
	// dimension moteghayyer-haa
	float tableEastHorMargin;
	float tableEastVerMargin;
	float tableWestHorMargin;
	float tableWestVerMargin;
	float tableSouthMargin;
	float tableNorthMargin;
	
	float cardWidth;
	float cardHeight;
	
	float southCardsLeftRightMargin;
	
	float playedCardsNorthSouthMarginRight;
	float playedCardsNorthSouthMarginBottom;
	float playedCardsWestEastMarginRight;
	float playedCardsWestEastMarginBottom;
	
	float playedCardsWidth;
	float playedCardsHeight;
	float playedCardsSpace;
	
	float setHakemSouthMargin;
	float setHakemNorthMargin;
	float setHakemEastMargin;
	float setHakemWestMargin;
	
	float eastWestCardsDistance;
	float eastWestCardsRightLeftMargin;
	float eastCardsBottomMargin;
	float northCardsDistance;
	float northCardsRightMargin;
	float northCardsTopMargin;
	/**
	 * Total sideways travel across a fanned hand; the cards at both ends sit cardsMarginRange / 2
	 * further out than the middle card.
	 */
	float cardsMarginRange;
	
	/**
	 * Display size in pixels from Display.getSize; every card position below is an absolute X/Y in
	 * this space.
	 */
	float screenWidth;
	float screenHeight;
	
	
	// akharin taas
	private Card[] lastTrick = new Card[4];
	
	// hame-ye taas-hay bazi
	private ArrayList<Trick> tricks = new ArrayList<Trick>();
	
	

	
	/**
	 * Seat that won and seat that led the most recent trick; together with lastTrick (indexed by
	 * seat) they feed LastTrickDialog and are saved.
	 */
	private int lastTrickWinner;
	
	private int lastTrickStarter;
	
	/**
	 * Set only when gameLoop stops for south in play mode 0 and cleared once a click is accepted,
	 * so further taps during the animation are ignored.
	 */
	private boolean allowedToPlay; 
	
	/**
	 * Number of this hand within the game; 1 makes saveHandHistory start a new history list.
	 */
	public int handNumber = 0;
	
	
	
	/**
	 * Sorts by descending type, then descending value, so south's suits are grouped with the high
	 * cards first, leftmost on screen.
	 */
	private Comparator<Card> cardComparator = new Comparator<Card>() {
		
		@Override
		public int compare(Card lhs, Card rhs) {
			if(lhs.type != rhs.type)
				return lhs.type > rhs.type ? -1 : 1;
			else if(lhs.value != rhs.value)
				return lhs.value > rhs.value ? -1 : 1;
			return 0;
		}
	};
	
	
	/**
	 * Leaves deck and players unset; loadGame creates them from the save file.
	 */
	public HokmGame(Context context, HandListener listener) {
		handListener = listener;
		activity = (GameActivity) context;
        handler = new Handler();
	}

	/**
	 * Starts a new hand for the given players. With hakm_num -1 the loop first runs the ace draw
	 * starting at south (seat 3); otherwise play goes straight to shuffling and dealing.
	 * loadDimensions needs deck and players assigned first, because it names the seats and builds
	 * a view for every card. The loop starts one second later.
	 */
	public HokmGame(Context context, List<Player> p, HandListener listener, int hakm_num, int hand_num) {
		this(context, listener);
		hakem = hakm_num;
		players = p;
		deck = Card.newDeck();
		if(hakm_num == -1){
			turn = 3;
			state = GameState.HAKEM_IS_NOT_SET_YET;
			Toast.makeText(activity, R.string.taeen_hakem, Toast.LENGTH_SHORT).show();
		}else{	
			turn = hakm_num;
			state = GameState.GAME_INIT;
		}
		
		// The card-back image comes from the preference index into
		// CardBackgroundDialog.backgrounds and must be set before loadDimensions inflates the card
		// views with it.
		Card.backgroundRes = CardBackgroundDialog.backgrounds[SettingsPrefs.getInstance(activity).getInt("card_background", 0)];
        
		loadDimensions();

        handler = new Handler();
        handNumber = hand_num;
        handler.postDelayed(gameLoop, 1000);
	}
	
	/**
	 * Puts a view on top of its siblings; on API level 19 and below the parent is also asked to
	 * relayout so the new stacking shows. A view with no parent throws here and the exception is
	 * ignored.
	 */
	private void raiseView(View v){
		try {
			v.bringToFront();
			if(Build.VERSION.SDK_INT <= 19)
				v.getParent().requestLayout();
		} catch (Exception e) {}
	}
	
	/**
	 * Common path for every played card, from a strategy's worker thread or from south's click.
	 * All four seats are told of the card with the current turn; then, on the UI thread, the card
	 * joins tableCards, turns face up, leaves the hand and slides to the player's table slot with
	 * gameLoop as the animation callback, so the loop resumes only after the move. advanceTurn
	 * runs last, so after the fourth card turn is back at the trick's leader.
	 */
	private CardSelectListener actionListener = new CardSelectListener() {
		
		@Override
		public void onCardSelected(final Card card) {
			for (int i = 0; i < 4; i++) {
				players.get(i).seat.onCardPlayed(turn, card);
			}
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Log.d("Game", "onAction()");
					tableCards.add(card);
					int duration = collectDurationMs;
					raiseView(card.view);
					card.showFront(activity);
					players.get(turn).hand.remove(card);
					switch (turn) {
					case 0:
						card.moveTo(activity, new PointF(screenWidth / 2 + tableEastHorMargin, screenHeight / 2 - cardHeight / 2 + tableEastVerMargin), duration, 0, moveDurationMs, gameLoop);
						break;
					case 1:
						card.moveTo(activity, new PointF(screenWidth / 2 - cardWidth / 2, screenHeight / 2 - cardHeight - tableNorthMargin), duration, 0, moveDurationMs, gameLoop);
						break;
					case 2:
						card.moveTo(activity, new PointF(screenWidth / 2 - cardWidth - tableWestHorMargin, screenHeight / 2 - cardHeight / 2 + tableWestVerMargin), duration, 0, moveDurationMs, gameLoop);
						break;
					case 3:
						card.moveTo(activity, new PointF(screenWidth / 2 - cardWidth / 2, screenHeight / 2 + tableSouthMargin), 0, 0, moveDurationMs, gameLoop);
						break;
					default:
						break;
					}
					// The hand is laid out again before turn advances, so it is the seat that just
					// played whose cards close the gap.
					layoutHand(turn);
					advanceTurn();
				}
			});
		}
	};

	/**
	 * Each pass handles one step of the current state and then reposts itself, calls run() to
	 * continue at once, or hands itself to a card animation as callback; states that wait for the
	 * user (suit choice, south's move) return without rescheduling. When activity.running is false
	 * a pass does nothing, which ends the chain.
	 */
	final Runnable gameLoop = new Runnable() {
		
		@Override
		public void run() {
			if(!activity.running)
				return;
			
			try {
				
				switch (state) {
				
				// Redraws the table after loadGame: score labels, the hakem's crown, pile markers,
				// hands without the cards of finished tricks, and the trump icon; play resumes as
				// GAME_IS_RUNNING one second later. The saved table is empty here, because each
				// save happens between tricks.
				case LOAD_GAME:
					
					activity.pointsUs.setText(String.format("%d", activity.pointsUsCount));
					activity.pointsThem.setText(String.format("%d", activity.pointsThemCount));
					
					deckIndex = 0;
					dealCount = 0;
					
					// South (seat 3) as hakem shows none of the three crowns.
					switch (hakem) {
					case 0:
						activity.crownEast.setVisibility(View.VISIBLE);
						activity.crownWest.setVisibility(View.GONE);
						activity.crownNorth.setVisibility(View.GONE);
						break;

					case 1:
						activity.crownEast.setVisibility(View.GONE);
						activity.crownWest.setVisibility(View.GONE);
						activity.crownNorth.setVisibility(View.VISIBLE);
						break;

					case 2:
						activity.crownEast.setVisibility(View.GONE);
						activity.crownWest.setVisibility(View.VISIBLE);
						activity.crownNorth.setVisibility(View.GONE);
						break;

					case 3:
						activity.crownEast.setVisibility(View.GONE);
						activity.crownWest.setVisibility(View.GONE);
						activity.crownNorth.setVisibility(View.GONE);
						break;

					default:
						break;
					}
					
					// personal points
					
					for(int i = 1; i <= pointsUs; i++){
						// One marker per trick our side has won, numbered 1..pointsUs with the
						// same formula collectTrick uses. Marker i's left edge is (i - 3.5) marker
						// steps from the centre: with width plus space of 40, marker 1 is 100 left
						// of centre and marker 7 is 140 right, before the right margin is
						// subtracted.
						View view = activity.getLayoutInflater().inflate(R.layout.played_cards, null);
						TextView num = (TextView) view.findViewById(R.id.num);
						ImageView image = (ImageView) view.findViewById(R.id.image);
						Glide.with(activity).load(Card.backgroundRes).into(image);
						num.setTypeface(FontLoader.getInstance(activity).getRegular());
						float x = screenWidth/2 + (i - 3.5f) * (playedCardsWidth + playedCardsSpace) - playedCardsNorthSouthMarginRight;
						float y = southRowY - playedCardsHeight - playedCardsNorthSouthMarginBottom;
						num.setText(String.format("%d", i));
						view.setOnClickListener(historyClickListener);
						playedViews.add(view);
						activity.mainLayout.addView(view);
						view.setX(x);
						view.setY(y);
					}
					
					for(int i = 1; i <= pointsThem; i++){
						// Their markers form a column at the right edge, centred vertically with
						// the same (i - 3.5) step.
						View view = activity.getLayoutInflater().inflate(R.layout.played_cards, null);
						TextView num = (TextView) view.findViewById(R.id.num);
						ImageView image = (ImageView) view.findViewById(R.id.image);
						Glide.with(activity).load(Card.backgroundRes).into(image);
						num.setTypeface(FontLoader.getInstance(activity).getRegular());
						float x = screenWidth - playedCardsWestEastMarginRight - playedCardsWidth;
						float y = screenHeight / 2 + (i - 3.5f) * (playedCardsHeight + playedCardsSpace) - playedCardsWestEastMarginBottom;
						num.setText(String.format("%d", i));
						view.setOnClickListener(historyClickListener);
						playedViews.add(view);
						activity.mainLayout.addView(view);
						view.setX(x);
						view.setY(y);
					}
					
					// cards of finished tricks leave the hands and the table
					
					for(Trick t: tricks){
						// Trick cards are indexed by seat, so card i is removed from seat i's hand
						// and its view from the layout.
						for(int i = 0; i < 4; i++){
							Card c = t.cards[i];
							players.get(i).hand.remove(c);
							activity.mainLayout.removeView(c.view);
						}
					}
					
					
					
						
					// Remaining hand cards are first put at each seat's edge position (south's in
					// its row) and then fanned by layoutHand below.
					for(int i = 0; i < 4; i++){
						for(Card c: players.get(i).hand){
							raiseView(c.view);
							switch (i) {
							case 0:
								c.view.setX(hiddenEastX);
								c.view.setY(screenHeight / 2 - cardHeight / 2);
								break;
							case 1:
								c.view.setX(screenWidth / 2 - cardWidth / 2);
								c.view.setY(hiddenNorthY);
								break;
							case 2:
								c.view.setX(hiddenWestX);
								c.view.setY(screenHeight / 2 - cardHeight / 2);
								break;
							case 3:
								c.view.setX(screenWidth / 2 - cardWidth / 2);
								c.view.setY(southRowY);
								break;
							default:
								break;
							}
						}
						
					}
					
					
					
					// hokm & stuff
					
					Glide.with(activity).load(getHokmIcon()).into(activity.hokmImage);
					activity.hokmLayout.setVisibility(View.VISIBLE);
					
					for (int j = 0; j < 4; j++) {
						layoutHand(j);
					}
					
					state = GameState.GAME_IS_RUNNING;
					handler.postDelayed(this, 1000);
					
					break;
					
				// Gives each seat its position and the hakem, shuffles, stacks the deck face down
				// and moves straight on to dealing; startHand sets turn to the hakem, so the hakem
				// receives the first five.
				case GAME_INIT:
					for (int i = 0; i < 4; i++) {
						Player p = players.get(i);
						p.seat.setPosition(i);
						p.seat.setHakem(hakem);
					}
					Collections.shuffle(deck);
					startHand();
					state = GameState.HOKM_IS_NOT_SET_YET;
					run();
					break;
					
				case HAKEM_IS_NOT_SET_YET:
					// cards are dealt one by one until an ace decides the hakem
					if(hakemCard != null){
						hakemCard.showFront(activity);
						raiseView(hakemCard.view);
						// The seat that received the ace becomes hakem; the drawn cards stay where
						// they are until startHand restacks the whole deck.
						if(hakemCard.value == 14){
							hakem = hakemTurn;
							state = GameState.GAME_INIT;
							handler.postDelayed(this, hakemDelayMs);
							return;
						}
					}
					
					// The next card goes to the current seat and slides toward that seat's edge;
					// the animation calls this runnable again, whose first step turns this card
					// over. Seats are served in order from south, so if the ace is the sixth card
					// it lands on seat (3 + 5) % 4 = 0, east.
					hakemCard = deck.get(deckIndex++);

					switch (turn) {
					case 0:
						hakemCard.moveTo(activity, new PointF(screenWidth - setHakemEastMargin - cardWidth, hakemCard.view.getY()), hakemMoveDurationMs, 0, moveDurationMs, this);
						break;
					case 1:
						hakemCard.moveTo(activity, new PointF(hakemCard.view.getX(), setHakemNorthMargin), hakemMoveDurationMs, 0, moveDurationMs, this);
						break;
					case 2:
						hakemCard.moveTo(activity, new PointF(setHakemWestMargin, hakemCard.view.getY()), hakemMoveDurationMs, 0, moveDurationMs, this);
						break;
					case 3:
						hakemCard.moveTo(activity, new PointF(hakemCard.view.getX(), screenHeight - setHakemSouthMargin - cardHeight), hakemMoveDurationMs, 0, moveDurationMs, this);
						break;
					default:
						break;
					}
					
					hakemTurn = turn;
					
					advanceTurn();
					
					break;
					
				case HOKM_IS_NOT_SET_YET:
					
					// dealCount counts cards given to the current seat. After the fifth, turn
					// moves on and previousSeat() names the seat just served, whose cards are then
					// fanned. When turn wraps back to the hakem every seat holds five cards (20
					// dealt) and the trump is chosen next.
					if (dealCount == 5) {
						advanceTurn();
						if (turn == hakem)
							state = GameState.FIRST_FIVES_PASSED;
						layoutHand(previousSeat());
						dealCount = 0;
						handler.postDelayed(this, stepDelayMs);
						return;
					}

					// deal five cards to each player, one at a time
					
					Card card = deck.get(deckIndex++);
					
					// The card slides along one axis from the centre stack to the seat's edge
					// (south's to its row); this runnable is the animation callback, so dealing
					// proceeds one card per animation.
					players.get(turn).hand.add(card);
					
					switch (turn) {
					case 0:
						card.moveTo(activity, new PointF(hiddenEastX, card.view.getY()), dealDelayMs, 0, moveDurationMs, this);
						break;
					case 1:
						card.moveTo(activity, new PointF(card.view.getX(), hiddenNorthY), dealDelayMs, 0, moveDurationMs, this);
						break;
					case 2:
						card.moveTo(activity, new PointF(hiddenWestX, card.view.getY()), dealDelayMs, 0, moveDurationMs, this);
						break;
					case 3:
						card.moveTo(activity, new PointF(card.view.getX(), southRowY), dealDelayMs, 0, moveDurationMs, this);
						break;
					default:
						break;
					}
					
					dealCount++;
					
					break;
				
				case FIRST_FIVES_PASSED:
					
					// taein hokm
					
					if(playMode == 0){
						
						if(hakem == 3){
				            
							// South is hakem, so the loop stops here until the dialog reports a
							// suit; the listener stores it, tells every seat, shows the icon and
							// continues with the four-card round.
							new SuitPickerDialog(activity, new SuitPickerDialog.SuitListener() {

								@Override
								public void onSuitSelected(int selected) {
									setHokm(selected);
									for(Player p: players)
										p.seat.setHokm(selected);
									Glide.with(activity).load(getHokmIcon()).into(activity.hokmImage);
									activity.hokmLayout.setVisibility(View.VISIBLE);
									state = GameState.HOKM_JUST_SET;
									run();
								}
								
							}, false).show();
				            
						}else{
							// setHokm(0) asks the hakem's strategy to choose from its five cards.
							setHokm(0);
							for(Player p: players)
								p.seat.setHokm(hokm);
							Glide.with(activity).load(getHokmIcon()).into(activity.hokmImage);
							activity.hokmLayout.setVisibility(View.VISIBLE);
							state = GameState.HOKM_JUST_SET;
				            run();
						}
					}else if(playMode == 1){
						setHokm(0);
						for(Player p: players)
							p.seat.setHokm(hokm);
						Glide.with(activity).load(getHokmIcon()).into(activity.hokmImage);
						activity.hokmLayout.setVisibility(View.VISIBLE);
						state = GameState.HOKM_JUST_SET;
			            run();
					}

					break;
				
				case HOKM_JUST_SET:
					
					// Same round logic as the five-card round with four cards per seat; after it
					// 36 cards are out.
					if (dealCount == 4) {
						advanceTurn();
						if (turn == hakem)
							state = GameState.FIRST_FOURS_PASSED;
						layoutHand(previousSeat());
						dealCount = 0;
						handler.postDelayed(this, stepDelayMs);
						return;
					}

					// deal four cards to each player, one at a time
					
					Card card1 = deck.get(deckIndex++);
					
					players.get(turn).hand.add(card1);

					switch (turn) {
					case 0:
						card1.moveTo(activity, new PointF(hiddenEastX, card1.view.getY()), dealDelayMs, 0, moveDurationMs, this);
						break;
					case 1:
						card1.moveTo(activity, new PointF(card1.view.getX(), hiddenNorthY), dealDelayMs, 0, moveDurationMs, this);
						break;
					case 2:
						card1.moveTo(activity, new PointF(hiddenWestX, card1.view.getY()), dealDelayMs, 0, moveDurationMs, this);
						break;
					case 3:
						card1.moveTo(activity, new PointF(card1.view.getX(), southRowY), dealDelayMs, 0, moveDurationMs, this);
						break;
					default:
						break;
					}
					
					dealCount++;
					
					break;
					
				case FIRST_FOURS_PASSED:
					// Last round of four; when turn reaches the hakem again each seat holds 13
					// cards. South's cards then get click handlers, each seat's strategy receives
					// its hand starting from the hakem, the state is saved and play starts at once
					// with the hakem to lead.
					if(dealCount == 4){
						advanceTurn();
						dealCount = 0;
						layoutHand(previousSeat());
						if(turn == hakem){
							enableHumanCardClicks();
							for(int i = hakem; i < hakem + 4; i++){
								
								Log.d("Game", "yourCardsAre(): player#" + i % 4);
								for(Card c: players.get(i % 4).hand)
									Log.d("Game", "card = " + c);
								Log.d("Game", "------------ end of cards --------------");

								players.get(i % 4).seat.yourCardsAre(players.get(i % 4).hand);

							}
							
							state = GameState.GAME_IS_RUNNING;
							saveGame();
							run();
							return;
						}
						handler.postDelayed(this, stepDelayMs);
						return;
					}
					
					Card card2 = deck.get(deckIndex++);
					
					players.get(turn).hand.add(card2);

					switch (turn) {
					case 0:
						card2.moveTo(activity, new PointF(hiddenEastX, card2.view.getY()), dealDelayMs, 0, moveDurationMs, this);
						break;
					case 1:
						card2.moveTo(activity, new PointF(card2.view.getX(), hiddenNorthY), dealDelayMs, 0, moveDurationMs, this);
						break;
					case 2:
						card2.moveTo(activity, new PointF(hiddenWestX, card2.view.getY()), dealDelayMs, 0, moveDurationMs, this);
						break;
					case 3:
						card2.moveTo(activity, new PointF(card2.view.getX(), southRowY), dealDelayMs, 0, moveDurationMs, this);
						break;
					default:
						break;
					}
					
					dealCount++;
					
					break;
					
				case GAME_IS_RUNNING:
				
					// Four cards mean the trick is complete and turn is back at its leader, so
					// card j was played by seat (turn + j) % 4; that is how lastTrick is filled by
					// seat.
					if(tableCards.size() == 4){
						int j = 0;
						for (int i = turn; i < turn + 4; i++, j++) {
							lastTrick[i % 4] = tableCards.get(j);
						}
						
						lastTrickStarter = turn;
						
						// findTrickWinner returns a seat, which becomes turn so the winner leads
						// the next trick.
						turn = findTrickWinner(turn);
						
						lastTrickWinner = turn;
						
						// north and south are our team
						
						if(turn == 3 || turn == 1)
							pointsUs++;
						else
							pointsThem++;
						
						
						
						// be list-e taas-ha ezafe konim

						Trick t = new Trick(lastTrick, lastTrickStarter, lastTrickWinner);
						
						// contains uses Trick's equality, so an equal trick is not recorded twice.
						if(!tricks.contains(t))
							tricks.add(t);
						
						// The four cards stay on the table for trickDelayMs before TRICK_IS_OVER
						// collects them.
						state = GameState.TRICK_IS_OVER;
						
						handler.postDelayed(this, trickDelayMs);
						return;
					}
					
					Log.d("Game", "turn = " + turn);
					
					// In mode 0 the loop stops at south's turn: allowedToPlay opens the click
					// handlers, and the played card restarts the loop through actionListener's
					// animation callback.
					if(playMode == 1){
						playTurn(actionListener, null);
					}else if(playMode == 0){
						if(turn == 3){
							allowedToPlay = true;
							return;
						}else{
							playTurn(actionListener, null);
						}
					}else{
						return;
					}
					
					break;
					
				case TRICK_IS_OVER:
					
					try {
						// turn is the trick winner here, so the marker goes to that team's pile.
						// While both sides are below seven the next trick starts at once with the
						// winner to lead; otherwise the hand ends after handEndDelayMs, with the
						// success sound only when our side won.
						collectTrick(turn);
						if(pointsUs < 7 && pointsThem < 7){
							state = GameState.GAME_IS_RUNNING;
							saveGame();
							run();
							return;
						}
						
						if(pointsUs >= 7){
							SoundEffects.getInstance(activity).playSuccess();
						}

						state = GameState.HAND_IS_OVER;
						saveGame();
						handler.postDelayed(this, handEndDelayMs);
					} catch (Exception e) {
					}
					
					break;
					
				case HAND_IS_OVER:
					
					// After the ad, the hand is added to the history; handEndShown keeps
					// onFinished from firing twice if the dialog's callback runs again.
					AdHelper.showAd(activity, 1);
					saveHandHistory();
					
					showHandDialog(new Runnable() {
						
						@Override
						public void run() {
							if(!handEndShown){
								handListener.onFinished();
								handEndShown = true;
							}
						}
					});
					
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	// get legal actions in the game
	public List<Card> getLegalCards(List<Card> list){
		
		// Follow-suit rule: with a trick open, only cards of the led suit (type of tableCards[0])
		// are legal; if the hand has none, or nothing has been led, the whole hand is legal. In
		// those two cases the caller's own list is returned, not a copy, so changing the result
		// changes the hand.
		List<Card> result = new ArrayList<Card>();
		
		if(tableCards.isEmpty())
			return list;
		
		// add the cards that have the same type of card on table's first card
		
		for (Card c : list)
			if (c.type == tableCards.get(0).type)
				result.add(c);
		
		if(result.isEmpty())
			return list;
		
		return result;
	}
	
	
	
	private boolean handEndShown;
	
	/**
	 * Table size at the last move request; a second request at the same size is dropped, so loop
	 * passes that land on the same table do not ask a seat twice. Sizes run 0..3 within a trick,
	 * and a new trick's first request (size 0) follows one at size 3, so it goes through.
	 */
	private int lastTableSize = -1;
	
	/**
	 * With a card (south's click) that card is played directly; without one the current seat's
	 * strategy is asked on a new thread, and its answer is played only if it is in getLegalCards
	 * for that hand. A null or illegal answer is logged and nothing is played, so gameLoop is not
	 * called back.
	 */
	private void playTurn(final CardSelectListener listener, final Card card){
		
		if(tableCards.size() == lastTableSize)
			return;
		
		lastTableSize = tableCards.size();
		
		if(card != null){
			listener.onCardSelected(card);
			return;
		}
		
		// ask the player's strategy for its move on a background thread
		
		(new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					Log.d("Game", "getNextAction... " + tableCards.size());
					if(tableCards.size() == 4){
						Log.d("Game", "fuck! table.size() == 4 !!!!! :(");
						return;
					}
					
					Log.d("Game", "cards on table:");
					for(Card c: tableCards)
						Log.d("Game", c.toString());
					
					for(Card c: players.get(turn).hand)
						Log.d("Game", " ;;;;; " + c.toString());
					
					Card action = players.get(turn).seat.getNextAction();
					
					if(action == null){
						Log.d("Game", "action is null :(");
						return;
					}
					
					// don't allow invalid action being performed
					
					if(!getLegalCards(players.get(turn).hand).contains(action)){
						Log.d("Game", "bad card played : " + action);
						Log.d("Game", action + " not in legal actions:");
						for(Card a: getLegalCards(players.get(turn).hand))
							Log.d("Game", "card : " + a);
						Log.d("Game", "---------end of legal actions---------");
						return;
					}
					
					Log.d("hokm", " >>>>>>> " + action.toString());
					
					listener.onCardSelected(action);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		})).start();
	}
	
	/**
	 * Shows TabbedScoresDialog under the tag "dialog", passing the trump, the hand number and the
	 * dismiss callback.
	 */
	private void showHandDialog(final Runnable onDismiss){
		
		// Create the fragment and show it as a dialog.
		 FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		 Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
		 if (prev != null) {
		     ft.remove(prev);
		 }
		 ft.addToBackStack(null);

		 TabbedScoresDialog handDialog = TabbedScoresDialog.newInstance(hokm, handNumber, onDismiss);
		 
		 activity.getSupportFragmentManager().beginTransaction()
		    .add(handDialog, "dialog").commit();
	}
	
	/**
	 * Every pile marker opens the same view of the most recent trick, whichever marker is tapped.
	 */
	private View.OnClickListener historyClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				new LastTrickDialog(activity, lastTrick, lastTrickWinner, lastTrickStarter).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	};
	
	/**
	 * Reads the array written by buildTricksJson: c holds four cards as type t and value v in seat
	 * order, s the starter seat, w the winner seat. A parse error stops reading and keeps the
	 * tricks restored before it.
	 */
	private void restoreTricks(JSONArray tricksData){
		
		tricks.clear();
		
		try {
			for (int i = 0; i < tricksData.length(); i++) {
				JSONObject t = tricksData.getJSONObject(i);
				JSONArray c = t.getJSONArray("c");
				Card[] cards = new Card[4];
				for (int j = 0; j < 4; j++) {
					cards[j] = Card.of(c.getJSONObject(j).getInt("t"), c.getJSONObject(j).getInt("v"));
				}
				int s = t.getInt("s");
				int w = t.getInt("w");
				Trick trick = new Trick(cards, s, w);
				if(!tricks.contains(trick))
					tricks.add(trick);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * best starts at the led card; a later card takes over if it is trump over a non-trump, or
	 * higher in best's suit, which also covers a higher trump over a trump. Example with hokm 2,
	 * led by seat 1, cards (type,value) (1,14), (2,3), (1,13), (2,5): best becomes 1, stays 1 for
	 * (1,13), then becomes 3 since 5 > 3, so seat (1 + 3) % 4 = 0 wins.
	 */
	public int findTrickWinner(int starter){
		int best = 0;
		for(int j = 0; j < 4; j++){
			Card a = tableCards.get(j);
			Card b = tableCards.get(best);
			if(b.type == hokm ? (a.type == hokm && a.value > b.value) : (a.type == hokm || (a.type == b.type && a.value > b.value)))
				best = j;
		}
		return (starter + best)%4;
	}
	
	/**
	 * Moves to the next seat in the order 0, 1, 2, 3, 0.
	 */
	public void advanceTurn(){
		turn = ++turn % 4;
	}
	
	/**
	 * Fans a seat's hand along its edge. For each card the loop sets the position along the edge,
	 * the tilt and a sideways offset whose absolute value pushes the ends outward; offset runs
	 * from cardsMarginRange / 2 down to -cardsMarginRange / 2, so the middle card sits at the
	 * margin. Only south's cards are sorted and turned face up here.
	 */
	public void layoutHand(int player){
		
		List<Card> cards;
		// position: where the next card goes along the hand; rotation: its angle
		float rotation;
		float rotationDelta;
		float position;
		float offset;
		float offsetStep;
		List<View> handViews;
		
		switch(player){
		
		case 0:
			cards = players.get(player).hand;
			handViews = new ArrayList<View>();
			for(Card c: cards)
				handViews.add(c.view);
			
			// East tilts around -90°: with 13 cards and rotationStep 1.5 the tilt runs from 9 - 90
			// = -81 down to -99, and the column is centred vertically less eastCardsBottomMargin.
			rotation = rotationStep * (cards.size() - 1) / 2 - 90;
			rotationDelta = -rotationStep;
			
			position = screenHeight/2 - ((cards.size() - 1) * eastWestCardsDistance + cardWidth)/2 - eastCardsBottomMargin;
			
			offset = cards.size() <= 1 ? 0 : cardsMarginRange / 2;
			offsetStep = cards.size() <= 1 ? 0 : cardsMarginRange / (cards.size() - 1);
			
			for(View v: handViews){
				v.setY(position);
				v.setX(screenWidth - eastWestCardsRightLeftMargin + Math.abs(offset));
				v.setRotation(rotation);
				raiseView(v);
				position +=  eastWestCardsDistance;
				rotation += rotationDelta;
				offset -= offsetStep;
			}
			break;
		
		case 1:
			cards = players.get(player).hand;
			handViews = new ArrayList<View>();
			for(Card c: cards)
				handViews.add(c.view);
			// North's row is centred horizontally less northCardsRightMargin; with 13 cards the
			// tilt starts at 13 × 1.5 / 2 = 9.75 and falls by 1.5 per card.
			position = screenWidth/2 - ((cards.size() - 1) * northCardsDistance + cardWidth)/2 - northCardsRightMargin;
			rotation = cards.size() * rotationStep / 2;
			rotationDelta = -rotationStep;
			
			offset = cards.size() <= 1 ? 0 : cardsMarginRange / 2;
			offsetStep = cards.size() <= 1 ? 0 : cardsMarginRange / (cards.size() - 1);
			
			for(View v: handViews){
				// Each north card's bottom edge sits at northCardsTopMargin, with the end cards
				// raised further by the offset.
				v.setY(northCardsTopMargin - cardHeight - Math.abs(offset));
				v.setX(position);
				v.setRotation(rotation);
				raiseView(v);
				position +=  northCardsDistance;
				rotation += rotationDelta;
				offset -= offsetStep;
			}
			break;
		
		case 2:
			cards = players.get(player).hand;
			handViews = new ArrayList<View>();
			for(Card c: cards)
				handViews.add(c.view);
			
			// West mirrors east: the tilt is near +90° and rises by rotationStep per card, each
			// card's right edge sits at eastWestCardsRightLeftMargin, and the vertical placement
			// matches east.
			rotation = 90 - cards.size() * rotationStep / 2;
			rotationDelta = rotationStep;
			
			position = screenHeight/2 - ((cards.size() - 1) * eastWestCardsDistance + cardWidth)/2 - eastCardsBottomMargin;
			
			offset = cards.size() <= 1 ? 0 : cardsMarginRange / 2;
			offsetStep = cards.size() <= 1 ? 0 : cardsMarginRange / (cards.size() - 1);
			
			for(View v: handViews){
				v.setY(position);
				v.setX(eastWestCardsRightLeftMargin - cardWidth - Math.abs(offset));
				v.setRotation(rotation);
				raiseView(v);
				position +=  eastWestCardsDistance;
				rotation += rotationDelta;
				offset -= offsetStep;
			}
			break;
		
		case 3:
			cards = players.get(player).hand;
			
			// step along the south hand
			float positionStep;
			
			// Example: with screenWidth 720, margin 20 and cardWidth 60, up to 11 cards fit flat.
			// With 13 cards the fan uses positionStep = (720 - 100) / 12 ≈ 51.7. Rotation runs
			// from -9° to +9° with rotationStep 1.5. The abs() of an offset that goes from
			// +range/2 to -range/2 lowers both ends of the hand.
			if(cards.size() * cardWidth <= screenWidth - 2 * southCardsLeftRightMargin){
				// the hand fits: lay the cards side by side without fanning
				position = (screenWidth - cards.size() * cardWidth) / 2;
				positionStep = cardWidth;
				rotation = 0;
				rotationDelta = 0;
				offset = 0;
				offsetStep = 0;
			}else{
				position = southCardsLeftRightMargin;
				positionStep = (screenWidth - (cardWidth + 2 * southCardsLeftRightMargin)) / (cards.size() - 1);
				rotation = -(cards.size() - 1) * rotationStep / 2;
				rotationDelta = rotationStep;
				offset = cardsMarginRange / 2;
				offsetStep = cardsMarginRange / (cards.size() - 1);
			}
			
			// Sorts players.get(3).hand in place before positions are assigned, so screen order
			// follows cardComparator.
			Collections.sort(players.get(3).hand, cardComparator);
			
			for(Card c: players.get(3).hand){
				c.view.setY(southRowY + Math.abs(offset));
				c.view.setX(position);
				c.view.setRotation(rotation);
				raiseView(c.view);
				position += positionStep;
				rotation += rotationDelta;
				offset -= offsetStep;
				c.showFront(activity);
			}
			break;
		}
	}
	
	/**
	 * Every card view goes face down to the centre, stacked so deck[0], the first card dealt, ends
	 * on top; the trump icon is hidden, the counters reset and turn set to the hakem, who receives
	 * first.
	 */
	private void startHand(){
		
		try {
			
			for(int i = deck.size() - 1; i >= 0 ; i--){
				
				Card card = deck.get(i);
				
				card.view.setX(screenWidth / 2 - cardWidth / 2);
				card.view.setY(screenHeight / 2 - cardHeight / 2);
				card.showBack(activity);
				raiseView(card.view);
				
			}
			
			activity.hokmLayout.setVisibility(View.GONE);
			
			deckIndex = 0;
			dealCount = 0;
			
			turn = hakem;
			
			switch (hakem) {
			case 0:
				activity.crownEast.setVisibility(View.VISIBLE);
				activity.crownWest.setVisibility(View.GONE);
				activity.crownNorth.setVisibility(View.GONE);
				break;

			case 1:
				activity.crownEast.setVisibility(View.GONE);
				activity.crownWest.setVisibility(View.GONE);
				activity.crownNorth.setVisibility(View.VISIBLE);
				break;

			case 2:
				activity.crownEast.setVisibility(View.GONE);
				activity.crownWest.setVisibility(View.VISIBLE);
				activity.crownNorth.setVisibility(View.GONE);
				break;

			case 3:
				activity.crownEast.setVisibility(View.GONE);
				activity.crownWest.setVisibility(View.GONE);
				activity.crownNorth.setVisibility(View.GONE);
				break;

			default:
				break;
			}

			Toast.makeText(activity, activity.getString(R.string.hakem) + players.get(hakem).name, Toast.LENGTH_SHORT).show();
			
		} catch (Exception e) {}
	}
		
	/**
	 * Creates the empty table list, reads every layout dimension and the screen size, derives the
	 * edge targets for dealing, sets the timings from game_speed, writes the seat names and
	 * creates a face-down view for each card in deck. It reads players and deck, so both must be
	 * set before the call.
	 */
	private void loadDimensions(){
		
		tableCards = new ArrayList<Card>();
		
		tableEastHorMargin = activity.getResources().getDimension(R.dimen.table_cards_east_hor_margin);
		tableEastVerMargin = activity.getResources().getDimension(R.dimen.table_cards_east_ver_margin);
		
		tableWestHorMargin = activity.getResources().getDimension(R.dimen.table_cards_west_hor_margin);
		tableWestVerMargin = activity.getResources().getDimension(R.dimen.table_cards_west_ver_margin);
		
		tableNorthMargin = activity.getResources().getDimension(R.dimen.table_cards_north_margin);
		tableSouthMargin = activity.getResources().getDimension(R.dimen.table_cards_south_margin);		
		
		cardWidth = activity.getResources().getDimension(R.dimen.cards_width);
		cardHeight = activity.getResources().getDimension(R.dimen.cards_height);
		
		southCardsLeftRightMargin = activity.getResources().getDimension(R.dimen.south_cards_left_right_margin);
		
		
		playedCardsNorthSouthMarginBottom = activity.getResources().getDimension(R.dimen.played_cards_north_south_margin_bottom);
		playedCardsNorthSouthMarginRight = activity.getResources().getDimension(R.dimen.played_cards_north_south_margin_right);
		
		playedCardsWestEastMarginBottom = activity.getResources().getDimension(R.dimen.played_cards_west_east_margin_bottom);
		playedCardsWestEastMarginRight = activity.getResources().getDimension(R.dimen.played_cards_west_east_margin_right);

		playedCardsWidth = activity.getResources().getDimension(R.dimen.played_cards_width);
		playedCardsHeight = activity.getResources().getDimension(R.dimen.played_cards_height);
		
		playedCardsSpace = activity.getResources().getDimension(R.dimen.played_cards_space);
		
		setHakemSouthMargin = activity.getResources().getDimension(R.dimen.set_hakem_cards_south_margin);
		setHakemNorthMargin = activity.getResources().getDimension(R.dimen.set_hakem_cards_north_margin);
		setHakemEastMargin = activity.getResources().getDimension(R.dimen.set_hakem_cards_east_margin);
		setHakemWestMargin = activity.getResources().getDimension(R.dimen.set_hakem_cards_west_margin);
		
		eastWestCardsDistance = activity.getResources().getDimension(R.dimen.east_west_cards_distance);
		eastWestCardsRightLeftMargin = activity.getResources().getDimension(R.dimen.east_west_cards_right_left_margin);
		eastCardsBottomMargin = activity.getResources().getDimension(R.dimen.east_cards_bottom_margin);
		northCardsDistance = activity.getResources().getDimension(R.dimen.north_cards_distance);
		northCardsRightMargin = activity.getResources().getDimension(R.dimen.north_cards_right_margin);
		northCardsTopMargin = activity.getResources().getDimension(R.dimen.north_cards_top_margin);
		cardsMarginRange = activity.getResources().getDimension(R.dimen.cards_margin_range);
		
		WindowManager wm = activity.getWindowManager();
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;

		screenHeight = size.y;
		
		southRowY = screenHeight - (activity.getResources().getDimension(R.dimen.south_cards_bottom_margin) + cardHeight);
		hiddenNorthY = -cardHeight;
		hiddenEastX = screenWidth;
		hiddenWestX = -cardWidth;
		
		// Four speed presets; 100 halves every value of the 66 preset and 0 is the slowest.
		int speed = SettingsPrefs.getInstance(activity).getInt("game_speed", 66);
		
		switch (speed) {
		case 0:
			dealDelayMs = 150;
			stepDelayMs = 300;
			moveDurationMs = 200;
			hakemDelayMs = 1000;
			hakemMoveDurationMs = 600;
			handEndDelayMs = 4000;
			trickDelayMs = 2000;
			collectDurationMs = 800;
		break;
		case 66:
			dealDelayMs = 100;
			stepDelayMs = 200;
			moveDurationMs = 100;
			hakemDelayMs = 500;
			hakemMoveDurationMs = 300;
			handEndDelayMs = 2000;
			trickDelayMs = 1000;
			collectDurationMs = 400;
		break;
		case 100:
			dealDelayMs = 50;
			stepDelayMs = 100;
			moveDurationMs = 50;
			hakemDelayMs = 250;
			hakemMoveDurationMs = 150;
			handEndDelayMs = 1000;
			trickDelayMs = 500;
			collectDurationMs = 200;
		break;
		case 33:
			dealDelayMs = 125;
			stepDelayMs = 250;
			moveDurationMs = 150;
			hakemDelayMs = 750;
			hakemMoveDurationMs = 450;
			handEndDelayMs = 3000;
			trickDelayMs = 1500;
			collectDurationMs = 600;
		break;
		}

		for(int i = 0; i < 4; i++){
			
			TextView nameView = null;
			
			Player player = players.get(i);
			
			switch (i) {
			case 0:
				nameView = activity.nameEast;
				break;
			case 1:
				nameView = activity.nameNorth;
				break;
			case 2:
				nameView = activity.nameWest;
				break;
			case 3:
				nameView = activity.nameSouth;
				break;
			default:
				continue;
			}
			
			nameView.setText(player.name);
			
		}
		
		// kart-ha

		// initialize card layout for each card
		
		for(Card c: deck){
			// Each card gets its own inflated view showing the back image, centred in the parent
			// through its layout params, with click sounds off; all later moves reposition this
			// view.
			View cardView = activity.getLayoutInflater().inflate(R.layout.card, null);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			cardView.setLayoutParams(params);
			ImageView image = (ImageView) cardView.findViewById(R.id.image);
			Glide.with(activity).load(Card.backgroundRes).into(image);
			cardView.setSoundEffectsEnabled(false);
			c.view = cardView;
		}

		// Added in reverse so deck[0] is drawn on top of the stack.
		for(int i = deck.size() - 1; i >= 0; i--)
			activity.mainLayout.addView(deck.get(i).view);
		
	}
	
	/**
	 * Attaches a handler to each card in south's hand at the time of the call, so it must run once
	 * south holds its cards. A tap plays the card only when south may play now, still holds it,
	 * has the turn and the card follows suit; an illegal card shows a toast instead.
	 */
	private void enableHumanCardClicks(){
		for(final Card c: players.get(3).hand){
			c.view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Log.d("Game", "onClick!");
					if(!allowedToPlay)
						return;
					Log.d("Game", "allowedToPlay = true");
					if(!players.get(3).hand.contains(c))
						return;
					Log.d("Game", "(players.get(Player.SOUTH).ca... am halle");
					if(turn != 3)
						return;
					Log.d("Game", "nobatam ke halle");
					if(getLegalCards(players.get(3).hand).contains(c)){
						Log.d("Game", "getLegalActions(players.get(Player.SOU... am halle");
						playTurn(actionListener, c);
						allowedToPlay = false;
					}else{
						Toast.makeText(activity, activity.getResources().getString(R.string.kart_gheire_mojaz), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
	
	/**
	 * Seat before turn, wrapping 0 to 3; after advanceTurn it names the seat that was just dealt
	 * to.
	 */
	private int previousSeat(){
		return turn > 0 ? (turn - 1) : 3;
	}
	
	/**
	 * Rebuilds a saved game. deck is refilled in saved order first, because hands and lastTrick
	 * are stored as indices into it, and each player gets a fresh PlayerStrategy seat. A missing
	 * or unreadable file returns early with empty lists and no loop started. Only a saved
	 * GAME_IS_RUNNING or HAND_IS_OVER changes state; any other saved value leaves it as it was.
	 */
	public void loadGame(){
		
		deck = new ArrayList<Card>();
		players = new ArrayList<Player>();
		
		try {
			JSONObject json = readSavedJson();
			
			if(json == null)
				return;
			
			JSONArray cardsData = json.getJSONArray("cards");
			
			for (int i = 0; i < cardsData.length(); i++) {
				JSONObject data = cardsData.getJSONObject(i);
				deck.add(Card.of(data.getInt("type"), data.getInt("value")));
			}
			
			JSONArray playersData = json.getJSONArray("players");
			
			for (int i = 0; i < playersData.length(); i++) {
				JSONObject data = playersData.getJSONObject(i);
				Player p = Player.fromJson(data);
				JSONArray handData = data.getJSONArray("cards");
    			p.hand = new ArrayList<Card>();
				for (int j = 0; j < handData.length(); j++) {
					int index = handData.getInt(j);
					p.hand.add(deck.get(index));
				}
				p.seat = new PlayerStrategy();
				players.add(p);
			}
			
			restoreTricks(json.getJSONArray("tricks"));
            
			hakem = json.getInt("hakem");
			hokm = json.getInt("hokm");
			turn = json.getInt("turn");
			pointsUs = json.getInt("pointsUs");
			pointsThem = json.getInt("pointsThem");
			activity.pointsUsCount = json.getInt("pus");
			activity.pointsThemCount = json.getInt("pth");
			handNumber = json.getInt("handNumber");
			JSONArray lastTrickData = json.getJSONArray("lastTrick");
			for (int i = 0; i < lastTrickData.length(); i++) {
				// -1 marks an empty slot, as buildStateJson writes when indexOf finds no match.
				int index = lastTrickData.getInt(i);
				lastTrick[i] = index >= 0 ? deck.get(index) : null;
			}
			lastTrickWinner = json.getInt("lastTrickWinner");
			lastTrickStarter = json.getInt("lastTrickStarter");
			
			loadDimensions();
			
			// Must follow loadDimensions, which gives the restored hand cards the views the
			// handlers attach to.
			enableHumanCardClicks();
			
			switch (GameState.values()[json.getInt("state")]) {
			
			case GAME_IS_RUNNING:
				
				// Play resumes through LOAD_GAME, which redraws the table; each strategy receives
				// the finished tricks, the empty table, its hand, turn, trump, hakem and its own
				// seat number.
				state = GameState.LOAD_GAME;
				Toast.makeText(activity, activity.getString(R.string.nobat) + players.get(turn).name, Toast.LENGTH_SHORT).show();
				for(int i = 0; i < 4; i++)
					players.get(i).seat.restoreState(tricks, tableCards, players.get(i).hand, turn, hokm, hakem, i);
				break;
				
			case HAND_IS_OVER:
				state = GameState.HAND_IS_OVER;
				break;
				
			default:
				break;
			}
			
			handler.postDelayed(gameLoop, 1000);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Reads the whole save file in 1 KB chunks and parses it as one JSON object, decoding bytes
	 * with the platform default charset; any failure, including a missing file, gives null.
	 */
	private JSONObject readSavedJson(){
		
		try {
			File save = DataFiles.getSaveFile(activity);
			FileInputStream fis = new FileInputStream(save);
			BufferedInputStream buf = new BufferedInputStream(fis);
			
			final int BUFFER_SIZE = 1024;
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] input_buffer = new byte[BUFFER_SIZE];
			
			int l;
			while ((l = buf.read(input_buffer)) != -1) {
				bos.write(input_buffer, 0, l);
				bos.flush();
			}
			
			buf.close();
			bos.close();
			
			return new JSONObject(new String(bos.toByteArray()));
			
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Writes each finished trick as c (four cards as t/v pairs in seat order), s and w;
	 * restoreTricks reads the same keys. Cards are stored by type and value, not by deck index.
	 */
	private JSONArray buildTricksJson(){
		
		try {
			JSONArray tricksData = new JSONArray();
			
			for(Trick t: tricks){
				JSONArray cards = new JSONArray();
				for(Card c: t.cards)
					cards.put(new JSONObject().put("t", c.type).put("v", c.value));
				
				tricksData.put(new JSONObject().put("c", cards).put("s", t.starterSeat).put("w", t.winnerSeat));
			}

			
			return tricksData;
		} catch (Exception e) {
			return null;
		}
		
		
	}
	
	/**
	 * Serialises the deck in its current order, each player's JSON plus its hand as deck indices,
	 * the scores, turn data, lastTrick as indices and state as its ordinal. Any exception gives
	 * null.
	 */
	private JSONObject buildStateJson(){
		
		try {
			
			JSONObject json = new JSONObject();
			
			JSONArray cardsJson = new JSONArray();
			
			for (Card c : deck)
				cardsJson.put(c.toJson());
			json.put("cards", cardsJson);
			
			JSONArray playersJson = new JSONArray();
			for (Player p : players) {
				JSONObject playerJson = p.toJson();
				JSONArray cards = new JSONArray();
				for (Card c : p.hand) {
					int index = deck.indexOf(c);
					cards.put(index);
				}
				playerJson.put("cards", cards);
				playersJson.put(playerJson);
			}
			json.put("players", playersJson);
			
			json.put("hakem", hakem);
			json.put("hokm", hokm);
			json.put("turn", turn);
			json.put("pointsUs", pointsUs);
			json.put("pointsThem", pointsThem);
			json.put("pus", activity.pointsUsCount);
			json.put("pth", activity.pointsThemCount);
			json.put("handNumber", handNumber);
			JSONArray lastTrick = new JSONArray();
			for (int i = 0; i < 4; i++)
				lastTrick.put(deck.indexOf(HokmGame.this.lastTrick[i]));
			json.put("lastTrick", lastTrick);
			json.put("lastTrickWinner", lastTrickWinner);
			json.put("lastTrickStarter", lastTrickStarter);
			json.put("state", state.ordinal());
			
			json.put("tricks", buildTricksJson());
			
			return json;
			
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Overwrites the save file, creating the data directory if needed. Each call in this class
	 * comes right after state is set to GAME_IS_RUNNING or HAND_IS_OVER with an empty table, which
	 * is what loadGame expects.
	 */
	private void saveGame(){
		try {
			FileOutputStream fos;
			
			File dataDir = DataFiles.getDataDirectory(activity);
			
			if(!dataDir.exists()){
				dataDir.mkdir();
			}
			
			File saveFile = DataFiles.getSaveFile(activity);

			fos = new FileOutputStream(saveFile);
			
			PrintWriter printer = new PrintWriter(fos);
			printer.write(buildStateJson().toString());
			
			printer.flush();
			printer.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends this hand to the game_history preference. rule 0 gives the winner 1 point; rule 1, a
	 * 7-0 sweep, gives 2; rule 2, a sweep of the hakem's team (even hakem seats belong to them),
	 * gives 3. Example: hakem 0, 7-0 for us, totals us 4 and them 2 before: rule 2, so us 4 + 3 =
	 * 7. An entry with this hand number already present ends the method, so reaching HAND_IS_OVER
	 * again after a reload does not count the hand twice.
	 */
	private void saveHandHistory(){
		
		try {
			JSONArray history;
			SettingsPrefs prefs = SettingsPrefs.getInstance(activity);
			
			if(handNumber == 1){
				history = new JSONArray();
			}else{
				history = new JSONArray(prefs.getString("game_history", "[]"));
			}
			
			for(int i = 0; i < history.length(); i++)
				if(history.getJSONObject(i).getInt("num") == handNumber)
					return;
			
			int rule = 0;
			
			if(pointsUs == 7 && pointsThem == 0 || (pointsThem == 7 && pointsUs == 0))
				rule = 1;
			
			if(rule == 1 && (hakem%2==0 && pointsThem == 0 || hakem%2==1 && pointsUs == 0))
				rule = 2;
			
			// Index 0 holds their running total and index 1 ours, matching handWinner (1 when we
			// took more tricks); total0 is written from index 1 so it pairs with score0 =
			// pointsUs.
			int[] scores = new int[]{activity.pointsThemCount, activity.pointsUsCount};
			
			int handWinner = pointsUs > pointsThem ? 1 : 0;
			
			if(rule == 0)
				scores[handWinner] += 1;
			else if(rule == 1)
				scores[handWinner] += 2;
			else
				scores[handWinner] += 3;
			
			history.put(new JSONObject()
			.put("num", handNumber)
			.put("score0", pointsUs)
			.put("score1", pointsThem)
			.put("total0", scores[1])
			.put("total1", scores[0])
			.put("rule", rule));
			
			prefs.putString("game_history", history.toString()).commit();
					
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * 0 means the hakem's strategy chooses from its current hand; any other value is taken as the
	 * suit itself.
	 */
	public void setHokm(int h){
		if(h == 0)
			hokm = players.get(hakem).seat.chooseHokm(players.get(hakem).hand);
		else
			hokm = h;
	}
	
	public int getHokmIcon(){
		return Card.getTypeIcon(hokm);
	}

	
	/**
	 * Removes this game's card views and pile markers, clears the hands and drops deck and
	 * players; exceptions are ignored.
	 */
	public void destroy() {
		try {
			for (Card c : deck)
				activity.mainLayout.removeView(c.view);
			for (Player p : players)
				p.hand.clear();
			for (View v : playedViews)
				activity.mainLayout.removeView(v);
			deck = null;
			players = null;
			Card.reset();
		} catch (Exception e) {
		}
	}
	
	/**
	 * winner is the seat whose team is credited. The points were already
	 * incremented, so the pile marker is numbered with the new count. The table list is cleared at
	 * once while the old card views are still animating.
	 */
	private void collectTrick(int winner){
		
		View view = activity.getLayoutInflater().inflate(R.layout.played_cards, null);
		TextView num = (TextView) view.findViewById(R.id.num);
		ImageView image = (ImageView) view.findViewById(R.id.image);
		Glide.with(activity).load(Card.backgroundRes).into(image);
		num.setTypeface(FontLoader.getInstance(activity).getRegular());
		
		float x, y;
		
		if(winner == 1 || winner == 3){
			x = screenWidth/2 + (pointsUs - 3.5f) * (playedCardsWidth + playedCardsSpace) - playedCardsNorthSouthMarginRight;
			y = southRowY - playedCardsHeight - playedCardsNorthSouthMarginBottom;
			num.setText(String.format("%d", pointsUs));
		}else{
			x = screenWidth - playedCardsWestEastMarginRight - playedCardsWidth;
			y = screenHeight / 2 + (pointsThem - 3.5f) * (playedCardsHeight + playedCardsSpace) - playedCardsWestEastMarginBottom;
			num.setText(String.format("%d", pointsThem));
		}
		
		// Each table card shrinks, fades and flies to the marker's position over 300 ms while the
		// new marker fades in over 200 ms; clearing the list below does not stop these animations.
		for(Card c: tableCards){
			c.view
			.animate()
			.scaleX(0.0f)
			.scaleY(0.5f)
			.x(x)
			.y(y)
			.alpha(0.0f)
			.setDuration(300);
		}
		
		tableCards.clear();
		
		view.setOnClickListener(historyClickListener);
		
		playedViews.add(view);
		view.setAlpha(0);
		activity.mainLayout.addView(view);
		view.setX(x);
		view.setY(y);
		
		view.animate().alpha(1).setDuration(200);
		
		
		
	}

	
}
