package com.dorvovan.oaf.apiv3.emv;

import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.ReaderTypeEnum;

import java.util.List;

/**
 * Deprecated. EmvHandler2 declares most of these calls, with emvProcess taking
 * EmvTransConfigurationEntity and OnEmvProcessListener2 instead.
 */
@Deprecated
public interface EmvHandler {
    /**
     * 获取当前卡片信息。
     * 注意:只有触发了寻卡并找到了卡片,才允许调用该函数,否则返回null.
     *
     * @return 当前卡片信息。
     */
    CardInfoEntity getEmvCardDataInfo();

    /**
     * 获取指定模式下EMV内核日志信息。
     * 用于检索终端的内部日志中找到对应标签的数据。
     * 若要查看具体日志的内容，还需要接收回调中的相关消息。
     * 若要调用该接口，请确保函数emvProcess内最后一个回调成功已且返回。
     *
     * @param mode       内核类型。目前不支持CTLS_NEWLAND_MODE、CTLS_PBOC_MODE、CTLS_MY_PURE_MODE。若调用则返回emv_param_fail。
     * @param onEmvProcessListener 对应功能的回调。
     * @return 参考emv_error.h和emv_api.h
     */
    int getEmvCardLog(EmvChannelTypeEnum mode, OnEmvProcessListener onEmvProcessListener);

    /**
     * 获取圈存日志
     *
     * @param mode          接触式或者非接触式
     * @param onEmvProcessListener 圈存日志获取监听事件
     */
    int getEmvCardLoadLog(EmvChannelTypeEnum mode, OnEmvProcessListener onEmvProcessListener);

    /**
     * pboc流程。若无错误，则会产生EMV数据,保存到EMV内部而不通过该函数返回。
     * 该流程是一个阻塞的函数，直到流程结束才会返回。
     * 前后两次ProcessPBOC之间，必须调用cancel。
     *
     * @return 参考emv_error.h和emv_api.h
     */
    int emvProcess(EmvTransDataEntity emvData, OnEmvProcessListener listener);

    /**
     * 停止EMV交易。若不调用,下一次交易无法开始。
     * 当收到回调emvProcess(returnEnum,emvProcessResultListener)的结果后,
     * 必须调用cancel.
     */
    void emvProcessCancel();


    /**
     * Declared apart from emvProcessCancel, which the doc above requires before the next
     * transaction. It returns nothing, so the caller gets no status from it.
     */
    public void emvProcessForceCancel();

    /**
     * 调试日志输出开关。
     *
     * @param enable 该参数表明是否开启。
     */
    void emvDebugLog(boolean enable);

    /**
     * 初始化外设。初始化当前系统内内置的外设设备。
     * 若本个函数,不调用或示例错误，则调用其他函数时，会返回emv_param_fail;
     *
     * @param readerType 外设类型。
     */
    void initReader(ReaderTypeEnum readerType);

    //system
    int initTermConfig(byte[] cfgBuf);

    /**
     * 选择aid。
     *
     * @param inputTlv     aid的TLV数据。
     * @param contactless  当应用类型为EMV_APP_CLSS时,
     *                     true表示为前端的接触式,false表示为后端的非接触式.
     *                     当应用类型为EMV_APP_CONTACT时,该参数无意义.
     * @param appId        应用类型。
     *                     该类型必须与流程发起处的类型相匹配。
     * @return 参考emv_error.h和emv_api.h
     */
    int selectAidFirst(boolean contactless, byte appId, byte[] inputTlv);

    /**
     * 设置选择应用的回复参数。
     *
     * @param id id参数不使用，按照公版设置即可
     */
    void onSetSelAppResponse(int id);

    /**
     * 设置系统剥离卡请返回结果。
     */
    void onSetRemoveCardResponse();

    /**
     * 设置金额输入的返回结果。
     *
     * @param s 输入金额
     */
    void onSetRequestAmountResponse(String s);

    /**
     * 交易中，当PBOCRemoveCardDemand(int nErrorCode)返回NOT_COMPLETE时，
     * 需要调用该接口进入下一步。
     *
     * @param keep 该接口是否允许继续插卡。
     */
    void onSetReadCardAgainResponse(boolean keep);

    /**
     * 挑战码输入后的交易响应。
     *
     * @param noPass 该接口是否密文的PIN。
     * @param isOnline 该交易是否联机。
     */
    void onSetPinInputResponse(boolean noPass, boolean isOnline);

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
     * 获取表内设置的aid。
     *
     * @return AID列表。
     */
    List<AidEntity> newGetAidList();

    /**
     * 获取表内aid的数量。
     *
     * @return AID数量。
     */
    int newGetAidListNum();

    /**
     * 设置表内aid的集合。
     *
     * @return <0为失败。
     */
    <T> int newSetAidParaList(List<T> aidList);

    /**
     * 设置表内aid的集合。
     *
     * @return <0为失败。
     */
    <T> int setAidParaList(List<T> aidList);

    /**
     * 删除表内的aid。
     *
     * @param aid 制定的AID。
     * @return true为成功，false为失败。
     */
    boolean delOneAid(byte[] aid);

    /**
     * Same argument as delOneAid. Calls with the new prefix here come paired with an unprefixed
     * call of the same shape.
     */
    boolean newDelOneAid(byte[] aid);

    /**
     * 删除所有的aid。
     */
    void delAllAid();

    /**
     * 删除所有的aid。
     */
    void newDelAllAid();

    /**
     * Paired with newGetCapkList below, as getCapkListNum is paired with getCapkList.
     */
    int newGetCapkListNum();

    /**
     * 获取表内设置的Capk。
     *
     * @return Capk列表。
     */
    List<CapkEntity> newGetCapkList();

    /**
     * 获取表内设置的Capk的数量。
     *
     * @return Capk数量。
     */
    int getCapkListNum();

    /**
     * 获取表内设置的Capk。
     *
     * @return Capk列表。
     */
    List<CapkEntity> getCapkList();

    /**
     * 设置表内Capk。
     *
     * @return <0为失败。
     */
    <T> int newSetCAPKList(List<T> capkList);

    /**
     * 设置表内Capk。
     *
     * @return <0为失败。
     */
    <T> int setCAPKList(List<T> capkList);

    /**
     * 删除所有的Capk。
     */
    void delAllCapk();

    /**
     * 删除所有的Capk。
     */
    void newDelAllCapk();

    /**
     * 删除制定的Capk。
     *
     * @param rid 制定的RIDCapk的数据。
     * @param index 制定的RIDCapk的位置。
     * @return true为成功，false为失败。
     */
    boolean delOneCapk(byte[] rid, int index);

    /**
     * 删除制定的Capk。
     *
     * @param rid 制定的RIDCapk的数据。
     * @param index 制定的RIDCapk的位置。
     * @return true为成功，false为失败。
     */
    boolean newDelOneCapk(byte[] rid, int index);

    /**
     * 触发emv流程。
     *
     * @param channel 触发通道。
     * @return 0为成功，little 0为失败。
     */
    int emvGetEcBalance(EmvChannelTypeEnum channel, OnEmvProcessListener onEmvProcessListener);

    /**
     * 清除日志。
     */
    int clearLog();

    /**
     * 设置TLV的值。
     *
     * @param tag 制定的TLV的tag。
     * @param tlvValue 制定的TLV的值。
     * @return 0为成功，little 0为失败。
     */
    int setTlv(byte[] tag, byte[] tlvValue);

    /**
     * 通过TLV的tag获取TLV的值。
     *
     * @param tag 制定的TLV的tag。
     * @return TLV的值。
     */
    byte[] getTlv(byte[] tag, EmvDataSourceEnum type);

    /**
     * 获取当前的非接触式模式。
     *
     * @return EmvModeEnum 当前的模式。
     */
    EmvModeEnum getEmvContactlessMode();

    /**
     * 获取红外的返回结果。
     *
     * @return 红外的返回结果。
     */
    PayWaveResultEntity getPayWaveResult();

    /**
     * 设置发卡行认证结果。
     *
     * @param isPass true为成功，false为失败。
     */
    void onSetCertVerifyResponse(boolean isPass);

    /**
     * 设置是否需要二次选择卡应用。
     *
     * @param isReSelAid true为需要二次选择，false为不需要二次选择。
     */
    void onSetAfterFinalSelectedAppResponse(boolean isReSelAid);

    /**
     * 该接口当前无效。
     *
     * @param ecSwitchIs true为接受电子现金的降级，false为不接受。
     */
    void onSetConfirmEcSwitchResponse(boolean ecSwitchIs);

    int setContactAAC();
    /**
     * Despite the parameter name, the list holds DynamicReaderLimitEntity items, not CAPKs.
     */
    int setDynamicReaderLimitList(List<DynamicReaderLimitEntity> capkList);
    /**
     * Same element type as setDynamicReaderLimitList. EmvHandler2 adds an overload that takes a
     * separate common DynamicReaderLimitEntity first.
     */
    int setDynamicReaderLimitListForExpressPay(List<DynamicReaderLimitEntity> capkList);
    /**
     * The flag is named ecSwitchIs here, as in onSetConfirmEcSwitchResponse. EmvHandler2 names the
     * same flag isSure.
     */
    void onSetConfirmCardNoResponse(boolean ecSwitchIs);
    void setMbContactlessCheckPpseResponse(boolean ecSwitchIs);
    /**
     * The first argument is named showForanalysis here, and EmvHandler2 names the same position
     * authCodeLen.
     */
    void onSetOnlineProcResponse(int showForanalysis, EmvOnlineResultEntity emvOnlineResultExt);
    void onSetPromptResponse(boolean isNeedRCvicc);
    QpbocErrCodeEnum getQPBOCErrCode();
    void setPureImplOptions(byte pureVersion);
    boolean getSignNeed();
    /**
     * The byte i is passed with the AID bytes. EmvHandler2's contactlessAppendAidIntoKernel takes
     * these same two arguments after an EmvCardBrandEnum.
     */
    int contactlessAppendPureAidIntoKernel(byte i, byte[] aid);
    int setPureKernelCapab(byte[] capab);
    /**
     * Takes several tags as strings and returns one String for all of them. getTlv, by contrast,
     * takes one tag as bytes and returns bytes.
     */
    String getTlvByTags(String[] tags);
}
