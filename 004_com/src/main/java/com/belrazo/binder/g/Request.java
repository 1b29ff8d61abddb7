package com.belrazo.binder.g;

/**
 * The type Request.
 */
public abstract class Request {

    /**
     * Until a setter runs, these stay 0 or null. The code is the only field a constructor sets.
     */
    private int code;
    private Object payload;
    private int count;
    private String title;
    private Object extra;
    private String subtitle;

    /**
     * Instantiates a new Request.
     */
    public Request() {
        // The no-argument form yields code 0; EmptyRequest, which declares no constructor, ends up
        // here.
        this(0);
    }

    /**
     * Instantiates a new Request.
     *
     * @param code the code
     */
    public Request(int code) {
        // Goes through setCode, so a subclass that overrides setCode has that override run during
        // construction, before its own fields are initialised.
        setCode(code);
    }

    /**
     * Gets code.
     *
     * @return the code
     */

    public int getCode() {
        return code;
    }

    /**
     * Sets code.
     *
     * @param code the code
     */
    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Gets payload.
     *
     * @return the payload
     */
    public Object getPayload() {
        return payload;
    }

    /**
     * Sets payload.
     *
     * @param payload the payload
     */
    public void setPayload(Object payload) {
        this.payload = payload;
    }

    /**
     * Gets count.
     *
     * @return the count
     */
    public int getCount() {
        return count;
    }

    /**
     * Sets count.
     *
     * @param count the count
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Gets title.
     *
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets title.
     *
     * @param title the title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Gets extra.
     *
     * @return the extra
     */
    public Object getExtra() {
        return extra;
    }

    /**
     * Sets extra.
     *
     * @param extra the extra
     */
    public void setExtra(Object extra) {
        this.extra = extra;
    }

    /**
     * Gets subtitle.
     *
     * @return the subtitle
     */
    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Sets subtitle.
     *
     * @param subtitle the subtitle
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

}
