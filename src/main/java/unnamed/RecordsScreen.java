/*
 * Shows a scrollable records screen and manages the save records behind it. The constructor fills
 * the shared slotTable with rows of icon frame, value and, in modes 1 and 3, points, and it loads
 * stored stats first in mode 2. paint draws three rows around selected, and nextScene polls input
 * until FIRE sets exitRequested. The static helpers read and write three storage records (40, 150,
 * 210), copy run state between ProgressData and the game classes, settle a finished stage into
 * lifetime stats, and total the score. finishStage and updateRank raise the static overlayOpen
 * flag, and a later screen shows it as a popup.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class RecordsScreen extends GameEngine {

  /**
   * Rows built by the most recent constructor call; because it is static, every instance and paint
   * call reads the same table. Column 0 is an icon frame, column 1 the value, and in modes 1 and 3
   * column 2 the points.
   */
  public static int[][] slotTable;
  /**
   * Selects the table layout and drawing branch. Only 0, 1, 2 and 3 build a table in the
   * constructor.
   */
  public int mode;
  /**
   * Set by FIRE in handleInput and polled by the nextScene loop, which then returns.
   */
  private boolean exitRequested = false;
  /**
   * Index of the middle visible row. paint also reads selected - 1 and selected + 1, so it must
   * stay between firstIndex and count - 1.
   */
  private int selected = 1;
  /**
   * Set to the table's row count minus one, so the largest selected (count - 1) still leaves
   * selected + 1 on the last row.
   */
  private int count;
  /**
   * Smallest allowed selected. At 1 it keeps selected - 1 at row 0 or above.
   */
  private int firstIndex = 1;
  /**
   * Static so that finishStage and updateRank can raise it before a screen exists. The next screen
   * then draws the popup and closes it on the next key.
   */
  public static boolean overlayOpen = false;

  /**
   * Builds slotTable for the given mode and sets the scroll limits. Any other mode leaves the
   * previous static table in place and count at 0.
   */
  public RecordsScreen(int mode) {
    this.mode = mode;
    switch (this.mode) {
      case 2:
        // Loads record 150 before the rows read ProgressData, so mode 2 shows the stored lifetime
        // values instead of whatever is in memory.
        RecordsScreen.persistProgress(false);
        // Eleven lifetime rows. The coin value is divided by ten before display, so a stored 6000
        // shows as 600.
        slotTable = new int[][] {
            {
              10, ProgressData.wins
            }, {
              11, ProgressData.losses
            }, {
              2, ProgressData.totalBonuses
            }, {
              3, ProgressData.totalItems
            }, {
              4, ProgressData.totalEnemies
            }, {
              0, ProgressData.bestCoins / 10
            }, {
              1, ProgressData.fewestAttempts
            }, {
              5, ProgressData.recordCombo
            }, {
              6, ProgressData.recordChain
            }, {
              7, ProgressData.bestRank
            }, {
              8, ProgressData.unlockedRank
            }
        };
        firstIndex = 1;
        // 11 rows give count 10. selected can then reach 9, which shows rows 8, 9 and 10.
        count = 10;
        break;

      case 0:
        // Nine rows for the current run, taken from the in-memory ProgressData fields without
        // reading storage.
        slotTable = new int[][] {
            {
              0, ProgressData.coins / 10
            }, {
              1, ProgressData.attempts
            }, {
              2, ProgressData.bonuses
            }, {
              3, ProgressData.items
            }, {
              4, ProgressData.enemies
            }, {
              5, ProgressData.maxCombo
            }, {
              6, ProgressData.maxChain
            }, {
              7, ProgressData.rank
            }, {
              8, ProgressData.unlockedRank
            }
        };
        firstIndex = 1;
        // 9 rows give count 8. The last view (selected 7) shows rows 6 to 8.
        count = 8;
        break;

      case 1:
      // Modes 1 and 3 share one 27-row table. The third column applies the same formulas that
      // computeScore sums, so the shown points match the total.
      case 3:
        // each row: icon frame, counted value, points earned
        slotTable = new int[][] {
            {
              9, ScoreData.totalScore, 0
            }, {
              8, ScoreData.scoreRank, 0
            }, {
              11, ScoreData.losses, 0
            }, {
              4, ScoreData.enemies, 0
            }, {
              10, ScoreData.wins, ScoreData.wins * 10
            }, {
              2, ScoreData.bonuses, ScoreData.bonuses / 10
            }, {
              3, ScoreData.items, ScoreData.items / 10
            }, {
              12, ScoreData.bestStreak, ScoreData.bestStreak >= 5 ? ScoreData.bestStreak - 4 : 0
            }, {
              5, ScoreData.maxCombo, ScoreData.maxCombo >= 8 ? ScoreData.maxCombo - 7 : 0
            }, {
              21, ScoreData.medal21, ScoreData.medal21 * 1
            }, {
              15, ScoreData.medal15, ScoreData.medal15 * 2
            }, {
              18, ScoreData.medal18, ScoreData.medal18 * 1
            }, {
              17, ScoreData.medal17, ScoreData.medal17 * 2
            }, {
              31, ScoreData.medal31, ScoreData.medal31 * 3
            }, {
              20, ScoreData.medal20, ScoreData.medal20 * 1
            }, {
              12, ScoreData.medal12, ScoreData.medal12 * 2
            }, {
              9, ScoreData.medal9, ScoreData.medal9 * 3
            }, {
              13, ScoreData.medal13, ScoreData.medal13 * 2
            }, {
              11, ScoreData.medal11, ScoreData.medal11 * 3
            }, {
              14, ScoreData.medal14, ScoreData.medal14 * 2
            }, {
              8, ScoreData.medal8, ScoreData.medal8 * 3
            }, {
              7, ScoreData.medal7, ScoreData.medal7 * 2
            }, {
              2, ScoreData.medal2, ScoreData.medal2 * 3
            }, {
              24, ScoreData.medal24, ScoreData.medal24 * 1
            }, {
              6, ScoreData.medal6, ScoreData.medal6 * 4
            }, {
              3, ScoreData.medal3, ScoreData.medal3 * 6
            }, {
              1, ScoreData.medal1, ScoreData.medal1 * 10
            }
        };
        firstIndex = 1;
        // 27 rows give count 26. selected stops at 25, showing rows 24, 25 and 26.
        count = 26;
        break;
    }
  }

  /**
   * Clears the run: hasSavedGame becomes false, lives go back to 3, and the per-slot, stage, coin
   * and counter fields are zeroed. lastMenu and the lifetime stats in record 150 are left as they
   * are.
   */
  private static void resetGame() {
    ProgressData.hasSavedGame = false;
    ProgressData.lives = 3;
    for (int i = 0; i < 4; i++) {
      ProgressData.slotLevels[i] = 0;
      ProgressData.slotStates[i] = 0;
    }
    ProgressData.stageIndex = 0;
    ProgressData.stageStep = 0;
    ProgressData.stageTimer = 0;
    ProgressData.stageCounter = 0;
    ProgressData.spentCoins = 0;
    ProgressData.coins = 0;
    ProgressData.attempts = 0;
    ProgressData.bonuses = 0;
    ProgressData.items = 0;
    ProgressData.enemies = 0;
    ProgressData.maxCombo = 0;
    ProgressData.maxChain = 0;
    ProgressData.rank = 0;
  }

  /**
   * Clears the screen to colour 0, draws the shared frame, then three table rows at y offsets 54,
   * 102 and 150 with arrows and footer, and then the overlay on top when open.
   */
  @Override
    public final void paint(Graphics gfx) {
    clipToScreen(gfx);
    setColor(gfx, 0);
    gfx.fillRect(0, 0, width, height);
    GameScreen.drawAnimatedTop(gfx);
    GameScreen.drawFrameBorders(gfx);
    // In modes 0 and 2 the value drawing depends on each row's icon frame, not its position, so
    // reordering rows keeps their style.
    if ((mode == 2) || (mode == 0)) {
      // three visible rows: previous, selected and next entry
      Assets.sprites[25].drawFrame(gfx, 7, GameScreen.originX + 72, GameScreen.originY);
      // Previous row. Each row draws its icon from sprite 27 at x offset 72, then its value 24
      // pixels lower.
      Assets.sprites[27].drawFrame(gfx, slotTable[(selected - 1)][0], GameScreen.originX + 72,
        GameScreen.originY + 54);
      // Icons 0 to 6 draw a number at x 96 with argument 10. Icons 10 and 11 draw at x 102 with
      // argument 6. Icon 7 maps the value to a sprite 2 frame, and icon 8 to a sprite 26 frame.
      if ((slotTable[(selected - 1)][0] >= 0) && (slotTable[(selected - 1)][0] <= 6)) {
        Assets.drawNumber(gfx, slotTable[(selected - 1)][1], 96, 78, 10);
      } else if ((slotTable[(selected - 1)][0] == 10) || (slotTable[(selected - 1)][0] == 11)) {
        Assets.drawNumber(gfx, slotTable[(selected - 1)][1], 102, 78, 6);
      } else if (slotTable[(selected - 1)][0] == 7) {
        // Centred in a 240-wide area: x = originX + (240 - width) / 2. A frame 60 wide lands at
        // originX + 90. Frame 26 (value 5) is shifted a further 3 pixels left.
        Assets.sprites[2].drawFrame(gfx, slotTable[(selected - 1)][1] + 21, GameScreen.originX + (240 - Assets.sprites[2]
        .getWidth(slotTable[(selected - 1)][1] + 21)) / 2 -
        (slotTable[(selected - 1)][1] + 21 == 26 ? 3 : 0), GameScreen.originY + 84);
      } else if (slotTable[(selected - 1)][0] == 8) {
        // Value 0 picks frame 10, value 4 picks frame 14, and so on.
        Assets.sprites[26].drawFrame(gfx, slotTable[(selected - 1)][1] + 10, GameScreen.originX + (240 - Assets.sprites[26].getWidth(slotTable[(selected - 1)][1] +
        10)) / 2, GameScreen.originY + 78);
      }
      Assets.sprites[27].drawFrame(gfx, slotTable[selected][0], GameScreen.originX + 72, GameScreen.originY + 102);
      if ((slotTable[selected][0] >= 0) && (slotTable[selected][0] <= 6)) {
        Assets.drawNumber(gfx, slotTable[selected][1], 96, 126, 10);
      } else if ((slotTable[selected][0] == 10) || (slotTable[selected][0] == 11)) {
        Assets.drawNumber(gfx, slotTable[selected][1], 102, 126, 6);
      } else if (slotTable[selected][0] == 7) {
        Assets.sprites[2].drawFrame(gfx, slotTable[selected][1] + 21, GameScreen.originX + (240 - Assets.sprites[2]
        .getWidth(slotTable[selected][1] + 21)) / 2 -
        (slotTable[selected][1] + 21 == 26 ? 3 : 0), GameScreen.originY + 132);
      } else if (slotTable[selected][0] == 8) {
        Assets.sprites[26].drawFrame(gfx, slotTable[selected][1] + 10, GameScreen.originX + (240 - Assets.sprites[26].getWidth(slotTable[selected][1] +
        10)) / 2, GameScreen.originY + 126);
      }
      Assets.sprites[27].drawFrame(gfx, slotTable[(selected + 1)][0], GameScreen.originX + 72, GameScreen.originY + 150);
      if ((slotTable[(selected + 1)][0] >= 0) && (slotTable[(selected + 1)][0] <= 6)) {
        Assets.drawNumber(gfx, slotTable[(selected + 1)][1], 96, 174, 10);
      } else if ((slotTable[(selected + 1)][0] == 10) || (slotTable[(selected + 1)][0] == 11)) {
        Assets.drawNumber(gfx, slotTable[(selected + 1)][1], 102, 174, 6);
      } else if (slotTable[(selected + 1)][0] == 7) {
        Assets.sprites[2]
        .drawFrame(gfx, slotTable[(selected + 1)][1] + 21, GameScreen.originX + (240 -
        Assets.sprites[2].getWidth(slotTable[(selected + 1)][1] + 21)) / 2 -
        (slotTable[(selected + 1)][1] + 21 == 26 ? 3 : 0), GameScreen.originY + 180);
      } else if (slotTable[(selected + 1)][0] == 8) {
        Assets.sprites[26]
        .drawFrame(gfx, slotTable[(selected + 1)][1] + 10, GameScreen.originX + (240 -
        Assets.sprites[26].getWidth(slotTable[(selected + 1)][1] + 10)) / 2, GameScreen.originY + 174);
      }
      // The up arrow (frame 19) appears only when scrolling up is possible, and the down arrow
      // (frame 20) only when selected is below count - 1. Both use the limits that handleInput
      // enforces.
      if (selected > firstIndex) {
        Assets.sprites[2].drawFrame(gfx, 19, GameScreen.originX + 108, GameScreen.originY + 42);
      }
      if (selected < count - 1) {
        Assets.sprites[2].drawFrame(gfx, 20, GameScreen.originX + 108, GameScreen.originY + 198);
      }
      // Footer frames 0 and 2 of sprite 28, drawn in every mode.
      Assets.sprites[28].drawFrame(gfx, 0, GameScreen.originX + 48, GameScreen.originY + 210);
      Assets.sprites[28].drawFrame(gfx, 2, GameScreen.originX + 120, GameScreen.originY + 210);
    } else if ((mode == 1) || (mode == 3)) {
      // Modes 1 and 3 share the table but use different header frames.
      if (mode == 1) {
        Assets.sprites[25].drawFrame(gfx, 8, GameScreen.originX + 72, GameScreen.originY);
      } else if (mode == 3) {
        Assets.sprites[25].drawFrame(gfx, 7, GameScreen.originX + 72, GameScreen.originY);
      }
      // Here the style depends on the row index, not the icon. Rows 0 to 8 use sprite 27 icons,
      // and rows 9 and up are medal rows using sprite 6.
      if (selected - 1 <= 8) {
        Assets.sprites[27].drawFrame(gfx, slotTable[(selected - 1)][0], GameScreen.originX + 72,
          GameScreen.originY + 54);
        // Rows 0, 3 and 6 show only the count. Row 1 shows the rank as a sprite 26 frame. Rows 2,
        // 4, 5, 7 and 8 show count, separator and points.
        if ((selected - 1 == 0) || (selected - 1 == 3) || (selected - 1 == 6)) {
          Assets.drawNumber(gfx, slotTable[(selected - 1)][1], 96, 78, 10);
        } else if (selected - 1 == 1) {
          Assets.sprites[26].drawFrame(gfx, slotTable[(selected - 1)][1], GameScreen.originX + (240 - Assets.sprites[26]
          .getWidth(slotTable[(selected - 1)][1])) / 2, GameScreen.originY + 78);
        } else if ((selected - 1 == 2) || (selected - 1 == 4) || (selected - 1 == 5) ||
          (selected - 1 == 7) || (selected - 1 == 8)) {
          // Three-part layout: count at x 66, separator frame 27 at x offset 114, points at x 126.
          Assets.drawNumber(gfx, slotTable[(selected - 1)][1], 66, 78, 10);
          Assets.sprites[2].drawFrame(gfx, 27, GameScreen.originX + 114, GameScreen.originY +
            84);
          Assets.drawNumber(gfx, slotTable[(selected - 1)][2], 126, 78, 10);
        }
      } else if (selected - 1 > 8) {
        // Medal rows always use the three-part layout, with the icon frame taken from sprite 6.
        Assets.sprites[6].drawFrame(gfx, slotTable[(selected - 1)][0], GameScreen.originX + 72,
          GameScreen.originY + 54);
        Assets.drawNumber(gfx, slotTable[(selected - 1)][1], 66, 78, 10);
        Assets.sprites[2].drawFrame(gfx, 27, GameScreen.originX + 114, GameScreen.originY +
          84);
        Assets.drawNumber(gfx, slotTable[(selected - 1)][2], 126, 78, 10);
      }
      if (selected <= 8) {
        Assets.sprites[27].drawFrame(gfx, slotTable[selected][0], GameScreen.originX + 72, GameScreen.originY + 102);
        if ((selected == 0) || (selected == 3) || (selected == 6)) {
          Assets.drawNumber(gfx, slotTable[selected][1], 96, 126, 10);
        } else if (selected == 1) {
          Assets.sprites[26].drawFrame(gfx, slotTable[selected][1], GameScreen.originX + (240 - Assets.sprites[26]
          .getWidth(slotTable[selected][1])) / 2, GameScreen.originY + 126);
        } else if ((selected == 2) || (selected == 4) || (selected == 5) ||
          (selected == 7) || (selected == 8)) {
          Assets.drawNumber(gfx, slotTable[selected][1], 66, 126, 10);
          Assets.sprites[2].drawFrame(gfx, 27, GameScreen.originX + 114, GameScreen.originY +
            132);
          Assets.drawNumber(gfx, slotTable[selected][2], 126, 126, 10);
        }
      } else if (selected > 8) {
        Assets.sprites[6].drawFrame(gfx, slotTable[selected][0], GameScreen.originX + 72, GameScreen.originY + 102);
        Assets.drawNumber(gfx, slotTable[selected][1], 66, 126, 10);
        Assets.sprites[2].drawFrame(gfx, 27, GameScreen.originX + 114, GameScreen.originY + 132);
        Assets.drawNumber(gfx, slotTable[selected][2], 126, 126, 10);
      }
      if (selected + 1 <= 8) {
        Assets.sprites[27].drawFrame(gfx, slotTable[(selected + 1)][0], GameScreen.originX + 72,
          GameScreen.originY + 150);
        if ((selected + 1 == 0) || (selected + 1 == 3) || (selected + 1 == 6)) {
          Assets.drawNumber(gfx, slotTable[(selected + 1)][1], 96, 174, 10);
        } else if (selected + 1 == 1) {
          Assets.sprites[26]
          .drawFrame(gfx, slotTable[(selected + 1)][1], GameScreen.originX + (240 -
            Assets.sprites[26].getWidth(slotTable[(selected + 1)][1])) / 2, GameScreen.originY +
            174);
        } else if ((selected + 1 == 2) || (selected + 1 == 4) || (selected + 1 == 5) ||
          (selected + 1 == 7) || (selected + 1 == 8)) {
          Assets.drawNumber(gfx, slotTable[(selected + 1)][1], 66, 174, 10);
          Assets.sprites[2].drawFrame(gfx, 27, GameScreen.originX + 114, GameScreen.originY +
            180);
          Assets.drawNumber(gfx, slotTable[(selected + 1)][2], 126, 174, 10);
        }
      } else if (selected + 1 > 8) {
        Assets.sprites[6].drawFrame(gfx, slotTable[(selected + 1)][0], GameScreen.originX + 72,
          GameScreen.originY + 150);
        Assets.drawNumber(gfx, slotTable[(selected + 1)][1], 66, 174, 10);
        Assets.sprites[2].drawFrame(gfx, 27, GameScreen.originX + 114, GameScreen.originY +
          180);
        Assets.drawNumber(gfx, slotTable[(selected + 1)][2], 126, 174, 10);
      }
      if (selected > firstIndex) {
        Assets.sprites[2].drawFrame(gfx, 19, GameScreen.originX + 108, GameScreen.originY + 42);
      }
      if (selected < count - 1) {
        Assets.sprites[2].drawFrame(gfx, 20, GameScreen.originX + 108, GameScreen.originY + 198);
      }
      Assets.sprites[28].drawFrame(gfx, 0, GameScreen.originX + 48, GameScreen.originY + 210);
      Assets.sprites[28].drawFrame(gfx, 2, GameScreen.originX + 120, GameScreen.originY + 210);
    }
    // Popup box tiled from sprite 3 over a 168 by 72 area, with heading frame 15. Mode 0 adds the
    // unlocked rank frame (offset by 10, as above) and mode 1 the score rank frame. Modes 2 and 3
    // show only the heading.
    if (overlayOpen) {
      drawTiled(gfx, Assets.sprites[3], 0, GameScreen.originX + 36, GameScreen.originY + 90,
        168, 72);
      Assets.sprites[26].drawFrame(gfx, 15, GameScreen.originX + (240 -
        Assets.sprites[26].getWidth(15)) / 2, GameScreen.originY + 102);
      if (mode == 0) {
        Assets.sprites[26].drawFrame(gfx, ProgressData.unlockedRank + 10, GameScreen.originX + (240 -
          Assets.sprites[26].getWidth(ProgressData.unlockedRank + 10)) / 2,
          GameScreen.originY + 132);
      } else if (mode == 1) {
        Assets.sprites[26].drawFrame(gfx, ScoreData.scoreRank, GameScreen.originX + (240 -
          Assets.sprites[26].getWidth(ScoreData.scoreRank)) / 2, GameScreen.originY + 132);
      }
    }
    GameScreen.drawBorderRects(gfx);
  }

  /**
   * While the overlay is open, any pending input closes it and is not used for scrolling. Only the
   * value pair (0, 0) still reaches the switch, where it does nothing. UP moves up, DOWN moves
   * down and FIRE exits. The selection is clamped to the range firstIndex to count - 1.
   */
  private void handleInput() {
    if (!overlayOpen || ((pointerY == 0) && (pointerX == 0))) {
      switch (pointerY) {
        case Canvas.UP:
          selected -= 1;
          if (selected < firstIndex) {
            selected = firstIndex;
          }
          break;
        case Canvas.DOWN:
          selected += 1;
          if (selected >= count) {
            selected = (count - 1);
          }
          break;
        case Canvas.FIRE:
          exitRequested = true;
          break;
      }
    } else {
      setOverlay(false);
    }
    // Clearing after every poll ensures one key press is acted on once, even across several 200 ms
    // ticks.
    clearPointer();
  }

  /**
   * Runs the screen's loop: input is polled after each GameEngine.tick(200L) until FIRE sets
   * exitRequested. It returns null, with no follow-up scene.
   */
  @Override
    public final GameEngine nextScene() throws Exception {
    setLabels(" ", " ");
    clearPointer();
    // The sound plays only when the screen opens with a popup pending from finishStage or
    // updateRank.
    if (overlayOpen) {
      Assets.sounds[9].play(1);
    }
    do {
      if (exitRequested) {
        // Leaving the current-run view ends that run. resetGame clears it and the write stores
        // hasSavedGame false, so record 40 no longer holds a resumable game.
        if (mode == 0) {
          resetGame();
          persistState(true);
        }
        return null;
      }
      GameEngine.tick(200L);
      handleInput();
    }
    while (true);
  }

  /**
   * Reads or writes record 40, the resumable run, through DataInput/DataOutput streams. The layout
   * is one boolean then 23 shorts: lives, 4 slot levels, 4 slot states and 14 stage and counter
   * fields. Read and write orders must stay identical, or every later field shifts.
   */
  public static void persistState(boolean save) {
    if (!save) {
      DataInputStream in = null;
      try {
        in = RecordStorage.openReadStream(40);
        ProgressData.hasSavedGame = in.readBoolean();
        // When the flag is false the reader stops after it, even though the writer stores all
        // fields anyway. The run fields then keep their in-memory values.
        if (ProgressData.hasSavedGame) {
          // readShort sign-extends 16 bits, so a value written above 32767 returns negative. For
          // example, 40000 reads back as -25536.
          ProgressData.lives = in.readShort();
          for (int i = 0; i < 4; i++) {
            ProgressData.slotLevels[i] = in.readShort();
          }
          for (int i = 0; i < 4; i++) {
            ProgressData.slotStates[i] = in.readShort();
          }
          ProgressData.stageIndex = in.readShort();
          ProgressData.stageStep = in.readShort();
          ProgressData.stageTimer = in.readShort();
          ProgressData.stageCounter = in.readShort();
          ProgressData.coins = in.readShort();
          ProgressData.attempts = in.readShort();
          ProgressData.bonuses = in.readShort();
          ProgressData.items = in.readShort();
          ProgressData.enemies = in.readShort();
          ProgressData.maxCombo = in.readShort();
          ProgressData.maxChain = in.readShort();
          ProgressData.rank = in.readShort();
          ProgressData.lastMenu = in.readShort();
          ProgressData.spentCoins = in.readShort();
        }
      } catch (Exception e) {
        // On a read failure the fields read before it keep their new values, and the rest keep old
        // ones.
        showMessage(GameScreen.strings[1]);
      } finally {
        // If opening the stream threw, the stream is still null. The close then throws, and the
        // empty catch absorbs it.
        try {
          in.close();
        } catch (Exception cex) {}
      }
      return;
    }
    DataOutputStream out = null;
    try {
      out = RecordStorage.openWriteStream(40);
      // Every field is written whatever the flag, so the record size is fixed at 1 + 23 * 2 = 47
      // bytes.
      out.writeBoolean(ProgressData.hasSavedGame);
      out.writeShort(ProgressData.lives);
      for (int i = 0; i < 4; i++) {
        out.writeShort(ProgressData.slotLevels[i]);
      }
      for (int i = 0; i < 4; i++) {
        out.writeShort(ProgressData.slotStates[i]);
      }
      out.writeShort(ProgressData.stageIndex);
      out.writeShort(ProgressData.stageStep);
      out.writeShort(ProgressData.stageTimer);
      out.writeShort(ProgressData.stageCounter);
      out.writeShort(ProgressData.coins);
      out.writeShort(ProgressData.attempts);
      out.writeShort(ProgressData.bonuses);
      out.writeShort(ProgressData.items);
      out.writeShort(ProgressData.enemies);
      out.writeShort(ProgressData.maxCombo);
      out.writeShort(ProgressData.maxChain);
      out.writeShort(ProgressData.rank);
      out.writeShort(ProgressData.lastMenu);
      out.writeShort(ProgressData.spentCoins);
    } catch (Exception e) {
      showMessage(GameScreen.strings[1]);
    } finally {
      try {
        out.close();
      } catch (Exception cex) {}
    }
  }

  /**
   * Reads or writes record 150, the lifetime stats: one boolean and 11 shorts in a fixed order
   * shared by both branches.
   */
  private static void persistProgress(boolean save) {
    if (!save) {
      DataInputStream in = null;
      try {
        in = RecordStorage.openReadStream(150);
        ProgressData.hasStats = in.readBoolean();
        ProgressData.wins = in.readShort();
        ProgressData.losses = in.readShort();
        ProgressData.bestCoins = in.readShort();
        ProgressData.fewestAttempts = in.readShort();
        ProgressData.totalBonuses = in.readShort();
        ProgressData.totalItems = in.readShort();
        ProgressData.totalEnemies = in.readShort();
        ProgressData.recordCombo = in.readShort();
        ProgressData.recordChain = in.readShort();
        ProgressData.bestRank = in.readShort();
        ProgressData.unlockedRank = in.readShort();
        // first run: start the records from defaults
        if (!ProgressData.hasStats) {
          // The defaults apply only when the stored flag is false. bestCoins and fewestAttempts
          // track minimums in finishStage, so they start high: 6000 and 100.
          if (ProgressData.bestCoins <= 0) {
            ProgressData.bestCoins = 6000;
          }
          if (ProgressData.fewestAttempts <= 0) {
            ProgressData.fewestAttempts = 100;
          }
        }
      } catch (Exception e) {
        showMessage(GameScreen.strings[1]);
      } finally {
        try {
          in.close();
        } catch (Exception cex) {}
      }
      return;
    }
    DataOutputStream out = null;
    try {
      out = RecordStorage.openWriteStream(150);
      // The flag is always written as true, so after the first save the defaults above are never
      // applied again.
      out.writeBoolean(true);
      out.writeShort(ProgressData.wins);
      out.writeShort(ProgressData.losses);
      out.writeShort(ProgressData.bestCoins);
      out.writeShort(ProgressData.fewestAttempts);
      out.writeShort(ProgressData.totalBonuses);
      out.writeShort(ProgressData.totalItems);
      out.writeShort(ProgressData.totalEnemies);
      out.writeShort(ProgressData.recordCombo);
      out.writeShort(ProgressData.recordChain);
      out.writeShort(ProgressData.bestRank);
      out.writeShort(ProgressData.unlockedRank);
    } catch (Exception e) {
      showMessage(GameScreen.strings[1]);
    } finally {
      try {
        out.close();
      } catch (Exception cex) {}
    }
  }

  /**
   * Copies the saved run from ProgressData into the live game fields in GameScreen and Totals, for
   * example after persistState(false) loads a saved game. attempts, maxChain and rank are not part
   * of this copy.
   */
  public static void copyToGameState() {
    GameScreen.lives = ProgressData.lives;
    for (int i = 0; i < 4; i++) {
      GameScreen.slotLevels[i] = ProgressData.slotLevels[i];
    }
    for (int i = 0; i < 4; i++) {
      GameScreen.slotStates[i] = ProgressData.slotStates[i];
    }
    Totals.stageIndex = ProgressData.stageIndex;
    Totals.stageStep = ProgressData.stageStep;
    Totals.stageTimer = ProgressData.stageTimer;
    Totals.stageCounter = ProgressData.stageCounter;
    Totals.bonuses = ProgressData.bonuses;
    Totals.items = ProgressData.items;
    Totals.enemies = ProgressData.enemies;
    Totals.maxCombo = ProgressData.maxCombo;
    GameScreen.lastMenu = ProgressData.lastMenu;
    GameScreen.coins = ProgressData.coins;
    GameScreen.spentCoins = ProgressData.spentCoins;
  }

  /**
   * Mirror of copyToGameState, field for field. attempts, maxChain and rank are again left out.
   */
  public static void copyFromGameState() {
    ProgressData.lives = GameScreen.lives;
    for (int i = 0; i < 4; i++) {
      ProgressData.slotLevels[i] = GameScreen.slotLevels[i];
    }
    for (int i = 0; i < 4; i++) {
      ProgressData.slotStates[i] = GameScreen.slotStates[i];
    }
    ProgressData.stageIndex = Totals.stageIndex;
    ProgressData.stageStep = Totals.stageStep;
    ProgressData.stageTimer = Totals.stageTimer;
    ProgressData.stageCounter = Totals.stageCounter;
    ProgressData.bonuses = Totals.bonuses;
    ProgressData.items = Totals.items;
    ProgressData.enemies = Totals.enemies;
    ProgressData.maxCombo = Totals.maxCombo;
    ProgressData.lastMenu = GameScreen.lastMenu;
    ProgressData.coins = GameScreen.coins;
    ProgressData.spentCoins = GameScreen.spentCoins;
  }

  /**
   * Settles a finished stage. It snapshots the run, works out coins and rank, reloads record 150,
   * merges the run into the lifetime stats, saves them, and may raise the unlock level, the popup
   * flag and the menu progress.
   */
  public static void finishStage(boolean won) {
    RecordsScreen.copyFromGameState();
    // Overwrites the copied coins with the stage's column-2 value from upgradeTable, minus what
    // was spent. A negative result becomes 1.
    ProgressData.coins = (GameScreen.upgradeTable[GameScreen.lastMenu][2] -
      GameScreen.spentCoins);
    if (ProgressData.coins < 0) {
      ProgressData.coins = 1;
    }
    // A lower coin total earns a higher rank number. For example, 2000 coins gives 200, which
    // falls in the under-233 band and yields rank 4. At 316 tens or more, rank keeps its previous
    // value, since copyFromGameState does not set it.
    if (won) {
      if (ProgressData.coins / 10 != 0) {
        if (ProgressData.coins / 10 < 176) {
          ProgressData.rank = 5;
        } else if (ProgressData.coins / 10 < 233) {
          ProgressData.rank = 4;
        } else if (ProgressData.coins / 10 < 270) {
          ProgressData.rank = 3;
        } else if (ProgressData.coins / 10 < 316) {
          ProgressData.rank = 2;
        }
      } else {
        // Covers coin totals 0 to 9. A total of 1, which includes a clamped negative total, gives
        // rank 5, and the others give 1.
        ProgressData.rank = ProgressData.coins == 1 ? 5 : 1;
      }
      // Reloading before the increments makes the counters build on the stored values rather than
      // on a possibly stale memory copy. The load does not touch the run fields used below.
      RecordsScreen.persistProgress(false);
      ProgressData.wins += 1;
      // bestCoins keeps the smallest winning coin total, floored at 0. fewestAttempts keeps the
      // minimum, and bestRank the maximum.
      if (ProgressData.bestCoins > ProgressData.coins) {
        ProgressData.bestCoins = ProgressData.coins;
        if (ProgressData.bestCoins < 0) {
          ProgressData.bestCoins = 0;
        }
      }
      if (ProgressData.attempts < ProgressData.fewestAttempts) {
        ProgressData.fewestAttempts = ProgressData.attempts;
      }
      if (ProgressData.rank > ProgressData.bestRank) {
        ProgressData.bestRank = ProgressData.rank;
      }
      ProgressData.totalBonuses += ProgressData.bonuses;
      ProgressData.totalItems += ProgressData.items;
      ProgressData.totalEnemies += ProgressData.enemies;
      if (ProgressData.maxCombo > ProgressData.recordCombo) {
        ProgressData.recordCombo = ProgressData.maxCombo;
      }
      if (ProgressData.maxChain > ProgressData.recordChain) {
        ProgressData.recordChain = ProgressData.maxChain;
      }
      // Each rank from 5 down to 2 guarantees a minimum unlock level from 4 down to 1. The popup
      // opens only when the level actually rises. Rank 1 unlocks nothing.
      if (ProgressData.rank == 5) {
        if (ProgressData.unlockedRank < 4) {
          ProgressData.unlockedRank = 4;
          RecordsScreen.setOverlay(true);
        }
      } else if (ProgressData.rank == 4) {
        if (ProgressData.unlockedRank < 3) {
          ProgressData.unlockedRank = 3;
          RecordsScreen.setOverlay(true);
        }
      } else if (ProgressData.rank == 3) {
        if (ProgressData.unlockedRank < 2) {
          ProgressData.unlockedRank = 2;
          RecordsScreen.setOverlay(true);
        }
      } else if ((ProgressData.rank == 2) && (ProgressData.unlockedRank < 1)) {
        ProgressData.unlockedRank = 1;
        RecordsScreen.setOverlay(true);
      }
      RecordsScreen.persistProgress(true);
      // Winning while on menu 0 with menuIndex 1, or on menu 1 with menuIndex 2, advances
      // menuIndex by one and saves it.
      if (GameScreen.lastMenu == 0) {
        if (GameScreen.menuIndex == 1) {
          GameScreen.menuIndex += 1;
          GameScreen.persistData(true);
        }
      } else if ((GameScreen.lastMenu == 1) && (GameScreen.menuIndex == 2)) {
        GameScreen.menuIndex += 1;
        GameScreen.persistData(true);
      }
    } else {
      // A loss sets rank 0, counts a loss and merges totals and records in the same reload, update
      // and save order, but touches no best values or unlocks.
      ProgressData.rank = 0;
      RecordsScreen.persistProgress(false);
      ProgressData.losses += 1;
      ProgressData.totalBonuses += ProgressData.bonuses;
      ProgressData.totalItems += ProgressData.items;
      ProgressData.totalEnemies += ProgressData.enemies;
      if (ProgressData.maxCombo > ProgressData.recordCombo) {
        ProgressData.recordCombo = ProgressData.maxCombo;
      }
      if (ProgressData.maxChain > ProgressData.recordChain) {
        ProgressData.recordChain = ProgressData.maxChain;
      }
      RecordsScreen.persistProgress(true);
    }
  }

  /**
   * Reads or writes record 210: 27 shorts with no presence flag. The medal order here (21, 18, 17,
   * 15, ...) differs from the table's row order, but read and write share it, and each must be
   * changed with the other.
   */
  public static void persistScores(boolean save) {
    if (!save) {
      DataInputStream in = null;
      try {
        in = RecordStorage.openReadStream(210);
        ScoreData.totalScore = in.readShort();
        ScoreData.scoreRank = in.readShort();
        ScoreData.wins = in.readShort();
        ScoreData.losses = in.readShort();
        ScoreData.bonuses = in.readShort();
        ScoreData.items = in.readShort();
        ScoreData.enemies = in.readShort();
        ScoreData.bestStreak = in.readShort();
        ScoreData.maxCombo = in.readShort();
        ScoreData.medal21 = in.readShort();
        ScoreData.medal18 = in.readShort();
        ScoreData.medal17 = in.readShort();
        ScoreData.medal15 = in.readShort();
        ScoreData.medal31 = in.readShort();
        ScoreData.medal20 = in.readShort();
        ScoreData.medal12 = in.readShort();
        ScoreData.medal9 = in.readShort();
        ScoreData.medal13 = in.readShort();
        ScoreData.medal11 = in.readShort();
        ScoreData.medal14 = in.readShort();
        ScoreData.medal8 = in.readShort();
        ScoreData.medal7 = in.readShort();
        ScoreData.medal2 = in.readShort();
        ScoreData.medal24 = in.readShort();
        ScoreData.medal6 = in.readShort();
        ScoreData.medal3 = in.readShort();
        ScoreData.medal1 = in.readShort();
      } catch (Exception e) {
        showMessage(GameScreen.strings[1]);
      } finally {
        try {
          in.close();
        } catch (Exception cex) {}
      }
      return;
    }
    DataOutputStream out = null;
    try {
      out = RecordStorage.openWriteStream(210);
      out.writeShort(ScoreData.totalScore);
      out.writeShort(ScoreData.scoreRank);
      out.writeShort(ScoreData.wins);
      out.writeShort(ScoreData.losses);
      out.writeShort(ScoreData.bonuses);
      out.writeShort(ScoreData.items);
      out.writeShort(ScoreData.enemies);
      out.writeShort(ScoreData.bestStreak);
      out.writeShort(ScoreData.maxCombo);
      out.writeShort(ScoreData.medal21);
      out.writeShort(ScoreData.medal18);
      out.writeShort(ScoreData.medal17);
      out.writeShort(ScoreData.medal15);
      out.writeShort(ScoreData.medal31);
      out.writeShort(ScoreData.medal20);
      out.writeShort(ScoreData.medal12);
      out.writeShort(ScoreData.medal9);
      out.writeShort(ScoreData.medal13);
      out.writeShort(ScoreData.medal11);
      out.writeShort(ScoreData.medal14);
      out.writeShort(ScoreData.medal8);
      out.writeShort(ScoreData.medal7);
      out.writeShort(ScoreData.medal2);
      out.writeShort(ScoreData.medal24);
      out.writeShort(ScoreData.medal6);
      out.writeShort(ScoreData.medal3);
      out.writeShort(ScoreData.medal1);
    } catch (Exception e) {
      showMessage(GameScreen.strings[1]);
    } finally {
      try {
        out.close();
      } catch (Exception cex) {}
    }
  }

  /**
   * Rebuilds the total score from ScoreData rather than adding to it, so recomputing with
   * unchanged counters gives a gain of 0.
   */
  public static void computeScore() {
    int total = 0;
    // For example, wins 3 gives 30, bonuses 45 gives 4, bestStreak 7 gives 3 and maxCombo 10 gives
    // 3. With no medals the total is 40.
    int[] parts = {
      ScoreData.wins * 10, ScoreData.bonuses / 10, ScoreData.items / 10, ScoreData.bestStreak >= 5 ? ScoreData.bestStreak - 4 : 0, ScoreData.maxCombo >= 8 ? ScoreData.maxCombo - 7 : 0, ScoreData.medal21 * 1, ScoreData.medal18 * 1, ScoreData.medal15 * 2, ScoreData.medal17 * 2, ScoreData.medal31 *
      3, ScoreData.medal20 * 1, ScoreData.medal12 * 2, ScoreData.medal9 * 3, ScoreData.medal13 * 2, ScoreData.medal11 * 3, ScoreData.medal14 * 2, ScoreData.medal8 * 3, ScoreData.medal7 * 2, ScoreData.medal2 * 3, ScoreData.medal24 * 1, ScoreData.medal6 * 4, ScoreData.medal3 * 6, ScoreData.medal1 * 10
    };
    for (int i = 0; i < parts.length; i++) {
      total += parts[i];
    }
    // lastGain is the rise over the previous total, floored at 0. Going from 25 to 40 gives 15.
    ScoreData.lastGain = total - ScoreData.totalScore;
    if (ScoreData.lastGain < 0) {
      ScoreData.lastGain = 0;
    }
    ScoreData.totalScore = total;
    // The rank is updated before the save, so a newly reached rank is written in the same record.
    updateRank();
    RecordsScreen.persistScores(true);
    GameScreen.tickCounter = 0;
  }

  /**
   * Maps the total score to rank bands. Ranks only go up; a lower total keeps the higher stored
   * rank and opens no popup.
   */
  private static void updateRank() {
    // Bounds are strict. 2001 itself falls in the rank 8 band, and 700 gives rank 7 unless the
    // stored rank is already higher.
    if (ScoreData.totalScore > 2001) {
      if (ScoreData.scoreRank < 9) {
        ScoreData.scoreRank = 9;
        RecordsScreen.setOverlay(true);
      }
    } else if (ScoreData.totalScore > 1001) {
      if (ScoreData.scoreRank < 8) {
        ScoreData.scoreRank = 8;
        RecordsScreen.setOverlay(true);
      }
    } else if (ScoreData.totalScore > 640) {
      if (ScoreData.scoreRank < 7) {
        ScoreData.scoreRank = 7;
        RecordsScreen.setOverlay(true);
      }
    } else if (ScoreData.totalScore > 320) {
      if (ScoreData.scoreRank < 6) {
        ScoreData.scoreRank = 6;
        RecordsScreen.setOverlay(true);
      }
    } else if (ScoreData.totalScore > 160) {
      if (ScoreData.scoreRank < 5) {
        ScoreData.scoreRank = 5;
        RecordsScreen.setOverlay(true);
      }
    } else if (ScoreData.totalScore > 80) {
      if (ScoreData.scoreRank < 4) {
        ScoreData.scoreRank = 4;
        RecordsScreen.setOverlay(true);
      }
    } else if (ScoreData.totalScore > 40) {
      if (ScoreData.scoreRank < 3) {
        ScoreData.scoreRank = 3;
        RecordsScreen.setOverlay(true);
      }
    } else if (ScoreData.totalScore > 20) {
      if (ScoreData.scoreRank < 2) {
        ScoreData.scoreRank = 2;
        RecordsScreen.setOverlay(true);
      }
    } else if (ScoreData.totalScore > 0) {
      if (ScoreData.scoreRank < 1) {
        ScoreData.scoreRank = 1;
        RecordsScreen.setOverlay(true);
      }
    } else {
      ScoreData.scoreRank = 0;
    }
  }

  /**
   * Single setter for the shared popup flag read by paint, handleInput and nextScene.
   */
  public static void setOverlay(boolean value) {
    overlayOpen = value;
  }
}
