package com.oracle.glcm.patch.auto.db.product.oop.sessioninfo;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * OOPSessionCookie captures the information of the OOP session. It then 
 * stores session information of each OOP session host in the form of SessionInfo objects.
 *
 */
public class OOPSessionCookie implements Serializable {
    private static final long serialVersionUID = 8315598029732510028L;
    private static final Logger logger = Logger.getLogger(OOPSessionCookie.class.getName());
    
    public static enum OOPOperationType {
        APPLY, PREPARE, SWITCH, ROLLBACK;
    }
    
    public static enum OOPSessionState {
        ACTIVE, COMPLETED;
    }
    private OOPSessionState sessionState = OOPSessionState.ACTIVE;
    private OOPOperationType operationType;
    private boolean isRemotePatching = false;
    private boolean nonRolling = false;
    /**
     * Concurrent map keyed by lower-cased host name; null keys or values are rejected by
     * ConcurrentHashMap.
     */
    private Map<String, OOPSessionInfo> cookie = new ConcurrentHashMap<String, OOPSessionInfo>();

    /**
     * This method adds or updates OOP session information of a host.
     * 
     * @param host Hostname as a String
     * @param sessionInfo OOPSessionInfo
     */
    public void addSessionInfo(String host, OOPSessionInfo sessionInfo) {
        // Keys are lower-cased so that "NODE1" and "node1" map to one entry; a later put for the
        // same host replaces the earlier session info. A null host throws NullPointerException.
        cookie.put(host.toLowerCase(), sessionInfo);
    }

    /**
     * This method removes OOP session information of a host.
     * 
     * @param host Hostname as a String
     */
    public void removeSessionInfo(String host) {
        // Lower-casing here must match addSessionInfo, otherwise a mixed-case host name would
        // never be removed.
        cookie.remove(host.toLowerCase());
    }

    /**
     * This method returns the session info for a given host.
     * 
     * @param host Hostname as a String
     * @return OOPSessionInfo
     */
    public OOPSessionInfo getOOPSessionInfo(String host) {
        // Returns null when the host has no entry; lookup is case-insensitive through the
        // lower-cased key.
        return cookie.get(host.toLowerCase());
    }
    
    /**
     * This method returns list of session info for all the hosts as an SessionInfo objects.
     * 
     * @return list of SessionInfo objects
     */
    public Set<Map.Entry<String, OOPSessionInfo>> getOOPSessionInfoList() {
        // Returns the live entry view of the concurrent map, so removals through it change the
        // cookie and iteration does not throw on concurrent updates.
        return cookie.entrySet();
    }
    
    /**
     * This method returns session cookie size.
     * 
     * @return int
     */
    public int getCookieSize() {
        return cookie.size();
    }
    
    /**
     * This method updates session state to active.
     * 
     */
    public void sessionActive() {
        this.sessionState = OOPSessionState.ACTIVE;
    }
    
    /**
     * This method updates session state to completed once all the hosts
     * are done with clone action.
     * 
     */
    public void sessionCompleted() {
        this.sessionState = OOPSessionState.COMPLETED;
    }

    /**
     * This method returns session status.
     * 
     * @return boolean
     */
    public boolean isSessionCompleted() {
        // True only after sessionCompleted has been called; a new cookie starts ACTIVE.
        return (this.sessionState == OOPSessionState.COMPLETED) ? true : false;
    }

    /**
     * This method sets the operation type of the current OOP session.
     * 
     * @param operationType
     */
    public void setOperationType(OOPOperationType operationType) {
        this.operationType = operationType;
    }
    
    /**
     * This method returns the operation type of the current OOP session.
     * 
     * @return OOPOperationType
     */
    public OOPOperationType getOperationType() {
        return this.operationType;
    }
    
    public boolean isRemotePatching() {
        return isRemotePatching;
    }

    public void setRemotePatching(boolean isRemotePatching) {
        this.isRemotePatching = isRemotePatching;
    }
    
    public boolean isNonRolling() {
        return nonRolling;
    }

    public void setNonRolling(boolean isNonRolling) {
        this.nonRolling = isNonRolling;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nSession Cookie...");
        sb.append("\nsessionState: " + this.sessionState.name());
        // Throws NullPointerException if setOperationType was never called, since operationType
        // has no default.
        sb.append("\noperationType: " + this.operationType.name());
        sb.append("\nisRemotePatching: " + this.isRemotePatching);
        sb.append("\nisNonrolling: " + this.nonRolling);
        // Host names printed here are the lower-cased keys, not the names as passed in.
        Iterator<String> hostItr = cookie.keySet().iterator();
        while (hostItr.hasNext()) {
            String host = hostItr.next();
            sb.append("\nSessionInfo for host: " + host);
            // A host removed by another thread between keySet iteration and this get yields null
            // and a NullPointerException below.
            OOPSessionInfo sessionInfo = cookie.get(host);
            sb.append("\nSessionInfo" + sessionInfo.toString());
        }
        logger.info("Returning cookie String.");
        return sb.toString();
    }
}
