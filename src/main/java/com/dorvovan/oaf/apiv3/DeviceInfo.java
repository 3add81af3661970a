/*
 * Plain holder for the terminal's identity: serial number, KSN, model and vendor, plus its OS,
 * SDK, firmware and kernel versions. The per-kernel EMV versions sit in emvKernelVersionInfo.
 */
package com.dorvovan.oaf.apiv3;

public class DeviceInfo {
    public EmvKernelVersionInfo emvKernelVersionInfo;
    public String firmWareFullVersion;
    public String firmWareVer;
    public boolean isSupportGM;
    public String kernelVer;
    public String ksn;
    public String model;
    public String osVer;
    public String sdkVer;
    public String sn;
    public String vendor;
}
