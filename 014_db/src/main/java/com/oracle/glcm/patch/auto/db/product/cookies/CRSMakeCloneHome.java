package com.oracle.glcm.patch.auto.db.product.cookies;

import com.oracle.glcm.patch.auto.db.framework.sdk.cookies.MakeCloneHome;

/**
 * The clone maker of the database product, listed in
 * META-INF/services/com.oracle.glcm.patch.auto.db.framework.sdk.cookies.MakeCloneHome: the
 * homes patched out of place (database, Restart and grid homes alike) get their clones at the
 * path their CloneCookie names, as the framework makes them.
 */
public class CRSMakeCloneHome extends MakeCloneHome {
}
