/*
 * Sorts a list of sync rules by the priority option of each rule's space, highest first, and keeps
 * the sorted rules for getRules. Each rule is paired with its space options in a RuleEntry, so the
 * comparator reads the priority without looking the options up again.
 */
package com.eldanex.core.impl;

import com.eldanex.base.service.ISpace;
import com.eldanex.core.service.IService;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * orders sync rules by priority
 *
 */
final class SyncRuleOrder {

    private List<Map<String, String>> rules = new LinkedList<Map<String, String>>();

    public SyncRuleOrder(final IService service, List<Map<String, String>> rules) {
        
        //sort rules by priority
        List<RuleEntry> sortrules = new LinkedList<RuleEntry>();
        for (Map<String, String> rule : rules) {
            Map<String, String> options = null;
            try {
                // If the options cannot be read, an empty map is used, so the rule sorts as
                // priority 0.
                options = service.getSpaceService().getSpaceOptions(rule.get(ISpace.SPACEID));
            } catch (Exception ignored) {
                options = new HashMap<String, String>();
            }
            // A rule without a priority option is given 0, which is written into the options map
            // itself.
            if (!options.containsKey(ISpace.SPACE_OPTION_SYNC_PRIORITY)) {
                options.put(ISpace.SPACE_OPTION_SYNC_PRIORITY, "0");
            }
            sortrules.add(new RuleEntry(rule, options));
        }
        // Collections.sort is stable, so rules of equal priority keep their input order.
        Collections.sort(sortrules, comparator);
        for (RuleEntry e : sortrules) {
            try {
                this.rules.add(e.rule);
            } catch (Exception ignored) {
            }
        }
    }

    public final List<Map<String, String>> getRules() {
        return this.rules;
    }

    /* a rule together with its space options */
    final class RuleEntry {

        private Map<String, String> rule;
        Map<String, String> options;

        RuleEntry(final Map<String, String> rule, final Map<String, String> options) {
            this.rule = rule;
            this.options = options;
        }

        @Override
        public final String toString() {
            return rule.get(ISpace.SUBJECT);
        }
    }

    private Comparator<RuleEntry> comparator = new Comparator<RuleEntry>() {
        @Override
        public final int compare(RuleEntry o1, RuleEntry o2) {
            return this.comparePriority(o1, o2);
        }

        // Compares the second priority to the first to sort in descending order: priorities 5 and
        // 2 give 2 compared to 5, a negative result, so the 5 comes first. If either value fails
        // to parse, the pair counts as equal.
        private int comparePriority(RuleEntry one, RuleEntry two) {
            int thisone = -1;
            int thattwo = -1;

            try {
                thisone = Integer.parseInt(one.options.get(ISpace.SPACE_OPTION_SYNC_PRIORITY));
                thattwo = Integer.parseInt(two.options.get(ISpace.SPACE_OPTION_SYNC_PRIORITY));
                return Integer.valueOf(thattwo).compareTo(thisone);
            } catch (Exception ignored) {
            }

            return 0;
        }
    };
}
