package com.belrazo.binder.annot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.belrazo.binder.page.RotationGestureDetector;
import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgElement;
import com.am.svg.SvgImage;
import com.am.svg.parser.SvgParser;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The older client's page view: a text on a page is found as text by its tools and edited. */
@RunWith(RobolectricTestRunner.class)
public class TextAnnotationTest {

    @Test
    public void aParsedTextIsSelectedAsTextAndItsEditReachesThePage() throws Exception {
        SvgElement parsed = SvgParser.parse("<svg width=\"800\" height=\"600\"><textArea x=\"10\" y=\"20\" width=\"100\" height=\"30\""
                + " style=\"font-size:14px\">Agenda</textArea></svg>").getElements().get(0);
        BaseShape tool = AnnotationToolManager.getInstance().createToolFor(parsed);

        TextAnnotation text = (TextAnnotation) tool;
        assertEquals("Agenda", text.getText());
        assertEquals(14f, text.getStrokeWidth(), 0f);
        SelectAnnotation selection = new SelectAnnotation();
        selection.canConnectTo(text);
        assertTrue(selection.containsTextElement());

        text.setText("Budget");
        assertEquals("Budget", ((SVGTextareaElement) parsed).getContents());
    }

    @Test
    public void aTextAfterAClosedGroupStaysOnThePage() throws Exception {
        SvgImage page = SvgParser.parse("<svg width=\"800\" height=\"600\"><g><textArea x=\"0\" y=\"0\""
                + " width=\"50\" height=\"20\">Logo</textArea></g><textArea x=\"10\" y=\"20\" width=\"100\""
                + " height=\"30\">Agenda</textArea></svg>");

        assertEquals(2, page.getElements().size());
        assertEquals("Agenda", ((SVGTextareaElement) page.getElements().get(1)).getContents());
    }

    @Test
    public void aTextFilledWithAnOpaqueRgbaColourIsOpaque() throws Exception {
        SvgElement parsed = SvgParser.parse("<svg width=\"800\" height=\"600\"><textArea x=\"10\" y=\"20\" width=\"100\""
                + " height=\"30\" style=\"fill:rgba(255,0,0,1)\">Agenda</textArea></svg>").getElements().get(0);

        assertEquals(0xFFFF0000, (int) parsed.getFillColor());
    }

    @Test
    public void aNewTextIsExportedWithADecimalPointOnAGermanDevice() {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            TextAnnotation text = new TextAnnotation();
            text.setText("Agenda");
            assertTrue(text.toSvg(), text.toSvg().contains("stroke-opacity:1.000000;"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void aOneFingerMoveAfterACancelledPinchIsNoRotation() {
        AtomicInteger rotations = new AtomicInteger();
        RotationGestureDetector detector = new RotationGestureDetector(d -> rotations.incrementAndGet());
        detector.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1));
        detector.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2));
        detector.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 2));
        detector.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1));
        detector.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 1));
        assertEquals(0, rotations.get());
    }

    private static MotionEvent touch(int action, int fingers) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] places = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            places[i] = new MotionEvent.PointerCoords();
            places[i].x = 100 * (i + 1);
            places[i].y = 100;
        }
        return MotionEvent.obtain(0, 0, action, fingers, ids, places, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
