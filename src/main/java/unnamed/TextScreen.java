/*
 * Shows a text page chosen by mode, wrapped to 138-pixel lines and scrolled a page at a time.
 * nextScene sets ready, so paint draws only while it runs, and polls keys every 100 ms until a
 * soft key or FIRE sets closeRequested, then returns null.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TextScreen extends GameEngine {
    public final int rowHeight;

    public final int rowsPerPage;

    public int scrollIndex;

    private volatile int closeRequested;

    private String[] lines;

    private int mode;

    private boolean ready;

    private int align;

    private int frameCount;

    private int icon;

    public TextScreen(int mode) {
        this.ready = false;
        this.rowHeight = GameScreen.lineHeight;
        // Lines per page from a 162-pixel text area: a line height of 18 gives 9 rows; a line
        // height of 0 would throw ArithmeticException.
        this.rowsPerPage = 162 / this.rowHeight;
        this.mode = mode;
        String text = "";
        this.icon = -1;
        // Modes 3 to 5 and unknown modes keep the empty text, so wrapText gets "" and align stays
        // 0.
        switch(this.mode) {
            case 0:
                text = GameScreen.spriteBank.getText();
                this.align = 0;
                this.icon = 7;
                break;
            case 1:
                text = Assets.strings[1];
                this.align = 1;
                break;
            case 2:
                text = GameScreen.strings[0];
                this.align = 1;
                break;
            case 3:
            case 4:
            case 5:
            default:
                break;
            case 6:
                text = Assets.strings[62];
                this.align = 0;
                this.icon = 0;
                break;
            case 7:
                text = Assets.strings[61];
                this.align = 0;
                this.icon = 1;
                break;
            case 8:
                text = GameScreen.spriteBank.getText();
                this.align = 0;
                this.icon = 7;
        }

        // align is never set in the empty-text modes, so it keeps its default of 0 there.
        this.lines = wrapText(text, 138);
    }

    public final void paint(Graphics graphics) {
        if (this.ready) {
            GameScreen.drawStage(graphics, 20);
            if (this.icon != -1) {
                Assets.sprites[29].drawFrame(graphics, this.icon, GameScreen.originX + 72, GameScreen.originY);
            }

            this.drawLines(graphics, this.lines);
            GameScreen.drawBorderRects(graphics);
        }
    }

    private void drawLines(Graphics graphics, String[] textLines) {
        clipToScreen(graphics);
        setColor(graphics, 16777215);
        int row;
        // align 0 left-aligns at originX + 48, otherwise each line is centred by its width; every
        // mode except 2 shifts the text 6 pixels right.
        if (this.mode == 2) {
            for(row = 0; row < this.rowsPerPage; ++row) {
                if (this.scrollIndex + row < textLines.length) {
                    drawText(graphics, textLines[this.scrollIndex + row], this.align == 0 ? GameScreen.originX + 48 : (getWidth() - stringWidth(getFont(), textLines[this.scrollIndex + row])) / 2, GameScreen.originY + 48 + row * this.rowHeight);
                }
            }
        } else {
            for(row = 0; row < this.rowsPerPage; ++row) {
                if (this.scrollIndex + row < textLines.length) {
                    int x = this.align == 0 ? GameScreen.originX + 48 : (getWidth() - stringWidth(getFont(), textLines[this.scrollIndex + row])) / 2;
                    int shiftedX = x + 6;
                    drawText(graphics, textLines[this.scrollIndex + row], shiftedX, GameScreen.originY + 48 + row * this.rowHeight);
                }
            }
        }

    }

    private void handleKey() {
        if (pointerX == -6) {
            this.closeRequested = 1;
            clearPointer();
            return;
        }

        if (pointerX == -7) {
            this.closeRequested = 1;
            clearPointer();
            return;
        }

        switch(pointerY) {
            case Canvas.UP:
            case Canvas.LEFT:
                // Back one page, or to 0 when less than a full page remains: with 9 rows per page,
                // scrollIndex 18 becomes 9 and 9 becomes 0.
                this.scrollIndex = this.scrollIndex > this.rowsPerPage ? this.scrollIndex - this.rowsPerPage : 0;
                break;
            default:
                break;
            case Canvas.RIGHT:
            case Canvas.DOWN:
                // Forward only while a line exists past the jump: with 20 lines and 9 per page, 0
                // goes to 9 and 18, and 27 is refused, so it stays 18.
                this.scrollIndex = this.scrollIndex + this.rowsPerPage < this.lines.length ? this.scrollIndex + this.rowsPerPage : this.scrollIndex;
                break;
            case Canvas.FIRE:
                // FIRE waits 800 ms in two ticks before closing.
                tick(500L);
                tick(300L);
                this.closeRequested = 1;
        }

        clearPointer();
    }

    public final GameEngine nextScene() throws Exception {
        this.setLabels(" ", " ");
        this.ready = true;
        this.scrollIndex = 0;
        this.closeRequested = 0;

        // The screen returns null, ending itself, once closeRequested is set to 1.
        while(this.closeRequested != 1) {
            ++this.frameCount;
            tick(100L);
            if (pointerY != 0 || pointerX != 0) {
                this.handleKey();
            }
        }

        return null;
    }
}
