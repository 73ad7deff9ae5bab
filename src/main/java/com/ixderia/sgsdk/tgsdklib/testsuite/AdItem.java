package com.ixderia.sgsdk.tgsdklib.testsuite;

/**
 * One row of the test dialog: an ad network, whether its plugin is installed and whether it is
 * ready for the scene.
 */
public class AdItem
{
    private final String name;
    private final boolean installed;
    private boolean ready;

    public AdItem(String name, boolean installed, boolean ready)
    {
        this.name = name;
        this.installed = installed;
        this.ready = ready;
    }

    public String getName()
    {
        return name;
    }

    public boolean isInstalled()
    {
        return installed;
    }

    public boolean isReady()
    {
        return ready;
    }

    public void setReady(boolean ready)
    {
        this.ready = ready;
    }
}
