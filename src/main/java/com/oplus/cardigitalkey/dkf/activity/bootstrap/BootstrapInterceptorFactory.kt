/*
 * Builds three composite interceptors. Each is a fresh BootstrapRequestDispatcher that has helper
 * interceptors added and one interceptor bound. Every call returns new instances, so separate
 * callers never share a launcher or callback state. The value returned is the
 * RegisteredInterceptor from bindInterceptor, wrapped by BootstrapRequestDispatcher. Because that
 * wrapper is also a BootstrapInterceptor, callers can cast it and call initialize with the
 * activity. That call reaches the bound interceptor and every interceptor the dispatcher holds.
 */
package com.oplus.cardigitalkey.dkf.activity.bootstrap

import com.oplus.cardigitalkey.dkf.activity.bootstrap.permission.RequestLocationPermissionDialogBootstrapInterceptor
import com.oplus.cardigitalkey.dkf.activity.bootstrap.permission.RequestPermissionDialogBootstrapInterceptor
import com.oplus.cardigitalkey.dkf.activity.bootstrap.ua.COUIUaAlertDialogBootstrapInterceptor
import com.oplus.cardigitalkey.dkf.activity.bootstrap.ua.UABootstrapInterceptor

import app.permission.bootstrap.LocationPermissionSettingsBootstrapInterceptor
import app.permission.bootstrap.PermissionSettingBootstrapInterceptor
import app.permission.bootstrap.SinglePermissionBootstrapInterceptor
import app.permission.bootstrap.MultiplePermissionBootstrapInterceptor

import biometric.BiometricBootstrapInterceptor

/**
 * 工厂: 获取所需拦截器
 */
object BootstrapInterceptorFactory {

    /**
     * 获取 定位 相关拦截器
     *
     * @return 定位拦截器
     */
    @JvmStatic
    fun locationInterceptor(): BootstrapInterceptor2<BootstrapRequest, BootstrapResponse> {
        // apply returns the dispatcher itself, which lets bindInterceptor be chained. The caller
        // gets what bindInterceptor returns, not the dispatcher.
        return BootstrapRequestDispatcher().apply {
            addInterceptor(RequestLocationPermissionDialogBootstrapInterceptor())
        }.bindInterceptor(
            LocationPermissionSettingsBootstrapInterceptor()
        )
    }

    /**
     * 获取 权限 相关拦截器
     *
     * @return 权限拦截器
     */
    @JvmStatic
    fun permissionInterceptor(): BootstrapInterceptor2<BootstrapRequest, BootstrapResponse> {
        // All three are added with the same default priority 10; the permission-settings interceptor is bound.
        return BootstrapRequestDispatcher().apply {
            // The relative order of these equal-priority entries is decided by RequestDispatcher,
            // not by this factory.
            addInterceptor(MultiplePermissionBootstrapInterceptor())
            addInterceptor(SinglePermissionBootstrapInterceptor())
            addInterceptor(RequestPermissionDialogBootstrapInterceptor())
        }.bindInterceptor(PermissionSettingBootstrapInterceptor())
    }

    /**
     * 获取 UA解锁 相关拦截器
     *
     * @return UA解锁 拦截器
     */
    @JvmStatic
    fun uaInterceptor(): BootstrapInterceptor2<BootstrapRequest, BootstrapResponse> {
        // Both UA helpers are added at the default priority, and UABootstrapInterceptor is the
        // bound interceptor for this composite.
        return BootstrapRequestDispatcher().apply {
            addInterceptor(COUIUaAlertDialogBootstrapInterceptor())
            addInterceptor(BiometricBootstrapInterceptor())
        }.bindInterceptor(UABootstrapInterceptor())
    }
}
