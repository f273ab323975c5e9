/*
 * Abstract question with an answer and a Latin flag; subclasses store its finished-or-skipped
 * state.
 */
package com.bravaren.template;

public abstract class Question {
    private String answer;
    private boolean latin = false;

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        // Stored upper-cased in the default locale; a null answer throws NullPointerException.
        this.answer = answer.toUpperCase();
    }

    public abstract boolean isFinishedOrSkipped();
    public abstract void setFinishedOrSkipped(boolean finished);

    public boolean isLatin() {
        return latin;
    }

    public void setLatin(boolean latin) {
        this.latin = latin;
    }
}
