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

/**
 * An alert dialog built from a title, a description, an optional icon and as many buttons as the
 * layout's button container has children.
 */
public final class AlertDialogFragment extends DialogFragment {
    public static final int DEFAULT_FLAGS;
    public Context context;
    public int themeResId;
    public String title;
    public String description;
    public Drawable icon;
    public final ArrayList<DialogButton> buttonList;
    public boolean cancelable;
    public boolean htmlEnabled;

    static {
        DEFAULT_FLAGS = 0;
    }

    @Override
    public int getTheme() {
        // This defaults to R.style.TransparentDialogAnim and is also used below to resolve the
        // background colour.
        return themeResId;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        return layoutInflater.inflate(R.layout.leanback_dialog_fragment, viewGroup);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        // A non-null Dialog with a window is required; otherwise these checks throw.
        Dialog dialog2 = getDialog();
        Intrinsics.checkNotNull(dialog2);
        Window window = dialog2.getWindow();
        Intrinsics.checkNotNull(window);
        window.setSoftInputMode(2);
        View findViewById = view.findViewById(R.id.dialog_container);
        Context context2 = this.context;
        Intrinsics.checkNotNull(context2);
        // The background colour is resolved against themeResId layered over the stored context.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context2, this.themeResId);
        Resources.Theme theme = contextThemeWrapper.getTheme();
        Intrinsics.checkNotNullExpressionValue(theme, "ContextThemeWrapper(mContext!!, styleRes).theme");
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(16842801, typedValue, true);
        findViewById.setBackgroundColor(typedValue.data);
        TextView textView = (TextView) view.findViewById(R.id.dialog_title);
        TextView textView2 = (TextView) view.findViewById(R.id.dialog_description);
        ImageView imageView = (ImageView) view.findViewById(R.id.dialog_icon);
        TextView textView3 = (TextView) view.findViewById(R.id.dialog_button_first);
        // The first button always gets focus and a PlayerClickListener, independent of buttonList.
        if (textView3 != null) {
            textView3.requestFocus();
        }
        if (textView3 != null) {
            textView3.setOnClickListener(new PlayerClickListener(this));
        }
        if (textView != null) {
            textView.setText(formatText(this.title));
        }
        if (textView2 != null) {
            textView2.setText(formatText(this.description));
        }
        if (imageView != null) {
            imageView.setImageDrawable(this.icon);
        }
        // description must not be null here because length() is called on it. An empty description
        // hides the view.
        if (textView2 != null) {
            boolean hasContent = true;
            if (this.description.length() <= 0) {
                hasContent = false;
            }
            textView2.setVisibility(hasContent ? View.VISIBLE : View.GONE);
        }
        // A null icon hides the image view entirely.
        if (imageView != null) {
            boolean isPresent = this.icon != null;
            imageView.setVisibility(isPresent ? View.VISIBLE : View.GONE);
        }
        ViewGroup viewGroup = (ViewGroup) view.findViewById(R.id.dialog_button_container);
        if (viewGroup != null) {
            // Buttons beyond the container's child count are dropped, and children without a
            // button keep the layout's own visibility. Each child must be a TextView. For example,
            // three buttons and two children bind only the first two.
            int min = Math.min(this.buttonList.size(), viewGroup.getChildCount());
            for (int i7 = 0; i7 < min; i7++) {
                Object obj = this.buttonList.get(i7);
                Intrinsics.checkNotNullExpressionValue(obj, "buttonList[x]");
                DialogButton dialogButton = (DialogButton) obj;
                int i8 = i7;
                Intrinsics.checkNotNullParameter(viewGroup, "<this>");
                View childAt = viewGroup.getChildAt(i8);
                if (childAt == null) {
                    throw new IndexOutOfBoundsException("Index: " + i8 + ", Size: " + viewGroup.getChildCount());
                }
                TextView textView4 = (TextView) childAt;
                textView4.setText(dialogButton.text);
                // 0 is View.VISIBLE.
                textView4.setVisibility(0);
                textView4.setOnClickListener(new DialogButtonClickListener(dialogButton, this));
            }
        }
    }

    /**
     * Null resource ids leave the title and description empty and the icon null. context2 must be
     * non-null when a title id is given.
     */
    public AlertDialogFragment(Context context2, Integer num, Integer num2, Integer num3) {
        this.themeResId = R.style.TransparentDialogAnim;
        this.title = "";
        this.description = "";
        this.buttonList = new ArrayList<>();
        this.cancelable = true;
        this.htmlEnabled = true;
        this.context = context2;
        if (num != null) {
            String string = context2.getString(num.intValue());
            Intrinsics.checkNotNullExpressionValue(string, "mContext!!.getString(titleRes)");
            this.title = string;
        } else {
            this.title = "";
        }
        if (num2 != null) {
            Context context4 = this.context;
            Intrinsics.checkNotNull(context4);
            String string2 = context4.getString(num2.intValue());
            Intrinsics.checkNotNullExpressionValue(string2, "mContext!!.getString(descRes)");
            this.description = string2;
        } else {
            this.description = "";
        }
        if (num3 != null) {
            Context context5 = this.context;
            Intrinsics.checkNotNull(context5);
            int intValue = num3.intValue();
            this.icon = ContextCompat.getDrawable(context5, intValue);
        }
    }

    /**
     * The strings are stored as given, so a null description later fails in onViewCreated.
     */
    public AlertDialogFragment(Context context2, String str, String str2, Drawable drawable) {
        this.themeResId = R.style.TransparentDialogAnim;
        this.title = "";
        this.description = "";
        this.buttonList = new ArrayList<>();
        this.cancelable = true;
        this.htmlEnabled = true;
        this.context = context2;
        this.title = str;
        this.description = str2;
        this.icon = drawable;
    }

    public static final class DialogButton {
        public final DialogInterface.OnClickListener listener;
        public final String text;

        public DialogButton(String str, DialogInterface.OnClickListener onClickListener) {
            this.text = str;
            this.listener = onClickListener;
        }
    }

    /**
     * Buttons bind to container children in the order they are added, and only if added before
     * onViewCreated runs. A non-null context is required.
     */
    public final void addButton(int i7, DialogInterface.OnClickListener onClickListener) {
        Context context2 = this.context;
        Intrinsics.checkNotNull(context2);
        String string = context2.getString(i7);
        Intrinsics.checkNotNullExpressionValue(string, "mContext!!.getString(textId)");
        this.buttonList.add(new DialogButton(string, onClickListener));
    }

    public final void show(FragmentManager fragmentManager) {
        // The fragment is shown with a null tag.
        super.show(fragmentManager, (String) null);
    }

    public final Spanned formatText(String str) {
        Spanned spanned;
        // With htmlEnabled, markup in the title and description is parsed; otherwise the text is
        // shown literally.
        if (this.htmlEnabled) {
            int sdkInt = Build.VERSION.SDK_INT;
            // API 24 and above takes the flags overload; older versions fall back to the
            // single-argument form.
            if (sdkInt >= 24) {
                spanned = Html.fromHtml(str, 63);
            } else if (sdkInt >= 24) {
                spanned = HtmlCompat.fromHtml(str, 0);
            } else {
                spanned = Html.fromHtml(str);
            }
            Intrinsics.checkNotNullExpressionValue(spanned, "{\n            if (androi…)\n            }\n        }");
            return spanned;
        }
        return new SpannableString(str);
    }
}
