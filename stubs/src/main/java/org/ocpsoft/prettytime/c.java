// Stand-in under the short name the code uses for the program's variant of PrettyTime (served as
// org.ocpsoft.prettytime:prettytime), which no registry serves: PrettyTime measured from a
// reference date; b(date) is the duration from that reference to the date, without "ago" or
// "from now". The variant's boolean is not known from its callers and is kept unused.
package org.ocpsoft.prettytime;

import java.util.Date;

public class c extends PrettyTime {
    public c(Date reference, boolean flag) {
        super(reference);
    }

    public String b(Date then) {
        return formatDuration(then);
    }
}
