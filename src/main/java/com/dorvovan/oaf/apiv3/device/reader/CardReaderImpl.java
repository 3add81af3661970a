/*
 * Drives the payment terminal's card slots through native Ddi calls: the contactless (RF) slot,
 * the magnetic stripe reader and the ICC/PSAM contact slots. When the reader type is OUTER, RF
 * power-on and power-off go through an ExternalReader instead. The setters only store settings in
 * fields. open() and searchCard() read those fields later, so settings must be made before those
 * calls to affect them. searchCard() copies the settings into the SearchCard singleton and starts
 * it, and stopSearch() stops it. Most native calls are wrapped so that exceptions and missing
 * native methods are printed, and the method returns -1, null or false instead of throwing.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.card.cpu.PowerOnStatusKeeper;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrPiccAInfo;
import com.obmelio.ddiinterface.struct.StrPiccBInfo;

import java.util.Arrays;
import java.util.HashSet;

class CardReaderImpl implements CardReader {

    private Context mContext;
    private ExternalReader mExternalReader;
    /**
     * Limits RF power-on to one card type. Null means no limit. Only TYPE_A_CPU, TYPE_B_CPU and
     * FELICA change the mode that rfPowerOnCardType picks; any other value is treated like null.
     */
    private RfCardTypeEnum readOnlyOneCardTye;

    private boolean mSupportFelica;
    /**
     * Sent to the RF layer in open() only when Felica support is on. A null value means it is not
     * sent.
     */
    private byte[] mFelicaSystemCode;
    /**
     * Kept as a one-element array so that null can mean "never set"; open() sends only element 0.
     */
    private byte[] mFelicaRequestCode;

    /**
     * INNER uses the terminal's own RF reader. OUTER sends RF open and close through
     * mExternalReader, which only setSearchReader(OUTER) creates.
     */
    private ReaderTypeEnum mReaderType = ReaderTypeEnum.INNER;
    /**
     * Records the last value passed to setMagReaderRawData so that searchCard can hand it to
     * SearchCard.
     */
    private boolean mMagReaderRawData;


    public CardReaderImpl(Context context) {
        mContext = context;
    }

    /**
     * Chooses the mode number passed to ddi_rf_poweron. A single allowed card type takes priority
     * over the Felica flag. For example, readOnlyOneCardTye TYPE_B_CPU gives 2 even with Felica
     * on. Null with Felica off gives 3, and null with Felica on gives 4.
     */
    private int rfPowerOnCardType() {
        if (readOnlyOneCardTye != null) {
            switch (readOnlyOneCardTye) {
                case TYPE_A_CPU:
                    return 1;
                case TYPE_B_CPU:
                    return 2;
                case FELICA:
                    return 4;
                default:
                    break;
            }
        }
        // Reached when no single type is set, or when the set type is not one of the three handled
        // above.
        if (!mSupportFelica) {
            return 3;
        } else {
            return 4;
        }
    }

    /**
     * 关闭指定卡槽
     *
     * @param cardSlot 卡槽类型
     */
    @Override
    public void close(CardSlotTypeEnum cardSlot) {
        try {
            if (cardSlot != null) {
                int factSlotNo;
                switch (cardSlot) {
                    case RF:
                        // The OUTER branch needs mExternalReader, which setSearchReader(OUTER)
                        // creates.
                        if (mReaderType == ReaderTypeEnum.OUTER) {
                            mExternalReader.powerOff();
                        } else {
                            // For the inner reader, the card is removed and powered off before the
                            // RF module itself is closed.
                            Ddi.ddi_rf_remove();
                            Ddi.ddi_rf_poweroff();

                            LogUtils.debug("非接卡槽关闭");

                            Ddi.ddi_rf_close();
                        }
                        break;
                    case SWIPE:
                        Ddi.ddi_mag_close();
                        break;
                    case ICC1:
                    case ICC2:
                    case ICC3:
                    case PSAM1:
                    case PSAM2:
                    case PSAM3:
                        // ICC1, ICC2 and ICC3 all map to native slot 0, so closing any of them
                        // powers off and closes the same slot.
                        factSlotNo = CardUtils.getFactSlotNo(cardSlot);
                        Ddi.ddi_iccpsam_poweroff(factSlotNo);
                        Ddi.ddi_iccpsam_close(factSlotNo);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取TYPEA卡的基本信息
     *
     * @param typeAInfoEntity entity对象
     * @return 请求结果. 0:请求成功 , 非0：请求失败
     */
    @Override
    public int getRfCardInfo(TypeAInfoEntity typeAInfoEntity) {
        try {
            StrPiccAInfo strPiccAInfo = new StrPiccAInfo();
            // On a nonzero native result the entity is left unchanged and -1 is returned.
            int ret = Ddi.ddi_rf_ioctl_picc_info(strPiccAInfo);
            if (0 != ret) {
                return -1;
            }
            // The native buffer is trimmed to the reported length. When the length is 0, uid (and
            // ats below) keep whatever value the entity already had.
            if (strPiccAInfo.getUid_len() > 0) {
                typeAInfoEntity.uid = Arrays.copyOfRange(strPiccAInfo.getUid(), 0, strPiccAInfo.getUid_len());
            }
            typeAInfoEntity.sak = strPiccAInfo.getSak();
            typeAInfoEntity.atqa = strPiccAInfo.getAtqa();
            if (strPiccAInfo.getAts_len() > 0) {
                typeAInfoEntity.ats = Arrays.copyOfRange(strPiccAInfo.getAts(), 0, strPiccAInfo.getAts_len());
            }
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 获取TYPEB卡的基本信息
     *
     * @param typeBInfoEntity entity对象
     * @return 请求结果. 0:请求成功 , 非0：请求失败
     */
    @Override
    public int getRfCardInfo(TypeBInfoEntity typeBInfoEntity) {
        try {
            StrPiccBInfo strPiccBInfo = new StrPiccBInfo();
            // Same pattern as the Type A overload: a nonzero result returns -1, and each buffer is
            // copied only when its reported length is positive.
            int ret = Ddi.ddi_rf_ioctl_picc_info(strPiccBInfo);
            if (0 != ret) {
                return -1;
            }
            if (strPiccBInfo.getAtqb_len() > 0) {
                typeBInfoEntity.atqb = Arrays.copyOfRange(strPiccBInfo.getAtqb(), 0, strPiccBInfo.getAtqb_len());
            }
            if (strPiccBInfo.getAttr_rsp_len() > 0) {
                typeBInfoEntity.attrResp = Arrays.copyOfRange(strPiccBInfo.getAttr_rsp(), 0, strPiccBInfo.getAttr_rsp_len());
            }
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 识别指定卡槽的卡类型
     *
     * @param slotTypeEnum 卡槽
     * @return RfCardTypeEnum M1类型，TYPE_B_CPU，FELICA类型, 仅RF槽有效
     */
    @Override
    public RfCardTypeEnum getRfCardType(CardSlotTypeEnum slotTypeEnum) {
        try {
            // Only the RF slot can be typed; every other slot, and null, returns null.
            if (slotTypeEnum == null || slotTypeEnum != CardSlotTypeEnum.RF) {
                return null;
            }
            int loop;
            // Polls the status up to five times. Values 0 and 1 mean "keep polling", and five such
            // values in a row end with null. Status 3 gives TYPE_A_CPU, 4 gives TYPE_B_CPU, 7
            // gives FELICA and 2 gives null. Any other value above 1, such as 5, is resolved by
            // reading the SAK byte.
            for (loop = 0; loop < 5; loop++) {
                int status = Ddi.ddi_rf_get_status();
                LogUtils.debug("ddi_rf_get_status {}", status);
                if (status <= 1) {
                    continue;
                }
                switch (status) {
                    case 2:
                        return null;
                    case 3:
                        return RfCardTypeEnum.TYPE_A_CPU;
                    case 4:
                        return RfCardTypeEnum.TYPE_B_CPU;
                    case 7:
                        return RfCardTypeEnum.FELICA;
                    default:
                        // The SAK is one byte, and CardUtils.getRfCardType maps it. For example,
                        // 0x08 gives S50.
                        byte[] sak = new byte[1];
                        int ret = Ddi.ddi_rf_ioctl_Sak(sak);
                        LogUtils.debug("sak:{}", ByteUtils.byteArray2HexString(sak));
                        if (ret != 0) {
                            return null;
                        } else {
                            return CardUtils.getRfCardType(sak[0]);
                        }
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 判断指定的卡槽是否存在卡
     *
     * @param slotTypeEnum 卡槽
     * @return true：存在卡 ， false：无卡
     */
    @Override
    public boolean isCardExist(CardSlotTypeEnum slotTypeEnum) {

        // Null returns false before any slot is opened.
        if (null == slotTypeEnum) {
            return false;
        }

        try {
            int loop = 0;
            int status = 0;
            switch (slotTypeEnum) {
                case RF:
                    // The slot is opened before polling. When a card is found, true is returned at
                    // once and the slot is left open. Only when five polls all read 0 or 1 is the
                    // slot closed again.
                    open(slotTypeEnum);
                    for (loop = 0; loop < 5; loop++) {
                        status = Ddi.ddi_rf_get_status();
                        LogUtils.debug("ddi_rf_get_status {}", status);
                        if (status > 1) {
                            return true;
                        }
                    }
                    close(slotTypeEnum);
                    break;
                case ICC1:
                case ICC2:
                case ICC3:
                case PSAM1:
                case PSAM2:
                case PSAM3:
                    open(slotTypeEnum);
                    for (loop = 0; loop < 5; loop++) {
                        // Polls the native slot number, so ICC1 to ICC3 all read slot 0. A status
                        // above 1 counts as a card, as on the RF path.
                        status = Ddi.ddi_iccpsam_get_status(CardUtils.getFactSlotNo(slotTypeEnum));
                        LogUtils.debug("ddi_iccpsam_get_status {}", status);
                        if (status > 1) {
                            return true;
                        }
                    }
                    close(slotTypeEnum);
                    break;
                default:
                    break;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 打开指定卡槽
     *
     * @param cardSlot 卡槽
     */
    @Override
    public void open(CardSlotTypeEnum cardSlot) {
        try {
            if (cardSlot != null) {
                int factSlotNo;
                switch (cardSlot) {
                    case RF:
                        LogUtils.debug("非接卡槽打开");

                        if (mReaderType == ReaderTypeEnum.OUTER) {
                            // The external reader writes its reply into this 16-byte buffer. Only
                            // the return code is logged, and the early return skips all
                            // inner-reader setup below. 60000 is the timeout in milliseconds.
                            byte rapduRet[] = new byte[16];
                            LogUtils.debug("mExternalReader.powerOn ret:{}", mExternalReader.powerOn(60000, rapduRet));
                            return;
                        }

                        Ddi.ddi_rf_open();

                        // The Felica codes are set after ddi_rf_open and before ddi_rf_poweron, so
                        // they are in place when power-on uses them.
                        if (mSupportFelica) {
                            if (null != mFelicaSystemCode) {
                                Ddi.ddi_rf_iotrl_felica_set_syscode(mFelicaSystemCode);
                            }
                            if (null != mFelicaRequestCode) {
                                Ddi.ddi_rf_iotrl_felica_set_reqcode(mFelicaRequestCode[0]);
                            }
                        }

                        LogUtils.debug("ddi_rf_poweron ret:{}", Ddi.ddi_rf_poweron(rfPowerOnCardType()));
                        break;
                    case ICC1:
                    case ICC2:
                    case ICC3:
                    case PSAM1:
                    case PSAM2:
                    case PSAM3:
                        factSlotNo = CardUtils.getFactSlotNo(cardSlot);
                        Ddi.ddi_iccpsam_open(factSlotNo);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * @param cardSlotTypeEnums 寻卡卡槽集合
     * @param timeOut           超时时间
     * @param onCardInfoListener 结果监听器
     * @return 请求结果. 0-检测等待中，-2:非法的参数, -1 其他错误
     */
    @Override
    public int searchCard(HashSet<CardSlotTypeEnum> cardSlotTypeEnums, int timeOut, OnCardInfoListener onCardInfoListener) {
        try {
            // Returns -2 for a null or empty slot set, a negative timeout or a null listener. A
            // timeout of 0 is accepted.
            if (cardSlotTypeEnums == null || cardSlotTypeEnums.size() == 0 || timeOut < 0 || onCardInfoListener == null) {
                return -2;
            }

            // PSAM slots cannot be searched, so any of them in the set makes the whole call return
            // -2.
            if (cardSlotTypeEnums.contains(CardSlotTypeEnum.PSAM1)
                    || cardSlotTypeEnums.contains(CardSlotTypeEnum.PSAM2)
                    || cardSlotTypeEnums.contains(CardSlotTypeEnum.PSAM3)) {
                return -2;
            }

            // Clears the stored power-on state before a new search begins.
            PowerOnStatusKeeper.getInstance().initPowerOnStatus();

            // The current settings are handed over here. Setters called later on this object only
            // change its own fields; they reach SearchCard on the next searchCard call.
            SearchCard.getInstance().setSupportFelica(mSupportFelica);
            SearchCard.getInstance().setFelicaSystemCode(mFelicaSystemCode);
            SearchCard.getInstance().setFelicaRequestCode(mFelicaRequestCode);
            SearchCard.getInstance().setReadOnlyOneCardType(readOnlyOneCardTye);
            SearchCard.getInstance().setMagReaderRawData(mMagReaderRawData);
            // The external reader is passed only in OUTER mode. After a switch back to INNER, a
            // reader created earlier is not handed on.
            SearchCard.getInstance().setExternalReader(mReaderType == ReaderTypeEnum.OUTER ? mExternalReader : null);

            // A return of 0 only means the search has started; the result arrives through
            // onCardInfoListener.
            SearchCard.getInstance().start(cardSlotTypeEnums, timeOut, onCardInfoListener);
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError  e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 置指定卡槽的ETU
     *
     * @param slotTypeEnum 卡槽类型
     * @param etu          ETU值
     */
    @Override
    public void setETU(CardSlotTypeEnum slotTypeEnum, int etu) {
        // Null slots and negative values are ignored. The value is narrowed to a byte below, so
        // 300 becomes 44 (300 − 256).
        if (null == slotTypeEnum || etu < 0) {
            return;
        }
        try {
            // Opens the slot first so the ETU is set on an open slot; ICC1 to ICC3 again share
            // native slot 0.
            open(slotTypeEnum);

            Ddi.ddi_iccpsam_ioctl_etud((byte) CardUtils.getFactSlotNo(slotTypeEnum), (byte) etu);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }


    @Override
    public void setFelicaRequestCode(byte requestCode) {
        // Stored as a one-element array so that open() can tell "set" from null.
        mFelicaRequestCode = new byte[]{requestCode};
    }

    /**
     * 设置felica卡系统码
     *
     * @param sysCode 系统码
     */
    @Override
    public void setFelicaSystemCode(byte[] sysCode) {
        // Keeps the caller's array itself, so later changes to that array are seen by open() and
        // searchCard().
        mFelicaSystemCode = sysCode;
    }

    /**
     * 设置磁条卡是否输出原始值(不经过解析的数据)
     *
     * @param rawdata true原始数据
     */
    @Override
    public void setMagReaderRawData(boolean rawdata) {
        try {
            // Opens the mag reader just long enough to set the output option; the finally block
            // closes it on every path. The flag is updated before the ioctl, so it records the
            // requested mode even if the ioctl throws.
            Ddi.ddi_mag_open();
            if (rawdata) {
                mMagReaderRawData = true;
                LogUtils.debug("开启数据原始数据");
                Ddi.ddi_mag_ioctl_for_java(21, 1, new byte[]{1}, new int[1], new byte[20]);   //当设为1时返回未解析的数据，当设为0时返回解析后的数据；
            } else {
                mMagReaderRawData = false;
                LogUtils.debug("关闭读原始数据");
                Ddi.ddi_mag_ioctl_for_java(21, 1, new byte[]{0}, new int[1], new byte[20]);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        } finally {
            Ddi.ddi_mag_close();
        }
    }

    /**
     * 设置非接万能卡只读取指定类型卡
     *
     * @param type TYPE_A_CPU,TYPE_B_CPU,FELICA,其他无效
     */
    @Override
    public void setReadOnlyOneCardType(RfCardTypeEnum type) {
        // Read by rfPowerOnCardType and passed to SearchCard. Null removes the limit.
        readOnlyOneCardTye = type;
    }

    /**
     * 设置寻卡外置还是内置
     *
     * @param type INNER 内置, OUTER 外置
     * @return 请求结果. 0:请求成功
     */
    @Override
    public int setSearchReader(ReaderTypeEnum type) {
        // Each OUTER call creates a new ExternalReader. INNER keeps any existing instance but
        // never uses it for RF. The result is always 0.
        mReaderType = type;
        if (type == ReaderTypeEnum.OUTER) {
            mExternalReader = new ExternalReader();
        }
        return 0;
    }

    /**
     * 设置felica卡
     */
    @Override
    public void setSupportFelica(boolean isSupport) {
        mSupportFelica = isSupport;
    }

    /**
     * 停止寻卡操作
     */
    @Override
    public void stopSearch() {
        try {
            // Stops the singleton search started by searchCard, if one is running.
            SearchCard.getInstance().stop();
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }
}
