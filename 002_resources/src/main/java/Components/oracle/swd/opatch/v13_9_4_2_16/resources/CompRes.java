/*
 * Supplies a fixed table of install-type names and descriptions, looked up by key through the
 * standard ListResourceBundle mechanism.
 */
package Components.oracle.swd.opatch.v13_9_4_2_16.resources;

import java.util.ListResourceBundle;

public class CompRes extends ListResourceBundle {
   /**
    * Each row pairs a key with its display text; ListResourceBundle rejects any row whose key or
    * value is null.
    */
   static final Object[][] contents = new Object[][]{{"Typical_ALL", "Typical"}, {"Minimum_DESC_ALL", "Minimum"}, {"Complete_DESC_ALL", "Complete"}, {"Custom_ALL", "Custom"}, {"COMPONENT_DESC_ALL", ""}, {"Custom_DESC_ALL", "Custom"}, {"Minimum_ALL", "Minimum"}, {"Complete_ALL", "Complete"}, {"Typical_DESC_ALL", "Typical"}};

   @Override
   public Object[][] getContents() {
      return contents;
   }
}
