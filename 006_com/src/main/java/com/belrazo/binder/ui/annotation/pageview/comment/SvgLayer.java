/*
 * An Android View that keeps annotation elements in model coordinates and draws screen-space
 * copies of them. onMatrixChanged takes the scale and translation from the page's display matrix.
 * onDraw, findElementAt and getElementById copy each element, scale the copy and move it by that
 * translation. Adds, updates, hides and removes change the element list and are also sent to the
 * model through the AnnotationApi given to setModelCallback, with callbacks that put the list back
 * on failure. Undo actions are pushed while the undo manager's enabled flag is false, and
 * setModelCallback and setSelectCallback must be called before edits or taps reach those objects.
 */
package com.belrazo.binder.ui.annotation.pageview.comment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.todo.AnnotationListener;
import com.belrazo.binder.todo.ResourceLoader;
import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.pageview.callback.AnnotationApi;
import com.belrazo.binder.ui.annotation.pageview.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.tool.ToolFactory;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.annotation.pageview.undo.AnnotationLayer;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoRedoManager;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoableAction;
import com.belrazo.core.audio.AudioPlayer;
import com.belrazo.util.Log;
import com.syvilor.element.ArrowElement;
import com.syvilor.element.AudioBubbleElement;
import com.syvilor.element.AudioElement;
import com.syvilor.element.ElementList;
import com.syvilor.element.GroupElement;
import com.syvilor.element.ImageElement;
import com.syvilor.element.ImageElement2;
import com.syvilor.element.SvgElement;
import com.syvilor.element.SvgPath;
import com.syvilor.element.TextElement2;
import com.syvilor.element.parser.SvgParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A SvgLayer layer that draws a list of {@link com.syvilor.element.SvgElement}
 */
public final class SvgLayer extends View
        implements AnnotationListener, Layer.OnMatrixChangedListener, AnnotationLayer
{

	private static final String TAG = "SvgLayer";

	/**
	 * Source elements in model coordinates, in draw order; findElementAt treats the last index as
	 * topmost, and SvgUpdateCallback writes into this list directly.
	 */
	ElementList elements = new ElementList();
	/**
	 * Receives the copy an image or audio bubble tap lands on in onTap, and the action-done
	 * signal; must be set before such a tap happens.
	 */
	SelectCallback selectCallback;

	private PageControl pageControl;
	private AnnotationApi modelCallback;

	/**
	 * Last matrix passed to onMatrixChanged; the scale, translation and inverse fields below are
	 * all read from it there.
	 */
	private Matrix displayMatrix;
	// store the elements currently displayed on the screen
	private List<SvgElement> displayElements = new CopyOnWriteArrayList<SvgElement>();
	// store the cache that map element id to cache SvgElement for fast lookup
	private Map<String, SvgElement> displayCache = new HashMap<String, SvgElement>();

	/**
	 * Only the MSCALE_X entry of the display matrix is read, and this one value is passed to every
	 * scale call.
	 */
	private float scale;
	/**
	 * The inverse values come from the inverted display matrix and are used only by unapplyMatrix
	 * to map a screen copy back to model coordinates.
	 */
	private float inverseScale;
	private float translateX;
	private float translateY;
	private float inverseTranslateX;
	private float inverseTranslateY;
	private Context context;
	/**
	 * Maps the SVG text of each element added through addElement to its id. If addSvgElement later
	 * receives the same text under another id, the old element is dropped locally and undo entries
	 * are moved to the new id.
	 */
	private Map<String, String> tagToId = new HashMap<>();

	public SvgLayer(Context context)
	{
		super(context);
		// Kept for the AudioPlayer lookups in the tap and detach handlers.
		this.context = context;
		context.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Scale, scroll and rotate gestures are not consumed here; the layer follows the page only
	 * through onMatrixChanged.
	 */
	@Override
	public final boolean onScale(float scaleFactor, float focusX, float focusY, float deltaFactor)
	{
		return false;
	}

	@Override
	public final boolean onScroll(float distanceX, float distanceY)
	{
		return false;
	}

	@Override
	public final boolean onTap(float x, float y)
	{
		// Hit-tests the screen copies, so x and y are view coordinates. The first matching copy in
		// displayElements wins, in the order copies were first drawn. A copy is selectable only if
		// its source element is still visible and it is an image or an audio bubble.
		for (SvgElement ele : displayElements)
		{
			if (isDrawable(ele) && ele.contains(x, y) && (ele.getAnnotationType() == AnnotationType.Image
					|| ele.getAnnotationType() == AnnotationType.AudioBubble))
			{
				selectCallback.setElement(ele);
				return true;
			}
		}
		return false;
	}

	@Override
	public final boolean onRotate(int rotation)
	{
		return false;
	}

	@Override
	public final boolean onSingleTapConfirmed(float x, float y)
	{
		// check if tap on audio trigger
		AudioBubbleElement audioBubble = (AudioBubbleElement) findElementAt(x, y, AnnotationType.AudioBubble);
		if (audioBubble != null)
		{
			RectF bounds = audioBubble.getBounds();

			// play the audio
			AudioElement audioTag = (AudioElement) audioBubble.findChild(AudioElement.class);
			// Playback needs an AudioElement child whose path names an existing file; without one
			// the tap falls through and the method returns false.
			if (audioTag != null && audioTag.getPath() != null && new File(audioTag.getPath()).exists())
			{
				// A tap while audio is playing only stops playback and does not start this
				// bubble's clip.
				if (AudioPlayer.getInstance(context).isPlaying())
				{
					AudioPlayer.getInstance(context).stop();
					return true;
				}

				try
				{
					AudioPlayer.getInstance(context).setListener(new AudioPlayer.Listener()
					{
					});
					AudioPlayer.getInstance(context).play(audioTag.getPath());
				} catch (IllegalStateException e)
				{
					Log.e(TAG, "onSingleTapConfirmed", e);
				}
				// Returns true even when play threw IllegalStateException, which is only logged.
				return true;
			}

			TextElement2 textTag = (TextElement2) audioBubble.findChild(TextElement2.class);
			if (textTag != null)
			{
				BubbleTagData data = audioBubble.computeBounds();
				if (!data.isBubble && !data.isVoice)
				{
					bounds.centerX();
					bounds.centerY();
					textTag.getFillColor();
					textTag.getStrokeColor();
					data.getContent();
				}
			}
		}
		return false;
	}

	@Override
	public final void pauseInteraction()
	{
		elements.propagateCache(true);
	}

	@Override
	public final void resumeInteraction()
	{
		elements.propagateCache(false);
	}

	/**
	 * Fills the nine-entry row-major array that Matrix.MSCALE_X, MTRANS_X and MTRANS_Y index into.
	 */
	private static float[] getMatrixValues(Matrix matrix)
	{
		float[] values = new float[9];
		matrix.getValues(values);
		return values;
	}

	@Override
	public final void onViewSizeChanged(float width, float height)
	{
	}

	@Override
	protected final void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Each visible element gets one screen copy keyed by its unique id. The first frame
		// creates the copy and registers it in displayCache and displayElements. Later frames
		// refresh it with copyFrom, then scale and move it again.
		for (SvgElement svgElement : elements.getElements())
		{
			// Hidden elements are skipped, but their earlier copies stay in displayElements, which
			// is why onTap and findElementsInRect check isDrawable.
			if (svgElement.isVisible())
			{
				if (!displayCache.containsKey(svgElement.getUniqueId()))
				{
					SvgElement copy = svgElement.copy();
					copy.scale(scale);
					copy.moveLimited(translateX, translateY, false);
					copy.draw(canvas);

					displayCache.put(svgElement.getUniqueId(), copy);
					displayElements.add(copy);
				} else
				{
					SvgElement geometry = displayCache.get(svgElement.getUniqueId());
					// Resets the copy from the source first, otherwise scale would compound on
					// every frame.
					geometry.copyFrom(svgElement);
					geometry.scale(scale);
					geometry.moveLimited(translateX, translateY, false);
					geometry.draw(canvas);
				}
			}
		}
	}

	/**
	 * If the element is already in the list, it replaces the old one and is updated in the model;
	 * otherwise it is appended and saved. Each path wraps the caller's callback in a handler that
	 * restores or hides the element when the model call fails.
	 */
	public final void addElement(final SvgElement svgElement, final ResourceLoader.LoadCallback<Void> callback)
	{
		Log.i(TAG, "addSvg() called with: svgElement = {}, callback = {}", svgElement, callback);

		if (ToolFactory.isShapeType(svgElement.getOrder()))
		{
			AnnotationManager.getInstance();
			svgElement.getUniqueId();
			svgElement.isTransformable();
		}

		// For transformable elements of order 70 or 60, the cast assumes an ImageElement2, and its
		// original is restored before the element is saved.
		if (svgElement.isTransformable()
				&& (svgElement.getOrder() == 70
				|| svgElement.getOrder() == 60))
		{
			((ImageElement2) svgElement).restoreOriginal();
		}

		// indexOf compares with equals, so an element counts as existing when an equal one is
		// listed, not only the same instance.
		final int pos = elements.getElements().indexOf(svgElement);
		ResourceLoader.LoadCallback<Void> l_Callback;
		if (pos != -1)
		{
			// The old element is copied before set replaces it, so SvgUpdateCallback can put that
			// copy back at pos if the update fails.
			final SvgElement oldSvgElement = elements.getElements().get(pos).copy();
			l_Callback = new SvgUpdateCallback(this, callback, pos, oldSvgElement);
			elements.getElements().set(pos, svgElement);
			// Unhides the replacement; while recording, hideElement also pushes an undo action
			// with code 4.
			hideElement(svgElement.getUniqueId(), false);

			// Editable elements send the link ids and resource paths collected from their
			// children; other elements send null for both lists.
			if (svgElement.isEditable())
			{
				ArrayList<String> linkIds = new ArrayList<>();
				ArrayList<String> resources = new ArrayList<>();
				svgElement.collectNamesAndPaths(linkIds, resources);
				modelCallback.updateAnnotation(svgElement.getUniqueId(),
						svgElement.toSvg(), svgElement.getOrder(), linkIds, resources,
						l_Callback);
			} else
			{
				modelCallback.updateAnnotation(svgElement.getUniqueId(),
						svgElement.toSvg(), svgElement.getOrder(), null, null, l_Callback);
			}

			invalidate();
		} else
		{
			elements.addElement(svgElement);
			String svg = svgElement.toSvg();
			// Keyed by the exact SVG text, so addSvgElement can spot this element when the same
			// text arrives with a different id.
			tagToId.put(svg, svgElement.getUniqueId());

			if (!UndoRedoManager.getInstance().enabled)
			{
				UndoRedoManager.getInstance()
						.pushUndo(new UndoableAction(this, 0, svgElement.copy(), svgElement.copy()));
			}

			l_Callback = new SvgCreateCallback(this, callback, svgElement);
			if (svgElement.isEditable())
			{
				ArrayList<String> linkIds = new ArrayList<>();
				ArrayList<String> resources = new ArrayList<>();
				svgElement.collectNamesAndPaths(linkIds, resources);
				modelCallback.saveAnnotation(svgElement.getUniqueId(),
						svg, svgElement.getOrder(), linkIds, resources, l_Callback);
			} else
			{
				modelCallback.saveAnnotation(svgElement.getUniqueId(),
						svg, svgElement.getOrder(), null, null, l_Callback);
			}
			invalidate();
		}
	}

	/**
	 * Batch update: only elements already in the list, found by indexOf, are replaced, and the
	 * rest are ignored. No callback is passed to updateAnnotation, so nothing here reacts to a
	 * failed update. All replaced elements are then unhidden by one hideElements call, which
	 * pushes a single undo action.
	 */
	public final void addElements(List<SvgElement> svgElements)
	{
		Log.d(TAG, "addSvg() called with: svgElements = [" + svgElements + "]");
		List<String> ids = new ArrayList<>();
		final List<SvgElement> list = new ArrayList<>();
		for (SvgElement element : svgElements)
		{
			final int pos = elements.getElements().indexOf(element);
			if (pos != -1)
			{
				elements.getElements().set(pos, element);
				ids.add(element.getUniqueId());
				list.add(element);
			}
		}

		for (SvgElement svgElement : list)
		{
			if (svgElement.isEditable())
			{
				ArrayList<String> linkIds = new ArrayList<>();
				ArrayList<String> resources = new ArrayList<>();
				svgElement.collectNamesAndPaths(linkIds, resources);

				modelCallback.updateAnnotation(svgElement.getUniqueId(),
						svgElement.toSvg(), svgElement.getOrder(),
						linkIds, resources, null);
			} else
			{
				modelCallback.updateAnnotation(svgElement.getUniqueId(),
						svgElement.toSvg(), svgElement.getOrder(),
						null, null, null);
			}
		}

		hideElements(ids, false);
	}

	/**
	 * Parses SVG text received with an id and a display type and appends the resulting elements.
	 * Returns true when tagToId already held this SVG text.
	 */
	public final boolean addSvgElement(String id, int showAsType, String svg)
	{
		Log.d(TAG, "addSvg() called with: uniqueId = [" + id + "], elementType = [" + showAsType + "], svgTag = [" + svg + "]");
		boolean hasDuplicatedSvg = false;
		if (tagToId.containsKey(svg))
		{
			String oldId = tagToId.get(svg);
			Log.d(TAG, "Detect svg uniqueId changed from " + oldId + " to " + id);
			// The old element is removed only locally (fromModel true), so no delete goes to the
			// model and no undo action is pushed.
			removeElementFromView(oldId, true);

			UndoRedoManager.getInstance().replaceId(oldId, id);

			tagToId.remove(svg);
			hasDuplicatedSvg = true;
		}
		try
		{

			ElementList parsed = SvgParser.parse(svg);
			for (SvgElement element : parsed.getElements())
			{
				// Groups whose element id starts with one of the audio or text tag prefixes become
				// audio bubbles before the type conversions below.
				if (element instanceof GroupElement && !TextUtils.isEmpty(element.getElementId())&&(element.getElementId().startsWith("audioBubble")||
						element.getElementId().startsWith("audioTag")||
						element.getElementId().startsWith("textTag")))
				{
					element = ((GroupElement) element).createAudioBubble();
				}

				// showAsType selects at most one conversion. Each cast assumes the parser returned
				// the matching class: ImageElement2 for 30, 60, 70 and 100, SvgPath for 10, and
				// TextElement2 for 80 and 90. A ClassCastException is not among the exceptions
				// caught below.
				if (showAsType == 30)
				{
					ImageElement2 imageElement2 = (ImageElement2) element;
					ImageElement imageElement = new ImageElement();
					imageElement.copyFrom(imageElement2);
					element = imageElement;
				}

				if (showAsType == 10)
				{
					SvgPath path = (SvgPath) element;
					ArrowElement arrowElement = new ArrowElement();
					arrowElement.copyFrom(path);
					element = arrowElement;
				}

				if (showAsType == 60)
					element = ((ImageElement2) element).toSignatureElement();

				if (showAsType == 70)
					element = ((ImageElement2) element).toInitialsElement();

				if (showAsType == 100)
					element = ((ImageElement2) element).toCheckboxElement();

				if (showAsType == 80)
					element = ((TextElement2) element).toSignDateElement();

				if (showAsType == 90)
					element = ((TextElement2) element).toSignTextElement();

				// Every element parsed from one SVG string receives the same id.
				element.setUniqueId(id);
				elements.addElement(element);

				element.resolveChildren(modelCallback);
				// Redraws once child resources finish loading; load errors are ignored.
				element.setLoadCallback(new ResourceLoader.LoadCallback<Void>() {

					@Override
					public void onSuccess(Void r) {
						invalidate();
					}

					@Override
					public void onError(int errCode, String errMsg) {

					}
				});
			}
		} catch (XmlPullParserException e)
		{
			Log.e(TAG, "addSvg", e);
		} catch (IOException e)
		{
			Log.e(TAG, "addSvg", e);
		}

		return hasDuplicatedSvg;
	}

	public final void removeElement(String id)
	{
		Log.d(TAG, "removeSvg() called with: id = [" + id + "]");
		removeElementFromView(id, false);
	}

	/**
	 * True when the element behind a screen-space copy is currently visible.
	 */
	private boolean isDrawable(SvgElement displayElement)
	{
		SvgElement element = findElementById(elements.getElements(), displayElement.getUniqueId());
		return element != null && element.isVisible();
	}

	/**
	 * Linear search by unique id; a null or empty id returns null without scanning.
	 */
	private static SvgElement findElementById(List<SvgElement> onlyList, String id)
	{
		if (TextUtils.isEmpty(id))
		{
			return null;
		}

		for (SvgElement element : onlyList)
		{
			if (id.equals(element.getUniqueId()))
			{
				return element;
			}
		}
		return null;
	}

	/**
	 * fromModel true means only the local list and the screen cache are changed. With false, the
	 * model is asked to delete the element and, while recording, an undo action with code 1 is
	 * pushed.
	 */
	public final void removeElementFromView(String id, boolean fromModel)
	{
		Log.d(TAG, "removeSvg() called with: id = [" + id + "], isFromModel = [" + fromModel + "]");
		if (elements != null)
		{
			final SvgElement toRemove = findElementById(elements.getElements(), id);
			if (toRemove != null)
			{
				final int pos = elements.getElements().indexOf(toRemove);
				elements.getElements().remove(toRemove);

				if (!fromModel)
				{
					modelCallback.deletePage(id, toRemove.getOrder(), new ResourceLoader.LoadCallback() {
						@Override
						public void onSuccess(Object o) {
							notifyActionDone();
						}

						@Override
						public void onError(int errCode, String errMsg) {
							notifyActionDone();
							if (pos != -1 && errCode != 404)
							{
								// add back if failed to delete from model
								try
								{
									// add at pos throws if the list has since become shorter than
									// pos; the catch only prints the stack trace.
									elements.getElements().add(pos, toRemove); // add at original position
									hideElement(toRemove.getUniqueId(), false);
									invalidate();
								} catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
					});
				}

				if (!UndoRedoManager.getInstance().enabled
						&& !fromModel)
				{
					UndoRedoManager.getInstance()
							.pushUndo(new UndoableAction(this, 1, toRemove, toRemove));
				}
			}
		}

		// Screen copies are dropped even when the id was not in the element list, so a later
		// onDraw builds a fresh copy for any element with this id.
		final SvgElement displayElement = findElementById(displayElements, id);
		if (displayElement != null)
		{
			displayElements.remove(displayElement);
		}

		displayCache.remove(id);

		invalidate();
	}

	/**
	 * Changes only the first element with this id. While recording, it pushes action 3 when hiding
	 * and 4 when showing. An unknown id still causes a redraw.
	 */
	public final void hideElement(String id, boolean hidden)
	{
		Log.d(TAG, "hideSvg() called with: id = [" + id + "], hidden = [" + hidden + "]");
		for (SvgElement element : elements.getElements())
		{
			if (element.getUniqueId().equals(id))
			{
				element.setHidden(hidden);

				if (!UndoRedoManager.getInstance().enabled)
				{
					int action = hidden
							? 3 : 4;
					UndoRedoManager.getInstance()
							.pushUndo(new UndoableAction(this, action,
									element, element));
				}
				break;
			}
		}
		invalidate();
	}

	/**
	 * Unhides every element whose id is in ids. While recording, it pushes one undo action for the
	 * whole matched list, even if that list is empty.
	 */
	private void hideElements(List<String> ids, boolean hidden)
	{
		Log.d(TAG, "hideSvg() called with: ids = [" + ids + "], hidden = [" + false + "]");

		final List<SvgElement> list = new ArrayList<>(ids.size());
		for (SvgElement element : elements.getElements())
		{
			if (ids.contains(element.getUniqueId()))
			{
				list.add(element);
				element.setHidden(false);
			}
		}

		if (!UndoRedoManager.getInstance().enabled)
		{
			UndoRedoManager.getInstance()
					.pushUndo(new UndoableAction(this, 4,
							list, list));
		}
		invalidate();
	}

	/**
	 * Hit-tests freshly scaled and moved copies from the last index down and returns that copy,
	 * not the list entry.
	 */
	public final SvgElement findElementAt(float x, float y, AnnotationType drawStyle)
	{
		// iterate through the elements from the topmost down
		for (int i = elements.getElements().size() - 1; i >= 0; i--)
		{
			SvgElement element = elements.getElements().get(i).copy();
			element.scale(scale);
			element.moveLimited(translateX, translateY, false);
			element.updatePath();
			if (element.contains(x, y))
			{
				// AudioBubble accepts only audio bubbles and Sign accepts only shape-type orders.
				// Any style other than Select or Eraser must also equal the element's annotation
				// type.
				if (drawStyle == AnnotationType.AudioBubble
						&& drawStyle != element.getAnnotationType())
				{
					continue;
				}

				if (drawStyle == AnnotationType.Sign
						&& !ToolFactory.isShapeType(element.getOrder()))
				{
					continue;
				}

				if (drawStyle == AnnotationType.Sign
						&& ToolFactory.isShapeType(element.getOrder()))
				{
					AnnotationManager.getInstance();
					if (0 == 2)
					{
						AnnotationManager.getInstance();
						continue;
					}
				}

				if (drawStyle != AnnotationType.Select && drawStyle != AnnotationType.Eraser
						&& drawStyle != element.getAnnotationType())
				{
					AnnotationManager.getInstance();
					if (0 != 1)
					{
						continue;
					}
				}
				return element;
			}
		}
		return null;
	}

	public final List<SvgElement> findElementsInRect(RectF rect, AnnotationType drawStyle)
	{
		// Only Select returns a list; every other style returns null rather than an empty list.
		if (drawStyle != AnnotationType.Select)
		{
			return null;
		}

		final List<SvgElement> sameTypeSvgElement = new ArrayList<SvgElement>();
		for (SvgElement element : displayElements)
		{
			if (!isDrawable(element))
			{
				continue;
			}
			element.updatePath();

			// Bounds come from the screen copies, so rect must be in view coordinates.
			RectF bounds = element.getBounds();
			if (bounds.intersect(rect))
			{
				sameTypeSvgElement.add(element.copy());
			}
		}
		return sameTypeSvgElement;
	}

	/**
	 * Changes selectedItem in place, mapping a screen copy back to model coordinates with the
	 * inverse scale and translation.
	 */
	public final void unapplyMatrix(SvgElement selectedItem)
	{
		Log.d(TAG, "unapplyMatrix() called with: svgElement = [" + selectedItem + "]");
		selectedItem.scale(inverseScale);
		selectedItem.moveLimited(inverseTranslateX, inverseTranslateY, false);
	}

	public final void setSelectCallback(SelectCallback callback)
	{
		selectCallback = callback;
	}

	public final void setPageControl(PageControl pageControl)
	{
		this.pageControl = pageControl;
	}

	public final void setModelCallback(AnnotationApi modelCallback)
	{
		this.modelCallback = modelCallback;
	}

	public final void removeElementFromModel(String oldId)
	{
		// Local-only removal for elements the model has already deleted; nothing is sent back to
		// the model and no undo action is pushed.
		removeElementFromView(oldId, true);
	}

	/**
	 * Returns a scaled and moved copy of the element with this id, or null; currId must not be
	 * null because equals is called on it.
	 */
	final public SvgElement getElementById(String currId)
	{
		for (SvgElement svgElement : elements.getElements())
		{
			if (currId.equals(svgElement.getUniqueId()))
			{
				SvgElement displayElement = svgElement.copy();
				displayElement.updatePath();
				Log.i("jdoe", "getElementById: original svg tag = " + displayElement.toSvg());
				Log.i("jdoe", "getElementById: scale = {}, tx = {}, ty = {}", scale, translateX, translateY);
				displayElement.scale(scale);
				displayElement.moveLimited(translateX, translateY, false);
				return displayElement;
			}
		}
		return null;
	}

	@Override
	public final void onMatrixChanged(Matrix matrix)
	{
		Log.d(TAG, "onDisplayMatrixChanged() called with: displayMatrix = [" + matrix + "]");
		displayMatrix = matrix;

		// Only the X scale and the translation are kept. Example: a matrix that scales both axes
		// by 2 and translates by (10, 4) gives scale 2. Its inverse maps x to 0.5x - 5, giving
		// inverseScale 0.5 and inverse translation (-5, -2).
		float[] displayValue = getMatrixValues(displayMatrix);
		scale = displayValue[Matrix.MSCALE_X];
		AnnotationManager.getInstance().setScale(scale);
		translateX = displayValue[Matrix.MTRANS_X];
		translateY = displayValue[Matrix.MTRANS_Y];

		Matrix inverseMatrix = new Matrix();
		if (displayMatrix != null)
		{
			displayMatrix.invert(inverseMatrix);

			float[] inverseValue = getMatrixValues(inverseMatrix);
			inverseScale = inverseValue[Matrix.MSCALE_X];
			inverseTranslateX = inverseValue[Matrix.MTRANS_X];
			inverseTranslateY = inverseValue[Matrix.MTRANS_Y];
		}
		invalidate();
	}

	@Override
	protected final void onAttachedToWindow()
	{
		super.onAttachedToWindow();

	}

	@Override
	protected final void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		// Stops playback only when one of the drawn copies is an audio bubble.
		boolean hasAudio = false;
		for (SvgElement el : displayElements)
		{
			if (el.getAnnotationType() == AnnotationType.AudioBubble)
			{
				hasAudio = true;
				break;
			}
		}

		if (hasAudio)
		{
			AudioPlayer.getInstance(context).stop();
		}
	}

	public final float getScale()
	{
		return scale;
	}

	/**
	 * Uses the last element with this id, since the loop does not break. It asks that element to
	 * resolve its children through the model and installs a SvgElementCallback to deliver the
	 * result. An unknown id leaves callback uncalled.
	 */
	public final void getElementValue(String id, ResourceLoader.LoadCallback<String> callback)
	{
		SvgElement svgElement = null;
		for (SvgElement element : elements.getElements())
		{
			if (id.equals(element.getUniqueId()))
			{
				svgElement = element;
			}
		}
		if (svgElement != null)
		{
			final SvgElement finalElement = svgElement;
			svgElement.resolveChildren(modelCallback);
			finalElement.setLoadCallback(new SvgElementCallback(this, callback, finalElement));
		}
	}

	// the mode checks are fixed values, so this returns before the select callback is notified
	void notifyActionDone()
	{
		AnnotationManager.getInstance();
		if (0 != 1)
		{
			AnnotationManager.getInstance();
			if (0 != 2)
			{
				AnnotationManager.getInstance();
				if (0 != 4)
				{
					return;
				}
			}
		}
		selectCallback.onActionDone();
	}
}
