/*
 * Collects SIM details for one slot into a TelEntity. getTelEntity checks the API level and
 * telephony support first. resolveSubId then picks the first subscription id for the slot and
 * records whether it is an int or a long. ICCID, IMSI and phone number are then read, mostly
 * through reflective calls whose parameter type is that recorded subIdType. resolveSubId must run
 * first because these lookups need both subId and subIdType. Each string is truncated to a length
 * cap before it is stored.
 */
package com.oplus.modularkit.request.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.oplus.modularkit.request.entity.TelEntity;

import com.oplus.cardigitalkey.utils.Logger2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * "TelephonyUtils" class used to handle information about sims.
 *
 */
public class TelephonyUtils {

    @SuppressLint("MissingPermission")
    private static void setImsi(TelephonyManager telephonyManager, TelEntity entity)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // With dual-SIM support, a per-subscription TelephonyManager is created by casting subId
        // to int. Otherwise getSubscriberId is looked up reflectively using the recorded id type.
        String imsi = VersionUtils.isDualSimSupported()
                ? telephonyManager.createForSubscriptionId((int) entity.subId).getSubscriberId()
                : (String) telephonyManager.getClass()
                        .getDeclaredMethod("getSubscriberId", entity.subIdType)
                        .invoke(telephonyManager, entity.subId);
        // truncate keeps the first 99 characters once the value reaches 100, so a 120-character
        // IMSI is stored as 99 characters.
        entity.imsi = StringUtils.truncate(imsi, 100);
    }

    private static void setPhoneNumber(TelephonyManager telephonyManager, TelEntity entity)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The method name depends on dual-SIM support, but both lookups take the recorded
        // subIdType, so the signature must match resolveSubId's choice.
        Method method = VersionUtils.isDualSimSupported()
                ? telephonyManager.getClass().getDeclaredMethod("getLine1Number", entity.subIdType)
                : telephonyManager.getClass()
                        .getDeclaredMethod("getLine1NumberForSubscriber", entity.subIdType);
        String phoneNum = (String) method.invoke(telephonyManager, entity.subId);
        entity.phoneNum = StringUtils.truncate(phoneNum, 50);
    }

    public static void resolveSubId(Context context, TelEntity entity) {
        try {
            // The platform decides whether ids are int or long. The matching primitive class is
            // stored so later getDeclaredMethod calls find the right overload.
            if (VersionUtils.usesIntSubscriptionIds()) {
                int[] ids = SubscriptionUtils.getSubIdsAsInt(context, entity.slotIndex);
                // When no ids come back, subId stays unset and getTelEntity skips all SIM reads.
                if (ids != null && ids.length > 0) {
                    entity.subId = ids[0];
                    entity.subIdType = int.class;
                }
            } else {
                long[] ids = SubscriptionUtils.getSubIdsAsLong(context, entity.slotIndex);
                if (ids != null && ids.length > 0) {
                    entity.subId = ids[0];
                    entity.subIdType = long.class;
                }
            }
        } catch (Exception e) {
            // Errors are only logged and the entity is left unchanged, so the caller must check
            // subId itself.
            Logger2.error("TelephonyManagerUtils", e.getMessage());
        }
    }

    @SuppressLint("MissingPermission")
    public static TelEntity getTelEntity(Context context, int slotId) {
        if (!VersionUtils.isModernSubscriptionApi()) {
            return null;
        }
        if (!DeviceUtils.isTelephonyAvailable(context)) {
            return null;
        }
        TelEntity entity = new TelEntity(slotId);
        try {
            resolveSubId(context, entity);
            // Without a subscription id, the entity is still returned, but no ICCID, IMSI or phone
            // number is read.
            if (entity.subId != null) {
                // The string "phone" is the value of Context.TELEPHONY_SERVICE.
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
                String iccid = (String) telephonyManager.getClass()
                        .getDeclaredMethod("getSimSerialNumber", entity.subIdType)
                        .invoke(telephonyManager, entity.subId);
                entity.iccid = StringUtils.truncate(iccid, 50);
                setImsi(telephonyManager, entity);
                setPhoneNumber(telephonyManager, entity);
            }
            return entity;
        } catch (Exception e) {
            Logger2.error("TelephonyManagerUtils", e.getMessage());
            // Any reflection or permission failure throws away the partly filled entity and
            // returns null.
            return null;
        }
    }
}
