package com.telrevan.android.utils;

import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/***
 * This class implements TextWatcher so as to enforce validation from one point easily.
 *
 *
 */
public abstract class InputValidator implements TextWatcher {

    /**
     * Holds the textview object for editting
     */
    private final TextView mTextView;

    /**
     * Holds the edittextpreference object for editing
     */
    private final EditTextPreference mEditPreference;

    /**
     * Exactly one of mTextView and mEditPreference is set, chosen by the constructor.
     * afterTextChanged dispatches on that field.
     */
    public InputValidator(TextView view) {
        this.mTextView = view;
        this.mEditPreference = null;
    }

    public InputValidator(EditTextPreference editPreference) {
        this.mTextView = null;
        this.mEditPreference = editPreference;
    }

    // Called by Android system when Text changed
    @Override
    public final void afterTextChanged(Editable s) {
        // The text is re-read from the widget rather than taken from s, and is validated only
        // after each change has been applied.
        final String content;
        if (mTextView != null) {
            content = mTextView.getText().toString();
            validate(mTextView, content);
        } else {
            content = mEditPreference.getText().toString();
            validate(mEditPreference, content);
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Nothing required
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // Nothing required
    }

    /** Validate the text value in case of TextViews */
    public abstract void validate(TextView textView, String content);

    /** Validate the text value in case of EditTextPreference */
    public abstract void validate(EditTextPreference textPreference, String content);
}
