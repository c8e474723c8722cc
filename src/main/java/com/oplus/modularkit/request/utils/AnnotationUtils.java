package com.oplus.modularkit.request.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import okhttp3.Request;
import retrofit2.Invocation;

public final class AnnotationUtils {
    private AnnotationUtils() {
    }

    /**
     * The annotation of type clazz on the Retrofit interface method that made request; null for a
     * request not made through Retrofit or a method without it.
     */
    public static <T extends Annotation> T getAnnotation(Request request, Class<T> clazz) {
        if (request == null) {
            return null;
        }
        Invocation invocation = request.tag(Invocation.class);
        if (invocation == null) {
            return null;
        }
        Method method = invocation.method();
        return method.getAnnotation(clazz);
    }
}
