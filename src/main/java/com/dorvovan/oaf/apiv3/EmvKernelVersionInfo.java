/*
 * Plain holder of version strings for the EMV kernels: the contact kernel and its L1, the
 * contactless L1, and one string for each card scheme's kernel. A field holds null until it is
 * set.
 */
package com.dorvovan.oaf.apiv3;

public class EmvKernelVersionInfo {
    public String emvContactKernelVersion;
    public String emvContactL1KernelVersion;
    public String emvContactlessL1KernelVersion;
    public String emvDiscoverKernelVersion;
    public String emvExpressPayKernelVersion;
    public String emvJcbKernelVersion;
    public String emvMirKernelVersion;
    public String emvPayPassKernelVersion;
    public String emvPayWaveKernelVersion;
    public String emvPureKernelVersion;
    public String emvRupayKernelVersion;
    public String emvUnionPayKernelVersion;
}
