/*
 * Builds and runs a letter-picking word game on top of the base game activity. onCreate lays out
 * three rows of six letter buttons and then eleven answer cells. The sixth slot of the first row
 * becomes a clear button and the sixth slot of the second row a hint button. Tapping a letter
 * fills the first empty cell, and tapping the answer area gives back the last placed letter. Each
 * cell stores the button that filled it as its tag, which is how clearing and undo bring buttons
 * back. After every placement, onLevelSkipped checks the word: a match pays coins and shows the
 * result dialog, and a mismatch deducts coins, flashes the wrong marker and clears the answer.
 */
package com.brirelin.template;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravaren.template.TemplateApplication;

import java.util.ArrayList;
import java.util.List;

public abstract class AWordGameActivity extends ABaseGameActivity {

	private Button clearButton;
	private Button hintButton;
	private LinearLayout answerRow;
	private View answerRowWrong;
	private TextView dialogAnswer;

	private List<Button> buttonList = new ArrayList<Button>();
	/**
	 * Holds the 16 plain letter buttons: 18 slots minus the clear and hint buttons.
	 */
	private List<Button> letterButtons = new ArrayList<Button>();
	/**
	 * Eleven answer cells in order, so answers may be at most 11 letters, since cells are indexed
	 * by answer position. A cell's tag is the button whose letter it shows, or null when the cell
	 * is empty or was filled by a hint.
	 */
	private List<TextView> answerViews = new ArrayList<TextView>();
	/** True while a solved word's dialog is posted and has not shown yet. */
	private boolean resultPending;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialogAnswer = (TextView) findViewById(R.id.dialog_answer);
		showRateDialog();
		showPromoDialog();

		findViewById(R.id.answer_root).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Scans from the end, so the rightmost cell filled by a button is undone.
				// Hint-opened cells have no tag and are skipped.
				for (int i = answerViews.size() - 1; i >= 0; i--) {
					TextView textView = answerViews.get(i);
					if (textView.getText().length() > 0 && textView.getTag() instanceof Button) {
						final Button button = (Button) textView.getTag();
						button.setVisibility(View.VISIBLE);
						textView.setText("");
						textView.setTag(null);
						break;
					}
				}
			}
		});
	}

	/**
	 * Builds the letter keyboard: three horizontal rows stacked vertically in letters_root, each
	 * filled by addLetterButtons.
	 */
	private void showRateDialog() {
		LinearLayout letterRoot = (LinearLayout) findViewById(R.id.letters_root);
		letterRoot.setOrientation(LinearLayout.VERTICAL);

		for (int i = 0; i < 3; i++) {
			LinearLayout letterRows = new LinearLayout(this);
			letterRows.setGravity(Gravity.CENTER_HORIZONTAL);
			letterRoot.addView(letterRows, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			addLetterButtons(letterRows, i);
		}
	}

	private void addLetterButtons(LinearLayout letterRows, int row) {
		for (int i = 0; i < 6; i++) {
			final View view = getLayoutInflater().inflate(R.layout.item_letter, null);
			letterRows.addView(view, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			final Button button = (Button) view.findViewById(R.id.button);
			// Slot 5 of row 0 becomes the clear button and slot 5 of row 1 the hint button. Both
			// get blue backgrounds and icons instead of letters, and neither joins letterButtons.
			if (row == 0 && i == 5) {
				clearButton = button;
				clearButton.setText("");
				clearButton.setBackgroundResource(R.drawable.btn_blue);
				((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.cross);
				clearButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearAnswer();

                    }
                });
			}
			else if (row == 1 && i == 5) {
				hintButton = button;
				hintButton.setText("");
				hintButton.setBackgroundResource(R.drawable.btn_blue);
				((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.question);
                hintButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing is left to open while a solved word waits for its dialog.
                        if (resultPending) return;
                        showHintDialog(80, getString(R.string.open_letter), "Open Letter",
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Candidates are the answer positions that are empty or
                                        // hold a wrong letter. For example, answer CAT with cells
                                        // C, O and empty gives positions 1 and 2, and one of them
                                        // is picked at random.
                                        List<Integer> toOpen = new ArrayList<Integer>();
                                        for (int i = 0; i < currentLevel.getAnswer()
                                                .length(); i++) {
                                            if (answerViews.get(i).getText().length() == 0) {
                                                toOpen.add(i);
                                            }
                                            else {
                                                if (!currentLevel
                                                        .getAnswer()
                                                        .substring(i, i + 1)
                                                        .equals(answerViews.get(i).getText()
                                                                .toString())) {
                                                    toOpen.add(i);
                                                }
                                            }
                                        }
                                        int idx = toOpen.get(random.nextInt(toOpen.size()));
                                        // A wrong letter's button is shown again. The opened cell
                                        // gets no tag, so clearAnswer and tap-back leave the hinted
                                        // letter in place.
                                        if (answerViews.get(idx).getTag() instanceof Button) {
                                            ((Button) answerViews.get(idx).getTag()).setVisibility(View.VISIBLE);
                                        }
                                        answerViews.get(idx).setTag(null);
                                        answerViews
                                                .get(idx)
                                                .setText(
                                                        currentLevel.getAnswer().substring(idx,
                                                                idx + 1));
                                        // Opening a letter can complete the word, so the answer is
                                        // checked just as after a tap.
                                        onLevelSkipped();

                                    }
                                });
                    }
                });
			}
			else {
				letterButtons.add(button);
				button.setOnClickListener(letterClickListener);
				// Backgrounds alternate by the parity of row plus column. For example, row 1
				// column 2 gives 3, which is odd, so the button is red.
				final int buttonIdx = row + i;
				button.setBackgroundResource((buttonIdx % 2) == 0 ? R.drawable.btn_green
						: R.drawable.btn_red);
			}
		}
	}

	/**
	 * Creates the eleven answer cells in answer_row, stores their text views in order, and looks
	 * up the wrong-answer overlay.
	 */
	private void showPromoDialog() {
		answerRow = (LinearLayout) findViewById(R.id.answer_row);
		answerRowWrong = findViewById(R.id.answer_row_wrong);
		for (int i = 0; i < 11; i++) {
			final View view = getLayoutInflater().inflate(R.layout.item_input_letter, null);
			answerRow.addView(view, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			answerViews.add((TextView) view.findViewById(R.id.text));
		}
	}

	private View.OnClickListener letterClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final Button clickedBtn = (Button) v;
			// Only cells within the current answer length are filled. When all of them are full,
			// the tap does nothing.
			for (int i = 0; i < currentLevel.getAnswer().length(); i++) {
				TextView textView = answerViews.get(i);
				if (textView.getText().length() == 0) {
					textView.setText(clickedBtn.getText());
					textView.setTag(clickedBtn);
					// The button is hidden rather than removed, so clearAnswer or undo can show it
					// again through the cell's tag.
					clickedBtn.setVisibility(View.INVISIBLE);
					onLevelSkipped();
					return;
				}
			}
		}
	};

	/**
	 * Only button-filled cells are emptied, so hint-opened cells keep their letter. Every tag is
	 * then reset to null.
	 */
	private void clearAnswer() {
		for (TextView textView : answerViews) {
			if (textView.getTag() instanceof Button) {
				final Button button = (Button) textView.getTag();
				textView.setText("");
				button.setVisibility(View.VISIBLE);
			}
			textView.setTag(null);
		}
	}

	@Override
	protected void onLevelSkipped() {
        // wait until every answer cell is filled
        for (int i = 0; i < currentLevel.getAnswer().length(); i++) {
            TextView textView = answerViews.get(i);
            if (textView.getText().length() == 0) {
                return;
            }
        }
		// Joins the cell texts in order, for comparison with the answer.
		String word = "";
        for (int i = 0; i < currentLevel.getAnswer().length(); i++) {
            TextView textView = answerViews.get(i);
            word += textView.getText();
        }

		if (currentLevel.getAnswer().equals(word)) {
			// A word solved again while its dialog waits is not paid or advanced twice.
			if (resultPending) return;
			// onLevelStart runs before the dialog, whether the dialog is shown at once or later.
			onLevelStart();
			final Runnable showDialog = new Runnable() {
				@Override
				public void run() {
					resultPending = false;
					if (!TemplateApplication.getInstance().hasLetterHints()
							|| !TemplateApplication.getInstance().isRoundCompleted()) {
						TemplateApplication.getInstance().changeCoins(coinBalance);
					}

					Animation alpha = new AlphaAnimation(0, 1);
					alpha.setDuration(400);
					roundEndDialog.setVisibility(View.VISIBLE);
					roundEndDialog.startAnimation(alpha);

					dialogAnswer.setText(currentLevel.getAnswer());

					if (TemplateApplication.getInstance().hasLetterHints()
							&& TemplateApplication.getInstance().isRoundCompleted()) {
						dialogCoinsText.setText("0"
								+ "\n"
								+ "("
								+ getString(R.string.coins_per_level_have_been_obtained)
								+ ")");
					}
					else {
						dialogCoinsText.setText(coinBalance + "");
					}

					dialogContinueView.setVisibility(View.VISIBLE);

					// Here the round is marked completed and advanced unconditionally, unlike in
					// ASimpleGameActivity.
					TemplateApplication.getInstance().markRoundCompleted();
					TemplateApplication.getInstance().nextRound();

				}
			};
			// The result of getLevelIndex() is the delay in ms. Only the delayed path sets
			// resultPending, and the runnable clears it when it runs.
			if (getLevelIndex() == 0) {
				showDialog.run();
			}
			else {
				resultPending = true;
				handler.postDelayed(showDialog, getLevelIndex());
			}
		}
		else {
			// On a wrong word, the marker fades in over 400 ms and the listener then fades it out
			// over 400 ms. The 800 ms post below clears the answer and hides the marker after both
			// fades.
			Animation alpha = new AlphaAnimation(0, 1);
			alpha.setDuration(400);
			alpha.setInterpolator(new DecelerateInterpolator());
			alpha.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					Animation alpha = new AlphaAnimation(1, 0);
					alpha.setDuration(400);
					alpha.setInterpolator(new DecelerateInterpolator());
					answerRowWrong.startAnimation(alpha);
				}
			});
			// getRewardDeduction() is the value passed to deductCoins on a wrong answer.
			deductCoins(TemplateApplication.getInstance().getRewardDeduction());
			answerRowWrong.setVisibility(View.VISIBLE);
			answerRowWrong.startAnimation(alpha);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					clearAnswer();
					answerRowWrong.setVisibility(View.INVISIBLE);
				}
			}, 800);
		}
	}

}
