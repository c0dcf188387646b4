package oracle.sysman.oip.oipc.oipcr;

import java.util.List;

/**
 * The outcome of one prerequisite rule.
 */
public interface OipcrIResult
{
    /**
     * These values are also the suffixes of the S_PREREQ_STATUS_ message keys.
     */
    int PASSED = 0;
    int FAILED = 1;
    int NOT_EXECUTED = 2;

    int getStatus();

    /**
     * The OipcrResultDetails of a failed rule; empty otherwise.
     */
    List getDetails();
}
