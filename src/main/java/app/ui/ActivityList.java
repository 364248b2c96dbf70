/*
 * Adapter for a RecyclerView grid in which each GridEntry becomes a card with a square thumbnail
 * over a title of at most two lines. onCreateViewHolder builds an empty card for each holder, and
 * onBindViewHolder fills it. Binding uses the book fields when the entry has a book and the
 * picture fields otherwise, and installs a click action that carries the entry. The activity
 * supplies layout helpers, localized copy, content lookup and image loading.
 */
package app.ui;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.CommonUtils;

import com.briletra.app.MainActivity;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The library grid: a card for each book or picture, showing its thumbnail and title.
 */
public final class ActivityList extends RecyclerView.Adapter<LinearLayoutHolder> {

    public final MainActivity activity;

    /**
     * Raw list expected to hold GridEntry objects, each cast in onBindViewHolder.
     */
    public final ArrayList items;

    public ActivityList(MainActivity mainActivity, ArrayList arrayList) {
        this.activity = mainActivity;
        this.items = arrayList;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public LinearLayoutHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout card = activity.createColumn(true);
        int padding = CommonUtils.dpToPx(activity, 8);
        // The top and right insets are twice the left and bottom ones, because each adds another
        // dpToPx(8) to padding.
        card.setPadding(padding, padding + CommonUtils.dpToPx(activity, 8), padding + CommonUtils.dpToPx(activity, 8), padding);
        card.setFocusable(true);
        ImageView image = new SquareImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        card.addView(image, new LinearLayout.LayoutParams(-1, -2));
        TextView title = activity.createLabel("", 15.0f, true);
        title.setGravity(17);
        title.setMaxLines(2);
        card.addView(title, MainActivity.linearParams(activity, 0, 44, 3));
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(-1, -2);
        params.setMargins(padding, padding, padding, padding);
        card.setLayoutParams(params);
        return new LinearLayoutHolder(card);
    }

    @Override
    public void onBindViewHolder(LinearLayoutHolder holder, int position) {
        try {
            // For a book entry, the thumbnail comes from the picture found for the book's first
            // artwork id, not from entry.picture. Checked JSON failures are rethrown as
            // IllegalStateException at the end.
            GridEntry entry = (GridEntry) items.get(position);
            JSONObject book = entry.book;
            PictureInfo picture = entry.picture;
            String id;
            String title;
            if (book != null) {
                id = "book." + book.getString("id");
                title = activity.getCopy().localizedText(book.getJSONObject("title"));
                String first = book.getJSONArray("artworkIds").optString(0);
                picture = activity.getContent().content.findPicture(first);
            } else {
                id = "picture." + picture.getId();
                title = activity.getCopy().localizedText(picture.json.getJSONObject("title"));
            }
            LinearLayout card = holder.view;
            // The tag is "book.<id>" or "picture.<id>", so a book and a picture that share an id
            // still get distinct tags.
            card.setTag(id);
            card.setContentDescription(title);
            card.setBackground(new SelectionFrameDrawable(activity, false, book != null, true));
            // Book cards pass a null picture and picture cards a null book, so the action receives
            // only one of the two.
            card.setOnClickListener(new ClickAction(book, activity, book != null ? null : picture, entry, 1));
            ImageView image = (ImageView) card.getChildAt(0);
            if (picture != null) {
                activity.loadImageInto(image, picture.getThumbnailUrl(), 384);
            } else {
                // When no picture resolves, the image's tag is cleared and the bundled library
                // bitmap is shown instead.
                image.setTag(null);
                image.setImageBitmap(activity.assets.bitmap("library"));
            }
            ((TextView) card.getChildAt(1)).setText(title);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
