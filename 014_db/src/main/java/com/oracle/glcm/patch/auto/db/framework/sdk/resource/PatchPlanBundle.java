/*
 * Looks a message up by the owner's simple name joined to the key with a dot, then fills the {0}
 * style placeholders with MessageFormat. When the bundle or the key cannot be found, the caller
 * gets plain text made of the key and its arguments instead of an exception, so every table entry
 * must carry the class prefix or it is never found.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.resource;

import java.text.MessageFormat;
import java.util.ListResourceBundle;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The messages of the patch planner and of the validators, keyed by the simple name of the class
 * that shows them and the message key ("PatchPlanner.APPLY_TXT").
 */
public class PatchPlanBundle extends ListResourceBundle {

    /**
     * Patterns go through MessageFormat, so a literal apostrophe in a new entry must be written
     * twice, and {0} takes the first argument given to getMessage.
     */
    private static final Object[][] CONTENTS = {
        { "PatchPlanner.FILE_LOCATION_INTRODUCTION_MESSAGE",
          "\nThe instructions for the patching steps are in the following files:\n" },
        { "PatchPlanner.APPLY_HTML", "  Apply instructions (HTML): {0}\n" },
        { "PatchPlanner.APPLY_TXT", "  Apply instructions (text): {0}\n" },
        { "PatchPlanner.ROLLBACK_HTML", "  Rollback instructions (HTML): {0}\n" },
        { "PatchPlanner.ROLLBACK_TXT", "  Rollback instructions (text): {0}\n" },
        { "PatchPlanner.UNABLE_TO_CHANGE_FILE_OWNER", "Unable to change the owner of {0}." },
        { "PatchPlanner.UNABLE_TO_CHANGE_FILE_PERMISSION", "Unable to change the permissions of {0}." },
        { "GIHomeValidator.NO_HOMES_IN_SYSTEM_INSTANCE", "The system configuration holds no Oracle homes." },
        { "GIHomeValidator.NO_GIVEN_HOMETYPE_HOMES_IN_SYSTEM_INSTANCE",
          "The system configuration holds no {0} homes." },
        { "GIHomeValidator.SOFTWARE_ONLY_GI_WITH_OOP",
          "Out-of-place patching is not supported on a software-only {0} home." },
        { "GIHomeValidator.MISSING_HOST", "These Grid Infrastructure homes have no host information:{0}" },
        { "OracleHomePathValidation.OOP_NONROLLING_OH_OPT_MISSING",
          "Out-of-place patching in non-rolling mode needs the homes given with -oh." },
        { "OracleHomePathValidation.OOP_NONROLLING_EXCEEDS_NOOFHOMES",
          "Out-of-place patching in non-rolling mode takes one home at a time with -oh." },
        { "CheckForNullValuesValidator.VALUE_FOUND_TO_BE_NULL",
          "These targets of the system configuration have attributes without a value:{0}" },
    };

    @Override
    protected Object[][] getContents() {
        return CONTENTS;
    }

    /**
     * The message of the key for the class, with the arguments put in; a message that is not
     * there gives the key with its arguments.
     */
    public static String getMessage(Class<?> owner, String key, Object... args) {
        String pattern;
        try {
            // For getMessage(PatchPlanner.class, "APPLY_TXT", "/tmp/a.txt") the key is
            // "PatchPlanner.APPLY_TXT" and the result is "  Apply instructions (text): /tmp/a.txt"
            // with its newline.
            pattern = ResourceBundle.getBundle(PatchPlanBundle.class.getName()).getString(owner.getSimpleName() + "." + key);
        } catch (MissingResourceException e) {
            // An unknown key FOO with arguments 1 and 2 gives "FOO 1 2", and with no arguments
            // gives "FOO".
            StringBuilder sb = new StringBuilder(key);
            for (Object arg : args) {
                sb.append(" ").append(arg);
            }
            return sb.toString();
        }
        // A placeholder without a matching argument stays in the text as written, such as "{0}".
        return MessageFormat.format(pattern, args);
    }
}
