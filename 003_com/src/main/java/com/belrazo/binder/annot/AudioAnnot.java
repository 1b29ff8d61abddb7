/*
 * Holds an audio clip annotation that draws nothing: setShape copies the href, audio level as
 * volume, type and local link from an SvgAudioElement and hides that element. The source, type and
 * local-path setters also write their value onto an attached element, keeping it in step with the
 * fields. toSvg returns the element's tag when one is attached and otherwise builds a minimal
 * audio tag.
 */
package com.belrazo.binder.annot;

import com.am.svg.SvgAudioElement;
import com.am.svg.SvgElement;

import java.io.File;

public class AudioAnnot extends BaseShape {
    public static final String TAG = AudioAnnot.class.getSimpleName();

	private String source = null;
	private String mimeType = null;
	private String localPath = null;
	private float volume = 1.0f;
	
	@Override
	public void setShape(SvgElement shape) {
		super.setShape(shape);
		if(!(shape instanceof SvgAudioElement)) {
			return;
		}
		
		SvgAudioElement audio = (SvgAudioElement)shape;
		audio.setLocalLink(audio.getLocalLink());
		this.setSource(audio.getHref());
		// The element's audio level carries the volume.
		this.setVolume(audio.getAudioLevel());
		this.setMimeType(audio.getAudioType());
		// A missing link leaves the local path null.
		if(audio.getLocalLink() != null) {
			this.setLocalPath(audio.getLocalLink());
		} else {
			this.setLocalPath(null);
		}
		// The element is hidden and handle drawing is off; isHandleEnabled also refuses every
		// handle.
		shape.setHidden(true);
		this.drawHandles = false;
	}
	
	public void setVolume(float volume) {
		this.volume = volume;
	}
	
	public void setSource(String source) {
		this.source = source;
		
		// If a shape is attached, it must be an SvgAudioElement or this cast throws. Each setter mirrors
		// its value onto it.
		SvgAudioElement audio = (SvgAudioElement)this.shape;
		if(audio != null) {
			audio.setHref(source);
		}
	}
	
	public String getSource() {
		return this.source;
	}
	
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
		
		SvgAudioElement audio = (SvgAudioElement)this.shape;
		if(audio != null) {
			audio.setAudioType(mimeType);
		}
	}
	
	public String getMimeType() {
		return this.mimeType;
	}
	
	public String getLocalPath() {
		return this.localPath;
	}
	
	public void setLocalPath(String localPath) {
		this.localPath = localPath;
		
		SvgAudioElement audio = (SvgAudioElement)this.shape;
		if(audio != null) {
			audio.setLocalLink(localPath);
		}
	}
	
	@Override
	public boolean isBigEnough() {
		// The clip counts as present when an element is attached or the local file exists on disk.
		if(this.shape != null) {
			return true;
		}
		
		if(this.localPath != null && new File(this.localPath).exists()) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean isHandleEnabled(HandleType hand) {
		return false;
	}
	
	@Override
	public String toSvg() {
		if(this.shape != null) {
			return this.shape.tagGenerate();
		}
		
		StringBuffer svg = new StringBuffer();
		svg.append("<audio ");
		// Without an element, a null type is written as the text null, while a null source becomes
		// an empty href.
		svg.append(String.format("type=\"%s\" ", this.getMimeType()));
		svg.append(String.format("xlink:href=\"%s\" ", this.getSource()!=null?this.getSource():""));
		svg.append(" />");
		
		return svg.toString();}
}
