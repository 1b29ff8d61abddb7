package com.belrazo.binder.resource;

import com.belrazo.board.BoardProto;

/**
 * This class represents resource request
 *
 */
public class ResourceRequest {
    /**
     * URL of the resource request
     */
    protected String                    url;
    /**
     * Local file path for the resource request
     */
    protected String                    path;
    /**
     * Name for the resource request
     */
    protected String                    name;
    /**
     * Type of the resource request: download or upload
     */
    protected ResourceType              type;
    /**
     * Tag of the resource request 
     */
    protected Object                    tag;
    protected ResourceCallback          callback;
    /**
     * Stays null unless a subclass or setPayload assigns it.
     */
    protected BoardProto.BoardItem		payload;
    /**
     * Two independent flags. Neither setter touches the other, so the caller decides what
     * combinations mean.
     */
    private boolean running;
    private boolean finished;

    /**
     * Constructor for ResourceRequest
     * @param url URL for the request
     * @param path Local file path of the request
     * @param name File name of the request
     * @param type Type of the request
     * @param callback Callback for the request
     * @param tag Tag of the request
     */
    public ResourceRequest(String url, String path, String name, ResourceType type, ResourceCallback callback, Object tag) {
    	// Every request starts as running and not finished. After that, only the public setters
    	// change these flags.
    	setRunning(true);
    	setFinished(false);
        this.url = url;
        this.path = path;
        this.name = name;
        this.type = type;
        this.tag = tag;
        this.callback = callback;
    }
    /**
     * Get URL of the request
     * @return URL string of the request
     */
    public String getUrl() {
        return url;
    }
    /**
     * Get local file path of the request
     * @return Local file path of the request
     */
    public String getPath(){
    	return path;
    }
    public void setName(String name){
    	this.name = name;
    }
    public String getName(){
    	return name;
    }
    public ResourceType getType(){
    	return type;
    }
    public Object getTag(){
    	return tag;
    }
    public ResourceCallback getCallback(){
    	return callback;
    }
    /**
     * Get board item payload
     * @return Board item payload in BoardItem
     */
    public BoardProto.BoardItem getPayload(){
    	return payload;
    }
    /**
     * Set board item payload
     * @param payload Board item payload in BoardItem
     */
    public void setPayload(BoardProto.BoardItem payload){
    	this.payload = payload;
    }

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}
}
