package com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What the planner needs to know of the product it plans for: how the target types of a patch
 * (as a bundle.xml names them) map to the home types the planner works with.
 */
public class OPlanIntgFactory {
    private final ApplicabilityTarget applicabilityTarget = new ApplicabilityTarget();

    public ApplicabilityTarget getApplicabilityTarget() {
        return applicabilityTarget;
    }

    /** The home types a patch applies to. */
    public static class ApplicabilityTarget {

        /**
         * The planner's home types for a patch's target types: cluster gives crs, has gives siha,
         * rac_database gives rac, oracle_database gives sidb; a name that already is a home type
         * is kept (lower case). Each type is listed once, in the order given.
         */
        public List<String> makeOPlanRecognizedApplicableTargetsList(List<String> targetTypes) {
            List<String> result = new ArrayList<String>();
            // No types give an empty list.
            if (targetTypes == null) {
                return result;
            }
            for (String type : targetTypes) {
                // The English locale keeps the lowering independent of the default locale: "
                // RAC_Database " becomes "rac_database", then "rac".
                String t = type.trim().toLowerCase(Locale.ENGLISH);
                if (t.equals("cluster")) {
                    t = "crs";
                } else if (t.equals("has")) {
                    t = "siha";
                } else if (t.equals("rac_database")) {
                    t = "rac";
                } else if (t.equals("oracle_database")) {
                    t = "sidb";
                }
                // Duplicates are dropped after mapping: ["cluster", "crs"] gives ["crs"].
                if (!result.contains(t)) {
                    result.add(t);
                }
            }
            return result;
        }
    }
}
