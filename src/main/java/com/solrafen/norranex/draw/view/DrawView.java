/*
 * Hosts a drawing canvas (SignView) together with a tool bar, a size slider, a colour picker,
 * undo/redo buttons, a floating text editor and a selection overlay, and routes touches either to
 * drawing or to two-finger zoom and pan. The constructor inflates the layout, builds the tool list
 * and its buttons, then init wires SignView's listener and pushes the starting size, font and
 * colour into the canvas. One-finger touches are mapped into canvas coordinates by
 * SignViewPositionMapper and passed to SignView. A second finger switches to zoom mode, where a
 * pinch scales the canvas (or the selected element) and a two-finger drag scrolls it.
 * selectedElement, textEditView/textTool and the size and colour fields are shared by the touch,
 * selection and text paths.
 */
package com.solrafen.norranex.draw.view;

import afzkl.development.colorpickerview.dialog.ColorPickerDialog;

import android.animation.Animator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.solrafen.draw.R;
import com.solrafen.norranex.draw.ViewUtils;
import com.solrafen.norranex.draw.tools.TextTool;
import com.solrafen.norranex.draw.tools.interfaces.DrawTool;
import com.solrafen.norranex.draw.tools.interfaces.HasColor;
import com.solrafen.norranex.draw.tools.interfaces.SelectableTool;
import com.solrafen.norranex.draw.tools.interfaces.StrokeWidth;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements OnClickListener so the colour, undo, redo, active-tool and both size buttons share
 * one onClick that dispatches on view id.
 */
public class DrawView extends FrameLayout implements View.OnClickListener {
	private static final String TAG = DrawView.class.getName();
	/**
	 * Construction options, read by initTools and init; the constructor assigns this before
	 * calling either.
	 */
	private final Options optoins;
	private SignView signView;
	private ImageView colorButton;
	private ImageView undoButton;
	private ImageView redoButton;
	private View deleteButton;
	private SeekBar sizeBar;
	private TextView brushSizeText;
	private TextView fontSizeText;
	private final View textSizeButton;
	private final View brushSizeButton;
	private final ImageView activeToolButton;
	private String imageUrl;
	private View scrollView;
	private TextEditView textEditView;
	private TextTool textTool;
	private SelectableTool selectedElement;
	/**
	 * srcWidth and srcHeight stay -1 when no source size is given; init copies them into the
	 * canvas layout params only when both differ from -1.
	 */
	private int srcWidth = -1;
	private int srcHeight = -1;
	private View blankLayout;
	/**
	 * Starting stroke width, font size and colour; init pushes all three through their setters so
	 * SignView, labels and the palette icon agree.
	 */
	private int strokeWidth = 10;
	private int fontSize = 10;
	private int brushColor = Color.BLACK;
	private boolean isTransparentDrawing = false;
	/**
	 * Ids of the pointers that started the gesture; secondPointerId is reset to -1 when any
	 * non-primary pointer lifts.
	 */
	private int firstPointerId;
	private int secondPointerId;
	/**
	 * True from a second pointer going down until any non-primary pointer lifts; chooses whether
	 * ACTION_MOVE zooms or draws.
	 */
	private boolean zoomingEnabled;
	/**
	 * Previous positions of the two zoom pointers; null right after a second finger lands, so the
	 * first move sample only records them.
	 */
	private Point firstPoint;
	private Point secondPoint;
	/**
	 * Accumulated pan offset; each axis is clamped to half the transformed canvas size and the
	 * scroll parent is scrolled by its negation.
	 */
	private Point viewOffset = new Point(0, 0);
	/**
	 * Canvas zoom factor, clamped to 1..10 in onProgressZoom and copied into the mapper.
	 */
	private double scale = 1;
	/**
	 * Pivot in canvas coordinates, chosen at the first accepted pinch step and kept until a pan
	 * step clears it.
	 */
	private Point scalePivotPoint;
	/**
	 * selectionView and deleteButton are created lazily by updateEditOverlay and added as the last
	 * children.
	 */
	private View selectionView;
	private ToolDescription defaultTool;
	private final ViewGroup drawTools;
	private ArrayList<ToolDescription> tools;
	private SignViewPositionMapper signViewPositionMapper;
	private final View signViewWrapper;

	/**
	 * width/height of -1 leave the canvas size unchanged; tool of -1 selects the first tool,
	 * otherwise the tool with the matching id.
	 */
	public static class Options {
		public int foregroundColor;
		public int backgroundColor;
		public int pageColor;
		public int width;
		public int height;
		public int tool;
	}

	public View getScrollView() {
		return scrollView;
	}

	public SignView getSignView() {
		return signView;
	}

	/**
	 * Every view lookup must happen before initTools, initToolsBar and init, since those use the
	 * fields; initTools must run before initToolsBar, which iterates the list it builds.
	 */
	public DrawView(Context context, Options options) {
		super(context);
		this.optoins = options;
		srcWidth = options.width;
		srcHeight = options.height;

		LayoutInflater.from(context).inflate(R.layout.draw_layout, this, true);

		signViewWrapper = findViewById(R.id.sign_view_wrapper);
		signView = (SignView) findViewById(R.id.sign_view);
		// The canvas's direct parent; the mapper reads its scroll and size, and panning scrolls
		// it.
		scrollView = (View) signView.getParent();
		sizeBar = (SeekBar) findViewById(R.id.size_bar);
		brushSizeText = (TextView) findViewById(R.id.size_text);
		fontSizeText = (TextView) findViewById(R.id.text_size_text);
		textSizeButton = findViewById(R.id.text_size_button);
		brushSizeButton = findViewById(R.id.brush_size_button);
		fontSizeText = (TextView) findViewById(R.id.text_size_text);
		colorButton = (ImageView) findViewById(R.id.color_button);
		activeToolButton = (ImageView) findViewById(R.id.active_tool_button);
		undoButton = (ImageView) findViewById(R.id.undo_button);
		redoButton = (ImageView) findViewById(R.id.redo_button);
		drawTools = (ViewGroup) findViewById(R.id.draw_tools);

		initTools();
		initToolsBar();

		init();
	}

	/**
	 * Adds one square button per tool, in list order, to the tool bar container; each click
	 * selects that tool.
	 */
	private void initToolsBar() {
		ViewGroup toolsContainer = (ViewGroup) drawTools.findViewById(R.id.draw_tools_container);

		for (final ToolDescription tool : tools) {
			ImageView butonView = (ImageView) View.inflate(getContext(), R.layout.draw_tool_button, null);

			final int toolIcon = tool.toolIcon;
			setToolIcon(butonView, toolIcon);

			butonView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTool(tool);
				}
			});

			int iconSize = getResources().getDimensionPixelSize(R.dimen.icon_size);
			int margin = getResources().getDimensionPixelSize(R.dimen.icon_margin);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconSize, iconSize);
			params.setMargins(margin, margin, margin, margin);
			toolsContainer.addView(butonView, params);
		}
	}

	/**
	 * Switching tools hides the tool bar, shows the tool's icon on the active button, swaps the
	 * size button between font and stroke, drops any selection, commits a pending text edit and
	 * hides the overlay.
	 */
	private void selectTool(ToolDescription tool) {
		showToolBar(false);
		setToolIcon(activeToolButton, tool.toolIcon);
		signView.setTool(tool.toolId);

		// tool id 7 is the text tool
		switchSizeToolTextOrStroke(tool.toolId == 7);

		selectedElement = null;
		finishTextEditing();
		hideEditOverlay();
	}

	private void switchSizeToolTextOrStroke(boolean isTextTool) {
		animateViewVisibility(textSizeButton, isTextTool);
		animateViewVisibility(brushSizeButton, !isTextTool);
	}

	/**
	 * Lollipop and later use the theme-aware getDrawable overload with no theme; older versions
	 * fall back to the deprecated single-argument form.
	 */
	private void setToolIcon(ImageView child, int toolIcon) {
		Resources resources = getResources();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			child.setImageDrawable(resources.getDrawable(toolIcon, null));
		} else {
			//noinspection deprecation
			child.setImageDrawable(resources.getDrawable(toolIcon));
		}
	}

	/**
	 * List order sets the tool bar order, and the first number of each entry is the id passed to
	 * SignView.setTool. With optoins.tool of -1 the default is the first entry, id 8; otherwise it
	 * is the entry whose id matches.
	 */
	private void initTools() {
		ArrayList<ToolDescription> tools = new ArrayList<>();
		tools.add(new ToolDescription(8, R.drawable.ic_pan_tool_black_24dp));
		tools.add(new ToolDescription(0, R.drawable.ic_gesture));
		tools.add(new ToolDescription(1, R.drawable.ic_line));
		tools.add(new ToolDescription(4, R.drawable.ic_arrow));
		tools.add(new ToolDescription(5, R.drawable.ic_arrow2));
		tools.add(new ToolDescription(6, R.drawable.ic_elipse));
		tools.add(new ToolDescription(2, R.drawable.ic_rect));
		tools.add(new ToolDescription(7, R.drawable.ic_text));
		this.tools = tools;
		if (optoins.tool != -1) {
			for (ToolDescription tool : tools) {
				if (tool.toolId == optoins.tool) {
					defaultTool = tool;
					break;
				}
			}

		} else {
			defaultTool = tools.get(0);
		}
	}

	/**
	 * Runs once from the constructor after the tools exist; selectTool(defaultTool) needs the
	 * canvas and buttons already looked up.
	 */
	private void init() {
		signViewPositionMapper = new SignViewPositionMapper();
		signViewPositionMapper.setDrawView(this);

		updateFontSizeLabel(fontSize);
		updateBrushSizeLabel(strokeWidth);
		selectTool(defaultTool);
		setUndoEnabled(false);
		setRedoEnabled(false);
		signView.setBorderColor(optoins.foregroundColor);
		signView.setListener(new SignView.Listener() {
			@Override
			public void historyChanged(boolean undo, boolean redo) {
				setUndoEnabled(undo);
				setRedoEnabled(redo);
			}

			@Override
			public boolean beforeStartDraw(DrawTool activeTool, Point point) {
				boolean handled = false;
				showToolBar(false);
				showSizeBar(false);
				if (activeTool instanceof TextTool) {
					textTool = (TextTool) activeTool;
					if (textEditView != null) {
						finishTextEditing();
					} else {
						textEditView = new TextEditView(getContext());
						textEditView.setListener(new TextEditView.Listener() {
							@Override
							public void onFinishEdit(TextEditView view) {
								finishTextEditing();
							}
						});
						// The new editor starts with the tool's own size and colour;
						// finishTextEditing later applies the current fontSize and brushColor
						// instead.
						textEditView.setTextSize(textTool.getTextSize());
						textEditView.setTextColor(textTool.getColor());
						// Inserted just above the canvas wrapper, so the editor draws over the
						// canvas but under children added after it.
						addView(textEditView, getTextEditViewPosition(), new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
						// point arrives in canvas coordinates and is mapped back into this view's
						// coordinates to place the editor.
						Point textEditPosition = signViewPositionMapper.fromSignView(point);
						textEditView.setX(textEditPosition.x);
						textEditView.setY(textEditPosition.y);
						// Casts the context to Activity to show the keyboard, so a DrawView built
						// from a non-Activity context throws here.
						ViewUtils.showKeyboard((Activity) DrawView.this.getContext(), textEditView.focusThis());

					}
					handled = true;
				}
				return handled;
			}

			@Override
			public void onObjectMoved(SelectableTool selectedObject) {
				updateEditOverlay(selectedObject);
			}

			@Override
			public void onObjectSelect(SelectableTool selectedObject) {
				selectedElement = selectedObject;

				if (selectedObject instanceof TextTool) {
					setFontSize(((TextTool) selectedObject).getTextSize());
					switchSizeToolTextOrStroke(true);
				}

				if (selectedObject instanceof StrokeWidth) {
					setStrokeWidth((int) ((StrokeWidth) selectedObject).getStrokeWidth());
					switchSizeToolTextOrStroke(false);
				}

				if (selectedObject instanceof HasColor) {
					setBrushColor(((HasColor) selectedObject).getColor());
				}

				updateEditOverlay(selectedObject);
			}
		});
		blankLayout = findViewById(R.id.blank_layout);
		blankLayout.setBackgroundColor(optoins.backgroundColor);
		signView.setBackgroundColor(Color.WHITE);
		signView.setPageColor(optoins.pageColor);
		activeToolButton.setOnClickListener(this);
		colorButton.setOnClickListener(this);
		undoButton.setOnClickListener(this);
		redoButton.setOnClickListener(this);
		textSizeButton.setOnClickListener(this);
		brushSizeButton.setOnClickListener(this);

		// Gives ProportionalScaleLayout the source dimensions for the canvas; this cast requires
		// the canvas's parent to be that layout.
		if (srcWidth != -1 && srcHeight != -1) {
			ProportionalScaleLayout.LayoutParams layoutParams = (ProportionalScaleLayout.LayoutParams) signView.getLayoutParams();
			layoutParams.srcWidth = srcWidth;
			layoutParams.srcHeight = srcHeight;
			signView.setLayoutParams(layoutParams);
		}
		// Clears any bitmap, then loads imageUrl; during construction the field is still null, so
		// loading only happens through a later setImageUrl.
		signView.setBitmap(null);
		loadImage(imageUrl);

		setStrokeWidth(strokeWidth);
		setFontSize(fontSize);
		setBrushColor(brushColor);
	}

	/**
	 * Returns the index just after signViewWrapper, e.g. 1 when the wrapper is child 0, or the
	 * child count (topmost) when the wrapper is not found.
	 */
	private int getTextEditViewPosition() {
		int childCount = getChildCount();
		for (int i = 0, c = childCount - 1; i <= c; i++) {
			View v = getChildAt(i);
			if (v == signViewWrapper) {
				return i + 1;
			}
		}
		return childCount;
	}

	/**
	 * Reads the editor's position plus its dX/dY offsets and its text before removing it, then
	 * stamps the text with the current fontSize and brushColor and adds it to the canvas at the
	 * position mapped into canvas coordinates. textTool is set together with textEditView in
	 * beforeStartDraw, so it is non-null here.
	 */
	private void finishTextEditing() {
		if (textEditView != null) {
			int left = (int) (textEditView.getX() + textEditView.dX());
			int top = (int) (textEditView.getY() + textEditView.dY());
			String text = textEditView.getText();
			removeView(textEditView);
			ViewUtils.hideKeyboard(textEditView);
			textEditView = null;
			textTool.setText(text);
			textTool.setTextSize(fontSize);
			textTool.setColor(brushColor);
			Point pt = signViewPositionMapper.toSignView(new Point(left, top));
			signView.addText(pt, textTool);
			textTool = null;
		}
	}

	private void hideEditOverlay() {
		updateEditOverlay(null);
	}

	/**
	 * Shows the selection frame and delete button only for an object that is selected and not
	 * hidden; anything else, null included, hides both.
	 */
	private void updateEditOverlay(SelectableTool selectedObject) {
		if (selectionView == null) {
			selectionView = new View(getContext());
			selectionView.setBackgroundDrawable(getResources().getDrawable(R.drawable.selection));
			addView(selectionView);
		}

		if (deleteButton == null) {
			deleteButton = new View(getContext());
			deleteButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_delete));
			int size = getResources().getDimensionPixelSize(R.dimen.delete_button_size);
			addView(deleteButton, new FrameLayout.LayoutParams(size, size));

			deleteButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deleting clears selectedElement and hides the overlay; a click with nothing
					// selected does nothing.
					if (selectedElement != null) {
						signView.deleteTool(selectedElement);
						selectedElement = null;
						hideEditOverlay();
					}
				}
			});
		}

		if (selectedObject != null && selectedObject.isSelected() && !selectedObject.isHidden()) {
			deleteButton.setVisibility(VISIBLE);
			selectionView.setVisibility(VISIBLE);
			// The selection rectangle is mapped from canvas into this view's coordinates. The
			// delete button is centred on its top-right corner: right 300, top 100 and a 48 px
			// button give x 276, y 76.
			Rect rect = signViewPositionMapper.fromSignView(selectedObject.getSelectionRect());
			deleteButton.setX(rect.right - deleteButton.getWidth() / 2);
			deleteButton.setY(rect.top - deleteButton.getHeight() / 2);
			ViewGroup.LayoutParams layoutParams = selectionView.getLayoutParams();
			layoutParams.height = rect.height();
			layoutParams.width = Math.abs(rect.left - rect.right);
			layout(rect.left, rect.top, rect.right, rect.bottom);
			selectionView.setLayoutParams(layoutParams);
			selectionView.setX(rect.left);
			selectionView.setY(rect.top);
		} else {
			deleteButton.setVisibility(GONE);
			selectionView.setVisibility(GONE);
		}
	}

	/**
	 * A disabled button is also drawn at half opacity; undo and redo behave alike.
	 */
	private void setRedoEnabled(boolean redo) {
		redoButton.setEnabled(redo);
		redoButton.setAlpha(redo ? 1.0f : 0.5f);
	}

	private void setUndoEnabled(boolean undo) {
		undoButton.setEnabled(undo);
		undoButton.setAlpha(undo ? 1.0f : 0.5f);
	}

	private void updateFontSizeLabel(int fontSize) {
		fontSizeText.setText("" + fontSize + " pt");
	}

	/**
	 * A null or blank URL is ignored; otherwise loading is deferred by posting it to the canvas's
	 * message queue.
	 */
	private void loadImage(String imageUrl) {
		if (StringUtils.isNotBlank(imageUrl)) {
			final ImageLoading action = new ImageLoading(getContext(), imageUrl, signView);
			signView.post(action);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int index = MotionEventCompat.getActionIndex(event);
		int id = event.getPointerId(index);
		int action = MotionEventCompat.getActionMasked(event);
		int x = (int) event.getX(index);
		int y = (int) event.getY(index);

		switch (action) {
			// A new gesture leaves zoom mode, records the first pointer and starts drawing at the
			// mapped canvas point.
			case MotionEvent.ACTION_DOWN:
				zoomingEnabled = false;
				firstPointerId = id;
				Point point = new Point(x, y);
				Point offset = signViewPositionMapper.toSignView(point);
				signView.drawStart(offset);
				break;

			case MotionEvent.ACTION_UP:
				signView.drawStop();
				break;

			case MotionEvent.ACTION_MOVE:
				if (zoomingEnabled) {
					onProgressZoom(event);
				} else {
					// The whole event and the mapper are handed to SignView, which maps the points
					// itself.
					signView.onDrawProgress(event, signViewPositionMapper);
				}

				break;

			// Any extra finger becomes the zoom partner, so a third finger replaces the second
			// pointer id; the previous samples are cleared so the next move only primes them.
			case MotionEvent.ACTION_POINTER_DOWN:
				secondPointerId = id;
				firstPoint = null;
				secondPoint = null;
				onStartZoom();
				if (selectedElement == null) {
					signView.clearTool();
				}
				break;

			// Lifting any non-primary pointer ends zoom mode, after which moves of the remaining
			// finger go back to onDrawProgress.
			case MotionEvent.ACTION_POINTER_UP:
				onStopZoom();
				break;
		}
		return true;
	}

	/**
	 * Each move is compared with the previous samples: if the spacing between the fingers changed
	 * more than their midpoint moved, it is a pinch, otherwise a pan. Example: spacing 100 to 120
	 * with the midpoint moving 5 gives a change of 20 > 5, a zoom ratio of 1.2.
	 */
	private void onProgressZoom(MotionEvent event) {
		int index1 = event.findPointerIndex(firstPointerId);
		int index2 = event.findPointerIndex(secondPointerId);
		// If either pointer is missing from this event nothing is updated.
		if (index2 != -1 && index1 != -1) {
			int x1 = (int) event.getX(index1);
			int y1 = (int) event.getY(index1);
			Point point1 = new Point(x1, y1);
			int x2 = (int) event.getX(index2);
			int y2 = (int) event.getY(index2);
			Point point2 = new Point(x2, y2);

			if (firstPoint != null && secondPoint != null) {
				Point oldMiddle = getMiddle(firstPoint, secondPoint);
				Point newMiddle = getMiddle(point1, point2);
				double oldDistance = distance(firstPoint, secondPoint);
				double newDistance = distance(point1, point2);
				firstPoint = point1;
				secondPoint = point2;

				double distanceChange = Math.abs(newDistance - oldDistance);
				double moveDistance = distance(oldMiddle, newMiddle);
				Rect bounds = new Rect(0, 0, signView.getWidth(), signView.getHeight());
				if (distanceChange > moveDistance) {
					// scaling
					double zoom = newDistance / oldDistance;
					double minZoom = 1;
					double maxZoom = 10;

					if (selectedElement == null) {
						double newScale = scale * zoom;
						newScale = Math.max(minZoom, Math.min(maxZoom, newScale));
						// Steps changing the scale by 0.02 or less are skipped; since the previous
						// samples were already replaced, those small ratios are not carried over
						// to the next step.
						if (Math.abs(newScale - scale) > 0.02) {
							signViewPositionMapper.setScale(newScale);
							scale = newScale;

							// The pivot is the current midpoint mapped into the canvas; when it
							// lies outside the canvas no pivot is kept, the view's scale is left
							// as it was for this step, and the next accepted step tries again.
							if (scalePivotPoint == null) {
								scalePivotPoint = new Point(newMiddle);
								scalePivotPoint = signViewPositionMapper.toSignView(scalePivotPoint);
								if (!bounds.contains(scalePivotPoint.x, scalePivotPoint.y)) {
									scalePivotPoint = null;
								}
							}

							if (scalePivotPoint != null) {
								signView.setPivotX(scalePivotPoint.x);
								signView.setPivotY(scalePivotPoint.y);
								signView.setScaleX((float) scale);
								signView.setScaleY((float) scale);
							}
						}
					} else {
						// With an element selected the pinch scales that element by the per-sample
						// ratio instead of the canvas, and the overlay follows it.
						signView.elementScaleProgress((float) zoom);
						updateEditOverlay(selectedElement);
					}
				} else {
					// moving
					if (selectedElement == null) {
						// Panning clears the pivot so the next pinch picks a new one. The limit is
						// half the canvas size after its view transform: a 1000 px canvas at scale
						// 2 gives halfWidth 1000, so an offset of 990 plus a move of 20 is clamped
						// to 1000 and the scroll is not changed on that step.
						scalePivotPoint = null;
						Matrix stMatrix = new Matrix(signView.getMatrix());
						stMatrix.postTranslate(viewOffset.x, viewOffset.y);
						RectF cbounds = new RectF(bounds);
						stMatrix.mapRect(cbounds);
						int moveX = diffX(oldMiddle, newMiddle);
						int moveY = diffY(oldMiddle, newMiddle);
						int halfWidth = (int) (cbounds.width() / 2);
						int halfHeight = (int) (cbounds.height() / 2);

						if (Math.abs(viewOffset.x + moveX) > halfWidth) {
							viewOffset.x = halfWidth * Integer.signum(viewOffset.x + moveX);
						} else {
							viewOffset.x += moveX;
							// Scrolling by the negated offset makes the content follow the
							// fingers: a drag to the right gives a positive offset and a negative
							// scrollX.
							scrollView.setScrollX(-viewOffset.x);
						}

						if (Math.abs(viewOffset.y + moveY) > halfHeight) {
							viewOffset.y = halfHeight * Integer.signum(viewOffset.y + moveY);
						} else {
							viewOffset.y += moveY;
							scrollView.setScrollY(-viewOffset.y);
						}
					}
				}
			} else {
				// First sample after the second finger lands: only remember the positions.
				firstPoint = point1;
				secondPoint = point2;
			}
		}
	}

	/**
	 * diffX and diffY return the second point minus the first.
	 */
	private int diffY(Point p1, Point p2) {
		return p2.y - p1.y;
	}

	private int diffX(Point p1, Point p2) {
		return p2.x - p1.x;
	}

	/**
	 * Each coordinate is halved before adding, so odd values round down separately: x values 3 and
	 * 5 give 1 + 2 = 3.
	 */
	private static Point getMiddle(Point point1, Point point2) {
		return new Point(point1.x / 2 + point2.x / 2, point1.y / 2 + point2.y / 2);
	}

	/**
	 * Euclidean distance, or 0 when either point is null; (0,0) to (3,4) gives 5.
	 */
	private double distance(Point l1, Point l2) {
		if (l1 == null || l2 == null) {
			return 0;
		}
		int rx = diffX(l2, l1);
		int ry = diffY(l2, l1);
		return Math.sqrt(rx * rx + ry * ry);
	}

	/**
	 * Clears the samples and the partner pointer, and ends an element scale if one was running.
	 */
	private void onStopZoom() {
		firstPoint = null;
		secondPoint = null;
		secondPointerId = -1;
		zoomingEnabled = false;
		if (selectedElement != null) {
			signView.elementScaleFinish();
		}
	}

	private void onStartZoom() {
		zoomingEnabled = true;
	}

	public void clear() {
		signView.clear();
	}

	/**
	 * The picker starts from SignView's current colour with an alpha slider; OK applies the colour
	 * through setBrushColor, Cancel just closes.
	 */
	private void showColorDialog() {
		int oldColor = signView.getColor();
		final ColorPickerDialog dialog = new ColorPickerDialog(getContext(), oldColor);
		dialog.setAlphaSliderVisible(true);
		dialog.setTitle(Utils.getLocalString("pickColorTitle", "Pick a color"));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				setBrushColor(dialog.getColor());
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
			}
		});
		dialog.show();
	}

	/**
	 * Rebuilds the palette button from two layers, the outline below and the tinted fill above.
	 * The lighting filter multiplies the fill by the colour, and its add value contributes nothing
	 * to red, green or blue, so a white fill becomes the brush colour; the colour's alpha is
	 * applied separately.
	 */
	private void fireColorChanged(int color) {
		Drawable paletteIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_palette, null);
		Drawable paletteOutline = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_palette_outline, null);

		if (paletteIcon != null) {
			ColorFilter colorFilter = new LightingColorFilter(color, 0xFF000000);
			paletteIcon.setColorFilter(colorFilter);
			paletteIcon.setAlpha(Color.alpha(color));
		}

		Drawable[] layers = new Drawable[2];
		layers[0] = paletteOutline;
		layers[1] = paletteIcon;
		LayerDrawable layerDrawable = new LayerDrawable(layers);

		colorButton.setImageDrawable(layerDrawable);
	}

	/**
	 * Commits an open text edit first so the text appears in the returned bitmap.
	 */
	public Bitmap getBitmap() {
		if (textEditView != null) {
			finishTextEditing();
		}
		return signView.getBitmap();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.color_button) {
			showColorDialog();
		} else if (id == R.id.undo_button) {
			undo();
		} else if (id == R.id.redo_button) {
			redo();
		} else if (id == R.id.active_tool_button) {
			toggleToolBar();
		} else if (id == R.id.brush_size_button) {
			editBrushSize();
		} else if (id == R.id.text_size_button) {
			editFontSize();
		}
	}

	/**
	 * The old listener is removed before setProgress so that moving the shared bar to the font
	 * size cannot fire a stroke-width listener left from editBrushSize. The range is 0 to 100, so
	 * 0 can be chosen.
	 */
	private void editFontSize() {
		toggleSizeBar();

		sizeBar.setOnSeekBarChangeListener(null);
		sizeBar.setMax(100);
		sizeBar.setProgress(fontSize);
		sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setFontSize(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	/**
	 * Same rebinding as editFontSize, but for the stroke width, using the bar's 0 to 100 range.
	 */
	private void editBrushSize() {
		toggleSizeBar();

		sizeBar.setOnSeekBarChangeListener(null);
		sizeBar.setMax(100);
		sizeBar.setProgress(strokeWidth);
		sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setStrokeWidth(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	private void updateBrushSizeLabel(int strokeWidth) {
		brushSizeText.setText("" + strokeWidth + " px");
	}

	/**
	 * Toggles from the current visibility; a bar in the middle of fading out is still VISIBLE and
	 * is therefore hidden again.
	 */
	private void toggleSizeBar() {
		showSizeBar(sizeBar.getVisibility() != VISIBLE);
	}

	/**
	 * Showing the size bar hides the tool bar and vice versa; hiding one leaves the other alone,
	 * so the two calls cannot recurse.
	 */
	private void showSizeBar(boolean show) {
		if (show) {
			showToolBar(false);
		}
		animateViewVisibility(sizeBar, show);
	}

	private void toggleToolBar() {
		showToolBar(drawTools.getVisibility() != VISIBLE);
	}

	private void showToolBar(boolean show) {
		if (show) {
			showSizeBar(false);
		}
		animateViewVisibility(drawTools, show);
	}

	/**
	 * Fades alpha; a shown view becomes VISIBLE when the fade-in starts, a hidden one becomes GONE
	 * only when the fade-out ends, so after fading it takes no space and no clicks. Each call
	 * replaces the previous listener.
	 */
	private void animateViewVisibility(final View view, boolean show) {
		ViewPropertyAnimator animator;
		if (show) {
			animator = view.animate().alpha(1.0f).setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					view.setVisibility(VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}
			});
		} else {
			animator = view.animate().alpha(0.0f).setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					view.setVisibility(GONE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}
			});
		}
		animator.start();
	}

	/**
	 * The overlay is hidden before redo and undo, since the history step can change or remove the
	 * selected object.
	 */
	private void redo() {
		hideEditOverlay();
		signView.redo();
	}

	private void undo() {
		hideEditOverlay();
		signView.undo();
	}

	/**
	 * Reads the width from SignView rather than the strokeWidth field.
	 */
	public float getStrokeWidth() {
		return signView.getStrokeWidth();
	}

	public int getBrushColor() {
		return brushColor;
	}

	/**
	 * Stores the URL, which init passes to loadImage, and starts loading it at once.
	 */
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
		loadImage(imageUrl);
	}

	/**
	 * The overlay is refreshed after the change, as the stroke width can change the selected
	 * object's bounds.
	 */
	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
		updateBrushSizeLabel(strokeWidth);
		signView.setStrokeWidth(strokeWidth);
		updateEditOverlay(selectedElement);
	}

	/**
	 * An open editor is resized too, so text being typed matches the committed size.
	 */
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
		updateFontSizeLabel(fontSize);
		signView.setFontSize(fontSize);
		if (textEditView != null) {
			textEditView.setTextSize(fontSize);
		}
		updateEditOverlay(selectedElement);
	}

	/**
	 * Updates the open editor's text colour, the canvas colour and the palette icon.
	 */
	public void setBrushColor(int brushColor) {
		this.brushColor = brushColor;
		if (textEditView != null) {
			textEditView.setTextColor(brushColor);
		}
		signView.setColor(brushColor);
		fireColorChanged(brushColor);
	}

	/**
	 * getLocalString returns its second argument, so the English default text is what is shown.
	 */
	private static class Utils {
		public static String getLocalString(String value1, String value2) {
			return value2;
		}

	}

	/**
	 * Runnable posted by loadImage; loads the URL through the ImageLoader singleton, shows a
	 * progress dialog while loading and hands the finished bitmap to the canvas.
	 */
	private static class ImageLoading implements Runnable {
		private final SignView signView;
		private String imageSourceUrl;
		private final Context context;

		public ImageLoading(Context context, String imageSourceUrl, SignView signView) {
			this.signView = signView;
			this.context = context;
			this.imageSourceUrl = imageSourceUrl;
		}


		@Override
		public void run() {
			if (StringUtils.isNotBlank(imageSourceUrl)) {
				final ProgressDialog progressDialog = new ProgressDialog(context);

				ImageLoader.getInstance().loadImage(imageSourceUrl, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						super.onLoadingStarted(imageUri, view);
						progressDialog.show();
					}

					@Override
					public void onLoadingFailed(String s, View view, FailReason failReason) {
						super.onLoadingFailed(s, view, failReason);
						progressDialog.dismiss();

						// A failure shows a toast, then logs the cause's message or a generic
						// message when there is none.
						Toast.makeText(context, "Image loading error", Toast.LENGTH_LONG).show();

						String error;
						if (failReason == null || failReason.getCause() == null) {
							error = null;
						} else {
							error = failReason.getCause().getMessage();
						}
						if (error == null) {
							Log.e(TAG, "Unknown error while loading image");
						} else {
							Log.e(TAG, error);
						}
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// The canvas gets the bitmap before the dialog is dismissed.
						signView.setBitmap(loadedImage);
						progressDialog.dismiss();
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						super.onLoadingCancelled(imageUri, view);
						progressDialog.dismiss();
					}
				});
			}
		}
	}

	/**
	 * Converts points and rectangles between this view's coordinates and canvas coordinates using
	 * the canvas's transform matrix, its parent's scroll and the centring offset between them.
	 * setDrawView must be called before any mapping.
	 */
	public static class SignViewPositionMapper {
		private DrawView drawView;
		private double scale = 1;

		public void setDrawView(DrawView drawView) {
			this.drawView = drawView;
		}

		public void setScale(double scale) {
			this.scale = scale;
		}

		/**
		 * Canvas point to this view's coordinates; results are truncated to int.
		 */
		public Point fromSignView(Point pt) {
			Matrix matrix = getUnmapMatrix();

			float[] pts = {pt.x, pt.y};
			matrix.mapPoints(pts);

			return new Point((int) pts[0], (int) pts[1]);
		}

		/**
		 * Applies the canvas matrix, then subtracts the parent's scroll and half the size
		 * difference. The difference is halved in integer arithmetic before Math.floor sees it: a
		 * 1001 px canvas in an 800 px parent gives 100.
		 */
		private Matrix getUnmapMatrix() {
			SignView signView = drawView.getSignView();
			Matrix matrix = new Matrix(signView.getMatrix());
			View scrollView = drawView.getScrollView();
			int scrollX = scrollView.getScrollX();
			int scrollY = scrollView.getScrollY();
			matrix.postTranslate(-scrollX, -scrollY);
			matrix.postTranslate(
					-(int) Math.floor((signView.getWidth() - scrollView.getWidth()) / 2),
					-(int) Math.floor((signView.getHeight() - scrollView.getHeight()) / 2));
			return matrix;
		}

		public Rect fromSignView(RectF selectionRect) {
			RectF rect = new RectF();
			Matrix matrix = getUnmapMatrix();
			matrix.mapRect(rect, selectionRect);
			return new Rect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);

		}


		/**
		 * This view's coordinates to a canvas point; the inverse of fromSignView.
		 */
		public Point toSignView(Point point) {
			Matrix matrix = getMapMatrix();

			float[] pts = {point.x, point.y};
			matrix.mapPoints(pts);

			return new Point((int) pts[0], (int) pts[1]);
		}

		/**
		 * Pre-translating makes the scroll and centring shifts apply to the point before the
		 * inverted canvas matrix. When the canvas matrix cannot be inverted, result stays the
		 * identity.
		 */
		private Matrix getMapMatrix() {
			Matrix result = new Matrix();
			SignView signView = drawView.getSignView();
			Matrix matrix = signView.getMatrix();
			matrix.invert(result);
			View scrollView = drawView.getScrollView();
			result.preTranslate(scrollView.getScrollX(), scrollView.getScrollY());
			result.preTranslate(
					(int) Math.floor((signView.getWidth() - scrollView.getWidth()) / 2),
					(int) Math.floor((signView.getHeight() - scrollView.getHeight()) / 2));
			return result;
		}
	}

	/**
	 * Always hides the overlay and both bars; returns true only when an open text edit was
	 * committed, so the caller knows back was consumed.
	 */
	public boolean onBackPressed() {
		boolean handled = false;
		hideEditOverlay();
		showSizeBar(false);
		showToolBar(false);
		if (textEditView != null) {
			finishTextEditing();
			handled = true;
		}
		return handled;
	}

	public boolean hasChanges() {
		return signView.getHasChanges();
	}
}
