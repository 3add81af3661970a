package com.dorvovan.oaf.apiv3;

import com.dorvovan.oaf.apiv3.card.cpu.CPUCardHandler;
import com.dorvovan.oaf.apiv3.card.memory.MemoryCardHandler;
import com.dorvovan.oaf.apiv3.card.mifare.DesfireHandler;
import com.dorvovan.oaf.apiv3.card.mifare.M1CardHandler;
import com.dorvovan.oaf.apiv3.card.ntag.NTAGCardHandler;
import com.dorvovan.oaf.apiv3.card.rf15693.Rf15693CardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCCardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightEV1CardHandler;
import com.dorvovan.oaf.apiv3.device.beeper.Beeper;
import com.dorvovan.oaf.apiv3.device.led.LEDDriver;
import com.dorvovan.oaf.apiv3.device.numberkeyborad.NumberKeyborad;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;
import com.dorvovan.oaf.apiv3.device.printer.Printer;
import com.dorvovan.oaf.apiv3.device.reader.CardReader;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner2;
import com.dorvovan.oaf.apiv3.device.serialport.SerialPortDriver;
import com.dorvovan.oaf.apiv3.device.usbserial.UsbSerial;
import com.dorvovan.oaf.apiv3.emv.EmvHandler;
import com.dorvovan.oaf.apiv3.emv.EmvHandler2;
import com.dorvovan.oaf.apiv3.facedetect.FaceDevice;
import com.dorvovan.oaf.apiv3.hsm.HSMDevice;
import com.dorvovan.oaf.apiv3.platform.Platform;

/**
 * 设备相关参数、状态查询对象.
 * 设置系统时间.
 * 安装APP.
 * 卸载APP.
 * 获取平台对象.
 * 获取刷卡器.
 * 获取指示灯对象.
 * 获取打印对象.
 * 获取蜂鸣器对象.
 * 获取键盘对象.
 * 获取Usb转串口操作对象.
 * 获取串口操作对象.
 * 获取Pinpad对象.
 * 获取M1卡处理对象.
 * 获取CPUCard卡处理者对象.
 * 获取Rf15693卡处理对象.
 * 获取UltralightC卡处理对象.
 * 获取UltralightEV1卡处理对象.
 * 获取DESFire卡处理对象.
 * 获取memory卡处理对象.
 * 获取NTAG卡处理对象.
 * 获取EMV卡处理对象.
 * 获取人脸识别设备对象.
 * 获取加密机设备对象.
 */
public interface DeviceEngine {

    /**
     * 设置系统时间.
     *
     * @param yyyyMMddHHmmss 时间.
     */
    void setSystemClock(String yyyyMMddHHmmss);

    /**
     * 获取设备相关参数、状态查询对象.
     *
     * @return DeviceInfo设备参数操作对象.
     */
    DeviceInfo getDeviceInfo();

    /**
     * 安装APP.
     * 通过回调方法反映APP安装状态.
     *
     * @param apkFilePath       APK文件路径.
     * @param onAppOperatListener 回调监听器.
     */
    @Deprecated
    int installApp(String apkFilePath, OnAppOperatListener onAppOperatListener);

    /**
     * 卸载APP.
     * 调用回调方法反映卸载APP的状态.
     *
     * @param packageName       包名.
     * @param onAppOperatListener APP卸载回调监听器.
     */
    @Deprecated
    int uninstallApp(String packageName, OnAppOperatListener onAppOperatListener);

    /**
     * 获取平台对象.
     *
     * @return Platform对象.
     */
    Platform getPlatform();

    /**
     * 获取刷卡器对象.
     *
     * @return 返回刷卡器操作对象.
     */
    CardReader getCardReader();

    /**
     * 获取指示灯操作对象.
     *
     * @return LEDDriver对象.
     */
    LEDDriver getLEDDriver();

    /**
     * 获取打印机对象.
     *
     * @return Printer对象.
     */
    Printer getPrinter();

    /**
     * 获取蜂鸣器操作对象.
     *
     * @return Beeper对象.
     */
    Beeper getBeeper();
	
	/**
     * 获取扫码头对象.
     *
     * @return Scanner对象.
     */
    Scanner getScanner();

    /**
     * 获取扫码头2对象.
     *
     * @return Scanner2对象.
     */
    Scanner2 getScanner2();

    /**
     * 获取键盘对象.
     *
     * @return NumberKeyborad对象.
     */
    NumberKeyborad getNumberKeyborad();

    /**
     * 获取USB转串口操作对象.
     *
     * @return UsbSerial对象.
     */
    UsbSerial getUsbSerial();

    /**
     * 获取串口操作对象.
     *
     * @param com 串口参数.
     * @return SerialPortDriver对象.
     */
    SerialPortDriver getSerialPortDriver(int com);

    /**
     * 获取PinPad对象.
     *
     * @return PinPad对象.
     */
    PinPad getPinPad();

    /**
     * 获取M1处理对象.
     *
     * @return M1CardHandler对象.
     */
    M1CardHandler getM1CardHandler();

    /**
     * 获取CPUCard卡处理者对象.
     *
     * @param cardSlotType 卡槽类型.
     * @return CPUCardHandler对象.
     */
    CPUCardHandler getCPUCardHandler(CardSlotTypeEnum cardSlotType);
    
    /**
     * 获取RF15693卡处理对象.
     *
     * @return Rf15693CardHandler对象.
     */
    Rf15693CardHandler getRf15693CardHandler();

    /**
     * 获取memory卡处理对象.
     *
     * @param cardSlotType 卡槽类型.
     * @return MemoryCardHandler对象.
     */
    MemoryCardHandler getMemoryCardHandler(CardSlotTypeEnum cardSlotType);

    /**
     * 获取UltralightC卡处理对象.
     *
     * @return UltralightCCardHandler对象.
     */
    UltralightCCardHandler getUltralightCCardHandler();

    /**
     * 获取UltralightEV1卡处理对象.
     *
     * @return UltralightEV1CardHandler对象.
     */
    UltralightEV1CardHandler getUltralightEV1CardHandler();

    /**
     * 获取DESFire卡处理对象.
     *
     * @return DesfireHandler对象.
     */
    DesfireHandler getDesfireHandler();

    /**
     * 获取NTAG卡处理对象.
     *
     * @return NTAGCardHandler对象.
     */
    NTAGCardHandler getNTAGCardHandler();

    /**
     * 获取EMV卡操作对象.
     *
     * @param emvAppName 应用名.
     * @return EmvHandler对象.
     */
    EmvHandler getEmvHandler(String emvAppName);

    /**
     * 获取EMV卡操作对象2.
     *
     * @param emvAppName 应用名.
     * @return EmvHandler2对象.
     */
    EmvHandler2 getEmvHandler2(String emvAppName);

    /**
     * 获取人脸识别设备操作对象.
     *
     * @return FaceDevice对象.
     */
    FaceDevice getFaceDevice();

    /**
     * 获取加密机设备操作对象.
     *
     * @return HSMDevice对象.
     */
    HSMDevice getHSMDevice();
}
