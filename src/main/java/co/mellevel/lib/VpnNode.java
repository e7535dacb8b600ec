/*
 * Plain serializable value object for one server, filled through its setters from the fetched
 * list. Host and port identify the node, both for connecting and for isSameServer. Country, city,
 * vip, protocol and ping describe the node in the list.
 */
package co.mellevel.lib;

import java.io.Serializable;

/**
 * One server of the list: where to connect and what the list shows about it.
 */
public class VpnNode implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized nodes readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String host;
    private int port;
    private String country;
    private String city;
    private boolean vip;
    private int protocol;
    /**
     * Milliseconds measured by the list fetch; -1 marks a node that did not answer.
     */
    private int ping;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public int getPing() {
        return ping;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }

    /**
     * The same server is the same host and port; a null node is never the same.
     */
    public boolean isSameServer(VpnNode other) {
        // Both sides need a non-null host, so two nodes with null hosts and equal ports are never
        // the same.
        return other != null && port == other.port && host != null && host.equals(other.host);
    }
}
