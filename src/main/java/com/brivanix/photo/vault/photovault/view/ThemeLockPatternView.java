/*
 * Lays the nine cells over the square that onMeasure makes, each cell a third of the padded width
 * and height. Touch events go to moveTo, which uses cellAt and hitIndex to find the cell under the
 * finger, then adds it and any skipped middle cell through addCell. The pattern list and the
 * selected grid only change together, in addCell or clearPattern, so they always agree.
 * patternInProgress marks a stroke under way, and onDraw uses it with touchX and touchY to draw a
 * trailing line to the finger. PatternListener gets every drawing event; the validate listener
 * gets only the finished string.
 */
package com.brivanix.photo.vault.photovault.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ads.admob.PasswordEnteredListener;
import ads.admob.PasswordView;

/**
 * 3x3 pattern lock: the finger draws a path through the cells; on release the pattern goes to the
 * validate listener as the numbers of its cells in drawing order, 1 to 9 row by row (e.g. "1235").
 * A disabled view takes no input.
 */
public class ThemeLockPatternView extends View implements PasswordView {
    /**
     * All the index arithmetic depends on SIZE; patternString numbers a cell as row*SIZE+column+1,
     * so row 1, column 2 becomes 6.
     */
    private static final int SIZE = 3;
    // Only the middle part of a cell's span hits it, so a stroke can pass between two cells.
    private static final float HIT_FACTOR = 0.6f;
    /**
     * Each dot's side is this fraction of the smaller cell side: a 100-pixel cell gives a 50-pixel
     * dot.
     */
    private static final float DOT_FACTOR = 0.5f;
    private static final int WRONG_PATH_COLOR = Color.RED;

    /**
     * Built once in the constructor; pattern holds these same objects, so cells can be compared by
     * reference.
     */
    private final PatternCell[][] cells = new PatternCell[SIZE][SIZE];
    /**
     * True exactly for the cells already in pattern; cellAt checks it so no cell can be added
     * twice.
     */
    private final boolean[][] selected = new boolean[SIZE][SIZE];
    /**
     * Cells in drawing order; listeners only ever receive copies of this list.
     */
    private final List<PatternCell> pattern = new ArrayList<>();
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable normalDrawable, selectedDrawable;
    private int pathColor = Color.WHITE;
    /**
     * Only the path colour depends on this; clearPattern sets it back to Correct.
     */
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean patternInProgress;
    /**
     * The last touch point, updated even when it is over no cell, so the trailing line follows the
     * finger.
     */
    private float touchX, touchY;
    private PatternListener patternListener;
    private PasswordEnteredListener validatePasswordListener;

    public ThemeLockPatternView(Context context) {
        this(context, null);
    }

    public ThemeLockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                cells[row][column] = new PatternCell(row, column);
            }
        }
        // Until setPathSize is called, the stroke width is the Paint default of 0, which draws a
        // hairline.
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Each appearance setter invalidates so the next draw uses the new value; a null drawable just
     * leaves those dots undrawn.
     */
    public void setNormalDrawable(Drawable drawable) {
        normalDrawable = drawable;
        invalidate();
    }

    public void setSelectedDrawable(Drawable drawable) {
        selectedDrawable = drawable;
        invalidate();
    }

    public void setPathColor(int color) {
        pathColor = color;
        invalidate();
    }

    /**
     * Stroke width of the path, in pixels.
     */
    public void setPathSize(int size) {
        pathPaint.setStrokeWidth(size);
        invalidate();
    }

    public void setOnPatternListener(PatternListener listener) {
        patternListener = listener;
    }

    @Override
    public void setOnValidatePasswordListener(PasswordEnteredListener listener) {
        validatePasswordListener = listener;
    }

    /**
     * Callers set Wrong after a failed attempt; the next touch-down clears it back to Correct
     * through clearPattern.
     */
    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    /**
     * Removes the drawn pattern and goes back to the Correct display mode.
     */
    public void clearPattern() {
        pattern.clear();
        for (boolean[] row : selected) {
            Arrays.fill(row, false);
        }
        patternInProgress = false;
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    @Override
    public void reset() {
        clearPattern();
    }

    @Override
    public void clearInput() {
        clearPattern();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize uses the size the parent offers, or the suggested minimum when the spec
        // is unspecified. The smaller side is used for both so the grid is square; an offer of 600
        // by 800 measures 600 by 600.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the events for other views to handle and keeps the current
        // pattern unchanged.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The stroke is this view's, also inside a page that scrolls.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Every touch-down starts a new pattern, so a wrong pattern left on screen
                // disappears when the next stroke begins.
                clearPattern();
                moveTo(event.getX(), event.getY());
                // onPatternCleared is sent only if the touch-down hit no cell; a touch on a cell
                // has already sent onPatternStart from moveTo.
                if (!patternInProgress && patternListener != null) {
                    patternListener.onPatternCleared();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Points batched into one move event are replayed in order, so a fast swipe does
                // not skip the cells between samples.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    moveTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                // The stroke ends here, but the pattern stays drawn until the next touch or a
                // clear, so the caller can still show it as wrong.
                patternInProgress = false;
                // A release that never touched a cell reports nothing to either listener.
                if (!pattern.isEmpty()) {
                    if (patternListener != null) {
                        patternListener.onPatternDetected(new ArrayList<>(pattern));
                    }
                    if (validatePasswordListener != null) {
                        validatePasswordListener.onPasswordEntered(patternString());
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                if (patternListener != null) {
                    patternListener.onPatternCleared();
                }
                break;
            default:
                // Other actions, such as a second pointer, are not consumed and cause no redraw.
                return false;
        }
        invalidate();
        return true;
    }

    private void moveTo(float x, float y) {
        touchX = x;
        touchY = y;
        PatternCell cell = cellAt(x, y);
        if (cell == null) {
            return;
        }
        if (!patternInProgress) {
            patternInProgress = true;
            if (patternListener != null) {
                patternListener.onPatternStart();
            }
        }
        if (!pattern.isEmpty()) {
            PatternCell last = pattern.get(pattern.size() - 1);
            int rowStep = cell.row - last.row;
            int columnStep = cell.column - last.column;
            // A straight stroke across an untouched cell takes that cell too.
            if (rowStep % 2 == 0 && columnStep % 2 == 0) {
                PatternCell middle = cells[last.row + rowStep / 2][last.column + columnStep / 2];
                // A middle cell that is already selected is not added again: drawing 2, then 1,
                // then 3 gives "213".
                if (!selected[middle.row][middle.column]) {
                    addCell(middle);
                }
            }
        }
        addCell(cell);
    }

    private void addCell(PatternCell cell) {
        // selected and pattern are updated here together, and clearPattern is the only place they
        // are cleared.
        selected[cell.row][cell.column] = true;
        pattern.add(cell);
        if (patternListener != null) {
            patternListener.onPatternCellAdded(new ArrayList<>(pattern));
        }
    }

    /**
     * The unselected cell under the point, or null.
     */
    private PatternCell cellAt(float x, float y) {
        // Padding is subtracted first, so hit offsets are measured from the grid's top-left
        // corner.
        int row = hitIndex(y - getPaddingTop(), cellHeight());
        int column = hitIndex(x - getPaddingLeft(), cellWidth());
        // An index of -1 means the point lies outside the grid or between two cells' hit zones.
        if (row < 0 || column < 0 || selected[row][column]) {
            return null;
        }
        return cells[row][column];
    }

    private int hitIndex(float offset, float cellSize) {
        if (offset < 0 || offset >= cellSize * SIZE) {
            return -1;
        }
        // For a 100-pixel cell, the hit zone is ±30 pixels around each centre: offset 140 gives
        // index 1 (10 from centre 150), while offset 115 is 35 away and returns -1.
        int index = (int) (offset / cellSize);
        float center = (index + 0.5f) * cellSize;
        return Math.abs(offset - center) <= cellSize * HIT_FACTOR / 2 ? index : -1;
    }

    private String patternString() {
        StringBuilder builder = new StringBuilder();
        for (PatternCell cell : pattern) {
            // Numbers run 1 to 9 row by row, so the cells (0,0), (1,1), (2,2) give "159".
            builder.append(cell.row * SIZE + cell.column + 1);
        }
        return builder.toString();
    }

    private float cellWidth() {
        // Dividing as float keeps fractional cell sizes, so the three cells fill the padded width
        // exactly.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) SIZE;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) SIZE;
    }

    private float centerX(int column) {
        return getPaddingLeft() + (column + 0.5f) * cellWidth();
    }

    private float centerY(int row) {
        return getPaddingTop() + (row + 0.5f) * cellHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is drawn before the dots, so the dots appear on top of the line.
        if (!pattern.isEmpty()) {
            Path path = new Path();
            for (int i = 0; i < pattern.size(); i++) {
                PatternCell cell = pattern.get(i);
                if (i == 0) {
                    path.moveTo(centerX(cell.column), centerY(cell.row));
                } else {
                    path.lineTo(centerX(cell.column), centerY(cell.row));
                }
            }
            if (patternInProgress) {
                // While a finger is down, the line continues from the last cell's centre to the
                // current touch point.
                path.lineTo(touchX, touchY);
            }
            pathPaint.setColor(displayMode == DisplayMode.Wrong ? WRONG_PATH_COLOR : pathColor);
            canvas.drawPath(path, pathPaint);
        }
        // The dot half-size is based on the smaller cell side: cells of 120 by 100 pixels give a
        // half of 25, so each dot is 50 pixels square.
        int half = (int) (Math.min(cellWidth(), cellHeight()) * DOT_FACTOR / 2);
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                // Selected cells use selectedDrawable, so the cells in the pattern stand out from
                // the rest.
                Drawable dot = selected[row][column] ? selectedDrawable : normalDrawable;
                if (dot != null) {
                    int x = (int) centerX(column);
                    int y = (int) centerY(row);
                    dot.setBounds(x - half, y - half, x + half, y + half);
                    dot.draw(canvas);
                }
            }
        }
    }

    /**
     * How a drawn pattern is shown: Wrong draws the path in red.
     */
    public enum DisplayMode {
        Correct, Wrong
    }

    /**
     * One of the nine cells, by row and column (0 to 2).
     */
    public static class PatternCell {
        public final int row;
        public final int column;

        /**
         * Package-private, so code outside this package only gets cells from the pattern lists
         * passed to the listener.
         */
        PatternCell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    /**
     * Follows the drawing of a pattern.
     */
    public interface PatternListener {
        /**
         * Sent once per stroke, when the first cell is hit.
         */
        void onPatternStart();

        /**
         * Sent on ACTION_CANCEL and on a touch-down that hits no cell.
         */
        void onPatternCleared();

        /**
         * Gets a copy of the pattern after each added cell, including middle cells filled in
         * automatically.
         */
        void onPatternCellAdded(List<PatternCell> pattern);

        /**
         * Sent on release with a copy of the non-empty pattern, before the validate listener gets
         * the string.
         */
        void onPatternDetected(List<PatternCell> pattern);
    }
}
