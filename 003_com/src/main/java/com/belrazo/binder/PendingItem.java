/*
 * Holds a title, a shared flag and a queue listener, all fixed at construction, plus a selected
 * flag that starts false. The selected flag is the only state that changes later.
 */
package com.belrazo.binder;

import com.belrazo.binder.sync.QueueListener;

class PendingItem
{
    private boolean shared;
    private String title;
    private boolean selected;
    private QueueListener item;
    
    public PendingItem(String title, boolean shared, QueueListener item)
    {
        super();
        this.title = title;
        this.shared = shared;
        this.item = item;
    }
    
    public String getTitle ()
    {
        return title;
    }
    
    public boolean isShared ()
    {
        return shared;
    }
    
    public QueueListener getItem ()
    {
        return item;
    }
    
    public boolean isSelected ()
    {
        return selected;
    }
    
    public void setSelected ( boolean selected )
    {
        this.selected = selected;
    }
}
