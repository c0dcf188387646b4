/*
 * Escapes XML special characters in text, and also provides a standalone main that loads a patch
 * and prints raw action entries. getXMLString walks a fixed table of literal-to-entity pairs in
 * order and replaces every occurrence of each literal with its entity. main builds a PatchObject
 * from a patch directory. For each included component that has both raw begin and end markers, it
 * prints the raw entry of every action applied to that component. Errors in main are ignored.
 */
package oracle.opatch;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.opatch.wrappers.WrapperFactory;

public class XMLConverter {

  /**
   * Each pair holds the entity first and the literal text it replaces second.
   */
  private static String[] s_quot = { "&quot;", "\"" };
  private static String[] s_amp = { "&amp;", "&" };
  private static String[] s_lt = { "&lt;", "<" };
  private static String[] s_gt = { "&gt;", ">" };
  private static String[] s_apos = { "&apos;", "'" };
  private static String[] s_ldquo = { "&ldquo;", "\"" };
  private static String[] s_rdquo = { "&rdquo;", "\"" };

  /**
   * amp must come first; otherwise the & of entities added earlier would be escaped again, for
   * example "<" would become "&amp;lt;".
   */
  private static String[][] xmlSpecialStrings = { s_amp, s_quot, s_lt, s_gt,
      s_apos, s_ldquo, s_rdquo };
  private static String fileSeparator = File.separator;

  protected static String getXMLString(String s) {
    String ret = s;
    // Replacement runs in table order on s itself: "a<b&c" becomes "a<b&amp;c" after the amp pass
    // and "a&lt;b&amp;c" after the lt pass. If a step throws, the text as converted so far is
    // returned.
    try {
      for (int i = 0; i < XMLConverter.xmlSpecialStrings.length; i++) {
        String beReplaced = XMLConverter.xmlSpecialStrings[i][1];
        String replacement = XMLConverter.xmlSpecialStrings[i][0];
        s = s.replaceAll(beReplaced, replacement);
      }
    }
    catch (Throwable t) {
    }
    return s;
  }

  public static void main(String[] args) {

    String patchLoc = "U:\\OPatch\\Code\\Rewrite\\Patches";
    patchLoc = patchLoc + "\\1313986_test";
    String makeFile = "U:\\tmp\\make.txt";

    try {
      PatchObject patchObject = PatchObject.getInstance(patchLoc);
      String src = patchLoc + fileSeparator+"etc"+fileSeparator+"config"+fileSeparator+"actions";
      Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
      BufferedReader fr = Files.newBufferedReader(srcFile, Charset.forName("UTF-8"));
      BufferedReader lineReader = new BufferedReader(fr);


      // deal with the oneoff
      String[] rawActionEntry = patchObject.getRawActionEntry();
      String beginOneoff = rawActionEntry[0];
      String endOneoff = rawActionEntry[1];
      // deal with the components
      PatchComponent[] incComponents = patchObject.getIncludedPatchComponents();
      for (int i = 0; i < incComponents.length; i++) {
        PatchComponent incComponent = incComponents[i];
        PatchAction[] appliedActions = patchObject.getPatchActionsForComponent(incComponent);

        String[] rawCmpEntry = incComponent.getRawActionEntry();
        String beginComp = "";
        String endComp = "";
        // Components without both markers are skipped, so none of their actions are printed.
        if (rawCmpEntry!=null&&rawCmpEntry[0]!=null&&rawCmpEntry[1]!=null) {
          beginComp = rawCmpEntry[0];
          endComp = rawCmpEntry[1];
          // deal with the actions of the comp
          for (int j = 0; j < appliedActions.length; j++) {
            PatchAction action = appliedActions[j];
            String rawEntry = action.getRawActionEntry();
            System.out.println(rawEntry);
          }
        }
      }
    }
    catch (Throwable e) {
    }
  }

}
