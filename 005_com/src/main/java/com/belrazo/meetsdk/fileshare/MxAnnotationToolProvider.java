/*
 * Declares an annotation tool provider that extends AnnotationToolProvider with its own wider tool
 * enum, stroke size and color queries, and undo and redo enablement. It also adds insertion of
 * images, signatures and audio bubbles, and actions on a selected element. A listener handed to
 * init declares callbacks whose names pair with most provider methods, such as addImage with
 * onTooImageAdded.
 */
package com.belrazo.meetsdk.fileshare;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.meetsdk.AnnotationToolProvider;

public interface MxAnnotationToolProvider extends AnnotationToolProvider {

    public void setAnnotationType(MxAnnotationType type);

    public MxAnnotationType getTool();

    public int getStrokeSize();

    public int getColor();

    public void setUndoEnable(boolean undoEnable) ;

    public void setRedoEnable(boolean redoEnable) ;

    public void addImage(String path);

    public void saveSignature();

    public void saveAudioBubble(BubbleTagData data);

    /**
     * Writes the position into the caller's array instead of returning it, so the caller must pass
     * an array large enough to hold it.
     */
    public void getLocationOnScreen(int[] position);

    public void bringSelectedElementToFront();

    public void editSelectedElement();

    public void deleteSelectedElement();

    public void doneSelectedElement();

    /**
     * Registers the listener whose callbacks are declared in OnMxToolEventListener below.
     */
    public void init(OnMxToolEventListener onMxToolEventListener);

    public void cleanup();

    /**
     * Wider than AnnotationToolType; only the values mapped in fromToolType can be reached
     * through the public setter.
     */
    public enum MxAnnotationType {
        None,
        Handwriting,
        Highlight,
        Arrow,
        Line,
        RoundRect,
        Ellipse,
        Eraser,
        LaserPointer,
        Select,
        Write,
        FilledRect,
        FilledEllipse,
        Text,
        Image,
        Signature,
        VoiceTag,
        TextTag,
        AudioBubble,
        Cut,
        UserPointer,
        ;
        /**
         * Maps each listed AnnotationToolType to the constant of the same name, and any unlisted
         * value falls to None. A null argument throws NullPointerException from the switch.
         */
        static MxAnnotationType fromToolType(AnnotationToolType type){
            switch (type) {
                case None:
                    return None;
                case Handwriting:
                    return Handwriting;
                case Highlight:
                    return Highlight;
                case Arrow:
                    return Arrow;
                case Line:
                    return Line;
                case RoundRect:
                    return RoundRect;
                case Eraser:
                    return Eraser;
                case LaserPointer:
                    return LaserPointer;
                case Ellipse:
                    return Ellipse;
                default:
                    return None;
            }
        }
    }

    /**
     * Only onToolChanged and onToolUndoRedoChanged receive the provider that raised them; the
     * other callbacks carry only the event data, or nothing.
     */
    public interface OnMxToolEventListener {
        public void onToolChanged(MxAnnotationToolProvider mxToolProvider, MxAnnotationType type);

        public void onToolUndoRedoChanged(MxAnnotationToolProvider mxToolProvider);

        public void onTooImageAdded(String path);

        public void onSaveSignature();

        public void onSaveAudioBubble(BubbleTagData data);

        /**
         * Mirrors the provider method of the same name and fills the passed array the same way.
         */
        public void getLocationOnScreen(int[] position);

        public void onBringSelectedElementToFront();

        public void onEditSelectedElement();

        public void onDeleteSelectedElement();

        public void onDoneSelectedElement();
    }
}
