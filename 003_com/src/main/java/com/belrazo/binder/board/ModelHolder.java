package com.belrazo.binder.board;

/**
 * Lazily created singleton holding the current board model and target.
 */
public class ModelHolder {
    private static ModelHolder instance;

    private BoardBase model;
    private BoardNode  target;

    private ModelHolder() {
    }

    public static ModelHolder getInstance() {
        if (instance == null) {
            synchronized (ModelHolder.class) {
                if (instance == null) {
                    instance = new ModelHolder();
                }
            }
        }
        return instance;
    }

    public BoardBase getModel() {
        return this.model;
    }

    public void setModel(BoardBase model) {
        this.model = model;
    }

    /**
     * The next getInstance creates a fresh holder with no model or target. Callers holding the old
     * instance keep its target.
     */
    public synchronized static void reset() {
        if (instance != null) {
            instance.model = null;
            instance = null;
        }
    }

    public BoardNode getTarget() {
        return this.target;
    }

    public void setTarget(BoardNode target) {
        this.target = target;
    }
}
