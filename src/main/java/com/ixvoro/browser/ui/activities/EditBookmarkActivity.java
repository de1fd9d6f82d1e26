/*
 * Shows a dialog-styled form for adding a new bookmark or editing an existing one, filled from
 * intent extras that carry a title, a URL and a row id. The OK listener first checks that both
 * fields are non-empty. It then asks BookmarksProviderWrapper whether the trimmed URL or the
 * trimmed title already exists for the row id. A URL clash only shows a notice, a title clash asks
 * for confirmation, and no clash saves at once. Saving goes through setAsBookmark, which writes
 * through the provider wrapper and signals MainActivity's handler, after which the activity
 * returns RESULT_OK and finishes.
 */
package com.ixvoro.browser.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoro.browser.R;
import com.ixvoro.browser.providers.BookmarksProviderWrapper;

public class EditBookmarkActivity extends Activity {
    private EditText mTitleEditText;
    private EditText mUrlEditText;
    private TextView mCancelButton;
    private TextView mOkButton;
    /**
     * Kept as a field so onConfigurationChanged can resize the same window that onCreate sized.
     */
    private Window window;

    /**
     * Holds the most recently built warning dialog, and each button listener reads it at click
     * time. This works because builder.create() assigns it before show() makes the buttons
     * reachable; each new warning replaces the previous reference.
     */
    AlertDialog dialog = null;
    /**
     * The rowId of this bookmark in the database table. Passed in through the
     * intent extras; -1 for a new bookmark.
     */
    private int mRowId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        window = getWindow();
        // requestFeature must run before setContentView, otherwise the framework throws. The icon
        // drawable is set only after the feature is requested and the content is in place.
        window.requestFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.edit_bookmark_activity);
        window.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_input_add);

        // Integer arithmetic divides before multiplying, so a 1080-pixel-wide screen gives 1080 /
        // 5 = 216, times 4 = 864 pixels. A 1083-pixel screen also gives 864. The height wraps the
        // content.
        int winWidth = getResources().getDisplayMetrics().widthPixels / 5 * 4;
        int winHeight = LayoutParams.WRAP_CONTENT;
        window.setLayout(winWidth, winHeight);
        mTitleEditText = (EditText) findViewById(R.id.EditBookmarkActivity_TitleValue);
        mUrlEditText = (EditText) findViewById(R.id.EditBookmarkActivity_UrlValue);
        mCancelButton = (TextView) findViewById(R.id.EditBookmarkActivity_BtnCancel);
        mOkButton = (TextView) findViewById(R.id.EditBookmarkActivity_BtnOk);

        // Extras are optional. With no bundle, both fields stay empty, no URL hint is set and
        // mRowId keeps -1, so the form behaves as an add.
        Bundle bundle = getIntent().getExtras();
        String title = bundle != null ? bundle.getString("EXTRA_ID_BOOKMARK_TITLE") : null;
        String url = bundle != null ? bundle.getString("EXTRA_ID_BOOKMARK_URL") : null;

        if (bundle != null) {
            if (!TextUtils.isEmpty(title)) {
                mTitleEditText.setText(title);
            }
            if (!TextUtils.isEmpty(url)) {
                mUrlEditText.setText(url);
            } else {
                // The hint appears only when extras exist but carry no URL. An empty or null title
                // simply leaves the title field blank.
                mUrlEditText.setHint("http://");
            }
            // Bundle.getInt returns 0 when the key is absent, so a caller that passes extras must
            // pass -1 explicitly here for the add path to be taken.
            mRowId = bundle.getInt("EXTRA_ID_BOOKMARK_ID");
        }

        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Length is checked before text, and neither field is trimmed here. Input made
                // only of spaces therefore passes this check, even though the later lookups use
                // the trimmed text.
                if ((mTitleEditText.length() != 0) && (mTitleEditText.getText() != null)) {
                    if ((mUrlEditText.length() != 0) && (mUrlEditText.getText() != null)) {
                        // Edit existing bookmark
                        if (mRowId != -1) {
                            // A URL match only shows a notice whose single button dismisses it.
                            // Nothing is saved and the form stays open so the URL can be changed.
                            // The trimmed URL is looked up together with mRowId.
                            if (BookmarksProviderWrapper.checkBookmarkIsExist(getContentResolver(), mUrlEditText
                                    .getText().toString().trim(), mRowId)) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(EditBookmarkActivity.this);
                                View view = View.inflate(EditBookmarkActivity.this, R.layout.dialog_ensure, null);
                                builder.setView(view);
                                TextView title = (TextView) view.findViewById(R.id.title);
                                TextView content=(TextView)view.findViewById(R.id.content);
                                TextView ensuer = (TextView) view.findViewById(R.id.tv_ensure);

                                title.setText(R.string.lk_hint);
                                content.setText(getResources().getString(
                                        R.string.BookmarksListActivity_RepeatAdd));

                                ensuer.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog = builder.create();
                                // Setting the view again on the created dialog, with zero spacing
                                // on all four sides, places the custom layout without the default
                                // padding around it.
                                dialog.setView(view, 0, 0, 0, 0);
                                dialog.show();
                                // The keyboard is hidden right after the notice is shown, while
                                // the form underneath stays open.
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(mUrlEditText.getWindowToken(), 0);

                            } else {
                                // Reached only when the URL is free. A title match asks for
                                // confirmation instead of blocking, using the wording for a
                                // modification.
                                if (BookmarksProviderWrapper.checkBookmarkIsExistByName(getContentResolver(),
                                        mTitleEditText.getText().toString().trim(), mRowId)) {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(EditBookmarkActivity.this);
                                    View view = View.inflate(EditBookmarkActivity.this, R.layout.deletewebdialog, null);
                                    builder.setView(view);
                                    TextView ensure = (TextView) view.findViewById(R.id.tv_ensure);
                                    TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
                                    TextView title = (TextView) view.findViewById(R.id.title);
                                    TextView content=(TextView)view.findViewById(R.id.content);

                                    title.setText(R.string.lk_hint);
                                    content.setText(R.string.bookmark_exist_modify);

                                    // Confirming saves anyway and follows the same finish sequence
                                    // as the no-clash branch below. Cancelling only dismisses,
                                    // leaving the form open for edits.
                                    ensure.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            setAsBookmark();
                                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(mUrlEditText.getWindowToken(), 0);
                                            setResult(Activity.RESULT_OK);
                                            // The literal 0 is the value of Toast.LENGTH_SHORT, so
                                            // this is a short toast.
                                            Toast.makeText(EditBookmarkActivity.this, R.string.modify_success, 0).show();
                                            finish();
                                        }
                                    });
                                    cancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(mUrlEditText.getWindowToken(), 0);
                                        }
                                    });
                                    dialog = builder.create();
                                    dialog.setView(view, 0, 0, 0, 0);
                                    dialog.show();
                                } else {
                                    // The write and the handler message happen before setResult
                                    // and finish, so the caller receives RESULT_OK only after
                                    // setAsBookmark has returned.
                                    setAsBookmark();
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(mUrlEditText.getWindowToken(), 0);
                                    setResult(Activity.RESULT_OK);
                                    Toast.makeText(EditBookmarkActivity.this, R.string.modify_success, 0).show();
                                    finish();
                                }
                            }
                        }
                        // Add new bookmark
                        else {
                            // The add path runs the same two checks in the same order as the edit
                            // path, with mRowId at -1. Only the confirmation text and the success
                            // toast differ.
                            if (BookmarksProviderWrapper.checkBookmarkIsExist(getContentResolver(), mUrlEditText
                                    .getText().toString().trim(), mRowId)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(EditBookmarkActivity.this);
                                View view = View.inflate(EditBookmarkActivity.this, R.layout.dialog_ensure, null);
                                builder.setView(view);
                                TextView title = (TextView) view.findViewById(R.id.title);
                                TextView content=(TextView)view.findViewById(R.id.content);
                                TextView ensuer = (TextView) view.findViewById(R.id.tv_ensure);

                                title.setText(R.string.lk_hint);
                                content.setText(getResources().getString(
                                        R.string.BookmarksListActivity_RepeatAdd));

                                ensuer.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog = builder.create();
                                dialog.setView(view, 0, 0, 0, 0);
                                dialog.show();
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(mUrlEditText.getWindowToken(), 0);
                            }
                            // 书签名字存在
                            else if (BookmarksProviderWrapper.checkBookmarkIsExistByName(getContentResolver(),
                                    mTitleEditText.getText().toString().trim(), mRowId)) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(EditBookmarkActivity.this);
                                View view = View.inflate(EditBookmarkActivity.this, R.layout.deletewebdialog, null);
                                builder.setView(view);
                                TextView ensure = (TextView) view.findViewById(R.id.tv_ensure);
                                TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
                                TextView title = (TextView) view.findViewById(R.id.title);
                                TextView content=(TextView)view.findViewById(R.id.content);

                                title.setText(R.string.lk_hint);
                                content.setText(R.string.bookmark_exist);

                                // Confirming saves despite the duplicate title and reports add
                                // success rather than modify success.
                                ensure.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        setAsBookmark();
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(mUrlEditText.getWindowToken(), 0);
                                        setResult(Activity.RESULT_OK);
                                        Toast.makeText(EditBookmarkActivity.this, R.string.add_success, 0).show();
                                        finish();
                                    }
                                });
                                cancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(mUrlEditText.getWindowToken(), 0);
                                    }
                                });
                                dialog = builder.create();
                                dialog.setView(view, 0, 0, 0, 0);
                                dialog.show();
                            } else {
                                // With neither the URL nor the title found, the bookmark is saved
                                // straight away with no dialog.
                                setAsBookmark();
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(mUrlEditText.getWindowToken(), 0);
                                setResult(Activity.RESULT_OK);
                                Toast.makeText(EditBookmarkActivity.this, R.string.add_success, 0).show();
                                finish();
                            }
                        }
                    } else {
                        // The URL is validated only after the title passes, so an empty form
                        // reports the missing title first.
                        Toast.makeText(EditBookmarkActivity.this, R.string.enter_bookmark_url, Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    Toast.makeText(EditBookmarkActivity.this, R.string.enter_bookmark_name, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel writes nothing to the provider. It hides the keyboard and returns
                // RESULT_CANCELED to the caller.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mUrlEditText.getWindowToken(), 0);
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // New bookmark
        if (mRowId == -1) {
            // Only the add case sets a title here; an edit keeps whatever title the window already
            // has.
            setTitle(R.string.EditBookmarkActivity_TitleAdd);
        }
    }

    /**
     * Sets the bookmark information to the content provider.
     */
    private void setAsBookmark() {

        // Record the update
        BookmarksProviderWrapper.setAsBookmark(getContentResolver(), mRowId,
                mTitleEditText.getText().toString(), mUrlEditText.getText().toString(), true);
        // Posts an empty message with what set to 0 to the Handler held in MainActivity's static
        // field; that field must be non-null when this runs or the call throws. The stored text is
        // the raw field content, untrimmed, while the duplicate checks compared trimmed text, so
        // leading and trailing spaces are saved as typed.
        MainActivity.mBookmarkHandler.sendEmptyMessage(0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes the width with a two-thirds ratio rather than the four-fifths used in
        // onCreate. A 1080-pixel width gives 1080 / 3 = 360, times 2 = 720 pixels, with the same
        // divide-first truncation.
        int winWidth = getResources().getDisplayMetrics().widthPixels / 3 * 2;
        int winHeight = LayoutParams.WRAP_CONTENT;
        window.setLayout(winWidth, winHeight);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focus and the soft keyboard are deferred by 50 ms so they run after the resumed window
        // has been laid out. showSoftInput generally has no effect on a view that cannot yet take
        // focus.
        mTitleEditText.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Both focus flags are set before requestFocus, because requestFocus fails on a
                // view that is not focusable.
                mTitleEditText.setFocusable(true);
                mTitleEditText.setFocusableInTouchMode(true);
                mTitleEditText.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) mTitleEditText.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mTitleEditText, 0);
            }
        }, 50);
    }
}
