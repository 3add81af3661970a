package com.dorvovan.oaf.apiv3.emv;

import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.ReaderTypeEnum;

import java.util.List;

/**
 * Emv接口。
 */
public interface EmvHandler2 {
    // system

    /**
     * 获取当前卡片信息。
     * 注意:只有触发了寻卡并找到了卡片,才允许调用该函数,否则返回null.
     *
     * @return 当前卡片信息。
     */
    CardInfoEntity getEmvCardDataInfo();

    /**
     * 初始化终端信息。初始化当前终端的相关信息。
     * 若本个函数不调用或示例错误，则调用其他函数时，会返回emv_param_fail;
     *
     * @param paramTlv 交易所需要用的参数。
     * @return 返回emv_param_fail均属于参数错误。
     */
    int initTermConfig(byte[] paramTlv);

    /**
     * 清除日志权限。
     */
    int clearLog();

    /**
     * 调试日志输出开关。
     *
     * @param isSave 该参数表明是否开启。
     */
    void emvDebugLog(boolean isSave);

    /**
     * 初始化外设。初始化当前系统内内置的外设设备。
     * 若本个函数,不调用或示例错误，则调用其他函数时，会返回emv_param_fail;
     *
     * @param type 外设类型。
     *             目前只支持EMV_2(内置EMV外设)
     */
    void initReader(ReaderTypeEnum type);

    /**
     * 设置是否检测电子现金指定AID。（导入AID时亦有此字段，若提前设置，则无须再导入AID时再设置）
     *
     * @param bPayWave
     */
    int setContactlessSupportSPI(boolean bPayWave);

    /**
     * 设置是否用该数值来计算Kernal ID
     *
     * @param aucDigitBancomatParam  [len(1byte)+Tag910105(5byte)+Tag910306(6byte)]
     * @param aucDigitBancomatKernel 用于计算kernel ID [01:AES,02:Triple DES,03:DF02]
     *                               <p>
     *                               ps:如业务手册没说明，传入空值（暂不支持）
     */
    int setDigitBANCOMATKernelId(byte[] aucDigitBancomatParam, byte[] aucDigitBancomatKernel);

    /**
     * 有纸币找零的脱机加密pin公钥数据
     *
     * @param rm     模数
     * @param rm_len 模数长度（最大字节数为248，1984bit位）
     * @return -1 参数错误／错误内核／ ＞0：得到有效padding的起始位置／＜0：失败
     */
    int setOfflineEncipherPinPkData(byte[] rm, int rm_len);

    //pboc

    /**
     * pboc流程。若无错误，则会产生EMV数据,保存到EMV内部而不通过该函数返回。
     * 该流程是一个阻塞的函数，直到流程结束才会返回。
     * 前后两次ProcessPBOC之间，必须调用cancel。
     *
     * @return 返回emv_param_fail均属于参数错误。
     */
    int emvProcess(EmvTransConfigurationEntity emvData, OnEmvProcessListener2 onEmvProcessListener);

    /**
     * 停止EMV交易。若不调用,下一次交易无法开始。
     */
    void emvProcessCancel();

    /**
     * Declared apart from emvProcessCancel, which must be called before the next transaction can
     * start. It returns nothing, so the outcome is not reported.
     */
    void emvProcessAbort();

    /**
     * 获取红外的返回结果。
     *
     * @return 红外的返回结果。
     */
    PayWaveResultEntity getPayWaveResult();

    /**
     * 该接口当前无效。
     *
     * @param isSure true为接受电子现金的降级，false为不接受。
     */
    void onSetConfirmCardNoResponse(boolean isSure);

    /**
     * 设置PIN输入的返回内容。
     *
     * @param emvPinEntered 是否进行了PIN输入。
     * @param isBypass      是否输入。
     */
    void onSetPinInputResponse(boolean emvPinEntered, boolean isBypass);

    /**
     * 联机分析和发卡行认证响应
     *
     * @param authCodeLen   内核应答报文长度
     * @param respParamData 响应参数。
     */
    void onSetOnlineProcResponse(int authCodeLen, EmvOnlineResultEntity respParamData);

    /**
     * 发送预断消息应答。
     *
     * @param isScriptResult 脚本执行结果。
     */
    void onSetPromptResponse(boolean isScriptResult);

    /**
     * 设置父循环后的二次选择回复。
     *
     * @param reSelectIndex 二次选择的下标。
     */
    void onSetSelAppResponse(int reSelectIndex);

    /**
     * 设置系统剥离卡请返回结果。
     */
    void onSetRemoveCardResponse();

    /**
     * 设置非接触式拍卡的响应。
     *
     * @param isReadCardAgain true为成功，false为失败。
     */
    void onSetContactlessTapCardResponse(boolean isReadCardAgain);

    /**
     * 设置PansModule后的响应
     *
     * @param response 响应参数。
     */
    void setMbContactlessCheckPpseResponse(boolean response);

    /**
     * @param isTransCancel 是否取消交易
     */
    void onSetTransInitBeforeGPOResponse(boolean isTransCancel);


    //app

    /**
     * 设置表内的CAPK。
     *
     * @param capkListParam 需求设置的CAPK。
     * @param <T>           capkListParam为{@link CapkEntity}的实例化。
     * @return 返回成功。
     */
    <T> int setCAPKList(List<T> capkListParam);

    /**
     * 查询表内CAPK的数量。
     *
     * @return CAPK数量。
     */
    int getCapkListNum();

    /**
     * 查询表内CAPK信息。
     *
     * @return CAPK列表。
     */
    List<CapkEntity> getCapkList();

    /**
     * 删除所有的Capk。
     */
    void delAllCapk();

    /**
     * 删除制定的Capk。
     *
     * @param rid 制定的RIDCapk的数据。
     * @param i   制定的RIDCapk的位置。
     * @return true为成功，false为失败。
     */
    boolean delOneCapk(byte[] rid, int i);

    /**
     * 删除所有的AID。
     */
    void delAllAid();

    /**
     * 删除指定的aid。
     *
     * @param targetAid 制定的AID(吊牌的值)。
     * @return true表示删除成功，但注意在此之前是否已经存在。false表示删除失败，可能为入参错误。
     */
    boolean delOneAid(byte[] targetAid);

    /**
     * 查询表内aid的数量。
     *
     * @return AID数量。
     */
    int getAidListNum();

    /**
     * 查询表内aid信息。
     *
     * @return AID列表。
     */
    List<AidEntity> getAidList();

    /**
     * 设置表内aid的集合。
     *
     * @return <0为失败。
     */
    <T> int setAidParaList(List<T> aidListParam);

    /**
     * 获取交易的寻卡模式。
     *
     * @return 获取当前的模式。注意有SDK内部获取到模式。
     */
    EmvModeEnum getEmvContactlessMode();

    /**
     * 获取对应的Tag信息。
     */
    byte[] getTlv(byte[] cmdTag, EmvDataSourceEnum emvDataSourceEnum);

    /**
     * 获取是否需要签名。
     */
    boolean getSignNeed();

    /**
     * 获取CVM结果。
     *
     * @return 该通道的CVM结果。
     */
    EmvCvmResultEnum getEmvCvmResult();

    /**
     * 获取JCB非接TIP。
     *
     * @return 返回此次交易采用的tip处理方式
     */
    byte[] getJcbContactlessTIP();

    /**
     * 区分前后端
     */
    byte[] getEmvContactlessKernelId();

    /**
     * applicationType is a raw byte, not an enum. EmvHandler.selectAidFirst takes a similar byte
     * appId and inputTlv, plus a contactless flag.
     */
    int contactlessSetAidFirstSelect(byte applicationType, byte[] inputTlv);

    /**
     * Same byte and AID arguments as EmvHandler.contactlessAppendPureAidIntoKernel, with the card
     * brand given first.
     */
    int contactlessAppendAidIntoKernel(EmvCardBrandEnum cardBrand, byte i, byte[] aid);

    int setContactAAC();

    /**
     * Counterpart to getTlv. Tag and value are raw bytes, and per EmvHandler's setTlv doc 0 means
     * success and below 0 means failure.
     */
    int setTlv(byte[] tag, byte[] value);

    /**
     * Despite the parameter name, the list holds DynamicReaderLimitEntity items, not CAPKs.
     */
    int setDynamicReaderLimitListForPaywave(List<DynamicReaderLimitEntity> capkList);

    /**
     * Same element type as the Paywave call. The overload below also takes a common entry.
     */
    int setDynamicReaderLimitListForExpressPay(List<DynamicReaderLimitEntity> capkList);

    boolean isPagoBancomatBTS();

    BancomatSwitchInterfaceEnum getBancomatSwitchInterface();

    //扩展
    //参数设置接口
    void setPureImplOptions(byte pureVersion);

    int setRupayServiceConfiguration(RupayServiceConfigurationEntity data);

    /**
     * Overload of the call above, taking an extra DynamicReaderLimitEntity for the common limits
     * ahead of the per-entry list.
     */
    int setDynamicReaderLimitListForExpressPay(DynamicReaderLimitEntity dynamicReaderLimitCommon, List<DynamicReaderLimitEntity> capkList);

    /**
     * The value is a single raw byte named flag, with no range stated here.
     */
    int setPureTransTypeValueForAAT(byte flag);

    int setPureMTOL(byte[] mtol);

    int setPureKernelCapab(byte[] capab);

    /**
     * Takes several tags as strings and returns one String for all of them, unlike getTlv, which
     * handles one byte tag.
     */
    String getTlvByTags(String[] tags);

    void setRupayTransType(RupayTransType rupayTransType);

    /**
     * Takes raw bytes, the same form getJcbContactlessTIP returns.
     */
    void setJcbContactlessTIP(byte[] tagValue);
}
