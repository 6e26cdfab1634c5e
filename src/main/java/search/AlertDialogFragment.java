/*
 * Shows a dialog with a title, a description, an icon and button labels, which come either from
 * resource ids or from given values. Both constructors set the same defaults first. Callers add
 * buttons with addButton before show. onViewCreated then fills the inflated layout from the stored
 * fields, colours the container from the theme in themeResId, and wires each button to a
 * DialogButtonClickListener. formatText turns the title and description into styled text, and the
 * button listener reads cancelable to decide whether a click also dismisses the dialog.
 */
package search;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import app.sbox.leanback.catchontv.R;
import app.livetv.guide.PlayerClickListener;
import kotlin.jvm.internal.Intrinsics;

public final class AlertDialogFragment extends DialogFragment {
    public static final int DEFAULT_FLAGS;
    public Context context;
    /**
     * getTheme returns this style, and onViewCreated wraps it to read the container background.
     * Both constructors set it to R.style.TransparentDialogAnim.
     */
    public int themeResId;
    public String title;
    public String description;
    public Drawable icon;
    /**
     * addButton fills this list. onViewCreated shows only as many entries as the button container
     * has children.
     */
    public final ArrayList<DialogButton> buttonList;
    /**
     * DialogButtonClickListener reads this: when true, a button click dismisses the fragment after
     * the button's listener has run.
     */
    public boolean cancelable;
    /**
     * When true, formatText parses the title and description as HTML; otherwise they are shown as
     * plain text.
     */
    public boolean htmlEnabled;

    static {
        DEFAULT_FLAGS = 0;
    }

    @Override
    public int getTheme() {
        // DialogFragment applies this style when it builds its dialog, so themeResId must be set
        // before the dialog is created.
        return themeResId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        return inflater.inflate(R.layout.leanback_dialog_fragment, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        // The dialog and its window must already exist at this point; each null check throws
        // instead of going on.
        Dialog dialog = getDialog();
        Intrinsics.checkNotNull(dialog);
        Window window = dialog.getWindow();
        Intrinsics.checkNotNull(window);
        window.setSoftInputMode(2);
        View dialogContainer = view.findViewById(R.id.dialog_container);
        // The background colour comes from a theme built on the stored context plus themeResId, so
        // context must be non-null by the time the view is created.
        Context context = this.context;
        Intrinsics.checkNotNull(context);
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, this.themeResId);
        Resources.Theme theme = contextThemeWrapper.getTheme();
        Intrinsics.checkNotNullExpressionValue(theme, "ContextThemeWrapper(mContext!!, styleRes).theme");
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(16842801, typedValue, true);
        dialogContainer.setBackgroundColor(typedValue.data);
        TextView titleView = (TextView) view.findViewById(R.id.dialog_title);
        TextView descriptionView = (TextView) view.findViewById(R.id.dialog_description);
        ImageView iconView = (ImageView) view.findViewById(R.id.dialog_icon);
        TextView firstButton = (TextView) view.findViewById(R.id.dialog_button_first);
        // The first button takes focus when the view is built, so key navigation starts there.
        if (firstButton != null) {
            firstButton.requestFocus();
        }
        if (firstButton != null) {
            firstButton.setOnClickListener(new PlayerClickListener(this));
        }
        if (titleView != null) {
            titleView.setText(formatText(this.title));
        }
        if (descriptionView != null) {
            descriptionView.setText(formatText(this.description));
        }
        if (iconView != null) {
            iconView.setImageDrawable(this.icon);
        }
        // An empty description hides its view with View.GONE, so it takes no layout space.
        // description is expected to be non-null here.
        if (descriptionView != null) {
            boolean hasContent = true;
            if (this.description.length() <= 0) {
                hasContent = false;
            }
            descriptionView.setVisibility(hasContent ? View.VISIBLE : View.GONE);
        }
        // A null icon also collapses its view with View.GONE.
        if (iconView != null) {
            boolean isPresent = this.icon != null;
            iconView.setVisibility(isPresent ? View.VISIBLE : View.GONE);
        }
        ViewGroup buttonContainer = (ViewGroup) view.findViewById(R.id.dialog_button_container);
        if (buttonContainer != null) {
            // Buttons are matched to container children by index, and any extras on either side
            // are ignored. For example, with three buttons and two children only the first two
            // buttons appear. Children with no button keep the visibility the layout gives them.
            int count = Math.min(this.buttonList.size(), buttonContainer.getChildCount());
            for (int i = 0; i < count; i++) {
                Object item = this.buttonList.get(i);
                Intrinsics.checkNotNullExpressionValue(item, "buttonList[x]");
                DialogButton dialogButton = (DialogButton) item;
                int index = i;
                Intrinsics.checkNotNullParameter(buttonContainer, "<this>");
                View child = buttonContainer.getChildAt(index);
                if (child == null) {
                    throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + buttonContainer.getChildCount());
                }
                TextView buttonView = (TextView) child;
                buttonView.setText(dialogButton.text);
                buttonView.setVisibility(View.VISIBLE);
                // Each click runs that button's own listener and then dismisses the dialog when
                // cancelable is set.
                buttonView.setOnClickListener(new DialogButtonClickListener(dialogButton, this));
            }
        }
    }

    /**
     * Null resource ids leave the title and description empty and the icon null. context must be
     * non-null when a title id is given.
     */
    public AlertDialogFragment(Context context, Integer titleRes, Integer descriptionRes, Integer iconRes) {
        this.themeResId = R.style.TransparentDialogAnim;
        this.title = "";
        this.description = "";
        this.buttonList = new ArrayList<>();
        this.cancelable = true;
        this.htmlEnabled = true;
        this.context = context;
        // getString resolves the text at construction time, so an id that does not resolve throws
        // here and not when the dialog is shown.
        if (titleRes != null) {
            String titleText = context.getString(titleRes.intValue());
            Intrinsics.checkNotNullExpressionValue(titleText, "mContext!!.getString(titleRes)");
            this.title = titleText;
        } else {
            this.title = "";
        }
        if (descriptionRes != null) {
            Context savedContext = this.context;
            Intrinsics.checkNotNull(savedContext);
            String descriptionText = savedContext.getString(descriptionRes.intValue());
            Intrinsics.checkNotNullExpressionValue(descriptionText, "mContext!!.getString(descRes)");
            this.description = descriptionText;
        } else {
            this.description = "";
        }
        // When iconRes is null the icon stays null, which hides the icon view in onViewCreated.
        if (iconRes != null) {
            Context savedContext = this.context;
            Intrinsics.checkNotNull(savedContext);
            int intValue = iconRes.intValue();
            this.icon = ContextCompat.getDrawable(savedContext, intValue);
        }
    }

    /**
     * Values are stored as given, so the title and description may carry HTML markup that
     * formatText parses while htmlEnabled is true.
     */
    public AlertDialogFragment(Context context, String title, String description, Drawable icon) {
        this.themeResId = R.style.TransparentDialogAnim;
        this.title = "";
        this.description = "";
        this.buttonList = new ArrayList<>();
        this.cancelable = true;
        this.htmlEnabled = true;
        this.context = context;
        this.title = title;
        this.description = description;
        this.icon = icon;
    }

    /**
     * One button's label and its click listener. A null listener means a click only dismisses, and
     * only when cancelable is set.
     */
    public static final class DialogButton {
        public final DialogInterface.OnClickListener listener;
        public final String text;

        public DialogButton(String text, DialogInterface.OnClickListener listener) {
            this.text = text;
            this.listener = listener;
        }
    }

    /**
     * The label is resolved right away, so context must be set. Call this before the view is
     * created, because onViewCreated reads buttonList only once.
     */
    public final void addButton(int textRes, DialogInterface.OnClickListener onClickListener) {
        Context context = this.context;
        Intrinsics.checkNotNull(context);
        String text = context.getString(textRes);
        Intrinsics.checkNotNullExpressionValue(text, "mContext!!.getString(textId)");
        this.buttonList.add(new DialogButton(text, onClickListener));
    }

    public final void show(FragmentManager fragmentManager) {
        // The fragment is shown with a null tag, so it cannot be looked up by tag afterwards.
        super.show(fragmentManager, (String) null);
    }

    public final Spanned formatText(String text) {
        Spanned spanned;
        // The branch depends on the SDK level: API 24 and up use Html.fromHtml with a flags
        // argument, and lower levels use the single-argument form.
        if (this.htmlEnabled) {
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt >= 24) {
                spanned = Html.fromHtml(text, 63);
            } else if (sdkInt >= 24) {
                spanned = HtmlCompat.fromHtml(text, 0);
            } else {
                spanned = Html.fromHtml(text);
            }
            Intrinsics.checkNotNullExpressionValue(spanned, "{\n            if (androi…)\n            }\n        }");
            return spanned;
        }
        // Without HTML, the raw string is wrapped as it is, so markup such as <b> appears as
        // literal text.
        return new SpannableString(text);
    }
}
