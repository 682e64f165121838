/*
 * Runs a four-row menu whose layout and actions depend on the static mode. Mode 0 starts a match,
 * cycles GameScreen.currentStage and GameScreen.slotCount, or goes back; mode 1 continues, starts
 * a new game, cycles GameScreen.lastMenu, or goes back. nextScene polls handleKey once per 100 ms
 * tick until a row sets done, then maps result to the next scene. paint reads the same shared
 * statics, so a value cycled by handleKey appears on the next frame.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends GameEngine {
    /**
     * Scene code read by nextScene once done is 1: 1 new game, 2 the stage list, 5 the shuffle
     * screen, 6 continue; any other value ends with null.
     */
    private int result = 0;

    /**
     * Loop flag for nextScene; handleKey sets it to 1 only on rows that leave the menu.
     */
    private int done;

    /**
     * Highlighted row, kept in 0..3 by the modulo-4 moves in handleKey; drawMenu places the cursor
     * 36 pixels lower per row.
     */
    private int selected = 0;

    public static int mode = 0;

    public static int[] counts = new int[3];

    /**
     * Four rows of six ints, each starting with its row index; case 5 of nextScene hands it to
     * Assets.loadTable with 3 before opening ShuffleMenu.
     */
    public static int[][] table = new int[][]{{0, 0, 0, 0, 0, 0}, {1, 0, 0, 0, 0, 0}, {2, 0, 0, 0, 0, 0}, {3, 0, 0, 0, 0, 0}};

    /**
     * mode is static, so constructing a MenuScreen also sets the layout seen through getMode.
     */
    public MenuScreen(int mode) throws Exception {
        setMode(mode);
    }

    public final void paint(Graphics graphics) {
        // Drawing exceptions are swallowed so a failed frame does not escape paint; the borders
        // are drawn again after the try so they appear even when drawMenu throws.
        try {
            drawMenu(graphics, mode, this.selected);
            GameScreen.drawBorderRects(graphics);
        } catch (Exception e) {
        }
        GameScreen.drawBorderRects(graphics);
    }


    /**
     * UP and DOWN move the selection through the four rows, wrapping around. FIRE acts on the
     * row. Rows that only cycle a value leave done at 0, so the menu stays open.
     */
    private void handleKey() {
        switch(pointerY) {
            case Canvas.UP:
                // Adding 4 before the modulo keeps the result non-negative: from row 0, (0 - 1 +
                // 4) % 4 = 3, so UP wraps to the last row.
                this.selected = (this.selected - 1 + 4) % 4;
                break;
            case Canvas.DOWN:
                this.selected = (this.selected + 1) % 4;
                break;
            case Canvas.FIRE:
                if (mode == 0) {
                    if (this.selected == 0) {
                        this.result = 5;
                        this.done = 1;
                    } else if (this.selected == 1) {
                        // Cycles through 1..4 only: from 4, (4 + 1) % 5 = 0, which the next line
                        // bumps to 1.
                        GameScreen.currentStage = (GameScreen.currentStage + 1) % 5;
                        if (GameScreen.currentStage == 0) {
                            ++GameScreen.currentStage;
                        }
                    } else if (this.selected == 2) {
                        GameScreen.slotCount = (GameScreen.slotCount + 1) % 5;
                        if (GameScreen.slotCount == 0) {
                            ++GameScreen.slotCount;
                        }
                    } else if (this.selected == 3) {
                        this.result = 2;
                        this.done = 1;
                    }
                } else if (mode == 1) {
                    if (this.selected == 0) {
                        // The state is saved first. The continue result is taken only when
                        // ProgressData.hasSavedGame is set, so otherwise pressing this row does
                        // nothing.
                        RecordsScreen.persistState(false);
                        if (ProgressData.hasSavedGame) {
                            this.result = 6;
                            this.done = 1;
                        }
                    } else if (this.selected == 1) {
                        this.result = 1;
                        this.done = 1;
                    } else if (this.selected == 2) {
                        // Wraps lastMenu through 0..menuIndex-1; a menuIndex of 0 would make the
                        // modulo throw ArithmeticException.
                        GameScreen.lastMenu = (GameScreen.lastMenu + 1) % GameScreen.menuIndex;
                    } else if (this.selected == 3) {
                        this.result = 2;
                        this.done = 1;
                    }
                }
                break;
            default:
                break;
        }
        clearPointer();
    }

    public final GameEngine nextScene() throws Exception {
        this.setLabels(" ", " ");
        // Cleared on every call so a re-entered menu waits for a fresh choice.
        this.done = 0;

        while(this.done != 1) {
            tick(100L);
            this.handleKey();
        }

        switch(this.result) {
            case 1:
                // New game: the lastMenu row of upgradeTable sets slot levels and lives, and
                // hasSavedGame is set so the continue row is accepted later.
                applyChoice(GameScreen.lastMenu);
                ProgressData.hasSavedGame = true;
                return new Assets();
            case 2:
                return new StageScreen(0);
            case 3:
            case 4:
            default:
                return null;
            case 5:
                GameScreen.loadStage(2, null);
                Assets.loadTable(table, 3, null);
                return new ShuffleMenu();
            case 6:
                // Continue: saved records are copied into the game state and the menu mode and
                // matchRunning are set before the game scene starts.
                RecordsScreen.copyToGameState();
                setMode(1);
                Assets.matchRunning = 1;
                return new Assets();
        }
    }

    /**
     * Order matters only for clarity of state: copyRow fills slot levels, resetState resets slot
     * states and lives, then column 2 feeds both initial values. Example: row {4, 2, 6} gives
     * slotLevels {4, 2, 2, 2} and initialLives = initialCount = 6.
     */
    private void applyChoice(int choice) {
        copyRow(choice);
        resetState();
        GameScreen.initialLives = GameScreen.upgradeTable[choice][2];
        GameScreen.initialCount = GameScreen.upgradeTable[choice][2];
    }

    /**
     * Same starting state for every choice: slot states 0, 0, 1, 2 and three lives.
     */
    private static void resetState() {
        GameScreen.slotStates[0] = 0;
        GameScreen.slotStates[1] = 0;
        GameScreen.slotStates[2] = 1;
        GameScreen.slotStates[3] = 2;
        GameScreen.lives = 3;
    }

    /**
     * choice must be a valid row of upgradeTable; slot 0 takes column 0 and slots 1 to 3 all take
     * column 1.
     */
    private static void copyRow(int choice) {
        GameScreen.slotLevels[0] = GameScreen.upgradeTable[choice][0];

        for(int slot = 1; slot < 4; ++slot) {
            GameScreen.slotLevels[slot] = GameScreen.upgradeTable[choice][1];
        }

    }

    private static void setMode(int newMode) {
        mode = newMode;
    }

    public static int getMode() {
        return mode;
    }

    public static int[] getCounts() {
        return counts;
    }

    /**
     * Rows sit 36 pixels apart from originY + 54, and the cursor frame is drawn at originY + 48 +
     * 36 * selectedIndex, 6 pixels up and left of its row. Mode 0 shows the two prices from
     * priceTable row currentStage and slotCount as a digit frame; mode 1 shows lastMenu as frame
     * lastMenu + 15. Other modes draw nothing.
     */
    private static void drawMenu(Graphics graphics, int menuMode, int selectedIndex) {
        if (menuMode == 0) {
            GameScreen.drawStage(graphics, 3);
            Assets.sprites[30].drawFrame(graphics, 0, GameScreen.originX + 48, GameScreen.originY + 48 + 36 * selectedIndex);
            Assets.sprites[29].drawFrame(graphics, 18, GameScreen.originX + 54, GameScreen.originY + 54);
            Assets.sprites[29].drawFrame(graphics, 19, GameScreen.originX + 54, GameScreen.originY + 54 + 36);
            Assets.drawNumber(graphics, GameScreen.priceTable[GameScreen.currentStage][0], 102, 90, 6);
            Assets.sprites[2].drawFrame(graphics, 27, GameScreen.originX + 138, GameScreen.originY + 96);
            Assets.drawNumber(graphics, GameScreen.priceTable[GameScreen.currentStage][1], 150, 90, 6);
            Assets.sprites[29].drawFrame(graphics, 20, GameScreen.originX + 54, GameScreen.originY + 126);
            Assets.sprites[2].drawFrame(graphics, GameScreen.slotCount, GameScreen.originX + 138, GameScreen.originY + 132);
            Assets.sprites[29].drawFrame(graphics, 8, GameScreen.originX + 54, GameScreen.originY + 162);
        } else if (menuMode == 1) {
            GameScreen.drawStage(graphics, 4);
            Assets.sprites[30].drawFrame(graphics, 0, GameScreen.originX + 48, GameScreen.originY + 48 + 36 * selectedIndex);
            Assets.sprites[29].drawFrame(graphics, 22, GameScreen.originX + 66, GameScreen.originY + 54);
            Assets.sprites[29].drawFrame(graphics, 18, GameScreen.originX + 66, GameScreen.originY + 54 + 36);
            Assets.sprites[29].drawFrame(graphics, 14, GameScreen.originX + 66, GameScreen.originY + 54 + 72);
            Assets.sprites[29].drawFrame(graphics, GameScreen.lastMenu + 15, GameScreen.originX + 126, GameScreen.originY + 54 + 72);
            Assets.sprites[29].drawFrame(graphics, 8, GameScreen.originX + 66, GameScreen.originY + 54 + 108);
        }

    }

    public final void onResized() {
        // originX and originY, used by every draw call here, follow the new screen size.
        GameScreen.computeOffsets();
    }
}
