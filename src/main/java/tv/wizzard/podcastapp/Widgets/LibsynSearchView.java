package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.R;

/**
 * Search header of an episode list: a search field and scope buttons ("All" plus one per file
 * class of the show). A scope pick and typed or submitted text go to the listeners; setChecked and
 * setText fire them too, setShow and setScopeAndSearchText do not.
 */
public class LibsynSearchView extends LinearLayout {
    public interface OnCheckedChangeListener {
        void onCheckedChanged(LibsynSearchView searchView, int checkedId);
    }

    public interface OnQueryTextChangeListener {
        boolean onQueryTextSubmit(LibsynSearchView searchView, String query);

        boolean onQueryTextChange(LibsynSearchView searchView, String newText);
    }

    private static final String SCOPE_ALL = "All";

    private EditText mSearchText;
    private RadioGroup mScopes;
    private OnCheckedChangeListener mCheckedListener;
    private OnQueryTextChangeListener mQueryListener;
    /**
     * While true, scope and text changes update the view but reach no listener. The search action
     * ignores this flag.
     */
    private boolean mSilent;
    /**
     * The last scope passed on, so a repeat of it is dropped. It is updated even while silent, so
     * the scope that was shown is not reported again later.
     */
    private int mCheckedId = View.NO_ID;

    public LibsynSearchView(Context context) {
        this(context, null);
    }

    public LibsynSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.widget_search_view, this, true);
        mSearchText = (EditText) findViewById(R.id.searchText);
        mScopes = (RadioGroup) findViewById(R.id.searchScope);

        mScopes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // RadioGroup.check also reports the button it unchecks and repeats the new one,
                // so only a newly checked button is passed on.
                View button = group.findViewById(checkedId);
                if (button == null || !((RadioButton) button).isChecked() || checkedId == mCheckedId) {
                    return;
                }
                mCheckedId = checkedId;
                if (!mSilent && mCheckedListener != null) {
                    mCheckedListener.onCheckedChanged(LibsynSearchView.this, checkedId);
                }
            }
        });
        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!mSilent && mQueryListener != null) {
                    mQueryListener.onQueryTextChange(LibsynSearchView.this, s.toString());
                }
            }
        });
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (mQueryListener != null && actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The listener's result tells the editor whether the action was handled.
                    return mQueryListener.onQueryTextSubmit(LibsynSearchView.this, v.getText().toString());
                }
                return false;
            }
        });
        // Starts with only the "All" scope, checked.
        setShow(null);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mCheckedListener = listener;
    }

    public void setOnQueryTextListener(OnQueryTextChangeListener listener) {
        mQueryListener = listener;
    }

    /** Rebuilds the scope buttons for show's file classes, keeping the checked scope if it stays. */
    public void setShow(Show show) {
        // Read before the buttons are removed. If none is checked, "All" is chosen again.
        RadioButton checked = (RadioButton) findViewById(mScopes.getCheckedRadioButtonId());
        CharSequence scope = checked == null ? SCOPE_ALL : checked.getText();
        mSilent = true;
        // Rebuilt buttons get fresh ids, so ids obtained before setShow no longer match.
        mScopes.removeAllViews();
        addScope(SCOPE_ALL);
        if (show != null) {
            for (String fileClass : show.getFileClasses()) {
                addScope(fileClass);
            }
        }
        // A scope the new show lacks falls back to "All".
        if (!checkScope(scope)) {
            checkScope(SCOPE_ALL);
        }
        mSilent = false;
    }

    private void addScope(String text) {
        RadioButton button = new RadioButton(getContext());
        // Unique ids let the RadioGroup tell buttons apart. A new button takes the view's current
        // enabled state.
        button.setId(View.generateViewId());
        button.setText(text);
        button.setAllCaps(true);
        button.setEnabled(isEnabled());
        mScopes.addView(button);
    }

    private boolean checkScope(CharSequence text) {
        for (int i = 0; i < mScopes.getChildCount(); i++) {
            View button = mScopes.getChildAt(i);
            // Compared with the text as set, since setAllCaps changes only its display. The match
            // is case-sensitive, and the first equal button wins.
            if (TextUtils.equals(((RadioButton) button).getText(), text)) {
                mScopes.check(button.getId());
                return true;
            }
        }
        return false;
    }

    /** Shows the list's saved scope (empty: "All") and search text without telling the listeners. */
    public void setScopeAndSearchText(String scope, String text) {
        mSilent = true;
        // An unknown scope leaves the current button checked.
        checkScope(TextUtils.isEmpty(scope) ? SCOPE_ALL : scope);
        setText(text);
        mSilent = false;
    }

    /** Checks the scope button with this text; the checked listener hears of a change. */
    public void setChecked(CharSequence text) {
        checkScope(text);
    }

    /** Sets the search text; the query listener hears of a change. */
    public void setText(String text) {
        text = text == null ? "" : text;
        // Null counts as empty. Equal text is not set again, so no change event fires and the
        // cursor stays put.
        if (!text.equals(mSearchText.getText().toString())) {
            mSearchText.setText(text);
            // Puts the cursor at the end, as after typing.
            mSearchText.setSelection(text.length());
        }
    }

    /** Hides the field and scopes but stays in place (a list header cannot be made GONE). */
    public void collapse() {
        setContentVisibility(GONE);
    }

    public void expand() {
        setContentVisibility(VISIBLE);
    }

    private void setContentVisibility(int visibility) {
        mSearchText.setVisibility(visibility);
        mScopes.setVisibility(visibility);
    }

    /** Takes the focus when the user is typing in another search header (the two are mirrored). */
    public void checkRequestFocus() {
        View focused = getRootView().findFocus();
        // Acts only when focus is in a direct child of another LibsynSearchView.
        if (focused != null && focused != mSearchText && focused.getParent() instanceof LibsynSearchView) {
            mSearchText.requestFocus();
            mSearchText.setSelection(mSearchText.length());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mSearchText.setEnabled(enabled);
        // Buttons added later get the state in addScope.
        for (int i = 0; i < mScopes.getChildCount(); i++) {
            mScopes.getChildAt(i).setEnabled(enabled);
        }
    }
}
