/*
 * Runs the full-screen view that checks, downloads, verifies and deletes the resource files before
 * GameLet starts the game. init must run first, because it sets the static sizes, the paints and
 * the static instance that every widget constructor reads. Each frame, onDraw ticks the widgets
 * and runs the current numbered state against the input flags and GluDownloadResMgr. It then picks
 * the next state, clears the one-shot input flags and passes that state to newState, which
 * rebuilds the widget list under a title bar that stays in place. The touch and key handlers only
 * record presses, and the next frame consumes them.
 */
package com.nordanix.platform.android.resdl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.nordanix.android.zombsniper.R;

import java.io.File;
import java.util.Vector;

public class ResFileDownloadView extends View {
	/**
	 * Tappable button drawn through GluUtil.paintButton; its widget ID is what onDraw compares
	 * against pressedWidgetID to tell which choice was made.
	 */
	public static final class GluButton extends GluWidget {
		public Paint m_paint;
		public String m_label;
		public Rect m_rectBounds;
		public Vector<String> m_wrappedLabel;

		public GluButton(String label, int widgetID) {
			super(instance, widgetID);
			m_rectBounds = new Rect();
			m_label = label;
			m_paint = instance.m_buttonPaint;
		}

		/**
		 * Uses the selected filter while a touch that began inside the button is still held, so
		 * the button looks highlighted between ACTION_DOWN and ACTION_UP.
		 */
		public final void draw(Canvas g) {
			LightingColorFilter backdrop = pointerActive ? GluUtil.CF_BUTTON_SELECTED
					: GluUtil.CF_BUTTON_DEFAULT;
			GluUtil.paintButton(g, m_rectBounds, backdrop, m_wrappedLabel,
					m_paint);
		}

		/**
		 * Ignores the requested height and always uses the scaled 61-unit height, so callers such
		 * as createPromptLayout may pass 0; the label is rewrapped to the new width here, so draw
		 * must not run before the first setBounds.
		 */
		public final void setBounds(int x, int y, int w, int h) {
			super.setBounds(x, y, w, GluUtil.scaleRelativeToG1(61));
			m_rectBounds.left = m_x;
			m_rectBounds.top = m_y;
			m_rectBounds.right = m_dx;
			m_rectBounds.bottom = m_dy;
			m_wrappedLabel = GluUtil.wrapText(m_label, w, m_paint);
		}

		public final void tick(int dt) {
		}
	}

	/**
	 * Multi-line centred text block; its wrapped lines are only rebuilt in setBounds and setText,
	 * so m_text must not be assigned directly.
	 */
	public static final class GluTextArea extends GluWidget {
		public Paint m_paint;
		public String m_text;
		public Vector<String> m_wrappedText;

		public GluTextArea(String text) {
			super(instance, -1);
			m_text = text;
			m_paint = instance.m_textAreaPaint;
		}

		/**
		 * Each line is centred horizontally on the box, and the first baseline sits half a text
		 * height below the box's vertical centre, so the text runs downward from the middle and is
		 * not centred as a block.
		 */
		public final void draw(Canvas g) {
			float textSize = m_paint.getTextSize();
			int numLines = m_wrappedText.size();
			float textCenterY = m_y + (m_dy - m_y) / 2;
			for (int i = 0; i < numLines; ++i) {
				g.drawText(m_wrappedText.elementAt(i), m_x + (m_dx - m_x) / 2,
						textCenterY + textSize * i + textSize / 2.0f, m_paint);
			}
		}

		public final void setBounds(int x, int y, int w, int h) {
			super.setBounds(x, y, w, h);
			m_wrappedText = GluUtil.wrapText(m_text, w, m_paint);
		}

		public final void setText(String text) {
			m_text = text;
			// Rewraps using the width already stored by setBounds, so this must only be called
			// after the widget has been given bounds.
			m_wrappedText = GluUtil.wrapText(m_text, m_dx - m_x, m_paint);
		}

		public final void tick(int dt) {
		}
	}

	/**
	 * Title bar across the top of the screen; newState keeps one instance at index 0 of m_widgets,
	 * and getUsableY measures the free area from its bottom edge.
	 */
	public static final class GluTitlebar extends GluWidget {
		public String m_label;
		public Paint m_paint;

		public GluTitlebar(String label) {
			super(instance, -1);
			m_label = label;
			m_paint = instance.m_titlebarPaint;
		}

		public final void draw(Canvas g) {
			Drawable titlebarTile = GluUtil.getDrawable(R.drawable.titlebar);
			final int tileHeight = GluUtil.scaleRelativeToG1(38);
			final int tileWidth = GluUtil.scaleRelativeToG1(32);
			// Tiles the drawable from left to right in fixed-width steps; the last tile may run
			// past m_dx when the width is not a multiple of the tile width.
			for (int x = m_x; x < m_dx; x += tileWidth) {
				titlebarTile.setBounds(x, m_y, x + tileWidth, m_y + tileHeight);
				titlebarTile.draw(g);
			}

			// The label is drawn 10 pixels in from the left edge, with its baseline half a text
			// height below the bar's vertical centre.
			g.drawText(m_label, m_x + 10,
					m_y + (m_dy - m_y) / 2 + m_paint.getTextSize() / 2.0f,
					m_paint);
		}

		/**
		 * Height is forced to the scaled 38 units, which matches the titlebarHeight that newState
		 * uses to place the tooltip.
		 */
		public final void setBounds(int x, int y, int w, int h) {
			super.setBounds(x, y, w, GluUtil.scaleRelativeToG1(38));
		}

		public final void tick(int dt) {
		}
	}

	/**
	 * Pulsing info icon; its fixed ID of 12 is what onDraw checks to open the tooltip dialog with
	 * m_popupTitle and m_popupText.
	 */
	public static final class GluTooltip extends GluWidget {
		public int m_elapsedTime;
		public float m_scaleFactor;
		public String m_popupText;
		public String m_popupTitle;

		public GluTooltip(String text) {
			super(instance, 12);
			m_elapsedTime = 0;
			m_scaleFactor = 1.0f;
			m_popupTitle = GluUtil.getString(R.string.IDS_TOOLTIP_TITLE);
			m_popupText = text;
			// Doubles the touch area around the icon's centre, so the small icon is easier to hit;
			// see containsCoords.
			m_boundsOverreachFactor = 2.0f;
		}

		public final void draw(Canvas g) {
			Drawable tooltipImg = instance.m_tooltipImg;

			// Tints the shared drawable only for this draw and clears the filter afterwards,
			// because the same Drawable instance is reused elsewhere.
			tooltipImg.setColorFilter(instance.m_tooltipColorFilter);

			// Example with a width of 26 and a scale of 1.125: (int)29.25 is 29, shifted gives 14,
			// minus 13 gives an offset of 1, so the icon grows by 1 pixel on each side.
			final int width = GluUtil.scaleRelativeToG1(26);
			// Grow the icon equally on every side by the current pulse scale
			final int offset = ((int) (width * m_scaleFactor) >> 1)
					- (width >> 1);
			final int x = m_x - offset;
			final int y = m_y - offset;

			tooltipImg.setBounds(x, y, m_x + width - 1 + offset,
					m_y + width - 1 + offset);
			tooltipImg.draw(g);

			tooltipImg.setColorFilter(null);
		}

		/**
		 * Runs a 1000 ms cycle: in the first half the scale rises to 1.125 at 250 ms and falls
		 * back to 1.0, and in the second half it dips to 0.875 at 750 ms and returns to 1.0.
		 */
		public final void tick(int dt) {
			m_elapsedTime += dt;
			// Wrapping keeps the phase in 0..999 however large dt is, so a long pause between
			// frames only shifts the pulse.
			m_elapsedTime %= 1000;

			if (m_elapsedTime < 500) {
				int phase = m_elapsedTime;
				if (phase > 250) {
					phase = 500 - phase;
				}
				// Example: at 400 ms the phase folds to 500 - 400 = 100, giving 1.0 + 100/2000 =
				// 1.05.
				m_scaleFactor = 1.0f + phase / 2000.0f;
			} else {
				int phase = m_elapsedTime - 500;
				if (phase > 250) {
					phase = 500 - phase;
				}
				m_scaleFactor = 1.0f - phase / 2000.0f;
			}
		}
	}

	/**
	 * Base for all on-screen widgets; the bounds are inclusive pixel corners (m_x, m_y) to (m_dx,
	 * m_dy), and pointerActive records that the current touch started inside the widget.
	 */
	public static abstract class GluWidget {
		public abstract void draw(Canvas g);

		public int pointerX = 0;
		public int pointerY = 0;
		public boolean pointerActive;
		public int m_x;
		public int m_y;
		public int m_dx;
		public int m_dy;
		public ResFileDownloadView m_parent;
		/**
		 * Button and tooltip IDs are read back by onDraw as pressedWidgetID; plain text and title
		 * widgets pass -1.
		 */
		public int m_widgetID;
		/**
		 * A value of 1.0 means the exact bounds are used for hit testing; larger values widen the
		 * hit area symmetrically.
		 */
		public float m_boundsOverreachFactor;

		public GluWidget(ResFileDownloadView parent, int id) {
			m_x = 0;
			m_y = 0;
			m_dx = 0;
			m_dy = 0;
			m_parent = parent;
			m_widgetID = id;
			m_boundsOverreachFactor = 1.0f;
		}

		/**
		 * Hit test used by onTouchEvent; the edges count as inside.
		 */
		public final boolean containsCoords(int x, int y) {
			if (m_boundsOverreachFactor == 1.0f) {
				return (x >= m_x) && (x <= m_dx) && (y >= m_y) && (y <= m_dy);
			} else {
				// Expand bounds outward from center
				final int dimX = m_dx - m_x;
				final int dimY = m_dy - m_y;

				// Example: bounds 26 wide (dimX 25) with factor 2.0 give (int)50 >> 1 = 25, minus
				// 25 >> 1 = 12, so the hit box reaches 13 pixels further on each side.
				final int newHalfWidth = (int) (dimX * m_boundsOverreachFactor) >> 1;
				final int differenceX = newHalfWidth - (dimX >> 1);

				final int newHalfHeight = (int) (dimY * m_boundsOverreachFactor) >> 1;
				final int differenceY = newHalfHeight - (dimY >> 1);

				return (x >= (m_x - differenceX))
						&& (x <= (m_dx + differenceX))
						&& (y >= (m_y - differenceY))
						&& (y <= (m_dy + differenceY));
			}
		}

		/**
		 * Stores inclusive corners: x = 10 with w = 100 gives m_dx = 109; the subclasses override
		 * this to force a height or to rewrap text.
		 */
		public void setBounds(int x, int y, int w, int h) {
			m_x = x;
			m_y = y;
			m_dx = m_x + w - 1;
			m_dy = m_y + h - 1;
		}

		public abstract void tick(int dt);
	}

	/**
	 * Defaults only; init replaces these three shared values with sizes scaled to the screen
	 * before any layout is built.
	 */
	public static int FONT_SIZE = 24;
	public static int MARGIN = 6;
	public static int TOOLTIP_PADDING = 20;

	/**
	 * Static handle that the widget constructors use to reach the paints and the tooltip image; it
	 * is null until init runs.
	 */
	public static ResFileDownloadView instance = null;
	public int m_screenWidth;
	public int m_screenHeight;
	/**
	 * Index 0 is always the title bar once newState has run, and the state's text area or buttons
	 * follow it.
	 */
	public Vector<GluWidget> m_widgets = null;
	/**
	 * Set by onTouchEvent on a completed tap of a button or tooltip, read once at the start of
	 * onDraw, then cleared there.
	 */
	public GluWidget m_activeWidget = null;
	/**
	 * Numbered state that onDraw acts on; -1 before the first transition, with m_prevState holding
	 * the state before the last change.
	 */
	public int m_state;
	public int m_prevState;
	/**
	 * One-shot input flags set by the key and touch handlers and cleared at the end of every
	 * onDraw.
	 */
	public boolean m_backPressed = false;
	public boolean m_pointerLatched = false;
	public boolean m_downloadDone = false;
	public boolean m_downloadFailed = false;
	/**
	 * True when the main resource lives in internal storage rather than on the SD card; it decides
	 * which paths the download states use.
	 */
	public boolean m_downloadToDisk = false;
	public boolean m_downloadCancelled = false;
	public int m_bytesDownloaded;
	public String m_downloadFilename = null;
	public String m_tempFilename = null;
	public boolean m_checksumInProgress = false;
	public boolean m_checksumPassed = false;
	public boolean m_specialCheckPassed = false;
	public boolean m_checksumDone = false;
	public boolean m_usesAltSDCardPath = false;
	public Drawable m_mutedLogoImg = null;
	public Paint m_titlebarPaint = null;
	public Paint m_buttonPaint = null;
	public Paint m_textAreaPaint = null;
	public Paint m_marqueePaint = null;
	public String m_checksumError = null;
	public String m_downloadError = null;
	public String m_deleteMessage = null;
	public Drawable m_tooltipImg = null;
	public LightingColorFilter m_tooltipColorFilter = null;
	public int m_preparingTimer = 0;
	/**
	 * Both values are only initialised in this class.
	 */
	public boolean m_heightNeedsCorrection = true;
	public int m_annunciatorBarHeight = 0;
	private boolean m_gameStarted = false;
	/**
	 * Milliseconds spent waiting in state 6; reset when state 6 is entered and capped at 15000 in
	 * onDraw.
	 */
	private int m_specialTimeout = 0;
	private String m_sdErrorText = null;
	/**
	 * Button IDs for the SD error prompt of state 100; onDraw sets them together with
	 * m_sdErrorText before switching to that state.
	 */
	private int m_sdButtonPositive = -2;
	private int m_sdButtonNegative = -2;
	/**
	 * Timestamp of the previous frame, used to compute dt for widget ticks and for the timers in
	 * states 6 and 8.
	 */
	public long m_lastTickTime;

	/**
	 * True only for an existing regular file at the internal disk path; a directory with that name
	 * does not count.
	 */
	private static boolean resourceIsOnDisk() {
		final File onDiskTestFile = new File(GluUtil.getDiskFilename());

		return onDiskTestFile.exists()
				&& !onDiskTestFile.isDirectory();
	}

	/**
	 * Lays out a message and two side-by-side buttons below the title bar; m_widgets must already
	 * hold the title bar so getUsableY returns its bottom edge.
	 */
	private void createPromptLayout(String message, int positiveID,
			String positive, int negativeID, String negative) {
		final int usableY = getUsableY();
		// The button row starts two thirds of the way down the free area: with usableY 37 and a
		// height of 800, 763 * 2 / 3 = 508, so the row is at y 545.
		final int buttonRowY = usableY + ((m_screenHeight - usableY) * 2 / 3);
		final int halfWidth = m_screenWidth >> 1;

		GluTextArea promptText = new GluTextArea(message);
		promptText.setBounds(MARGIN, usableY, m_screenWidth - (MARGIN << 1),
				buttonRowY - usableY);
		m_widgets.addElement(promptText);

		GluButton positiveButton = new GluButton(positive, positiveID);
		positiveButton.setBounds(MARGIN, buttonRowY, halfWidth - (MARGIN << 1), 0);
		m_widgets.addElement(positiveButton);

		GluButton negativeButton = new GluButton(negative, negativeID);
		// Each button is half the screen width minus two margins, and the second starts one
		// half-width to the right of the first.
		negativeButton.setBounds(MARGIN + halfWidth, buttonRowY, halfWidth - (MARGIN << 1), 0);
		m_widgets.addElement(negativeButton);
	}

	/**
	 * Fills the whole area below the title bar with one centred text block; states 1, 5 and 7
	 * later locate it at index 1 to update its text.
	 */
	private void createTextOnlyLayout(String message) {
		final int usableY = getUsableY();

		GluTextArea promptText = new GluTextArea(message);
		promptText.setBounds(MARGIN, usableY, m_screenWidth - (MARGIN << 1),
				m_screenHeight - usableY);
		m_widgets.addElement(promptText);
	}

	/**
	 * Deletes at most one copy: the internal disk file if present, otherwise the primary SD card
	 * file.
	 */
	public static void deleteResFile() {
		final File onDiskTestFile = new File(GluUtil.getDiskFilename());
		final String onSDCardTestPath = GluUtil.getPrimaryResSDCardFilename();
		final File onSDCardTestFile = new File(onSDCardTestPath);

		if (onDiskTestFile.exists()) {
			onDiskTestFile.delete();
		} else if (onSDCardTestFile.exists()) {
			onSDCardTestFile.delete();
		}
	}

	/**
	 * Uses this view's byte count once the special checksum has passed, and the manager's partial
	 * count before that; the conditional addition contributes nothing.
	 */
	private int getAllFilesBytesDownloaded() {
		final int specialFilesSize = GluDownloadResMgr.instance.specialChecksumPassed() ? m_bytesDownloaded
				: GluDownloadResMgr.instance.getSpecialFilePartDownloaded();
		return specialFilesSize
				+ ((GluDownloadResMgr.areThereSpecialFiles()) ? 0 : 0);
	}

	/**
	 * Total to measure progress against: the manager's partial total before the special checksum
	 * passes, the special file size after it when special files exist, otherwise 0.
	 */
	private static int getAllFilesBytesTotal() {
		int total = 0;

		if (!GluDownloadResMgr.instance.specialChecksumPassed()) {
			total += GluDownloadResMgr.instance.getSpecialFilePartTotal();
		} else if (GluDownloadResMgr.areThereSpecialFiles()) {
			total += GluDownloadResMgr.getSpecialFileSize();
		}

		return total;
	}

	/**
	 * Maps the SD prompt button IDs 17, 18 and 19 to their labels; any other ID yields the literal
	 * text "null".
	 */
	private static String getSDButtonText(int buttonID) {
		if (buttonID == 17) {
			return GluUtil.getString(R.string.IDS_SD_STARTUP_OVERRIDE);
		} else if (buttonID == 18) {
			return GluUtil.getString(R.string.IDS_SD_STARTUP_RETRY);
		} else if (buttonID == 19) {
			return GluUtil.getString(R.string.IDS_SD_STARTUP_QUIT);
		}

		return "null";
	}

	/**
	 * Bottom edge of the first widget, which newState makes the title bar, or 0 when no widgets
	 * exist yet.
	 */
	private int getUsableY() {
		return (m_widgets.size() != 0) ? m_widgets.elementAt(0).m_dy
				: 0;
	}

	/**
	 * Keeps the Wi-Fi warning to once per view, even though states 5 and 7 both ask for it.
	 */
	private boolean m_showedWiFiPopup;

	private void showWiFiPopup() {
		if (!m_showedWiFiPopup && !GluUtil.isUserOnWiFi()) {
			GluUtil.openModalDialog(
					GluUtil.getString(R.string.IDS_DOWNLOAD_WIFI_POPUP_TITLE),
					GluUtil.getString(R.string.IDS_DOWNLOAD_WIFI_WARNING),
					GluUtil.getString(R.string.IDS_OK));
			m_showedWiFiPopup = true;
		}
	}

	/**
	 * Starts in state -1, so the first onDraw runs the SD card checks of state 0/-1; stamping the
	 * time here keeps the first dt small.
	 */
	public ResFileDownloadView(Context context) {
		super(context);
		m_widgets = new Vector<GluWidget>();
		m_activeWidget = null;
		m_state = -1;
		m_prevState = -1;
		m_bytesDownloaded = 0;
		m_lastTickTime = System.currentTimeMillis();
		setId(4342351);
	}

	/**
	 * Must be called before the first frame: it publishes instance, scales the shared sizes and
	 * builds the paints and drawables that widgets and onDraw use without null checks.
	 */
	public final void init(int screenWidth, int screenHeight) {
		Debug.log("~~ init(" + screenWidth + ", " + screenHeight + ")");

		FONT_SIZE = GluUtil.scaleRelativeToDroid(24);
		MARGIN = GluUtil.scaleRelativeToDroid(6);
		TOOLTIP_PADDING = GluUtil.scaleRelativeToDroid(39);

		// instance must be set before any widget is built, because widget constructors read it.
		instance = this;
		m_screenWidth = screenWidth;
		m_screenHeight = screenHeight;

		boolean mainResFileInterrupted = GluDownloadResMgr.instance.m_mainResFileInterrupted;

		// Picks the storage side from where an existing resource is found; when neither copy
		// exists, the interrupted flag is cleared because there is nothing to resume.
		if (resourceIsOnDisk()) {
			m_downloadToDisk = true;
		} else {
			final File onSDCardTestFile = new File(
					GluUtil.getPrimaryResSDCardFilename());
			final boolean resourceIsOnSDCard = (onSDCardTestFile.exists() && !onSDCardTestFile
					.isDirectory());

			if (resourceIsOnSDCard) {
				m_downloadToDisk = false;
			} else {
				GluDownloadResMgr.instance.m_mainResFileInterrupted = false;
			}
		}

		m_mutedLogoImg = GluUtil.getDrawable(R.drawable.glu_logo_muted);
		m_tooltipImg = GluUtil.getDrawable(R.drawable.gns_about);
		m_tooltipColorFilter = new LightingColorFilter(Color.BLACK, 0xfffff716);

		m_titlebarPaint = new Paint();
		m_titlebarPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
		m_titlebarPaint.setColor(Color.WHITE);
		m_titlebarPaint.setTextSize(FONT_SIZE);
		m_titlebarPaint.setTextAlign(Paint.Align.LEFT);
		m_titlebarPaint.setFilterBitmap(true);
		m_titlebarPaint.setAntiAlias(true);

		m_buttonPaint = new Paint();
		m_buttonPaint.setColor(Color.BLACK);
		m_buttonPaint.setTextSize(FONT_SIZE);
		m_buttonPaint.setTextAlign(Paint.Align.CENTER);
		m_buttonPaint.setFilterBitmap(true);
		m_buttonPaint.setAntiAlias(true);

		m_textAreaPaint = new Paint();
		m_textAreaPaint.setColor(Color.WHITE);
		m_textAreaPaint.setTextSize(FONT_SIZE);
		m_textAreaPaint.setTextAlign(Paint.Align.CENTER);
		m_textAreaPaint.setFilterBitmap(true);
		m_textAreaPaint.setAntiAlias(true);

		m_marqueePaint = new Paint();
		m_marqueePaint.setColor(Color.WHITE);
		m_marqueePaint.setTextSize(FONT_SIZE);
		m_marqueePaint.setTextAlign(Paint.Align.LEFT);
		m_marqueePaint.setFilterBitmap(true);
		m_marqueePaint.setAntiAlias(true);

		// Focus is needed so the view receives the back key in onKeyUp.
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/**
	 * Rebuilds the screen for a state and records the transition; a state may redirect to another
	 * by assigning it and continuing the labelled loop, so the widgets are rebuilt each time and
	 * only the final state is stored.
	 */
	public final void newState(int state) {
		// Passing -1, which onDraw does on frames with no transition, skips the loop and leaves
		// the state and widgets untouched.
		state_switch_start: while (state != -1) {
			if (state == 4 || state == 10) {
				Debug.log("checking download from google...");
				GluDownloadResMgr.instance.checkDownloadFromGoogle();
			}

			Debug.log("newState=" + state);

			// Keeps the title bar if it is already first and removes everything after it, so only
			// state-specific widgets are replaced.
			if (m_widgets.size() > 0
					&& !(m_widgets.elementAt(0) instanceof GluTitlebar)) {
				m_widgets.removeAllElements();
			}

			if (m_widgets.size() == 0) {
				GluTitlebar titlebar = new GluTitlebar(
						GluUtil.getString(R.string.app_name));
				titlebar.setBounds(0, 0, m_screenWidth, 0);
				m_widgets.addElement(titlebar);
			} else {
				while (m_widgets.size() > 1) {
					m_widgets.removeElementAt(1);
				}
			}

			switch (state) {
			// State 1 either starts unpacking the packaged file, jumps to 17 when unpacking is
			// disabled, or goes to 10 (resume) or 2 (checksum) when no packaged file exists.
			case 1: {
				if (GluDownloadResMgr.doesGPKFileExist()) {
					if (!GameLet.DO_NOT_UNPACK_GPK) {
						createTextOnlyLayout(GluUtil
								.getString(R.string.IDS_PREPARING));

						GluDownloadResMgr.instance.launchGPKUnpackThread();
					} else {
						// Skip the unpack process
						state = 17;
						continue state_switch_start;
					}
				} else {
					if (GluDownloadResMgr.instance.m_mainResFileInterrupted) {
						Debug.log("Resuming. GPK file doesn't exist on device.");
						GameLet.DO_NOT_UNPACK_GPK = false;
						state = 10;
						continue state_switch_start;
					} else {
						Debug.log("Checksumming. GPK file doesn't exist on device.");
						GameLet.DO_NOT_UNPACK_GPK = false;
						state = 2;
						continue state_switch_start;
					}
				}
				break;
			}
			case 2: {
				if (GameLet.DO_NOT_UNPACK_GPK) {
					// Skip the checksum
					state = 17;
					continue state_switch_start;
				} else {
					// When the asynchronous checksum starts, the state moves straight to 3;
					// otherwise a checksum message is shown and onDraw waits in state 2.
					final boolean checksumStarted = GluDownloadResMgr.instance.performSpecialChecksumAsync();

					if (checksumStarted) {
						state = 3;
						continue state_switch_start;
					} else {
						createTextOnlyLayout(GluUtil
								.getString(R.string.IDS_CHECKSUM));
						break;
					}
				}
			}
			// Marks the main checksum as done and passed, then uses the special start position: 0
			// or less redirects to 4, otherwise the special files are verified and any earlier
			// pass is revoked when they fail.
			case 3: {
				m_checksumPassed = true;
				m_checksumDone = true;
				m_specialCheckPassed = false;

				if (!m_specialCheckPassed) {
					final int[] rangeStartRet = new int[3];

					GluDownloadResMgr.getSpecialStartPosition(rangeStartRet);
					if (rangeStartRet[0] <= 0) {
						state = 4;
						continue state_switch_start;
					} else {
						m_specialCheckPassed = GluDownloadResMgr.instance
								.verifySpecialFileIntegrity();
						if (m_specialCheckPassed) {
							GluDownloadResMgr.instance
									.setSecondaryFilesPassed(m_specialCheckPassed);
						} else if (!m_specialCheckPassed
								&& GluDownloadResMgr.instance.m_secondaryFilesPassedOnce) {
							GluDownloadResMgr.instance.setSecondaryFilesPassed(false);
							if (!GluDownloadResMgr.instance
									.wereSpecialFilesChecksummed()) {
								GluDownloadResMgr.deleteSpecialFiles();
							}
						}
					}
				} else {
					final int[] rangeStartRet = new int[3];

					GluDownloadResMgr.getSpecialStartPosition(rangeStartRet);
					if (rangeStartRet[0] <= 0) {
						m_specialCheckPassed = false;
						if (GluDownloadResMgr.instance.m_secondaryFilesPassedOnce) {
							if (!GluDownloadResMgr.instance
									.wereSpecialFilesChecksummed()) {
								GluDownloadResMgr.deleteSpecialFiles();
							}
						}
						GluDownloadResMgr.instance.setSecondaryFilesPassed(false);
					}
				}
				break;
			}
			// Jumps to the resume prompt when an earlier transfer was interrupted; otherwise
			// onDraw decides between 5, 6 and 9 on the next frame.
			case 4: {
				if (GluDownloadResMgr.hasGoogleDownloadBeenInterrupted()) {
					state = 10;
					continue state_switch_start;
				}
				break;
			}
			// Starts the main transfer; when resuming, the starting byte count is the length of
			// the existing file, cast to int, taken from disk first and then the SD card.
			case 5: {
				showWiFiPopup();

				if (GluDownloadResMgr.instance.m_mainResFileInterrupted) {
					int bytesDownloaded = 0;
					final File onDiskTestFile = new File(
							GluUtil.getDiskFilename());

					if (onDiskTestFile.exists()) {
						bytesDownloaded = (int) onDiskTestFile.length();
					} else {
						final File onSDCardTestFile = new File(
								GluUtil.getPrimaryResSDCardFilename());

						if (onSDCardTestFile.exists()) {
							bytesDownloaded = (int) onSDCardTestFile.length();
						}
					}

					m_bytesDownloaded = bytesDownloaded;
				} else {
					m_bytesDownloaded = 0;
				}

				final String label = GluUtil
						.getString(R.string.IDS_DOWNLOADING);
				final String progressPct;
				// A zero total shows 0% and avoids dividing by zero; otherwise the figure is 100 *
				// downloaded / total truncated, for example 3000 of 12000 bytes gives 25%.
				if (getAllFilesBytesTotal() == 0) {
					progressPct = "0%";
				} else if (m_state == 5) {
					final int bytesDownloaded = getAllFilesBytesDownloaded();
					final int bytesTotal = getAllFilesBytesTotal();
					final int percentage = (int) (100D * bytesDownloaded / bytesTotal);
					progressPct = percentage + "%";
				} else {
					progressPct = (int) (100.0D * getAllFilesBytesDownloaded() / getAllFilesBytesTotal())
									+ "%";
				}

				createTextOnlyLayout(String.format(label, progressPct));

				// The final and temporary paths both follow m_downloadToDisk, so they always refer
				// to the same storage.
				if (m_downloadToDisk) {
					m_downloadFilename = GluUtil.getDiskFilename();
					m_tempFilename = GluUtil.getTempDiskFilename();
				} else {
					m_downloadFilename = GluUtil
							.getPrimaryResSDCardFilename();
					m_tempFilename = GluUtil.getTempSDCardFilename();
				}

				// The outcome flags are reset before the transfer starts, so onDraw cannot act on
				// a result left from an earlier attempt.
				m_downloadError = null;
				m_downloadDone = false;
				m_downloadFailed = false;
				m_downloadCancelled = false;

				GluDownloadResMgr.instance.downloadResFile();
				break;
			}
			// Waits in state 6 until the status is known; the timeout counter is reset here and
			// advanced in onDraw.
			case 6: {
				if (GluDownloadResMgr.canDownloadFromGoogleStatusKnown()) {
					state = 7;
					continue state_switch_start;
				} else {
					createTextOnlyLayout(GluUtil
							.getString(R.string.IDS_PREPARING));
					m_specialTimeout = 0;
					break;
				}
			}
			// Starts the special transfer into the chosen storage after deleting any completed
			// copy at the other location, then creates the placeholder primary file at the
			// destination.
			case 7: {
				showWiFiPopup();
				GluDownloadResMgr.instance.m_specialCurrentFilename = null;

				createTextOnlyLayout("");

				String downloadedFilename = null;

				if (m_downloadToDisk) {
					m_downloadFilename = GluUtil.getDiskFilename();
					m_tempFilename = GluUtil.getTempDiskFilename();
					downloadedFilename = GluUtil
							.getPrimaryResSDCardFilename();
				} else {
					m_downloadFilename = GluUtil
							.getPrimaryResSDCardFilename();
					m_tempFilename = GluUtil.getTempSDCardFilename();
					downloadedFilename = GluUtil.getDiskFilename();
				}

				Debug.log("Download filename is: " + m_downloadFilename);

				File completedFile = new File(downloadedFilename);
				if (completedFile.exists()) {
					completedFile.delete();
				}

				GluDownloadResMgr.createDummyPrimaryResource(m_downloadFilename);

				m_downloadError = null;
				m_downloadDone = false;
				m_downloadFailed = false;
				m_downloadCancelled = false;

				GluDownloadResMgr.instance.downloadSpecialResFile();

				break;
			}
			case 8: {
				// Ten seconds of "preparing" that onDraw counts down, only while the app is not
				// paused, before returning to state 2.
				m_preparingTimer = 10000;
				createTextOnlyLayout(GluUtil.getString(R.string.IDS_PREPARING));
				break;
			}
			// Shows m_downloadError, which the onDraw branch that chose state 9 sets, with retry
			// (6) and exit (7) buttons.
			case 9: {
				createPromptLayout(m_downloadError, 6,
						GluUtil.getString(R.string.IDS_RETRY), 7,
						GluUtil.getString(R.string.IDS_EXIT));
				break;
			}
			case 10: {
				String storageDest = null;

				if (m_downloadToDisk) {
					storageDest = GluUtil
							.getString(R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY);
				} else {
					storageDest = GluUtil
							.getString(R.string.IDS_DOWNLOAD_OPTION_SD_CARD);
				}

				// The wording depends on whether the special files were already checksummed, and
				// %s in it is filled with the storage name.
				final int promptID = GluDownloadResMgr.instance
					.wereSpecialFilesChecksummed() ? R.string.IDS_DOWNLOAD_AFTER_UPDATE
					: R.string.IDS_DOWNLOAD_RESUME_PROMPT;

				final String msg = String.format(GluUtil.getString(promptID),
						storageDest);

				createPromptLayout(msg, 10,
						GluUtil.getString(R.string.IDS_RESUME), 11,
						GluUtil.getString(R.string.IDS_RESTART));
				break;
			}
			case 11: {
				final String msg = GluUtil
						.getString(R.string.IDS_RESTART_CONFIRM);
				createPromptLayout(msg, 8,
						GluUtil.getString(R.string.IDS_YES), 9,
						GluUtil.getString(R.string.IDS_NO));
				break;
			}
			case 12: {
				final String msg = GluUtil
						.getString(R.string.IDS_PLAY_OR_DELETE_PROMPT);
				createPromptLayout(msg, 2,
						GluUtil.getString(R.string.IDS_PLAY), 3,
						GluUtil.getString(R.string.IDS_DELETE));
				break;
			}
			// Shows the size to be freed using the same total as the progress display.
			case 13: {
				final String msg = String.format(
						GluUtil.getString(R.string.IDS_DELETE_CONFIRM),
						GluUtil.getKilobyteString(getAllFilesBytesTotal()));
				createPromptLayout(msg, 4,
						GluUtil.getString(R.string.IDS_YES), 5,
						GluUtil.getString(R.string.IDS_NO));
				break;
			}
			// Deletes the special files and the internal disk copy, then reports whether the disk
			// file deletion succeeded; onDraw leaves on the next key or touch.
			case 14: {
				GluDownloadResMgr.instance.setSecondaryFilesPassed(false);
				GluDownloadResMgr.deleteSpecialFiles();

				final File baseResDLFile = new File(GluUtil.getDiskFilename());

				Debug.log("Deleting " + baseResDLFile.getAbsolutePath());

				final boolean deleteSuccessful = baseResDLFile.delete();

				if (deleteSuccessful) {
					m_deleteMessage = GluUtil.getString(R.string.IDS_DELETE_SUCCESS);
				} else {
					m_deleteMessage = GluUtil.getString(R.string.IDS_DELETE_FAILED);
				}

				createTextOnlyLayout(m_deleteMessage);
				break;
			}
			case 15: {
				// Go straight on to the play state
				state = 17;
				continue state_switch_start;
			}
			// No layout is built here; onDraw starts the game once the window has focus.
			case 17: {
				Debug.log("new state play");
				break;
			}
			case 18: {
				GameLet.instance.finishApp();
				break;
			}
			// Uses the error text and button IDs that onDraw stored while checking the SD card in
			// state 0/-1.
			case 100: {
				createPromptLayout(m_sdErrorText, m_sdButtonPositive,
						getSDButtonText(m_sdButtonPositive), m_sdButtonNegative,
						getSDButtonText(m_sdButtonNegative));
				break;
			}
			default: {
				Debug.log("newState() unhandled state: " + state);
				break;
			}
			}

			final String tooltipText;

			// Only the download prompt and the two transfer states get a tooltip, with shorter
			// text on platform versions below ECLAIR.
			if (state == 4) {
				if (GameLet.instance.m_platformVersionI < Build.VERSION_CODES.ECLAIR) {
					tooltipText = GluUtil
							.getString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP_16);
				} else {
					tooltipText = GluUtil
							.getString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP);
				}
			} else if (state == 5 || state == 7) {
				if (GameLet.instance.m_platformVersionI < Build.VERSION_CODES.ECLAIR) {
					tooltipText = GluUtil
							.getString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP_16);
				} else {
					tooltipText = GluUtil
							.getString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP)
							+ " "
							+ GluUtil
									.getString(R.string.IDS_DOWNLOADING_TOOLTIP_ADDENDUM);
				}
			} else {
				tooltipText = null;
			}

			if (tooltipText != null) {
				final int titlebarHeight = GluUtil.scaleRelativeToG1(38);
				// Halves the top padding when the title bar has no height.
				final int paddingY = (titlebarHeight == 0) ? TOOLTIP_PADDING >> 1
						: TOOLTIP_PADDING;

				final int marginRight = TOOLTIP_PADDING;
				GluTooltip tooltip = new GluTooltip(tooltipText);
				// Right-aligned with TOOLTIP_PADDING to spare and placed just below the title bar,
				// sized to the icon's intrinsic dimensions.
				tooltip.setBounds(GluUtil.getScreenWidth()
						- m_tooltipImg.getIntrinsicWidth() - marginRight,
						paddingY + titlebarHeight, m_tooltipImg.getIntrinsicWidth(),
						m_tooltipImg.getIntrinsicHeight());
				m_widgets.addElement(tooltip);
			}

			// Reached only for the final state after any redirects, so m_prevState is the state
			// shown before this call.
			m_prevState = m_state;
			m_state = state;

			break;
		}
	}

	/**
	 * Runs one frame of the state machine: it ticks the widgets, evaluates the current state into
	 * a next state (-1 meaning stay), clears the one-shot input, applies the transition, lays out
	 * the logo, draws, and schedules the next frame.
	 */
	@Override
	public void onDraw(Canvas g) {
		final long now = System.currentTimeMillis();
		final int dt = (int) (now - m_lastTickTime);
		// Captured before m_activeWidget is cleared further down; -2 means no tap this frame.
		final int pressedWidgetID = (m_activeWidget != null) ? m_activeWidget.m_widgetID
				: -2;
		int state = -1;
		
		if (m_widgets != null) {
			for (int i = 0; i < m_widgets.size(); ++i) {
				GluWidget widget = m_widgets.elementAt(i);
				if (widget != null) {
					widget.tick(dt);
				}
			}
		}

		switch (m_state) {
		case 0:
		case -1:
			// Check that the SD card holding the resources is still usable
			boolean sdDeleteSucceeded = GluUtil.cleanupOldSDDir();
			m_sdErrorText = null;
			final File onDiskTestFile = new File(GluUtil.getDiskFilename());
			
			if (!sdDeleteSucceeded && GluDownloadResMgr.instance.m_secondaryFilesPassedOnce && !onDiskTestFile.exists())
			{
				String storageState = Environment.getExternalStorageState();
				Debug.log("SD storage state: " + storageState);
				
				// Shared or checking storage offers retry (18) and quit (19); removed, unmounted
				// or unreadable media, or a card without the resource file, offer override (17)
				// and quit.
				if (storageState.equals(Environment.MEDIA_SHARED))
				{
					m_sdErrorText =
							String.format(GluUtil.getString(R.string.IDS_SD_STARTUP_COMPUTER_ACCESSING),
									GluUtil.getString(R.string.app_name));
					m_sdButtonPositive = 18;
					m_sdButtonNegative = 19;
				}
				else if (storageState.equals(Environment.MEDIA_CHECKING))
				{
					m_sdErrorText =
							String.format(GluUtil.getString(R.string.IDS_SD_STARTUP_CHECKING),
									GluUtil.getString(R.string.app_name));
					m_sdButtonPositive = 18;
					m_sdButtonNegative = 19;
				}
				else if (storageState.equals(Environment.MEDIA_REMOVED)
						|| storageState.equals(Environment.MEDIA_BAD_REMOVAL))
				{
					m_sdErrorText =
							String.format(GluUtil.getString(R.string.IDS_SD_STARTUP_NO_SD_CARD),
									GluUtil.getString(R.string.app_name));
					m_sdButtonPositive = 17;
					m_sdButtonNegative = 19;
				}
				else if (storageState.equals(Environment.MEDIA_NOFS)
						|| storageState.equals(Environment.MEDIA_UNMOUNTABLE)
						|| storageState.equals(Environment.MEDIA_UNMOUNTED))
				{
					m_sdErrorText =
							String.format(GluUtil.getString(R.string.IDS_SD_STARTUP_GENERIC_UNMOUNTED),
									GluUtil.getString(R.string.app_name));
					m_sdButtonPositive = 17;
					m_sdButtonNegative = 19;
				}
				else
				{
					final File onSDCardTestFilePrimary = new File(GluUtil.getPrimaryResSDCardFilename());
					if (!onSDCardTestFilePrimary.exists())
					{
						m_sdErrorText =
								String.format(GluUtil.getString(R.string.IDS_SD_STARTUP_WRONG_SD_CARD),
										GluUtil.getString(R.string.app_name));
						m_sdButtonPositive = 17;
						m_sdButtonNegative = 19;
					}
				}
			}
			
			// Any stored SD error text leads to the state 100 prompt; otherwise startup continues
			// with state 1.
			state = (m_sdErrorText != null) ? (100) : (1);
			break;
		case 1:
			if (GluDownloadResMgr.instance.isGPKUnpackFinished()) {
				state = 2;
			} else if (m_widgets.size() > 0) {
				// Index 0 is the title bar, so the text area from createTextOnlyLayout is normally
				// found at index 1.
				GluWidget widget = m_widgets.elementAt(0);
				if (!(widget instanceof GluTextArea) && (m_widgets.size() > 1)) {
					widget = m_widgets.elementAt(1);
				}

				if (widget instanceof GluTextArea) {
					((GluTextArea) widget)
							.setText(String.format(GluUtil
									.getString(R.string.IDS_PREPARING_PRELOADED_GPK),
									GluDownloadResMgr.instance.getCompletionPercent()));
				}
			}
			break;
		// Leaves state 2 once the special checksum is no longer running, or at once when unpacking
		// is disabled.
		case 2: {
			if (GameLet.DO_NOT_UNPACK_GPK) {
				state = 17;
			} else if (!GluDownloadResMgr.instance.specialFilesChecksumInProgress()) {
				state = 3;
			}
			break;
		}
		case 3:
			// Once the checksum is done, the choice runs in this order: both passed goes to 12 on
			// a first run with a disk copy, otherwise to 15; a passed main file with special files
			// goes to 10; a first run resumes or starts fresh; after a transfer it goes to the
			// error state.
			if (m_checksumDone) {
				if (m_checksumPassed && m_specialCheckPassed) {
					if (m_prevState == -1) {
						if (resourceIsOnDisk()) {
							state = 12;
						} else {
							state = 15;
						}
					} else {
						state = 15;
					}
				} else if (m_checksumPassed && GluDownloadResMgr.areThereSpecialFiles()) {
					state = 10;
				} else if (m_prevState == -1) {
					final int[] rangeStartRet = new int[3];
					GluDownloadResMgr.getSpecialStartPosition(rangeStartRet);
					if (rangeStartRet[0] > 0) {
						state = 10;
					} else {
						state = 4;
					}

					// Re-initialises the manager on the first run after choosing between resuming
					// (10) and downloading (4).
					GluDownloadResMgr.instance.initialize();
				} else if ((m_prevState == 5) || (m_prevState == 7)
						|| (m_prevState == 8)) {
					// A passed main file means the special part failed; otherwise the checksum's
					// own error text is shown, with a generic save failure as the fallback.
					if (m_checksumPassed) {
						if (m_downloadError == null) {
							m_downloadError = GluUtil
									.getString(R.string.IDS_SPECIAL_DOWNLOAD_FAILED_CHECK);
						}
					} else {
						if (m_checksumError == null) {
							m_checksumError = GluUtil
									.getString(R.string.IDS_DOWNLOAD_FAILED_COULD_NOT_SAVE);
						}

						m_downloadError = m_checksumError;
					}

					state = 9;
				}
			}
			else if (!m_checksumInProgress)
			{
				// Runs the main checksum synchronously within this frame, first on the internal
				// file and then on the primary SD file; when neither exists the check fails.
				m_checksumError = null;
				m_checksumInProgress = true;
					
				final String diskFilename = GluUtil.getDiskFilename();
				final File onDiskFile = new File(diskFilename);
				
				Debug.log("testing: " + diskFilename + "   exists=" + onDiskFile.exists());
					
				if (onDiskFile.exists())
				{
					m_checksumError = GluUtil.performChecksum(onDiskFile);
					m_checksumPassed = (m_checksumError == null);
				}
				else
				{
					final String sdCardFilename = GluUtil.getPrimaryResSDCardFilename();
					final File onSDCardFile = new File(sdCardFilename);
						
					Debug.log("testing: " + sdCardFilename + "   exists=" + onSDCardFile.exists());
							
					if (onSDCardFile.exists())
					{
						m_checksumError = GluUtil.performChecksum(onSDCardFile);
						m_checksumPassed = (m_checksumError == null);
						
						if (m_checksumPassed)
						{
							m_usesAltSDCardPath = true;
						}
					}
					else
					{
						m_checksumPassed = false;
					}
				}
					
				// A failed check wipes the special files and the main file so the next attempt
				// starts clean, unless the transfer was interrupted and is meant to resume.
				if (m_checksumError != null) {
					// Delete local resource and update resource
					if (!GluDownloadResMgr.instance.m_mainResFileInterrupted)
					{
						if (!GluDownloadResMgr.instance.wereSpecialFilesChecksummed())
						{
							GluDownloadResMgr.deleteSpecialFiles();
						}
						
						GluDownloadResMgr.instance.setSecondaryFilesPassed(false);
						
						deleteResFile();
					}	
				}
					
				// Setting m_checksumDone here makes the next frame take the branch above and
				// choose a transition.
				m_specialCheckPassed = GluDownloadResMgr.instance.verifySpecialFileIntegrity();
				m_checksumDone = true;
				m_checksumInProgress = false;
			}
			break;
		// Leaves on back, reports a missing SD directory, or starts the main (5) or special (6)
		// transfer, always into SD storage.
		case 4: {
			if (m_backPressed) {
				state = 18;
			} else if (GluUtil.getResourceSDDir() == null) {
				m_downloadError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_NO_SD_CARD);
				state = 9;
			} else {
				state = (m_checksumPassed) ? 6 : 5;
				m_downloadToDisk = false;
			}
			break;
		}
		// Updates the progress text each frame; the extra "100%" argument is ignored by
		// String.format when the label has only one placeholder.
		case 5:
		case 7:
			if (m_widgets.size() > 0) {
				GluWidget widget = m_widgets.elementAt(0);
				if (!(widget instanceof GluTextArea) && (m_widgets.size() > 1)) {
					widget = m_widgets.elementAt(1);
				}

				if (widget instanceof GluTextArea) {
					final String progressText;

					if (m_downloadCancelled) {
						progressText = GluUtil
								.getString(R.string.IDS_PLEASE_WAIT);
					} else {
						final String label = GluUtil
								.getString(R.string.IDS_DOWNLOADING);
						final String progressPct;
						if (getAllFilesBytesTotal() == 0) {
							progressPct = "0%";
						} else if (m_state == 5) {
							final int bytesDownloaded = getAllFilesBytesDownloaded();
							final int bytesTotal = getAllFilesBytesTotal();
							final int percentage = (int) (100D * bytesDownloaded / bytesTotal);
							progressPct = percentage + "%";
						} else {
							final int percentage =(int) (100.0D * getAllFilesBytesDownloaded() / getAllFilesBytesTotal());
							progressPct = percentage + "%";
						}

						progressText = String.format(label, progressPct, "100%");
					}

					((GluTextArea) widget).setText(progressText);
				}
			}

			// A failure takes priority; completion moves on to the checksum in state 2 only from
			// state 7 or when there are no special files, and back merely marks the transfer
			// cancelled.
			if (m_downloadFailed) {
				state = 9;
			} else if (m_downloadDone
					&& (m_state != 5 || !GluDownloadResMgr.areThereSpecialFiles())) {
				GluDownloadResMgr.isReversedGPKDownload();
				state = 2;
			} else if (m_backPressed) {
				m_downloadCancelled = true;
			}
			break;
		// Gives up waiting after 15000 ms of accumulated frame time, tells the manager it timed
		// out, and continues into state 7.
		case 6: {
			if (GluDownloadResMgr.canDownloadFromGoogleStatusKnown()) {
				state = 7;
			} else {
				m_specialTimeout += dt;

				if (m_specialTimeout >= 15000) {
					GluDownloadResMgr.instance.onLicenseCheckTimeout();
					state = 7;
				}
			}
			break;
		}
		case 8: {
			if (m_preparingTimer <= 0) {
				state = 2;
			} else if (!GluUtil.isAppPaused()) {
				// The countdown pauses with the app; back finishes the app directly instead of
				// returning a state.
				m_preparingTimer -= dt;
				if (m_backPressed) {
					GameLet.instance.finishApp();
				}
			}
			break;
		}
		// Retry returns to the checksum (2) after a special transfer or to the prompt (4)
		// otherwise, but goes to the resume prompt (10) when the transfer was interrupted or a
		// sequential special transfer failed.
		case 9: {
			if (m_backPressed) {
				state = 18;
			} else if (pressedWidgetID == 6) {
				if (!GluDownloadResMgr.instance.m_mainResFileInterrupted) {
					if (!((m_prevState == 7) && (GluDownloadResMgr
							.areSpecialFilesSequential())))
					{
						state = (m_prevState == 7) ? 2 : 4;
						break;
					}
				}

				state = 10;
			} else if (pressedWidgetID == 7) {
				state = 18;
			}
			break;
		}
		case 10: {
			if (m_backPressed) {
				state = 18;
			} else if (pressedWidgetID == 10) {
				// Resuming to SD storage needs an available SD directory; otherwise the error
				// state explains this.
				if (!m_downloadToDisk
						&& GluUtil.getResourceSDDir() == null) {
					m_downloadError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_NO_SD_CARD);
					state = 9;
				} else {
					state = (m_checksumPassed) ? 6 : 5;
				}
			} else if (pressedWidgetID == 11) {
				state = 11;
			}
			break;
		}
		case 11: {
			if (m_backPressed) {
				state = 10;
			} else if (pressedWidgetID == 8) {
				// A confirmed restart wipes all downloaded files, clears the interrupted flag and
				// saves it before downloading again from state 4.
				GluDownloadResMgr.instance.setSecondaryFilesPassed(false);
				GluDownloadResMgr.deleteSpecialFiles();
				deleteResFile();
				GluDownloadResMgr.instance.m_mainResFileInterrupted = false;
				GluDownloadResMgr.instance.saveFile();

				state = 4;
			} else if (pressedWidgetID == 9) {
				state = 10;
			}
			break;
		}
		// The play/delete prompt: play goes to 15, delete asks for confirmation in 13, and back
		// exits.
		case 12: {
			if (m_backPressed) {
				state = 18;
			} else if (pressedWidgetID == 2) {
				state = 15;
			} else if (pressedWidgetID == 3) {
				state = 13;
			}
			break;
		}
		case 13: {
			if (m_backPressed) {
				state = 12;
			} else if (pressedWidgetID == 4) {
				state = 14;
			} else if (pressedWidgetID == 5) {
				state = 12;
			}
			break;
		}
		case 14: {
			// Any touch-down or back press after the delete result closes the app.
			if (m_backPressed || m_pointerLatched) {
				state = 18;
			}
			break;
		}
		case 15: {
			break;
		}
		case 17: {
			// m_gameStarted ensures the game is started once, and only when the window has focus.
			if (!m_gameStarted && hasWindowFocus()) {
				ResDL.onSeparateResourcesLaunch();

				m_gameStarted = true;
				GameLet.instance.startGame();
			}
			break;
		}
		case 100: {
			// Override (17) wipes the files and rechecks from state 0, retry (18) only rechecks,
			// and quit (19) or back exits.
			if (pressedWidgetID == 17) {
				GluDownloadResMgr.instance.setSecondaryFilesPassed(false);
				GluDownloadResMgr.deleteSpecialFiles();
				deleteResFile();
				GluDownloadResMgr.instance.m_mainResFileInterrupted = false;
				GluDownloadResMgr.instance.saveFile();
				state = 0;
			} else if (pressedWidgetID == 18) {
				state = 0;
			} else if ((pressedWidgetID == 19) || m_backPressed) {
				state = 18;
			}
			break;
		}
		default: {
			Debug.log("onTick() unhandled state: " + state);
			break;
		}
		}

		// ID 12 is the ID GluTooltip gives its superclass, so the active widget here is the
		// tooltip whose text the dialog shows.
		if (pressedWidgetID == 12) {
			final GluTooltip gluTooltip = (GluTooltip) m_activeWidget;
			GluUtil.openModalDialog(gluTooltip.m_popupTitle,
					gluTooltip.m_popupText,
					GluUtil.getString(R.string.IDS_OK));
		}

		// Clearing the input before applying the transition makes each press act once and not
		// carry over into the next state's screen.
		m_pointerLatched = false;
		m_backPressed = false;
		m_activeWidget = null;

		if (ResDownloadViewGroup.instance != null) {
			ResDownloadViewGroup.tick();
		}

		// Applies the chosen state only after the state logic, so widget changes never happen in
		// the middle of evaluating a state.
		newState(state);

		m_lastTickTime = now;

		// In portrait the logo fills the width with its aspect ratio kept, for example 480 wide
		// from a 300 by 200 image gives a height of 320; in landscape its height is the screen
		// height minus 60; both are centred, since subtraction binds before the shift.
		if (m_screenHeight > m_screenWidth)
		{
			final int drawWidth = m_screenWidth;
			final int drawHeight = drawWidth * m_mutedLogoImg.getIntrinsicHeight() / m_mutedLogoImg.getIntrinsicWidth();
			final int drawX = 0;
			final int drawY = m_screenHeight - drawHeight >> 1;
			m_mutedLogoImg.setBounds(drawX, drawY, drawX + drawWidth, drawY + drawHeight);
		}
		else
		{
			final int drawHeight = m_screenHeight - 60;
			final int drawWidth = drawHeight * m_mutedLogoImg.getIntrinsicWidth() / m_mutedLogoImg.getIntrinsicHeight();
			final int drawX = m_screenWidth - drawWidth >> 1;
			final int drawY = m_screenHeight - drawHeight >> 1;
			m_mutedLogoImg.setBounds(drawX, drawY, drawX + drawWidth, drawY + drawHeight);	
		}	

		for (int i = 0; i < m_widgets.size(); ++i) {
			m_widgets.elementAt(i).draw(g);
		}

		// Redraws every 100 ms while a download thread exists, otherwise every 10 ms, which keeps
		// the state machine running without touch input.
		if (GluDownloadResMgr.instance.m_downloadThread != null) {
			postInvalidateDelayed(100L);
		} else {
			postInvalidateDelayed(10L);
		}
	}

	/**
	 * Consumes every key press so none reach other handlers; only the release of back is acted on.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		Debug.log("ResFileDownloadView.onKeyDown(" + keyCode + ")");
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		Debug.log("ResFileDownloadView.onKeyUp(" + keyCode + ")");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			m_backPressed = true;
		}
		return true;
	}

	/**
	 * A tap counts only when it starts and ends inside the same button or tooltip; if several
	 * widgets overlap the release point, the last one in the list wins, and other actions leave
	 * the press flags unchanged.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int x = (int) event.getX();
		final int y = (int) event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// Any touch-down sets the latch that lets state 14 close the app.
			m_pointerLatched = true;
			
			for (int i = 0; i < m_widgets.size(); ++i) {
				if (m_widgets.elementAt(i).containsCoords(x, y)) {
					m_widgets.elementAt(i).pointerActive = true;
				}
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			for (int i = 0; i < m_widgets.size(); ++i) {
				if (m_widgets.elementAt(i).containsCoords(x, y)) {
					GluWidget widget = m_widgets.elementAt(i);
					if (widget.pointerActive) {
						if ((widget instanceof GluButton)
								|| (widget instanceof GluTooltip)) {
							widget.m_parent.m_activeWidget = widget;
						}
					}
					// Every widget under the release point drops its pressed flag, and those
					// outside it drop theirs too, so no highlight outlasts the touch.
					widget.pointerActive = false;
				} else {
					m_widgets.elementAt(i).pointerActive = false;
				}
			}
			break;
		}
		}

		return true;
	}
}
