/*
 * Holds regex maps for rewriting BBCode: a convert map that normalizes image, list, link and
 * button markup, and a filter map that strips tags and keeps their inner text. It also has a list
 * parser that turns "*"-prefixed lines inside [list] blocks into [li] items. Keys are patterns and
 * values are replacement strings that use $n group references.
 */
package com.belrazo.binder.ui.bbcode;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The utility class for BBCode.
 */
public class BBCodeMaps {

    public static Map<String, String> getCovertMap() {
        // LinkedHashMap keeps insertion order, so callers that iterate it apply the rules in the
        // order written here.
        Map<String, String> map = new LinkedHashMap<>();
        // [\S\s] also matches newlines, which '.' does not, and the lazy quantifier stops at the
        // first closing tag.
        map.put("\\[ul\\]([\\S\\s]+?)\\[/ul\\]", "[list]$1[/list]");
        // [img=100x200]xxx.jpg[/img]
        map.put("\\[img=(.+?)x(.+?)\\](.+?)\\[/img\\]", "[img width=$1 height=$2]$3[/img]");
        // [url=xxx.jpg][img]xxx.jpg?sh=500[/img][/url]
        map.put("\\[url=(.+?)\\]\\[img(.+?)\\[/img\\]\\[/url\\]", "[img link=$1$2[/img]");

        // [url][tag]link[tag][/url] -> [tag][url=link]link[/url][tag]
        map.put("\\[url\\]\\[(.+?)\\](.+?)\\[(.+?)\\]\\[/url\\]", "[$1][url=$2]$2[/url][$3]");
        // [url]link[/url] -> [url=link]link[/url]
        map.put("\\[url\\](.+?)\\[/url\\]", "[url=$1]$1[/url]");

        // [url type="button"]link[/url] -> [button=link]link[/button]
        map.put("\\[url type=\"button\"\\](.+?)\\[/url\\]", "[button=$1]$1[/button]");
        // [url=link type="button"]text[/url] -> [button=link]text[/button]
        map.put("\\[url=(.+?) type=\"button\"\\](.+?)\\[/url\\]", "[button=$1]$2[/button]");
        // The order matters: "[url=L][img=1x2]x[/img][/url]" first becomes "[url=L][img width=1
        // height=2]x[/img][/url]", and the url+img rule then captures " width=1 height=2]x" to
        // give "[img link=L width=1 height=2]x[/img]".
        return map;
    }

    public static Map<String, String> getFilterMap() {
        // HashMap iteration order is not specified, so callers iterating this map apply the rules
        // in no fixed order.
        Map<String, String> map = new HashMap<>();
        // Each rule keeps only the tag body. Tags with a parameter keep group 2, so
        // "[size=12]hi[/size]" becomes "hi".
        map.put("\\[b\\]([\\S\\s]+?)\\[/b\\]", "$1");
        map.put("\\[i\\]([\\S\\s]+?)\\[/i\\]", "$1");
        map.put("\\[u\\]([\\S\\s]+?)\\[/u\\]", "$1");
        map.put("\\[s\\]([\\S\\s]+?)\\[/s\\]", "$1");
        map.put("\\[size=(.+?)\\]([\\S\\s]+?)\\[/size\\]", "$2");
        map.put("\\[center\\]([\\S\\s]+?)\\[/center\\]", "$1");
        map.put("\\[left\\]([\\S\\s]+?)\\[/left\\]", "$1");
        map.put("\\[right\\]([\\S\\s]+?)\\[/right\\]", "$1");
        map.put("\\[img\\]([\\S\\s]+?)\\[/img\\]", "$1");
        map.put("\\[img(.+?)\\]([\\S\\s]+?)\\[/img\\]", "$2");
        map.put("\\[color=(.+?)\\]([\\S\\s]+?)\\[/color\\]", "$2");
        map.put("\\[quote\\]([\\S\\s]+?)\\[/quote\\]", "$1");
        map.put("\\[quote=(.+?)\\]([\\S\\s]+?)\\[/quote\\]", "$2");
        map.put("\\[url(.+?)\\]([\\S\\s]+?)\\[/url\\]", "$2");
        map.put("\\[url=(.+?)\\]([\\S\\s]+?)\\[/url\\]", "$2");
        map.put("\\[list\\]([\\S\\s]+?)\\[/list\\]", "$1");
        map.put("\\[ul\\]([\\S\\s]+?)\\[/ul\\]", "$1");
        map.put("\\[ol\\]([\\S\\s]+?)\\[/ol\\]", "$1");
        map.put("\\[li\\]([\\S\\s]+?)\\[/li\\]", "$1");
        map.put("\\[code\\]([\\S\\s]+?)\\[/code\\]", "$1");
        map.put("\\[table\\]([\\S\\s]+?)\\[/table\\]", "$1");
        map.put("\\[tr\\]([\\S\\s]+?)\\[/tr\\]", "$1");
        map.put("\\[td\\]([\\S\\s]+?)\\[/td\\]", "$1");
        map.put("\\[th\\]([\\S\\s]+?)\\[/th\\]", "$1");
        map.put("\\[youtube\\]([\\S\\s]+?)\\[/youtube\\]", "$1");
        map.put("\\[mxButton=(.+?)\\]([\\S\\s]+?)\\[/mxButton\\]", "$2");
        // The patterns are case-sensitive, so the uppercase tags need their own entries.
        map.put("\\[B\\]([\\S\\s]+?)\\[/B\\]", "$1");
        map.put("\\[I\\]([\\S\\s]+?)\\[/I\\]", "$1");
        map.put("\\[U\\]([\\S\\s]+?)\\[/U\\]", "$1");
        map.put("\\[S\\]([\\S\\s]+?)\\[/S\\]", "$1");
        map.put("\\[SIZE=(.+?)\\]([\\S\\s]+?)\\[/SIZE\\]", "$2");
        map.put("\\[CENTER\\]([\\S\\s]+?)\\[/CENTER\\]", "$1");
        map.put("\\[LEFT\\]([\\S\\s]+?)\\[/LEFT\\]", "$1");
        map.put("\\[RIGHT\\]([\\S\\s]+?)\\[/RIGHT\\]", "$1");
        map.put("\\[IMG\\]([\\S\\s]+?)\\[/IMG\\]", "$1");
        map.put("\\[IMG(.+?)\\]([\\S\\s]+?)\\[/IMG\\]", "$2");
        map.put("\\[COLOR=(.+?)\\]([\\S\\s]+?)\\[/COLOR\\]", "$2");
        map.put("\\[QUOTE\\]([\\S\\s]+?)\\[/QUOTE\\]", "$1");
        map.put("\\[QUOTE=(.+?)\\]([\\S\\s]+?)\\[/QUOTE\\]", "$2");
        map.put("\\[URL(.+?)\\]([\\S\\s]+?)\\[/URL\\]", "$2");
        map.put("\\[URL=(.+?)\\]([\\S\\s]+?)\\[/URL\\]", "$2");
        map.put("\\[LIST\\]([\\S\\s]+?)\\[/LIST\\]", "$1");
        map.put("\\[UL\\]([\\S\\s]+?)\\[/UL\\]", "$1");
        map.put("\\[OL\\]([\\S\\s]+?)\\[/OL\\]", "$1");
        map.put("\\[LI\\]([\\S\\s]+?)\\[/LI\\]", "$1");
        map.put("\\[CODE\\]([\\S\\s]+?)\\[/CODE\\]", "$1");
        map.put("\\[TABLE\\]([\\S\\s]+?)\\[/TABLE\\]", "$1");
        map.put("\\[TR\\]([\\S\\s]+?)\\[/TR\\]", "$1");
        map.put("\\[TD\\]([\\S\\s]+?)\\[/TD\\]", "$1");
        map.put("\\[TH\\]([\\S\\s]+?)\\[/TH\\]", "$1");
        map.put("\\[YOUTUBE\\]([\\S\\s]+?)\\[/YOUTUBE\\]", "$1");
        map.put("\\[MXBUTTON=(.+?)\\]([\\S\\s]+?)\\[/MXBUTTON\\]", "$2");

        map.put("\\[iframe\\]([\\S\\s]+?)\\[/iframe\\]", "$1");
        map.put("\\[iframe(.+?)\\]([\\S\\s]+?)\\[/iframe\\]", "$2");

        return map;
    }

    /**
     * Rewrites each [list]...[/list] block in turn. Lines starting with "*" become [li] items, and
     * a block with no items becomes a single item. Returns the rewritten message.
     */
    public static String bbcodeListParse(String msg) {
        String tagL = "[list]", tagR = "[/list]";
        int start = 0;
        int pos = 0;
        int miniPos = 0;
        // Keeps going while another "[list]" starts at or after pos.
        while (msg.indexOf(tagL, pos) != -1) {
            String output = "";
            start = msg.indexOf(tagL, pos);
            // An unclosed [list] ends the parsing, and the rest of the message is left as it is.
            if (msg.indexOf(tagR, start) == -1) {
                break;
            }
            // Ends at the first "[/list]" after the opening tag.
            miniPos = msg.indexOf(tagR, start) + tagR.length();
            String param = msg.substring(start, miniPos);
            String ori = param;
            param = param.replace("[list]", "");
            param = param.replace("[/list]", "");
            // For "[list]\n*a\n*b[/list]", the body "\n*a\n*b" becomes "[*]a[*]b", splits into "",
            // "a" and "b", and gives "[li]a[/li][li]b[/li]".
            String param1 = param.replaceAll("\n\\*", "[*]");
            output = param1;
            if (param1.contains("[*]")) {
                output = "";
                String[] array = param1.split("\\[\\*\\]");
                for (String m : array) {
                    // Skips empty pieces and lone newlines left by the split.
                    if (!TextUtils.isEmpty(m) && !TextUtils.equals("\n", m)) {
                        m = "[li]" + m + "[/li]";
                        output += m;
                    }
                }
            }
            param = "[list]" + output + "[/list]";
            // Removes a newline just before a closing [/li].
            output = param.replaceAll("\n\\[/li\\]", "[/li]");
            // '.' does not match newlines here, so a body without items that spans several lines
            // stays unwrapped.
            if (!output.contains("[li]")) {
                // A list without items becomes a single item
                output = output.replaceAll("\\[list\\](.+?)\\[/list\\]", "[list][li]$1[/li][/list]");
            }

            // Puts the output in place of the first occurrence of the original block text in msg.
            msg = msg.substring(0, msg.indexOf(ori)) + output
                    + msg.substring(msg.indexOf(ori) + ori.length(), msg.length());
            // The next search starts from the block's end offset as measured before the
            // replacement.
            pos = miniPos;
        }
        return msg;
    }

}
