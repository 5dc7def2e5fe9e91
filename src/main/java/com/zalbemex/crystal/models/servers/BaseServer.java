package com.zalbemex.crystal.models.servers;

import com.zalbemex.crystal.ImageHelper;
import com.zalbemex.crystal.ModelInterfaces.Displayable;

/**
 * Base class for servers. All servers must have a hostname and name.
 */
public class BaseServer implements Displayable {

    public String name;
    public String hostname;


    public BaseServer(String name, String hostname) {
        this.name = name;
        this.hostname = hostname;
    }


    /*
     * Servers are thought to be equivalent if they have the same name and hostname.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BaseServer server = (BaseServer) o;
        // Name and hostname must be non-null here, since both are dereferenced.
        return name.equals(server.name) && hostname.equals(server.hostname);
    }


    public int getImageResource(boolean selected) {
        return ImageHelper.getServerIcon(this, selected);
    }


    @Override
    public int hashCode() {
        // Equal servers always produce the same concatenation, so equal objects hash equally.
        return (name + hostname).hashCode();
    }


    /**
     * Approval is required by default. Subclasses override this to opt out.
     */
    public boolean requiresUserApproval() {
        return true;
    }
}
