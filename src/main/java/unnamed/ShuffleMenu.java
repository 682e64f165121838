/*
 * Runs a selection screen on which the player browses eight cells and picks up to three. The picks
 * are recorded in the static selectionOrder, and shuffleSlots fills the rest at random before
 * copying each chosen cell's cellMap row into slots. nextScene owns the loop: every 100 ms tick it
 * runs handleInput, which sets the moving, finished or quit flags, and nextScene then plays the
 * card slide animation or leaves for the next scene. paint reads the same fields through drawMenu,
 * and MarqueeText scrolls the help label for the focused item.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ShuffleMenu extends GameEngine {
    /**
     * Filled from the first three values of MenuScreen.getCounts() when the menu is built.
     */
    private int[] savedValues = new int[3];
    private int direction = 0;
    private int selectedCount = 0;
    private int cursorPos = 0;
    private boolean moving = false;
    /**
     * One flag per cell 0 to 7, true while that cell is among the player's picks.
     */
    private boolean[] selected = new boolean[] {false, false, false, false, false, false, false, false};
    /**
     * Entry 0 is always cell 0. Entries 1 to 3 hold picks or shuffled cells, and -1 marks an empty
     * entry.
     */
    private static int[] selectionOrder = new int[] {0, -1, -1, -1};
    private int frame;
    /**
     * Four rows of six values, one row per selectionOrder entry, copied from GameScreen.cellMap by
     * shuffleSlots.
     */
    public static int[][] slots = new int[][] {{0, 0, 0, 0, 0, 0}, {1, 0, 0, 0, 0, 0}, {2, 0, 0, 0, 0, 0}, {3, 0, 0, 0, 0, 0}};
    private boolean finished = false;
    private boolean quit = false;
    /**
     * Ranges over 0 to 9: 0 to 7 are cells, 8 acts like the -6 key (start) and 9 like the -7 key
     * (back).
     */
    private int focus = 0;
    private int itemCount = 10;
    private MarqueeText helpText;
    private String currentLabel = " ";

    public final void paint(Graphics graphics) {
        try {
            this.drawMenu(graphics, this.cursorPos, this.moving, this.frame);
            GameScreen.drawBorderRects(graphics);
        } catch (Exception ignored) {
        }

        // The borders are drawn green (0x00FF00) again even when drawMenu throws.
        setColor(graphics, 65280);
        GameScreen.drawBorderRects(graphics);
    }

    private void handleInput() {
        // These two pointerX values act without regard to focus and run the same code as firing on
        // focus 8 and 9.
        if (pointerX == -6 || pointerX == -7) {
            if (pointerX == -6) {
                shuffleSlots(this.selectedCount);
                this.frame = 0;
                MidiPlayer.stopCurrent();
                this.finished = true;
            } else if (pointerX == -7) {
                this.quit = true;
            }

            GameEngine.clearPointer();
        }

        switch(pointerY) {
            case Canvas.UP:
            case Canvas.RIGHT:
                if (!this.moving) {
                    // Stepping onto a cell slides the cards instead of moving focus directly. From
                    // focus 9, focus 0 is reached directly only when cursorPos is already 0;
                    // otherwise the slide moves the cursor one cell on and sets focus to it.
                    if (this.focus + 1 != 8 && this.focus + 1 != 9 && (this.focus + 1 != 10 || this.cursorPos != 0)) {
                        this.frame = 0;
                        this.moving = true;
                        this.direction = -1;
                    } else {
                        // Reached for 7 to 8, 8 to 9, and 9 to 0 with cursorPos 0. Only the focus
                        // values 0, 7, 8 and 9 can arise here, so the label is always refreshed.
                        this.focus = (this.focus + 1) % this.itemCount;
                        if (this.focus == 8 || this.focus == 9 || this.focus == 0 || this.focus == 7) {
                            this.currentLabel = Assets.strings[14 + this.focus];
                            MarqueeText.init(this.currentLabel, 252, -12, 222);
                        }
                    }
                }
                break;
            case Canvas.LEFT:
            case Canvas.DOWN:
                if (!this.moving) {
                    // The mirror image: 0 wraps to 9, 9 goes to 8, and 8 goes to 7 directly only
                    // when cursorPos is 7. From 8 with any other cursor, a slide sets focus to
                    // cursorPos - 1, e.g. 3 gives 2.
                    if (this.focus - 1 != -1 && this.focus - 1 != 8 && (this.focus - 1 != 7 || this.cursorPos != 7)) {
                        this.frame = 0;
                        this.moving = true;
                        this.direction = 1;
                    } else {
                        this.focus = (this.focus - 1 + this.itemCount) % this.itemCount;
                        if (this.focus == 8 || this.focus == 9 || this.focus == 0 || this.focus == 7) {
                            this.currentLabel = Assets.strings[14 + this.focus];
                            MarqueeText.init(this.currentLabel, 252, -12, 222);
                        }
                    }
                }
                break;
            case Canvas.FIRE:
                clearPointer();
                if (!this.moving) {
                    // Firing on a cell toggles it. When three are picked, only taking one back is
                    // allowed.
                    if (this.focus >= 0 && this.focus <= 7) {
                        if (this.selectedCount >= 3) {
                            if (this.selected[this.focus]) {
                                takePickBack(this.focus);
                            } else {
                                // Selecting a fourth cell only shows the message in strings[24].
                                this.currentLabel = Assets.strings[24];
                                MarqueeText.init(this.currentLabel, 252, -12, 222);
                            }
                        } else if (this.selected[this.focus]) {
                            takePickBack(this.focus);
                        } else {
                            this.selected[this.focus] = true;
                            ++this.selectedCount;
                            // selectedCount is raised first, so picks fill entries 1, 2 and 3 in
                            // order and entry 0 stays fixed.
                            selectionOrder[this.selectedCount] = this.focus;
                        }
                    } else if (this.focus == 8) {
                        shuffleSlots(this.selectedCount);
                        this.frame = 0;
                        MidiPlayer.stopCurrent();
                        this.finished = true;
                    } else if (this.focus == 9) {
                        this.quit = true;
                    }
                }
        }

        clearPointer();
    }

    public final GameEngine nextScene() throws Exception {
        // Loop count 0 makes the menu music loop until stopCurrent is called.
        Assets.music[9].play(0);
        this.setLabels("開戰", "返回");
        // The constructor sets the shared scroll step, so the label moves 4 pixels per 100 ms
        // tick.
        this.helpText = new MarqueeText(4);
        MarqueeText.init(Assets.strings[14], 252, -12, 222);

        while(true) {
            if (this.finished) {
                // Scores are saved and the hand count reset before the game scene built by Assets
                // takes over.
                RecordsScreen.persistScores(false);
                MidiPlayer.stopCurrent();
                Assets.handsPlayed = 0;
                return new Assets();
            }

            if (this.quit) {
                MidiPlayer.stopCurrent();
                // Backing out reloads stage 1 and returns to the main menu at its first entry.
                GameScreen.loadStage(1, null);
                return new MenuScreen(0);
            }

            // A slide lasts ten ticks. frame runs 1 to 5 while the old card drops, then the cursor
            // changes and frame runs 6 to 10 while the new card rises.
            if (this.moving) {
                this.frame = 0;

                for(int i = 0; i <= 4; ++i) {
                    tick(100L);
                    ++this.frame;
                }

                // Direction 1 comes from LEFT or DOWN and moves the cursor back. 0 wraps to 7
                // through the + 8.
                if (this.direction == 1) {
                    this.cursorPos = (this.cursorPos - 1 + 8) % 8;
                    MarqueeText.init(Assets.strings[14 + this.cursorPos], 252, -12, 222);
                    this.focus = this.cursorPos;
                } else if (this.direction == -1) {
                    this.cursorPos = (this.cursorPos + 1) % 8;
                    MarqueeText.init(Assets.strings[14 + this.cursorPos], 252, -12, 222);
                    this.focus = this.cursorPos;
                }

                for(int i = 0; i <= 4; ++i) {
                    tick(100L);
                    ++this.frame;
                }

                // Input is read again only after the slide, because handleInput ignores movement
                // while moving is true.
                this.moving = false;
            }

            tick(100L);
            ++this.frame;
            // Called after each tick, so a key press is handled at most 100 ms late.
            this.handleInput();
        }
    }

    private void drawMenu(Graphics graphics, int currentCell, boolean isMoving, int frame) throws Exception {
        GameScreen.drawAnimatedTop(graphics);
        GameScreen.drawLeftWall(graphics);
        GameScreen.drawTopWall(graphics);
        Assets.sprites[24].drawFrame(graphics, 0, GameScreen.originX + 48, GameScreen.originY - 6);
        Assets.sprites[25].drawFrame(graphics, 5, GameScreen.originX + 72, GameScreen.originY);
        // The two sprites[11] figures swap frames every two ticks, always showing opposite frames.
        int u = frame % 4 < 2 ? 0 : 1;
        Assets.sprites[11].drawFrame(graphics, u, GameScreen.originX - 12, GameScreen.originY + 114);
        u = frame % 4 > 1 ? 0 : 1;
        Assets.sprites[11].drawFrame(graphics, u, GameScreen.originX + 120, GameScreen.originY + 114);

        // Eleven 24-pixel tiles from x -12 span 264 pixels, the same width as the bottom band and
        // the marquee strip.
        for(int i = 0; i < 11; ++i) {
            Assets.sprites[12].drawFrame(graphics, 0, GameScreen.originX - 12 + 24 * i, GameScreen.originY + 162);
        }

        Assets.sprites[20].drawFrame(graphics, 0, GameScreen.originX + 12, GameScreen.originY + 162);
        Assets.sprites[22].drawFrame(graphics, 0, GameScreen.originX - 12, GameScreen.originY - 12);
        Assets.sprites[22].drawFrame(graphics, 1, GameScreen.originX + 192, GameScreen.originY - 12);
        if (!isMoving) {
            // When idle the current card sits at y 42, and picked cells also get sheets[8] frame
            // 10 as a mark.
            Assets.sheets[currentCell].drawFrame(graphics, 0, GameScreen.originX + 48, GameScreen.originY + 42);
            if (this.selected[currentCell]) {
                Assets.sheets[8].drawFrame(graphics, 10, GameScreen.originX + 18, GameScreen.originY + 90);
            }
        } else if (frame <= 4) {
            if (frame > 0) {
                Assets.sprites[20].drawFrame(graphics, 1, GameScreen.originX + 36, GameScreen.originY + 162);
            }

            Assets.sheets[currentCell].drawFrame(graphics, 0, GameScreen.originX + 48, GameScreen.originY + 42 + 36 * frame);
        } else if (frame <= 9) {
            if (frame <= 8) {
                Assets.sprites[20].drawFrame(graphics, 1, GameScreen.originX + 36, GameScreen.originY + 162);
            }

            Assets.sheets[currentCell].drawFrame(graphics, 0, GameScreen.originX + 48, GameScreen.originY + 42 + 180 - 36 * (frame - 4));
        }

        GameEngine.clipToScreen(graphics);
        setColor(graphics, 7256);
        // The bottom band from y 216 to 252 holds the marquee at y 222.
        graphics.fillRect(GameScreen.originX - 12, GameScreen.originY + 216, 264, 36);
        setColor(graphics, 0);

        for(int i = 0; i < 11; ++i) {
            Assets.sprites[10].drawFrame(graphics, 3, GameScreen.originX - 12 + 24 * i, GameScreen.originY + 198);
        }

        Assets.sprites[24].drawFrame(graphics, 0, GameScreen.originX + 48, GameScreen.originY + 186);
        if (!isMoving) {
            // The focus marker uses the focus index as its frame and is hidden during a slide.
            Assets.sheets[8].drawFrame(graphics, this.focus, GameScreen.originX + 72, GameScreen.originY + 192);
        }

        setColor(graphics, 16777215);
        MarqueeText.draw(graphics);
    }

    // selectionOrder[0] is fixed at 0 and picks go in slots 1 to 3 in order. The deselected cell
    // moves past the later picks to the newest slot, which is cleared, so the others keep their
    // order.
    private void takePickBack(int cell) {
        this.selected[cell] = false;
        // Example: order {0,2,5,6} with count 3, removing 2. At i=1 the swap gives {0,5,2,6}, at
        // i=2 it gives {0,5,6,2}, then entry 3 is cleared, leaving {0,5,6,-1} with count 2.
        for (int i = 1; i < this.selectedCount; ++i) {
            if (selectionOrder[i] == cell) {
                selectionOrder[i] = selectionOrder[i + 1];
                selectionOrder[i + 1] = cell;
            }
        }
        selectionOrder[this.selectedCount] = -1;
        --this.selectedCount;
    }

    // fills the slots not chosen by the player with random cells
    private static void shuffleSlots(int count) {
        // shuffle permutes this pool. Picked cells are then struck out as -1 so they are not drawn
        // twice.
        int[] cellRef = new int[] {0, 1, 2, 3, 4, 5, 6, 7};
        shuffle(cellRef);
        int i;
        // With no picks, entries 1 to 3 take shuffled positions 1 to 3.
        if (count == 0) {
            for(i = 1; i < 4; ++i) {
                selectionOrder[i] = cellRef[i];
            }
        } else if (count == 1) {
            // Example: pick 4 and pool {4,7,1,...}. The 4 is struck out, so entry 2 gets 7 and
            // entry 3 gets 1.
            for(i = 0; i < 8; ++i) {
                if (selectionOrder[1] == cellRef[i]) {
                    cellRef[i] = -1;
                }
            }

            for(i = 0; i < 8; ++i) {
                if (cellRef[i] != -1) {
                    selectionOrder[2] = cellRef[i];
                    cellRef[i] = -1;
                    break;
                }
            }

            for(i = 0; i < 8; ++i) {
                if (cellRef[i] != -1) {
                    selectionOrder[3] = cellRef[i];
                    cellRef[i] = -1;
                    break;
                }
            }
        } else if (count == 2) {
            // With two picks, both are struck out and the first remaining cell fills entry 3. With
            // three picks nothing is drawn.
            for(i = 1; i < 3; ++i) {
                for(int j = 0; j < 8; ++j) {
                    if (selectionOrder[i] == cellRef[j]) {
                        cellRef[j] = -1;
                        break;
                    }
                }
            }

            for(i = 0; i < 8; ++i) {
                if (cellRef[i] != -1) {
                    selectionOrder[3] = cellRef[i];
                    cellRef[i] = -1;
                    break;
                }
            }
        }

        // Each of the four entries must be a valid cell index here, because it picks the cellMap
        // row to copy.
        for(i = 0; i <= 3; ++i) {
            for(int j = 0; j <= 5; ++j) {
                slots[i][j] = GameScreen.cellMap[selectionOrder[i]][j];
            }
        }

    }

    private void loadState() {
        // Only the first three counts are kept. getCounts must return at least three values.
        int[] counts = MenuScreen.getCounts();

        for(int i = 0; i < 3; ++i) {
            this.savedValues[i] = counts[i];
        }

    }

    public ShuffleMenu() throws Exception {
        this.loadState();
    }

    public final void onResized() {
        // Screen offsets are recomputed because every draw call is relative to GameScreen.originX
        // and originY.
        GameScreen.computeOffsets();
    }

    public static int[][] getSlots() {
        // Returns the shared static array, so callers see and can change the same rows that
        // shuffleSlots fills.
        return slots;
    }
}
