/*
 * Shows a list of item codes chosen by stageId and dispatches on the code the player selects.
 * stageId -1 is a title screen that waits for any key and opens the main list, stage 0. For list
 * stages, nextScene waits in 100 ms ticks while handleKey moves the cursor, or calls performAction
 * to toggle a setting in place, until pendingAction is 1; it then either returns a new scene or
 * null, or runs a nested scene through runScene and waits again. The static currentStage, set by
 * each constructor and reset to 0 on leaving some sublists, picks the header frame paint draws.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class StageScreen extends GameEngine {
    /**
     * nextScene clears this before each wait; 1 ends the wait and dispatches the current code, 2
     * makes nextScene return null.
     */
    private int pendingAction;

    /**
     * Each code is both the action nextScene dispatches on and, after removing an offset of 50 or
     * 60, the sprite frame drawn for its row.
     */
    private byte[] stageCodes;

    private int stageId;

    /**
     * paint draws the list only while this is 1.
     */
    private int phase = 1;

    private int cursor = 0;

    private int visibleCount;

    private int itemCount;

    private int pageSize = 4;

    /**
     * Advanced every wait tick and reset to 0 on soft key -6, on selection, and by code 8 in
     * performAction.
     */
    private int progress;

    private boolean started;

    /**
     * Counts ticks: on the title it drives the blinking prompt, and it is zeroed when a selection
     * is made.
     */
    private int frameCounter;

    private boolean showSide;

    private int keyState;

    /**
     * First visible row of the scrolling stage 0 list; pageLength rows are drawn from it.
     */
    private int scrollOffset;

    private int pageLength;
    /**
     * Static, so it outlives the instance: the header frame of whichever list is on screen is
     * chosen from it.
     */
    public static int currentStage = -1;

    public StageScreen(int stageId) throws Exception {
        this.showSide = true;
        this.keyState = 1;
        this.pageLength = 5;
        this.progress = 0;
        this.started = false;
        this.stageId = stageId;
        // An id not listed here leaves stageCodes null, and reading its length below then throws
        // NullPointerException.
        switch(this.stageId) {
            case -1:
                this.stageCodes = new byte[0];
                break;
            case 0:
                this.stageCodes = new byte[]{0, 1, 2, 3, 4, 5, 6};
                this.phase = 1;
                currentStage = 0;
                break;
            case 1:
                this.stageCodes = new byte[]{50, 51, 7, 8};
                currentStage = 1;
                break;
            case 2:
                this.stageCodes = new byte[4];
                this.stageCodes[0] = 9;
                this.stageCodes[1] = 12;
                this.stageCodes[2] = 13;
                this.stageCodes[3] = 8;
                currentStage = 2;
                break;
            case 6:
                this.stageCodes = new byte[]{22, 2, 3, 23};
                currentStage = 6;
                break;
            case 7:
                this.stageCodes = new byte[]{60, 61, 8};
                currentStage = 7;
                break;
            case 50:
                this.stageCodes = new byte[]{9};
                currentStage = 50;
                break;
            case 56:
                this.stageCodes = new byte[]{22, 52, 53, 23};
                currentStage = 56;
                break;
            case 66:
                this.stageCodes = new byte[]{22, 62, 53, 23};
                currentStage = 66;
                break;
            case 71:
                this.stageCodes = new byte[]{50, 7, 8};
                currentStage = 71;
                break;
            case 81:
                this.stageCodes = new byte[]{51, 7, 8};
                currentStage = 81;
                break;
            case 82:
                this.stageCodes = new byte[3];
                this.stageCodes[0] = 9;
                this.stageCodes[1] = 12;
                this.stageCodes[2] = 8;
                // Stage 82 is the settings list without code 13, and it reports itself as stage 2
                // for the header.
                currentStage = 2;
        }

        this.cursor = 0;
        this.itemCount = this.stageCodes.length;
        // Caps the count at pageSize: stage 0 with seven codes gives 4, stage 7 with three gives
        // 3.
        if (this.itemCount > this.pageSize) {
            this.visibleCount = this.pageSize;
        } else {
            this.visibleCount = this.itemCount;
        }
    }

    public final void paint(Graphics graphics) {
        if (this.stageId == -1) {
            drawImage(graphics, GameScreen.background, GameScreen.originX, GameScreen.originY);
            // The prompt is shown when frameCounter % 6 is 0, 1 or 2 and hidden for the other
            // three; at the title loop's 200 ms tick that is 600 ms on, 600 ms off.
            if (this.frameCounter % 6 == 0 || this.frameCounter % 6 == 1 || this.frameCounter % 6 == 2) {
                drawLabel(graphics, "按任意鍵開始", 16777215, 0, getWidth() / 2, getHeight() / 2 + 96, true, 1);
            }
        }

        // started is set only by the list branch of nextScene, so the title never draws list
        // content.
        if (this.started) {
            if (this.phase == 1) {
                // Stage 2 uses its own background and clears showSide.
                if (this.stageId == 2) {
                    this.showSide = false;
                    GameScreen.drawStage(graphics, 9);
                } else {
                    GameScreen.drawStage(graphics, 15);
                }

                drawItems(graphics, this.stageId, this.cursor);
                // The header frame is currentStage minus its band of 80, 70, 60 or 50: stage 71
                // gives frame 1, 66 gives 6, and stages below 50 use their own number.
                if (currentStage >= 80) {
                    Assets.sprites[25].drawFrame(graphics, currentStage - 80, GameScreen.originX + 72, GameScreen.originY);
                } else if (currentStage >= 70) {
                    Assets.sprites[25].drawFrame(graphics, currentStage - 70, GameScreen.originX + 72, GameScreen.originY);
                } else if (currentStage >= 60) {
                    Assets.sprites[25].drawFrame(graphics, currentStage - 60, GameScreen.originX + 72, GameScreen.originY);
                } else if (currentStage >= 50) {
                    Assets.sprites[25].drawFrame(graphics, currentStage - 50, GameScreen.originX + 72, GameScreen.originY);
                } else {
                    Assets.sprites[25].drawFrame(graphics, currentStage, GameScreen.originX + 72, GameScreen.originY);
                }
            }

            GameScreen.drawBorderRects(graphics);
        }
    }

    /**
     * Layout depends on screenId: stage 0 draws a scrolling five-row window at 30-pixel spacing,
     * stages 7, 71 and 81 use 42-pixel rows starting 6 pixels lower, and the rest use 36-pixel
     * rows. Codes of 60 and up lose 60 and codes of 50 and up lose 50 before being used as frames,
     * so 52 and 62 both draw frame 2.
     */
    private void drawItems(Graphics graphics, int screenId, int selectedIndex) {
        int row;
        if (screenId == 0) {
            // Reads five codes from scrollOffset, so scrollOffset + 5 must not exceed the seven
            // codes; handleKey keeps it in 0..2.
            for(row = this.scrollOffset; row < this.scrollOffset + this.pageLength; ++row) {
                if (selectedIndex == row) {
                    Assets.sprites[30].drawFrame(graphics, 0, GameScreen.originX + 48, GameScreen.originY + 48 + 30 * (row - this.scrollOffset));
                }

                Assets.sprites[29].drawFrame(graphics, this.stageCodes[row], GameScreen.originX + 72, GameScreen.originY + 54 + 30 * (row - this.scrollOffset));
            }

            // The up arrow shows when rows are hidden above; the down arrow shows unless the
            // window ends on the last code, as with scrollOffset 2 and seven codes.
            if (this.scrollOffset != 0) {
                Assets.sprites[2].drawFrame(graphics, 19, GameScreen.originX + 108, GameScreen.originY + 42);
            }

            if (this.scrollOffset + 5 != this.stageCodes.length) {
                Assets.sprites[2].drawFrame(graphics, 20, GameScreen.originX + 108, GameScreen.originY + 198);
            }
        } else if (screenId == 2) {
            for(row = 0; row < this.itemCount; ++row) {
                if (selectedIndex == row) {
                    Assets.sprites[30].drawFrame(graphics, 0, GameScreen.originX + 48, GameScreen.originY + 48 + 36 * (row - this.scrollOffset));
                }

                byte code = this.stageCodes[row];
                if (code >= 60) {
                    code -= 60;
                } else if (code >= 50) {
                    code -= 50;
                }

                Assets.sprites[29].drawFrame(graphics, code, GameScreen.originX + 72, GameScreen.originY + 54 + 36 * (row - this.scrollOffset));
            }

            // With four items (stage 2), columns at x + 126 show frame 10 or 11 for the sound,
            // music and firstRun flags beside the first three rows; stage 82 below shows the first
            // two at x + 120.
            if (this.itemCount == 4) {
                Assets.sprites[29].drawFrame(graphics, GameScreen.soundEnabled ? 10 : 11, GameScreen.originX + 126, GameScreen.originY + 54 + 0);
                Assets.sprites[29].drawFrame(graphics, Totals.musicEnabled ? 10 : 11, GameScreen.originX + 126, GameScreen.originY + 54 + 36);
                Assets.sprites[29].drawFrame(graphics, GameScreen.firstRun ? 10 : 11, GameScreen.originX + 126, GameScreen.originY + 54 + 72);
            }
        } else {
            if (screenId == 82) {
                for(row = 0; row < this.itemCount; ++row) {
                    if (selectedIndex == row) {
                        Assets.sprites[30].drawFrame(graphics, 0, GameScreen.originX + 48, GameScreen.originY + 48 + 36 * (row - this.scrollOffset));
                    }

                    byte code = this.stageCodes[row];
                    if (code >= 60) {
                        code -= 60;
                    } else if (code >= 50) {
                        code -= 50;
                    }

                    Assets.sprites[29].drawFrame(graphics, code, GameScreen.originX + 72, GameScreen.originY + 54 + 36 * (row - this.scrollOffset));
                }

                Assets.sprites[29].drawFrame(graphics, GameScreen.soundEnabled ? 10 : 11, GameScreen.originX + 120, GameScreen.originY + 54 + 0);
                Assets.sprites[29].drawFrame(graphics, Totals.musicEnabled ? 10 : 11, GameScreen.originX + 120, GameScreen.originY + 54 + 36);
            } else if (screenId == 6) {
                for(row = 0; row < this.itemCount; ++row) {
                    if (selectedIndex == row) {
                        Assets.sprites[30].drawFrame(graphics, 0, GameScreen.originX + 48, GameScreen.originY + 48 + 36 * (row - this.scrollOffset));
                    }

                    byte code = this.stageCodes[row];
                    if (code >= 60) {
                        code -= 60;
                    } else if (code >= 50) {
                        code -= 50;
                    }

                    Assets.sprites[29].drawFrame(graphics, code, GameScreen.originX + 72, GameScreen.originY + 54 + 36 * (row - this.scrollOffset));
                }
            } else if (screenId != 7 && screenId != 71 && screenId != 81) {
                if (this.itemCount == 4) {
                    for(row = 0; row < this.itemCount; ++row) {
                        if (selectedIndex == row) {
                            Assets.sprites[30].drawFrame(graphics, 0, GameScreen.originX + 48, GameScreen.originY + 48 + 36 * (row - this.scrollOffset));
                        }

                        byte code = this.stageCodes[row];
                        if (code >= 60) {
                            code -= 60;
                        } else if (code >= 50) {
                            code -= 50;
                        }

                        Assets.sprites[29].drawFrame(graphics, code, GameScreen.originX + 72, GameScreen.originY + 54 + 36 * (row - this.scrollOffset));
                    }
                }
            } else {
                for(row = 0; row < this.itemCount; ++row) {
                    if (selectedIndex == row) {
                        Assets.sprites[30].drawFrame(graphics, 0, GameScreen.originX + 48, GameScreen.originY + 54 + 42 * (row - this.scrollOffset));
                    }

                    byte code = this.stageCodes[row];
                    if (code >= 60) {
                        code -= 60;
                    } else if (code >= 50) {
                        code -= 50;
                    }

                    Assets.sprites[29].drawFrame(graphics, code, GameScreen.originX + 72, GameScreen.originY + 60 + 42 * (row - this.scrollOffset));
                }
            }
        }

    }

    public final int currentCode() {
        // cursor stays within 0..itemCount-1 through handleKey, so this indexes a valid code for
        // any non-empty list.
        return this.stageCodes[this.cursor];
    }

    /**
     * pointerX -6 and -7 act as soft-key values; -7 is ignored. pointerY holds a direction or
     * game action: UP and LEFT move up, RIGHT and DOWN move down, and FIRE selects. On stages 50, 2
     * and 82, LEFT and RIGHT (and FIRE) apply the item at once through performAction instead of
     * moving.
     */
    private void handleKey() {
        boolean resetProgress = false;
        // Soft key -6 only resets progress; it neither moves nor selects.
        if (pointerX == -6) {
            resetProgress = true;
        } else if (pointerX != -7) {
            switch(pointerY) {
                case Canvas.UP:
                    // Stage 0 clamps instead of wrapping, and the window follows the cursor up:
                    // with scrollOffset 2 and cursor 2, UP gives cursor 1, which equals
                    // scrollOffset - 1, so scrollOffset becomes 1.
                    if (this.stageId == 0) {
                        --this.cursor;
                        if (this.cursor < 0) {
                            this.cursor = 0;
                            break;
                        } else if (this.cursor == this.scrollOffset - 1 && this.scrollOffset != 0) {
                            --this.scrollOffset;
                            break;
                        }
                    } else if (this.stageId == 6) {
                        // Other stages wrap: with four items, (0 - 1 + 4) % 4 = 3 moves from the
                        // first row to the last.
                        this.cursor = (this.cursor - 1 + this.itemCount) % this.itemCount;
                        break;
                    } else if (this.stageId == 2) {
                        this.cursor = (this.cursor - 1 + this.itemCount) % this.itemCount;
                        break;
                    } else {
                        this.cursor = (this.cursor - 1 + this.itemCount) % this.itemCount;
                    }
                    break;
                case Canvas.LEFT:
                    // On stages 50 and 2, LEFT applies the item instead of moving; the stage 2
                    // branches below are therefore not reached from LEFT or RIGHT.
                    if (this.stageId != 50 && this.stageId != 2) {
                        if (this.stageId == 0) {
                            --this.cursor;
                            if (this.cursor < 0) {
                                this.cursor = 0;
                            } else if (this.cursor == this.scrollOffset - 1 && this.scrollOffset != 0) {
                                --this.scrollOffset;
                            }
                        } else if (this.stageId == 6) {
                            this.cursor = (this.cursor - 1 + this.itemCount) % this.itemCount;
                        } else if (this.stageId == 2) {
                            this.cursor = (this.cursor - 1 + this.itemCount) % this.itemCount;
                        } else {
                            this.cursor = (this.cursor - 1 + this.itemCount) % this.itemCount;
                        }
                    } else {
                        this.performAction();
                    }
                    break;
                case Canvas.RIGHT:
                    if (this.stageId != 50 && this.stageId != 2) {
                        if (this.stageId == 0) {
                            ++this.cursor;
                            if (this.cursor >= this.itemCount) {
                                this.cursor = this.itemCount - 1;
                                break;
                            } else {
                                if (this.cursor >= this.scrollOffset + this.pageLength) {
                                    ++this.scrollOffset;
                                }
                                break;
                            }
                        } else if (this.stageId == 6) {
                            this.cursor = (this.cursor + 1) % this.itemCount;
                            break;
                        } else if (this.stageId == 2) {
                            this.cursor = (this.cursor + 1) % this.itemCount;
                            break;
                        } else {
                            this.cursor = (this.cursor + 1) % this.itemCount;
                        }
                    } else {
                        // After performAction, control falls through into default, which only
                        // breaks.
                        this.performAction();
                    }
                default:
                    break;
                case Canvas.DOWN:
                    // Stage 0 stops at the last code and scrolls when the cursor reaches
                    // scrollOffset + pageLength: cursor 4 to 5 with scrollOffset 0 makes
                    // scrollOffset 1.
                    if (this.stageId == 0) {
                        ++this.cursor;
                        if (this.cursor >= this.itemCount) {
                            this.cursor = this.itemCount - 1;
                            break;
                        } else {
                            if (this.cursor >= this.scrollOffset + this.pageLength) {
                                ++this.scrollOffset;
                            }
                            break;
                        }
                    } else if (this.stageId == 6) {
                        this.cursor = (this.cursor + 1) % this.itemCount;
                        break;
                    } else if (this.stageId == 2) {
                        this.cursor = (this.cursor + 1) % this.itemCount;
                        break;
                    } else {
                        this.cursor = (this.cursor + 1) % this.itemCount;
                    }
                    break;
                case Canvas.FIRE:
                    // Most stages select with pendingAction 1 so nextScene dispatches the code; on
                    // 50, 2 and 82 the item is applied in place and the list stays open, unless
                    // performAction itself sets pendingAction for code 8.
                    if (this.stageId != 50 && this.stageId != 2 && this.stageId != 82) {
                        this.pendingAction = 1;
                        resetProgress = true;
                    } else {
                        this.performAction();
                    }
            }
        }

        if (resetProgress) {
            this.progress = 0;
        }

        clearPointer();
    }

    private void performAction() {
        // Code 8 selects like FIRE; 9 toggles sound and calls persistData; 12 and 13 only flip
        // their flags in memory; other codes do nothing.
        switch(this.currentCode()) {
            case 8:
                this.pendingAction = 1;
                this.progress = 0;
                break;
            case 9:
                GameScreen.toggleSound();
                GameScreen.persistData(true);
                break;
            case 12:
                Totals.musicEnabled = !Totals.musicEnabled;
                break;
            case 13:
                GameScreen.firstRun = !GameScreen.firstRun;
        }
    }

    public final GameEngine nextScene() throws Exception {
        // Title: the sprite bank is reset, then the loop ticks every 200 ms, advancing
        // frameCounter for the blink, until any pointerY value arrives, which stops the music and
        // opens the main list.
        if (this.stageId == -1) {
            this.setLabels(" ", " ");
            GameScreen.spriteBank.reset();

            while(true) {
                ++this.frameCounter;
                if (pointerY != 0) {
                    MidiPlayer.stopCurrent();
                    return new StageScreen(0);
                }

                tick(200L);
            }
        } else {
            // List stages never draw GameScreen.background, so the reference is released here.
            GameScreen.background = null;
            this.setLabels(" ", " ");
            // Music is paused whenever sound is off.
            MidiPlayer.setPaused(!GameScreen.soundEnabled);
            this.started = true;
            clearPointer();

            while(true) {
                // Each outer pass waits for a selection and dispatches it; cases that break run a
                // nested scene and then come back here to wait again with pendingAction cleared.
                this.pendingAction = 0;

                while(this.pendingAction != 1) {
                    // handleKey runs only while a key value is present; frameCounter and progress
                    // advance on every 100 ms tick either way.
                    if (pointerY != 0 || pointerX != 0) {
                        this.handleKey();
                        if (this.pendingAction == 1) {
                            this.frameCounter = 0;
                        } else if (this.pendingAction == 2) {
                            return null;
                        }
                    }

                    tick(100);
                    ++this.frameCounter;
                    ++this.progress;
                }

                switch(this.currentCode()) {
                    // Codes 0 and 1 stop the music, clear dealerSeat and hand over to MenuScreen
                    // in mode 1 or 0.
                    case 0:
                        MidiPlayer.stopCurrent();
                        Assets.dealerSeat = 0;
                        return new MenuScreen(1);
                    case 1:
                        MidiPlayer.stopCurrent();
                        Assets.dealerSeat = 0;
                        return new MenuScreen(0);
                    // Codes 2, 3 and 4 open the sublists for stages 1, 2 and 7 and resume this
                    // list when they return.
                    case 2:
                        runScene(new StageScreen(1));
                        break;
                    case 3:
                        if (this.stageId == 0) {
                            MidiPlayer.stopCurrent();
                        }

                        runScene(new StageScreen(2));
                        break;
                    case 4:
                        runScene(new StageScreen(7));
                        break;
                    case 5:
                        // After the purchase request, the app is flagged and closed. Returning ends
                        // the scene chain; looping on would spin, as tick no longer waits at state 0.
                        openPurchase(0, null);
                        errorShown = true;
                        exitApp();
                        return null;
                    case 6:
                        runScene(new TextScreen(2));
                        return null;
                    case 7:
                        runScene(new TextScreen(8));
                        break;
                    case 8:
                        // Leaving stage 1, 7 or 2 resets currentStage so the list shown next draws
                        // header frame 0.
                        if (this.stageId == 1 || this.stageId == 7 || this.stageId == 2) {
                            currentStage = 0;
                        }

                        return null;
                    case 9:
                        // Stage 50 returns to the main list on this code; any other stage saves
                        // through persistData and keeps waiting.
                        if (this.stageId != 50) {
                            GameScreen.persistData(true);
                        }

                        if (this.stageId == 50) {
                            return new StageScreen(0);
                        }
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 21:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                    case 45:
                    case 46:
                    case 47:
                    case 48:
                    case 49:
                    case 54:
                    case 55:
                    case 57:
                    case 58:
                    case 59:
                    case 63:
                    case 64:
                    case 65:
                    // These and any unlisted codes end this scene with null.
                    default:
                        return null;
                    case 22:
                        return null;
                    case 23:
                        // Code 23 clears matchRunning before returning.
                        Assets.matchRunning = 0;
                        return null;
                    case 50:
                        runScene(new TextScreen(6));
                        break;
                    case 51:
                        runScene(new TextScreen(7));
                        break;
                    case 52:
                        runScene(new StageScreen(71));
                        break;
                    case 53:
                        if (this.stageId == 0) {
                            MidiPlayer.stopCurrent();
                        }

                        runScene(new StageScreen(82));
                        break;
                    case 60:
                        // Records screens run with stage 5 loaded, and stage 1 is loaded again
                        // afterwards, before this list repaints; code 61 also saves scores first.
                        GameScreen.loadStage(5, null);
                        RecordsScreen.setOverlay(false);
                        runScene(new RecordsScreen(2));
                        GameScreen.loadStage(1, null);
                        break;
                    case 61:
                        RecordsScreen.persistScores(false);
                        GameScreen.loadStage(5, null);
                        RecordsScreen.setOverlay(false);
                        runScene(new RecordsScreen(3));
                        GameScreen.loadStage(1, null);
                        break;
                    case 62:
                        runScene(new StageScreen(81));
                }
            }
        }
    }

    /**
     * align 1 centres the text on x by moving it left by half its width: a 100-pixel label at x
     * 120 starts at 70. When filled, a background box padded 2 pixels on each side is drawn first.
     */
    private static void drawLabel(Graphics graphics, String text, int color, int backgroundColor, int x, int y, boolean filled, int align) {
        clipToScreen(graphics);
        int textWidth = stringWidth(getFont(), text);
        if (align == 1) {
            x -= textWidth / 2;
        }
        if (filled) {
            setColor(graphics, backgroundColor);
            graphics.fillRect(x - 2, y - 2, textWidth + 4, getLineHeight(false) + 4);
        }

        setColor(graphics, color);
        GameEngine.drawText(graphics, text, x, y);
    }
}
