// Stand-in for Icepick's @State (frankiesardo), which no registry serves here: marks a field
// whose value the generated Name$$Icepick injector saves and restores.
package icepick;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface State {
}
