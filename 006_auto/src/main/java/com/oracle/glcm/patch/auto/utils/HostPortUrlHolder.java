/*
 * Holds a host, a port string and a URL string, with no setters, and checks whether a port or a
 * URL is present.
 */
package com.oracle.glcm.patch.auto.utils;

import com.oracle.cie.common.util.StringUtil;

/**
 * Class that just holds together a host, a port, and a url.
 * 
 */
public class HostPortUrlHolder
{
  private String _host;
  private String _port;
  private String _url;

  public HostPortUrlHolder(String host,
                           String port,
                           String url)
  {
    this._host = host;
    this._port = port;
    this._url = url;
  }

  public String getHost()
  {
    return _host;
  }

  public String getPort()
  {
    return _port;
  }
  
  /**
   * Falls back to defaultPort whenever hasPort is false; for example, a null port with default
   * "7001" returns "7001".
   */
  public String getPort(String defaultPort)
  {
    return hasPort() ? getPort() : defaultPort;
  }
  
  /**
   * Presence is decided by StringUtil.isNullOrEmpty with its flag set, and getPort(String) relies
   * on this same test.
   */
  public boolean hasPort()
  {
    return !StringUtil.isNullOrEmpty(getPort(), true);
  }

  public String getUrl()
  {
    return _url;
  }
  
  public boolean hasUrl()
  {
    return !StringUtil.isNullOrEmpty(getUrl(), true);
  }
}
