/*
 * Paints a list of tool operations onto an off-screen bitmap and shows that bitmap inside a
 * border. A touch gesture runs drawStart, drawProgress (through onDrawProgress) and drawStop. Each
 * gesture creates a tool from toolId using the current colour, stroke width and font size, and
 * stopping it appends it to history. The history list plus undoCount form the undo stack: the last
 * undoCount entries are undone but kept until a new action drops them. redrawCanvas rebuilds the
 * bitmap from the background and every entry that is not undone.
 */
package com.solrafen.norranex.draw.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.solrafen.draw.R;
import com.solrafen.norranex.draw.tools.Arrow1;
import com.solrafen.norranex.draw.tools.Arrow2;
import com.solrafen.norranex.draw.tools.EllipseTool;
import com.solrafen.norranex.draw.tools.EraseTool;
import com.solrafen.norranex.draw.tools.LineTool;
import com.solrafen.norranex.draw.tools.PencilTool;
import com.solrafen.norranex.draw.tools.RectangleTool;
import com.solrafen.norranex.draw.tools.SelectionTool;
import com.solrafen.norranex.draw.tools.TextTool;
import com.solrafen.norranex.draw.tools.interfaces.DrawTool;
import com.solrafen.norranex.draw.tools.interfaces.HasColor;
import com.solrafen.norranex.draw.tools.interfaces.HasText;
import com.solrafen.norranex.draw.tools.interfaces.Revertable;
import com.solrafen.norranex.draw.tools.interfaces.SelectableTool;
import com.solrafen.norranex.draw.tools.interfaces.StrokeWidth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SignView extends View {

	private static final String TAG = SignView.class.getSimpleName();
	private Paint borderPaint;

	private Paint bitmapPaint;
	private Rect canvasRect;

	private float strokeWidth;
	private int color;
	private int borderColor = Color.GRAY;

	private Paint backgroudPaint;
	private int pageColor;

	/**
	 * Off-screen bitmap that backgroundCanvas draws into. It is recreated at view size on every
	 * non-zero size change.
	 */
	private Bitmap bitmap;
	/**
	 * Background image scaled onto the bitmap. It is kept even before layout so that onSizeChanged
	 * can apply it later.
	 */
	private Bitmap initialBitmap;

	private Canvas backgroundCanvas;

	private int borderWidth;

	/**
	 * Completed operations, oldest first. Entries at index history.size() - undoCount and above
	 * are undone but can still be redone.
	 */
	private ArrayList<DrawTool> history;
	/**
	 * Kept within 0..history.size() by undo, redo and clearRedoList.
	 */
	private int undoCount = 0;
	private DrawTool activeTool;
	private int toolId;

	private static final int STATE_START = 1;
	private static final int STATE_PROGRESS = 2;
	private static final int STATE_STOP = 3;

	/**
	 * Starts at 0, so drawProgress and drawStop do nothing until a drawStart has set STATE_START.
	 */
	private int state;

	private SelectableTool selectedObject;

	private int fontSize; // font size in dp
	private Listener listener;


	public SignView(Context context) {
		super(context);
		setWillNotDraw(false);
		setDrawingCacheEnabled(true);
		init();
	}

	public SignView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setDrawingCacheEnabled(true);
		init();
	}

	public SignView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
		setDrawingCacheEnabled(true);
		init();
	}

	public void clear() {
		history.clear();
		undoCount = 0;
		activeTool = null;
		clearAll();
		onHistoryChanged();
	}

	public void setFontSize(int newFontSize) {
		this.fontSize = newFontSize;
		if (activeTool instanceof HasText) {
			((HasText) activeTool).setTextSize(newFontSize);
			redrawCanvas();
		}
	}

	/**
	 * The text is anchored one pixel text size below the given point, with an end point one view
	 * width to the right. For a point of (10, 20) and a pixel size of 40, it starts at (10, 60).
	 */
	public void addText(Point point, TextTool textTool) {
		int pixelTextSize = (int) TextTool.getPixelTextSize(fontSize);
		textTool.start(new Point(point.x, point.y + pixelTextSize));
		textTool.progress(Collections.singletonList(
						new Point(point.x + getWidth(), point.y + pixelTextSize)
		));
		textTool.stop();

		activeTool = null;
		if (textTool.saveInHistory()) {
			clearRedoList();
			addToHistory(textTool);
			redrawCanvas();
			onHistoryChanged();
		}
	}

	/**
	 * Skips a tool already present. This lets the same SelectionTool be saved again after scaling
	 * without being duplicated.
	 */
	private void addToHistory(DrawTool tool) {
		if (!history.contains(tool)) {
			history.add(tool);
		}
	}

	public void clearTool() {
		if (activeTool != null) {
			activeTool.cancel();
			activeTool = null;
			redrawCanvas();
		}
	}

	/**
	 * Deletion is recorded as a new EraseTool entry that hides the item, rather than removing the
	 * item from history.
	 */
	public void deleteTool(SelectableTool selectedViewObject) {
		if (selectedViewObject != null) {
			clearRedoList();
			EraseTool eraseTool = new EraseTool(getCurrentHistory());
			eraseTool.hideItem(selectedViewObject);
			addToHistory(eraseTool);
			onHistoryChanged();
			redrawCanvas();
		}
	}

	/**
	 * Returns true only if some entry that is not undone is a SelectableTool that is still
	 * visible. An item hidden by a later erase does not count.
	 */
	public boolean getHasChanges() {
		boolean ret = false;
		if (!history.isEmpty()) {
			int historySize = history.size();
			if (historySize > undoCount) {
				int drawingToolCount = 0;
				for (int i = historySize - undoCount - 1; i >= 0; i--) {
					DrawTool tool = history.get(i);
					if (tool instanceof SelectableTool && !((SelectableTool) tool).isHidden()) {
						drawingToolCount++;
					}
				}
				ret = drawingToolCount != 0;
			}
		}
		return ret;
	}


	public void elementScaleProgress(float scale) {
		if (activeTool instanceof SelectionTool) {
			((SelectionTool) activeTool).setScale(scale);
			redrawCanvas();
		}
	}

	/**
	 * Usually finishes the SelectionTool, which drawStop leaves active so that scaling can
	 * continue after the touch ends.
	 */
	public void elementScaleFinish() {
		if (activeTool != null) {
			saveActiveToolToHistory();
		}
	}

	public void setPageColor(int pageColor) {
		this.pageColor = pageColor;
		backgroudPaint.setColor(pageColor);
	}

	public int getPageColor() {
		return this.pageColor;
	}

	public void init() {
		// The border is never thinner than 2 px, whatever the dimension resource gives.
		this.borderWidth = Math.max(2, getResources().getDimensionPixelSize(R.dimen.sign_view_border_size));
		this.borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.borderPaint.setStyle(Paint.Style.STROKE);
		this.borderPaint.setStrokeWidth(borderWidth);
		this.borderPaint.setColor(borderColor);
		new Paint(Paint.FILTER_BITMAP_FLAG);
		backgroudPaint = new Paint();
		backgroudPaint.setStyle(Paint.Style.FILL);
		backgroudPaint.setColor(pageColor);
		history = new ArrayList<>();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Zero sizes are ignored. Otherwise the bitmap is rebuilt at the new size and repainted
		// from history.
		if (w > 0 && h > 0) {
			this.canvasRect = new Rect(0, 0, w, h);

			initDrawing();
			clearAll();
			Log.d(TAG, "Sign view layout finish");
			setBitmap(initialBitmap);
		}
	}


	private void initDrawing() {
		Log.d(TAG, "Sign view layout start");
		this.bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		this.backgroundCanvas = new Canvas(bitmap);
		this.backgroundCanvas.drawColor(Color.TRANSPARENT);
		this.bitmapPaint = new Paint();
		this.bitmapPaint.setDither(true);
		this.bitmapPaint.setAntiAlias(true);
		this.bitmapPaint.setFilterBitmap(false);
	}

	/**
	 * Gathers the batched historical positions of the action pointer, oldest first, then the
	 * current one, all mapped into this view's coordinates. They are passed on as a single batch.
	 */
	public boolean onDrawProgress(MotionEvent event, DrawView.SignViewPositionMapper signViewPositionMapper) {
		int pointer = MotionEventCompat.getActionIndex(event);
		int history = event.getHistorySize();

		ArrayList<Point> prevPoints = new ArrayList<>();
		for (int h = 0; h < history; h++) {
			int prevX = (int) event.getHistoricalX(pointer, h);
			int prevY = (int) event.getHistoricalY(pointer, h);
			Point point = new Point(prevX, prevY);
			point = signViewPositionMapper.toSignView(point);
			prevPoints.add(point);
		}

		Point point = new Point((int) event.getX(pointer), (int) event.getY(pointer));
		point = signViewPositionMapper.toSignView(point);
		prevPoints.add(point);

		return drawProgress(prevPoints);
	}


	/**
	 * Returns whether a gesture was in progress. A SelectionTool stays active afterwards, while
	 * other tools are cleared so that only their history entry is drawn.
	 */
	public boolean drawStop() {
        boolean isDrawingProgress = state == STATE_START || state == STATE_PROGRESS;
		if (isDrawingProgress) {
			state = STATE_STOP;
			if (activeTool != null) {
				saveActiveToolToHistory();
			}
			if (!(activeTool instanceof SelectionTool)) {
				activeTool = null;
				redrawCanvas();
			}
		}
		return isDrawingProgress;
	}

	private void saveActiveToolToHistory() {
		activeTool.stop();
		if (activeTool.saveInHistory()) {
			addToHistory(activeTool);
			onHistoryChanged();
			redrawCanvas();
		}
	}

	private boolean drawProgress(List<Point> points) {
		boolean isDrawingProgress = state == STATE_START || state == STATE_PROGRESS;
		if (isDrawingProgress) {
			state = STATE_PROGRESS;
			if (activeTool != null) {
				activeTool.progress(points);
				if (activeTool instanceof SelectionTool && listener != null) {
					listener.onObjectMoved(selectedObject);
				}
			}
			redrawCanvas();
		}
		return isDrawingProgress;
	}

	/**
	 * Pending redo entries are dropped before the new tool is made. If the listener returns true
	 * from beforeStartDraw, the tool is not started and state is left unchanged. The method always
	 * returns true.
	 */
	public boolean drawStart(Point point) {

		clearRedoList();
		activeTool = createDrawingTool(toolId);

		boolean startDraw = listener == null || !listener.beforeStartDraw(activeTool, point);

		if (startDraw) {
			state = STATE_START;
			activeTool.start(point);
			if (activeTool instanceof SelectionTool) {
				this.selectedObject = ((SelectionTool) activeTool).getSelectedItem();
				if (listener != null) {
					listener.onObjectSelect(selectedObject);
				}
			}
			redrawCanvas();
		}
		return true;
	}

	/**
	 * Removes the undone tail. With 5 entries and undoCount 2, indices 3 and 4 are removed.
	 */
	private void clearRedoList() {
		int historySize = history.size();
		history.subList(historySize - undoCount, historySize).clear();
		undoCount = 0;
	}

	// Unknown tool ids fall back to the pencil
	private DrawTool createDrawingTool(int toolsId) {
		DrawTool drawingTool;

		switch (toolsId) {
			case 1:
				drawingTool = new LineTool();
				break;
			case 2:
				drawingTool = new RectangleTool();
				break;
			case 6:
				drawingTool = new EllipseTool();
				break;
			case 4:
				drawingTool = new Arrow1();
				break;
			case 5:
				drawingTool = new Arrow2();
				break;
			case 8:
				// Selection and erase tools get a subList view of the history entries that are not
				// undone, not a copy.
				drawingTool = new SelectionTool(getCurrentHistory());
				break;
			case 7:
				drawingTool = new TextTool();
				break;
			case 9:
				drawingTool = new EraseTool(getCurrentHistory());
				break;
			default:
				drawingTool = new PencilTool();
				break;
		}

		// Settings are pushed only into the tools whose interface accepts them.
		if (drawingTool instanceof HasColor) {
			((HasColor) drawingTool).setColor(this.color);
		}
		if (drawingTool instanceof StrokeWidth) {
			((StrokeWidth) drawingTool).setStrokeWidth(this.strokeWidth);
		}
		if (drawingTool instanceof HasText) {
			((HasText) drawingTool).setTextSize(fontSize);
		}

		return drawingTool;
	}

	private List<DrawTool> getCurrentHistory() {
		return history.subList(0, history.size() - undoCount);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (this.bitmap != null) {
			canvas.drawBitmap(this.bitmap, 0, 0, null);
		}

		canvas.drawRect(canvasRect, this.borderPaint);
	}


	/**
	 * Repaints the background, then brings each Revertable entry in line with the undo position.
	 * With 4 entries and undoCount 1, stepToDraw is 3: entry 3 is undone if it is not already, and
	 * reverted entries 0 to 2 are redone. Tools are reverted newest first.
	 */
	public void redrawCanvas() {
		drawBackgroundImage();
		final int historySize = history.size();

		if (historySize > 0) {
			final int stepToDraw = historySize - undoCount;
			Log.d(TAG, "redrawCanvas: steps=" + stepToDraw);
			for (int i = historySize - 1; i >= 0; i--) {
                DrawTool drawTool = history.get(i);
				if (drawTool instanceof Revertable) {
					Revertable revertableTool = (Revertable) drawTool;
					if (i >= stepToDraw) {
						if (!revertableTool.reverted()) {
							revertableTool.undo();
						}
					} else if (revertableTool.reverted()) {
						revertableTool.redo();
					}
				}
			}

			// Selection tools are drawn first, and all other tools are drawn after them.
			for (int i = 0; i < stepToDraw; i++) {
                DrawTool historyTooltoDraw = history.get(i);
				if (historyTooltoDraw instanceof SelectionTool) {
					historyTooltoDraw.draw(backgroundCanvas);
				}
			}


			for (int i = 0; i < stepToDraw; i++) {
                DrawTool historyTooltoDraw = history.get(i);
                // Entries whose shouldDraw() returns false are skipped.
                if (!(historyTooltoDraw instanceof SelectionTool) && historyTooltoDraw.shouldDraw()) {
					historyTooltoDraw.draw(backgroundCanvas);
				}
			}
		}

		if (activeTool != null) {
			activeTool.draw(backgroundCanvas);
		}

		invalidate();
	}

	/**
	 * Clears the selection and redraws before copying, so any selection drawing state is updated.
	 * Returns null before the first layout.
	 */
	public Bitmap getBitmap() {
		unselectSelectedElement();
		redrawCanvas();
		Bitmap newBitmap = null;
		if (this.bitmap != null) {
			newBitmap = Bitmap.createBitmap(this.bitmap);
		}
		return newBitmap;
	}

	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
		this.borderPaint.setColor(borderColor);
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
		if (activeTool instanceof StrokeWidth) {
			StrokeWidth strokeTool = (StrokeWidth) activeTool;
			strokeTool.setStrokeWidth(strokeWidth);
			redrawCanvas();
		}
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public void setColor(int color) {
		this.color = color;
		if (activeTool instanceof HasColor) {
			HasColor colorableTool = (HasColor) activeTool;
			colorableTool.setColor(color);
			redrawCanvas();
		}
	}

	public int getColor() {
		return this.color;
	}

	/**
	 * The image is always stored. It is painted now only if the bitmap already exists, and
	 * otherwise onSizeChanged applies it.
	 */
	public void setBitmap(Bitmap bgBitmap) {

		this.initialBitmap = bgBitmap;
		if (bgBitmap != null && bitmap != null && backgroundCanvas != null) {
			drawBackgroundImage();
			invalidate();
		}
	}

	private void drawBackgroundImage() {
		if (backgroundCanvas != null && bitmap != null) {
			if (initialBitmap != null) {
				backgroundCanvas.drawBitmap(initialBitmap,
						new Rect(0, 0, initialBitmap.getWidth(), initialBitmap.getHeight()),
						new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), bitmapPaint);
			} else {
				drawBackgroundColor();
			}
		}
	}

	private void drawBackgroundColor() {
		// Drawing a transparent colour with the default mode would leave pixels unchanged, so
		// CLEAR is used to wipe them.
		if (pageColor == Color.TRANSPARENT) {
			backgroundCanvas.drawColor(pageColor, PorterDuff.Mode.CLEAR);
		} else {
			backgroundCanvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), backgroudPaint);
		}
	}

	private void clearAll() {
		if (bitmap != null && backgroundCanvas != null) {
			drawBackgroundColor();
		}
		redrawCanvas();
	}


	public void redo() {
		unselectSelectedElement();

		// At zero this is clamped back and nothing is redrawn, but the listener is still notified.
		--undoCount;

		if (undoCount < 0) {
			undoCount = 0;
		} else {
			redrawCanvas();
		}
		onHistoryChanged();
	}

	public void undo() {
		unselectSelectedElement();

		++undoCount;
		int historySize = history.size();
		// Clamped at the history size, so there can be no more undos than entries.
		if (undoCount > historySize) {
			undoCount = historySize;
		} else {
			redrawCanvas();
		}
		onHistoryChanged();
	}

	private void onHistoryChanged() {
		if (listener != null) {
			// canUndo is true while some entry is not undone, and canRedo is true while any entry
			// is undone.
			listener.historyChanged(undoCount < history.size(), undoCount > 0);
		}
	}

	/**
	 * The new tool only takes effect at the next drawStart.
	 */
	public void setTool(int toolId) {
		this.toolId = toolId;
		unselectSelectedElement();
	}

	private void unselectSelectedElement() {
		if (selectedObject != null) {
			selectedObject.setSelected(false);
			redrawCanvas();
		}
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public interface Listener {
		void historyChanged(boolean canUndo, boolean canRedo);

		void onObjectMoved(SelectableTool selectableTool);

		void onObjectSelect(SelectableTool selectableTool);

		boolean beforeStartDraw(DrawTool drawTool, final Point point);
	}

}
