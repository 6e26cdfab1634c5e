/*
 * Backs an AdapterView menu from a JSON config whose "list" array holds one object per item, with
 * a title and optional icon fields, and whose optional "index" marks the current item. Each call
 * reads the array from the config again, so the config must keep that shape. JSON errors leave
 * getCount, getItem and getView as unchecked exceptions through rethrow.
 */
package guide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.sbox.leanback.catchontv.R;

import org.json.JSONObject;

public final class MainMenuListAdapter extends BaseAdapter {
    public final JSONObject menuConfig;
    public final Context context;
    public MainMenuListAdapter(Context context, JSONObject menuConfig) {
        super();
        this.context = context;
        this.menuConfig = menuConfig;
    }

    public int getCount() {
        try {
            return this.menuConfig.getJSONArray("list").length();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public Object getItem(int position) {
        try {
            return this.menuConfig.getJSONArray("list").getJSONObject(position);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Every item reports id 0, so ids cannot tell items apart.
     */
    public long getItemId(int position) {
        return 0L;
    }



    @SuppressLint({"RestrictedApi", "ResourceAsColor"})

    public View getView(int position, View view, ViewGroup parent) {

        try {
            // A recycled view is reused as it is, so every field below is set on each call,
            // including clearing the icon and hiding the current-item frame.
            if (view == null) {

                LayoutInflater inflater = LayoutInflater.from(parent != null ? parent.getContext() : null);

                // Inflated with a null root, so layout attributes on the item's root are not
                // resolved against the parent.
                view = inflater.inflate(R.layout.main_menu_item_view, null);

            }

            JSONObject item = this.menuConfig.getJSONArray("list").getJSONObject(position);

            TextView titleView = (TextView)view.findViewById(R.id.mainMenuItemLbl);
            titleView.setText(item.getString("title"));


            FrameLayout currentFrame = (FrameLayout)view.findViewById(R.id.mainItemCurrentImg);
            ImageView imageView = (ImageView) view.findViewById(R.id.mainMenuItemImg);

            // An int iconRes wins over drawResStr; with neither, the image stays cleared.
            if (item.has("iconRes")) {
                imageView.setImageResource(item.getInt("iconRes"));
            } else {
                imageView.setImageDrawable(null);

                if (item.has("drawResStr")) {

                    try {
                        String resName = "";
                        try {
                            if (!item.isNull("drawResStr")) {
                                resName = item.getString("drawResStr");
                            }
                        }
                        catch (Exception ex) {

                        }

                        // The drawable is looked up by name in a context for this app's own
                        // package, so drawResStr must name a drawable there.
                        Context extPackageContext = this.context.createPackageContext(this.context.getPackageName(), 0);
                        Resources res = extPackageContext.getResources();
                        int resId = res.getIdentifier(resName, "drawable", context.getPackageName());
                        // Any failure here, including resource id 0, is ignored and the image is
                        // left empty, not an earlier icon of a reused view.
                        imageView.setImageResource(resId);

                    } catch (Exception ex) {

                    }

                }
            }

            try {
                // Only the selected row, while the list itself has focus, gets full opacity. All
                // other rows are dimmed to 0.4, also when this check throws, for example with a
                // null parent.
                if (parent.isFocused() && view.isSelected()) {
                    titleView.setAlpha((float) 1);
                    imageView.setAlpha((float) 1);
                } else {
                    titleView.setAlpha((float) 0.4);
                    imageView.setAlpha((float) 0.4);
                }
            } catch (Exception ex) {
                titleView.setAlpha((float) 0.4);
                imageView.setAlpha((float) 0.4);
            }

            // Example: with index 2, only position 2 shows the current-item frame; without index
            // no row shows it.
            if (this.menuConfig.has("index")) {
                if (this.menuConfig.getInt("index") == position) {
                    currentFrame.setVisibility(View.VISIBLE);
                } else {
                    currentFrame.setVisibility(View.GONE);
                }
            } else {
                currentFrame.setVisibility(View.GONE);
            }

            return view;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // rethrows checked JSON exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged while
        // callers see an unchecked signature. The method never returns, and the throw at each call
        // site only satisfies the compiler's return check.
        throw (T) thrown;
    }
}
