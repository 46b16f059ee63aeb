package com.brivevio.caster.ui.views;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.util.ScreenUtils;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.ui.util.BackHandleEditText;
import android.animation.AnimatorListenerAdapter;

/**
 * A detached Edit Text stack which contains an embedded {@link BackHandleEditText}
 * and an {@link IconView} which is positioned next to it.
 * <p/>
 * This stack also contains a validator; an error icon fades in when a user
 * does not put in valid input.
 * <p/>
 * See {@link Validator} for specifics.
 * <p/>
 */
public class ValidatorEditText extends RelativeLayout {

    /**
     * the static port limiting validator which is pretty strict.
     * <p/>
     * This will be used to check against ports from 1 up to 65535
     */
    public static final Validator PORT_VALIDATOR = new Validator() {

        @Override
        public boolean isValid(@NonNull final String string) {
            // Empty or unparseable input counts as used and fails, while a parsed number returns
            // its range check directly. For example "0" and "65536" fail, "65535" and "+80" pass,
            // and " 80" fails because parseInt does not trim.
            int used = 0;
            if (string.length() > 0) {
                try {
                    int port = Integer.parseInt(string);
                    return (port > 0 && port < 65536);
                } catch (Exception e) {
                    used += 1;
                }
            } else {
                used += 1;
            }
            return used <= 0;
        }
    };

    /**
     * A validator which allows pretty much anything
     * to pass through as valid
     */
    public static final Validator DEFAULT_VALIDATOR = new Validator() {

        @Override
        public boolean isValid(@NonNull final String string) {
            return true;
        }
    };

    /**
     * A validator which ensures that the user has inputted
     * a non-empty value.
     * However please note this is not a full host validator
     */
    public static final Validator HOST_VALIDATOR = new Validator() {

        @Override
        public boolean isValid(@NonNull final String string) {
            // Only an empty string is rejected, so whitespace-only input passes.
            return string.length() > 0;
        }
    };
    private final IconView invalidIcon;
    private final BackHandleEditText editText;
    private final AnimationConfig.Timings ANIM;
    // default implementation
    private Validator validator = ValidatorEditText.DEFAULT_VALIDATOR;

    /**
     * core class constructor
     *
     * @param context  - the parent activity
     * @param attrs    - attributes
     * @param defStyle - the style to apply
     */
    public ValidatorEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final Resources resources = context.getResources();
        // In layout preview ANIM stays null, and validate then takes the non-animated path.
        if (!this.isInEditMode()) {
            ANIM = AnimationConfig.getInstance().getTimings();
        } else {
            ANIM = null;
        }

        // Built from this view's attrs so XML attributes reach the embedded field. Its id is
        // cleared below so it does not repeat this layout's id.
        editText = new BackHandleEditText(context, attrs);
        editText.setMaxLines(1);
        editText.setSingleLine(true);
        editText.setTextColor(ViewUtils.resolveColor(resources, R.color.primary_text));
        editText.setId(NO_ID);
        editText.setLayoutParams(new RecyclerView.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        invalidIcon = new IconView(context);
        final int width = ScreenUtils.dpToPx(resources, 24);
        final RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(width, width);
        // editText spans the full width and the icon is added after it, so the icon draws over the
        // end of the field.
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        invalidIcon.setVectorIcon(R.drawable.vector_error, ViewUtils.resolveColor(resources, R.color.primary_red));
        invalidIcon.setLayoutParams(iconParams);
        invalidIcon.setVisibility(GONE);

        this.addView(editText);
        this.addView(invalidIcon);
    }

    /**
     * View constructor inflater
     *
     * @param context the inflating activity
     */
    public ValidatorEditText(final Context context) {
        this(context, null);
    }

    /**
     * View constructor inflater override
     *
     * @param context the inflating activity
     * @param attrs   the attributes for this view
     */
    public ValidatorEditText(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * ensures that the enabled state of this editable
     * is set on the embedded {@link #editText}
     *
     * @param enabled whether the view is providing interaction
     */
    @Override
    public void setEnabled(final boolean enabled) {
        // Only the embedded field changes, and this layout's own enabled state stays as it was.
        this.editText.setEnabled(enabled);
    }

    /**
     * since we want this to appear like an extension of an edit text
     * we are going to set the input type of the {@link #editText}
     *
     * @param inputType the android.text.InputType
     */
    public void setInputType(final int inputType) {
        this.editText.setInputType(inputType);
    }

    @Override
    public void setFocusable(final boolean focusable) {
        // As with setEnabled, only the embedded field's focusability changes.
        editText.setFocusable(focusable);
    }

    /**
     * Sets the text of the embedded {@link #editText}
     *
     * @param data string to supply to {@link #editText}
     */
    public void setText(final String data) {
        editText.setText(data);
    }

    /**
     * Gets the text of the embedded {@link #editText}
     *
     * @return the current value of {@link #editText} as a string
     */
    public String getText() {
        return editText.getText().toString();
    }

    /**
     * Sets the validator for this
     * implementation of the validator edit text
     *
     * @param newValidator the new validator
     */
    public void setValidator(@NonNull final Validator newValidator) {
        // isValid still copes with a null validator by passing everything.
        validator = newValidator;
    }

    /**
     * Tests the validity of the string against the
     * {@link Validator} and fades in the {@link #invalidIcon}
     * for a set number of milliseconds if the test fails.
     *
     * @return false if the string does not pass the validator
     */
    public boolean validate() {
        final boolean isValid = isValid();
        if (!isValid) {
            if (ANIM != null && ANIM.isEnabled()) {
                invalidIcon.setVisibility(VISIBLE);
                invalidIcon.setAlpha(0f);

                invalidIcon.animate()
                        .alpha(1f)
                        .setDuration(ANIM.shortDuration)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setListener(new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationEnd(final Animator animation) {
                                // The hide timer starts when the fade-in ends, so the icon shows
                                // for about shortDuration plus 1500 ms before fading out.
                                setHideTimeout();
                            }
                        })
                        .start();
            } else {
                invalidIcon.setVisibility(VISIBLE);
                setHideTimeout();
            }
        }
        return isValid;
    }

    /**
     * Hides the {@link #invalidIcon} again after a delay.
     */
    private void setHideTimeout() {
        // new Handler() binds to the calling thread's Looper, so validate must run on a Looper
        // thread such as the main thread. Each failed validate posts its own runnable, so an
        // earlier timer can hide the icon of a later failure early.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (invalidIcon != null) {
                    if (ANIM != null && ANIM.isEnabled()) {
                        // setListener(null) drops the fade-in listener the animator still holds.
                        // Without it, the end of this fade-out would call setHideTimeout again and
                        // repeat forever. The icon ends at alpha 0 but stays VISIBLE.
                        invalidIcon.animate()
                                .alpha(0f)
                                .setDuration(ANIM.shortDuration)
                                .setListener(null)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                                .start();
                    } else {
                        // Without animation the icon is removed with GONE rather than faded.
                        invalidIcon.setVisibility(GONE);
                    }
                }
            }
        }, 1500L);
    }

    /**
     * sets the on editor action listener for when the
     * keyboard is enabled and the user presses enter
     *
     * @param actionListener input listener
     */
    public void setOnEditorActionListener(final TextView.OnEditorActionListener actionListener) {
        editText.setOnEditorActionListener(actionListener);
    }

    /**
     * Tests the validity of the string against the
     * {@link Validator} and returns true if it passes
     *
     * @return true if its valid
     */
    public boolean isValid() {
        // A null validator passes everything. With no editText the validator is handed an empty
        // string.
        final boolean valid = (validator == null || validator.isValid((editText != null) ? editText.getText().toString() : ""));
        return valid;
    }

    /**
     * Core validation interface used to test the input
     * when passed to {@link ValidatorEditText#setValidator(Validator)}.
     */
    public interface Validator {

        /**
         * tests the input string for a specified result
         * set within the specific implementation
         *
         * @param value the supplied value which is to be tested
         * @return true if the value passes the test
         */
        boolean isValid(@NonNull final String value);
    }
}
