/*
 * Hands out the terminal's card, peripheral, EMV, face and HSM handlers, plus a few system
 * operations, from one entry point. Each handler is created lazily and shared process-wide.
 * Loading the class starts the native device layer once. Each constructor call then stores the
 * application context in a static field, and every handler built later receives that context. Each
 * handler getter locks on the class, checks a static field or map, and on a miss builds the
 * implementation through the private reflective newInstance helper, so all engine instances share
 * the same handlers. A failed build leaves null behind, and a later call tries again.
 * getDeviceInfo gathers identity data from the native layer, system properties and /proc/version.
 */
package com.dorvovan.oaf.apiv3;

import app.holder.ErrorReporter;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.card.cpu.CPUCardHandler;
import com.dorvovan.oaf.apiv3.card.memory.MemoryCardHandler;
import com.dorvovan.oaf.apiv3.card.mifare.DesfireHandler;
import com.dorvovan.oaf.apiv3.card.mifare.DesfireHandlerImpl;
import com.dorvovan.oaf.apiv3.card.mifare.M1CardHandler;
import com.dorvovan.oaf.apiv3.card.ntag.NTAGCardHandler;
import com.dorvovan.oaf.apiv3.card.ntag.NTAGCardHandlerImpl;
import com.dorvovan.oaf.apiv3.card.rf15693.Rf15693CardHandler;
import com.dorvovan.oaf.apiv3.card.rf15693.Rf15693CardHandlerImpl;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCCardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCCardHandlerImpl;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightEV1CardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightEV1CardHandlerImpl;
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
import com.dorvovan.oaf.apiv3.device.usbserial.UsbSerialImpl;
import com.dorvovan.oaf.apiv3.emv.EmvHandler;
import com.dorvovan.oaf.apiv3.emv.EmvHandler2;
import com.dorvovan.oaf.apiv3.executor.ExecutorFactory;
import com.dorvovan.oaf.apiv3.facedetect.FaceDevice;
import com.dorvovan.oaf.apiv3.facedetect.FaceDeviceImpl;
import com.dorvovan.oaf.apiv3.hsm.HSMDevice;
import com.dorvovan.oaf.apiv3.jni.SmartPOSJni;
import com.dorvovan.oaf.apiv3.platform.Platform;
import com.dorvovan.oaf.apiv3.platform.PlatformImpl;
import com.obmelio.ddiinterface.Ddi;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import systemservice.SystemTimeService;

/**
 * Has package-private access, so code outside this package holds it only through the DeviceEngine
 * interface it implements.
 */
class DeviceEngineImpl implements DeviceEngine {

    /**
     * Static, so whichever engine instance calls a getter, handlers receive the context saved by
     * the latest constructor that got a non-null argument. It stays null until such a constructor
     * runs. The EMV, scanner and face getters and setSystemClock check for that case; the other
     * getters pass whatever is stored.
     */
    private static Context mContext;

    static {
        //system initialize
        Ddi.ddi_ddi_sys_init();
        // Runs right after the system init call, and both run during class initialization, before
        // any constructor or getter. The native layer is therefore set up and its timeout applied
        // before any handler below is created.
        Ddi.ddi_sys_set_timeout(30*1000);
        //get SmartPosJni instance
        SmartPOSJni.getInstance();
        //initialize executor if needed
        ExecutorFactory.getInstance();
    }

    /**
     * Per-port cache of serial drivers keyed by the boxed port number. A port whose driver failed
     * to build maps to null, and the next request for that port builds it again.
     */
    private static Map<Integer, SerialPortDriver> sSerialPortDriverMap = new HashMap<>();
    /**
     * Per-slot cache, so each card slot gets one CPU card handler that every caller shares.
     */
    private static Map<CardSlotTypeEnum, CPUCardHandler> sCpuCardHandlerMap = new HashMap<>();
    /**
     * Separate per-slot cache, so one slot can hold a CPU handler and a memory-card handler at the
     * same time.
     */
    private static Map<CardSlotTypeEnum, MemoryCardHandler> sMemoryCardHandlerMap = new HashMap<>();
    /**
     * Keyed by a caller-chosen tag, so callers using the same tag share one handler while
     * different tags get independent ones.
     */
    private static Map<String, EmvHandler> sEmvHandlerMap = new HashMap<>();
    /**
     * Kept apart from the first EMV map, so one tag can map to a handler of each kind at once.
     */
    private static Map<String, EmvHandler2> sEmvHandlerMap2 = new HashMap<>();

    /**
     * Single-instance handlers. Each is created on first request by its getter and then kept for
     * the life of the process. Every assignment happens under the class lock.
     */
    private static LEDDriver sLedDriver;
    private static M1CardHandler sM1CardHandler;
    private static CardReader sCardReader;
    private static PinPad sPinPad;
    private static Beeper sBeeper;
    private static Printer sPrinter;
    private static Scanner sScanner;
    private static Scanner2 sScanner2;
    private static UltralightCCardHandler sUltralightCCardHandler;
    private static UltralightEV1CardHandler sUltralightEV1CardHandler;
    private static DesfireHandler sDesfireHandler;
    private static UsbSerial sUsbSerial;
    private static NTAGCardHandler sNTAGCardHandler;
    private static Rf15693CardHandler sRf15693CardHandler;
    private static FaceDevice sFaceDevice;
    private static HSMDevice sHsmDevice;

    private static NumberKeyborad sNumberKeyborad;
    private static Platform sPlatform;

    /**
     * Saves the application context rather than the caller's own context, so the static field
     * never holds an Activity passed in here. A null argument leaves any previously saved context
     * untouched. SystemServiceHelper still receives the argument exactly as given.
     */
    public DeviceEngineImpl(Context context) {
        if (context != null) {
            mContext = context.getApplicationContext(); //firstly initialize the global application context.
        }
        SystemServiceHelper.getInstance().init(context);

        final String pName = mContext.getPackageName();
        LogUtils.debug("Package name:{}",pName );

        // Records this app's package name and the SDK version on a separate thread, so the
        // constructor returns without waiting for that write. Nothing joins the thread, so its
        // outcome is never observed here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DorvovanSdkVersion version = new DorvovanSdkVersion();
                // SmartSDKInfo is an inner class, so it has to be created through an existing
                // DorvovanSdkVersion instance.
                DorvovanSdkVersion.SmartSDKInfo info = version.new SmartSDKInfo();
                info.setpName(pName);
                info.setsVersion(version.getSdkVersion());
                version.getDorvovanPackageUtil().writeSdkInfo(info);
            }
        }).start();
    }

    /**
     * Returns the single CPU card handler for the slot, building it on the first request. The
     * implementation is looked up by class name, so if that class is absent the result is null
     * rather than a link error. A null result is stored too, so the next call for the slot tries
     * again. A null slot returns null without touching the cache.
     */
    @Override
    public CPUCardHandler getCPUCardHandler(CardSlotTypeEnum cardSlotType) {
        synchronized (DeviceEngineImpl.class) {
            if (cardSlotType == null) {
                return null;
            }
            if (sCpuCardHandlerMap.get(cardSlotType) == null) {
                try {
                    CPUCardHandler cpuCardHandler = (CPUCardHandler) newInstance(
                            Class.forName("com.dorvovan.oaf.apiv3.card.cpu.CPUCardHandlerImpl"),
                            new Class[]{Context.class, CardSlotTypeEnum.class},
                            new Object[]{mContext, cardSlotType});
                    sCpuCardHandlerMap.put(cardSlotType, cpuCardHandler);
                } catch (ClassNotFoundException ignored) {
                }

            }
            // This read happens while the lock is held. It returns null when loading or
            // construction failed.
            return sCpuCardHandlerMap.get(cardSlotType);
        }
    }

    /**
     * Same lookup-and-cache scheme as getCPUCardHandler, but kept in its own per-slot map with a
     * different implementation class.
     */
    @Override
    public MemoryCardHandler getMemoryCardHandler(CardSlotTypeEnum cardSlotType) {
        synchronized (DeviceEngineImpl.class) {
            if (cardSlotType == null) {
                return null;
            }
            if (sMemoryCardHandlerMap.get(cardSlotType) == null) {
                try {
                    MemoryCardHandler memoryCardHandler = (MemoryCardHandler) newInstance(
                            Class.forName("com.dorvovan.oaf.apiv3.card.memory.MemoryCardHandlerImpl"),
                            new Class[]{Context.class, CardSlotTypeEnum.class},
                            new Object[]{mContext, cardSlotType});
                    sMemoryCardHandlerMap.put(cardSlotType, memoryCardHandler);
                } catch (ClassNotFoundException ignored) {
                }

            }
            return sMemoryCardHandlerMap.get(cardSlotType);
        }
    }

    /**
     * Builds the handler once under the class lock. The field is returned after the lock is
     * released, so a caller gets whatever the last assignment stored, which is null if the class
     * is absent or its constructor failed.
     */
    @Override
    public M1CardHandler getM1CardHandler() {
        synchronized (DeviceEngineImpl.class) {
            if (sM1CardHandler == null) {
                try {
                    sM1CardHandler = (M1CardHandler) newInstance(
                            Class.forName("com.dorvovan.oaf.apiv3.card.mifare.M1CardHandlerImpl"),
                            new Class[]{Context.class},
                            new Object[]{mContext});
                } catch (ClassNotFoundException ignored) {
                }

            }
        }
        return sM1CardHandler;
    }

    /**
     * Same single-instance scheme. A missing implementation class is swallowed without logging,
     * which leaves null and lets the next call retry.
     */
    @Override
    public PinPad getPinPad() {
        synchronized (DeviceEngineImpl.class) {
            if (sPinPad == null) {
                try {
                    sPinPad = (PinPad) newInstance(
                            Class.forName("com.dorvovan.oaf.apiv3.device.pinpad.PinPadImpl"),
                            new Class[]{Context.class},
                            new Object[]{mContext});
                } catch (ClassNotFoundException e) {

                }
            }
        }

        return sPinPad;
    }

    /**
     * Shares one reader across all callers. It is looked up by class name, so an absent
     * implementation yields null rather than an error.
     */
    @Override
    public CardReader getCardReader() {
        synchronized (DeviceEngineImpl.class) {
            if (sCardReader == null) {
                try {
                    sCardReader = (CardReader) newInstance(
                            Class.forName("com.dorvovan.oaf.apiv3.device.reader.CardReaderImpl"),
                            new Class[]{Context.class},
                            new Object[]{mContext});
                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sCardReader;
    }

    /**
     * Same scheme as the reader. The context handed to the driver is whatever the static field
     * held when it was first built.
     */
    @Override
    public LEDDriver getLEDDriver() {
        synchronized (DeviceEngineImpl.class) {
            if (sLedDriver == null) {
                try {
                    sLedDriver = (LEDDriver) newInstance(
                            Class.forName("com.dorvovan.oaf.apiv3.device.led.LEDDriverImpl"),
                            new Class[]{Context.class},
                            new Object[]{mContext});
                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sLedDriver;
    }

    /**
     * Unlike most getters, throws IllegalStateException when no context was ever saved, and checks
     * this before looking at the tag. A null or empty tag returns null. Otherwise each distinct
     * tag gets its own handler, built once and returned on every later call with the same tag.
     */
    @Override
    public EmvHandler getEmvHandler(String tag) {
        LogUtils.error("getEmvHandler");
        synchronized (DeviceEngineImpl.class) {
            if (mContext == null) {
                throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context)"
                        + " function.");
            }
            if(TextUtils.isEmpty(tag)){
                return null;
            }

            if (sEmvHandlerMap.get(tag) == null) {
                try {
                    EmvHandler handler = (EmvHandler) newInstance(
                            Class.forName("com.dorvovan.oaf.apiv3.emv.EmvHandlerImpl"),
                            new Class[]{Context.class, String.class},
                            new Object[]{mContext, tag});

                    sEmvHandlerMap.put(tag, handler);
                } catch (ClassNotFoundException ignored) {
                }


            }
            return sEmvHandlerMap.get(tag);
        }
    }

    /**
     * Mirrors getEmvHandler with the second map and implementation class. The creation log line
     * appears only when a handler is about to be built for a tag that has none yet.
     */
    @Override
    public EmvHandler2 getEmvHandler2(String tag) {
        LogUtils.error("getEmvHandler2");
        synchronized (DeviceEngineImpl.class) {
            if (mContext == null) {
                throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context)"
                        + " function.");
            }

            if(TextUtils.isEmpty(tag)){
                return null;
            }

            if (sEmvHandlerMap2.get(tag) == null) {
                LogUtils.error("====new EmvHandler2=====");
                try {
                    EmvHandler2 handler2 = (EmvHandler2) newInstance(
                            Class.forName("com.dorvovan.oaf.apiv3.emv.EmvHandler2Impl"),
                            new Class[]{Context.class, String.class},
                            new Object[]{mContext, tag});

                    sEmvHandlerMap2.put(tag, handler2);
                } catch (ClassNotFoundException ignored) {
                }


            }

            return  sEmvHandlerMap2.get(tag);
        }

    }

    /**
     * Unlike the other name-based getters, reports a missing implementation class to the log
     * instead of ignoring it. The field is returned while the lock is still held.
     */
    @Override
    public NumberKeyborad getNumberKeyborad() {
        LogUtils.error("getNumberKeyborad");
        synchronized (DeviceEngineImpl.class) {
            if (sNumberKeyborad == null) {
                try {
                    sNumberKeyborad = (NumberKeyborad) newInstance(
                            Class.forName("com.dorvovan.oaf.apiv3.device.numberkeyboard.NumberKeyboradImpl"),
                            new Class[]{Context.class},
                            new Object[]{mContext});
                } catch (ClassNotFoundException e) {
                    e.getException().printStackTrace();
                    LogUtils.error("ClassNotFoundException");
                }
            }
            return sNumberKeyborad;
        }
    }

    /**
     * Prints the stack trace when the implementation class is missing, then returns null, which
     * leaves the next call free to retry.
     */
    @Override
    public Beeper getBeeper() {
        synchronized (DeviceEngineImpl.class) {
            if (sBeeper == null) {
                try {
                    sBeeper = (Beeper) newInstance(
                            Class.forName("com.dorvovan.oaf.apiv3.device.beeper.BeeperImpl"),
                            new Class[]{Context.class},
                            new Object[]{mContext});
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return sBeeper;
    }

    /**
     * Name-based lookup with the usual single-instance caching. No context check is made, so a
     * printer built before any context was saved receives null.
     */
    @Override
    public Printer getPrinter() {
        synchronized (DeviceEngineImpl.class) {
            if (sPrinter == null) {
                try {
                    sPrinter = (Printer) newInstance(
                            Class.forName("com.dorvovan.oaf.apiv3.device.printer.PrinterImpl"),
                            new Class[]{Context.class},
                            new Object[]{mContext});
                } catch (ClassNotFoundException ignored) {
                }
            }

        }
        return sPrinter;
    }


    /**
     * Checks the saved context first, so calling this before any engine was built with a context
     * throws instead of caching a scanner that holds a null context.
     */
    @Override
    public Scanner getScanner() {
        synchronized (DeviceEngineImpl.class) {
            if (mContext == null) {
                throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context)"
                        + " function.");
            }
            if (sScanner == null) {
                try {
                    sScanner = (Scanner) newInstance(
                            Class.forName("com.dorvovan.oaf.apiv3.device.scanner.ScannerImpl"),
                            new Class[]{Context.class},
                            new Object[]{mContext});
                } catch (ClassNotFoundException ignored) {
                }
            }

        }
        return sScanner;
    }

    /**
     * Same guard and scheme as getScanner, but kept in its own field, so both scanner interfaces
     * can be live at the same time.
     */
    @Override
    public Scanner2 getScanner2() {
        synchronized (DeviceEngineImpl.class) {
            if (mContext == null) {
                throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context)"
                        + " function.");
            }
            if (sScanner2 == null) {
                try {
                    sScanner2 = (Scanner2) newInstance(
                            Class.forName("com.dorvovan.oaf.apiv3.device.scanner.Scanner2Impl"),
                            new Class[]{Context.class},
                            new Object[]{mContext});
                } catch (ClassNotFoundException ignored) {
                }
            }

        }
        return sScanner2;
    }

    /**
     * Gives each port number its own cached driver. The constructor is matched by the primitive
     * int type, and reflection unwraps the boxed argument to fit it.
     */
    @Override
    public SerialPortDriver getSerialPortDriver(int portNo) {
        synchronized (DeviceEngineImpl.class) {
            if (sSerialPortDriverMap.get(portNo) == null) {
                try {
                    SerialPortDriver serialPortDriver = (SerialPortDriver) newInstance(
                            Class.forName("com.dorvovan.oaf.apiv3.device.serialport.SerialPortDriverImpl"),
                            new Class[]{Context.class, int.class},
                            new Object[]{mContext, portNo});
                    sSerialPortDriverMap.put(portNo, serialPortDriver);
                } catch (ClassNotFoundException ignored) {
                }
            }
            return sSerialPortDriverMap.get(portNo);
        }
    }

    /**
     * Refers to the implementation class directly, so there is no ClassNotFoundException to
     * handle. A failing constructor still leaves null through newInstance, and the next call
     * retries.
     */
    @Override
    public UltralightCCardHandler getUltralightCCardHandler() {
        synchronized (DeviceEngineImpl.class) {
            if (sUltralightCCardHandler == null) {
                sUltralightCCardHandler = (UltralightCCardHandler) newInstance(
                        UltralightCCardHandlerImpl.class,
                        new Class[]{Context.class},
                        new Object[]{mContext});
            }
        }
        return sUltralightCCardHandler;
    }

    /**
     * Same direct-class scheme as the Ultralight C handler, in a separate field, so both handlers
     * can coexist.
     */
    @Override
    public UltralightEV1CardHandler getUltralightEV1CardHandler() {
        synchronized (DeviceEngineImpl.class) {
            if (sUltralightEV1CardHandler == null) {
                sUltralightEV1CardHandler = (UltralightEV1CardHandler) newInstance(
                        UltralightEV1CardHandlerImpl.class,
                        new Class[]{Context.class},
                        new Object[]{mContext});
            }
        }
        return sUltralightEV1CardHandler;
    }

    /**
     * Direct-class scheme with no context check; the handler receives whatever context was saved
     * when it was first built.
     */
    @Override
    public DesfireHandler getDesfireHandler() {
        synchronized (DeviceEngineImpl.class) {
            if (sDesfireHandler == null) {
                sDesfireHandler = (DesfireHandler) newInstance(
                        DesfireHandlerImpl.class,
                        new Class[]{Context.class},
                        new Object[]{mContext});
            }
        }
        return sDesfireHandler;
    }

    /**
     * Built once from the implementation class and shared by all callers, like the card handlers
     * above.
     */
    @Override
    public UsbSerial getUsbSerial() {
        synchronized (DeviceEngineImpl.class) {
            if (sUsbSerial == null) {
                sUsbSerial = (UsbSerial) newInstance(
                        UsbSerialImpl.class,
                        new Class[]{Context.class},
                        new Object[]{mContext});
            }
        }
        return sUsbSerial;
    }

    /**
     * Get Rf15693 card handler which is used to operate Rf15693 cards.
     *
     * @return an instance of Rf15693CardHandlerImpl
     */
    @Override
    public Rf15693CardHandler getRf15693CardHandler() {
        synchronized (DeviceEngineImpl.class) {
            if (sRf15693CardHandler == null) {
                sRf15693CardHandler = (Rf15693CardHandler) newInstance(
                        Rf15693CardHandlerImpl.class,
                        new Class[]{Context.class},
                        new Object[]{mContext});
            }
        }
        return sRf15693CardHandler;
    }

    /**
     * Direct-class scheme; the read after the lock returns the cached handler, or null after a
     * failed build.
     */
    @Override
    public NTAGCardHandler getNTAGCardHandler() {
        synchronized (DeviceEngineImpl.class){
            if(sNTAGCardHandler == null){
                sNTAGCardHandler = (NTAGCardHandler)newInstance(NTAGCardHandlerImpl.class,
                        new Class[]{Context.class},
                        new Object[]{mContext});
            }
        }

        return sNTAGCardHandler;
    }

    /**
     * The only directly referenced handler guarded by the context check, so it throws rather than
     * being built with a null context.
     */
    @Override
    public FaceDevice getFaceDevice() {
        synchronized (DeviceEngineImpl.class) {
            // check context
            if (mContext == null) {
                throw new IllegalStateException("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context)"
                        + " function.");
            }
            if (sFaceDevice == null) {
                sFaceDevice = (FaceDevice) newInstance(
                        FaceDeviceImpl.class,
                        new Class[]{Context.class},
                        new Object[]{mContext});
            }
        }
        return sFaceDevice;
    }

    /**
     * Looked up by class name like the older handlers, so a missing implementation class yields
     * null instead of failing at load time.
     */
    @Override
    public HSMDevice getHSMDevice() {
        synchronized (DeviceEngineImpl.class) {
            if (sHsmDevice == null) {
                try {
                    sHsmDevice = (HSMDevice) newInstance(
                            Class.forName("com.dorvovan.oaf.apiv3.hsm.HSMDeviceImpl"),
                            new Class[]{Context.class},
                            new Object[]{mContext});
                } catch (ClassNotFoundException ignored) {
                }
            }
        }
        return sHsmDevice;
    }

    /**
     * Builds an instance through the declared constructor that matches the given parameter types,
     * so implementation constructors need not be public. Access is switched on only for the call
     * and switched off after a successful build. A missing constructor, an abstract class, an
     * access failure, or an exception thrown inside the constructor (arriving wrapped in
     * InvocationTargetException) is printed and turned into a null return, which callers store and
     * retry. Exceptions outside that list propagate to the caller.
     */
    private <T> T newInstance(final Class<T> clazz, Class<?>[] types, Object[] params) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor(types);
            constructor.setAccessible(true);
            // clazz.cast checks the new object against the class passed in. Callers then cast
            // again to their interface type.
            T instance = clazz.cast(constructor.newInstance(params));
            constructor.setAccessible(false);
            return instance;
        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Direct-class scheme. The platform handle is shared process-wide once built.
     */
    @Override
    public Platform getPlatform() {
        synchronized (DeviceEngineImpl.class){
            if(sPlatform == null){
                sPlatform = (Platform) newInstance(PlatformImpl.class,
                        new Class[]{Context.class},
                        new Object[]{mContext});
            }
        }
        return sPlatform;
    }

    /**
     * Reports and returns when no context was saved. A null time, or one shorter than 14
     * characters, is dropped without any report. Otherwise the string goes unchanged to the system
     * time manager held by SystemServiceHelper. Any exception, including a failed cast of that
     * manager, is logged and swallowed, and nothing is returned, so the caller never learns of a
     * failure.
     */
    @Override
    public void setSystemClock(String time) {

        if(mContext==null){
            ErrorReporter.report("you have not supplied the global app context info from APIProxy.getDeviceEngine(Context) function.");
            return;
        }

        if(time==null|| time.length()<14){
            return ;
        }

        try {
            SystemTimeService manager = (SystemTimeService) SystemServiceHelper.getInstance().getSystemManager();
            manager.setTime(time);
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.error("setSystemClock service error");
        }
    }

    /**
     * Returns -2 at once for an empty path or a missing listener. Otherwise it returns 0 as soon
     * as the task is queued, which means only that the request was accepted. The install then runs
     * on the shared executor, and the listener later receives 0 on success or -1 on failure from
     * inside that task.
     */
    @Override
    public int installApp(final String appFilePath , final OnAppOperatListener listener){

        if(TextUtils.isEmpty(appFilePath)||listener==null){
            return -2;
        }

        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                boolean b = AppOpHideMgr.installHideApp(mContext, appFilePath);
                if(b){
                    listener.onOperatResult(0);
                }else{
                    listener.onOperatResult(-1);
                }
            }
        });
        return 0;
    }

    /**
     * Same contract as installApp: -2 for bad input, 0 once the task is queued, then 0 or -1
     * delivered through the listener when the uninstall finishes.
     */
    @Override
    public int uninstallApp(final String packageName ,final OnAppOperatListener listener){

        if(TextUtils.isEmpty(packageName)||listener==null){
            return -2;
        }

        ExecutorFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                boolean b = AppOpHideMgr.unInstallHideApp(mContext, packageName);
                if(b){
                    listener.onOperatResult(0);
                }else{
                    listener.onOperatResult(-1);
                }
            }
        });
        return 0;
    }

    /**
     * Builds a new DeviceInfo on every call, with nothing cached. Each source is read afresh: the
     * native layer, system properties, /proc/version, and the helpers below.
     */
    @Override
    public DeviceInfo getDeviceInfo() {
        DeviceInfo deviceInfo = new DeviceInfo();
        String systemVersion = Build.VERSION.RELEASE;
        String deviceModel = getModel();
        byte[] sn = new byte[64];
        String deviceSN = "";
        // Only a zero return counts as success; the 64-byte buffer is then converted as ASCII. Any
        // other return leaves the serial number as an empty string.
        if (Ddi.ddi_sys_read_dsn(sn) == 0) {
            deviceSN = ByteUtils.asciiByteArray2String(sn);
        }
        String ksn = KsnUtils.getKSN();
        String firmwareVersion = Utils.getProperty("ro.product.firmware");
        String kernelVersion = getKernelVersion();

        deviceInfo.sn = deviceSN;
        deviceInfo.ksn = ksn;
        deviceInfo.osVer = systemVersion;
        deviceInfo.model = deviceModel;
        deviceInfo.firmWareVer = firmwareVersion;
        deviceInfo.kernelVer = kernelVersion;
        // Fixed strings written into the result; they are not read from the device.
        deviceInfo.sdkVer = "3.04.001";
        deviceInfo.vendor = "dorvovan";

        try {
            // GM support is set from whether this native version read returns zero.
            // NoSuchMethodError is caught along with exceptions, so a native binding that lacks
            // this call leaves the field at its default instead of crashing.
            deviceInfo.isSupportGM = Ddi.ddi_thk88_read_version(new byte[64], 64) == 0;
        } catch (Exception | NoSuchMethodError ignored) {
        }

        // Receives the model already normalized by getModel, so any model string containing N5
        // picks the N5 entry of the kernel table.
        deviceInfo.emvKernelVersionInfo = getEmvKernelVersion(deviceModel);
        deviceInfo.firmWareFullVersion = getFirmwareFullVersion();

        return deviceInfo;
    }

    /**
     * Reads /proc/version in full and returns the token that follows the first occurrence of
     * "version ". Example: "Linux version a.b.c (builder@host) ..." yields "a.b.c". If the file
     * cannot be opened, the result is an empty string.
     */
    private String getKernelVersion() {
        String str = "";
        String version = "";
        InputStream is = null;
        BufferedReader br = null;
        try {
            is = new FileInputStream("/proc/version");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return version;
        }

        try {
            // Joins all lines with no separator, so a multi-line file becomes one string before
            // the token is cut out.
            br = new BufferedReader(new InputStreamReader(is), 8192);
            while ((str = br.readLine()) != null) {
                version = version + str;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                br.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            if (!TextUtils.isEmpty(version)) {
                // When "version " is absent, indexOf gives -1 and the cut starts at index 7. When
                // the remaining text has no space, the next substring throws, and the catch below
                // resets the result to empty.
                str = version.substring(version.indexOf("version ") + 8);
                str = str.substring(0, str.indexOf(" "));
                version = str;
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            version = "";
        }

        return version;
    }

    /**
     * Prefers the model-type system property and falls back to Build.MODEL when that property is
     * empty.
     */
    private String getModel() {
        String model = Utils.getProperty("ro.xgd.type");
        LogUtils.debug("getModel model = {}", model);
        if (TextUtils.isEmpty(model)) {
            model = Build.MODEL;
            LogUtils.debug("getModel ro.xgd.type == null");
        }
        // The check ignores case, and any match collapses to exactly N5. For example, a value of
        // "n5-plus" becomes "N5" and then matches the N5 branch of getEmvKernelVersion.
        if (model.toUpperCase().contains("N5")) {
            model = "N5";
        }
        LogUtils.debug("getModel model = {}", model);
        return model;
    }

    /**
     * Returns a fixed table of kernel version labels for the recognized model families, matched
     * ignoring case, and null for an empty or unrecognized model. Each matched branch sets all
     * twelve fields. An empty string marks a kernel that has no label for that model.
     */
    private EmvKernelVersionInfo getEmvKernelVersion(String model) {

        if (TextUtils.isEmpty(model)) {
            return null;
        }

        EmvKernelVersionInfo emvKernelVersion = new EmvKernelVersionInfo();
        // Every matched branch overwrites this default, and an unmatched model returns null, so
        // this value never reaches a caller.
        emvKernelVersion.emvContactL1KernelVersion = "N3-IFM Version V1.0";

        if (model.equalsIgnoreCase("N3") || model.equalsIgnoreCase("CM3")) {
            emvKernelVersion.emvContactL1KernelVersion = "N3-IFM Version V1.0";
            emvKernelVersion.emvContactlessL1KernelVersion = "N3-PCD Version V1.0";
            emvKernelVersion.emvContactKernelVersion = "XGD-EMVL2 Version V4.3f";
            emvKernelVersion.emvPayPassKernelVersion = "MCLKERNEL V3.1.1";
            emvKernelVersion.emvPayWaveKernelVersion = "XGDVCPS Version 1.0";
            emvKernelVersion.emvJcbKernelVersion = "";
            emvKernelVersion.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersion.emvDiscoverKernelVersion = "XGD-DPAS";
            emvKernelVersion.emvUnionPayKernelVersion = "XGD qpboc L2";
            emvKernelVersion.emvRupayKernelVersion = "";
            emvKernelVersion.emvPureKernelVersion = "";
            emvKernelVersion.emvMirKernelVersion = "XGDN3SW V1.0";
        } else if (model.equalsIgnoreCase("N5") || model.equalsIgnoreCase("CM5")) {
            emvKernelVersion.emvContactL1KernelVersion = "N5-IFM Version V1.0";
            emvKernelVersion.emvContactlessL1KernelVersion = "N5 PCD Version V1.0";
            emvKernelVersion.emvContactKernelVersion = "XGD-EMVL2 Version V4.3f";
            emvKernelVersion.emvPayPassKernelVersion = "XGD-MCL V3.1";
            emvKernelVersion.emvPayWaveKernelVersion = "XGDVCPS V1.0";
            emvKernelVersion.emvJcbKernelVersion = "XGD-J/Speedy";
            emvKernelVersion.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersion.emvDiscoverKernelVersion = "XGD-DPAS";
            emvKernelVersion.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
            emvKernelVersion.emvRupayKernelVersion = "XGD qSPARC";
            emvKernelVersion.emvPureKernelVersion = "PURE CL v1.0";
            emvKernelVersion.emvMirKernelVersion = "XGDN5SW V1.0";
        } else if (model.equalsIgnoreCase("N6") || model.equalsIgnoreCase("CM5-x")) {
            emvKernelVersion.emvContactL1KernelVersion = "N6-IFM Version V1.0";
            emvKernelVersion.emvContactlessL1KernelVersion = "N6 Version V1.0";
            emvKernelVersion.emvContactKernelVersion = "XGD-EMVL2 Version V4.3f";
            emvKernelVersion.emvPayPassKernelVersion = "MCLKERNEL V3.1.2";
            emvKernelVersion.emvPayWaveKernelVersion = "XGDVCPS V1.0";
            emvKernelVersion.emvJcbKernelVersion = "XGD-J/Speedy";
            emvKernelVersion.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersion.emvDiscoverKernelVersion = "XGD-DPAS";
            emvKernelVersion.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
            emvKernelVersion.emvRupayKernelVersion = "";
            emvKernelVersion.emvPureKernelVersion = "";
            emvKernelVersion.emvMirKernelVersion = "";
        } else if (model.equalsIgnoreCase("N86")) {
            emvKernelVersion.emvContactL1KernelVersion = "N86 V1.0";
            emvKernelVersion.emvContactlessL1KernelVersion = "N86 V1.0";
            emvKernelVersion.emvContactKernelVersion = "XGD-EMVL2 Version V4.3f";
            emvKernelVersion.emvPayPassKernelVersion = "XGD-MCL V3.1";
            emvKernelVersion.emvPayWaveKernelVersion = "XGDVCPS 1.0";
            emvKernelVersion.emvJcbKernelVersion = "XGD-J/Speedy";
            emvKernelVersion.emvExpressPayKernelVersion = "XGD Expresspay L2 V3.1";
            emvKernelVersion.emvDiscoverKernelVersion = "XGDN86SWV10 V1.0";
            emvKernelVersion.emvUnionPayKernelVersion = "XGD qPBOC L2 Ver 2018";
            emvKernelVersion.emvRupayKernelVersion = "";
            emvKernelVersion.emvPureKernelVersion = "";
            emvKernelVersion.emvMirKernelVersion = "";
        } else {
            return null;
        }
        return emvKernelVersion;
    }

    /**
     * Joins three parts: the firmware property, an underscore, then a name followed directly by a
     * custom version. Each part falls back to a fixed default, or to getModel for the name, when
     * its property is empty.
     */
    private String getFirmwareFullVersion(){
        String firmware = Utils.getProperty("ro.product.firmware");
        String customName = Utils.getProperty("ro.xgd.custom.name");
        String customVersion = Utils.getProperty("ro.custom.version");

        StringBuilder sb = new StringBuilder();
        sb.append(!TextUtils.isEmpty(firmware)?firmware:"v1.0.0");
        sb.append("_");
        sb.append(!TextUtils.isEmpty(customName)?customName:getModel());
        // Appended with no separator after the name. With all three properties empty and a model
        // of N5, the result is "v1.0.0_N5000001".
        sb.append(!TextUtils.isEmpty(customVersion)?customVersion:"000001");
        LogUtils.debug("getFirmwareFullVersion firmware version = {}", sb.toString());

        return sb.toString();
    }
}
