/*
 * A function object that, on each call, gets the app context and returns the database's dkfDao as
 * a TorderenVehicleOemCaStore, or null when getInstance gives null.
 */
package com.oplus.cardigitalkey.dkf.task.net.torderen

import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.storage2.DkfDataBase
import com.oplus.cardigitalkey.dkf.storage2.TorderenVehicleOemCaStore

internal object OemCertDaoInitializer : () -> TorderenVehicleOemCaStore? {
    override fun invoke(): TorderenVehicleOemCaStore? {
        val context = AppUtil.getAppContext()
        val dataBase = DkfDataBase.getInstance(context)
        return dataBase?.dkfDao
    }
}
