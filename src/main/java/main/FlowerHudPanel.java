/*
 * Draws and drives the in-game HUD: three-row scrolling item lists, a popup menu, two-button
 * dialogs, typed message boxes, a queue of notices, damage digit markers with a required-key
 * prompt, a minimap, flower sprites, soul pickups that fly into an actor, and three panel screens.
 * Most methods run once per frame and both paint and read keys in the same call, so state such as
 * the list cursor, the text scroll state and dialogSelection lives in fields and carries over
 * between frames. Cursor moves asked for through moveUp and moveDown only take effect on the next
 * list draw. Each panel pairs an input handler with a draw method, and they pass the active panel
 * or popup through GameBase.subMenu.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class FlowerHudPanel {
	/**
	 * Stored by the constructor; no method here reads it.
	 */
	private GameCanvas canvas;
	/**
	 * Row of the highlight inside the visible window, from 0 to rows-1; selection() adds
	 * scrollOffset to get the entry index.
	 */
	private int visibleCursor;
	/**
	 * Index of the first entry shown in the list window. All three list methods share this and
	 * visibleCursor, so switching lists needs resetCursor.
	 */
	private int scrollOffset;
	/**
	 * Set by moveUp and moveDown and cleared by the next list draw, so any number of requests in
	 * one frame moves the cursor one step.
	 */
	private boolean scrollUpRequested;
	private boolean scrollDownRequested;
	/**
	 * Highlighted row of runPopupMenu. It is read both when drawing and when handling input, so
	 * the two calls must use the same item list.
	 */
	private int menuCursor;
	/**
	 * 0 for the first button and 1 for the second; confirm and choose set it back to 0 whenever
	 * they return a result.
	 */
	int dialogSelection;
	/**
	 * Scroll phase shared by drawTextBox and drawCaption: 0 waits at the start, 1 scrolls forward,
	 * 2 waits at the end, 3 scrolls back.
	 */
	private int textScrollState;
	/**
	 * Pixel distance the text is currently shifted, from 0 up to the overflow found by the draw
	 * method.
	 */
	private int textScrollPos;
	boolean hasPending;
	/**
	 * Fixed queue of 10 notices where null marks a free slot. drawMessage shows the lowest filled
	 * slot first.
	 */
	String[] pendingMessages;
	boolean detailOpen;
	/**
	 * When false, the title of the detail page gets the highlight strip; when true the body gets
	 * it instead.
	 */
	private boolean detailTwoColumn;
	private int detailPageIndex;
	/**
	 * Frames of screen flash still to show; hasOverlay counts it down.
	 */
	private byte flashTimer;
	private final int[] soulIconOffsets;
	/**
	 * 400 flower slots of {kind, x, y, frame}. Kind 1 is drawn in the front pass and kind 2 in the
	 * back pass; any other kind is never drawn.
	 */
	short[][] flowerSlots;
	private Image[] flowerImages;
	int frameCounter;
	/**
	 * Counts drawDamage calls and sets the blink of the damage markers.
	 */
	private int animTick;
	/**
	 * Row of GameBase.storyEvents whose key prompt is active, or -1 for none.
	 */
	int selectedIndex;
	boolean damageShown;
	/**
	 * Four decimal digits of the shown value, least significant first; only digits above 0 are
	 * drawn.
	 */
	private int[] damageDigits;
	/**
	 * Index into GameBase.actors that the markers follow.
	 */
	private int damageTarget;
	boolean showMinimap;
	int mapCounter;
	private Image[] soulImages;
	/**
	 * 32 soul particles of 8 ints: {state, kind, x, y, direction, burst steps, speed, target
	 * actor}. State 0 marks a free slot, 1 bursting and 2 homing.
	 */
	private int[][] soulEffects;
	/**
	 * Main panel slot, 0 to 4, wrapping at both ends.
	 */
	private int slotCursor;
	/**
	 * Socket cursor on the item panel, 0 to 3.
	 */
	int enhanceCursor;
	private short[][] slotCoords;
	int topOffset;
	/**
	 * Upgrade row on the quest panel, clamped to 0 or 1.
	 */
	private int selectCursor;

	/**
	 * Fields get their start values here. flowerImages and soulImages stay empty until
	 * loadResources and initLayout fill them.
	 */
	FlowerHudPanel(GameCanvas canvas) {
		this.visibleCursor = 0;
		this.scrollOffset = 0;
		this.scrollUpRequested = false;
		this.scrollDownRequested = false;
		this.menuCursor = 0;
		this.dialogSelection = 0;
		this.textScrollState = 0;
		this.textScrollPos = 0;
		this.hasPending = false;
		this.pendingMessages = new String[10];
		this.detailOpen = false;
		this.detailTwoColumn = false;
		this.flashTimer = 0;
		// x offset, y offset and frame index for each UI frame
		this.soulIconOffsets = new int[]{17, 119, 14, 17, 119, 16, 17, 119, 15,
				17, 119, 10, 40, 153, 17, 18, 17, 30, 20, 20, 31, 22, 22, 32,
				22, 22, 33, 24, 20, 34, 24, 20, 35, 20, 20, 36, 40, 153, 37, 40,
				153, 38, 40, 153, 39, 40, 153, 40, 40, 153, 41, 15, 30, 42, 15,
				30, 43, 15, 30, 44, 15, 30, 45, 15, 30, 46, 15, 0, 47, 15, 30,
				48, 15, 30, 49, 15, 30, 50, 15, 30, 51, 15, 30, 52, 15, 30, 57,
				0, 0, 53, 0, 0, 54, 0, 0, 55, 0, 0, 56, 0, 0, 17, 0, 0, 18, 15,
				30, 58, 15, 30, 59, 117, 193, 63, 171, 141, 64, 114, 116, 65, 41,
				87, 66, 114, 36, 67, 185, 39, 68, 0, 0, 60, 0, 0, 61, 0, 0, 71,
				0, 0, 72, 0, 0, 73, 0, 0, 74, 0, 0, 75, 0, 0, 76, 0, 0, 77, 0,
				0, 78, 0, 0, 79, 0, 0, 80, 0, 0, 69, 0, 0, 70, 0, 0, 0, 15, 30,
				46, 15, 30, 81, 15, 30, 82, 15, 30, 83, 123, 0, 85, 123, 0, 84,
				123, 0, 86, 92, 134, 88, 92, 134, 87, 92, 134, 89, 37, 37, 90,
				37, 37, 91, 37, 37, 92, 37, 37, 93, 155, 247, 0, 155, 247, 1,
				155, 247, 2, 155, 247, 3, 155, 247, 4, 155, 247, 5, 155, 247, 6,
				155, 247, 7, 47, 187, 23, 44, 184, 24};
		// Every slot starts with kind 0, so no flowers show until slots are filled from outside.
		this.flowerSlots = new short[400][4];
		this.flowerImages = new Image[2];
		this.frameCounter = 0;
		this.animTick = 0;
		// -1 means no key prompt is waiting.
		this.selectedIndex = -1;
		this.damageShown = false;
		this.damageDigits = new int[]{0, 0, 0, 0};
		this.damageTarget = 0;
		this.showMinimap = true;
		this.mapCounter = 0;
		this.soulImages = new Image[3];
		this.soulEffects = new int[32][8];
		this.slotCursor = 0;
		this.enhanceCursor = 0;
		// One row per chapter starting at chapter 2, holding x,y pairs per stage. drawMainPanel
		// reads the pair at stage*2, so each row must have an entry for every stage in its
		// chapter.
		this.slotCoords = new short[][]{
				{25, 67, 54, 67, 83, 67, 112, 67, 141, 67, 141, 41},
				{27, 61, 56, 61, 83, 87, 107, 61, 107, 35, 136, 35, 136, 61},
				{115, 87, 85, 87, 85, 61, 57, 61, 57, 35, 27, 35, 57, 87},
				{124, 97, 95, 97, 66, 97, 66, 71, 46, 45, 73, 45, 102, 45, 115,
						71},
				{46, 95, 74, 95, 103, 95, 103, 69, 74, 69, 74, 43, 103, 43, 132,
						43, 132, 95},
				{27, 99, 55, 99, 55, 73, 115, 73, 143, 47, 115, 47, 85, 47, 85,
						21, 85, 99}};
		this.topOffset = 0;
		this.selectCursor = 0;
		this.canvas = canvas;
	}

	/**
	 * Draws up to three rows of one category from row scrollOffset, a highlight frame at
	 * visibleCursor and a scroll bar on the right edge of a 145-px list, then applies any pending
	 * cursor move. listWidth and listHeight are not read. Category 1 and above show the name
	 * left-aligned with an "xN" count right-aligned; category 0 centres the name in 130 px.
	 */
	final void drawCategoryList(Graphics graphics, int category, int count, int x, int y, int listWidth,
			int listHeight) {
		if (count <= 0) {
			return;
		}
		// Centres a text line in a 25-px row; the subtraction binds before the shift. If
		// lineHeight is 15, the offset is (25 - 15) >> 1 = 5.
		int textOffset = 25 - Engine.FontMetrics.lineHeight >> 1;
		int rows = 3;
		if (count < 3) {
			rows = count;
		}
		// The highlight frame moves 25 pixels per visible row. Subtracting 56 cancels the +56 that
		// drawFrame adds.
		this.drawFrame(0, y - 56 + this.visibleCursor * 25, 22);
		for (int row = 0; row < rows; ++row) {
			if (category >= 1) {
				Engine.Dialog.drawText(graphics,
						ItemStore.itemName(ItemStore.itemAt(category, row + this.scrollOffset)),
						x + 5, y + textOffset + row * 25, 16769321, 201759, 20);
				String countText = "x" + ItemStore.itemCount(ItemStore.itemAt(category, row + this.scrollOffset));
				// The count ends 20 px before the list's right edge: its left edge is x + 125
				// minus its own width.
				Engine.Dialog.drawText(graphics, countText,
						x + 145 - 20 - Engine.FontMetrics.font.stringWidth(countText),
						y + textOffset + row * 25, 16769321, 201759, 20);
			} else {
				// Name centred in a 130-px cell. A 60-px name lands at x + 5 + (130 - 60) / 2 = x
				// + 40.
				Engine.Dialog.drawText(graphics,
						ItemStore.itemName(ItemStore.itemAt(category, row + this.scrollOffset)),
						x + 5 + (130 - Engine.FontMetrics.font.stringWidth(ItemStore
								.itemName(ItemStore.itemAt(category, row + this.scrollOffset))) >> 1),
						y + textOffset + row * 25, 16769321, 201759, 20);
			}
		}

		// Arrow icons from listIcon: the top one from source row 0, the bottom one from row 7 at
		// the end of the track.
		Engine.Painter.drawIcon(GameBase.graphics, GameCanvas.listIcon, x + 145 - 12, y + 2, 11, 7, 0, 0);
		Engine.Painter.drawIcon(GameBase.graphics, GameCanvas.listIcon, x + 145 - 12,
				y + 2 + 8 + rows * 25 - 15, 11, 7, 0, 7);
		// Track height is rows * 25 - 16, so 59 px for three rows.
		Engine.Painter.fillPanel(graphics, x + 145 - 11, y + 2 + 8, 10, rows * 25 - 16,
				new int[]{12628887, 12101515});
		// Thumb top is selection * track / count and its height is track / count, with integer
		// division. With 10 entries, selection 4 and a 59-px track, it sits 23 px down and is 5 px
		// tall.
		Engine.Painter.fillPanel(graphics, x + 145 - 11,
				y + 2 + 8 + (this.scrollOffset + this.visibleCursor) * (rows * 25 - 16) / count, 10,
				(rows * 25 - 16) / count, new int[]{8286808, 6966071});
		// Moves are applied after drawing, so the change shows on the next frame. Going up moves
		// the highlight inside the window first and scrolls the window only from the top row.
		if (this.scrollUpRequested) {
			if (this.visibleCursor > 0) {
				--this.visibleCursor;
			} else if (this.visibleCursor == 0 && this.scrollOffset > 0) {
				--this.scrollOffset;
			}

			this.scrollUpRequested = false;
		}

		// Going down moves the highlight to the last visible row, then scrolls while entries
		// remain. It stops once scrollOffset + visibleCursor reaches count - 1.
		if (this.scrollDownRequested) {
			if (this.visibleCursor < rows - 1) {
				++this.visibleCursor;
			} else if (this.visibleCursor == rows - 1 && this.scrollOffset
					+ this.visibleCursor < count - 1) {
				++this.scrollOffset;
			}

			this.scrollDownRequested = false;
		}
	}

	// Draws the menu when handleInput is false, otherwise processes keys and
	// returns the chosen index, -2 on cancel or -1 when nothing was chosen.
	private int runPopupMenu(Graphics graphics, String[] items, int width, int top, boolean handleInput) {
		if (!handleInput) {
			// Box centred on the 240-px screen, 24 px per item plus 8 px of padding; for example,
			// four items make a 104-px box.
			Engine.Painter.fillPanel(graphics, 240 - width >> 1, top, width, items.length * 24 + 8,
					new int[]{9486266, 4826003});

			for (int index = 0; index < items.length; ++index) {
				if (this.menuCursor == index) {
					// The highlight bar is inset 3 px on each side and follows menuCursor in 24-px
					// steps.
					Engine.Painter.fillPanel(graphics, 240 - width + 6 >> 1, top + 4 + this.menuCursor * 24,
							width - 6, 24, new int[]{3217276, 14416364});
					Engine.Dialog.drawText(graphics, items[index], -1, top + 6 + index * 24
							+ (22 - Engine.FontMetrics.lineHeight >> 1), 8932878, 14416364, 20);
				} else {
					Engine.Dialog.drawText(graphics, items[index], -1, top + 6 + index * 24
							+ (22 - Engine.FontMetrics.lineHeight >> 1), 3217276, 4826003, 20);
				}
			}

			return -1;
		}
		int result = -1;
		// Confirm returns the highlighted index after resetting the text scroll and typing, so the
		// next screen starts fresh.
		if (GameCanvas.isKeyHit(0x8000 | 0x4020)) {
			this.resetText();
			Engine.Dialog.setTyping(false);
			result = this.menuCursor;
		} else if (GameCanvas.isKeyHit(65536)) {
			this.resetText();
			Engine.Dialog.setTyping(false);
			result = -2;
		} else if (GameCanvas.isKeyHit(1028)) {
			if (this.menuCursor > 0) {
				--this.menuCursor;
			}
		} else if (GameCanvas.isKeyHit(2304) && this.menuCursor < items.length - 1) {
			++this.menuCursor;
		}

		return result;
	}

	/**
	 * Works like drawCategoryList but reads ItemStore entries, centres names in a five-character-wide
	 * cell and highlights the cursor row with a different colour.
	 */
	final void drawItemList(Graphics graphics, int count, int x, int y, int listWidth, int listHeight) {
		if (count <= 0) {
			return;
		}
		int textOffset = 25 - Engine.FontMetrics.lineHeight >> 1;
		int rows = 3;
		if (count < 3) {
			rows = count;
		}
		this.drawFrame(0, y - 56 + this.visibleCursor * 25, 22);
		for (int row = 0; row < rows; ++row) {
			if (row == this.visibleCursor) {
				// The row under the cursor gets its own colour pair. Names are centred in a cell
				// five character widths wide, so with charWidth 12 a 40-px name is offset (60 -
				// 40) / 2 = 10.
				Engine.Dialog.drawText(graphics,
						ItemStore.itemName(ItemStore.craftResult(row + this.scrollOffset)),
						x + 5 + (Engine.FontMetrics.charWidth * 5 - Engine.FontMetrics.font.stringWidth(
								ItemStore.itemName(ItemStore.craftResult(row + this.scrollOffset))) >> 1),
						y + textOffset + row * 25, 1778207, 16769321, 20);
			} else {
				Engine.Dialog.drawText(graphics,
						ItemStore.itemName(ItemStore.craftResult(row + this.scrollOffset)),
						x + 5 + (Engine.FontMetrics.charWidth * 5 - Engine.FontMetrics.font.stringWidth(
								ItemStore.itemName(ItemStore.craftResult(row + this.scrollOffset))) >> 1),
						y + textOffset + row * 25, 16777215, 5767212, 20);
			}
		}

		Engine.Painter.drawIcon(GameBase.graphics, GameCanvas.listIcon, x + 145 - 12, y + 2, 11, 7, 0, 0);
		Engine.Painter.drawIcon(GameBase.graphics, GameCanvas.listIcon, x + 145 - 12,
				y + 2 + 8 + rows * 25 - 15, 11, 7, 0, 7);
		Engine.Painter.fillPanel(graphics, x + 145 - 11, y + 2 + 8, 10, rows * 25 - 16,
				new int[]{12628887, 12101515});
		Engine.Painter.fillPanel(graphics, x + 145 - 11,
				y + 2 + 8 + (this.scrollOffset + this.visibleCursor) * (rows * 25 - 16) / count, 10,
				(rows * 25 - 16) / count, new int[]{8286808, 6966071});
		if (this.scrollUpRequested) {
			if (this.visibleCursor > 0) {
				--this.visibleCursor;
			} else if (this.visibleCursor == 0 && this.scrollOffset > 0) {
				--this.scrollOffset;
			}

			this.scrollUpRequested = false;
		}

		if (this.scrollDownRequested) {
			if (this.visibleCursor < rows - 1) {
				++this.visibleCursor;
			} else if (this.visibleCursor == rows - 1 && this.scrollOffset
					+ this.visibleCursor < count - 1) {
				++this.scrollOffset;
			}

			this.scrollDownRequested = false;
		}
	}

	/**
	 * Works like drawCategoryList but takes item ids directly; a null or empty array draws nothing.
	 * rows+scrollOffset has to stay within ids.length.
	 */
	final void drawItemList(Graphics graphics, short[] ids, int x, int y, int listWidth, int listHeight) {
		if (ids == null || ids.length == 0) {
			return;
		}
		int textOffset = 25 - Engine.FontMetrics.lineHeight >> 1;
		int rows = 3;
		if (ids.length < 3) {
			rows = ids.length;
		}
		this.drawFrame(0, y - 56 + this.visibleCursor * 25, 22);
		for (int row = 0; row < rows; ++row) {
			if (row == this.visibleCursor) {
				// ids is indexed directly by row + scrollOffset.
				Engine.Dialog.drawText(graphics, ItemStore.itemName(ids[row + this.scrollOffset]),
						x + 5, y + textOffset + row * 25, 1778207, 16769321, 20);
			} else {
				Engine.Dialog.drawText(graphics, ItemStore.itemName(ids[row + this.scrollOffset]),
						x + 5, y + textOffset + row * 25, 16777215, 5767212, 20);
			}
		}

		Engine.Painter.drawIcon(GameBase.graphics, GameCanvas.listIcon, x + 145 - 12, y + 2, 11, 7, 0, 0);
		Engine.Painter.drawIcon(GameBase.graphics, GameCanvas.listIcon, x + 145 - 12,
				y + 2 + 8 + rows * 25 - 15, 11, 7, 0, 7);
		Engine.Painter.fillPanel(graphics, x + 145 - 11, y + 2 + 8, 10, rows * 25 - 16,
				new int[]{12628887, 12101515});
		Engine.Painter.fillPanel(graphics, x + 145 - 11,
				y + 2 + 8 + (this.scrollOffset + this.visibleCursor) * (rows * 25 - 16) / ids.length, 10,
				(rows * 25 - 16) / ids.length, new int[]{8286808, 6966071});
		if (this.scrollUpRequested) {
			if (this.visibleCursor > 0) {
				--this.visibleCursor;
			} else if (this.visibleCursor == 0 && this.scrollOffset > 0) {
				--this.scrollOffset;
			}

			this.scrollUpRequested = false;
		}

		if (this.scrollDownRequested) {
			if (this.visibleCursor < rows - 1) {
				++this.visibleCursor;
			} else if (this.visibleCursor == rows - 1 && this.scrollOffset
					+ this.visibleCursor < ids.length - 1) {
				++this.scrollOffset;
			}

			this.scrollDownRequested = false;
		}
	}

	/**
	 * Only records the request; the next call to a list draw method applies it.
	 */
	final void moveUp() {
		this.scrollUpRequested = true;
	}

	final void moveDown() {
		this.scrollDownRequested = true;
	}

	/**
	 * Goes back to the first entry, both window and highlight.
	 */
	final void resetCursor() {
		this.visibleCursor = 0;
		this.scrollOffset = 0;
	}

	/**
	 * Absolute index of the highlighted entry; for example, scrollOffset 4 with visibleCursor 2
	 * gives 6.
	 */
	final int selection() {
		return this.scrollOffset + this.visibleCursor;
	}

	// Returns 1 for the first button, 2 for the second or cancel, 0 while open.
	final int confirm(final String message, final String firstLabel, final String secondLabel) {
		// Three nested panels: outer border, body, and a strip behind the typed message.
		Engine.Painter.fillPanel(GameBase.graphics, 32, 129, 176, 62, new int[]{1778207, 14416364});
		Engine.Painter.fillPanel(GameBase.graphics, 35, 132, 170, 56, new int[]{14416364, 10542272});
		Engine.Painter.fillPanel(GameBase.graphics, -1, 134, 166, 24, new int[]{10542272, 7581604});
		Engine.Dialog.drawTyped(GameBase.graphics, message, 4600143,
				240 - (174 - Engine.FontMetrics.charWidth) + 4 >> 1,
				134 + (24 - Engine.FontMetrics.lineHeight >> 1), 176 - Engine.FontMetrics.charWidth,
				Engine.FontMetrics.lineHeight);
		if (this.dialogSelection == 0) {
			Engine.Painter.fillPanel(GameBase.graphics, 40, 159, 54, 25, new int[]{4600143, 4826003});
		} else if (this.dialogSelection == 1) {
			Engine.Painter.fillPanel(GameBase.graphics, 147, 159, 54, 25, new int[]{4600143, 4826003});
		}

		Engine.Dialog.drawButtonText(GameBase.graphics, firstLabel,
				40 + (54 - Engine.FontMetrics.font.stringWidth(firstLabel) >> 1),
				159 + (25 - Engine.FontMetrics.lineHeight >> 1), 16776967, 4600143, 20);
		Engine.Dialog.drawButtonText(GameBase.graphics, secondLabel,
				147 + (54 - Engine.FontMetrics.font.stringWidth(secondLabel) >> 1),
				159 + (25 - Engine.FontMetrics.lineHeight >> 1), 16776967, 4600143, 20);
		// Once a page is fully typed and Engine.KeyInput.ticks(10) reports true, the next page of
		// a longer message comes up without a key.
		if (Engine.Dialog.isTypingDone() && Engine.KeyInput.ticks(10)) {
			Engine.Dialog.nextPage();
		}

		// Confirm maps the highlighted button to 1 or 2 and puts the selection back on the first
		// button for the next dialog.
		if (GameCanvas.isKeyHit(0x8000 | 0x4020)) {
			GameCanvas.resetInput(0);
			this.resetText();
			Engine.Dialog.setTyping(false);
			if (this.dialogSelection == 0) {
				this.dialogSelection = 0;
				return 1;
			}
			this.dialogSelection = 0;
			return 2;
		}
		// Cancel is treated the same as the second button.
		if (GameCanvas.isKeyHit(65536)) {
			GameCanvas.resetInput(0);
			this.resetText();
			Engine.Dialog.setTyping(false);
			this.dialogSelection = 0;
			return 2;
		}
		// These keys jump straight to a button rather than stepping: 4112 picks the first and 8256
		// the second.
		if (GameCanvas.isKeyHit(4112)) {
			GameCanvas.resetInput(0);
			this.dialogSelection = 0;
		} else if (GameCanvas.isKeyHit(8256)) {
			GameCanvas.resetInput(0);
			this.dialogSelection = 1;
		}

		return 0;
	}

	/**
	 * Two-button choice with no message and no cancel key; returns 1 or 2 on confirm, otherwise 0.
	 * Unlike confirm, it does not reset input after a key.
	 */
	final int choose(final String firstLabel, final String secondLabel) {
		Engine.Painter.fillPanel(GameBase.graphics, 38, 139, 164, 42, new int[]{1778207, 14416364});
		Engine.Painter.fillPanel(GameBase.graphics, 41, 142, 158, 36, new int[]{14416364, 7581604});
		if (this.dialogSelection == 0) {
			Engine.Painter.fillPanel(GameBase.graphics, 46, 149, 46, 25, new int[]{0, 12630930});
		} else if (this.dialogSelection == 1) {
			Engine.Painter.fillPanel(GameBase.graphics, 138, 149, 46, 25, new int[]{0, 12630930});
		}

		Engine.Dialog.drawButtonText(GameBase.graphics, firstLabel,
				46 + (46 - Engine.FontMetrics.font.stringWidth(firstLabel) >> 1),
				149 + (25 - Engine.FontMetrics.lineHeight >> 1), 15259487, 4600143, 20);
		Engine.Dialog.drawButtonText(GameBase.graphics, secondLabel,
				138 + (46 - Engine.FontMetrics.font.stringWidth(secondLabel) >> 1),
				149 + (25 - Engine.FontMetrics.lineHeight >> 1), 15259487, 4600143, 20);
		if (GameCanvas.isKeyHit(0x8000 | 0x4020)) {
			this.resetText();
			Engine.Dialog.setTyping(false);
			if (this.dialogSelection == 0) {
				this.dialogSelection = 0;
				return 1;
			}
			// With a dialogSelection other than 0 or 1, set from outside, confirm falls through
			// and returns 0.
			if (this.dialogSelection == 1) {
				this.dialogSelection = 0;
				return 2;
			}
		} else if (GameCanvas.isKeyHit(4112)) {
			// Stepping is clamped to the two buttons.
			if (this.dialogSelection > 0) {
				--this.dialogSelection;
			}
		} else if (GameCanvas.isKeyHit(8256) && this.dialogSelection < 1) {
			++this.dialogSelection;
		}
		return 0;
	}

	/**
	 * Draws GameCanvas.currentTitle, set by showMessage, in a box sized to its wrapped lines and
	 * centred on the 240x320 screen. It returns true once, after the last page is dismissed, and
	 * clears GameBase.dialogActive then; the parameter is not read.
	 */
	final boolean updateMessage(int unused) {
		// Box height is 30 plus one line step for each line after the first. For three lines with
		// lineHeight 15, that is 30 + 16 * 2 = 62, so the top is (320 - 62) >> 1 = 129.
		int boxHeight = 30 + (Engine.FontMetrics.lineHeight + 1)
				* (Engine.Dialog.wrapText(GameCanvas.currentTitle, Engine.FontMetrics.font,
						176 - Engine.FontMetrics.charWidth).length - 1);
		Engine.Painter.fillPanel(GameBase.graphics, 32, 320 - boxHeight >> 1, 176, boxHeight,
				new int[]{1778207, 14416364});
		Engine.Painter.fillPanel(GameBase.graphics, 33, 320 - (boxHeight - 2) >> 1, 174, boxHeight - 2,
				new int[]{10542272, 7581604});
		Engine.Dialog.drawTyped(GameBase.graphics, GameCanvas.currentTitle, 4600143,
				240 - (174 - Engine.FontMetrics.charWidth) + 4 >> 1, 320 - (boxHeight - 8) + 4 >> 1,
				176 - Engine.FontMetrics.charWidth, boxHeight - 8);
		// A key press while typing only finishes the page. A press after that turns the page, and
		// when nextPage reports no more pages the dialog closes.
		if (GameCanvas.isKeyHit(0x4020 | 0x8000 | 0x10000)) {
			if (Engine.Dialog.isTypingDone()) {
				if (!Engine.Dialog.nextPage()) {
					this.resetText();
					Engine.Dialog.setTyping(false);
					GameBase.dialogActive = false;
					GameCanvas.resetInput(0);
					return true;
				}
			} else {
				Engine.Dialog.finishTyping();
			}
		}

		return false;
	}

	/**
	 * Prepares a message for updateMessage: restarts scroll and typing, then marks the dialog
	 * active with the new text.
	 */
	final void showMessage(String message) {
		this.resetText();
		Engine.Dialog.setTyping(false);
		GameBase.dialogActive = true;
		GameCanvas.currentTitle = message;
	}

	/**
	 * Widens the box by 8 px each way and centres it horizontally at top. A width of 126 becomes
	 * 134 at x = 53, and the text area inside is 130 px wide starting at x = 55.
	 */
	final void drawDescription(String text, int boxWidth, int boxHeight, int top) {
		boxWidth += 8;
		boxHeight += 8;
		Engine.Painter.fillPanel(GameBase.graphics, 240 - boxWidth >> 1, top, boxWidth, boxHeight,
				new int[]{16756737, 16354824});
		Engine.Painter.fillPanel(GameBase.graphics, 240 - (boxWidth - 2) >> 1, top + 1,
				boxWidth - 2, boxHeight - 2, new int[]{16354824, 9324073});
		this.drawTextBox(text, 240 - (boxWidth - 4) >> 1, top, boxWidth - 4, boxHeight - 4, 16316312);
	}

	// Text taller than the area scrolls down, pauses, then scrolls back.
	final void drawTextBox(String text, int x, int y, int width, int height, int color) {
		// Clipping to the area hides lines scrolled outside it.
		Engine.Painter.setClip(GameBase.graphics, x, y, width, height);
		String[] lines;
		if ((lines = Engine.Dialog.wrapText(text, Engine.FontMetrics.font, width)) == null) {
			return;
		}
		int overflow;
		// Overflow is the total text height minus the area height. For example, five lines with
		// lineHeight 15 in a 44-px area give 80 - 44 = 36 px to scroll.
		if ((overflow = lines.length * (Engine.FontMetrics.lineHeight + 1) - height) > 0) {
			// The shift uses the position from before this frame's update.
			y -= this.textScrollPos;
			// States 0 and 2 wait until ticks(10); state 1 scrolls 2 px per frame up to overflow;
			// state 3 scrolls back to 0 and the cycle repeats. For 36 px, each pass takes 18
			// frames.
			switch (this.textScrollState) {
			case 0 :
			case 2 :
				if (Engine.KeyInput.ticks(10)) {
					++this.textScrollState;
				}
				break;
			case 1 :
				this.textScrollPos += 2;
				if (this.textScrollPos >= overflow) {
					this.textScrollPos = overflow;
					this.textScrollState = 2;
				}
				break;
			case 3 :
				this.textScrollPos -= 2;
				if (this.textScrollPos <= 0) {
					this.textScrollPos = 0;
					this.textScrollState = 0;
				}
				break;
			default :
				break;
			}
		}

		for (int line = 0; line < lines.length; ++line) {
			Engine.Dialog.drawText(GameBase.graphics, lines[line], color, x,
					y + line * (Engine.FontMetrics.lineHeight + 1), 20);
		}
	}

	/**
	 * Single-line version of drawTextBox that scrolls horizontally within a fixed 136x24 clip;
	 * width and height are not read. It shares textScrollState and textScrollPos with drawTextBox,
	 * so drawing both in one frame advances the same state twice.
	 */
	final void drawCaption(String text, int x, int y, int width, int height, int color) {
		Engine.Painter.setClip(GameBase.graphics, x, y, 136, 24);
		// Vertically centres the line in the 24-px clip.
		int textY = y + (24 - Engine.FontMetrics.lineHeight >> 1);
		int overflow;
		if ((overflow = Engine.FontMetrics.font.stringWidth(text) - 136) > 0) {
			x -= this.textScrollPos;
			switch (this.textScrollState) {
			case 0 :
			case 2 :
				if (Engine.KeyInput.ticks(10)) {
					++this.textScrollState;
				}
				break;
			case 1 :
				this.textScrollPos += 2;
				if (this.textScrollPos >= overflow) {
					this.textScrollPos = overflow;
					this.textScrollState = 2;
				}
				break;
			case 3 :
				this.textScrollPos -= 2;
				if (this.textScrollPos <= 0) {
					this.textScrollPos = 0;
					this.textScrollState = 0;
				}
				break;
			default :
				break;
			}
		}

		Engine.Dialog.drawText(GameBase.graphics, text, color, x, textY, 20);
	}

	/**
	 * Puts the scroll back at its start and at the first wait phase.
	 */
	final void resetText() {
		this.textScrollState = 0;
		this.textScrollPos = 0;
	}

	/**
	 * Stores the message in the first free slot. With all 10 slots full, the message is dropped
	 * and hasPending is left as it was.
	 */
	final void queueMessage(String message) {
		for (int index = 0; index < this.pendingMessages.length; ++index) {
			if (this.pendingMessages[index] == null) {
				this.pendingMessages[index] = message;
				this.hasPending = true;
				return;
			}
		}
	}

	final void clear() {
		ItemStore.setup(this.pendingMessages, null);
		this.hasPending = false;
	}

	// Shows the first queued message; clears the flag once the queue is empty.
	final void drawMessage() {
		for (int index = 0; index < this.pendingMessages.length; ++index) {
			if (this.pendingMessages[index] != null) {
				// Box height uses the same formula as updateMessage, with text wrapped to nearly
				// the full 240-px width.
				int boxHeight = 30 + (Engine.FontMetrics.lineHeight + 1)
						* (Engine.Dialog.wrapText(this.pendingMessages[index], Engine.FontMetrics.font,
								240 - Engine.FontMetrics.charWidth).length - 1);
				int boxTop = 320 - boxHeight >> 1;
				Engine.Painter.fillPanel(GameBase.graphics, 0, boxTop, 240, boxHeight,
						new int[]{1778207, 14416364});
				Engine.Painter.fillPanel(GameBase.graphics, 3, boxTop + 3, 234, boxHeight - 6,
						new int[]{14416364, 7581604});
				Engine.Dialog.drawTextArea(GameBase.graphics, this.pendingMessages[index], 4600143,
						240 - (238 - Engine.FontMetrics.charWidth) + 4 >> 1,
						boxTop + 5 + (20 - Engine.FontMetrics.lineHeight >> 1), 240 - Engine.FontMetrics.charWidth);
				// Dismissing frees this slot, so the next frame shows the next filled one. Order
				// follows slot position, not arrival: if slots 0 and 2 are filled and 0 is
				// cleared, a new message goes to slot 0 and is shown before slot 2.
				if (GameCanvas.isKeyHitRaw(0x4020 | 0x8000)) {
					Engine.Dialog.clearPage();
					this.pendingMessages[index] = null;
					GameCanvas.resetInput(1);
				}
				// Only one notice is drawn or dismissed per frame.
				return;
			}
		}
		this.hasPending = false;
	}

	/**
	 * page picks a pair in GameText.detailTexts: the title at page * 2 and the body at page * 2 +
	 * 1. The title starts highlighted.
	 */
	final void openDetail(int page) {
		this.detailTwoColumn = false;
		this.detailPageIndex = page;
		this.detailOpen = true;
	}

	/**
	 * Draws the open detail page, title above body, centred vertically. For a 1-line title and a
	 * 3-line body with lineHeight 15, titleHeight is 17, bodyHeight 48 and the box is 71 px tall
	 * at y = 124.
	 */
	final void drawConfirm() {
		String[] titleLines = Engine.Dialog.wrapText(GameText.detailTexts[this.detailPageIndex << 1],
				Engine.FontMetrics.font, 232);
		String[] bodyLines = Engine.Dialog.wrapText(GameText.detailTexts[(this.detailPageIndex << 1) + 1],
				Engine.FontMetrics.font, 232);
		int titleHeight = titleLines.length * (Engine.FontMetrics.lineHeight + 1) + 1;
		int bodyHeight = bodyLines.length * (Engine.FontMetrics.lineHeight + 1);
		int boxHeight = titleHeight + bodyHeight + 6;
		int boxTop = 320 - boxHeight >> 1;
		Engine.Painter.fillPanel(GameBase.graphics, 0, boxTop, 240, boxHeight, new int[]{1778207, 14416364});
		Engine.Painter.fillPanel(GameBase.graphics, 3, boxTop + 3, 234, boxHeight - 6,
				new int[]{14416364, 10542272});
		GameBase.graphics.setColor(4826003);
		// The highlighted section gets the filled strip and drawText colours; the other is drawn
		// in plain font in the dark colour.
		if (!this.detailTwoColumn) {
			GameBase.graphics.fillRect(5, boxTop + 5, 230, titleHeight - 2);

			for (int line = 0; line < titleLines.length; ++line) {
				Engine.Dialog.drawText(GameBase.graphics, titleLines[line], 6,
						boxTop + 6 + line * (Engine.FontMetrics.lineHeight + 1), 16776967, 4600143, 20);
			}

			GameBase.graphics.setColor(4600143);

			for (int line = 0; line < bodyLines.length; ++line) {
				GameBase.graphics.setFont(Engine.FontMetrics.font);
				GameBase.graphics.drawString(bodyLines[line], 6,
						boxTop + 2 + titleHeight + line * (Engine.FontMetrics.lineHeight + 1), 20);
			}
		} else {
			GameBase.graphics.fillRect(5, boxTop + 1 + titleHeight, 230, bodyHeight);
			GameBase.graphics.setColor(4600143);

			for (int line = 0; line < titleLines.length; ++line) {
				GameBase.graphics.setFont(Engine.FontMetrics.font);
				GameBase.graphics.drawString(titleLines[line], 6,
						boxTop + 5 + line * (Engine.FontMetrics.lineHeight + 1), 20);
			}

			for (int line = 0; line < bodyLines.length; ++line) {
				Engine.Dialog.drawText(GameBase.graphics, bodyLines[line], 6,
						boxTop + 2 + titleHeight + line * (Engine.FontMetrics.lineHeight + 1), 16776967, 4600143, 20);
			}
		}

		// Toggling returns at once, so a confirm in the same frame is not processed.
		if (GameCanvas.isKeyHit(3332)) {
			this.detailTwoColumn = !this.detailTwoColumn;
			return;
		}
		// Confirm closes the page. Only page 0 also loads a story, 33 or 34 depending on which
		// section is highlighted.
		if (GameCanvas.isKeyHit(0x4020 | 0x8000)) {
			switch (this.detailPageIndex) {
			case 0 :
				if (!this.detailTwoColumn) {
					StoryScript.loadStory(33);
					break;
				}
				StoryScript.loadStory(34);
				break;
			default :
				break;
			}
			this.detailOpen = false;
		}
	}

	/**
	 * While flashTimer is above 0, fills the whole screen red on even counts and white on odd
	 * ones, counts down, and returns true. After startFlash, the first call is red, the second
	 * white, and the third returns false.
	 */
	final boolean hasOverlay() {
		if (this.flashTimer == 0) {
			return false;
		}
		if (this.flashTimer % 2 == 0) {
			Engine.Painter.clear(GameBase.graphics, 0xff0000);
		} else if (this.flashTimer % 2 == 1) {
			Engine.Painter.clear(GameBase.graphics, 0xffffff);
		}
		this.flashTimer--;
		return true;
	}

	final void startFlash() {
		this.flashTimer = 2;
	}

	/**
	 * Keeps only the low bit of each GameBase phase counter and adds phase * 2, so the alternating
	 * bit survives while the phase sets the rest. For example, flowerPhaseA 5 with phase 3 becomes
	 * 1 + 6 = 7.
	 */
	final void setFlowerPhase(int phase, int color) {
		GameBase.flowerPhaseA %= 2;
		GameBase.flowerPhaseB %= 2;
		int offset = phase << 1;
		GameBase.flowerPhaseA += offset;
		GameBase.flowerPhaseB += offset;
		GameBase.flowerColor = color;
	}

	/**
	 * Draws musterAnim frame soulIconOffsets[index * 3 + 2] at the table offsets plus 32 and 56,
	 * the corner of the 176x208 panel that the panel screens draw. index must stay below the table
	 * length divided by 3. Nothing is drawn until musterAnim has frames.
	 */
	final void drawFrame(final int offsetX, final int offsetY, final int index) {
		if (GameBase.musterAnim.frames == null) {
			return;
		}
		GameBase.musterAnim.draw(offsetX + 32 + this.soulIconOffsets[index * 3],
				offsetY + 56 + this.soulIconOffsets[index * 3 + 1], false, false,
				this.soulIconOffsets[index * 3 + 2]);
	}

	/**
	 * flowerImages[kind - 1] is the sheet used for flower kind 1 and kind 2.
	 */
	final void loadResources() {
		this.flowerImages[0] = Engine.ImageLoader.loadImage("/UI/flower1.png");
		this.flowerImages[1] = Engine.ImageLoader.loadImage("/UI/flower2.png");
	}

	/**
	 * The back pass (front false) draws kind 2 and the front pass draws kind 1, skipping sprites
	 * off screen. The source column is frame / 2 * 30, so frame values 4 and 5 both show the
	 * column at 60.
	 */
	final void drawFlowers(boolean front) {
		int slot;
		if (!front) {
			for (slot = 0; slot < this.flowerSlots.length; ++slot) {
				if (this.flowerSlots[slot][0] == 2
						&& this.isOnScreen(this.flowerSlots[slot][1],
								this.flowerSlots[slot][2])) {
					Engine.Painter.drawIcon(GameBase.graphics,
							this.flowerImages[this.flowerSlots[slot][0] - 1],
							this.flowerSlots[slot][1], this.flowerSlots[slot][2],
							30, 30, this.flowerSlots[slot][3] / 2 * 30, 0);
				}
			}
		} else {
			for (slot = 0; slot < this.flowerSlots.length; ++slot) {
				if (this.flowerSlots[slot][0] == 1
						&& this.isOnScreen(this.flowerSlots[slot][1],
								this.flowerSlots[slot][2])) {
					Engine.Painter.drawIcon(GameBase.graphics,
							this.flowerImages[this.flowerSlots[slot][0] - 1],
							this.flowerSlots[slot][1], this.flowerSlots[slot][2],
							30, 30, this.flowerSlots[slot][3] / 2 * 30, 0);
				}
			}
		}

	}

	/**
	 * True when a 30x30 sprite at (x, y) touches the 240x320 screen, edges included; x = -30
	 * passes and x = -31 fails.
	 */
	private boolean isOnScreen(int x, int y) {
		if (x + 30 >= 0 && x <= 240 && y + 30 >= 0 && y <= 320) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A negative value hides the markers and writes it into every digit, so none are above 0. A
	 * new value is ignored while markers are shown. Otherwise the value is split into decimal
	 * digits, and a negative target falls back to actor 0.
	 */
	final void showDamage(int value, int target) {
		if (value < 0) {
			this.damageDigits[0] = value;
			this.damageDigits[1] = value;
			this.damageDigits[2] = value;
			this.damageDigits[3] = value;
			this.damageShown = false;
		} else if (this.damageShown) {
		}

		else {
			if (target < 0) {
				this.damageTarget = 0;
			} else {
				this.damageTarget = target;
			}

			// For example, 1234 gives {4, 3, 2, 1}. The last digit is value / 1000 with no upper
			// bound.
			this.damageDigits[0] = value % 10;
			this.damageDigits[1] = value / 10 % 10;
			this.damageDigits[2] = value / 100 % 10;
			this.damageDigits[3] = value / 1000;
			this.damageShown = true;
		}
	}

	/**
	 * Draws an 18x18 backdrop and a 12x12 glyph from actor5Image for each digit above 0, using
	 * clip windows and shifting the sheet so the wanted cell falls inside. It then runs the key
	 * prompt for the selected story event.
	 */
	final void drawDamage() {
		if (!this.damageShown) {
			return;
		}
		// Actor positions carry 8 fractional bits, so >> 8 gives pixels; posX 25600 is 100 px
		// before the camera offset.
		int baseX = (GameBase.actors[this.damageTarget].posX >> 8) - GameBase.cameraX - 9;
		int baseY = (GameBase.actors[this.damageTarget].posY >> 8) - GameBase.cameraY - 18;

		for (int digit = 0; digit < this.damageDigits.length; ++digit) {
			if (this.damageDigits[digit] > 0) {
				int iconX;
				int iconY;
				// Around actor 0, the digit value picks the spot: 1 high above, 2 to the left, 4
				// to the right, and anything else above. Other targets draw at the top of their
				// hit box.
				if (this.damageTarget == 0) {
					switch (this.damageDigits[digit]) {
					case 1 :
						iconX = baseX;
						iconY = baseY - 18 - 48;
						break;
					case 2 :
						iconX = baseX - 18;
						iconY = baseY - 14;
						break;
					case 4 :
						iconX = baseX + 18;
						iconY = baseY - 14;
						break;
					default :
						iconX = baseX;
						iconY = baseY - 48;
						break;
					}
				} else {
					iconX = baseX;
					iconY = baseY + GameBase.actors[this.damageTarget].hitBox[1];
				}

				GameBase.graphics.setClip(iconX, iconY, 18, 18);
				// For the first 3 ticks of every 6, the backdrop comes from column 0 and the glyph
				// from the top row. For the other 3, both come from the next cell, 18 px across or
				// 12 px down.
				if (this.animTick % 6 < 3) {
					GameBase.graphics.drawImage(GameCanvas.actor5Image, iconX, iconY - 24, 20);
					int frame = this.damageDigits[digit] - 1;
					int digitY = iconY + 3;
					int digitX = iconX + 3;
					GameBase.graphics.setClip(digitX, digitY, 12, 12);
					// The sheet shifts left by (digit - 1) * 12; for digit 3 it moves 24 px, so
					// the third glyph shows in the clip.
					GameBase.graphics.drawImage(GameCanvas.actor5Image, digitX - frame * 12, digitY, 20);
				} else {
					GameBase.graphics.drawImage(GameCanvas.actor5Image, iconX - 18, iconY - 24, 20);
					int frame = this.damageDigits[digit] - 1;
					int digitY = iconY + 3;
					int digitX = iconX + 3;
					GameBase.graphics.setClip(digitX, digitY, 12, 12);
					GameBase.graphics.drawImage(GameCanvas.actor5Image, digitX - frame * 12, digitY - 12, 20);
				}
			}
		}

		++this.animTick;
		// While a script runs with a selected event and no queued notice,
		// storyEvents[selectedIndex][2] names the key to press, 1 to 8. The right key sets column
		// 7 to 99, hides the markers and clears the selection.
		if (GameBase.scriptBusy && this.selectedIndex != -1
				&& !this.hasPending) {
			String keyName = "";
			switch (GameBase.storyEvents[this.selectedIndex][2]) {
			case 1 :
				if (GameCanvas.upKeyState(true)) {
					GameBase.storyEvents[this.selectedIndex][7] = 99;
					this.showDamage(-1, -1);
					this.selectedIndex = -1;
					return;
				}
				keyName = "上";
				break;
			case 2 :
				if (GameCanvas.leftKeyState(true)) {
					GameBase.storyEvents[this.selectedIndex][7] = 99;
					this.showDamage(-1, -1);
					this.selectedIndex = -1;
					return;
				}
				keyName = "左";
				break;
			case 3 :
				if (GameCanvas.downKeyState(true)) {
					GameBase.storyEvents[this.selectedIndex][7] = 99;
					this.showDamage(-1, -1);
					this.selectedIndex = -1;
					return;
				}
				keyName = "下";
				break;
			case 4 :
				if (GameCanvas.rightKeyState(true)) {
					GameBase.storyEvents[this.selectedIndex][7] = 99;
					this.showDamage(-1, -1);
					this.selectedIndex = -1;
					return;
				}
				keyName = "右";
				break;
			case 5 :
				if (GameCanvas.fireKeyState(true)) {
					GameBase.storyEvents[this.selectedIndex][7] = 99;
					this.showDamage(-1, -1);
					this.selectedIndex = -1;
					return;
				}
				keyName = "5";
				break;
			case 6 :
				if (GameCanvas.num7KeyState(true)) {
					GameBase.storyEvents[this.selectedIndex][7] = 99;
					this.showDamage(-1, -1);
					this.selectedIndex = -1;
					return;
				}
				keyName = "7";
				break;
			case 7 :
				if (GameCanvas.num9KeyState(true)) {
					GameBase.storyEvents[this.selectedIndex][7] = 99;
					this.showDamage(-1, -1);
					this.selectedIndex = -1;
					return;
				}
				keyName = "9";
				break;
			case 8 :
				if (GameCanvas.num0KeyState(true)) {
					GameBase.storyEvents[this.selectedIndex][7] = 99;
					this.showDamage(-1, -1);
					this.selectedIndex = -1;
					return;
				}
				keyName = "0";
				break;
			default :
				break;
			}

			// Reached only when the expected key was not hit. Any other key queues an error notice
			// naming the expected key, which is empty for an unknown code, and hasPending then
			// pauses the prompt until the notice is dismissed.
			if (GameBase.keyPressed != 0) {
				this.queueMessage(new StringBuffer().append("操作错误，请按<").append(keyName)
						.append(">键").toString());
				GameCanvas.resetInput(0);
			}
		}
	}

	/**
	 * Draws the map at 1/8 scale in the top-right corner, up to 80x60 cells, with a dot for each
	 * actor that qualifies and a taller green dot for actor 0 on top. It is hidden while a script,
	 * dialog, notice or detail page is open.
	 */
	final void drawMinimap() {
		if (this.showMinimap && !GameBase.scriptBusy && !GameBase.dialogActive
				&& !this.hasPending && !this.detailOpen) {
			int viewWidth = 80;
			int viewHeight = 60;
			// Small maps shrink the view; a 400-px-wide map gives 50 cells.
			if (80 > Engine.Screen.getMapWidth() / 8) {
				viewWidth = Engine.Screen.getMapWidth() / 8;
			}

			if (60 > Engine.Screen.getMapHeight() / 8) {
				viewHeight = Engine.Screen.getMapHeight() / 8;
			}

			// The window starts 25 cells left of and 10 cells above the camera, then is clamped to
			// the map. With cameraX 800, left is 75.
			int left = GameBase.cameraX / 8 - 25;
			int top = GameBase.cameraY / 8 - 10;
			if (left < 0) {
				left = 0;
			}

			if (top < 0) {
				top = 0;
			}

			// With a 50-cell-wide map and a 50-cell view, this forces left to 0.
			if (left + viewWidth > Engine.Screen.getMapWidth() / 8) {
				left = Engine.Screen.getMapWidth() / 8 - viewWidth;
			}

			if (top + viewHeight > Engine.Screen.getMapHeight() / 8) {
				top = Engine.Screen.getMapHeight() / 8 - viewHeight;
			}

			// Moves the origin so the view sits 5 px from the top and right edges; an 80-cell view
			// starts at x = 155.
			GameBase.graphics.translate(240 - viewWidth - 5, 0 + 5);
			Engine.Screen.drawMinimap(GameBase.graphics, left, top, viewWidth, viewHeight);
			Engine.Painter.setClip(GameBase.graphics, 0, 0, viewWidth, viewHeight);
			Actor actor = null;

			short type;
			for (int index = 0; index < GameBase.actorCount; ++index) {
				// Loaded actors are read from GameBase.actors. Unloaded ones fall back to the
				// packed actorData row at index * actorStride: entry 0 is the type, entry 2 the
				// flag bits, and entries 7 and 8 a position used as pixels without the >> 8 shift.
				if ((actor = GameBase.actors[index]) != null) {
					// Types 10, 11, 21 and 22 are never plotted. Scripted actors are green, those
					// with usesStat red, and any others get no dot.
					if (actor.flags[3] && !actor.stationary && actor.type != 10
							&& actor.type != 11 && actor.type != 21
							&& actor.type != 22) {
						if (actor.scripted) {
							GameBase.graphics.setColor(65280);
							GameBase.graphics.fillRect((actor.posX >> 8) / 8
									- left - 2, (actor.posY >> 8) / 8 - top - 4,
									4, 5);
						} else if (actor.usesStat) {
							GameBase.graphics.setColor(16711680);
							GameBase.graphics.fillRect((actor.posX >> 8) / 8
									- left - 2, (actor.posY >> 8) / 8 - top - 4,
									4, 5);
						}
					}
				} else {
					type = GameBase.actorData[index * GameBase.actorStride];
					if ((GameBase.actorData[index * GameBase.actorStride + 2] & 8) != 0
							&& type != 10 && type != 11 && type != 21
							&& type != 22) {
						// Bit 8 must be set; the dot is red when bits 32 and 128 are both set, or
						// when bit 64 is.
						if ((GameBase.actorData[index * GameBase.actorStride + 2] & 32) != 0
								&& (GameBase.actorData[index * GameBase.actorStride
										+ 2] & 128) != 0) {
							GameBase.graphics.setColor(16711680);
							GameBase.graphics
									.fillRect(
											GameBase.actorData[index
													* GameBase.actorStride + 7]
													/ 8 - left - 2,
											GameBase.actorData[index
													* GameBase.actorStride + 8]
													/ 8 - top - 4, 4, 5);
						} else if ((GameBase.actorData[index
								* GameBase.actorStride + 2] & 64) != 0) {
							GameBase.graphics.setColor(16711680);
							GameBase.graphics
									.fillRect(
											GameBase.actorData[index
													* GameBase.actorStride + 7]
													/ 8 - left - 2,
											GameBase.actorData[index
													* GameBase.actorStride + 8]
													/ 8 - top - 4, 4, 5);
						}
					}
				}
			}

			GameBase.graphics.setColor(65280);
			int x = (GameBase.actors[0].posX >> 8);
			int y = (GameBase.actors[0].posY >> 8);
			GameBase.graphics.fillRect(x / 8 - left - 2, y / 8 - top - 5, 4, 6);
			// Subtracting the current translation brings it back to zero, which also clears any
			// translation in place before this call.
			GameBase.graphics.translate(-GameBase.graphics.getTranslateX(),
					-GameBase.graphics.getTranslateY());
		}
	}

	/**
	 * Each active particle is drawn by its kind from soulImages, at its world position minus the
	 * camera.
	 */
	final void drawSouls() {
		for (int index = 0; index < this.soulEffects.length; ++index) {
			if (this.soulEffects[index][0] != 0) {
				int kind = this.soulEffects[index][1];
				int screenX = this.soulEffects[index][2] - GameBase.cameraX;
				int screenY = this.soulEffects[index][3] - GameBase.cameraY;
				Engine.Painter.drawCentered(GameBase.graphics, this.soulImages[kind], screenX,
						screenY, 3);
			}
		}

	}

	/**
	 * Loads soul1.png to soul3.png into soulImages slots 0 to 2.
	 */
	final void initLayout() {
		for (int index = 0; index < this.soulImages.length; ++index) {
			this.soulImages[index] = Engine.ImageLoader.loadImage("/UI/soul"
					+ (index + 1) + ".png");
		}

	}

	/**
	 * Fills up to amount free particle slots, numbering them 1, 2, ... as burst directions. A
	 * single soul starts in state 2 (homing); more start in state 1 (bursting) with 4 burst steps.
	 * Every soul starts at speed 8 and homes in on targetActor. If fewer slots are free, fewer
	 * souls spawn.
	 */
	final void spawnSouls(int kind, int x, int y, int amount, int targetActor) {
		int spawned = 0;

		for (int index = 0; index < this.soulEffects.length; ++index) {
			if (this.soulEffects[index][0] == 0) {
				++spawned;
				int state = amount == 1 ? 2 : 1;
				this.soulEffects[index][0] = state;
				this.soulEffects[index][1] = kind;
				this.soulEffects[index][2] = x;
				this.soulEffects[index][3] = y;
				this.soulEffects[index][4] = spawned;
				this.soulEffects[index][5] = 4;
				this.soulEffects[index][6] = 8;
				this.soulEffects[index][7] = targetActor;
				if (spawned == amount) {
					return;
				}
			}
		}

	}

	/**
	 * Zeroing all eight fields frees every particle, since state 0 means unused.
	 */
	final void resetForLevel() {
		for (int index = 0; index < this.soulEffects.length; ++index) {
			ItemStore.fill(this.soulEffects[index], 0);
		}

	}

	/**
	 * Advances each particle one frame, then collects any particle inside its target's hit box.
	 * Direction codes move 8 px up, down, left or right for 1 to 4, and 6 px on each axis
	 * diagonally for 5 to 8. Directions above 8 do not move.
	 */
	final void updateSouls() {
		for (int index = 0; index < this.soulEffects.length; ++index) {
			if (this.soulEffects[index][0] != 0) {
				switch (this.soulEffects[index][0]) {
				case 1 :
					// burst outward in the spawn direction, then home in on the target
					if (this.soulEffects[index][5] <= -3) {
						// Timeline: 4 moving frames (32 px straight), then the step count goes
						// from 0 to -3 over 3 pause frames, and the next frame switches to homing.
						this.soulEffects[index][0] = 2;
					} else if (this.soulEffects[index][5] <= 0) {
						--this.soulEffects[index][5];
					} else {
						switch (this.soulEffects[index][4]) {
						case 1 :
							this.soulEffects[index][3] -= 8;
							break;
						case 2 :
							this.soulEffects[index][3] += 8;
							break;
						case 3 :
							this.soulEffects[index][2] -= 8;
							break;
						case 4 :
							this.soulEffects[index][2] += 8;
							break;
						case 5 :
							this.soulEffects[index][3] += 6;
							this.soulEffects[index][2] -= 6;
							break;
						case 6 :
							this.soulEffects[index][3] += 6;
							this.soulEffects[index][2] += 6;
							break;
						case 7 :
							this.soulEffects[index][3] -= 6;
							this.soulEffects[index][2] += 6;
							break;
						case 8 :
							this.soulEffects[index][3] -= 6;
							this.soulEffects[index][2] -= 6;
							break;
						default :
							break;
						}

						--this.soulEffects[index][5];
					}
					break;
				case 2 :
					// Homing aims at the target's x and at its y plus half of hit-box entry 1.
					// Speed grows by 2 per frame from 8 and stops at 30.
					int[] step = Engine.KeyInput.stepToward(
							GameBase.actors[this.soulEffects[index][7]].posX >> 8,
							(GameBase.actors[this.soulEffects[index][7]].posY >> 8)
									+ GameBase.actors[this.soulEffects[index][7]]
											.updateHitBox(false)[1] / 2,
							this.soulEffects[index][2], this.soulEffects[index][3],
							this.soulEffects[index][6]);
					this.soulEffects[index][2] += step[0];
					this.soulEffects[index][3] += step[1];
					if (this.soulEffects[index][6] < 30) {
						this.soulEffects[index][6] += 2;
					}
					break;
				default :
					break;
				}

				int targetX = GameBase.actors[this.soulEffects[index][7]].posX >> 8;
				int targetY = GameBase.actors[this.soulEffects[index][7]].posY >> 8;
				// Tested every frame in either state: x must lie within hit-box entries 0 and 2
				// and y within entries 1 and 3, added to the target position.
				boolean reached = this.soulEffects[index][3] <= targetY
						+ GameBase.actors[this.soulEffects[index][7]]
								.updateHitBox(false)[3]
						&& this.soulEffects[index][3] >= targetY
								+ GameBase.actors[this.soulEffects[index][7]]
										.updateHitBox(false)[1]
						&& this.soulEffects[index][2] <= targetX
								+ GameBase.actors[this.soulEffects[index][7]]
										.updateHitBox(false)[2]
						&& this.soulEffects[index][2] >= targetX
								+ GameBase.actors[this.soulEffects[index][7]]
										.updateHitBox(false)[0];
				// Collecting frees the slot, then kind 0 calls healPlayer, 1 addPower, 2
				// addCrystals with 1, and 3 sets the target actor's state 3 and turns on loops.
				if (reached) {
					this.soulEffects[index][0] = 0;
					switch (this.soulEffects[index][1]) {
					case 0 :
						ItemStore.healPlayer(0, 1);
						break;
					case 1 :
						ItemStore.addPower(0, 1);
						break;
					case 2 :
						ItemStore.addCrystals(1);
						break;
					case 3 :
						GameBase.actors[this.soulEffects[index][7]].setState(3,
								true);
						GameBase.actors[this.soulEffects[index][7]].loops = true;
						break;
					default :
						break;
					}
				}
			}
		}

	}

	/**
	 * Input for the main panel. Cancel resets the cursors and text, releases panel images, reloads
	 * the level background, resumes battle, unlocks the screen and sets GameBase.state to 7.
	 * Confirm opens the chosen slot. Keys 5140 and 10560 step slotCursor with wrap-around, so
	 * going back from 0 gives 4.
	 */
	final void handleMainPanel() {
		if (GameCanvas.isKeyHit(65536)) {
			this.slotCursor = 0;
			this.enhanceCursor = 0;
			this.resetText();
			Engine.Dialog.setTyping(false);
			GameCanvas.releaseImages(false);
			GameCanvas.loadMapBackground(GameBase.levelId);
			BattleManager.resumeBattle();
			Engine.Screen.locked = false;
			GameBase.state = 7;
			return;
		}
		if (GameCanvas.isKeyHit(0x4020 | 0x8000)) {
			// Slots are numbered from 1 in subMenu, so 0 can mean nothing selected.
			GameBase.subMenu = this.slotCursor + 1;
			GameCanvas.resetInput(0);
			return;
		}
		if (GameCanvas.isKeyHit(5140)) {
			--this.slotCursor;
			if (this.slotCursor < 0) {
				this.slotCursor = 4;
			}
		} else if (GameCanvas.isKeyHit(10560)) {
			++this.slotCursor;
			if (this.slotCursor > 4) {
				this.slotCursor = 0;
			}
		}

	}

	/**
	 * Paints the panel, its buttons and the chapter frame (chapter + 4), then a stage marker using
	 * frame 57. Frames 1 and 3 move 28 px per slot, and frame 12 + slotCursor marks the slot. x
	 * and y are not read.
	 */
	final void drawMainPanel(int x, int y) {
		Engine.Painter.fillPanel(GameBase.graphics, 32, 56, 176, 208,
				new int[]{4278645, 4892238, 2452315});
		GameCanvas.drawPanelButtons(true, true);
		int chapter = GameBase.levelId / 100;
		// levelId packs the chapter in the hundreds and a 1-based stage below that. For example,
		// 203 is chapter 2, stage index 2.
		int stage = GameBase.levelId % 100 - 1;
		this.drawFrame(0, 0, chapter + 5 - 1);
		// Chapters below 2 get no marker. Level 203 uses row 0, pair 4 and 5, which places the
		// marker at (83, 67).
		if (chapter - 2 >= 0) {
			this.drawFrame(this.slotCoords[chapter - 2][stage << 1],
					this.slotCoords[chapter - 2][(stage << 1) + 1], 57);
		}

		this.drawFrame(0, 0, 0);
		this.drawFrame(this.slotCursor * 28, 0, 1);
		this.drawFrame(0, 0, 2);
		this.drawFrame(this.slotCursor * 28, 0, 3);
		this.drawFrame(0, 0, 4);
		this.drawFrame(0, 0, 12 + this.slotCursor);
	}

	/**
	 * Input for the socket screen, where GameBase.subMenu is 2 and equipSlots[0] holds four
	 * sockets with -1 meaning empty. While subMenu is 20, keys go to the popup.
	 */
	final void handleItemPanel() {
		// subMenu acts as a menu stack: multiplying by 10 goes one level deeper and dividing by
		// 10 goes back. 20 is the popup for an occupied socket.
		if (GameBase.subMenu == 20) {
			// handleInput true means the popup only reads keys here; its width and top matter only
			// when drawItemPanel paints it with the same list, which must keep the same order.
			switch (this.runPopupMenu(
					GameBase.graphics,
					new String[]{"镶嵌宝石", "卸下", "全部卸下", "返回"}, 0,
					0, true)) {
			case -2 :
				GameBase.subMenu /= 10;
				return;
			// The first entry goes one level deeper, from 20 to 200.
			case 0 :
				GameBase.subMenu *= 10;
				return;
			// Removing returns the socketed item to the inventory, empties the socket, then falls
			// into the back case.
			case 1 :
				ItemStore.addItem(ItemStore.equipSlots[0][this.enhanceCursor], 1);
				ItemStore.equipSlots[0][this.enhanceCursor] = -1;
				// falls through
			case 3 :
				GameBase.subMenu /= 10;
				break;
			case 2 :
				// Empties every occupied socket into the inventory.
				for (int slot = 0; slot < ItemStore.equipSlots[0].length; ++slot) {
					if (ItemStore.equipSlots[0][slot] >= 0) {
						ItemStore.addItem(ItemStore.equipSlots[0][slot], 1);
						ItemStore.equipSlots[0][slot] = -1;
					}
				}

				GameBase.subMenu /= 10;
				return;
			default :
				break;
			}
			return;
		}
		if (GameCanvas.isKeyHit(65536)) {
			this.resetText();
			Engine.Dialog.setTyping(false);
			GameBase.subMenu = 0;
			return;
		}
		// An occupied socket opens the popup (2 becomes 20); an empty one goes straight to 200.
		if (GameCanvas.isKeyHit(0x8000 | 0x4020)) {
			if (ItemStore.equipSlots[0][this.enhanceCursor] >= 0) {
				GameBase.subMenu *= 10;
				return;
			}
			GameBase.subMenu *= 100;
			this.resetText();
			Engine.Dialog.setTyping(false);
			return;
		}
		// Each of these four keys jumps the cursor directly to one socket, 0 to 3, and restarts
		// the description scroll.
		if (GameCanvas.isKeyHit(1028)) {
			this.resetText();
			Engine.Dialog.setTyping(false);
			this.enhanceCursor = 0;
			return;
		}
		if (GameCanvas.isKeyHit(2304)) {
			this.resetText();
			Engine.Dialog.setTyping(false);
			this.enhanceCursor = 1;
			return;
		}
		if (GameCanvas.isKeyHit(4112)) {
			this.resetText();
			Engine.Dialog.setTyping(false);
			this.enhanceCursor = 2;
			return;
		}
		if (GameCanvas.isKeyHit(8256)) {
			this.resetText();
			Engine.Dialog.setTyping(false);
			this.enhanceCursor = 3;
		}
	}

	/**
	 * Paints the socket screen: background, frame 23, highlight frame 24 + enhanceCursor, a
	 * description of the chosen socket or a fixed placeholder text, an icon for each socketed
	 * item, and the popup on top when subMenu is 20. x and y are not read.
	 */
	final void drawItemPanel(int x, int y) {
		Engine.Painter.fillPanel(GameBase.graphics, 32, 56, 176, 208,
				new int[]{4278645, 4892238, 2452315});
		GameCanvas.drawPanelButtons(true, true);
		this.drawFrame(0, 0, 23);
		this.drawFrame(0, 0, 24 + this.enhanceCursor);
		if (ItemStore.equipSlots[0][this.enhanceCursor] >= 0) {
			this.drawDescription(ItemStore.itemDescription(ItemStore.equipSlots[0][this.enhanceCursor], 0, false, true),
					126, 44, 174);
		} else {
			this.drawDescription("未镶嵌物品。镶嵌物品可增强属性。", 140, 44, 174);
		}

		for (int slot = 0; slot < ItemStore.equipSlots[0].length; ++slot) {
			if (ItemStore.equipSlots[0][slot] >= 0) {
				// Icon offsets per socket index: 0 top, 1 below it, 2 left, 3 right.
				int[] iconX = {66, 66, 31, 102};
				int[] iconY = {43, 78, 61, 61};
				int flags;
				// The first matching flag bit picks the frame, from 0x80 for frame 29 to 0x400 for
				// frame 32; an item with none of these bits gets no icon.
				if (((flags = ItemStore.itemFlags(ItemStore.equipSlots[0][slot])) & 0x80) != 0) {
					this.drawFrame(iconX[slot], iconY[slot], 29);
				} else if ((flags & 0x100) != 0) {
					this.drawFrame(iconX[slot], iconY[slot], 30);
				} else if ((flags & 0x200) != 0) {
					this.drawFrame(iconX[slot], iconY[slot], 31);
				} else if ((flags & 0x400) != 0) {
					this.drawFrame(iconX[slot], iconY[slot], 32);
				}
			}
		}

		if (GameBase.subMenu == 20) {
			this.runPopupMenu(
					GameBase.graphics,
					new String[]{"镶嵌宝石", "卸下", "全部卸下", "返回"},
					176, 56 + 62, false);
		}

	}

	/**
	 * Input for the upgrade screen. Cancel returns subMenu to 0, and two keys move selectCursor
	 * within 0 and 1. Fire spends one point, if ItemStore.hasPoints(1) allows it, to raise entry
	 * selectCursor by 1.
	 */
	final void handleQuestPanel() {
		if (GameCanvas.isKeyHit(65536)) {
			this.resetText();
			Engine.Dialog.setTyping(false);
			GameBase.subMenu = 0;
		} else if (GameCanvas.isKeyHit(5140)) {
			--this.selectCursor;
			if (this.selectCursor < 0) {
				this.selectCursor = 0;
			}

			this.resetText();
			Engine.Dialog.setTyping(false);
		} else if (GameCanvas.isKeyHit(10560)) {
			++this.selectCursor;
			if (this.selectCursor > 1) {
				this.selectCursor = 1;
			}

			this.resetText();
			Engine.Dialog.setTyping(false);
		} else if (GameCanvas.isFirePressed(false) && ItemStore.hasPoints(1)) {
			ItemStore.spendPoints(1);
			ItemStore.upgrade(0, this.selectCursor, 1);
		}

	}

	/**
	 * Paints the points total, then for each of the two entries its level, progress "current /
	 * max" with the separator cut from column 70 of moneyNumImage, and a bar. The selected row is
	 * highlighted 42 px lower per row, and its upgrade text shows below. x and y are not read.
	 */
	final void drawQuestPanel(int x, int y) {
		Engine.Painter.fillPanel(GameBase.graphics, 32, 56, 176, 208,
				new int[]{4278645, 4892238, 2452315});
		GameBase.graphics.setColor(6852712);
		GameBase.graphics.fillRect(48, 95, 142, 88);
		Engine.Painter.fillPanel(GameBase.graphics, 49, 96 + 42 * this.selectCursor, 140, 44,
				new int[]{1199214, 8239796});
		GameCanvas.drawPanelButtons(true, true);
		this.drawFrame(0, 0, 18 + this.selectCursor);
		Engine.Painter.drawNumber(GameBase.graphics, GameCanvas.moneyNumImage, ItemStore.getPoints(), 92, 85,
				7, 7, 0);
		Engine.Painter.drawNumber(GameBase.graphics, GameCanvas.moneyNumImage, ItemStore.getLevel(0, 0), 125, 102,
				7, 7, 2);
		Engine.Painter.drawIcon(GameBase.graphics, GameCanvas.moneyNumImage, 116, 126, 7, 7, 70, 0);
		Engine.Painter.drawNumber(GameBase.graphics, GameCanvas.moneyNumImage, ItemStore.getProgress(0, 0), 115, 126,
				7, 7, 1);
		Engine.Painter.drawNumber(GameBase.graphics, GameCanvas.moneyNumImage, ItemStore.getProgressMax(0, 0), 124,
				126, 7, 7, 0);
		// The bar is the part still missing, 98 - 98 * progress / max px wide, right-aligned to
		// end at x 168. Progress 30 of 60 gives 49 px starting at x 119. getProgressMax has to be
		// nonzero here.
		int firstBar = 98 - 98 * ItemStore.getProgress(0, 0) / ItemStore.getProgressMax(0, 0);
		Engine.Painter.fillPanel(GameBase.graphics, 168 - firstBar, 118, firstBar, 7,
				new int[]{2566144, 1199214});
		Engine.Painter.drawNumber(GameBase.graphics, GameCanvas.moneyNumImage, ItemStore.getLevel(0, 1), 125, 145,
				7, 7, 2);
		Engine.Painter.drawIcon(GameBase.graphics, GameCanvas.moneyNumImage, 116, 168, 7, 7, 70, 0);
		Engine.Painter.drawNumber(GameBase.graphics, GameCanvas.moneyNumImage, ItemStore.getProgress(0, 1), 115, 168,
				7, 7, 1);
		Engine.Painter.drawNumber(GameBase.graphics, GameCanvas.moneyNumImage, ItemStore.getProgressMax(0, 1), 124,
				168, 7, 7, 0);
		int secondBar = 98 - 98 * ItemStore.getProgress(0, 1) / ItemStore.getProgressMax(0, 1);
		Engine.Painter.fillPanel(GameBase.graphics, 168 - secondBar, 160, secondBar, 7,
				new int[]{2566144, 1199214});
		this.drawDescription(ItemStore.getUpgradeText(0, this.selectCursor), 142, 42, 184);
	}
}
