/*
 * Runs one word-guessing round at a time. onCreate builds three rows of six buttons (two become
 * backspace and hint) and eleven answer slots, then loadLevel fills the slots and letter buttons
 * from the QuestionList the subclass populates in setLevelSet. Letter taps fill the first empty
 * slot, tapping the answer area undoes the last button-placed letter, and checkAnswer runs once
 * every slot is full. A correct answer pays roundCoins, which wrong answers and clues lower
 * through deductCoins, and shows the round-end dialog whose continue button loads the next round.
 * A wrong answer flashes the wrong row and clears the slots after 800 ms.
 */
package com.bravaren.template;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.bravaren.template.getcoins.PromoApp;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;

public abstract class GameActivity extends BaseActivity implements TemplateApplication.CoinsListener {

	/**
	 * Null when levelSet has no question for the round; loadLevel then shows the soon view instead
	 * of the game.
	 */
	protected Question currentLevel;

	private TextView coinsText;
	private View gameRoot;
	private View soonView;
	private TextView levelText;
	private View roundEndDialog;
	private ViewGroup adViewRoot;
	private TextView dialogAnswer;
	private TextView dialogCoins;
	private View dialogContinue;
	private LinearLayout answerRow;
	private View answerRowWrong;
	/**
	 * Reward this round will pay if solved; reset to getRoundReward by loadLevel and floored by
	 * deductCoins.
	 */
	private int roundCoins;
	private Button backspaceButton;
	private Button hintButton;

	/**
	 * Seeded from the clock; it places answer letters on buttons and picks filler letters and hint
	 * slots.
	 */
	private Random random = new Random(System.currentTimeMillis());

	private List<Button> unusedButtons = new ArrayList<Button>();

	/**
	 * The sixteen plain letter buttons (18 minus backspace and hint); loadLevel retexts and shows
	 * every one of them on each load.
	 */
	private List<Button> letterButtons = new ArrayList<Button>();

	/**
	 * A slot's tag holds the letter button that filled it, or null when the slot is empty or was
	 * filled by a hint.
	 */
	private List<TextView> answerViews = new ArrayList<TextView>();

	private QuestionList levelSet = new QuestionList();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_game);

		gameRoot = findViewById(R.id.game_root);
		soonView = findViewById(R.id.soon);
		levelText = (TextView) findViewById(R.id.level);
		coinsText = (TextView) findViewById(R.id.coins);
		roundEndDialog = findViewById(R.id.dialog_round_end);
		adViewRoot = (ViewGroup) findViewById(R.id.adview_root);
		dialogAnswer = (TextView) findViewById(R.id.dialog_answer);
		dialogCoins = (TextView) findViewById(R.id.dialog_coins);
		dialogContinue = findViewById(R.id.dialog_continue);

		// The subclass must fill levelSet here, before loadLevel reads from it at the end of
		// onCreate.
		setLevelSet(levelSet);

		// Buttons and slots must exist before loadLevel, which walks letterButtons and
		// answerViews.
		buildLetterRows();
		buildAnswerRow();

		attachAdView((ViewGroup) findViewById(R.id.game_field));

		dialogContinue.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The round was already advanced by nextRound when it was solved, so
				// getCurrentRound below names the next level.
				roundEndDialog.setVisibility(View.INVISIBLE);
				adViewRoot.removeAllViews();
				Utils.logEvent("Game", "Round complete", "" + TemplateApplication.getInstance().getCurrentRound());
				TemplateApplication.getInstance().incrementGameplays();
				loadLevel(TemplateApplication.getInstance().getCurrentRound(), false);

				// The rate dialog appears only when the gameplay count is exactly 4; otherwise
				// rounds past index 3 whose index plus one is a multiple of 4 offer a promo app,
				// e.g. indices 7, 11 and 15.
				if (TemplateApplication.getInstance().getGameplaysCount() == 4) {
					showRateDialog();
				} else if (TemplateApplication.getInstance().getCurrentRound() > 3
						&& (TemplateApplication.getInstance().getCurrentRound() + 1) % 4 == 0) {
					showPromoDialog();
				}
			}
		});

		findViewById(R.id.dialog_share).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Share Button");
				
				// The level in the share text is the round index plus one, matching the level
				// label.
				String shareBody = String.format(getString(R.string.i_have_reached_level),
						TemplateApplication.getInstance().getCurrentRound() + 1,
						TemplateApplication.getInstance().getGameId());

				shareBody += " https://play.google.com/store/apps/details?id=" + TemplateApplication.getInstance().getPackageName();
				
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				
				startActivity(Intent.createChooser(sharingIntent, getString(R.string.tell)));
			}
		});

		findViewById(R.id.answer_root).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Scans from the last slot backwards and clears only the first filled slot tagged
				// with a button, showing that button again; hint letters are skipped.
				for (int i = answerViews.size() - 1; i >= 0; i--) {
					TextView textView = answerViews.get(i);
					if (textView.getText().length() > 0) {
						if (textView.getTag() instanceof Button) {
							Button button = (Button) textView.getTag();
							button.setVisibility(View.VISIBLE);
							textView.setText("");
							textView.setTag(null);
							break;
						}
					}
				}
			}
		});

		soonView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("Soon Screen Vk Button");
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://community.example/game_android")));
			}
		});

		coinsText.setText(String.valueOf(TemplateApplication.getInstance().getCoinsCount()));
		loadLevel(TemplateApplication.getInstance().getCurrentRound(), true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		TemplateApplication.getInstance().setCoinsListener(this);
		// The pending flag is cleared before paying, so the rate reward is granted once per
		// rating, and coins are added only in the free version.
		if (TemplateApplication.getInstance().isRateAwardPending()) {
			TemplateApplication.getInstance().setRateAward(false);
			if (TemplateApplication.getInstance().isFreeVersion()) {
				TemplateApplication.getInstance().changeCoins(TemplateApplication.getInstance().getRateReward());
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the listener only if it still points here, so a newer registered listener is left
		// in place.
		if (TemplateApplication.getInstance().getCoinsListener() == this) {
			TemplateApplication.getInstance().setCoinsListener(null);
		}
	}

	/**
	 * If cost can't be afforded, offers the coin shop; otherwise asks for confirmation, and on yes
	 * charges cost through changeCoins, lowers the round reward by one deduction and runs
	 * openRunnable only when that charge returns true.
	 */
	protected void askForClue(final int cost, String title, final String trackOpen, final Runnable openRunnable) {
		if (!TemplateApplication.getInstance().canChangeCoins(-cost)) {
			// Analytics report the round as index plus one, as shown to the player.
			Utils.logEvents(trackOpen, new String[] { "Status", "Round (ver2)" }, new String[] { "Low coins",
					String.valueOf(TemplateApplication.getInstance().getCurrentRound() + 1) });
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.not_enough_coins));
			builder.setMessage(getString(R.string.you_do_not_have_enough_coins_for_tips));
			builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Utils.logEvent("Low Coins Dialog", "Buy coins", "no");
				}
			});
			builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Utils.logEvent("Low Coins Dialog", "Buy coins", "yes");
					TemplateApplication.getInstance().openCoinsShop(GameActivity.this);
				}
			});
			builder.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(String.format(getString(R.string.do_you_really_want_to_get_a_clue), cost));
			builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Utils.logEvents(trackOpen, new String[] { "Status", "Round (ver2)" }, new String[] { "Canceled",
							String.valueOf(TemplateApplication.getInstance().getCurrentRound() + 1) });
				}
			});
			builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (TemplateApplication.getInstance().changeCoins(-cost)) {
						Utils.logEvents(trackOpen, new String[] { "Status", "Round (ver2)" }, new String[] { "Confirmed",
								String.valueOf(TemplateApplication.getInstance().getCurrentRound() + 1) });
						deductCoins(TemplateApplication.getInstance().getRewardDeduction());
						if (openRunnable != null) {
							openRunnable.run();
						}
					}
				}
			});
			builder.show();
		}
	}

	private void showRateDialog() {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.rate_this_game))
				.setMessage(
						TemplateApplication.getInstance().isFreeVersion() ? String
								.format(getString(R.string.if_you_like_our_game),
										TemplateApplication.getInstance().getRateReward()) : getString(R.string.if_you_like_our_game_no_reward))
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Utils.logEvent("Feedback", "Rate dialog", "no");
						// Setting the count to -5 puts it below 4 again, so the exact-4 check in
						// the continue handler fires only after further gameplays.
						TemplateApplication.getInstance().setGameplaysCount(-5);
					}
				}).setPositiveButton(getString(R.string.rate), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Utils.logEvent("Feedback", "Rate dialog", "yes");
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
								+ TemplateApplication.getInstance().getPackageName())));
						TemplateApplication.getInstance().setRateAward(true);
					}
				}).show();
	}

	/**
	 * Offers the first pending promo app and returns whether a dialog was shown; choosing install
	 * stores 1 under the app id as an int preference before opening its store page.
	 */
	private boolean showPromoDialog() {
		if (TemplateApplication.getInstance().getPendingPromoApps().size() > 0) {
			final PromoApp app = TemplateApplication.getInstance().getPendingPromoApps().get(0);
			new AlertDialog.Builder(this)
					.setTitle(app.getName())
					.setMessage(
							String.format(getString(R.string.get_n_coins_for_the_installation),
									TemplateApplication.getInstance().getPromoReward(), app.getName(), app.getDescription()))
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Utils.logEvents("Promo", new String[] { "Dialog", "Id" }, new String[] { "no", app.getAppId() });
						}
					}).setPositiveButton(getString(R.string.install), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Utils.logEvents("Promo", new String[] { "Dialog", "Id" }, new String[] { "yes", app.getAppId() });
							TemplateApplication.getInstance().setIntPref(app.getAppId(), 1);
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getAppId())));
						}
					}).show();
			return true;
		}
		return false;
	}

	private void loadLevel(int levelId, boolean restoring) {
		currentLevel = levelSet.getItem(levelId);
		// Clears the solved flag so the new level can be paid and advanced once.
		solved = false;
		// The reward restarts at getRoundReward on every load; wrong answers and clues then
		// lower it.
		roundCoins = TemplateApplication.getInstance().getRoundReward();
		if (currentLevel == null) {
			gameRoot.setVisibility(View.INVISIBLE);
			soonView.setVisibility(View.VISIBLE);
		} else {
			levelText.setText(getString(R.string.level) + " " + (levelId + 1));
			gameRoot.setVisibility(View.VISIBLE);
			soonView.setVisibility(View.INVISIBLE);
			onLevelLoaded(levelId, currentLevel, restoring);
			// Slots past the answer length have their parent hidden: a five-letter answer shows
			// five of the eleven slots; every slot is emptied and untagged.
			for (int i = 0; i < answerViews.size(); i++) {
				if (i < currentLevel.getAnswer().length()) {
					((View) answerViews.get(i).getParent()).setVisibility(View.VISIBLE);
				} else {
					((View) answerViews.get(i).getParent()).setVisibility(View.GONE);
				}
				answerViews.get(i).setText("");
				answerViews.get(i).setTag(null);
			}

			List<Button> buttonsList = new ArrayList<Button>(letterButtons);
			String answer = currentLevel.getAnswer();

			// Answer letters are queued in order; once the queue is empty, poll returns null and
			// the remaining buttons get filler letters.
			Queue<Character> q = new LinkedList<Character>();
			for (char c : answer.toCharArray()) {
				q.add(c);
			}

			// Answer letters go to random buttons, the remaining buttons get random letters
			while (buttonsList.size() > 0) {
				// Each pass removes a random button, so with a five-letter answer the first five
				// picks of the sixteen get its letters and the other eleven get random letters
				// from the question's alphabet.
				Button button = buttonsList.get(random.nextInt(buttonsList.size()));
				button.setVisibility(View.VISIBLE);
				buttonsList.remove(button);
				Character character = q.poll();
				if (character != null) {
					button.setText(character.toString().toUpperCase());
				} else {
					int alphabetSize = (currentLevel.isLatin() ? Alphabets.LATIN_SIZE : Alphabets.LOCAL_SIZE);
					button.setText(Utils.getLetter(random.nextInt(alphabetSize), currentLevel.isLatin()));
				}
			}
		}
	}

	private void buildLetterRows() {
		LinearLayout lettersRoot = (LinearLayout) findViewById(R.id.letters_root);
		lettersRoot.setOrientation(LinearLayout.VERTICAL);

		// Three rows of six items are built; buildLetterRow turns two of them into control
		// buttons.
		for (int i = 0; i < 3; i++) {
			LinearLayout row = new LinearLayout(this);
			row.setGravity(Gravity.CENTER_HORIZONTAL);
			lettersRoot.addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			buildLetterRow(row, i);
		}
	}

	private void buildLetterRow(LinearLayout row, int rowId) {
		for (int i = 0; i < 6; i++) {
			View itemView = getLayoutInflater().inflate(R.layout.item_letter, null);
			row.addView(itemView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			Button b = (Button) itemView.findViewById(R.id.button);
			// Column 5 of row 0 becomes backspace, which clears all button-placed letters through
			// clearAnswer.
			if (rowId == 0 && i == 5) {
				backspaceButton = b;
				backspaceButton.setText("");
				backspaceButton.setBackgroundResource(R.drawable.btn_blue);
				((ImageView) itemView.findViewById(R.id.image)).setImageResource(R.drawable.cross);
				backspaceButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clearAnswer();
					}
				});
			} else if (rowId == 1 && i == 5) {
				hintButton = b;
				hintButton.setText("");
				hintButton.setBackgroundResource(R.drawable.btn_blue);
				((ImageView) itemView.findViewById(R.id.image)).setImageResource(R.drawable.question);
				hintButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Nothing is left to open once the answer is solved.
						if (solved) return;
						askForClue(80, getString(R.string.open_letter), "Open Letter",
								new Runnable() {

									@Override
									public void run() {
										// Candidates are the empty slots and the slots holding a
										// wrong letter. A wrong letter's button is shown again, and
										// the hint letter gets no button tag, so undo and
										// clearAnswer leave it in place.
										List<Integer> candidates = new ArrayList<Integer>();
										for (int i = 0; i < currentLevel.getAnswer().length(); i++) {
											if (answerViews.get(i).getText().length() == 0) {
												candidates.add(i);
											} else if (!currentLevel.getAnswer().substring(i, i + 1)
													.equals(answerViews.get(i).getText().toString())) {
												candidates.add(i);
											}
										}
										// Picks one candidate slot at random and writes the
										// answer's letter there.
										int index = candidates.get(random.nextInt(candidates.size()));
										if (answerViews.get(index).getTag() instanceof Button) {
											((Button) answerViews.get(index).getTag()).setVisibility(View.VISIBLE);
										}
										answerViews.get(index).setTag(null);
										answerViews.get(index).setText(currentLevel.getAnswer().substring(index, index + 1));
										checkAnswer();
									}
								});
					}
				});
			} else {
				letterButtons.add(b);
				b.setOnClickListener(letterClickListener);
				// Letter buttons alternate green and red by the parity of row plus column.
				b.setBackgroundResource((rowId + i) % 2 == 0 ? R.drawable.btn_green : R.drawable.btn_red);
			}
		}
	}

	private View.OnClickListener letterClickListener = new OnClickListener() {

		// Puts the tapped letter in the first empty slot within the answer length, tags the slot
		// with its button, hides the button and checks the answer; with every slot full the tap
		// does nothing.
		@Override
		public void onClick(View v) {
			Button button = (Button) v;
			for (int i = 0; i < currentLevel.getAnswer().length(); i++) {
				TextView textView = answerViews.get(i);
				if (textView.getText().length() == 0) {
					textView.setText(button.getText());
					textView.setTag(button);
					button.setVisibility(View.INVISIBLE);
					checkAnswer();
					break;
				}
			}
		}
	};

	private void buildAnswerRow() {
		answerRow = (LinearLayout) findViewById(R.id.answer_row);
		answerRowWrong = findViewById(R.id.answer_row_wrong);
		// Eleven slots are built once; loadLevel hides those past each answer's length.
		for (int i = 0; i < 11; i++) {
			View itemView = getLayoutInflater().inflate(R.layout.item_input_letter, null);
			answerRow.addView(itemView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			answerViews.add((TextView) itemView.findViewById(R.id.text));
		}
	}

	private void checkAnswer() {
		// Returns while any slot within the answer length is still empty, then joins the slot
		// texts and compares them with the answer.
		for (int i = 0; i < currentLevel.getAnswer().length(); i++) {
			if (answerViews.get(i).getText().length() == 0) {
				return;
			}
		}
		String answer = "";
		for (int i = 0; i < currentLevel.getAnswer().length(); i++) {
			answer += answerViews.get(i).getText();
		}

		if (currentLevel.getAnswer().equals(answer)) {
			// An answer solved again before the next level loads is not paid or advanced twice.
			if (solved) return;
			solved = true;
			onLevelSolved();

			Runnable r = new Runnable() {

				@Override
				public void run() {
					// Pays roundCoins unless letter hints are on and this round was completed
					// before, in which case the dialog reports 0.
					if (!TemplateApplication.getInstance().hasLetterHints() || !TemplateApplication.getInstance().isRoundCompleted()) {
						TemplateApplication.getInstance().changeCoins(roundCoins);
					}
					Animation animation = new AlphaAnimation(0, 1);
					animation.setDuration(400);
					roundEndDialog.setVisibility(View.VISIBLE);
					roundEndDialog.startAnimation(animation);
					dialogAnswer.setText(currentLevel.getAnswer());
					if (TemplateApplication.getInstance().hasLetterHints() && TemplateApplication.getInstance().isRoundCompleted()) {
						dialogCoins.setText("0\n(" + getString(R.string.coins_per_level_have_been_obtained) + ")");
					} else {
						dialogCoins.setText(String.valueOf(roundCoins));
					}
					dialogContinue.setVisibility(View.VISIBLE);
					// The round is marked completed and advanced only after the reward check
					// above, so that check sees the earlier completion state.
					TemplateApplication.getInstance().markRoundCompleted();
					TemplateApplication.getInstance().nextRound();
				}
			};
			// A zero delay shows the result at once; otherwise it is posted on the handler.
			if (getFeedbackDelay() == 0) {
				r.run();
			} else {
				handler.postDelayed(r, getFeedbackDelay());
			}
		} else {
			// The wrong row fades in over 400 ms, then out over 400 ms from the end listener; one
			// deduction is taken and the slots are cleared after 800 ms.
			Animation animation = new AlphaAnimation(0, 1);
			animation.setDuration(400);
			animation.setInterpolator(new DecelerateInterpolator());
			animation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					Animation animation2 = new AlphaAnimation(1, 0);
					animation2.setDuration(400);
					animation2.setInterpolator(new DecelerateInterpolator());
					answerRowWrong.startAnimation(animation2);
				}
			});
			deductCoins(TemplateApplication.getInstance().getRewardDeduction());
			answerRowWrong.setVisibility(View.VISIBLE);
			answerRowWrong.startAnimation(animation);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					clearAnswer();
					answerRowWrong.setVisibility(View.INVISIBLE);
				}
			}, 800);
		}
	}

	/**
	 * Only button-placed letters are erased and their buttons shown again; hint letters keep their
	 * text, and every tag ends up null.
	 */
	private void clearAnswer() {
		for (TextView textView : answerViews) {
			if (textView.getTag() instanceof Button) {
				textView.setText("");
				((Button) textView.getTag()).setVisibility(View.VISIBLE);
			}
			textView.setTag(null);
		}
	}


	/**
	 * Lowers the pending round reward, floored at getMinRoundReward. For example, 10 minus 4 gives
	 * 6; with a floor of 5, a second deduction gives 2, which is raised back to 5.
	 */
	protected void deductCoins(int value) {
		roundCoins -= value;
		if (roundCoins < TemplateApplication.getInstance().getMinRoundReward()) {
			roundCoins = TemplateApplication.getInstance().getMinRoundReward();
		}
	}

	/**
	 * Bound to the looper of the thread constructing the activity, so its delayed runnables run
	 * there.
	 */
	private Handler handler = new Handler();

	/** True from the solving answer until the next level loads. */
	private boolean solved;

	/**
	 * Called once per solved answer, before the reward runnable runs or is posted.
	 */
	protected abstract void onLevelSolved();

	/**
	 * Called from loadLevel before the slots and buttons are reset; restoring is true only for the
	 * load at the end of onCreate.
	 */
	protected abstract void onLevelLoaded(int levelId, Question level, boolean restoring);

	/**
	 * Receives the game field container; the continue button later clears adViewRoot, a separate
	 * container.
	 */
	protected abstract void attachAdView(ViewGroup viewRoot);

	protected abstract void setLevelSet(QuestionList levelSet);

	/**
	 * Milliseconds to wait before the round-end dialog; 0 makes checkAnswer show it immediately.
	 */
	protected abstract int getFeedbackDelay();
}
