/*
 * Sorts a list of binder transaction steps in place, ascending by order number, through one shared
 * comparator.
 */
package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.BinderTransaction;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TransactionUtil {
	
	private static final Comparator<BinderTransaction.Step> stepOrderComparator =
            new Comparator<BinderTransaction.Step>() {
        
        public int compareSteps(BinderTransaction.Step s1, BinderTransaction.Step s2) {
            
            int order1 = s1.getOrderNumber();
            int order2 = s2.getOrderNumber();
            
            // Comparing with < and > instead of subtracting avoids int overflow when order numbers
            // lie far apart.
            if (order1 < order2) {
                return -1;
            } else if (order1 > order2) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public int compare(BinderTransaction.Step o1, BinderTransaction.Step o2) {
            return this.compareSteps(o1, o2);
        }
    };
	
    /**
     * The sort is stable, so steps with equal order numbers keep their current relative order.
     */
    public static void sort(List<BinderTransaction.Step> steps) {
        Collections.sort(steps, stepOrderComparator);
    }
}
