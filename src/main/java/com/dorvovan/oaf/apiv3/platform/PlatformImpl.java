/*
 * Implements the device-management calls by forwarding each one to a system-service proxy from the
 * SystemServiceHelper singleton, cast to its concrete proxy type. Toggle methods either return 0
 * unconditionally or map the proxy's boolean to 0 or -1. App install and uninstall are
 * asynchronous: the method returns once the request is submitted, and the final code reaches the
 * caller's listener after being translated by the private converters. Shutdown picks a command
 * number from the device model and SDK level, and the boot-image methods translate service codes
 * through updateTmsResultConvert. The Context given to the constructor is the only per-instance
 * state; it is used for reading settings and supplying the caller's package name.
 */
package com.dorvovan.oaf.apiv3.platform;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.provider.Settings;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.OnAppOperatListener;
import com.dorvovan.oaf.apiv3.SystemServiceHelper;
import com.dorvovan.oaf.apiv3.Utils;
import com.synerio.smartpos.manager.app.AppDeleteObserverStub;
import com.synerio.smartpos.manager.app.AppInstallObserverStub;
import com.synerio.smartpos.manager.app.AppManagerProxy;
import com.obmelio.ddiinterface.Ddi;

import java.io.File;

import manager.NetworkManagerProxy;
import manager.SystemManagerProxy;
import manager.SystemUiManagerProxy;
import app.text.StringUtils;

/**
 * This is a description of the system function class to realize the entrance of equipment management interface,
 * mainly including equipment hardware and software version, firmware upgrade and other functions
 */
public class PlatformImpl implements Platform {
    /**
     * Command-number bases, one per platform; a general-method command is a base plus an offset,
     * as in shutDownDevice where N86 gives 50000000 + 201226 = 50201226. CMD_BASE and CMD_N86_BASE
     * hold the same value.
     */
    private static final int CMD_BASE = 50000000;
    private static final int CMD_N3_BASE = 20000000;
    private static final int CMD_N5P_BASE = 60000000;
    private static final int CMD_N5S_BASE = 30000000;
    private static final int CMD_N5_BASE = 10000000;
    private static final int CMD_N86_BASE = 50000000;
    /**
     * Raw codes reported by the install observer; installResultConvert switches on these same
     * values written as literals, so a change here must be mirrored there.
     */
    private static final int SYSTEM_INSTALL_ALREADY_EXISTS = -1;
    private static final int SYSTEM_INSTALL_DEXOPT = -11;
    private static final int SYSTEM_INSTALL_DUPLICATE_PACKAGE = -5;
    private static final int SYSTEM_INSTALL_INSUFFICIENT_STORAGE = -4;
    private static final int SYSTEM_INSTALL_INVALID_APK = -2;
    private static final int SYSTEM_INSTALL_INVALID_URI = -3;
    private static final int SYSTEM_INSTALL_MISSING_SHARED_LIBRARY = -9;
    private static final int SYSTEM_INSTALL_NO_SHARED_USER = -6;
    private static final int SYSTEM_INSTALL_REPLACE_COULDNT_DELETE = -10;
    private static final int SYSTEM_INSTALL_SHARED_USER_INCOMPATIBLE = -8;
    private static final int SYSTEM_INSTALL_SUCCESS = 1;
    private static final int SYSTEM_INSTALL_UPDATE_INCOMPATIBLE = -7;
    private static final int SYSTEM_UNINSTALL_ABORTED = -5;
    private static final int SYSTEM_UNINSTALL_DEVICE_POLICY_MANAGER = -2;
    private static final int SYSTEM_UNINSTALL_INTERNAL_ERROR = -1;
    private static final int SYSTEM_UNINSTALL_OWNER_BLOCKED = -4;
    private static final int SYSTEM_UNINSTALL_SUCCESS = 1;
    private static final int SYSTEM_UNINSTALL_USER_RESTRICTED = -3;
    /**
     * Raw boot-image update codes; success is 0 here, whereas install and uninstall report success
     * as 1.
     */
    private static final int SYSTEM_UPDATETMS_FILE_NOT_EXIST = -2;
    private static final int SYSTEM_UPDATETMS_NO_MATCH = -3;
    private static final int SYSTEM_UPDATETMS_PATH_NULL = -1;
    private static final int SYSTEM_UPDATETMS_SUCCESS = 0;
    private static final int SYSTEM_UPDATETMS_UPDATE_FAILED = -5;
    private static final int UPDATE_OS = 1;
    /**
     * May be null; getAirplaneModeStatus, installApp and uninstallApp check for null before using
     * it.
     */
    private Context mContext;

    public PlatformImpl(Context context) {
        this.mContext = context;
    }

    /**
     * Resolves the model name from the ro.xgd.type property, falling back to Build.MODEL when that
     * property is empty; shutDownDevice relies on the result to choose its command.
     */
    private String getModel() {
        String model = Utils.getProperty("ro.xgd.type");
        LogUtils.debug("getModel model = {}", model);
        if (TextUtils.isEmpty(model)) {
            model = Build.MODEL;
            LogUtils.debug("getModel ro.xgd.type == null");
        }
        // Any name containing N5 in any case collapses to "N5", so "n5s" becomes "N5"; other names
        // keep their original case, and callers compare them with equalsIgnoreCase.
        if (model.toUpperCase().contains("N5")) {
            model = "N5";
        }
        LogUtils.debug("getModel model = {}", model);
        return model;
    }

    /**
     * Maps each raw install code from -1 to -11 to -20100 plus the code, so -4 becomes -20104 and
     * -11 becomes -20111.
     */
    private int installResultConvert(int returnCode) {
        int result;
        LogUtils.debug("installResultConvert installResult = {}", Integer.valueOf(returnCode));
        switch (returnCode) {
            case -11:
                result = -20111;
                break;
            case -10:
                result = -20110;
                break;
            case -9:
                result = -20109;
                break;
            case -8:
                result = -20108;
                break;
            case -7:
                result = -20107;
                break;
            case -6:
                result = -20106;
                break;
            case -5:
                result = -20105;
                break;
            case -4:
                result = -20104;
                break;
            case -3:
                result = -20103;
                break;
            case -2:
                result = -20102;
                break;
            case -1:
                result = -20101;
                break;
            // Raw success is 1 and is reported as 0; a raw 0 falls through to the default branch.
            case 1:
                result = 0;
                break;
            // Any code outside the listed range, including 0 and positive values other than 1,
            // becomes the generic -1.
            default:
                result = -1;
                break;
        }
        LogUtils.debug("installResultConvert result = {}", Integer.valueOf(result));
        return result;
    }

    /**
     * Maps raw uninstall codes -1 to -5 to -20200 plus the code, so -3 becomes -20203; 1 becomes 0
     * and everything else becomes -1.
     */
    private int uninstallResultConvert(int returnCode) {
        int result;
        LogUtils.debug("uninstallResultConvert uninstallResult = {}", Integer.valueOf(returnCode));
        switch (returnCode) {
            case -5:
                result = -20205;
                break;
            case -4:
                result = -20204;
                break;
            case -3:
                result = -20203;
                break;
            case -2:
                result = -20202;
                break;
            case -1:
                result = -20201;
                break;
            case 1:
                result = 0;
                break;
            default:
                result = -1;
                break;
        }
        LogUtils.debug("uninstallResultConvert result = {}", Integer.valueOf(result));
        return result;
    }

    /**
     * Maps raw boot-image codes: 0 stays 0, -3 becomes -20301, -5 becomes -20302, and both -1 and
     * -2 collapse to -2.
     */
    private int updateTmsResultConvert(int returnCode) {
        int result;
        LogUtils.debug("updateTmsResultConvert updateTmsResult = {}", Integer.valueOf(returnCode));
        switch (returnCode) {
            case -5:
                result = -20302;
                break;
            // -4 shares the default branch, so it becomes -1 like any unlisted code; the position
            // of default in the switch does not matter because every branch ends with break.
            case -4:
            default:
                result = -1;
                break;
            case -3:
                result = -20301;
                break;
            // The path-null and file-missing codes both become -2, which matches the -2 that the
            // public methods return for an empty path.
            case -2:
            case -1:
                result = -2;
                break;
            case 0:
                result = 0;
                break;
        }
        LogUtils.debug("updateTmsResultConvert result = {}", Integer.valueOf(result));
        return result;
    }

    /**
     * Returns 0 whether or not the service accepted the change, since any exception is only
     * logged; the actual state can be read back with getAirplaneModeStatus.
     */
    @Override // com.dorvovan.oaf.apiv3.platform.Platform
    public int disableAirplaneMode() {
        try {
            ((SystemManagerProxy) SystemServiceHelper.getInstance().getSystemManager()).setAirplaneMode(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableAirplaneMode service error");
        }
        return 0;
    }

    /**
     * The proxy's boolean becomes 0 on true and -1 on false; because result starts as false, a
     * thrown exception also yields -1. Passing true to the setter disables the bar, and
     * enableControlBar passes false.
     */
    @Override // com.dorvovan.oaf.apiv3.platform.Platform
    public int disableControlBar() {
        boolean result = false;
        try {
            result = ((SystemUiManagerProxy) SystemServiceHelper.getInstance().getSystemUIManager()).setControlBarDisabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("disableControlBar service error");
        }
        if (result) {
            return 0;
        }
        return -1;
    }

    /**
     * Returns 0 even if the network service throws, since the exception is only logged.
     */
    @Override // com.dorvovan.oaf.apiv3.platform.Platform
    public int disableDataRoaming() {
        try {
            ((NetworkManagerProxy) SystemServiceHelper.getInstance().getNetworkManager()).setDataRoamingEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("disableDataRoaming service error");
        }
        return 0;
    }

    /**
     * Same pattern as disableControlBar: the service's boolean decides 0 or -1, and an exception
     * leaves it false, giving -1.
     */
    @Override // com.dorvovan.oaf.apiv3.platform.Platform
    public int disableHomeButton() {
        boolean result = false;
        try {
            result = ((SystemUiManagerProxy) SystemServiceHelper.getInstance().getSystemUIManager()).setHomeButtonDisabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableHomeButton service error");
        }
        if (result) {
            return 0;
        }
        return -1;
    }

    /**
     * Returns 0 even if the network service throws.
     */
    @Override // com.dorvovan.oaf.apiv3.platform.Platform
    public int disableMobileData() {
        try {
            ((NetworkManagerProxy) SystemServiceHelper.getInstance().getNetworkManager()).setMobileDataEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("disableMobileData service error");
        }
        return 0;
    }

    /**
     * The setter is called with true to disable the button; a false reply or an exception both
     * give -1.
     */
    @Override // com.dorvovan.oaf.apiv3.platform.Platform
    public int disablePowerButton() {
        boolean result = false;
        try {
            result = ((SystemUiManagerProxy) SystemServiceHelper.getInstance().getSystemUIManager()).setPowerButtonDisabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enablePowerButton service error");
        }
        if (result) {
            return 0;
        }
        return -1;
    }

    /**
     * The setter is called with true to disable the key; a false reply or an exception both give
     * -1.
     */
    @Override // com.dorvovan.oaf.apiv3.platform.Platform
    public int disableTaskButton() {
        boolean result = false;
        try {
            result = ((SystemUiManagerProxy) SystemServiceHelper.getInstance().getSystemUIManager()).setTaskButtonDisabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableTaskButton service error");
        }
        if (result) {
            return 0;
        }
        return -1;
    }

    /**
     * Returns 0 regardless of the outcome; getUsbCdcStatus reports the resulting state from the
     * sys.usb.config property.
     */
    @Override // com.dorvovan.oaf.apiv3.platform.Platform
    public int disableUsbCdc() {
        try {
            ((SystemManagerProxy) SystemServiceHelper.getInstance().getSystemManager()).setUsbCdcEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableUsbCdc service error");
        }
        return 0;
    }

    /**
     * Mirror of disableAirplaneMode, passing true; returns 0 even when the call throws.
     */
    @Override // com.dorvovan.oaf.apiv3.platform.Platform
    public int enableAirplaneMode() {
        try {
            ((SystemManagerProxy) SystemServiceHelper.getInstance().getSystemManager()).setAirplaneMode(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableAirplaneMode service error");
        }
        return 0;
    }

    /**
     * Passing false to the disable setter re-enables the bar; -1 on a false reply or an exception.
     */
    @Override // com.dorvovan.oaf.apiv3.platform.Platform
    public int enableControlBar() {
        boolean result = false;
        try {
            result = ((SystemUiManagerProxy) SystemServiceHelper.getInstance().getSystemUIManager()).setControlBarDisabled(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableControlBar service error");
        }
        if (result) {
            return 0;
        }
        return -1;
    }

    /**
     * Returns 0 even if the network service throws.
     */
    @Override // com.dorvovan.oaf.apiv3.platform.Platform
    public int enableDataRoaming() {
        try {
            ((NetworkManagerProxy) SystemServiceHelper.getInstance().getNetworkManager()).setDataRoamingEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableDataRoaming service error");
        }
        return 0;
    }

    /**
     * Passing false to the disable setter re-enables the button; -1 on a false reply or an
     * exception.
     */
    @Override // com.dorvovan.oaf.apiv3.platform.Platform
    public int enableHomeButton() {
        boolean result = false;
        try {
            result = ((SystemUiManagerProxy) SystemServiceHelper.getInstance().getSystemUIManager()).setHomeButtonDisabled(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableHomeButton service error");
        }
        if (result) {
            return 0;
        }
        return -1;
    }

    /**
     * Returns 0 even if the network service throws.
     */
    @Override // com.dorvovan.oaf.apiv3.platform.Platform
    public int enableMobileData() {
        try {
            ((NetworkManagerProxy) SystemServiceHelper.getInstance().getNetworkManager()).setMobileDataEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableMobileData service error");
        }
        return 0;
    }

    /**
     * Passing false to the disable setter re-enables the button; -1 on a false reply or an
     * exception.
     */
    @Override // com.dorvovan.oaf.apiv3.platform.Platform
    public int enablePowerButton() {
        boolean result = false;
        try {
            result = ((SystemUiManagerProxy) SystemServiceHelper.getInstance().getSystemUIManager()).setPowerButtonDisabled(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enablePowerButton service error");
        }
        if (result) {
            return 0;
        }
        return -1;
    }

    /**
     * Passing false to the disable setter re-enables the keys; -1 on a false reply or an
     * exception.
     */
    @Override // com.dorvovan.oaf.apiv3.platform.Platform
    public int enableTaskButton() {
        boolean result = false;
        try {
            result = ((SystemUiManagerProxy) SystemServiceHelper.getInstance().getSystemUIManager()).setTaskButtonDisabled(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableTaskButton service error");
        }
        if (result) {
            return 0;
        }
        return -1;
    }

    /**
     * Returns 0 regardless of the outcome, like disableUsbCdc.
     */
    @Override // com.dorvovan.oaf.apiv3.platform.Platform
    public int enableUsbCdc() {
        try {
            ((SystemManagerProxy) SystemServiceHelper.getInstance().getSystemManager()).setUsbCdcEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableUsbCdc service error");
        }
        return 0;
    }

    /**
     * Logs the command and buffers as hex, then hands the same arrays to SystemServiceHelper, so
     * whatever the helper writes into outParam is visible to the caller.
     */
    @Override // com.dorvovan.oaf.apiv3.platform.Platform
    public int executeGeneralMethod(int cmd, byte[] inParam, byte[] outParam, byte[] otherParam) {
        LogUtils.debug("executeGeneralMethod cmd = {}", Integer.valueOf(cmd));
        LogUtils.debug("executeGeneralMethod inParam = {}", ByteUtils.byteArray2HexString(inParam));
        LogUtils.debug("executeGeneralMethod otherParam = {}", ByteUtils.byteArray2HexString(outParam));
        // The helper's return value is passed back unchanged; no exception handling is done here,
        // unlike the other service calls.
        return SystemServiceHelper.getInstance().executeGeneralMethod(cmd, inParam, outParam, otherParam);
    }

    /**
     * Reads the global airplane_mode_on setting directly rather than asking the service; a missing
     * setting counts as 0, which means not in airplane mode.
     */
    @Override // com.dorvovan.oaf.apiv3.platform.Platform
    public boolean getAirplaneModeStatus() {
        if (this.mContext == null) {
            return false;
        }
        boolean airplaneModeStatus = Settings.Global.getInt(this.mContext.getContentResolver(), "airplane_mode_on", 0) != 0;
        return airplaneModeStatus;
    }

    /**
     * Treats USB CDC as enabled when the sys.usb.config property contains only_acm_tty in any
     * case, e.g. "only_acm_tty,adb" gives true; an empty property gives false.
     */
    @Override // com.dorvovan.oaf.apiv3.platform.Platform
    public boolean getUsbCdcStatus() {
        String usbCdcStatus = Utils.getProperty("sys.usb.config");
        if (TextUtils.isEmpty(usbCdcStatus)) {
            return false;
        }
        LogUtils.debug(StringUtils.format("getUsbCdcStatus usbCdcStatus {}", usbCdcStatus));
        return usbCdcStatus.toLowerCase().contains("only_acm_tty");
    }

    /**
     * Returns -2 without contacting the service if the path is empty, the listener is null or no
     * Context is held. Otherwise it returns 0 once the request is submitted, and the real outcome
     * arrives later through the listener.
     */
    @Override // com.dorvovan.oaf.apiv3.platform.Platform
    public int installApp(String packagePath, final OnAppOperatListener listener) {
        if (TextUtils.isEmpty(packagePath) || listener == null || this.mContext == null) {
            return -2;
        }
        try {
            AppInstallObserverStub iAppInstallObserver = new AppInstallObserverStub() {
                {
                    // Registers this binder stub under the observer interface descriptor, so the
                    // descriptor presented to the remote side matches what the install service
                    // expects from its callback.
                    attachInterface(this, "com.synerio.smartpos.manager.app.IAppInstallObserver");
                }

                @Override
                public void onInstallFinished(String packageName, int returnCode, String msg) {
                    LogUtils.debug("installApp packageName = {}", packageName);
                    LogUtils.debug("installApp returnCode = {}", Integer.valueOf(returnCode));
                    LogUtils.debug("installApp msg = {}", msg);
                    // The raw code is translated before it reaches the listener, e.g. raw 1
                    // arrives as 0 and raw -4 arrives as -20104.
                    listener.onOperatResult(PlatformImpl.this.installResultConvert(returnCode));
                }
            };
            ((AppManagerProxy) SystemServiceHelper.getInstance().getAppManager()).installApp(packagePath, iAppInstallObserver, this.mContext.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("installApp service error");
        }
        // If the service call throws, the exception is logged and 0 is still returned; in that
        // case this method never calls the listener.
        return 0;
    }

    /**
     * Talks to the system manager binder directly with a hand-built transaction instead of a proxy
     * method, so the token and transaction code must stay in step with the remote interface. It
     * returns 0 even when the transaction throws.
     */
    @Override // com.dorvovan.oaf.apiv3.platform.Platform
    public int rebootDevice() {
        try {
            SystemManagerProxy systemManager = (SystemManagerProxy) SystemServiceHelper.getInstance().getSystemManager();
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // The remote side checks this token against its descriptor before handling the
                // call, so it has to match the system manager interface name exactly.
                data.writeInterfaceToken("com.synerio.smartpos.manager.system.ISystemManager");
                // transaction 2 of the system manager service reboots the device
                systemManager.remote.transact(2, data, reply, 0);
                // Rethrows any exception the remote side wrote into the reply; that exception is
                // then caught by the outer handler and logged.
                reply.readException();
            } finally {
                // Runs even when transact or readException throws, returning both parcels to the
                // pool.
                reply.recycle();
                data.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("rebootDevice service error");
        }
        return 0;
    }

    /**
     * Writes the beep setting through Ddi; system default sends mode 0 with volume 0 and ignores
     * the volume argument, any other mode sends 1 with the caller's volume. Throwable is caught,
     * so errors as well as exceptions are swallowed and no result is reported.
     */
    @Override // com.dorvovan.oaf.apiv3.platform.Platform
    public void setBeepMode(BeepVolumeModeEnum volumEnum, int volume) {
        try {
            // A null enum fails this comparison and so takes the custom-volume branch.
            if (volumEnum == BeepVolumeModeEnum.BEEP_MODE_SYSTEM_DEFAULT) {
                Ddi.ddi_write_custom_beep_volum(0, 0);
            } else {
                Ddi.ddi_write_custom_beep_volum(1, volume);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Stores the server in a persistent property through a shell command; returns -2 for an empty
     * or invalid host, 0 if the command reports success and -1 otherwise.
     */
    @Override // com.dorvovan.oaf.apiv3.platform.Platform
    public int setNtpServer(String ntp) {
        boolean result = false;
        // Validation runs before the host is joined into the command string, so the value stays a
        // single setprop argument; "pool.ntp.org" passes, while a space or semicolon gives -2.
        if (TextUtils.isEmpty(ntp) || !isValidNtpHost(ntp)) {
            return -2;
        }
        try {
            // The property is set through the system manager's command runner rather than a direct
            // API call.
            String keyPropNtp = "setprop persist.backup.ntpServer " + ntp;
            LogUtils.error("cmd:" + keyPropNtp);
            result = ((SystemManagerProxy) SystemServiceHelper.getInstance().getSystemManager()).executeCommand(keyPropNtp);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("setNtpServer service error");
        }
        if (result) {
            return 0;
        }
        return -1;
    }

    /**
     * Accepts only ASCII letters, digits and the characters . - : _, which covers host names, IPv4
     * addresses and colon-separated IPv6 forms. An empty string returns true, and a null one would
     * throw, so the caller's isEmpty check must come first.
     */
    private static boolean isValidNtpHost(String host) {
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            boolean allowed = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == ':' || c == '_';
            if (!allowed) {
                return false;
            }
        }
        return true;
    }

    /**
     * Chooses the shutdown route by model: N3 and P100 run the command "reboot -p", and every
     * other model sends a general-method command built from a platform base plus 201226.
     */
    @Override // com.dorvovan.oaf.apiv3.platform.Platform
    public int shutDownDevice() {
        int cmd_shutDown;
        String model = getModel();
        // getModel's fallback can still produce an empty name; in that case nothing is sent and -1
        // is returned.
        if (TextUtils.isEmpty(model)) {
            return -1;
        }
        int sdkVersion = Build.VERSION.SDK_INT;
        LogUtils.debug("Build.VERSION.SDK_INT = {}", Integer.valueOf(sdkVersion));
        boolean result = false;
        try {
            // Both negative tests must pass to reach the general-method path; N3 or P100 skip
            // straight to the shell command below.
            if (!model.equalsIgnoreCase("N3")) {
                model.equalsIgnoreCase("N5");
                if (!model.equalsIgnoreCase("P100")) {
                    if (model.equalsIgnoreCase("N5")) {
                        // N5 devices at SDK 25 or lower use base 30000000, giving 30201226; newer
                        // ones use 60000000, giving 60201226.
                        if (sdkVersion <= 25) {
                            cmd_shutDown = CMD_N5S_BASE;
                        } else {
                            cmd_shutDown = CMD_N5P_BASE;
                        }
                    } else {
                        // Models not matched by any check keep base 0, so they send 201226 alone.
                        cmd_shutDown = 0;
                    }
                    // Runs after the N5 branch and overrides the base only for N6 (30201226) or
                    // for P200 and N86 (50201226).
                    if (model.equalsIgnoreCase("N6")) {
                        cmd_shutDown = 30000000;
                    } else if (model.equalsIgnoreCase("P200") || model.equalsIgnoreCase("N86")) {
                        cmd_shutDown = CMD_N86_BASE;
                    }
                    // platform base plus the shutdown command number
                    cmd_shutDown += 201226;
                    LogUtils.debug("cmd_shutDown = {}", Integer.valueOf(cmd_shutDown));
                    // Returns the helper's code directly, using three 128-byte zero-filled buffers
                    // as the in, out and other parameters.
                    return SystemServiceHelper.getInstance().executeGeneralMethod(cmd_shutDown, new byte[128], new byte[128], new byte[128]);
                }
            }
            // N3 and P100 power off through a shell command
            result = ((SystemManagerProxy) SystemServiceHelper.getInstance().getSystemManager()).executeCommand("reboot -p");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("shutDownDevice service error");
        }
        // Reached only on the shell-command path or after an exception; a true reply from the
        // command gives 0, and false or an exception gives -1.
        if (result) {
            return 0;
        }
        return -1;
    }

    /**
     * Same contract as installApp: -2 for bad arguments, 0 once the request is submitted, and the
     * final code delivered later through the listener.
     */
    @Override // com.dorvovan.oaf.apiv3.platform.Platform
    public int uninstallApp(String packageName, final OnAppOperatListener listener) {
        if (TextUtils.isEmpty(packageName) || listener == null || this.mContext == null) {
            return -2;
        }
        try {
            AppDeleteObserverStub iAppDeleteObserver = new AppDeleteObserverStub() {
                {
                    attachInterface(this, "com.synerio.smartpos.manager.app.IAppDeleteObserver");
                }

                @Override
                public void onDeleteFinished(String packageName2, int returnCode, String msg) {
                    LogUtils.debug("uninstallApp packageName = {}", packageName2);
                    LogUtils.debug("uninstallApp returnCode = {}", Integer.valueOf(returnCode));
                    LogUtils.debug("uninstallApp msg = {}", msg);
                    // Raw codes are translated by uninstallResultConvert, so raw 1 becomes 0 and
                    // raw -5 becomes -20205.
                    listener.onOperatResult(PlatformImpl.this.uninstallResultConvert(returnCode));
                }
            };
            ((AppManagerProxy) SystemServiceHelper.getInstance().getAppManager()).deleteApp(packageName, iAppDeleteObserver);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("uninstallApp service error");
        }
        // If deleteApp throws, the exception is logged and 0 is returned, and the listener is not
        // called from here.
        return 0;
    }

    /**
     * Returns -2 for an empty path; otherwise the service code goes through
     * updateTmsResultConvert.
     */
    @Override // com.dorvovan.oaf.apiv3.platform.Platform
    public int updateBootAnimation(String picturePath) {
        if (TextUtils.isEmpty(picturePath)) {
            return -2;
        }
        // Starting at -1 means an exception becomes updateTmsResultConvert(-1), which is -2, the
        // same as an empty path.
        int result = -1;
        try {
            result = ((SystemManagerProxy) SystemServiceHelper.getInstance().getSystemManager()).updateBootLogo(picturePath);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("updateBootLogo service error");
        }
        return updateTmsResultConvert(result);
    }

    /**
     * Returns -2 for an empty path. result starts at -1, so a thrown exception also ends up as -2
     * after conversion, while a raw 0 stays 0.
     */
    @Override // com.dorvovan.oaf.apiv3.platform.Platform
    public int updateBootLogo(String picturePath) {
        if (TextUtils.isEmpty(picturePath)) {
            return -2;
        }
        int result = -1;
        try {
            result = ((SystemManagerProxy) SystemServiceHelper.getInstance().getSystemManager()).updateBootLogo(picturePath);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("updateBootLogo service error");
        }
        return updateTmsResultConvert(result);
    }

    /**
     * Checks the path locally and then submits the update, returning 0 once submitted; the
     * service's outcome is not reported back.
     */
    @Override // com.dorvovan.oaf.apiv3.platform.Platform
    public int updateFirmware(String firmwareFilePath) {
        if (TextUtils.isEmpty(firmwareFilePath)) {
            return -2;
        }
        try {
            File file = new File(firmwareFilePath);
            // A missing file gets the same -2 as an empty path, and the service is not contacted.
            if (!file.exists()) {
                LogUtils.error("firmwareFilePath file not exist!");
                return -2;
            }
            ((SystemManagerProxy) SystemServiceHelper.getInstance().getSystemManager()).updateFirmware(firmwareFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("updateFirmware service error");
        }
        // Also reached when the service call throws, since the exception is only logged.
        return 0;
    }
}
