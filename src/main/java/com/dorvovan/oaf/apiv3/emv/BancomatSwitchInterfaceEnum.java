/*
 * Three interface-switch choices: GPO, terminal, or unknown.
 */
package com.dorvovan.oaf.apiv3.emv;

public enum BancomatSwitchInterfaceEnum {
    ENUM_GPO, ENUM_TERMINAL, ENUM_UNKNOW;
}
