/*
 * Maps card-slot enums to the native slot numbers used by the Ddi calls, and maps a contactless
 * card's SAK byte to an RfCardTypeEnum.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public class CardUtils {
    /**
     * ICC1 to ICC3 share 0, and PSAM1 to PSAM3 map to 1 to 3. Other slots, such as RF or SWIPE,
     * also get 0. A null slot throws NullPointerException from the switch.
     */
    static public int getFactSlotNo(CardSlotTypeEnum slot) {
        switch (slot) {
            case ICC1:
            case ICC2:
            case ICC3:
                return 0;
            case PSAM1:
                return 1;
            case PSAM2:
                return 2;
            case PSAM3:
                return 3;
            default:
                return 0;
        }
    }

    static public RfCardTypeEnum getRfCardType(byte sak) {
        switch (sak) {
            case (byte) 0x00:
            case (byte) 0x20:
                // 0x00 and 0x20 share a case, and the ternary splits them: 0x00 gives ULTRALIGHT
                // and 0x20 gives TYPE_A_CPU. Unlisted SAKs give MEMORY_OTHER.
                return (sak == 0) ? RfCardTypeEnum.ULTRALIGHT : RfCardTypeEnum.TYPE_A_CPU;
            case (byte) 0x08:
                return RfCardTypeEnum.S50;
            case (byte) 0x18:
                return RfCardTypeEnum.S70;
            case (byte) 0x28:
                return RfCardTypeEnum.S50_PRO;
            case (byte) 0x38:
                return RfCardTypeEnum.S70_PRO;
            default:
                return RfCardTypeEnum.MEMORY_OTHER;
        }
    }
}
