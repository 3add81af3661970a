package com.dorvovan.oaf.apiv3.card.ultralight;

/**
 * Ultralight EV1 card commands. Byte-array methods return null on failure. Int methods return 0 on
 * success and another value on failure.
 */
public interface UltralightEV1CardHandler {
    /*
     * 获取卡类型版本信息
     * return 版本信息，失败返回 null
     */
    byte[] getCardVersion();

    /*
     * 读计数器
     * return 计数器数据，失败返回 null
     */
    byte[] readCNT(byte readCNTAddr);

    /*
     * 增加计数器
     * return 成功 0, 失败 -1
     */
    int increaseCNT(byte increaseCNTAddr, byte[] data);

    /*
     * 读卡签名
     * return 卡签名信息，失败返回 null
     */
    byte[] readSIG();

    /*
     * 读取对应块数据
     * return 块数据，失败返回 null
     */
    byte[] read(byte blockAddr);

    /*
     * 写块数据，isCompatibility 为 true 时使用兼容写
     * return 成功 0, 失败 -1
     */
    int write(byte addr, byte[] data, boolean isCompatibility);

    /* return 0 success, other fail
    */
    int checkTearingEvent(byte blockAddr);

    /*
     * 密码认证
     * return 0 success, other fail
     */
    int authority(byte[] pwd);


    /*
     * 快速读取 MIN_ADDR 到 MAX_ADDR 的块数据
     * return 块数据，失败返回 null
     */
    byte[] fastRead(byte minBlockAddr, byte maxBlockAddr);
}
