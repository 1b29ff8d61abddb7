package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.proto.Protocol.AssigneeMessage;
import com.belrazo.proto.Protocol.ReferenceMessage;
import com.belrazo.proto.Protocol.TodoMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachmentItem {
    public AttachmentItem(BinderSession app) {
        context = app;
    }

    public void setResolverFor(BoardResolver r) {
        resolver = r;
    }

    public void setContent(TodoMessage todo) {
        content = todo;
    }

    public long getContentId() {
        if (content != null)
            return content.getSequence();
        else
            return 0;
    }

    public boolean isContentLocked() {
        if (content != null)
            return content.getLocked();
        else
            return false;
    }

    public String getContentName() {
        if (content != null)
            return content.getName();
        else
            return null;
    }

    /**
     * Returns null without content or a request. Otherwise both keys, "pages" and "pagegroups",
     * are always present, possibly empty, and hold the sequences of entries not marked deleted.
     * Example: pages 3 (deleted) and 5 with group 9 give pages=[5] and pagegroups=[9].
     */
    public Map<String, List<Long>> buildPageMap() {
        if (content != null && content.hasRequest()) {
            List<Long> pageIds = new ArrayList<>();
            List<Long> folderIds = new ArrayList<>();
            Map<String, List<Long>> pageMap = new HashMap<>();

            for (AssigneeMessage am : content.getRequest().getPagesList()) {
                if (am.getDeleted())
                    continue;

                pageIds.add(am.getSequence());
            }

            for (ReferenceMessage rm : content.getRequest().getPageGroupsList()) {
                if (rm.getDeleted())
                    continue;
                folderIds.add(rm.getSequence());
            }
            pageMap.put("pages", pageIds);
            pageMap.put("pagegroups", folderIds);
            return pageMap;
        } else {
            return null;
        }
    }

    private BoardResolver resolver = null;
    private TodoMessage content = null;
    private BinderSession context = null;
}
