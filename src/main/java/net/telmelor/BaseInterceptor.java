/*
 * Base for OkHttp interceptors that lets a request opt out through a NoIntercept annotation.
 * Subclasses call shouldIntercept first and pass the request on unchanged when it returns false.
 */
package net.telmelor;

import com.oplus.modularkit.request.netrequest.annotation.NoIntercept;
import com.oplus.modularkit.request.utils.AnnotationUtils;

import java.util.Arrays;

import okhttp3.Interceptor;
import okhttp3.Request;

public abstract class BaseInterceptor implements Interceptor {

    /**
     * 根据@NoIntercept注解判断是否需要拦截
     *
     * @param request
     * @return
     */
    protected boolean shouldIntercept(Request request) {
        NoIntercept noIntercept = AnnotationUtils.getAnnotation(request, NoIntercept.class);
        if (noIntercept == null) {
            return true;
        }
        Class<?>[] whiteList = noIntercept.value();
        // 如果注解的value字段为空，则照常拦截
        if (whiteList == null || whiteList.length == 0) {
            return true;
        }
        // Compares with the exact runtime class, so listing a parent class does not exempt its
        // subclasses.
        return !Arrays.asList(whiteList).contains(getClass());
    }
}
