package com.syvilor.element;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.belrazo.binder.ui.annotation.model.AnnotationType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Grouping Element
 */
public class GroupElement extends SvgElement{
	// rotation matrix parameters
	private float rotation = 0;
	protected PointF center = new PointF();

	// scaling is applied AFTER rotation.
	private float scale3 = 1.0f;

	private View view = null;


	/**
	 * Copy from another element.
	 *
	 * @param another
	 *          Another element instance, if NULL or not an instance of {@link GroupElement},
	 *          object remains unchanged
	 */
	@Override
	public final void copyFrom(SvgElement another){
		// A null or non-group argument returns before super.copyFrom, so a mismatched element
		// leaves this group completely unchanged.
		if (another == null || !(another instanceof GroupElement)) return;
		super.copyFrom(another);

		this.rotation = ((GroupElement)another).rotation;
		// The center gets its own PointF because getBounds writes into center in place; a shared
		// point would let one group's bounds query move the other's center.
		this.center = new PointF(((GroupElement)another).center.x,((GroupElement)another).center.y);
		this.scale3 = ((GroupElement)another).scale3;
		// The view is shared by reference, not duplicated.
		this.view = ((GroupElement) another).view;
	}

	/**
	 * Get Element Type
	 *
	 * @return Element Type:{@link ElementType#svgGroup}
	 * @see ElementType#svgGroup
	 */
	@Override
	public final ElementType getType(){
		return ElementType.svgGroup;
	}

	public final void setRotation(float rotation){
		this.rotation = rotation;
	}

	public final float getRotation(){
		return this.rotation;
	}

	public final void setCenter(PointF centerPt){
		// The given point is stored, not copied, so a later getBounds call writes the recomputed
		// center into the caller's PointF.
		this.center = centerPt;
	}

	public final void setScale(float scale){
		this.scale3 = scale;
	}

	private RectF computeBounds(){
		RectF rect = new RectF();
		// With no children, or only audio children, the result stays (0,0,0,0), so the group's
		// center becomes the origin.
		for (SvgElement shape : getChildren()) {
			// A child whose bounds throw is left out; the rest still form the union.
			try{
				//exclude Audio Element for group bound.
				if(!(shape instanceof AudioElement)) {
					rect.union(shape.getBounds());
				}
			}catch(Exception e){
				// skip children whose bounds can't be computed
			}
		}

		return rect;
	}

	/**
	 * Move group element.
	 *
	 * @param dx
	 *          Moving delta:x
	 * @param dy
	 *          Moving delta:y
	 */
	@Override
	public void move(float dx, float dy){
		// A new point is built instead of shifting in place, so a PointF passed to setCenter is
		// not altered by moving.
		center = new PointF(center.x+dx, center.y+dy);

		for (SvgElement shape:getChildren()){
			shape.move(dx, dy);
		}
	}

	/**
	 * Get whether it is editable.
	 *
	 *@return True if it is editable.
	 */
	@Override
	public final boolean isEditable() {
		/**
		 * If there are oPaths & oNames in collectNamesAndPaths, It should be editable.
		 */
		ArrayList<String> oNames = new ArrayList<>();
		ArrayList<String> oPaths = new ArrayList<>();
		collectNamesAndPaths(oNames, oPaths);

		// Child entries are only appended when the child produced paths, so a non-empty name list
		// implies at least one path.
		if(oNames.size()>0){
			return true;
		}
		return false;
	}

	/**
	 *
	 * @param oNames  output Name.
	 *
	 * @param oPaths  output Path.
	 *
	 * @return  True for success
	 **/
	@Override
	public final boolean collectNamesAndPaths(ArrayList<String> oNames, ArrayList<String> oPaths) {

		List<SvgElement> childs = getChildren();

		// An empty group returns false and leaves the caller's lists untouched.
		if(childs ==null ||childs.size()==0){
			return false;
		}
		for(SvgElement child:childs){
			// Each child fills fresh lists, so a child that yields names without paths adds
			// neither to the output.
			ArrayList<String> names = new ArrayList<>();
			ArrayList<String> paths = new ArrayList<>();
			child.collectNamesAndPaths(names, paths);
			if(paths.size()>0) {
				oNames.addAll(names);
				oPaths.addAll(paths);
			}
		} 
		// This also returns true when the caller passed in an already non-empty oPaths.
		if(oPaths.size()>0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Get attribute string.
	 *
	 * @return Attribute string, can be EMPTY.
	 */
	@Override
	public final String getAttributeString(){
		if (attributes == null || attributes.size() == 0)
			return "";

		// The transform key is removed from the map itself, not just skipped, because toSvg always
		// writes its own transform attribute.
		attributes.remove("transform");
		if (attributes.size() == 0) return "";

		Boolean bFirstOne = true;
		StringBuffer buffer = new StringBuffer();
		Set<Map.Entry<String, String>> entries = attributes.entrySet();
		Iterator<Map.Entry<String, String>> iter = entries.iterator();
		while(iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			String key = entry.getKey();
			String value = entry.getValue();
			// Only the first pair gets a leading space; every pair ends with a space.
			if (bFirstOne == true){
				bFirstOne = false;
				buffer.append(String.format(Locale.US, " %s=\"%s\" ", key, value));
			}else{
				buffer.append(String.format(Locale.US, "%s=\"%s\" ", key, value));
			}
		}
		return buffer.toString();
	}
	
	
	/**
	 * Element as a SVG string for computing checksum.
	 *
	 * @return XML string as SVG.
	 */
	@Override
	public String toSvg(){
		StringBuffer buffer = new StringBuffer();
		buffer.append("<g ");
		
		String otherAttributs = getAttributeString();
		if(otherAttributs.length() > 0)
			buffer.append(otherAttributs);
		
		RectF originalRect = computeBounds();
		// The center is recomputed from the children on every call, overwriting any value from
		// setCenter or move.
		center = new PointF(originalRect.centerX(),originalRect.centerY());
		// The translate term keeps the center fixed under scaling: center (100,50) at scale 2 maps
		// (100,50) to 2*(100,50)-(100,50) = (100,50).
		buffer.append(String.format(Locale.US,
						" transform=\"rotate(%.3f, %.3f, %.3f) translate(%.3f, %.3f) scale(%.3f)\"",
						rotation, center.x, center.y,
						(center.x * (1.0 - scale3)), (center.y * (1.0 - scale3)),
						scale3
				)
		);
		// An id attribute is written only when the id is non-empty.
		if (getElementId() != null && getElementId().length() > 0) {
			buffer.append(" id=\"");
			buffer.append(getElementId());
			buffer.append("\" ");
		}

		buffer.append(">");


		if(getChildren()!=null && getChildren().size() > 0){
			for (SvgElement item : getChildren()) {
				String svgTagChild = item.toSvg();
				if(svgTagChild!= null && svgTagChild.length() != 0) {
					buffer.append(svgTagChild);
				}
			}
		}
		buffer.append(" </g>");
		return buffer.toString();
	}

	/**
	 * Called while drawing, allow subclass to custom to draw content on canvas.
	 *
	 * @param canvas
	 *          Target canvas.
	 */
	@Override
	public final void draw(Canvas canvas){
		drawWithSelect(canvas, false);
	}

	/**
	 * Draws the children with the group's scale and rotation.
	 * @param canvas argument needed from the caller
	 * @param drawSelect whether image children are drawn as selected
	 */
	protected final void drawWithSelect(Canvas canvas, boolean drawSelect){
		if(!isVisible())
			return;

		// Saved here and restored at the end, so the group transform never reaches later drawing.
		canvas.save();

		RectF originalRect = computeBounds();

		// This local center shadows the field, so drawing never changes the stored center.
		PointF center = new PointF(originalRect.centerX(),originalRect.centerY());
		
		//translate to original center
		canvas.translate(center.x, center.y);

		//scale first
		canvas.scale(this.scale3, this.scale3);

		//rotation
		canvas.rotate(rotation);

		//translate back
		canvas.translate(-center.x, -center.y);

		// show the markup
		for(SvgElement element : getChildren()){
			// Children are drawn even if hidden; each child's hidden flag is put back after it is
			// drawn.
			boolean savedHiddenFlag = element.isHidden();
			element.setHidden(false);
			// Children reporting AnnotationType.Image must be ImageElement2 for this cast to
			// succeed.
			if (element.getAnnotationType() == AnnotationType.Image &&
					drawSelect) {
				((ImageElement2)element).drawSelected(canvas, element.getDimPaint());
			} else {
				element.draw(canvas);
			}
			element.setHidden(savedHiddenFlag);
		}
		canvas.restore();
	}

	/**
	 * Get bounds after rotation and scaling.
	 * @return  RectF instance.
	 */
	@Override
	public final RectF getBounds(){
		// Side effect: this writes the children's center into the center field in place.
		RectF rect = computeBounds();
		RectF bounds = new RectF();

		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);

		center.x = rect.centerX();
		center.y = rect.centerY();

		matrix.postTranslate(center.x, center.y);
	  matrix.postScale(scale3, scale3);

		// Only the size of the mapped rect is kept; the translation does not change it. For
		// example, 100x50 children at 90 degrees and scale 2 give a 100x200 box.
		matrix.mapRect(bounds, rect);

		float width = bounds.width();
		float height = bounds.height();

		// The box is re-centered on the unscaled children's center.
		bounds =  new RectF(center.x - width/2,center.y - height/2,
							center.x + width/2,center.y + height/2);

		return bounds;
	}

	/**
	 * Groups have no annotation type of their own.
	 */
	@Override
	public AnnotationType getAnnotationType() {
		return AnnotationType.None;
	}

	public final AudioBubbleElement createAudioBubble() {
		AudioBubbleElement audio = new AudioBubbleElement();
		audio.copyFrom(this);
		return audio;
	}
	
}
