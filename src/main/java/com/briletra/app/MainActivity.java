/*
 * Runs a drawing app as one activity whose root FrameLayout is cleared and rebuilt for each of
 * three screens named in the screen field: the canvas, a themed picture library and a paged book
 * view. The drawing document is read from an AtomicFile as JSON in onCreate and written back
 * through DrawingStore on pause, on leaving a book, on choosing artwork and on back from the
 * canvas. Theme, book and page choices move between fields, the saved instance state and
 * SharedPreferences, and normalizeSelection checks them against the loaded catalog before a screen
 * is built. Choosing a picture or turning to a page that the catalog refuses under the current
 * entitlement opens an arithmetic gate dialog instead. Dialogs built by showDialog are recorded by
 * name in dialogStack, which the gate check and onStop read.
 */
package com.briletra.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AtomicFile;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;

import app.util.CommonUtils;

import app.ui.ActionCallback;
import app.ui.AlbumPage;
import app.ui.AnswerCheckCallback;
import app.ui.ArtworkLoader;
import app.ui.BackInvokedListener;
import app.ui.BackgroundTask;
import app.ui.BitmapLoadCallback;
import app.ui.Catalog;
import app.ui.ClickHandler;
import app.ui.ColorPalette;
import app.ui.ContentLoader;
import app.ui.DialogDismissListener;
import app.ui.DrawingState;
import app.ui.DrawingStore;
import app.ui.DrawingView;
import app.ui.StripeEntitlementManager;
import app.ui.GridEntry;
import app.ui.IconButton;
import app.ui.ImageLoadTask;
import app.ui.ImageViewUpdater;
import app.ui.InsetsListener;
import app.ui.ActivityList;
import app.ui.LibraryPicture;
import app.ui.ListViewTypeAdapter;
import app.ui.MainTask;
import app.ui.MenuAction;
import app.ui.PendingExportFile;
import app.ui.PictureInfo;
import app.ui.ReferenceLoadTask;
import app.ui.ResourceFetcher;
import app.ui.SelectionFrameDrawable;
import app.ui.SquareLayoutListener;
import app.ui.GrownUpAction;
import app.ui.ToolbarClickListener;

import checks.Checks;

import callbacks.Action;

import core.AssetStore;
import androidx.recyclerview.widget.RecyclerView;

import ranges.IntRange;
import ranges.IntRangeIterator;

import text.Charsets;

import types.Failure;
import types.Lazy;
import types.Pair;
import types.Results;
import types.Unit;

import collections.CollectionUtils;
import collections.EmptyItems;
import collections.IndexedItems;
import collections.IndexedValue;

import views.ThemeScroller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.text.Format;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
	/**
	 * The single drawing view, created once in onCreate and moved back into the root each time
	 * showCanvas runs, so strokes and zoom survive screen changes.
	 */
	public DrawingView drawing;
	/**
	 * Content view of the activity; each screen builder calls removeAllViews on it before adding
	 * its own views.
	 */
	public FrameLayout root;
	/**
	 * Drawing state shared with the drawing view; getDocument fails if it is read before onCreate
	 * sets it.
	 */
	public DrawingState document;
	public DrawingStore storage;
	/**
	 * copy supplies localized text through localize and localizedText, and assets supplies bitmaps
	 * by name; both are built at the start of onCreate, before any view needs them.
	 */
	public AssetStore assets, copy;
	public ArtworkLoader images;
	public ContentLoader content;
	public StripeEntitlementManager billing;
	/**
	 * getSharedPrefs casts whatever this Lazy yields to SharedPreferences, so the preferences are
	 * fetched on first use rather than at construction.
	 */
	public final Lazy preferencesHolder = new Lazy(new MenuAction(this, 7));
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Holds Pair(name, dialog) entries added by showDialog; requireGate scans the names and onStop
	 * dismisses each dialog it holds.
	 */
	public final ArrayList dialogStack = new ArrayList();
	/**
	 * Expected to be "canvas", "library" or "book"; showCurrentScreen turns any other value back
	 * into "canvas".
	 */
	public String screen = "canvas";
	/**
	 * themeId is the library's selected theme; bookId and bookTheme name the open book and the
	 * theme it was opened under, and normalizeSelection drops the book when the two no longer
	 * match the catalog.
	 */
	public String themeId = "", bookId = "", bookTheme = "";
	/**
	 * Zero-based page in the open book; showBook clamps it to the book's artwork list before use.
	 */
	public int pageIndex;
	public Bitmap pictureBitmap;
	public boolean includeReference;
	/**
	 * Library grid on screen, or null; saveGridState stores its scroll state and then clears this
	 * field.
	 */
	public RecyclerView gridView;
	/**
	 * Layout-manager states keyed by theme id, so each theme's grid reopens at its last scroll
	 * position.
	 */
	public final LinkedHashMap scrollStates = new LinkedHashMap();
	/**
	 * Theme the current grid was built for; it is the key for scrollStates because themeId may
	 * already point at another theme when the grid is saved.
	 */
	public String currentThemeId = "";
	/**
	 * Assigned by showCanvas and read by refreshToolStates, which skips any that are still null
	 * because the canvas was never built.
	 */
	public IconButton undoButton, redoButton, clearButton, eraserButton, brushButton, referenceButton;
	/**
	 * Incremented by each loadCurrentPicture call and handed to the asynchronous loaders it
	 * starts, so a load can be matched to the call that began it.
	 */
	public int loadSerial;
	/**
	 * Spoken text of the last gate question; askGateQuestion draws again until the new question
	 * differs from it.
	 */
	public String lastQuiz = "";
	/**
	 * resumed is true between onResume and onPause and keeps the pro dialog and the break reminder
	 * from starting in the background; alive turns false in onDestroy.
	 */
	public boolean resumed, alive = true;
	/**
	 * Pending break reminder posted on mainHandler; it is removed before rescheduling, on pause
	 * and on destroy, so at most one is queued.
	 */
	public BackgroundTask breakRunnable;
	/**
	 * Read when request 102 returns without a usable image; its file is deleted while holding the
	 * object's lock.
	 */
	public final Lazy photoFileHolder = new Lazy(new MenuAction(this, 8));

	/**
	 * Marks the dock-side label whose Boolean key equals the stored "dock.right" value as selected
	 * and paints it sand, painting the other white; with dock.right false, the label under key
	 * false is the selected one.
	 */
	public static final void updateDockSelection(MainActivity mainActivity, LinkedHashMap linkedHashMap) {
		boolean dockRight = mainActivity.getSharedPrefs().getBoolean("dock.right", false);
		for (Map.Entry entry : (Set<Map.Entry>) linkedHashMap.entrySet()) {
			boolean right = (Boolean) entry.getKey();
			TextView label = (TextView) entry.getValue();
			label.setSelected(right == dockRight);
			int color = label.isSelected() ? ColorPalette.sand : Color.WHITE;
			label.setBackground(CommonUtils.buildRoundedBoxWithDefaults(mainActivity, color, 0, 0, 6));
		}
	}

	/**
	 * Builds the interval line from the localized phrase, the minute count and the localized unit,
	 * so a value of 30 reads as the phrase, a separator, then "30" and the unit.
	 */
	public static final void updateReminderLabel(TextView label, MainActivity mainActivity, int minutes) {
		label.setText(mainActivity.getCopy().localize("Reminder interval") + " \u00b7 " + minutes + " "
				+ mainActivity.getCopy().localize("minutes"));
	}

	/**
	 * Adds a bold slate heading with 14 dp above and 8 dp below; defaults 3 in linearParams turns
	 * the width into MATCH_PARENT and keeps the 54 dp height.
	 */
	public static final void addSectionHeader(LinearLayout layout, MainActivity mainActivity, String title) {
		TextView label = mainActivity.createLabel(mainActivity.getCopy().localize(title), 16.0f, true);
		label.setTextColor(ColorPalette.slate);
		label.setPadding(0, CommonUtils.dpToPx(mainActivity, 14), 0, CommonUtils.dpToPx(mainActivity, 8));
		layout.addView(label, linearParams(mainActivity, 0, 54, 3));
	}

	/**
	 * Builds the loaders, reads the saved drawing, creates the drawing view, restores navigation
	 * state and then shows the current screen. The order matters: the view needs the document,
	 * screens need root set as content view, and loadCurrentPicture needs the drawing view and
	 * catalog already in place.
	 */
	@Override
	public final void onCreate(Bundle state) {
		super.onCreate(state);
		copy = new AssetStore(this, 3);
		assets = new AssetStore(this, 4);
		images = new ArtworkLoader(this);
		DrawingStore store = new DrawingStore(this);
		storage = store;
		AtomicFile file = store.file;
		DrawingState loaded;
		// A fresh document is used only when neither the base file nor its ".bak" backup exists,
		// since AtomicFile.openRead falls back to the backup when it is present.
		if (!file.getBaseFile().exists() && !new File(file.getBaseFile().getPath() + ".bak").exists()) {
			loaded = new DrawingState();
		} else {
			Object result;
			try {
				// Any failure from here on, whether reading, closing or JSON parsing, is caught
				// below and turned into a Failure result.
				FileInputStream stream = file.openRead();
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charsets.UTF_8), 8192);
				String text;
				try {
					text = CommonUtils.readAllText(reader);
				} catch (Throwable e) {
					// The reader is closed with the read error attached, and the original error is
					// rethrown to the outer catch.
					CommonUtils.closeSuppressing(reader, e);
					throw e;
				}
				reader.close();
				result = CommonUtils.parseArtworkDocument(new JSONObject(text));
			} catch (Throwable e) {
				result = new Failure(e);
			}
			// On failure the store is flagged and an empty document replaces the unreadable one,
			// so the file on disk is left untouched.
			if (Results.failureOf(result) != null) {
				store.loadFailed = true;
				result = new DrawingState();
			}
			loaded = (DrawingState) result;
		}
		document = loaded;
		// The stored reference opacity overrides the document's value; the document's own opacity
		// is the default when nothing is stored.
		getDocument().opacity = getSharedPrefs().getFloat("reference.opacity", getDocument().opacity);
		DrawingView paper = new DrawingView(this, getDocument());
		paper.setTag("canvas.paper");
		paper.setContentDescription(getCopy().localize("Drawing paper. Draw with one finger, move and zoom with two."));
		DrawingStore storage0 = storage;
		if (storage0 == null) {
			Checks.fail("storage");
			throw null;
		}
		// A document that failed to load keeps the paper disabled, so no strokes can be drawn into
		// the empty replacement and later saved over it.
		paper.setEnabled(!storage0.loadFailed);
		AssetStore assets0 = assets;
		if (assets0 == null) {
			Checks.fail("assets");
			throw null;
		}
		paper.setSwitchIcon(assets0.bitmap("reference"));
		paper.setChanged(new MainTask(this, paper, 1));
		drawing = paper;
		content = new ContentLoader(this);
		billing = new StripeEntitlementManager(this);
		SharedPreferences preferences = getSharedPrefs();
		// The library theme comes from preferences, while book, page and screen come only from the
		// saved instance state, so a cold start opens the canvas.
		String savedTheme = preferences.getString("picker.theme", "");
		themeId = savedTheme == null ? "" : savedTheme;
		String savedBook = state != null ? state.getString("book.id") : null;
		bookId = savedBook != null ? savedBook : "";
		pageIndex = state != null ? state.getInt("book.page") : 0;
		String savedBookTheme;
		// Without a saved book theme, the book theme starts as the library theme just read.
		if (state == null || (savedBookTheme = state.getString("book.theme")) == null) {
			savedBookTheme = themeId;
		}
		bookTheme = savedBookTheme;
		String savedPage;
		if (state == null || (savedPage = state.getString("page")) == null) {
			savedPage = "canvas";
		}
		screen = savedPage;
		getContent().listener = new MenuAction(this, 5);
		StripeEntitlementManager manager = billing;
		if (manager == null) {
			Checks.fail("billing");
			throw null;
		}
		manager.listener = new MenuAction(this, 6);
		// The window insets listener is attached before setContentView so the root receives insets
		// from its first layout.
		root = new FrameLayout(this);
		root.setOnApplyWindowInsetsListener(new InsetsListener());
		FrameLayout rootView = root;
		if (rootView == null) {
			Checks.fail("root");
			throw null;
		}
		setContentView(rootView);
		// Dark system icons on the light UI.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
		// Selection is checked against the catalog before the first screen is drawn, so a stale
		// theme or book from state is replaced or dropped.
		normalizeSelection();
		showCurrentScreen();
		loadCurrentPicture();
		// On API 33 and above the back gesture goes through the dispatcher at priority 0; older
		// versions reach onBackPressed instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0,
					new BackInvokedListener(this));
		DrawingStore currentStorage = storage;
		if (currentStorage == null) {
			Checks.fail("storage");
			throw null;
		}
		// The toast tells the user the saved drawing could not be read; the paper stays disabled
		// as set above.
		if (currentStorage.loadFailed) {
			showToast("This drawing could not be opened. Its original file is still safe.");
		}
	}

	/**
	 * Only navigation is saved here; the drawing itself is written to storage in onPause.
	 */
	@Override
	public final void onSaveInstanceState(Bundle state) {
		state.putString("page", screen);
		state.putString("book.id", bookId);
		state.putString("book.theme", bookTheme);
		state.putInt("book.page", pageIndex);
		super.onSaveInstanceState(state);
	}

	/**
	 * Billing is marked initialized and refreshed each time the activity returns, content is
	 * refreshed only when a library or book screen is visible, and the break reminder is
	 * rescheduled.
	 */
	@Override
	public final void onResume() {
		super.onResume();
		resumed = true;
		StripeEntitlementManager manager = billing;
		if (manager != null) {
			manager.initialized = true;
			manager.refresh();
		}
		if (content != null && (Checks.equal(screen, "library") || Checks.equal(screen, "book"))) {
			getContent().startRefresh();
		}
		scheduleBreakReminder();
	}

	/**
	 * Clears resumed first so showProDialogIfAllowed refuses to open a dialog while paused, then
	 * closes the billing dialog, saves the drawing and progress, and cancels the pending reminder.
	 */
	@Override
	public final void onPause() {
		resumed = false;
		StripeEntitlementManager manager = billing;
		if (manager != null) {
			manager.initialized = false;
			Dialog dialog = manager.dialog;
			if (dialog != null) dialog.dismiss();
			manager.dialog = null;
		}
		super.onPause();
		DrawingStore store = storage;
		// The null check covers a pause before onCreate set storage.
		if (store != null) store.save(getDocument());
		persistBookProgress();
		BackgroundTask reminder = breakRunnable;
		if (reminder != null) mainHandler.removeCallbacks(reminder);
	}

	/**
	 * Dismisses every tracked dialog and drops the picture bitmap when the activity is no longer
	 * visible.
	 */
	@Override
	public final void onStop() {
		super.onStop();
		// A copy is iterated so that changes to dialogStack while dialogs are dismissed do not
		// disturb the loop.
		for (Object entry : CollectionUtils.copyOf(dialogStack)) {
			Dialog dialog = (Dialog) ((Pair) entry).second;
			dialog.dismiss();
		}
		pictureBitmap = null;
	}

	/**
	 * Detaches the content and billing listeners, closes the billing dialog, interrupts billing
	 * work through shutdownNow and removes the reminder before the activity is torn down.
	 */
	@Override
	public final void onDestroy() {
		alive = false;
		getContent().listener = null;
		StripeEntitlementManager manager = billing;
		if (manager == null) {
			Checks.fail("billing");
			throw null;
		}
		manager.listener = null;
		manager.ready = false;
		Dialog dialog = manager.dialog;
		if (dialog != null) dialog.dismiss();
		manager.executor.shutdownNow();
		BackgroundTask reminder = breakRunnable;
		if (reminder != null) mainHandler.removeCallbacks(reminder);
		super.onDestroy();
	}

	@Override
	public final void onBackPressed() {
		handleBackNavigation();
	}

	/**
	 * Handles three request codes. Code 102 loads the returned image with mode 0 or, on cancel or
	 * empty data, deletes the prepared export file. Codes 100 and 101 load with mode 1 when the
	 * result is OK, code 100 from the intent data and code 101 from the URI stored under
	 * "camera.pending".
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Uri uri = null;
		// The pending URI is read and removed for every 101 result, including a cancel, so a stale
		// entry never leaks into a later request.
		String pending = requestCode == 101 ? getSharedPrefs().getString("camera.pending", null) : null;
		Uri pendingUri = pending != null ? Uri.parse(pending) : null;
		if (requestCode == 101) getSharedPrefs().edit().remove("camera.pending").apply();
		if (requestCode == 102) {
			if (intent != null) uri = intent.getData();
			if (resultCode == RESULT_OK && uri != null) {
				// The image is loaded on the shared ResourceFetcher executor, keeping decoding off
				// the main thread.
				ResourceFetcher.executor.execute(new ImageLoadTask(this, uri, 0));
				return;
			}
			PendingExportFile exportFile = (PendingExportFile) photoFileHolder.get();
			synchronized (exportFile) {
				exportFile.file.delete();
			}
			return;
		}
		// Request 100 takes its URI from the intent data, and request 101 takes
		// it from the stored pending URI.
		if (resultCode == RESULT_OK) {
			if (requestCode != 100) {
				if (requestCode == 101) uri = pendingUri;
			} else if (intent != null) {
				uri = intent.getData();
			}
			if (uri != null) {
				ResourceFetcher.executor.execute(new ImageLoadTask(this, uri, 1));
			}
		}
	}

	/**
	 * Rebuilds the canvas screen around the existing drawing view. Widths of 700 dp and up get a
	 * single bottom bar with history buttons on the left and tools on the right; narrower screens
	 * get a vertical history column on the chosen dock side above a separate tool row.
	 */
	public final void showCanvas() {
		// Saves the library grid's scroll first, because removeAllViews below discards the grid.
		saveGridState();
		FrameLayout rootView = root;
		if (rootView == null) {
			Checks.fail("root");
			throw null;
		}
		rootView.removeAllViews();
		View background = root;
		if (background == null) {
			Checks.fail("root");
			throw null;
		}
		background.setBackgroundColor(Color.WHITE);
		View paper = getDrawing();
		// A view can have only one parent, so the paper is detached from wherever it was last
		// added before going into the root again.
		ViewParent parent = paper.getParent();
		ViewGroup oldParent = parent instanceof ViewGroup ? (ViewGroup) parent : null;
		if (oldParent != null) oldParent.removeView(paper);
		FrameLayout paperRoot = root;
		if (paperRoot == null) {
			Checks.fail("root");
			throw null;
		}
		paperRoot.addView(getDrawing(), new FrameLayout.LayoutParams(-1, -1));
		IconButton reference = createNavButton("reference", "Switch reference mode", 56, true, "canvas.reference", new MenuAction(this, 14));
		referenceButton = reference;
		FrameLayout referenceRoot = root;
		if (referenceRoot == null) {
			Checks.fail("root");
			throw null;
		}
		// Gravity 53 is top and right; defaults 144 sets bits 0x10 and 0x80, zeroing the left and
		// bottom margins, so the button sits 8 dp from the top and 12 dp from the right.
		referenceRoot.addView(reference, frameParams(this, reference, 56, 56, 53, 0, 8, 12, 0, 144));
		// The history column is vertical only on screens under 700 dp, where it stands alone; on
		// wider screens it becomes a horizontal group inside the bottom bar.
		LinearLayout history = createColumn(getResources().getConfiguration().screenWidthDp < 700);
		history.setGravity(17);
		IconButton undo = createNavButton("undo", "Undo", 52, false, "canvas.undo", new MenuAction(this, 15));
		undoButton = undo;
		history.addView(undo, linearParams(this, 52, 52, 1));
		// Redo reuses the undo icon and mirrors it horizontally with a scaleX of -1.
		IconButton redo = createNavButton("undo", "Redo", 52, false, "canvas.redo", new MenuAction(this, 16));
		redo.getImage().setScaleX(-1.0f);
		redoButton = redo;
		history.addView(redo, linearParams(this, 52, 52, 1));
		IconButton clear = createNavButton("clear", "Clear", 52, false, "canvas.clear", new MenuAction(this, 17));
		clearButton = clear;
		history.addView(clear, linearParams(this, 52, 52, 1));
		history.addView(createNavButton("library", "Choose a picture", 52, false, "canvas.library", new MenuAction(this, 18)), linearParams(this, 52, 52, 1));
		LinearLayout tools = createColumn(false);
		tools.setGravity(17);
		tools.setClipChildren(false);
		tools.setClipToPadding(false);
		IconButton brush = createNavButton(brushIconName(), "My brushes", 56, false, "canvas.tools", new MenuAction(this, 19));
		brushButton = brush;
		// Defaults 5 sets bit 4, so the height becomes 56 dp while the given 56 dp width is kept.
		tools.addView(brush, linearParams(this, 56, 0, 5));
		tools.addView(createNavButton("size", "Brush width", 56, false, "canvas.size", new MenuAction(this, 20)), linearParams(this, 56, 0, 5));
		IconButton eraser = createNavButton("eraser", "Eraser", 56, false, "canvas.eraser", new MenuAction(this, 21));
		eraserButton = eraser;
		tools.addView(eraser, linearParams(this, 56, 0, 5));
		tools.addView(createNavButton("share", "Save & share", 56, false, "canvas.export", new MenuAction(this, 22)), linearParams(this, 56, 0, 5));
		tools.addView(createNavButton("settings", "Settings", 56, false, "canvas.settings", new MenuAction(this, 23)), linearParams(this, 56, 0, 5));
		if (getResources().getConfiguration().screenWidthDp >= 700) {
			LinearLayout bar = createColumn(false);
			bar.setGravity(80);
			bar.setClipChildren(false);
			bar.setClipToPadding(false);
			bar.addView(history);
			bar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1.0f));
			bar.addView(tools);
			FrameLayout barRoot = root;
			if (barRoot == null) {
				Checks.fail("root");
				throw null;
			}
			// Gravity 83 is bottom and left; defaults 32 zeroes only the top margin, leaving 12 dp
			// sides and an 8 dp bottom on a full-width 72 dp bar.
			barRoot.addView(bar, frameParams(this, bar, -1, 72, 83, 12, 0, 12, 8, 32));
		} else {
			FrameLayout historyRoot = root;
			if (historyRoot == null) {
				Checks.fail("root");
				throw null;
			}
			boolean dockRight = getSharedPrefs().getBoolean("dock.right", false);
			// The column sits at the bottom on the right (5) or left (3) per "dock.right";
			// defaults 32 zeroes the top margin, and the 84 dp bottom margin lifts it above the 72
			// dp tool row placed 8 dp from the bottom.
			historyRoot.addView(history, frameParams(this, history, 52, 216, (dockRight ? 5 : 3) | 0x50, 8, 0, 8, 84, 32));
			FrameLayout toolsRoot = root;
			if (toolsRoot == null) {
				Checks.fail("root");
				throw null;
			}
			// Defaults 112 zeroes the left, top and right margins, leaving only the 8 dp bottom
			// margin.
			toolsRoot.addView(tools, frameParams(this, tools, -1, 72, 83, 0, 0, 0, 8, 112));
		}
		// Called last because the buttons it updates were just created and still carry default
		// states.
		refreshToolStates();
	}

	/**
	 * Syncs the canvas buttons with the document: undo and clear need at least one stroke, redo
	 * needs a redo stroke, the reference button hides while the layer is "corner", the brush icon
	 * follows brushIconName and the eraser grows when active.
	 */
	public final void refreshToolStates() {
		IconButton undo = undoButton;
		if (undo != null) undo.setEnabled(!getDocument().strokes.isEmpty());
		IconButton redo = redoButton;
		if (redo != null) redo.setEnabled(!getDocument().redoStrokes.isEmpty());
		IconButton clear = clearButton;
		if (clear != null) clear.setEnabled(!getDocument().strokes.isEmpty());
		View reference = referenceButton;
		if (reference != null) {
			reference.setVisibility(Checks.equal(getDocument().layer, "corner") ? View.GONE : View.VISIBLE);
		}
		IconButton brush = brushButton;
		if (brush != null) {
			ImageView image = brush.getImage();
			if (image != null) {
				AssetStore assets0 = assets;
				if (assets0 == null) {
					Checks.fail("assets");
					throw null;
				}
				image.setImageBitmap(assets0.bitmap(brushIconName()));
			}
		}
		IconButton eraser = eraserButton;
		if (eraser != null) {
			eraser.setSelected(Checks.equal(getDocument().brush, "eraser"));
			ImageView image = eraser.getImage();
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) eraser.getImage().getLayoutParams();
			// A selected eraser's image grows from 44 dp to 87 dp, is lifted 18 dp and turned 180
			// degrees; clipping is disabled so the larger image can spill outside the button.
			layoutParams.height = layoutParams.width = CommonUtils.dpToPx(this, eraser.isSelected() ? 87 : 44);
			image.setLayoutParams(layoutParams);
			eraser.getImage().setTranslationY(eraser.isSelected() ? -(float) CommonUtils.dpToPx(this, 18) : 0.0f);
			eraser.getImage().setRotation(eraser.isSelected() ? 180.0f : 0.0f);
			eraser.setClipChildren(false);
			eraser.setClipToPadding(false);
			eraser.invalidate();
		}
	}

	/**
	 * Picks the brush icon asset name: while the eraser is active it shows the tool underneath,
	 * and "watercolor" maps to the "brush" asset. With brush "eraser" and tool "watercolor" it
	 * returns "brush"; with brush "pencil" it returns "pencil".
	 */
	public final String brushIconName() {
		DrawingState state = getDocument();
		String current = Checks.equal(state.brush, "eraser") ? state.tool : state.brush;
		if (Checks.equal(current, "watercolor")) {
			return "brush";
		}
		if (Checks.equal(state.brush, "eraser")) {
			return state.tool;
		}
		return state.brush;
	}

	/**
	 * Rebuilds the library: a header with back and refresh, a horizontal row of theme cards
	 * followed by Camera and Photos cards, and a grid of the selected theme's books or pictures.
	 * Checked JSON exceptions are rethrown unchecked through rethrowUnbound.
	 */
	public final void showLibrary(boolean saveScroll) {
		try {
			// The grid state is saved when the caller asks or when a grid is already on screen, so
			// rebuilding the library keeps each theme's scroll position.
			if (saveScroll || gridView != null) {
				saveGridState();
			}
			// normalizeSelection runs before the catalog is read, so themeId names an existing
			// theme; it throws NoSuchElementException when the catalog has no themes.
			normalizeSelection();
			FrameLayout rootView = root;
			if (rootView == null) {
				Checks.fail("root");
				throw null;
			}
			rootView.removeAllViews();
			View background = root;
			if (background == null) {
				Checks.fail("root");
				throw null;
			}
			background.setBackgroundColor(ColorPalette.cream);
			LinearLayout page = createColumn(true);
			FrameLayout pageRoot = root;
			if (pageRoot == null) {
				Checks.fail("root");
				throw null;
			}
			pageRoot.addView(page, new FrameLayout.LayoutParams(-1, -1));
			FrameLayout header = new FrameLayout(this);
			IconButton backButton = createNavButton("back", "Back", 56, true, "library.back", new MenuAction(this, 0));
			int themeIndex = 0;
			header.addView(backButton, frameParams(this, backButton, 56, 56, 51, 10, 6, 0, 0, 192));
			IconButton refreshButton = createNavButton("refresh", "Refresh", 56, true, "library.refresh", new MenuAction(this, 1));
			// Refresh is disabled while a content load is running.
			refreshButton.setEnabled(!getContent().loading);
			header.addView(refreshButton, frameParams(this, refreshButton, 56, 56, 53, 0, 6, 10, 0, 144));
			page.addView(header, linearParams(this, 0, 72, 3));
			HorizontalScrollView navigation = new HorizontalScrollView(this);
			navigation.setHorizontalScrollBarEnabled(false);
			navigation.setTag("library.navigation");
			navigation.setClipToPadding(false);
			LinearLayout themeRow = createColumn(false);
			themeRow.setPadding(CommonUtils.dpToPx(this, 12), CommonUtils.dpToPx(this, 10), CommonUtils.dpToPx(this, 12), CommonUtils.dpToPx(this, 12));
			themeRow.setClipChildren(false);
			Catalog catalog = getContent().content;
			for (JSONObject theme : (List<JSONObject>) catalog.themes) {
				String id = theme.getString("id");
				String title = getCopy().localizedText(theme.getJSONObject("title"));
				boolean selected = Checks.equal(id, themeId);
				// A theme counts as having books only when it has more than one; a single book is
				// shown as its pictures instead, matching the grid choice below.
				boolean hasBooks = catalog.booksIn(id).size() > 1;
				List entries = catalog.pictureEntries(id);
				LibraryPicture firstEntry = (LibraryPicture) (entries.isEmpty() ? null : entries.get(0));
				PictureInfo picture;
				String thumbnail;
				// The card thumbnail comes from the first picture entry, then the first artwork of
				// the first book, then the first fallback picture; if all are absent,
				// createThemeCard shows the "library" icon.
				if (firstEntry == null || (picture = firstEntry.picture) == null || (thumbnail = picture.getThumbnailUrl()) == null) {
					ArrayList books = catalog.booksIn(id);
					JSONObject firstBook = (JSONObject) (books.isEmpty() ? null : books.get(0));
					JSONArray artworkIds;
					String artworkId;
					PictureInfo bookPicture;
					if (firstBook != null && (artworkIds = firstBook.getJSONArray("artworkIds")) != null
							&& (artworkId = artworkIds.optString(0)) != null && (bookPicture = catalog.findPicture(artworkId)) != null) {
						thumbnail = bookPicture.getThumbnailUrl();
					} else {
						thumbnail = null;
					}
					if (thumbnail == null) {
						ArrayList fallback = catalog.fallbackPictures(id);
						PictureInfo fallbackPicture = (PictureInfo) (fallback.isEmpty() ? null : fallback.get(0));
						thumbnail = fallbackPicture != null ? fallbackPicture.getThumbnailUrl() : null;
					}
				}
				LinearLayout card = createThemeCard(title, selected, hasBooks, thumbnail, null, "theme.".concat(id), new MainTask(this, id, 0));
				LinearLayout.LayoutParams cardParams = linearParams(this, 116, 120, 1);
				cardParams.setMargins(0, 0, CommonUtils.dpToPx(this, 12), 0);
				themeRow.addView(card, cardParams);
			}
			LinearLayout cameraCard = createThemeCard(getCopy().localize("Camera"), false, false, null, "camera", "library.camera", new MenuAction(this, 2));
			LinearLayout.LayoutParams cameraParams = linearParams(this, 112, 120, 1);
			cameraParams.setMargins(0, 0, CommonUtils.dpToPx(this, 12), 0);
			themeRow.addView(cameraCard, cameraParams);
			themeRow.addView(createThemeCard(getCopy().localize("Photos"), false, false, null, "photos", "library.photos", new MenuAction(this, 3)), linearParams(this, 112, 120, 1));
			navigation.addView(themeRow);
			page.addView(navigation, linearParams(this, 0, 146, 3));
			RecyclerView grid = new RecyclerView(this);
			grid.setTag("library.grid");
			grid.setClipToPadding(false);
			grid.setPadding(CommonUtils.dpToPx(this, 12), CommonUtils.dpToPx(this, 6), CommonUtils.dpToPx(this, 12), CommonUtils.dpToPx(this, 24));
			grid.setHasFixedSize(false);
			ArrayList gridEntries = new ArrayList();
			ArrayList books = catalog.booksIn(themeId);
			// The grid lists books when the theme has more than one, otherwise the theme's picture
			// entries.
			if (books.size() > 1) {
				for (Object book : books) {
					gridEntries.add(new GridEntry(null, (JSONObject) book, null, 13));
				}
			} else {
				for (LibraryPicture picture : (List<LibraryPicture>) catalog.pictureEntries(themeId)) {
					gridEntries.add(new GridEntry(picture.picture, null, picture.context, 6));
				}
			}
			// One column per 180 dp of width, never fewer than two: 600 dp gives 3 columns and 320
			// dp gives 2.
			int spans = Math.max(2, getResources().getConfiguration().screenWidthDp / 180);
			GridLayoutManager manager = new GridLayoutManager(this, spans);
			manager.setSpanSizeLookup(new ListViewTypeAdapter(gridEntries, spans));
			grid.setLayoutManager(manager);
			grid.setAdapter(new ActivityList(this, gridEntries));
			page.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1.0f));
			gridView = grid;
			// currentThemeId is set together with gridView so a later saveGridState stores the
			// scroll under this grid's own theme.
			String current = currentThemeId = themeId;
			Parcelable savedState = (Parcelable) scrollStates.get(current);
			if (savedState != null) manager.onRestoreInstanceState(savedState);
			// A retry button is added under the grid only after a content load has failed.
			if (getContent().failed) {
				IconButton retryButton = createNavButton("refresh", "Retry", 48, false, "library.retry", new MenuAction(this, 4));
				LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(CommonUtils.dpToPx(this, 48), CommonUtils.dpToPx(this, 48));
				retryParams.gravity = 1;
				page.addView(retryButton, retryParams);
			}
			// Finds the selected theme's position in the catalog, or -1 if it is absent; the
			// scroll is posted so it runs after the row has been laid out.
			Iterator themes = catalog.themes.iterator();
			while (true) {
				if (!themes.hasNext()) {
					themeIndex = -1;
					break;
				}
				if (Checks.equal(((JSONObject) themes.next()).getString("id"), themeId)) {
					break;
				}
				themeIndex++;
			}
			navigation.post(new ThemeScroller(this, navigation, themeIndex));
		} catch (Throwable t) {
			throw rethrowUnbound(t);
		}
	}

	/**
	 * Builds a clickable, focusable card that carries the title as its accessibility description;
	 * the icon is hidden from accessibility (mode 2) so the title is not read twice. A thumbnail
	 * URL loads remotely at size 384; otherwise the named asset, or "library" when iconName is
	 * null, is shown.
	 */
	public final LinearLayout createThemeCard(String title, boolean selected, boolean hasBooks, String thumbnailUrl, String iconName, String tag, Action action) {
		LinearLayout card = createColumn(true);
		card.setTag(tag);
		card.setGravity(17);
		card.setPadding(CommonUtils.dpToPx(this, 8), CommonUtils.dpToPx(this, 12), CommonUtils.dpToPx(this, 8), CommonUtils.dpToPx(this, 6));
		card.setBackground(new SelectionFrameDrawable(this, selected, hasBooks, true));
		card.setOnClickListener(new ToolbarClickListener(1, action));
		card.setFocusable(true);
		card.setContentDescription(title);
		card.setImportantForAccessibility(1);
		ImageView icon = new ImageView(this);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		icon.setImportantForAccessibility(2);
		icon.setBackground(CommonUtils.buildRoundedBoxWithDefaults(this, Color.WHITE, 18, 0, 4));
		icon.setClipToOutline(true);
		icon.setPadding(CommonUtils.dpToPx(this, 4), CommonUtils.dpToPx(this, 4), CommonUtils.dpToPx(this, 4), CommonUtils.dpToPx(this, 4));
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(CommonUtils.dpToPx(this, 64), CommonUtils.dpToPx(this, 64));
		iconParams.gravity = 1;
		card.addView(icon, iconParams);
		if (thumbnailUrl != null) {
			loadImageInto(icon, thumbnailUrl, 384);
		} else {
			AssetStore assets0 = assets;
			if (assets0 == null) {
				Checks.fail("assets");
				throw null;
			}
			icon.setImageBitmap(assets0.bitmap(iconName == null ? "library" : iconName));
		}
		TextView label = createLabel(title, 13.0f, true);
		label.setGravity(17);
		label.setMaxLines(2);
		card.addView(label, new LinearLayout.LayoutParams(-1, CommonUtils.dpToPx(this, 40)));
		return card;
	}

	/**
	 * Wraps IconButton with the localized label as its description; an empty tag leaves the button
	 * untagged.
	 */
	public final IconButton createNavButton(String icon, String label, int size, boolean round, String tag, Action action) {
		AssetStore assets0 = assets;
		if (assets0 == null) {
			Checks.fail("assets");
			throw null;
		}
		String description = getCopy().localize(label);
		IconButton button = new IconButton(this, assets0, icon, description, size, round, action);
		if (tag.length() > 0) button.setTag(tag);
		return button;
	}

	/**
	 * Makes the selection consistent with the catalog: an unknown themeId becomes the first
	 * theme's id, and on the book screen the book must exist and still belong to bookTheme, or the
	 * activity falls back to the library with no book and page 0.
	 */
	public final void normalizeSelection() {
		try {
			Catalog catalog = getContent().content;
			boolean known = false;
			for (Object theme : catalog.themes) {
				if (Checks.equal(((JSONObject) theme).getString("id"), themeId)) {
					known = true;
					break;
				}
			}
			if (!known) {
				List themes = catalog.themes;
				// An empty theme list is an error here; callers such as showLibrary and showBook
				// propagate the exception.
				if (themes.isEmpty()) throw new NoSuchElementException("List is empty.");
				themeId = ((JSONObject) themes.get(0)).getString("id");
			}
			if (Checks.equal(screen, "book")) {
				JSONObject book = catalog.findBook(bookId);
				// A valid book also forces themeId to the book's theme, so returning to the
				// library shows the theme the book came from.
				if (book != null && Checks.equal(book.getString("themeId"), bookTheme)) {
					themeId = bookTheme;
					return;
				}
				screen = "library";
				bookId = "";
				pageIndex = 0;
			}
		} catch (Throwable t) {
			throw rethrowUnbound(t);
		}
	}

	/**
	 * Opens the grown-up question dialog that runs action after a correct answer; it does nothing
	 * when a gate or pro dialog is already in dialogStack, so repeated taps cannot stack gates.
	 */
	public final void requireGate(Action action) {
		for (Object entry : dialogStack) {
			Pair pair = (Pair) entry;
			if (pair.first.equals("gate") || pair.first.equals("pro")) return;
		}
		Pair created = showDialog("gate", false);
		Dialog dialog = (Dialog) created.first;
		LinearLayout body = (LinearLayout) created.second;
		TextView title = createLabel(getCopy().localize("Grown-ups only"), 23.0f, true);
		title.setGravity(17);
		body.addView(title, linearParams(this, 0, 60, 3));
		TextView question = createLabel("", 28.0f, true);
		question.setGravity(17);
		question.setTag("gate.question");
		body.addView(question, linearParams(this, 0, 70, 3));
		LinearLayout answers = createColumn(true);
		body.addView(answers);
		TextView error = createLabel("", 15.0f, false);
		error.setTextColor(Color.rgb(180, 40, 40));
		error.setGravity(17);
		body.addView(error, linearParams(this, 0, -2, 3));
		// The question text and answer buttons are filled by askGateQuestion, which can be called
		// again on the same views.
		askGateQuestion(this, question, answers, dialog, action, error);
	}

	/**
	 * Writes the library theme and, when the current page is valid and may be opened, the page and
	 * its artwork id under keys built from bookId. With book "b1" at page 2, it stores
	 * "book.page.b1" = 2 and "book.artwork.b1" set to the third artwork id.
	 */
	public final void persistBookProgress() {
		try {
			// Returns before onCreate has built the root, which guards calls that arrive that
			// early.
			if (root == null) return;
			SharedPreferences.Editor editor = getSharedPrefs().edit().putString("picker.theme", themeId).remove("picker.channel");
			JSONObject book = getContent().content.findBook(bookId);
			JSONArray artworkIds;
			List artworks;
			if (book != null && (artworkIds = book.getJSONArray("artworkIds")) != null) {
				artworks = CommonUtils.parseStringList(artworkIds);
			} else {
				artworks = null;
			}
			// A missing book or artwork list becomes an empty list, so the range check below fails
			// and no page is stored.
			if (artworks == null) artworks = EmptyItems.INSTANCE;
			int size = artworks.size();
			int page = pageIndex;
			if (page >= 0 && page < size) {
				Catalog catalog = getContent().content;
				StripeEntitlementManager manager = billing;
				if (manager == null) {
					Checks.fail("billing");
					throw null;
				}
				// Pages the current entitlement cannot open are not remembered, so a locked page
				// is never restored as the last position.
				if (catalog.canOpenPage(bookId, bookTheme, pageIndex, manager.hasEntitlement())) {
					editor.putInt("book.page." + bookId, pageIndex).putString("book.artwork." + bookId, (String) artworks.get(pageIndex));
				}
			}
			editor.apply();
		} catch (Throwable t) {
			throw rethrowUnbound(t);
		}
	}

	/**
	 * Builds the book screen for bookId: restores and clamps the page, moves off a page that
	 * cannot be opened, then shows the picture, its texts and a pager. A missing book, an empty
	 * artwork list or an unknown picture sends the user back to the library via leaveBook.
	 */
	public final void showBook() {
		try {
			normalizeSelection();
			if (!Checks.equal(screen, "book")) {
				showLibrary(false);
				return;
			}
			Catalog catalog = getContent().content;
			JSONObject book = catalog.findBook(bookId);
			if (book == null) {
				leaveBook();
				return;
			}
			ArrayList artworks = CommonUtils.parseStringList(book.getJSONArray("artworkIds"));
			if (artworks.isEmpty()) {
				leaveBook();
				return;
			}
			// The stored artwork id wins over the stored index, so a book whose artwork order
			// changed reopens on the same picture; an id no longer in the list gives -1 and keeps
			// pageIndex.
			int savedIndex = artworks.indexOf(getSharedPrefs().getString("book.artwork." + bookId, null));
			if (savedIndex >= 0) pageIndex = savedIndex;
			// Clamps into 0..size-1: index 7 in a 5-page book becomes 4, and -1 becomes 0.
			int index = pageIndex = CommonUtils.coerceIntInRange(pageIndex, 0, artworks.size() - 1);
			StripeEntitlementManager manager = billing;
			if (manager == null) {
				Checks.fail("billing");
				throw null;
			}
			if (!catalog.canOpenPage(bookId, bookTheme, index, manager.hasEntitlement())) {
				// Falls back to the first page that may be opened.
				Iterator iterator = new IntRange(0, artworks.size() - 1, 1).iterator();
				Object firstOpen;
				while (true) {
					IntRangeIterator rangeIterator = (IntRangeIterator) iterator;
					if (!rangeIterator.hasNext) {
						firstOpen = null;
						break;
					}
					firstOpen = rangeIterator.next();
					int candidate = ((Number) firstOpen).intValue();
					StripeEntitlementManager candidateManager = billing;
					if (candidateManager == null) {
						Checks.fail("billing");
						throw null;
					}
					if (catalog.canOpenPage(bookId, bookTheme, candidate, candidateManager.hasEntitlement())) break;
				}
				Integer openPage = (Integer) firstOpen;
				pageIndex = openPage != null ? openPage.intValue() : pageIndex;
			}
			AlbumPage albumPage = new AlbumPage(bookId, pageIndex, bookTheme);
			PictureInfo picture = catalog.findPicture((String) artworks.get(pageIndex));
			if (picture == null) {
				leaveBook();
				return;
			}
			JSONObject pictureJson = picture.json;
			String pictureId = picture.getId();
			StripeEntitlementManager pictureManager = billing;
			if (pictureManager == null) {
				Checks.fail("billing");
				throw null;
			}
			// Whether the picture is unlocked decides the image size, the lock overlay, the
			// add-button label and whether descriptions and steps are shown.
			boolean unlocked = catalog.canOpen(pictureId, albumPage, pictureManager.hasEntitlement());
			FrameLayout rootView = root;
			if (rootView == null) {
				Checks.fail("root");
				throw null;
			}
			rootView.removeAllViews();
			View background = root;
			if (background == null) {
				Checks.fail("root");
				throw null;
			}
			background.setBackgroundColor(ColorPalette.cream);
			LinearLayout column = createColumn(true);
			column.setPadding(CommonUtils.dpToPx(this, 16), CommonUtils.dpToPx(this, 8), CommonUtils.dpToPx(this, 16), CommonUtils.dpToPx(this, 12));
			FrameLayout columnRoot = root;
			if (columnRoot == null) {
				Checks.fail("root");
				throw null;
			}
			columnRoot.addView(column, new FrameLayout.LayoutParams(-1, -1));
			FrameLayout header = new FrameLayout(this);
			IconButton backButton = createNavButton("back", "Back", 56, true, "book.back", new MenuAction(this, 9));
			header.addView(backButton, frameParams(this, backButton, 56, 56, 0, 0, 0, 0, 0, 248));
			IconButton refreshButton = createNavButton("refresh", "Refresh", 56, true, "book.refresh", new MenuAction(this, 10));
			refreshButton.setEnabled(!getContent().loading);
			header.addView(refreshButton, frameParams(this, refreshButton, 56, 56, 53, 0, 0, 0, 0, 240));
			column.addView(header, linearParams(this, 0, 64, 3));
			ScrollView scroll = new ScrollView(this);
			scroll.setTag("book.content");
			scroll.setFillViewport(false);
			LinearLayout body = createColumn(true);
			scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
			column.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1.0f));
			body.addView(paragraph(this, getCopy().localizedText(book.getJSONObject("title")), 22.0f, 16), linearParams(this, 0, -2, 3));
			TextView description = paragraph(this, getCopy().localizedText(book.getJSONObject("description")), 15.0f, 24);
			int slate = ColorPalette.slate;
			description.setTextColor(slate);
			body.addView(description, linearParams(this, 0, -2, 3));
			FrameLayout pictureFrame = new FrameLayout(this);
			pictureFrame.setBackground(CommonUtils.buildRoundedBoxWithDefaults(this, 0, 0, 0, 7));
			pictureFrame.setClipToOutline(true);
			pictureFrame.setTag("book.picture");
			ImageView image = new ImageView(this);
			ImageView.ScaleType fitCenter = ImageView.ScaleType.FIT_CENTER;
			image.setScaleType(fitCenter);
			pictureFrame.addView(image, new FrameLayout.LayoutParams(-1, -1));
			// Unlocked pictures load the full image at size 1600; locked ones load only the
			// thumbnail at size 384.
			String url = unlocked ? pictureJson.getJSONObject("image").getString("url") : picture.getThumbnailUrl();
			loadImageInto(image, url, unlocked ? 1600 : 384);
			if (!unlocked) {
				TextView lock = createButton("\ud83d\udd12 Pro", new MenuAction(this, 11));
				lock.setTag("book.lock");
				lock.setContentDescription(getCopy().localize("Unlock Pro"));
				pictureFrame.addView(lock, new FrameLayout.LayoutParams(-2, CommonUtils.dpToPx(this, 56), 17));
			}
			LinearLayout addButton = createColumn(false);
			addButton.setGravity(17);
			addButton.setPadding(CommonUtils.dpToPx(this, 10), CommonUtils.dpToPx(this, 4), CommonUtils.dpToPx(this, 12), CommonUtils.dpToPx(this, 4));
			addButton.setBackground(CommonUtils.buildRoundedBoxWithDefaults(this, Color.argb(215, 255, 255, 255), 20, 0, 4));
			addButton.setContentDescription(getCopy().localize(unlocked ? "Add to canvas" : "Unlock Pro"));
			addButton.setTag("book.add");
			addButton.setFocusable(true);
			// The add button is built for both cases and given the picture and its album page;
			// only its label and description differ when locked.
			addButton.setOnClickListener(new ClickHandler(this, picture, albumPage, 0));
			ImageView addIcon = new ImageView(this);
			AssetStore assets0 = assets;
			if (assets0 == null) {
				Checks.fail("assets");
				throw null;
			}
			addIcon.setImageBitmap(assets0.bitmap("reference"));
			addIcon.setScaleType(fitCenter);
			addButton.addView(addIcon, linearParams(this, 36, 36, 1));
			addButton.addView(createLabel(getCopy().localize(unlocked ? "Add to canvas" : "Unlock Pro"), 14.0f, true));
			FrameLayout.LayoutParams addParams = new FrameLayout.LayoutParams(-2, -2, 8388661);
			addParams.setMargins(CommonUtils.dpToPx(this, 8), CommonUtils.dpToPx(this, 8), CommonUtils.dpToPx(this, 8), 0);
			pictureFrame.addView(addButton, addParams);
			// The frame is added at a placeholder size of 1 by 1 px; a SquareLayoutListener
			// holding it is attached to the scroll view's layout changes.
			LinearLayout.LayoutParams pictureParams = new LinearLayout.LayoutParams(1, 1);
			pictureParams.gravity = 1;
			body.addView(pictureFrame, pictureParams);
			scroll.addOnLayoutChangeListener(new SquareLayoutListener(pictureFrame));
			body.addView(styledText(this, getCopy().localizedText(pictureJson.getJSONObject("title")), 20.0f, true, "book.title"), linearParams(this, 0, -2, 3));
			if (unlocked) {
				TextView pictureDescription = styledText(this, getCopy().localizedText(pictureJson.getJSONObject("description")), 15.0f, false, "book.description");
				pictureDescription.setTextColor(slate);
				body.addView(pictureDescription, linearParams(this, 0, -2, 3));
				// Only steps whose artworkId equals this picture's id are shown, in the order they
				// appear in the book.
				JSONArray steps = book.optJSONArray("steps");
				if (steps != null) {
					ArrayList allSteps = CommonUtils.parseObjectList(steps);
					ArrayList pictureSteps = new ArrayList();
					for (Object step : allSteps) {
						if (Checks.equal(((JSONObject) step).optString("artworkId"), picture.getId())) {
							pictureSteps.add(step);
						}
					}
					for (Object step : pictureSteps) {
						JSONObject instruction = ((JSONObject) step).getJSONObject("instruction");
						body.addView(paragraph(this, getCopy().localizedText(instruction), 15.0f, 24), linearParams(this, 0, -2, 3));
					}
				}
			}
			LinearLayout pager = createColumn(false);
			pager.setGravity(16);
			IconButton previous = createNavButton("back", "Previous picture", 56, true, "book.previous", new MenuAction(this, 12));
			// Previous is disabled on the first page and next on the last; next reuses the back
			// icon mirrored by scaleX -1.
			previous.setEnabled(pageIndex > 0);
			IconButton next = createNavButton("back", "Next picture", 56, true, "book.next", new MenuAction(this, 13));
			next.getImage().setScaleX(-1.0f);
			next.setEnabled(pageIndex < artworks.size() - 1);
			pager.addView(previous, linearParams(this, 56, 0, 5));
			pager.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1.0f));
			LinearLayout position = createColumn(false);
			position.setGravity(17);
			position.setTag("book.position");
			// Spoken as a 1-based position, so index 2 of 10 reads "3 / 10".
			position.setContentDescription(pageIndex + 1 + " / " + artworks.size());
			position.setImportantForAccessibility(1);
			// Shows at most six dots, centered on the current page where possible.
			int current = pageIndex;
			int size = artworks.size();
			// With 10 pages and page 8: count 6, start 5, maxStart 4, so from is 4 and the range
			// starts at dot 4 with page 8 highlighted. With 3 pages and page 0: count 3, start -1
			// is raised to 0.
			int count = Math.min(6, size < 0 ? 0 : size);
			int start = current - count / 2;
			int maxStart = size - count;
			int from = CommonUtils.coerceIntInRange(start, 0, maxStart < 0 ? 0 : maxStart);
			IntRange dots = CommonUtils.rangeUntil(from, count + from);
			int dot = dots.first;
			int last = dots.last;
			if (dot <= last) {
				while (true) {
					View dotView = new View(this);
					GradientDrawable gradientDrawable = new GradientDrawable();
					gradientDrawable.setShape(1);
					gradientDrawable.setColor(dot == pageIndex ? ColorPalette.coral : Color.argb(50, 247, 125, 104));
					dotView.setBackground(gradientDrawable);
					LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(CommonUtils.dpToPx(this, 7), CommonUtils.dpToPx(this, 7));
					// Every dot after the first gets a 7 dp start margin, so the spacing falls
					// only between dots.
					if (position.getChildCount() > 0) dotParams.setMarginStart(CommonUtils.dpToPx(this, 7));
					position.addView(dotView, dotParams);
					if (dot == last) break;
					dot++;
				}
			}
			pager.addView(position, new LinearLayout.LayoutParams(-2, CommonUtils.dpToPx(this, 56)));
			pager.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1.0f));
			pager.addView(next, linearParams(this, 56, 0, 5));
			column.addView(pager, linearParams(this, 0, 68, 3));
			// Persisting here saves the page actually shown, including one moved to by the
			// locked-page fallback.
			persistBookProgress();
		} catch (Throwable t) {
			throw rethrowUnbound(t);
		}
	}

	/**
	 * Moves by delta pages. If the book now belongs to another theme, the selection is
	 * renormalized and the screen redrawn; a target outside the book does nothing, and a locked
	 * target opens the gate instead of turning.
	 */
	public final void turnPage(int delta) {
		try {
			Catalog catalog = getContent().content;
			JSONObject book = catalog.findBook(bookId);
			if (book != null) {
				if (!Checks.equal(book.getString("themeId"), bookTheme)) {
					normalizeSelection();
					showCurrentScreen();
					return;
				}
				ArrayList artworks = CommonUtils.parseStringList(book.getJSONArray("artworkIds"));
				int target = pageIndex + delta;
				if (target >= 0 && target < artworks.size()) {
					StripeEntitlementManager manager = billing;
					if (manager == null) {
						Checks.fail("billing");
						throw null;
					}
					if (!catalog.canOpenPage(bookId, bookTheme, target, manager.hasEntitlement())) {
						requireGate(new MenuAction(this, 25));
						return;
					}
					pageIndex = target;
					persistBookProgress();
					showBook();
					return;
				}
			}
		} catch (Throwable t) {
			throw rethrowUnbound(t);
		}
	}

	/**
	 * Saves the drawing, switches to the library and starts a content refresh.
	 */
	public final void leaveBook() {
		DrawingStore store = storage;
		if (store == null) {
			Checks.fail("storage");
			throw null;
		}
		store.save(getDocument());
		screen = "library";
		showLibrary(false);
		getContent().startRefresh();
	}

	/**
	 * Makes picture the canvas reference when the catalog allows it under the current entitlement,
	 * otherwise opens the gate. The photo path is cleared and the layer set to "background", the
	 * document is saved, and the canvas is shown and loaded.
	 */
	public final void selectArtwork(PictureInfo picture, AlbumPage albumPage) {
		try {
			Catalog catalog = getContent().content;
			String pictureId = picture.getId();
			StripeEntitlementManager manager = billing;
			if (manager == null) {
				Checks.fail("billing");
				throw null;
			}
			if (!catalog.canOpen(pictureId, albumPage, manager.hasEntitlement())) {
				requireGate(new GrownUpAction(this, 6));
				return;
			}
			getDocument().referenceUrl = picture.json.getJSONObject("image").getString("url");
			getDocument().artworkId = picture.getId();
			getDocument().photoPath = "";
			getDocument().bookPage = albumPage;
			getDocument().layer = "background";
			DrawingStore store = storage;
			if (store == null) {
				Checks.fail("storage");
				throw null;
			}
			store.save(getDocument());
			screen = "canvas";
			showCurrentScreen();
			loadCurrentPicture();
		} catch (Throwable t) {
			throw rethrowUnbound(t);
		}
	}

	/**
	 * mailto: links use the SENDTO action and all others VIEW; a failed start, for example when no
	 * app handles the intent, shows a localized "Retry" toast instead of throwing.
	 */
	public final void openLink(String link) {
		Object result;
		try {
			startActivity(new Intent(link.startsWith("mailto:") ? "android.intent.action.SENDTO"
					: "android.intent.action.VIEW", Uri.parse(link)));
			result = Unit.INSTANCE;
		} catch (Throwable e) {
			result = new Failure(e);
		}
		if (Results.failureOf(result) != null) {
			showToast("Retry");
		}
	}

	/**
	 * Stores the grid's layout-manager state under the theme the grid was built for, then forgets
	 * the grid, so calling it twice stores nothing new the second time.
	 */
	public final void saveGridState() {
		RecyclerView grid = gridView;
		if (grid != null) {
			String key = currentThemeId;
			RecyclerView.LayoutManager manager = grid.getLayoutManager();
			Parcelable savedState = manager != null ? manager.onSaveInstanceState() : null;
			scrollStates.put(key, savedState);
		}
		gridView = null;
	}

	/**
	 * Dispatches on screen; any value other than "library" or "book" is reset to "canvas" before
	 * the canvas is drawn.
	 */
	public final void showCurrentScreen() {
		String current = screen;
		if (Checks.equal(current, "library")) {
			showLibrary(false);
			return;
		}
		if (Checks.equal(current, "book")) {
			showBook();
			return;
		}
		screen = "canvas";
		showCanvas();
	}

	/**
	 * Opens and fills the pro dialog only while resumed, then marks billing initialized and
	 * refreshes it.
	 */
	public final void showProDialogIfAllowed() {
		if (!resumed) return;
		fillProDialog((Dialog) showDialog("pro", true).first);
		StripeEntitlementManager manager = billing;
		if (manager == null) {
			Checks.fail("billing");
			throw null;
		}
		manager.initialized = true;
		manager.refresh();
	}

	/**
	 * Replaces the dialog's whole content with the pro screen built from the billing manager's
	 * current fields; it returns at once if the dialog is no longer showing. A spinner shows while
	 * checking or pending, an unlock button appears only when not entitled and a stored token
	 * exists, and a retry block appears when not entitled, not checking and no check has finished.
	 */
	public final void fillProDialog(Dialog dialog0) {
		if (!dialog0.isShowing()) return;
		LinearLayout linearLayoutMain = createColumn(true);
		linearLayoutMain.setBackgroundColor(ColorPalette.cream);
		linearLayoutMain.setPadding(CommonUtils.dpToPx(this, 20), CommonUtils.dpToPx(this, 12), CommonUtils.dpToPx(this, 20), CommonUtils.dpToPx(this, 24));
		linearLayoutMain.setGravity(1);
		FrameLayout frameLayoutHeader = new FrameLayout(this);
		// This header replaces the one showDialog built, since setContentView below swaps the
		// entire layout.
		IconButton buttonBack = createNavButton("back", "Back", 48, true, "pro.back", new ActionCallback(1, dialog0));
		frameLayoutHeader.addView(buttonBack, frameParams(this, buttonBack, 48, 48, 0, 0, 0, 0, 0, 248));
		linearLayoutMain.addView(frameLayoutHeader, linearParams(this, 0, 64, 3));
		ScrollView scrollViewContent = new ScrollView(this);
		LinearLayout linearLayoutColumn = createColumn(true);
		linearLayoutColumn.setGravity(1);
		linearLayoutColumn.setPadding(0, CommonUtils.dpToPx(this, 22), 0, CommonUtils.dpToPx(this, 18));
		scrollViewContent.addView(linearLayoutColumn);
		ImageView imageViewPro = new ImageView(this);
		AssetStore assets2 = assets;
		if (assets2 == null) {
			Checks.fail("assets");
			throw null;
		}
		imageViewPro.setImageBitmap(assets2.bitmap("library"));
		imageViewPro.setScaleType(ImageView.ScaleType.FIT_CENTER);
		linearLayoutColumn.addView(imageViewPro, new LinearLayout.LayoutParams(CommonUtils.dpToPx(this, 110), CommonUtils.dpToPx(this, 110)));
		AssetStore copy2 = getCopy();
		StripeEntitlementManager billing2 = billing;
		if (billing2 == null) {
			Checks.fail("billing");
			throw null;
		}
		TextView textViewTitle = createLabel(copy2.localize(billing2.hasEntitlement() ? "You are a Pro user" : "Become a Pro user"), 23.0f, true);
		textViewTitle.setGravity(17);
		textViewTitle.setTag("pro.status");
		linearLayoutColumn.addView(textViewTitle, linearParams(this, 0, 80, 3));
		TextView textViewDescription = createLabel(getCopy().localize("Unlock all pictures, albums and drawing lessons."), 17.0f, false);
		textViewDescription.setGravity(17);
		textViewDescription.setTextColor(ColorPalette.slate);
		linearLayoutColumn.addView(textViewDescription, linearParams(this, 0, -2, 3));
		StripeEntitlementManager billing3 = billing;
		if (billing3 == null) {
			Checks.fail("billing");
			throw null;
		}
		if (billing3.checking || billing3.pending) {
			ProgressBar progressBar = new ProgressBar(this);
			LinearLayout.LayoutParams loading = new LinearLayout.LayoutParams(CommonUtils.dpToPx(this, 44), CommonUtils.dpToPx(this, 44));
			loading.topMargin = CommonUtils.dpToPx(this, 20);
			linearLayoutColumn.addView(progressBar, loading);
		}
		StripeEntitlementManager billing4 = billing;
		if (billing4 == null) {
			Checks.fail("billing");
			throw null;
		}
		if (!billing4.hasEntitlement()) {
			StripeEntitlementManager billing5 = billing;
			if (billing5 == null) {
				Checks.fail("billing");
				throw null;
			}
			if (billing5.storedToken != null) {
				String unlockLabel = getCopy().localize("Unlock Pro");
				StripeEntitlementManager billing6 = billing;
				if (billing6 == null) {
					Checks.fail("billing");
					throw null;
				}
				// The stored token text is appended to the unlock label after a separator.
				TextView buttonUnlock = createButton(unlockLabel + " \u00b7 " + billing6.storedToken, new GrownUpAction(this, 1));
				buttonUnlock.setTag("pro.buy");
				StripeEntitlementManager billing7 = billing;
				if (billing7 == null) {
					Checks.fail("billing");
					throw null;
				}
				// Unlock and restore are disabled while a purchase is pending, so a second request
				// cannot start on top of it.
				buttonUnlock.setEnabled(!billing7.pending);
				LinearLayout.LayoutParams unlockParams = linearParams(this, 0, 64, 3);
				unlockParams.topMargin = CommonUtils.dpToPx(this, 24);
				linearLayoutColumn.addView(buttonUnlock, unlockParams);
			}
		}
		StripeEntitlementManager billing8 = billing;
		if (billing8 == null) {
			Checks.fail("billing");
			throw null;
		}
		if (!billing8.hasEntitlement()) {
			StripeEntitlementManager billing9 = billing;
			if (billing9 == null) {
				Checks.fail("billing");
				throw null;
			}
			if (!billing9.checking && billing9.lastCheck == null) {
				TextView textViewUnavailable = createLabel(getCopy().localize("Purchase options are unavailable. Please try again."), 15.0f, false);
				textViewUnavailable.setGravity(17);
				linearLayoutColumn.addView(textViewUnavailable, linearParams(this, 0, -2, 3));
				View buttonRetry = createButton(getCopy().localize("Retry"), new GrownUpAction(this, 2));
				buttonRetry.setTag("pro.retry");
				linearLayoutColumn.addView(buttonRetry, linearParams(this, 0, 0, 7));
			}
		}
		TextView buttonRestore = createButton(getCopy().localize("Restore purchases"), new GrownUpAction(this, 3));
		buttonRestore.setTag("pro.restore");
		buttonRestore.setBackground(CommonUtils.buildRoundedBoxWithDefaults(this, Color.WHITE, 0, 0, 6));
		StripeEntitlementManager billing11 = billing;
		if (billing11 == null) {
			Checks.fail("billing");
			throw null;
		}
		buttonRestore.setEnabled(!billing11.pending);
		LinearLayout.LayoutParams restoreParams = linearParams(this, 0, 0, 7);
		restoreParams.topMargin = CommonUtils.dpToPx(this, 18);
		linearLayoutColumn.addView(buttonRestore, restoreParams);
		View accessCodeBtn = createButton(getCopy().localize("Access code"), new GrownUpAction(this, 4));
		accessCodeBtn.setTag("pro.accessCode");
		accessCodeBtn.setBackground(CommonUtils.buildRoundedBoxWithDefaults(this, Color.WHITE, 0, 0, 6));
		LinearLayout.LayoutParams access = linearParams(this, 0, 0, 7);
		access.topMargin = CommonUtils.dpToPx(this, 8);
		linearLayoutColumn.addView(accessCodeBtn, access);
		StripeEntitlementManager billing12 = billing;
		if (billing12 == null) {
			Checks.fail("billing");
			throw null;
		}
		// The last billing response, when set, is passed through localize and shown under the
		// buttons.
		String responseMessage = billing12.lastResponse;
		if (responseMessage != null) {
			TextView textViewResponse = createLabel(getCopy().localize(responseMessage), 15.0f, false);
			textViewResponse.setGravity(17);
			textViewResponse.setPadding(0, CommonUtils.dpToPx(this, 16), 0, 0);
			linearLayoutColumn.addView(textViewResponse, linearParams(this, 0, -2, 3));
		}
		linearLayoutMain.addView(scrollViewContent, new LinearLayout.LayoutParams(-1, 0, 1.0f));
		dialog0.setContentView(linearLayoutMain);
	}

	public final void showToast(String message) {
		// The message is localized before display.
		Toast.makeText(this, getCopy().localize(message), Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows a random question on question and four answer buttons in two rows of two. The first
	 * operand is 17..64 and the second 11..45; subtraction swaps them when needed, so the answer
	 * is never negative. Distractors are drawn from answer-11..answer+11, skipping negatives,
	 * until four distinct values exist; for 20 minus 18 the answer 2 gives candidates 0..13.
	 */
	public static final void askGateQuestion(MainActivity mainActivity, TextView question, LinearLayout answers, Dialog dialog, Action action, TextView error) {
		Random random = new SecureRandom();
		int first;
		int second;
		boolean subtract;
		String spoken;
		// Picks a sum or a non-negative difference that differs from the previous question.
		do {
			first = random.nextInt(48) + 17;
			second = random.nextInt(35) + 11;
			subtract = random.nextBoolean();
			if (subtract && first < second) {
				int swap = second;
				second = first;
				first = swap;
			}
			// The spoken form, with plain digits, is compared with lastQuiz and also becomes the
			// question's accessibility text.
			spoken = first + " " + (subtract ? "\u2212" : "+") + " " + second;
		} while (spoken.equals(mainActivity.lastQuiz));
		mainActivity.lastQuiz = spoken;
		int answer;
		if (subtract) {
			answer = first - second;
		} else {
			answer = first + second;
		}
		// Operands and choices are shown in the device's first locale's integer format.
		Format integerInstance = NumberFormat.getIntegerInstance(mainActivity.getResources().getConfiguration().getLocales().get(0));
		question.setText(integerInstance.format(Integer.valueOf(first)) + " " + (subtract ? "\u2212" : "+") + " "
				+ integerInstance.format(Integer.valueOf(second)) + " = ?");
		question.setContentDescription(spoken);
		// The set keeps the correct answer first and rejects duplicate distractors; it is shuffled
		// before display so its position varies.
		LinkedHashSet choices = new LinkedHashSet(CommonUtils.growCapacity(1));
		choices.add(Integer.valueOf(answer));
		// The loop always ends: even for an answer of 0, the values 0..11 give more than four
		// distinct choices.
		while (choices.size() < 4) {
			int choice = random.nextInt(23) + answer - 11;
			if (choice >= 0) {
				choices.add(Integer.valueOf(choice));
			}
		}
		List shuffled = CollectionUtils.toList(choices);
		Collections.shuffle(shuffled);
		answers.removeAllViews();
		ArrayList rows = CollectionUtils.chunked(new IndexedItems(new ActionCallback(2, shuffled)), 2);
		for (Object row : rows) {
			LinearLayout rowLayout = mainActivity.createColumn(false);
			for (IndexedValue indexedValue : (List<IndexedValue>) row) {
				int index = indexedValue.index;
				int value = ((Number) indexedValue.value).intValue();
				String label = integerInstance.format(Integer.valueOf(value));
				// Each button receives its own value, the answer and the views, so
				// AnswerCheckCallback can act on the same dialog and labels.
				View button = mainActivity.createButton(label, new AnswerCheckCallback(mainActivity, dialog, value, answer, action, error, question, answers));
				button.setTag("gate.answer." + index);
				LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, CommonUtils.dpToPx(mainActivity, 64), 1.0f);
				buttonParams.setMargins(CommonUtils.dpToPx(mainActivity, 6), CommonUtils.dpToPx(mainActivity, 6), CommonUtils.dpToPx(mainActivity, 6), CommonUtils.dpToPx(mainActivity, 6));
				rowLayout.addView(button, buttonParams);
			}
			answers.addView(rowLayout);
		}
	}

	/**
	 * Loads the reference for the current document. A photo path wins and loads on the executor;
	 * otherwise the album page is repaired, a reference the entitlement does not allow is cleared,
	 * "first-egg" is decoded from bundled assets, and any other URL loads at size 1600.
	 */
	public final void loadCurrentPicture() {
		try {
			int serial = loadSerial + 1;
			loadSerial = serial;
			if (getDocument().photoPath.length() > 0) {
				ResourceFetcher.executor.execute(new ReferenceLoadTask(this, serial));
				return;
			}
			AlbumPage albumPage = getDocument().bookPage;
			if (albumPage != null) {
				Catalog catalog = getContent().content;
				String artworkId = getDocument().artworkId;
				int page = albumPage.pageIndex;
				String theme = albumPage.themeId;
				String book = albumPage.bookId;
				JSONObject bookJson = catalog.findBook(book);
				AlbumPage updated;
				if (bookJson != null && Checks.equal(bookJson.getString("themeId"), theme)) {
					ArrayList artworks = CommonUtils.parseStringList(bookJson.getJSONArray("artworkIds"));
					int size = artworks.size();
					// If the stored page no longer points at the artwork, the page is looked up by
					// artwork id: artworks [a, b, c] with page 5 and artwork b gives page 1.
					if (page < 0 || page >= size || !Checks.equal(artworks.get(page), artworkId)) {
						page = artworks.indexOf(artworkId);
					}
					if (page >= 0) {
						updated = new AlbumPage(book, page, theme);
					} else {
						updated = null;
					}
				} else {
					updated = null;
				}
				// When the book, theme or artwork cannot be matched, the old album page is kept
				// unchanged.
				if (updated != null) {
					getDocument().bookPage = updated;
				}
			}
			if (getDocument().referenceUrl.length() > 0) {
				Catalog catalog = getContent().content;
				String artworkId = getDocument().artworkId;
				AlbumPage currentPage = getDocument().bookPage;
				StripeEntitlementManager manager = billing;
				if (manager == null) {
					Checks.fail("billing");
					throw null;
				}
				// A reference that may not be opened is removed from the paper and the paper
				// redrawn, and nothing is loaded.
				if (!catalog.canOpen(artworkId, currentPage, manager.hasEntitlement())) {
					getDrawing().setReference(null);
					getDrawing().invalidate();
					return;
				}
			}
			if (Checks.equal(getDocument().artworkId, "first-egg")) {
				DrawingView paper = getDrawing();
				ArtworkLoader loader = images;
				if (loader == null) {
					Checks.fail("images");
					throw null;
				}
				// This bitmap is decoded synchronously from the app's assets, and the stream is
				// closed in both the success and failure paths.
				InputStream stream = loader.activity.getAssets().open("artwork/first-egg.png");
				Bitmap bitmap;
				try {
					bitmap = BitmapFactory.decodeStream(stream);
				} catch (Throwable e) {
					CommonUtils.closeSuppressing(stream, e);
					throw e;
				}
				CommonUtils.closeSuppressing(stream, null);
				paper.setReference(bitmap);
				return;
			}
			if (getDocument().referenceUrl.length() > 0) {
				ArtworkLoader loader = images;
				if (loader == null) {
					Checks.fail("images");
					throw null;
				}
				loader.loadBitmap(getDocument().referenceUrl, 1600, new BitmapLoadCallback(this, serial));
			}
		} catch (Throwable t) {
			throw rethrowUnbound(t);
		}
	}

	/**
	 * Creates a dialog with a back button header and returns the dialog with its root column, into
	 * which callers add their content. Full-screen dialogs fill the window and are centered;
	 * others wrap their height and sit at the bottom, dimmed behind at 0.3.
	 */
	public final Pair showDialog(String name, boolean fullScreen) {
		Dialog dialog = new Dialog(this);
		Window window = dialog.getWindow();
		if (window != null) {
			// FEATURE_NO_TITLE must be requested before setContentView. The window is styled
			// only after show.
			window.requestFeature(Window.FEATURE_NO_TITLE);
		}
		LinearLayout linearLayoutRoot = createColumn(true);
		linearLayoutRoot.setPadding(CommonUtils.dpToPx(this, 16), CommonUtils.dpToPx(this, 8), CommonUtils.dpToPx(this, 16), CommonUtils.dpToPx(this, 16));
		linearLayoutRoot.setBackgroundColor(ColorPalette.cream);
		FrameLayout frameLayoutHeader = new FrameLayout(this);
		IconButton backButton = createNavButton("back", "Back", 48, true, name.concat(".back"), new ActionCallback(0, dialog));
		frameLayoutHeader.addView(backButton, frameParams(this, backButton, 48, 48, 51, 0, 0, 0, 0, 240));
		linearLayoutRoot.addView(frameLayoutHeader, linearParams(this, 0, 56, 3));
		dialog.setContentView(linearLayoutRoot);
		// The dismiss listener is set before show, so dismissal through any path reaches it.
		dialog.setOnDismissListener(new DialogDismissListener(this, dialog));
		dialog.show();
		// Window size, gravity and dim are applied only after show, as the note above requires.
		Window shownWindow = dialog.getWindow();
		if (shownWindow != null) {
			shownWindow.setBackgroundDrawableResource(android.R.color.transparent);
			shownWindow.setLayout(-1, fullScreen ? -1 : -2);
			shownWindow.setGravity(fullScreen ? 17 : 80);
			shownWindow.addFlags(2);
			shownWindow.setDimAmount(0.3f);
		}
		Pair entry = new Pair(name, dialog);
		// The stack stores name and dialog, while callers get dialog and body; requireGate and
		// onStop depend on the stored form.
		dialogStack.add(entry);
		return new Pair(dialog, linearLayoutRoot);
	}

	public final LinearLayout createColumn(boolean vertical) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(vertical ? 1 : 0);
		return layout;
	}

	/**
	 * Labels default to the ink color and center-vertical gravity (16); bold uses typeface style
	 * 1.
	 */
	public final TextView createLabel(String text, float size, boolean bold) {
		TextView label = new TextView(this);
		label.setText(text);
		label.setTextSize(size);
		label.setTextColor(ColorPalette.ink);
		if (bold) {
			label.setTypeface(label.getTypeface(), 1);
		}
		label.setGravity(16);
		return label;
	}

	/**
	 * Buttons are TextViews with a sand rounded background and a minimum height of 56 dp; clicks
	 * go through ToolbarClickListener with mode 0.
	 */
	public final TextView createButton(String text, Action action) {
		TextView button = new TextView(this);
		button.setText(text);
		button.setTextSize(17.0f);
		button.setTextColor(ColorPalette.ink);
		button.setGravity(17);
		button.setMinimumHeight(CommonUtils.dpToPx(this, 56));
		button.setPadding(CommonUtils.dpToPx(this, 16), CommonUtils.dpToPx(this, 8), CommonUtils.dpToPx(this, 16), CommonUtils.dpToPx(this, 8));
		button.setBackground(CommonUtils.buildRoundedBoxWithDefaults(this, ColorPalette.sand, 0, 0, 6));
		button.setClickable(true);
		button.setFocusable(true);
		button.setOnClickListener(new ToolbarClickListener(0, action));
		return button;
	}

	/**
	 * Puts the url in the view's tag and shows the "refresh" asset at alpha 70 out of 255 until
	 * the loader's callback receives the bitmap.
	 */
	public final void loadImageInto(ImageView imageView, String url, int size) {
		imageView.setTag(url);
		AssetStore assets0 = assets;
		if (assets0 == null) {
			Checks.fail("assets");
			throw null;
		}
		imageView.setImageBitmap(assets0.bitmap("refresh"));
		imageView.setImageAlpha(70);
		ArtworkLoader imageLoader = images;
		if (imageLoader == null) {
			Checks.fail("images");
			throw null;
		}
		imageLoader.loadBitmap(url, size, new ImageViewUpdater(this, imageView, url, size));
	}

	/**
	 * Sizes are in dp; negative values such as -1 (MATCH_PARENT) and -2 (WRAP_CONTENT) pass
	 * through unconverted. Bit 2 of defaults forces MATCH_PARENT width and bit 4 a 56 dp height,
	 * so defaults 7 gives full width by 56 dp regardless of the given values.
	 */
	public static LinearLayout.LayoutParams linearParams(MainActivity mainActivity, int width, int height, int defaults) {
		if ((defaults & 2) != 0) {
			width = -1;
		}
		if ((defaults & 4) != 0) {
			height = 56;
		}
		int widthPx = width >= 0 ? CommonUtils.dpToPx(mainActivity, width) : width;
		int heightPx = height >= 0 ? CommonUtils.dpToPx(mainActivity, height) : height;
		return new LinearLayout.LayoutParams(widthPx, heightPx, 0.0f);
	}

	// Set bits of defaults replace gravity and the margins with their default values.
	public static FrameLayout.LayoutParams frameParams(MainActivity mainActivity, View view, int width, int height, int gravity, int left, int top, int right, int bottom, int defaults) {
		// Bit 8 forces gravity 51 (top and left), and bits 0x10, 0x20, 0x40 and 0x80 zero the
		// left, top, right and bottom margins. Defaults 248 sets all five, so the view sits
		// top-left with no margins.
		int finalGravity = (defaults & 8) != 0 ? 51 : gravity;
		int finalLeft = (defaults & 0x10) != 0 ? 0 : left;
		int finalTop = (defaults & 0x20) != 0 ? 0 : top;
		int finalRight = (defaults & 0x40) != 0 ? 0 : right;
		int finalBottom = (defaults & 0x80) != 0 ? 0 : bottom;
		int widthPx = width >= 0 ? CommonUtils.dpToPx(mainActivity, width) : width;
		int heightPx = height >= 0 ? CommonUtils.dpToPx(mainActivity, height) : height;
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(widthPx, heightPx, finalGravity);
		layoutParams.setMargins(CommonUtils.dpToPx(mainActivity, finalLeft), CommonUtils.dpToPx(mainActivity, finalTop),
				CommonUtils.dpToPx(mainActivity, finalRight), CommonUtils.dpToPx(mainActivity, finalBottom));
		// The params are also set on the view itself, besides being returned for the caller's
		// addView.
		view.setLayoutParams(layoutParams);
		return layoutParams;
	}

	/**
	 * Replaces any pending reminder with one that fires after the stored interval, clamped to
	 * 15..60 minutes; nothing is scheduled when paused or disabled. A stored 90 becomes 60, giving
	 * a delay of 3,600,000 ms, and the default 30 gives 1,800,000 ms.
	 */
	public final void scheduleBreakReminder() {
		BackgroundTask reminder = breakRunnable;
		Handler handler = mainHandler;
		if (reminder != null) {
			handler.removeCallbacks(reminder);
		}
		if (resumed && getSharedPrefs().getBoolean("break.enabled", true)) {
			BackgroundTask next = new BackgroundTask(2, this);
			breakRunnable = next;
			handler.postDelayed(next, CommonUtils.coerceIntInRange(getSharedPrefs().getInt("break.minutes", 30), 15, 60) * 60000L);
		}
	}

	/**
	 * Text is bold unless bit 8 of defaults is set: 16 (0x10) gives a bold heading and 24 (0x18) a
	 * regular paragraph.
	 */
	public static TextView paragraph(MainActivity mainActivity, String text, float size, int defaults) {
		return styledText(mainActivity, text, size, (defaults & 8) == 0, "");
	}

	/**
	 * Multi-line text aligned to start and top (8388659) with 8 dp vertical padding; the tag is
	 * set even when empty.
	 */
	public static final TextView styledText(MainActivity mainActivity, String text, float size, boolean bold, String tag) {
		TextView textView = mainActivity.createLabel(text, size, bold);
		textView.setGravity(8388659);
		textView.setSingleLine(false);
		textView.setTag(tag);
		textView.setPadding(0, CommonUtils.dpToPx(mainActivity, 8), 0, CommonUtils.dpToPx(mainActivity, 8));
		return textView;
	}

	/**
	 * Returns the content loader, failing with the field's name if onCreate has not set it; the
	 * other getters below follow the same rule.
	 */
	public final ContentLoader getContent() {
		ContentLoader content2 = content;
		if (content2 == null) {
			Checks.fail("content");
			throw null;
		}
		return content2;
	}

	public final AssetStore getCopy() {
		AssetStore copy2 = copy;
		if (copy2 == null) {
			Checks.fail("copy");
			throw null;
		}
		return copy2;
	}

	public final DrawingState getDocument() {
		DrawingState document2 = document;
		if (document2 == null) {
			Checks.fail("document");
			throw null;
		}
		return document2;
	}

	public final DrawingView getDrawing() {
		DrawingView drawing2 = drawing;
		if (drawing2 == null) {
			Checks.fail("drawing");
			throw null;
		}
		return drawing2;
	}

	public final SharedPreferences getSharedPrefs() {
		return (SharedPreferences) preferencesHolder.get();
	}

	/**
	 * Back from the canvas saves the drawing and finishes the activity, back from a book returns
	 * to the library, and back from any other screen returns to the canvas.
	 */
	public final void handleBackNavigation() {
		if (Checks.equal(screen, "canvas")) {
			DrawingStore store = storage;
			if (store == null) {
				Checks.fail("storage");
				throw null;
			}
			store.save(getDocument());
			finish();
			return;
		}
		if (Checks.equal(screen, "book")) {
			leaveBook();
			return;
		}
		screen = "canvas";
		showCurrentScreen();
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException rethrowUnbound(Throwable thrown) throws T {
		// Callers write "throw rethrowUnbound(t)" so the compiler sees the path end; the
		// RuntimeException return type is never actually produced.
		throw (T) thrown;
	}
}
