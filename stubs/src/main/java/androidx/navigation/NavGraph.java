// Stand-in for the Navigation component (androidx.navigation), which no registry serves for the
// support library the program uses: a navigation graph read from its XML resource
// (res/navigation): its start destination, each fragment destination's class and each action's
// destination.
package androidx.navigation;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.SparseArray;
import android.util.SparseIntArray;

import org.xmlpull.v1.XmlPullParser;

public class NavGraph {
    private final SparseArray<String> fragments = new SparseArray<String>();
    private final SparseIntArray actions = new SparseIntArray();
    private int startDestination;

    public static NavGraph inflate(Context context, int graphResId) {
        Resources resources = context.getResources();
        int startAttr = resources.getIdentifier("startDestination", "attr", context.getPackageName());
        int destinationAttr = resources.getIdentifier("destination", "attr", context.getPackageName());
        NavGraph graph = new NavGraph();
        XmlResourceParser parser = resources.getXml(graphResId);
        try {
            int fragmentId = 0;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                int id = 0;
                int target = 0;
                String name = null;
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    int attr = parser.getAttributeNameResource(i);
                    if (attr == android.R.attr.id) {
                        id = parser.getAttributeResourceValue(i, 0);
                    } else if (attr == android.R.attr.name) {
                        name = parser.getAttributeValue(i);
                    } else if (attr == startAttr) {
                        graph.startDestination = parser.getAttributeResourceValue(i, 0);
                    } else if (attr == destinationAttr) {
                        target = parser.getAttributeResourceValue(i, 0);
                    }
                }
                if ("fragment".equals(parser.getName())) {
                    fragmentId = id;
                    graph.fragments.put(id, name);
                } else if ("action".equals(parser.getName()) && fragmentId != 0) {
                    graph.actions.put(id, target);
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("navigation graph " + resources.getResourceName(graphResId)
                    + " can't be read", e);
        } finally {
            parser.close();
        }
        return graph;
    }

    int getStartDestination() {
        return startDestination;
    }

    /** 0 for an id that names no action. */
    int getActionDestination(int actionId) {
        return actions.get(actionId);
    }

    String getFragmentClassName(int destinationId) {
        return fragments.get(destinationId);
    }
}
