package oracle.sysman.oii.oiip.oiipg;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.sysman.oii.oiil.OiilNativeException;

/**
 * The network interfaces of this host that are up, not the loopback, and have an IPv4 address.
 */
public class OiipgNetwork
{
    /**
     * One entry per interface address, "name:subnet:mask", e.g. "eth0:192.168.1.0:255.255.255.0".
     */
    public static String[] getNetworkInterfaceList() throws OiilNativeException
    {
        List<String> list = new ArrayList<String>();
        for (NetworkInterface nic : getInterfaces())
        {
            for (InterfaceAddress addr : getIPv4Addresses(nic))
            {
                int prefix = addr.getNetworkPrefixLength();
                // A prefix of 0 is handled apart because Java takes int shift counts mod 32, so -1
                // << 32 would stay all ones. For prefix 24, -1 << 8 is 0xFFFFFF00, printed as
                // 255.255.255.0.
                int mask = (prefix == 0) ? 0 : -1 << (32 - prefix);
                int ip = toInt(addr.getAddress().getAddress());
                list.add(nic.getName() + ":" + toDotted(ip & mask) + ":" + toDotted(mask));
            }
        }
        return list.toArray(new String[0]);
    }

    /**
     * True when every address of the named interfaces is a private (site or link local) one.
     */
    public static boolean areInterfacesPrivate(String[] names) throws OiilNativeException
    {
        // Names matching no up, non-loopback interface are never checked, so an empty or unknown
        // list gives true.
        for (NetworkInterface nic : getInterfaces())
        {
            for (String name : names)
            {
                if (nic.getName().equals(name))
                {
                    for (InterfaceAddress addr : getIPv4Addresses(nic))
                    {
                        // Only IPv4 addresses are tested; an interface without any passes.
                        if (!addr.getAddress().isSiteLocalAddress() && !addr.getAddress().isLinkLocalAddress())
                        {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    private static List<NetworkInterface> getInterfaces() throws OiilNativeException
    {
        List<NetworkInterface> list = new ArrayList<NetworkInterface>();
        try
        {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                // isUp and isLoopback can also throw SocketException, which the catch below turns
                // into OiilNativeException.
                if (nic.isUp() && !nic.isLoopback())
                {
                    list.add(nic);
                }
            }
        }
        catch (SocketException e)
        {
            throw new OiilNativeException(e.getMessage(), e);
        }
        return list;
    }

    private static List<InterfaceAddress> getIPv4Addresses(NetworkInterface nic)
    {
        List<InterfaceAddress> list = new ArrayList<InterfaceAddress>();
        for (InterfaceAddress addr : nic.getInterfaceAddresses())
        {
            if (addr.getAddress() instanceof Inet4Address)
            {
                list.add(addr);
            }
        }
        return list;
    }

    private static int toInt(byte[] b)
    {
        // The & 0xff stops sign extension: byte -64 (192) would otherwise set all the higher bits.
        return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    }

    private static String toDotted(int v)
    {
        // Unsigned shifts with & 0xff give each octet in 0 to 255, even when the top bit is set.
        return ((v >>> 24) & 0xff) + "." + ((v >>> 16) & 0xff) + "." + ((v >>> 8) & 0xff) + "." + (v & 0xff);
    }
}
