package com.dorvovan.oaf.apiv3.platform;

import com.dorvovan.oaf.apiv3.OnAppOperatListener;

/**
 * This is a description of the class.
 * This class is the Platform entrance of device management interface,
 * mainly used to manage device hardware, software version, firmware upgrade, etc.
 */
public interface Platform {

    /**
     * Disable flight mode
     * @return 0-success others fail
     */
    int disableAirplaneMode();

    /**
     * Disable status bar
     * @return 0-success others fail
     */
    int disableControlBar();

    /**
     * Disable data roaming
     * @return 0-success others fail
     */
    int disableDataRoaming();

    /**
     * Disable the home button
     * @return 0-success others fail
     */
    int disableHomeButton();

    /**
     * Turn off the mobile network (that is, turn off mobile data)
     * @return 0-success others fail
     */
    int disableMobileData();

    /**
     * Disabling power buttons
     * @return 0-success others fail
     */
    int disablePowerButton();

    /**
     * Disable virtual keys
     * @return 0-success others fail
     */
    int disableTaskButton();

    /**
     * Disable USB CDC
     * @return 0-success others fail
     */
    int disableUsbCdc();

    /**
     * Enable flight mode
     * @return 0-success others fail
     */
    int enableAirplaneMode();
    /**
     * Enable status bar
     * @return 0-success others fail
     */
    int enableControlBar();

    /**
     * Turn on data roaming
     * @return 0-success others fail
     */
    int enableDataRoaming();
    /**
     * Enable the home button
     * @return 0-success others fail
     */
    int enableHomeButton();

    /**
     * Open mobile network
     * @return 0-success others fail
     */
    int enableMobileData();
    /**
     * Power button is enabled
     * @return 0-success others fail
     */
    int enablePowerButton();

    /**
     * Enable virtual keys
     * @return 0-success others fail
     */
    int enableTaskButton();

    /**
     * Enable USB CDC
     * @return 0-success others fail
     */
    int enableUsbCdc();

    /**
     * Executes a general command through the system layer.
     *
     * @param cmd The command; it starts with the platform number,
     *            for example N86 is 50xxxxxx, N6 is 30xxxxxx
     * @param inParam Parameter settings
     * @param outParam Out parameter
     * @param otherParam Other parameter
     *
     * @return If the execution succeeds, return 0, errors return other values
     */
    int executeGeneralMethod(int cmd, byte[] inParam, byte[] outParam,byte[] otherParam);

    /**
     * Check whether it is in flight mode
     * @return True - flight mode, False - non-flight mode
     */
    boolean getAirplaneModeStatus();

    /**
     * Check whether USB CDC is enabled
     *
     * @return True - enabled, False - not enabled
     */
    boolean getUsbCdcStatus();

    /**
     * Silent installation of third party applications
     *@param	packagePath		Full path of the installation package
     * @return 0 - success, an error returns another value
     */
    int installApp(String packagePath, OnAppOperatListener listener);

    /**
     * Reboot the device
     *
     * @return 0 - success, an error returns another value
     */
    int rebootDevice();

    /**
     * Set beep mode
     *
     * @param volumEnum BeepMode Enumeration of buzzer working mode
     * @param volume Buzzer volume
     */
    void setBeepMode(BeepVolumeModeEnum volumEnum, int volume);

    /**
     * Set the NTP address
     * @param ntp NTP server address, such as "ntp.aliyun.com"
     *
     * @return 0 - success, an error returns another value
     */
    int setNtpServer(String ntp);
    /**
     * Shut down
     *
     * @return 0 - success, an error returns another value
     */
    int shutDownDevice();

    /**
     * Silent uninstallation of third party applications
     * @param	packageName		Application package name
     * @return 0 - success, an error returns another value
     */
    int uninstallApp(String packageName,OnAppOperatListener listener);

    /**
     * Update the booting animation image
     * @param  picturePath		Picture full path and name
     * @return 0 - success, an error returns another value
     */
    int updateBootAnimation(String picturePath);
    /**
     * Upgrade the boot logo image
     * @param  picturePath		Picture full path and name
     * @return 0 - success, an error returns another value
     */
    int updateBootLogo(String picturePath);
    /**
     * Upgrade the system
     * @param  firmwareFilePath		The full path and name of the device firmware package
     * @return 0 - success, an error returns another value
     */
    int updateFirmware(String firmwareFilePath);
}
