package oracle.opatch.opatchfafmw;

import java.util.List;
import java.util.Properties;

/**
 * What the middleware artifact operations of one patching session work on: the Oracle home, the
 * patch, the domain, the BI Publisher artifacts and SOA composite of the patch, and the builder
 * that records the steps run.
 */
public class FMWContext {

    private final Domain domain;
    private final String oracleHome;
    private final String patchLocation;
    private final String patchID;
    private final String tempLocation;
    private final Properties interviewProperties;
    private final List<BIP> bip;
    /**
     * The only field that is not final; clearSOAComposite sets it to null during the session.
     */
    private SOAComposite soaComposite;
    private final boolean noneConfigPlan;
    /**
     * One builder per context, made with it, so all steps of a session are recorded in one place.
     */
    private final ContextBuilder contextBuilder = new ContextBuilder();

    /**
     * @param tempLocation Scratch folder for composite jars, null if there is none
     * @param interviewProperties Interview answers of automation.xml, null if there are none
     * @param soaComposite The composite of the patch, null if there is none
     * @param noneConfigPlan True to deploy composites with configplan="none"
     */
    public FMWContext(Domain domain, String oracleHome, String patchLocation, String patchID,
                      String tempLocation, Properties interviewProperties, List<BIP> bip,
                      SOAComposite soaComposite, boolean noneConfigPlan) {
        this.domain = domain;
        this.oracleHome = oracleHome;
        this.patchLocation = patchLocation;
        this.patchID = patchID;
        // May be null, as may interviewProperties and soaComposite.
        this.tempLocation = tempLocation;
        this.interviewProperties = interviewProperties;
        // The list is stored as given, so later changes to it by the caller show here.
        this.bip = bip;
        this.soaComposite = soaComposite;
        this.noneConfigPlan = noneConfigPlan;
    }

    public Domain getDomain() {
        return domain;
    }

    public String getOracleHome() {
        return oracleHome;
    }

    public String getPatchLocation() {
        return patchLocation;
    }

    public String getPatchID() {
        return patchID;
    }

    public String getTempLocation() {
        return tempLocation;
    }

    public Properties getInterviewProperties() {
        return interviewProperties;
    }

    public List<BIP> getBIP() {
        return bip;
    }

    public SOAComposite getSOAComposite() {
        return soaComposite;
    }

    /** Drops the composite, so later operations do not deploy it. */
    public void clearSOAComposite() {
        soaComposite = null;
    }

    public boolean isNoneConfigPlan() {
        return noneConfigPlan;
    }

    public ContextBuilder getContextBuilder() {
        return contextBuilder;
    }
}
