package com.telrevan.android.views;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.TextKeyListener;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.telrevan.android.thirdeye.nl.R;

/**
 * It is subclass of {@link DialogPreference} which allows the use to enter the password along
 * with some options to display/enable/disable the password.
 */

public class PasswordPreference extends DialogPreference implements View.OnClickListener {

    static final int WEP_TYPE_ASCII = 0;
    static final int WEP_TYPE_HEX = 1;

    private String password;
    private CheckBox mEnabledCheckBox;
    private EditText mPasswordEdit;
    private CheckBox mShowPasswordCheckBox;

    public PasswordPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDialogLayoutResource(R.layout.password);
    }

    public PasswordPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.password);
    }

    /**
     * Returns the ascii string content if password is enclosed with quotes.
     *
     * @param v the stored password
     * @return null if the password is not enclosed with quotes else returns ascii string
     */
    public static String getAsciiContent(String v) {
        // "\"abc\"" gives "abc" and "\"\"" gives "". Both "\"" and "abc" give null, because the
        // value must be longer than one character and start and end with a quote.
        return v.length() > 1 && v.charAt(0) == '\"' && v.charAt(v.length() - 1) == '\"'
                ? v.substring(1, v.length() - 1) : null;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        mEnabledCheckBox = (CheckBox) view.findViewById(R.id.wep_enabled_checkbox);
        mPasswordEdit = (EditText) view.findViewById(R.id.password_edit);
        mShowPasswordCheckBox = (CheckBox) view.findViewById(R.id.show_password_checkbox);

        // A null stored or default value is treated as empty, and empty means disabled.
        if (password == null) {
            password = "";
        }

        final boolean enabled = password.length() != 0;
        mEnabledCheckBox.setChecked(enabled);
        mPasswordEdit.setEnabled(enabled);
        mShowPasswordCheckBox.setEnabled(enabled);

        if (enabled) {
            // Show the password without its enclosing quotes, if any
            String pass = getAsciiContent(password);
            if (pass != null) {
                mPasswordEdit.setText(pass);
            } else {
                mPasswordEdit.setText(password);
            }
        }
        mShowPasswordCheckBox.setChecked(false);
        setShowPassword(false);

        mEnabledCheckBox.setOnClickListener(this);
        mShowPasswordCheckBox.setOnClickListener(this);
    }

    private void setWepType(int type) {
        if (type == WEP_TYPE_HEX) {
            mPasswordEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789abcdefABCDEF"));
        } else {
            mPasswordEdit.setKeyListener(TextKeyListener.getInstance());
        }
        // The length limit is 26 for hex digits and 13 for ASCII characters; 26 hex digits encode
        // the same 13 bytes.
        int weplength = (type == WEP_TYPE_HEX) ? 26 : 13;
        mPasswordEdit.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(weplength)
        });
    }

    public void onClick(View v) {
        if (v == mEnabledCheckBox) {
            final boolean enabled = mEnabledCheckBox.isChecked();
            mPasswordEdit.setEnabled(enabled);
            mShowPasswordCheckBox.setEnabled(enabled);
            // Clear the password when it is disabled in this dialog.
            if (!enabled) {
                // Only the field is cleared; the edit text keeps its contents. validateAndCommit
                // rereads the checkbox on the positive button.
                password = "";
            }
        } else if (v == mShowPasswordCheckBox) {
            setShowPassword(mShowPasswordCheckBox.isChecked());
        }
    }

    private void setShowPassword(boolean showPassword) {
        mPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT
                | (showPassword ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        : InputType.TYPE_TEXT_VARIATION_PASSWORD));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // By this point the positive button has run validateAndCommit, so password holds the
        // dialog's value. The change listener can veto persisting it. Otherwise the stored value
        // comes back, since unchecking the enabled box cleared the field.
        if (positiveResult && callChangeListener(password)) {
            persistString(password);
            notifyChanged();
        } else {
            password = getPersistedString(password);
        }
    }

    /**
     * Validates for any bad selections via UI and erases the password in case of disabled.
     *
     * @return always returns true for now.
     */
    private boolean validateAndCommit() {
        if (!mEnabledCheckBox.isChecked()) {
            password = "";
        } else {
            // Set the password and validate it in higher layer.
            password = mPasswordEdit.getText().toString();
        }
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The password must be committed before super.onClick, because that call leads to
            // onDialogClosed(true), which persists the field.
            if (validateAndCommit()) {
                super.onClick(dialog, which);
            }
        } else {
            super.onClick(dialog, which);
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            // The current field is the fallback when nothing is persisted yet.
            password = getPersistedString(password);
        } else {
            password = (String) defaultValue;
            // When not restoring, the default is written to storage immediately.
            persistString(password);
        }
    }
}
