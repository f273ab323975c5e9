/*
 * Generic ordered container of questions backed by an ArrayList.
 */
package com.bravaren.template;

import java.util.ArrayList;
import java.util.List;

public class QuestionList<T extends Question> {
    private List<T> items;

    public QuestionList() {
        this.items = new ArrayList<T>();
    }

    public void addItem(T question) {
        items.add(question);
    }

    public T getItem(int index) {
        // An index at or past the end gives null; a negative index still throws
        // IndexOutOfBoundsException.
        if (index < items.size()) {
            return items.get(index);
        } else {
            return null;
        }
    }

    public List<T> getItems() {
        return items;
    }
}
