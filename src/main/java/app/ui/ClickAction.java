/*
 * Handles two kinds of click, picked by type. Type 0 checks a recovery code typed into a dialog.
 * If its length fits, it starts a RecoveryTask on the StripeEntitlementManager's executor and
 * blocks repeat submits. Any other type opens a grid entry: a book JSON object opens the book
 * screen at the page last seen, and a picture opens only if the catalog allows it; otherwise a
 * grown-up gate is requested. Checked exceptions from either handler are rethrown unchanged.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import app.util.CommonUtils;

import com.briletra.app.MainActivity;
import com.briletra.app.R;

import checks.Checks;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ClickAction implements View.OnClickListener {
    public final int type;
    public final Object first;
    /**
     * Typed as KeyEvent.Callback because it holds an EditText for type 0 and a MainActivity
     * otherwise; both implement that interface.
     */
    public final KeyEvent.Callback second;
    /**
     * The AlertDialog for type 0, or a PictureInfo that may be null otherwise.
     */
    public final Object third;
    public final Object fourth;

    public ClickAction(Object obj, KeyEvent.Callback callback, Object obj2, Object obj3, int i) {
        this.type = i;
        this.first = obj;
        this.second = callback;
        this.third = obj2;
        this.fourth = obj3;
    }

    public final void onClick(View view) {
        try {
            switch (this.type) {
                case 0:
                    StripeEntitlementManager stripeEntitlementManager = (StripeEntitlementManager) this.first;
                    EditText editText = (EditText) this.second;
                    final AlertDialog dialog = (AlertDialog) this.third;
                    final Activity activity = (Activity) this.fourth;
                    // While a recovery request is pending, further clicks do nothing. The pending
                    // flag and the disabled positive button (-1) together keep a second request
                    // from starting.
                    if (!stripeEntitlementManager.pending) {
                        String input = editText.getText().toString();
                        StringBuilder builder = new StringBuilder();
                        // Whitespace is stripped anywhere in the input, so a code pasted across
                        // lines counts only its other characters: 72 characters plus 3 spaces has
                        // length 72.
                        for (int i = 0; i < input.length(); i++) {
                            char charAt = input.charAt(i);
                            if (!CommonUtils.isWhitespaceChar(charAt)) {
                                builder.append(charAt);
                            }
                        }
                        String code = builder.toString();
                        // Accepted lengths are 70 through 512; any other length only shows an
                        // error on the field.
                        if (70 <= code.length() && code.length() < 513) {
                            stripeEntitlementManager.pending = true;
                            dialog.getButton(-1).setEnabled(false);
                            stripeEntitlementManager.executor.execute(new RecoveryTask(stripeEntitlementManager, code, activity, dialog, editText));
                            return;
                        }
                        editText.setError(stripeEntitlementManager.activity.getString(R.string.stripe_recovery_invalid));
                        return;
                    }
                    return;
                default:
                    JSONObject jSONObject = (JSONObject) this.first;
                    final MainActivity mainActivity = (MainActivity) this.second;
                    PictureInfo pictureInfo = (PictureInfo) this.third;
                    AlbumPage albumPage = ((GridEntry) this.fourth).context;
                    // A book object takes precedence over a picture; with both null the click does
                    // nothing.
                    if (jSONObject != null) {
                        // Grid state is saved before bookId changes.
                        mainActivity.saveGridState();
                        String string = jSONObject.getString("id");
                        mainActivity.bookId = string;
                        String string2 = jSONObject.getString("themeId");
                        mainActivity.bookTheme = string2;
                        JSONArray jSONArray = jSONObject.getJSONArray("artworkIds");
                        List<?> artworkIds = CommonUtils.parseStringList(jSONArray);
                        // Resumes at the artwork last stored for this book: with artworkIds [a, b,
                        // c] and a stored c, the page is 2. If nothing is stored or the id is no
                        // longer listed, indexOf gives -1 and the stored page number is used,
                        // defaulting to 0.
                        int indexOf = artworkIds.indexOf(mainActivity.getSharedPrefs().getString("book.artwork." + mainActivity.bookId, null));
                        if (indexOf < 0) {
                            indexOf = mainActivity.getSharedPrefs().getInt("book.page." + mainActivity.bookId, 0);
                        }
                        mainActivity.pageIndex = indexOf;
                        mainActivity.screen = "book";
                        mainActivity.showBook();
                    } else if (pictureInfo != null) {
                        Catalog catalog = mainActivity.getContent().content;
                        String id = pictureInfo.getId();
                        StripeEntitlementManager stripeEntitlementManager2 = mainActivity.billing;
                        if (stripeEntitlementManager2 != null) {
                            // canOpen decides from the artwork id, its album page and whether the
                            // manager reports an entitlement.
                            if (catalog.canOpen(id, albumPage, stripeEntitlementManager2.hasEntitlement())) {
                                mainActivity.selectArtwork(pictureInfo, albumPage);
                                return;
                            } else {
                                mainActivity.requireGate(new GrownUpAction(mainActivity, 13));
                                return;
                            }
                        } else {
                            Checks.fail("billing");
                            throw null;
                        }
                    } else {
                        return;
                    }
                    return;
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable unchanged, checked or not.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }
}
