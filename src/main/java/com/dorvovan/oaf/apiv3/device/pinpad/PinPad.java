package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentNumEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.ManagerPwdInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureKeyComponentEntryListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureManagerPwdListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.PinpadSecureKeyLayoutEntity;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureEntryKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryLenEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;

/**
 * Pinpad device API covering key injection, PIN and text entry, cryptographic calculation and the
 * external pinpad. Most int-returning methods report an ErrCodeV3 code. Several byte[]-returning
 * calculations document null as the failure result, so callers must check for null before using
 * the data. Key indexes passed here are logical slot numbers within a key type. For example,
 * master keys are documented as 0~100, and DUKPT index ranges depend on the device model.
 */
public interface PinPad {

    /**
     * Initializes the PinPad instance
     *
     * @param type Pinpad type (internal or external): see {@link PinPadTypeEnum}
     * @return the result: {@link ErrCodeV3}
     * <ul>
     *     <li>{@link ErrCodeV3#FAIL} initialization fails</li>
     *     <li>{@link ErrCodeV3#SUCCESS} initialization succeeds</li>
     * </ul>
     */
    int initPinPad(PinPadTypeEnum type);

    /**
     * Writes master-key directly
     *
     * @param keyIndex the index of master-key stores in pinpad: value 0~100
     * @param key the master-key data to be stored
     * @param keyLength the length of master-key: {@link SecurityConst.Key#LENGTH_MK_128}
     * @return the result: {@link ErrCodeV3}
     * <ul>
     *     <li>-1 the communication with the pinpad error</li>
     *     <li>{@link ErrCodeV3#MK_KEY_INDEX_ERR} the keyIndex is out of range</li>
     *     <li>{@link ErrCodeV3#MK_KEY_LEN_ERR} the keyLength is invalid</li>
     * </ul>
     */
    int writeMKey(int keyIndex, byte[] key, int keyLength);

    /**
     * Writes master-key directly
     *
     * @param keyIndex    the index of master-key stores in pinpad: value 0~100
     * @param key         the master-key data to be stored. Needs to split the key, whether it’s single-length key or key.
     * @param keyLength   the length of master-key. Can be {@link SecurityConst.Key#LENGTH_MK_128} or{@link SecurityConst.Key#LENGTH_MK_256}.
     * @param checkLength KCV checked length
     * @return the result: {@link ErrCodeV3}
     * <ul>
     * <li>Another value，Return KCV data. Must be used together with ddi_p2pe_calc_kcv_len which calculate internal data length.</li>
     * <li>{@link ErrCodeV3#MK_KEY_INDEX_ERR} the keyIndex is out of range</li>
     * <li>{@link ErrCodeV3#MK_KEY_LEN_ERR} the keyLength is invalid</li>
     * <li>{@link ErrCodeV3#KCV_LEN_ERR} the KCV length is invalid</li>
     * </ul>
     */
    int writeMKey(int keyIndex, byte[] key, int keyLength, int checkLength);

    /**
     * Kek密钥写入接口，输入的参数中包含加密密钥算法CBC/EBC
     *
     * @param keyIndex    the index of master-key stores in pinpad: value 0~100
     * @param key         the master-key data to be stored. Needs to split the key, whether it’s single-length key or key.
     * @param keyLength   the length of master-key. Can be {@link SecurityConst.Key#LENGTH_MK_128} or{@link SecurityConst.Key#LENGTH_MK_256}.
     * @param checkLength KCV checked length
     * @param decryptKeyAlgorithm KCV check algorithm
     * @return the result: {@link ErrCodeV3}
     * <ul>
     * <li>Another value，Return KCV data. Must be used together with ddi_p2pe_calc_kcv_len which calculate internal data length.</li>
     * <li>{@link ErrCodeV3#MK_KEY_INDEX_ERR} the keyIndex is out of range</li>
     * <li>{@link ErrCodeV3#MK_KEY_LEN_ERR} the keyLength is invalid</li>
     * <li>{@link ErrCodeV3#KCV_LEN_ERR} the KCV length is invalid</li>
     * </ul>
     */
    int writeKek(int keyIndex, byte[] key, int keyLength, int checkLength,DecryptKeyAlgorithmEnum decryptKeyAlgorithm);

    /**
     * Writes master-key from secret data
     *
     * @param keyIndex          the index of master-key
     * @param algorithmMode     the algorithm mode: {@link AlgorithmModeEnum}
     * @param secretKeyIndex    the index of the key used with the secret data
     * @param keyLength         the length of master-key
     * @param checkLength       KCV checked length
     * @param secretData        the secret data
     * @param secretDataLength  the length of secret data
     * @return the result: {@link ErrCodeV3}
     */
    int writeMkeyBySecretData(int keyIndex, AlgorithmModeEnum algorithmMode, int secretKeyIndex, int keyLength,
                              int checkLength, byte[] secretData, int secretDataLength);
    
    /**
     * Use TEK decrypt transmission to bank master key write MK.
     * @param keyIndex MKey's index
     * @param key the master-key-work-key data to be stored
     * @param keyLength the length of key:
     *                  {@link SecurityConst.Key#LENGTH_MK_128} or
     *                  {@link SecurityConst.Key#LENGTH_WK_128}
     * @param checkValue Check Value
     * @return the result: {@link ErrCodeV3}
     * <ul>
     *     <li>0——write success</li>
     *     <li>{@link ErrCodeV3#MK_KEY_INDEX_ERR} the keyIndex is out of range</li>
     *     <li>{@link ErrCodeV3#MK_KEY_LEN_ERR} the keyLength is invalid</li>
     *     <li>{@link ErrCodeV3#TPK_NOT_WRITE_ERR} TEK key is not written</li>
     *     <li>{@link ErrCodeV3#MK_KEY_DECRYPT_ERR} write TEK encrypt the MK failed</li>
     *     <li>{@link ErrCodeV3#KEY_CHECK_VALUE_ERR} TEK decrypt the MK failed</li>
     *     <li>{@link ErrCodeV3#MK_KEY_CHECK_VALUE_ERR} MK check value check failed</li>
     * </ul>
     */
    int writeMkeyByTek(int keyIndex, byte[] key, int keyLength, int checkValue);

    /**
     * Writes work-key
     *
     * @param keyIndex the index of work-key : value 0~50, the index region 0~30 is used by PIN encryption,
     *                 the region 30~50 is used by MAC
     * @param key the work-key data to be stored
     * @param keyLength the length of work-key:
     *                  {@link SecurityConst.Key#LENGTH_WK_64} or
     *                  {@link SecurityConst.Key#LENGTH_WK_128}
     * @return the result: {@link ErrCodeV3}
     * <ul>
     *     <li>{@link ErrCodeV3#MK_KEY_INDEX_ERR} the keyIndex is out of range</li>
     *     <li>{@link ErrCodeV3#WK_KEY_LEN_ERR} the keyLength is invalid</li>
     *     <li>{@link ErrCodeV3#EXPIRED_PLAIN_TEXT_PWD} master-key is not written</li>
     *     <li>{@link ErrCodeV3#PINPAD_KEY_DECODE_ERR} the format of work-key data is invalid</li>
     * </ul>
     */
    int writeWKey(int keyIndex, WorkKeyTypeEnum keyType, byte[] key, int keyLength);

    /**
     * Work-key counterpart of writeKek. It takes the same key, keyLength, checkLength and
     * decryption-algorithm arguments, and also a work-key type as in writeWKey, so a key written
     * for one type is looked up under that type.
     */
    int writeWKeyByKek(int keyIndex, byte[] key, int keyLength, int checkLength,
                  WorkKeyTypeEnum workkeyType, DecryptKeyAlgorithmEnum decryptAlgorithm);
    
    /**
     * Write Bank master key to Bseed storage area . The master key decrypt by using Bseed key.
     * @param keyIndex MKey index
     * @param key the master-key-work-key data to be stored
     * @param keyLength the length of key:
     *                  {@link SecurityConst.Key#LENGTH_MK_128} or
     *                  {@link SecurityConst.Key#LENGTH_WK_128}
     * @param checkValue check value
     * @return {@link ErrCodeV3}
     * <ul>
     *     <li>0--write success</li>
     *     <li>{@link ErrCodeV3#POLLING_TIMEOUT} polling timeout</li>
     *     <li>{@link ErrCodeV3#PP_NOKEYFUNC} don't support this function</li>
     *     <li>{@link ErrCodeV3#PP_NODEVICE} device is not ready</li>
     *     <li>{@link ErrCodeV3#PP_ERROR_MAC} device timeout</li>
     *     <li>{@link ErrCodeV3#PP_KEYNOTEXIST} DUKPT key not exist</li>
     *     <li>{@link ErrCodeV3#MK_KEY_INDEX_ERR} keyIndex is not correct</li>
     *     <li>{@link ErrCodeV3#MK_KEY_LEN_ERR} keyLength is not correct</li>
     *     <li>{@link ErrCodeV3#MK_KEY_CHECK_VALUE_ERR} checkValue is not correct</li>
     *     <li>{@link ErrCodeV3#MK_KEY_DECRYPT_ERR} keyData is not correct</li>
     * </ul>
     */
    int writeBseedKey(int keyIndex, byte[] key, int keyLength, int checkValue);
    
    /**
     * Write STS Key. The key data will decrypt by using  GKM key.
     * @param gkmKeyIndex  the index of GKM key
     * @param secKeyData the master-key-work-key data to be stored
     * @param flag 0-use GKM plain key decrypt ,1- use GKM cipher key decrypt
     * @param checkValue check value
     * @return {@link ErrCodeV3}
     * <ul>
     *     <li>0--write success</li>
     *     <li>-1 polling timeout</li>
     *     <li>{@link ErrCodeV3#PP_NODEVICE} device is not ready</li>
     *     <li>{@link ErrCodeV3#PP_ERROR_MAC} device timeout</li>
     *     <li>{@link ErrCodeV3#PP_KEYNOTEXIST} DUKPT key not exist</li>
     *     <li>{@link ErrCodeV3#MK_KEY_INDEX_ERR} keyIndex is not correct</li>
     *     <li>{@link ErrCodeV3#MK_KEY_LEN_ERR} keyLength is not correct</li>
     *     <li>{@link ErrCodeV3#MK_KEY_CHECK_VALUE_ERR} checkValue is not correct</li>
     *     <li>{@link ErrCodeV3#MK_KEY_DECRYPT_ERR} keyData incorrect</li>
     * </ul>
     */
    int writeGkmKey(int gkmKeyIndex , byte[] secKeyData, int flag, int checkValue);

    /**
     * Loads a pair of master-key (left) and work-key (right)
     *
     * @param keyIndex the index of master-key-work-key pair : value 0~20
     * @param comPort COM port that the pinpad connected: value {@link SecurityConst.Mode.ComType}
     * @return the result: {@link ErrCodeV3}
     * <ul>
     *     <li>{@link ErrCodeV3#POLLING_TIMEOUT} load time out</li>
     *     <li>{@link ErrCodeV3#SUCCESS} success</li>
     *     <li>{@link ErrCodeV3#FAIL} pinpad calculate pin block failed</li>
     * </ul>
     */
    int loadKeyByCom(int keyIndex, int comPort);

    /**
     * if use loadKeyByCom with mode LOAD_MODE_NONEED_ENCRYPT,must call this func
     *
     */
    void cancelLoadKey();

    /**
     * set the mode of pin
     *
     * @param mode PIN_ENCRYPT_AES or PIN_ENCRYPT_DES
     */
    void setAlgorithmMode(AlgorithmModeEnum mode);

    /**
     * Sets initialization vector
     * @param iv byte array which includes 16 bytes
     */
    void setCipherInitializationVector(byte[] iv);

    /**
     * Sets password mode
     *
     * @param mode see {@link PinKeyboardModeEnum}
     */
    void setPinKeyboardMode(PinKeyboardModeEnum mode);

    /**
     * Sets layout of pinpad
     *
     * @param layout see {@link PinpadLayoutEntity}
     * @return the result: {@link ErrCodeV3}
     * <ul>
     *     <li>{@link ErrCodeV3#PINPAD_NOT_EXIST_ERR} pinpad not exist</li>
     *     <li>{@link ErrCodeV3#PINPAD_LAYOUT_X_ERR}
     *     the param layout.left or layout.right is invalid</li>
     *     <li>{@link ErrCodeV3#PINPAD_LAYOUT_KEY_NUM_ERR}
     *     the keyNum is different with the key pad initialization</li>
     *     <li>{@link ErrCodeV3#COMM_ERR} communication exception</li>
     * </ul>
     */
    byte[] setPinpadLayout(PinpadLayoutEntity layout);

    /**
     * set cipher mode
     * @param mode see {@link CipherModeEnum}
     */
    void setCipherMode(CipherModeEnum mode);

    /**
     * Sets the password data of DUKPT key management
     *
     * @param keyIndex the index of DUKPT key, depend on the platform:
     *                 <ul>
     *                     <li>N900, index 0~9</li>
     *                     <li>N850, index 0~3</li>
     *                 </ul>
     * @param keyVersion DUKPT key version
     * @param keyType the key data to be stored, include DUKPT key and IPEK:
     *                {@link DukptKeyTypeEnum}
     * @param key password data
     * @param ksn Key Serial Number, 10 bytes
     * @return the result: {@link ErrCodeV3}
     * <ul>
     *     <li>{@link ErrCodeV3#FAIL} write key failed</li>
     *     <li>{@link ErrCodeV3#SUCCESS} write key successfully</li>
     * </ul>
     */
    int dukptKeyInject(int keyIndex, DukptKeyTypeEnum keyType, byte[] key, int keyVersion, byte[] ksn);
    
    /**
     * Write DUKPT key. The data must be cipher by TR31 key
     * @param keyIndex  the key store index
     * @param key       the key cipher text
     * @param keyMode   according the TR31specification definition
     */
    int dukptKeyInjectWithTR31(int keyIndex, int keyMode, byte[] key);

    /**
     * Writes password data for DUKPT key management and sets Key Serial Number(KSN)
     *
     * @param keyIndex the index of DUKPT key, depend on the platform:
     *                 <ul>
     *                     <li>N900, index 0~9</li>
     *                     <li>N850, index 0~3</li>
     *                 </ul>
     * @param keyVersion DUKPT key version
     * @param keyType the type of the key used: {@link WorkKeyTypeEnum}
     * @param keyUsage the key data to be stored, include DUKPT key and IPEK:
     *                {@link DukptKeyTypeEnum}
     * @param calcMode the mode of calculation:
     *                 0x00 DES encryption mode
     *                 0x01 DES Decryption mode
     * @param key password data
     * @param ksn Key Serial Number, 10 bytes
     * @return the result: {@link ErrCodeV3}
     * <ul>
     *     <li>{@link ErrCodeV3#FAIL} write key failed</li>
     *     <li>{@link ErrCodeV3#SUCCESS} write key successfully</li>
     * </ul>
     */
    int dukptCipherKeyInject(int keyIndex, int keyVersion, WorkKeyTypeEnum keyType, 
    		DukptKeyTypeEnum keyUsage, CalcModeEnum calcMode, byte[] key, byte[] ksn);

    /**
     * Sets the mode of DUKPT algorithm
     *
     * @param algorithmMode  See {@link DukptAlgorithmModeEnum}
     */
    void setDukptAlgorithmMode(DukptAlgorithmModeEnum algorithmMode);

    /**
     * Sets the type of the key generated by DUKPT AES
     *
     * @param keyType See {@link DukptAESGenerateKeyTypeEnum}
     */
    void setDukptAESGenerateKeyType(DukptAESGenerateKeyTypeEnum keyType);

    /**
     * 使用aes加密pan
     * @param keyIndex index
     * @param pinKeyType pin密钥还是mac密钥
     * @param panData 需要加密的数据
     * @param panLen 加密数据的长度
     * @param mode 默认aes_ecb
     * @param iv 默认null
     * @return 加密之后的数据
     */
    byte[] accountEncrypt(int keyIndex,
                          DukptKeyModeEnum pinKeyType,
                          byte[] panData,
                          int panLen , DesAlgorithmModeEnum mode ,byte[] iv);


    /**
     * Encrypts the mangex buffer using the specific DUKPT pwd key
     *
     * @param keyIndex the index of DUKPT key, depend on the platform:
     *                 <ul>
     *                     <li>N900, index 0~9</li>
     *                     <li>N850, index 0~3</li>
     *                 </ul>
     * @param pinKeyType The type of pin key
     *                  {@link DukptKeyModeEnum#DUKPT_KEY_MODE_PIN_ENCRYPT} or
     *                  {@link DukptKeyModeEnum#DUKPT_KEY_MODE_MAC_ENCRYPT}
     * @param data data to be encrypted
     * @param dataLen the length of data
     * @return encrypted data: null means encryption failed
     */
    byte[] dukptEncrypt(int keyIndex,
                        DukptKeyModeEnum pinKeyType,
                        byte[] data, int dataLen);

    /**
     * 使用pin加密magex buf
     * @param keyIndex index
     * @param pinKeyType pin密钥还是mac密钥
     * @param data 需要加密的数据
     * @param dataLen 加密数据的长度
     * @param mode 默认aes_ecb
     * @param iv 默认null
     * @return 加密之后的数据
     */
    byte[] dukptEncrypt(int keyIndex, DukptKeyModeEnum pinKeyType,
                        byte[] data, int dataLen, DesAlgorithmModeEnum mode ,byte[] iv);

    /**
     * Updates KSN value automatically
     *
     * @param index the index of DUKPT key, depend on the platform:
     *                 <ul>
     *                     <li>N900, index 0~9</li>
     *                     <li>N850, index 0~3</li>
     *                 </ul>
     */
    void dukptKsnIncrease(int index);

    /**
     * Gets the KSN value of the specific DUKPT key
     *
     * @param index the index of DUKPT key, depend on the platform:
     *                 <ul>
     *                     <li>N900, index 0~9</li>
     *                     <li>N850, index 0~3</li>
     *                 </ul>
     * @return the byte[] of KSN
     */
    byte[] dukptCurrentKsn(int index);

    /**
     * Encrypts data with mkey
     *
     * @param index the index of work-key : value 0~30
     * @param data buffer to be encrypted
     * @param dataLen the length of data buffer
     * @return encrypted data: null means encryption failed
     */
    byte[] encryptByMKey(int index,
                           byte[] data, int dataLen);

    /**
     * Encrypts track data
     *
     * @param keyIndex the index of the key
     * @param data track data to be encrypted
     * @param dataLen the length of data
     * @return encrypted data
     */
    byte[] encryptTrackData(int keyIndex, byte[] data, int dataLen);

    /**
     * Work-key calculation without a DesKeyModeEnum argument. Use desByWKey when the key mode must
     * be chosen explicitly.
     */
    byte[] calcByWKey(int keyIndex, WorkKeyTypeEnum workKeyType, byte[] data, int dataLen, CalcModeEnum mode);

    /**
     * Calculates data with a work-key using the given key mode
     *
     * @param keyIndex the index of work-key
     * @param keyType the type of work-key: {@link WorkKeyTypeEnum}
     * @param data data buffer
     * @param dataLen the length of data
     * @param keyMode the mode of workkey: {@link DesKeyModeEnum}
     * @param mode the mode of calculation: {@link CalcModeEnum}
     * @return data buffer calculated
     */
    byte[] desByWKey(int keyIndex, WorkKeyTypeEnum keyType, byte[] data, int dataLen,
                     DesKeyModeEnum keyMode, CalcModeEnum mode);

    /**
     * Calculates the KCV of a work-key
     *
     * @param keyIndex the index of work-key
     * @param keyType the type of work-key: {@link WorkKeyTypeEnum}
     * @return KCV data
     */
    byte[] calcWKeyKCV(int keyIndex, WorkKeyTypeEnum keyType);

    /**
     * Calculates by-auk
     *
     * @param keyIndex the index of workey
     * @param data data buffer
     * @param dataLen the length of data
     * @param keyMode the mode of workkey: {@link DesKeyModeEnum}
     * @param mode the mode of calculation: {@link CalcModeEnum}
     * @return data buffer calculated
     */
    byte[] calcByAuk(int keyIndex,
            byte[] data, int dataLen,
                   DesKeyModeEnum keyMode, CalcModeEnum mode);

    /**
     * Calculates MAC value
     *
     * @param keyIndex the index of DUKPT or work-key, depend on the platform:
     *                 <ul>
     *                     <li>N900, DUKPT work-key index:0~9</li>
     *                     <li>N850, DUKPT work-key index:0~3</li>
     *                     <li>N5 work-key index:30~50</li>
     *                 </ul>
     * @param macMode The MAC algorithm mode:
     *                {@link MacAlgorithmModeEnum#MAC_ALGORITHM_MODE_X9_9}
     *                {@link MacAlgorithmModeEnum#MAC_ALGORITHM_MODE_X9_19}
     *                {@link MacAlgorithmModeEnum#MAC_ALGORITHM_MODE_METHOD1}
     * @param keyMode the mode of workkey: {@link DukptKeyModeEnum}
     * @param data data buffer calculated
     *
     * @return MAC data buffer
     */
    byte[] calcMac(int keyIndex, MacAlgorithmModeEnum macMode,  DukptKeyModeEnum keyMode, byte[] data);

    /**
     * 使用pin密钥加密mac
     * @param keyIndex  密钥索引号
     * @param macMode 算法模式，x99...
     * @param data 需要计算的数据
     * @return 计算mac结果，注意和工作密钥索引使用区别
     */
    byte[] calcMac(int keyIndex, MacAlgorithmModeEnum macMode, byte[] data);

    /**
     * Calculates MAC value
     *
     * @param keyIndex the index of DUKPT or work-key, depend on the platform:
     *                 <ul>
     *                     <li>N900, DUKPT work-key index:0~9</li>
     *                     <li>N850, DUKPT work-key index:0~3</li>
     *                     <li>N5 work-key index:30~50</li>
     *                 </ul>
     * @param macMode The MAC algorithm mode:
     *                {@link MacAlgorithmModeEnum#MAC_ALGORITHM_MODE_X9_9}
     *                {@link MacAlgorithmModeEnum#MAC_ALGORITHM_MODE_X9_19}
     *                {@link MacAlgorithmModeEnum#MAC_ALGORITHM_MODE_METHOD1}
     * @param keyMode the mode of workkey: {@link DesKeyModeEnum}
     * @param data data buffer calculated
     *
     * @return MAC data buffer
     */
    byte[] calcMac(int keyIndex, MacAlgorithmModeEnum macMode, DesKeyModeEnum keyMode, byte[] data);

    /**
     * Generates session key
     * @param keyIndex session key index
     * @param whichKey which key used to calculate session key,DUKPT_PIN_INDEX or DUKPT_MAC_INDEX
     * @param key plain data
     * @param lpDownKeyData1
     * @param lpDownKeyData2
     * @param lpUpKeyData1
     * @param lpUpKeyData2
     * @param defaultKeyMode DUKPT,TWK...
     * @return the result: {@link ErrCodeV3}
     */
    int generateSessionKey(int keyIndex, WorkKeyTypeEnum whichKey,
                        byte[] key, byte[] lpDownKeyData1, byte[] lpDownKeyData2,
                        int lpUpKeyData1, int lpUpKeyData2, CalcModeEnum defaultKeyMode);



    /**
     * sets modes of view
     *
     * @param mode pending, not used
     */
    void setPinKeyboardViewMode(PinKeyboardViewModeEnum mode);

    /**
     * sets PinPad clear mode
     *
     * @param mode pending, not used
     */
    void setPinKeyboardClearMode(PinKeyboardClearModeEnum mode);

    /**
     * sets PinPad mask mode
     *
     * @param mode: see {@link PinKeyboardPinMaskModeEnum}
     */
    void setPinKeyboardPinMaskMode(PinKeyboardPinMaskModeEnum mode);

    /**
     * clears PinPad screen
     */
    boolean format();

    /**
     * cancel password input
     *
     * @return true:执行成功false:执行失败
     */
    boolean cancelInput();

    /**
     * check password input is on or not
     *
     * @return true:is inputing, false:is not inputing
     */
    boolean isInputting();

    /**
     * checks key exists or not
     *
     * @param index key index
     * @return true:key exists, false:key not exists
     */
    boolean isKeyExist(int index);

    /**
     * Overload of isKeyExist that also takes a work-key type. The single-argument form carries no
     * key type, so it cannot tell apart work keys of different types that share one index.
     */
    boolean isKeyExist(int index, WorkKeyTypeEnum keyType);
    /**
     * deletes all the keys
     *
     * @param index the index of master-key: 0~100
     * @return true:delete successfully, false:delete key failed
     */
    boolean deleteMKey(int index);

    /**
     * deletes work-key
     *
     * @param index work-key index
     *              0-30 DES work-key
     *              30-50 DES mackey
     *  *           127   TMP key
     *  *           100-203 3DES work-key
     * @return true:delete successfully, false:delete key failed
     */
    boolean deleteWKey(int index, WorkKeyTypeEnum keyType);

    /**
     * Sets PIN pad security key keyboard entry mode.
     *
     * @param secureKeyEntryModeEnum Security controls the keyboard mode type
     * @return return code: 0-success other-failed
     */
    int setPinPadSecureKeyEntryMode(SecureKeyEntryModeEnum secureKeyEntryModeEnum);

    /**
     * Gets secure keyboard initialisation data to write
     *
     * @return the byte[] data to write
     * <ul>
     *     <li>NULL</li>
     *     <li>The random number contained in 2 bytes of data at the end of the byte[] array</li>
     * </ul>
     */
    byte[] writeSecureEntryKey();

    /**
     * Initialises the secure keyboard data
     *
     * @param pKey Secure command data
     * @return the result data
     */
    byte[] setPinpadSecureKeyEntryLayout(PinpadSecureKeyLayoutEntity pKey);

    /**
     * Initialises the secure keyboard for configuration.
     *
     * @param enableSecureEntry Enable safety keyboard or disable it and use a traditional keyboard
     * @param timeout           Time
     * @param eSecureEntryKeyType   Secure key type: LMK/TAK
     * @param eKeyCompNum       The number of components to be entered
     * @param eKeyLength        The length of components
     * @return return code
     * <ul>
     *     <li>0 Operation Success</li>
     *     <li>-1 Communication Failure</li>
     *     <li>-2 Layout initialisation failure</li>
     *     <li>-3 Input parameter failure</li>
     * </ul>
     */
    int initPinPadSecureKeyEntry(boolean enableSecureEntry, int timeout, SecureEntryKeyTypeEnum eSecureEntryKeyType,
                                    KeyComponentNumEnum eKeyCompNum, SecureKeyEntryLenEnum eKeyLength);

    /**
     * Exits the secure entry mode.
     *
     * @return return code: 0-sucess other-failed
     */
    int exitPinPadSecureKeyEntryMode();

    /**
     * User must input the Management PWD firstly before the component entry operation. This method is to input the Management PWD
     *
     * @param timeout               Input PWD timeout
     * @param eManagerPwdInputMode  Input Management PWD lock mode. If your code need input Management PWD multi times,
     *                              and you don't want to input Management PWD once by once, you can use this parameter to lock mode.
     * @param listener              Manager PWD input listener
     */
    int inputSecureManagerPwd(int timeout, ManagerPwdInputMode eManagerPwdInputMode, OnPinpadSecureManagerPwdListener listener);

    /**
     * Inputs secure key components.
     *
     * @param timeout               Component input timeout
     * @param eKeyCompInputMode     Component input key mode. If your code need input key component multi times,
     *                              and you don't want to input the key component once by once, you can use this parameter to lock mode.
     * @param listener              Component PWD input listener
     */
    int inputSecureKeyComponent(int timeout, KeyComponentInputMode eKeyCompInputMode, OnPinpadSecureKeyComponentEntryListener listener);

    /**
     * Input pin offline
     * @param pinPadArea  the location and size of input area in screen
     * @param timeout     timeout, seconds
     * @param l           input result listener
     */
    int inputOfflinePin(int[] pinPadArea, int timeout, OnPinPadInputListener l);

    /**
     * Input pin online
     * @param pinPadArea  the location and size of input area in screen, can be null
     * @param timeout     timeout, seconds
     * @param cardNo      card number, set as null if not used
     * @param lrc         lrc
     * @param mode {@link PinAlgorithmModeEnum} set as null if not used
     * @param l           caculate pin result
     */
    int inputOnlinePin(int[] pinPadArea, int timeout, String cardNo, int lrc, PinAlgorithmModeEnum mode, OnPinPadInputListener l);

    /**
     * Input pin online, card number given as bytes
     * @param pinPadArea  the location and size of input area in screen
     * @param timeout     timeout, seconds
     * @param cardNo      card number
     * @param lrc         lrc
     * @param mode {@link PinAlgorithmModeEnum}
     * @param l           caculate pin result
     */
    int inputOnlinePin(int[] pinPadArea, int timeout, byte[] cardNo, int lrc, PinAlgorithmModeEnum mode, OnPinPadInputListener l);

    /**
     * Input pin online for EPS
     * @param pinPadArea  the location and size of input area in screen
     * @param timeout     timeout, seconds
     * @param cardNo      card number
     * @param lrc         lrc
     * @param l           caculate pin result
     */
    int inputOnlinePinEps(int[] pinPadArea, int timeout, byte[] cardNo, int lrc, OnPinPadInputListener l);

    /**
     * Input plain text
     * @param timeout timeout
     * @param l       input complete listener
     * @param mode    {@link InputModeEnum} keyboard mode
     */
    int inputText(int timeout, OnPinPadInputListener l, InputModeEnum mode);

    /**
     * Electrinic signature
     * @param timeout    timeout
     * @param l          electrinic signature result
     */
    int elecSignature(String SignatureCfg, int timeout, OnSignatureListener l);

    /**
     * Gets random data from DDI
     * @param pRandom    buffer receiving the random data
     */
    int getRandomNum(byte[] pRandom);

    /**
     * Opens the external-pinpad link over a numbered serial port using the given serial settings.
     * Call this or the CommInterface overload before the other external-pinpad methods.
     */
    int initExternalPinPadComm(int port, SerialCfgEntity config);

    /**
     * Opens the external-pinpad link over a caller-supplied CommInterface instead of a numbered
     * serial port.
     */
    int initExternalPinPadComm(CommInterface commInterface);

    /**
     * Sends content to the display of the external pinpad chosen by pinpadId. The len and isString
     * arguments describe how content is passed.
     */
    int externalPinPadDisp(int pinpadId, int len, boolean isString, byte[] content);

    /**
     * Reports whether an external pinpad is present. Checking this first lets callers avoid the
     * external-pinpad calls when none is attached.
     */
    boolean isExistExtPinPad();

    /**
     * Returns the serial number of the external pinpad as a String.
     */
    String externalPinPadGetSn();

    /**
     * PIN entry on the external pinpad chosen by pinpadId. The result is delivered through the
     * listener, not the return value, in the same way as inputOnlinePin.
     */
    int inputPinExternal(int pinpadId, int len, int lineNum, String szCardNoStr, int rsaFlag, OnPinPadInputListener l);

    // *********************************************************EPS_PIN_PAD*******************************************************************

    /**
     * Closes the EPS pinpad
     * @param outinfo 应答数据
     * @return 错误码参见{@link ErrCodeV3}
     */
    int EpsClosePinpad(int[] outinfo);

    /**
     * 输入密码
     * @param outputInfo 回复服务器  OnRSA_INFO
     * @param len 回复服务器 的长度
     * @param mode 界面模式，0默认  1定制  2无输入框
     * @param l    监听计算结果回调
     *          其他参数，为默认
     * @return 错误码参见{@link ErrCodeV3}
     */
    int EpsInputOnlinePin(int[] outputInfo, int len, int mode, OnEpsPinPadInputListener l);

    /**
     * Calculates a PIN block in the EPS flow from the card number, lrc and the rsainfo words. This
     * sits alongside EpsInputOnlinePin, whose outputInfo is also an int array.
     */
    byte[] EpsCalPinBlock(int lrc, int[] rsainfo, byte[] cardNo);


// *********************************************************over*******************************************************************
    
    /**
     * calculate the HMAC
     * @param mode AES128/112/192/256
     * @param data data
     * @return HMAC data
     * <ul>
     *     <li>NULL</li>
     *     <li>HMAC code</li>
     * </ul>
     */
    byte[] calHmac(int mode, byte[] data);

}
