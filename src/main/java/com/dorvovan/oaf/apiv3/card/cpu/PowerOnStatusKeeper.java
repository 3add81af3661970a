/*
 * Keeps one process-wide record, reached through getInstance(), of which card slots are powered on
 * and which are flagged as pre-powered. Each slot maps to a PowerOnStatus. A slot with no entry
 * reads as off and not pre-powered, and setting a slot off removes its entry instead of storing
 * false. Every read and write locks the map, so callers on different threads see consistent flags.
 */
package com.dorvovan.oaf.apiv3.card.cpu;

import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;

import java.util.HashMap;

public class PowerOnStatusKeeper {

    public static PowerOnStatusKeeper getInstance() {
        return PowerOnStatusKeeper.InstanceHolder.VALUE;
    }

    /**
     * The holder idiom creates the single instance when getInstance first loads this class, and
     * class loading makes that creation thread-safe.
     */
    public static class InstanceHolder {
        static final PowerOnStatusKeeper VALUE = new PowerOnStatusKeeper();

        private InstanceHolder() {}
    }

    public class PowerOnStatus {
        boolean isPowerOn;
        boolean isPrePowerOn;

        public PowerOnStatus(boolean isPowerOn, boolean isPrePowerOn) {
            this.isPowerOn = isPowerOn;
            this.isPrePowerOn = isPrePowerOn;
        }

    }

    private final HashMap<CardSlotTypeEnum, PowerOnStatus> mPowerOnStatusMap = new HashMap<CardSlotTypeEnum, PowerOnStatus>();


    /**
     * Clears only the RF and ICC1 entries; any other slot keeps its recorded status.
     */
    public void initPowerOnStatus() {
        synchronized (mPowerOnStatusMap) {
            if (mPowerOnStatusMap.containsKey(CardSlotTypeEnum.RF)) {
                mPowerOnStatusMap.remove(CardSlotTypeEnum.RF);
            }
            if (mPowerOnStatusMap.containsKey(CardSlotTypeEnum.ICC1)) {
                mPowerOnStatusMap.remove(CardSlotTypeEnum.ICC1);
            }
        }
    }

    public boolean isPowerOn(CardSlotTypeEnum cardSlotType) {
        synchronized (mPowerOnStatusMap) {
            if (!mPowerOnStatusMap.containsKey(cardSlotType)) {
                return false;
            }
            return mPowerOnStatusMap.get(cardSlotType).isPowerOn;
        }
    }

    public boolean isPrePowerOn(CardSlotTypeEnum cardSlotType) {
        synchronized (mPowerOnStatusMap) {
            if (!mPowerOnStatusMap.containsKey(cardSlotType)) {
                return false;
            }
            return mPowerOnStatusMap.get(cardSlotType).isPrePowerOn;
        }

    }

    public void setStatus(CardSlotTypeEnum cardSlotType, boolean isPowerOn, boolean isPrePowerOn) {
        synchronized (mPowerOnStatusMap) {
            if (isPowerOn) {
                // Powering on replaces any existing entry, so an earlier pre-power flag is lost
                // unless passed again.
                mPowerOnStatusMap.put(cardSlotType, new PowerOnStatus(isPowerOn, isPrePowerOn));
            } else {
                mPowerOnStatusMap.remove(cardSlotType);
            }
        }
    }

    public void setStatus(CardSlotTypeEnum cardSlotType, boolean isPowerOn) {
        // Shorthand that always clears the pre-power flag.
        setStatus(cardSlotType, isPowerOn, false);
    }

}
