/*
 * Draws four stacked full-size layers over a page: a play indicator, a laser pointer icon, a host
 * for text-tag bubbles and a movable text input box. The public methods forward to those layers,
 * each guarded against a missing child. As the audio playback callback and the SVG tap callback,
 * it links SVG taps to the shared AudioPlayerController singleton. Tapping an audio tag stores the
 * event as the controller's payload, registers this view and starts playback. The start and stop
 * callbacks then compare the playback id with that payload to show or hide the indicator. Tapping
 * a text tag opens a bubble popup anchored on the tapped element.
 */
package com.belrazo.binder.page;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgAudioElement;
import com.am.svg.SvgElement;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.service.AudioPlayerController;
import com.belrazo.binder.service.AudioPlayerService;
import com.belrazo.binder.util.Size;
import com.belrazo.binder.widget.BubbleWindow;

import java.io.File;

public class AnnotationLayerView extends FrameLayout implements AudioPlayerService.PlaybackCallback,
		SvgCanvasView.SvgEventCallback {
	/**
	 * Marker placed over an audio element while its clip plays; it is sized and positioned in
	 * onPlayStarted.
	 */
	private PlayIndicatorView drawingView;
	private MovableIconView laserPointer;
	/**
	 * Not drawn itself: it is resized to a text tag's bounds so the bubble popup has an anchor at
	 * the tapped element.
	 */
	private MovableIconView bubbleView;
	private TextInputBox textWindow;

	public AnnotationLayerView(Context context) {
		super(context);

		// FrameLayout stacks children in the order they are added, so the text window, added last,
		// sits above the bubble host, the laser pointer and the play indicator.
		initDrawingView();
		initLaserPointer();
		initBubbleView();
        initTextWindow();
	}

    private void initTextWindow() {
        this.textWindow = new TextInputBox(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        super.addView(textWindow, lp);
    }

	private void initBubbleView() {
		this.bubbleView = new MovableIconView(getContext());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		super.addView(bubbleView, lp);
	}

	private void initLaserPointer() {
		laserPointer = new MovableIconView(getContext());
		laserPointer.setIconResId(R.drawable.annotation_laserpointer);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		super.addView(laserPointer, lp);
	}

	private void initDrawingView() {
		drawingView = new PlayIndicatorView(getContext());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		super.addView(drawingView, lp);
	}
	
	/**
	 * Takes the point the pointer should mark and centres the icon on it. For a 40x40 icon at
	 * (100, 100), the icon is placed at (80, 80). While the icon size is still unknown (null), the
	 * pointer is not moved.
	 */
	public void moveLaserPointer(int x, int y) {
		if (laserPointer != null) {
			Size originalIconSize = laserPointer.getOriginalIconSize();
			if (originalIconSize != null) {
				x = x - (int) originalIconSize.width / 2;
				y = y - (int) originalIconSize.height / 2;
				laserPointer.setPosition(x, y);
			}
		}
	}

    public void setTextWindowBounds(Rect rect) {
        if (textWindow != null) {
            textWindow.setBounds(rect);
        }
    }

    public void moveTextWindow(int x, int y) {
        if (textWindow != null) {
            textWindow.moveTo(x, y);
        }
    }

    /**
     * Returns the box's edges from its last layout pass, or an empty rect when there is no text
     * window.
     */
    public Rect getTextWindowBounds() {
        if (textWindow != null) {
            return textWindow.getEditBounds();
        }

        return new Rect();
    }
	
	public void showLaserPointer() {
		if (laserPointer != null) {
			laserPointer.reapplyPosition();
		}
	}
	
	public void hideLaserPointer() {
		if (laserPointer != null) {
			laserPointer.hide();
		}
	}
	
	public void setScale(float scale) {
		if (laserPointer != null) {
			laserPointer.setScale(scale);
		}
		if (drawingView != null) {
			drawingView.setScale(scale);
		}
		if (bubbleView != null) {
			bubbleView.setScale(scale);
		}

        if (null != textWindow) {
            textWindow.setScale(scale);
        }
	}
	
	public void showDrawing() {
		if (drawingView != null) {
			drawingView.initView();
		}
	}

    public void showTextWindow() {
        if (null != textWindow) {
            textWindow.focusInput();
        }
    }

    public void hideTextWindow() {
        if (null != textWindow) {
            textWindow.unfocusInput();
        }
    }

    public void closeTextWindow() {
        if (null != textWindow) {
            textWindow.hide();
        }
    }

    public void clearTextWindow() {
        if (null != textWindow) {
            textWindow.clearText();
        }
    }

    public boolean isTextWindowShowing() {
        if (null != textWindow) {
            return textWindow.isShowing();
        }

        return false;
    }

    /**
     * With no text window this reports false, so every point counts as inside.
     */
    public boolean isOutsideTextWindow(int x, int y) {
        if (null != textWindow) {
            return textWindow.isOutsideEditBounds(x, y);
        }

        return false;
    }

    public void setText(String text) {
        if (null != textWindow) {
            textWindow.setText(text);
        }
    }

    public String getText() {
        if (null != textWindow) {
            return textWindow.getText();
        }

        return "";
    }

    /**
     * The 10.0f fallback is used only when there is no text window. Otherwise the value is the
     * edit field's current text size.
     */
    public float getFontSize() {
        if (null != textWindow) {
            return textWindow.getFontSize();
        }

        return 10.0f;
    }

    public void setOnTextWindowEventListener(TextInputBox.TextWindowListener listener) {
        if (null != textWindow) {
            textWindow.setOnEventListener(listener);
        }
    }
	
	/**
	 * Only a BasePageView parent converts the point. With any other parent, or none, the call does
	 * nothing.
	 */
	void notifyPointMoved(Point point) {
		ViewParent parent = super.getParent();
		if (parent instanceof BasePageView) {
			((BasePageView) parent).toDisplayPoint(point);
		}
	}
	
	/**
	 * Reacts only when the controller's payload is an SVG event whose handled element, turned into
	 * a string, equals the playback uri. onAudioTagTapped passes that same string form as the id
	 * to play2, so only clips started from a tap in this layer light the indicator.
	 */
	@Override
	public void onPlayStarted(String uri) {
		// Start playing
        Object item = AudioPlayerController.getInstance().getPayload();
        if (item != null && item instanceof SvgElement.SVGEvent) {
        	SvgElement.SVGEvent svgItem = (SvgElement.SVGEvent)item;
        	if (!TextUtils.equals(uri, "" + svgItem.handledSvg)) {
        		return;
        	}
        	
        	SvgElement elem = svgItem.sourceSvg;
        	if (elem != null) {
        		RectF rect = elem.getBounds();
        		Point point = new Point();
        		// The centre of the source element's bounds, truncated to ints, is where the
        		// indicator is centred.
        		point.set((int)rect.centerX(), (int)rect.centerY());

                if (drawingView != null) {
                    float scale = 0.4f;
                    Size size = new Size();
                    drawingView.measureImage(size);
                    // The indicator is a square. If the element is wider than the indicator image,
                    // the image's own width is used; otherwise 40% of it. With a 100px image, a
                    // 150px-wide element gives 100 and an 80px-wide element gives 40. The square
                    // is then centred on the element's centre.
                    int width = (int) rect.width() > (int) size.width ? (int) size.width
                        : (int) (size.width * scale);
                    drawingView.setOriginalSize(width, width);
                    drawingView.setPosition(point.x - width / 2, point.y - width / 2);
                }
        		this.showDrawing();
        	}
        }
	}

	@Override
	public void onPlayStopped(String uri) {
        // Stop playing
        if (drawingView != null) {
        	// The indicator is hidden for every stop, even one for a different clip. The callback
        	// is cleared only when the stop matches the current payload.
        	drawingView.hide();
        }
        Object item = AudioPlayerController.getInstance().getPayload();
        if (item != null && item instanceof SvgElement.SVGEvent) {
        	SvgElement.SVGEvent svgItem = (SvgElement.SVGEvent)item;
        	if (!TextUtils.equals(uri, "" + svgItem.handledSvg)) {
        		return;
        	}
        	AudioPlayerController.getInstance().setPlaybackCallback(null);
        }
	}
	
	/**
	 * Payload and callback are stored before any path checks, so they stay set even when no
	 * playable file is found and the method returns early.
	 */
	@Override
	public void onAudioTagTapped(final SvgElement.SVGEvent svgItem) {
		SvgElement elem = svgItem.handledSvg;
		if (!(elem instanceof SvgAudioElement)) {
			return;
		}

		SvgAudioElement item = (SvgAudioElement) elem;

        AudioPlayerController.getInstance().setPayload(svgItem);
        AudioPlayerController.getInstance().setPlaybackCallback(AnnotationLayerView.this);
        
        String audioPath = item.getLocalLink();
        if (audioPath != null && audioPath.length() != 0) {
            File audioFile = null;
            if (audioPath != null && audioPath.length() > 0) {
                audioFile = new File(audioPath);
            }
            // When the local link points to a missing file, the page's bundled resource for the
            // element's href is used instead, if the page has one.
            if (!audioFile.exists() && svgItem.sourceSvg.getPageElement().hasResource(item.getHref())) {
                audioPath = svgItem.sourceSvg.getPageElement().getResourcePath(item.getHref());
            }
            if (audioPath == null || audioPath.length() == 0) {
                return;
            }
        } else {
            return;
        }
		// Final check on the chosen path, which may be the resource path or the original local
		// link; nothing plays unless that file exists.
		if (!new File(audioPath).exists()) {
			// The file is not found.
			return;
		}
		AudioPlayerController.getInstance().play2(ApplicationDelegate.getContext(), audioPath, ""
		        + item);
	}
	
	@Override
	public void onTextTagTapped(final SvgElement.SVGEvent svgItem) {
		// Display text annotation content
		SvgElement elem = svgItem.sourceSvg;
		if (elem == null) {
			return;
		}
		// The bubble host takes the text element's size and top-left corner so the popup is
		// anchored over the tapped element.
		RectF rect = elem.getBounds();
		if (bubbleView != null) {
			bubbleView.setOriginalSize((int)rect.width(), (int)rect.height());
			bubbleView.setPosition((int)rect.left, (int)rect.top);
		}
		
		String text = null;
        SVGTextareaElement textElem = null;
		// Only the first SVGTextareaElement child is shown.
		for (SvgElement element : elem.getChildrens()) {
			if (element instanceof SVGTextareaElement) {
                textElem = (SVGTextareaElement) element;
				text = textElem.getContents();
                break;
			}
		}

		// Nothing is shown when no textarea child exists or its contents are empty. The host
		// resized above stays as it is until a bubble is dismissed.
		if (!TextUtils.isEmpty(text)) {
			final BubbleWindow bubble = new BubbleWindow(R.layout.bubble_text_tag, bubbleView.getMovableView());
			bubble.setOnDismissListener(new PopupWindow.OnDismissListener() {
				
				@Override
				public void onDismiss() {
					// Hiding the anchor when the popup is dismissed keeps the invisible host out
					// of the way until the next text tag tap.
					if (bubbleView != null) {
		                bubbleView.hide();
				    }
				}
			});
			
			TextView content = (TextView) bubble.getContentView().findViewById(R.id.text);
			content.setText(text);

            if (null != textElem) {
                // TextView.setTextSize(float) reads the value in scaled pixels, so the element's
                // weight is used as an sp size.
                content.setTextSize(textElem.getWeight());
                if (textElem.isBold() && textElem.isItalic()) {
                    content.setTypeface(null, Typeface.BOLD_ITALIC);
                } else if (textElem.isBold()) {
                    content.setTypeface(null, Typeface.BOLD);
                } else if (textElem.isItalic()) {
                    content.setTypeface(null, Typeface.ITALIC);
                } else {
                    content.setTypeface(null, Typeface.NORMAL);
                }

                content.setGravity(toGravity(textElem));
                content.setTextColor(textElem.getFillColor());
            }


			// Showing is deferred with post so it runs after the current message, once the
			// anchor's new size and position have been applied.
			super.post(new Runnable() {
			    
				@Override
				public void run() {
					bubble.show();
				}
			});
		}
	}

    /**
     * Maps the textarea align attribute, ignoring case, to a gravity. "start", "center", "right"
     * and "end" map to their gravities. A null element, a null align, "left" or any other value
     * give LEFT.
     */
    private int toGravity(SVGTextareaElement svgElement) {
        if (svgElement == null || svgElement.getAlign() == null) {
            return Gravity.LEFT;
        }

        if ("start".equalsIgnoreCase(svgElement.getAlign())) {
            return Gravity.START;
        } else if ("center".equalsIgnoreCase(svgElement.getAlign())) {
            return Gravity.CENTER;
        } else if ("right".equalsIgnoreCase(svgElement.getAlign())) {
            return Gravity.RIGHT;
        } else if ("end".equalsIgnoreCase(svgElement.getAlign())) {
            return Gravity.END;
        } else {
            return Gravity.LEFT;
        }
    }
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Each layer is laid out over the whole area in this view's own coordinates, so the size
		// is right-left by bottom-top and the origin is 0,0.
		super.onLayout(changed, left, top, right, bottom);
		if (drawingView != null) {
			drawingView.layout(0, 0, right - left, bottom - top);
		}
		if (laserPointer != null) {
			laserPointer.layout(0, 0, right - left, bottom - top);
		}
		
		if (bubbleView != null) {
			bubbleView.layout(0, 0, right - left, bottom - top);
		}

        if (null != textWindow) {
            textWindow.layout(0, 0, right - left, bottom - top);
        }
	}
}
