/*
 * Holds a checklist template's object id and id as a Parceler bean. It copies both from a
 * ChecklistTemplate and can build a new ChecklistTemplate from them.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.ChecklistTemplate;

import org.parceler.Parcel;

@Parcel(Parcel.Serialization.BEAN)
public class ChecklistTemplateVO extends EntityVO {

    public static final String KEY = "ChecklistTemplateVO";

    public ChecklistTemplateVO() {
    }

    public void copyFrom(ChecklistTemplate source) {
        this.setObjectId(source.getObjectId());
        this.setItemId(source.getId());
    }

    public ChecklistTemplate toChecklistTemplate() {
        ChecklistTemplate template = new ChecklistTemplate();
        template.setObjectId(getObjectId());
        // The template's id comes from itemId, matching how copyFrom filled it.
        template.setId(getItemId());
        return template;
    }
}
