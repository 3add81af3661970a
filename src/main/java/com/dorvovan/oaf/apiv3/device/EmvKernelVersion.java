/*
 * Holds the version strings that EMV kernels report, as string constants grouped by device model;
 * it has no methods, so callers pick the constant whose model prefix matches the device in use.
 * Every model group carries the same twelve suffixes: L1 contact and contactless, then L2 contact
 * followed by nine contactless scheme kernels. Because each field is a static final String set
 * from a literal, it is a compile-time constant that Java inlines into callers, so a changed value
 * only takes effect once those callers are recompiled.
 */
package com.dorvovan.oaf.apiv3.device;

/**
 * EMV kernel version of every device will be a little different.<br>
 * eg. the N3 device, the L1 contact kernel version is "N3-IFM Version V1.0"<br>
 * The N5 device, the L1 contact kernel version is "N5-IFM Version V1.0"<br>
 * So, we should confirm the device model and get the value.
 */
public class EmvKernelVersion {
    // P100 Emv kernel versions
    public static final String EMV_KERNEL_P100_L1_CONTACT = "";
    public static final String EMV_KERNEL_P100_L1_CONTACTLESS = "";
    public static final String EMV_KERNEL_P100_L2_CONTACT = "";
    public static final String EMV_KERNEL_P100_L2_PAYWAVE = "";
    public static final String EMV_KERNEL_P100_L2_PAYPASS = "";
    public static final String EMV_KERNEL_P100_L2_EXPRESSPAY = "";
    public static final String EMV_KERNEL_P100_L2_DISCOVER = "";
    public static final String EMV_KERNEL_P100_L2_UNIONPAY = "";
    public static final String EMV_KERNEL_P100_L2_MIR = "";
    public static final String EMV_KERNEL_P100_L2_RUPAY = "";
    public static final String EMV_KERNEL_P100_L2_JCB = "";
    public static final String EMV_KERNEL_P100_L2_PURE = "";
    // F900 Emv kernel versions
    public static final String EMV_KERNEL_F900_L1_CONTACT = "";
    public static final String EMV_KERNEL_F900_L1_CONTACTLESS = "";
    public static final String EMV_KERNEL_F900_L2_CONTACT = "";
    public static final String EMV_KERNEL_F900_L2_PAYWAVE = "";
    public static final String EMV_KERNEL_F900_L2_PAYPASS = "";
    public static final String EMV_KERNEL_F900_L2_EXPRESSPAY = "";
    public static final String EMV_KERNEL_F900_L2_DISCOVER = "";
    public static final String EMV_KERNEL_F900_L2_UNIONPAY = "";
    public static final String EMV_KERNEL_F900_L2_MIR = "";
    public static final String EMV_KERNEL_F900_L2_RUPAY = "";
    public static final String EMV_KERNEL_F900_L2_JCB = "";
    public static final String EMV_KERNEL_F900_L2_PURE = "";
    // N3 Emv kernel versions
    public static final String EMV_KERNEL_N3_L1_CONTACT = "N3-IFM Version V1.0";
    /**
     * The N3 contactless L1 string joins model and PCD with a hyphen, while the N5 counterpart
     * uses a space, so exact string comparison must keep each model's spelling as written.
     */
    public static final String EMV_KERNEL_N3_L1_CONTACTLESS = "N3-PCD Version V1.0";
    public static final String EMV_KERNEL_N3_L2_CONTACT = "XGD-EMVL2 Version V4.3f";
    public static final String EMV_KERNEL_N3_L2_PAYWAVE = "XGDVCPS Version 1.0";
    /**
     * PayPass kernel names differ across models: N3 reports MCLKERNEL V3.1.1 and N6 reports
     * MCLKERNEL V3.1.2, while N5 and N86 report XGD-MCL V3.1.
     */
    public static final String EMV_KERNEL_N3_L2_PAYPASS = "MCLKERNEL V3.1.1";
    public static final String EMV_KERNEL_N3_L2_EXPRESSPAY = "XGD Expresspay L2 V3.1";
    public static final String EMV_KERNEL_N3_L2_DISCOVER = "XGD-DPAS";
    /**
     * N3's UnionPay name uses lowercase qpboc with no year, unlike the qPBOC L2 Ver 2018 of N5, N6
     * and N86, so a case-sensitive equals treats them as different kernels.
     */
    public static final String EMV_KERNEL_N3_L2_UNIONPAY = "XGD qpboc L2";
    public static final String EMV_KERNEL_N3_L2_MIR = "XGDN3SW V1.0";
    public static final String EMV_KERNEL_N3_L2_RUPAY = "";
    public static final String EMV_KERNEL_N3_L2_JCB = "";
    public static final String EMV_KERNEL_N3_L2_PURE = "";
    // N5 Emv kernel versions
    public static final String EMV_KERNEL_N5_L1_CONTACT = "N5-IFM Version V1.0";
    public static final String EMV_KERNEL_N5_L1_CONTACTLESS = "N5 PCD Version V1.0";
    /**
     * The L2 contact kernel string is identical for N3, N5, N6 and N86, so this value alone cannot
     * tell those models apart.
     */
    public static final String EMV_KERNEL_N5_L2_CONTACT = "XGD-EMVL2 Version V4.3f";
    public static final String EMV_KERNEL_N5_L2_PAYWAVE = "XGDVCPS V1.0";
    public static final String EMV_KERNEL_N5_L2_PAYPASS = "XGD-MCL V3.1";
    public static final String EMV_KERNEL_N5_L2_EXPRESSPAY = "XGD Expresspay L2 V3.1";
    public static final String EMV_KERNEL_N5_L2_DISCOVER = "XGD-DPAS";
    public static final String EMV_KERNEL_N5_L2_UNIONPAY = "XGD qPBOC L2 Ver 2018";
    public static final String EMV_KERNEL_N5_L2_MIR = "XGDN5SW V1.0";
    public static final String EMV_KERNEL_N5_L2_RUPAY = "XGD qSPARC";
    public static final String EMV_KERNEL_N5_L2_JCB = "XGD-J/Speedy";
    public static final String EMV_KERNEL_N5_L2_PURE = "PURE CL v1.0";
    // N6 Emv kernel versions
    public static final String EMV_KERNEL_N6_L1_CONTACT = "N6-IFM Version V1.0";
    public static final String EMV_KERNEL_N6_L1_CONTACTLESS = "N6 Version V1.0";
    public static final String EMV_KERNEL_N6_L2_CONTACT = "XGD-EMVL2 Version V4.3f";
    public static final String EMV_KERNEL_N6_L2_PAYWAVE = "XGDVCPS V1.0";
    public static final String EMV_KERNEL_N6_L2_PAYPASS = "MCLKERNEL V3.1.2";
    public static final String EMV_KERNEL_N6_L2_EXPRESSPAY = "XGD Expresspay L2 V3.1";
    public static final String EMV_KERNEL_N6_L2_DISCOVER = "XGD-DPAS";
    public static final String EMV_KERNEL_N6_L2_UNIONPAY = "XGD qPBOC L2 Ver 2018";
    public static final String EMV_KERNEL_N6_L2_MIR = "";
    public static final String EMV_KERNEL_N6_L2_RUPAY = "";
    public static final String EMV_KERNEL_N6_L2_JCB = "XGD-J/Speedy";
    public static final String EMV_KERNEL_N6_L2_PURE = "";
    // N86 Emv kernel versions
    public static final String EMV_KERNEL_N86_L1_CONTACT = "N86 V1.0";
    /**
     * N86 reports the same string for L1 contact and contactless, so matching on this value cannot
     * distinguish the two L1 kernels.
     */
    public static final String EMV_KERNEL_N86_L1_CONTACTLESS = "N86 V1.0";
    public static final String EMV_KERNEL_N86_L2_CONTACT = "XGD-EMVL2 Version V4.3f";
    public static final String EMV_KERNEL_N86_L2_PAYWAVE = "XGDVCPS 1.0";
    public static final String EMV_KERNEL_N86_L2_PAYPASS = "XGD-MCL V3.1";
    public static final String EMV_KERNEL_N86_L2_EXPRESSPAY = "XGD Expresspay L2 V3.1";
    /**
     * Unlike the XGD-DPAS used for Discover on N3, N5 and N6, the N86 Discover kernel reports a
     * model-specific name.
     */
    public static final String EMV_KERNEL_N86_L2_DISCOVER = "XGDN86SWV10 V1.0";
    public static final String EMV_KERNEL_N86_L2_UNIONPAY = "XGD qPBOC L2 Ver 2018";
    public static final String EMV_KERNEL_N86_L2_MIR ="";
    public static final String EMV_KERNEL_N86_L2_RUPAY = "";
    public static final String EMV_KERNEL_N86_L2_JCB = "XGD-J/Speedy";
    public static final String EMV_KERNEL_N86_L2_PURE = "";
}
